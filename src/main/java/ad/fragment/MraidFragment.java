/*
 * Shows an HTML ad in one of two players chosen from the arguments: an HtmlCardView for an MRAID
 * start or end card, otherwise a StandardInterstitial. Both expose an InterstitialView. Their
 * shown and ended callbacks go to the host ad activity, tagged as start card, end card or main ad.
 * The ended flag lets onEnded through once and keeps onDestroy from closing a player whose outcome
 * was already reported.
 */
package ad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ad.config.AdNetworkInfo;
import ad.html.InterstitialView;
import ad.interstitial.AbstractAdView;
import ad.interstitial.HtmlCardView;
import ad.interstitial.PlayerCallback;
import ad.interstitial.StandardInterstitial;
import ad.model.AdCampaign;
import ad.types.AdType;

import app.moat.AdSessionManager;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

public class MraidFragment extends Fragment implements PlayerCallback {
    public AbstractAdView player;
    public InterstitialView view;
    /**
     * mraidCard selects the card player, startCard chooses start or end for it, and ended records
     * that an outcome was sent.
     */
    public boolean startCard, mraidCard, ended = false;

    public AdCampaign campaign = null;
    public AdConfig adConfig = null;
    public AdNetworkInfo networkInfo = null;

    public void release() {
        player.onCardClose();
    }

    /**
     * Forwards a permission result to the player's callback and drops it when the player or
     * callback is missing.
     */
    public void onPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        if (player != null && player.getCallback() != null)
            player.getCallback().onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();

        final Bundle arguments = getArguments();
        startCard = arguments.getBoolean("is_card_type_start");
        mraidCard = arguments.getBoolean("is_mraid_ad_type_card");

        campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");

        //  Play MRAID Resources file
        if (mraidCard) {

            // Only the mode argument passed to HtmlCardView differs between start and end cards.
            if (startCard) {
                player = new HtmlCardView(activity, 1, this, campaign, networkInfo, adConfig);

            } else {
                player = new HtmlCardView(activity, 2, this, campaign, networkInfo, adConfig);

            }

        } else {

            player = new StandardInterstitial(activity, this, campaign, networkInfo, adConfig);
        }

        view = (InterstitialView) player.createView();

        return view;
    }

    @Override
    public void onDestroy() {
        if (player != null && !ended) {
            player.onCardClose();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only card players are paused here; the standard interstitial gets no pause or resume
        // forwarding.
        if (player instanceof HtmlCardView)
            player.onAdPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player instanceof HtmlCardView)
            player.resumeOnFocus(false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        if (getActivity() == null) return;
        // Only MRAID end cards release the orientation lock.
        if (mraidCard && !startCard)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        player.showCard();
    }

    @Override
    public void onAdShown() {
        if (getActivity() == null) return;
        if (mraidCard) {

            if (!startCard) {
                ((TellalinAdActivity) getActivity()).onShown(AdType.AD_TYPE_END_CARD);

                // Check if clicked in Replay button of End Card and manually close ad session
                view.replayImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdSessionManager.getInstance().setEnabled(campaign, false);
                        player.onViewClick(v);
                    }
                });

            } else {
                ((TellalinAdActivity) getActivity()).onShown(AdType.AD_TYPE_START_CARD);
            }
        } else {

            ((TellalinAdActivity) getActivity()).onShown(AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void onPlaybackState(boolean error, boolean reward) {
        if (getActivity() == null) return;
        // Later outcomes are dropped, so the activity sees one onEnded per fragment.
        if (ended) return;
        if (mraidCard) {
            if (startCard)
                ((TellalinAdActivity) getActivity()).onEnded(AdType.AD_TYPE_START_CARD, error, reward);
            else
                ((TellalinAdActivity) getActivity()).onEnded(AdType.AD_TYPE_END_CARD, error, reward);
        } else {
            ((TellalinAdActivity) getActivity()).onEnded(AdType.AD_TYPE_TELLALIN, error, reward);
        }

        ended = true;
    }

    @Override
    public void onPlaybackFailed() {

    }
}
