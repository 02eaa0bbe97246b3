/*
 * Builds an ImageCardView from the fragment arguments and forwards pause and resume to it. It
 * relays the card's shown and ended callbacks to the host ad activity, tagged as a start card or
 * an end card. The dismissed flag lets onEnded through at most once. It also stops onDestroy from
 * closing a card whose outcome was already reported.
 */
package ad.fragment;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ad.config.AdNetworkInfo;
import ad.interstitial.ImageCardView;
import ad.interstitial.PlayerCallback;
import ad.model.AdCampaign;
import ad.types.AdType;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

/**
 * Hosts an image start card or end card and reports its outcome to TellalinAdActivity once.
 */
public class CardFragment extends Fragment implements PlayerCallback {
    public ImageCardView cardPlayer;
    /**
     * startCard is read from the arguments in onCreateView and selects the ad type that is
     * reported; dismissed turns true after the first reported outcome.
     */
    public boolean startCard, dismissed;

    /**
     * Closes the card without checking dismissed, unlike onDestroy; cardPlayer is only set in
     * onCreateView, so this needs the view to have been created.
     */
    public void release() {
        cardPlayer.onCardClose();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startCard = getArguments().getBoolean("is_card_type_start");

        final AdCampaign campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        AdConfig adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        AdNetworkInfo networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");

        cardPlayer = new ImageCardView(getActivity(), startCard, this, campaign, networkInfo, adConfig);
        return cardPlayer.createView();
    }

    @Override
    public void onDestroy() {
        // Skips the close when the outcome was already reported or no card was ever built.
        if (cardPlayer != null && !dismissed) {
            cardPlayer.onCardClose();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        cardPlayer.onAdPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        cardPlayer.resumeOnFocus(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) return;
        // Only end cards release the orientation lock; a start card keeps whatever orientation the
        // activity requested.
        if (!startCard) {
            // Unlock orientation for the end card
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        cardPlayer.showCard();
    }

    @Override
    public void onAdShown() {
        if (getActivity() == null) return;
        ((TellalinAdActivity) getActivity()).onShown(startCard ? AdType.AD_TYPE_START_CARD : AdType.AD_TYPE_END_CARD);

    }

    @Override
    public void onPlaybackState(boolean error, boolean sdkReward) {
        if (getActivity() == null) return;
        // Later outcome callbacks are dropped, so the activity receives one onEnded per fragment.
        if (dismissed) return;

        ((TellalinAdActivity) getActivity()).onEnded(startCard ? AdType.AD_TYPE_START_CARD : AdType.AD_TYPE_END_CARD, error, sdkReward);

        dismissed = true;
    }

    @Override
    public void onPlaybackFailed() {

    }
}
