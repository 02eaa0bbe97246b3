/*
 * Wraps a VideoAdView, the native video player, in a fragment. onCreateView reads the campaign,
 * config and network info arguments, builds the player, hands it this fragment and makes the
 * window fullscreen. Pause, resume, stop, rotation and destroy events are forwarded to the player.
 * The player's shown, failed and ended callbacks are relayed to the host ad activity as the main
 * ad type.
 */
package ad.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import ad.config.AdNetworkInfo;
import ad.interstitial.PlayerCallback;
import ad.interstitial.VideoAdView;
import logging.Logger;
import ad.model.AdCampaign;
import ad.player.controls.BasePlayerLayout;
import ad.types.AdType;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

/**
 * Hosts the native video ad player and passes its start, failure and outcome to TellalinAdActivity.
 */
public class MediaFragment extends Fragment implements PlayerCallback {
    public BasePlayerLayout mediaView;
    public VideoAdView player;
    public Context context;
    /**
     * slideIn moves a view from one own-height below into place, and slideOut does the reverse,
     * each over 300 ms; both are built in onViewCreated.
     */
    public Animation slideIn, slideOut;

    public AdCampaign campaign;
    public AdConfig adConfig;
    public AdNetworkInfo networkInfo;

    /**
     * Does nothing when no player has been created yet.
     */
    public void release() {
        if (player != null) player.onCardClose();
    }

    @Override
    public void onPlaybackState(final boolean error, boolean sdkReward) {
        // The overlay and player are released before the activity check, so they are freed even
        // after the fragment has lost its activity.
        mediaView.releaseOverlay();
        player.releasePlayer();

        if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity)) return;
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
            ((TellalinAdActivity) getActivity()).onEnded(AdType.AD_TYPE_TELLALIN, error, sdkReward);
    }

    public final void loadArguments() {

        campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");

        adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
    }

    @Override
    public void onPlaybackFailed() {
        if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity)) return;

        ((TellalinAdActivity) getActivity()).onFailed(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the rotation to the player with the current activity; player is only set in
        // onCreateView.
        player.handleOrientationChange(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // On Ice Cream Sandwich and later the device-default theme is applied to the activity
        // before the player view is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) getActivity().getTheme().applyStyle(android.R.style.Theme_DeviceDefault, true);

        loadArguments();
        player = new VideoAdView(context, campaign, networkInfo, adConfig);
        // The player receives this fragment, which implements PlayerCallback.
        player.attach(this);

        mediaView = (BasePlayerLayout) player.createView();

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);

        return mediaView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (player != null) player.destroyVr();
    }

    @Override
    public void onPause() {
        super.onPause();
        player.onPauseActivity(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        player.onResumeActivity(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        if (player != null) player.onPlaybackStart();

        Logger.debug("MediaPlayer onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        slideIn = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        slideIn.setDuration(300);
        slideOut = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation
                .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        slideOut.setDuration(300);

        // Layout is prepared first, then the player is initialized with the activity once the view
        // hierarchy exists.
        player.prepareLayout();
        player.initialize(getActivity());
    }

    @Override
    public void onAdShown() {
        if (getActivity() == null) return;

        if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
            ((TellalinAdActivity) getActivity()).onShown(AdType.AD_TYPE_TELLALIN);
    }
}
