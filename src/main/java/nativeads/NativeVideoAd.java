/*
 * Shows a native ad inside a NativeAdMediaLayout, either as video in the layout's player or as the
 * campaign's main image in its overlay, depending on whether the campaign has a video ad. renderAd
 * or renderInMediaLayout stores the layout and registers this object as its callback, then
 * setTellalinNativeAd binds the player or starts the image load. After that, the layout's scroll
 * listener drives onViewVisibilityChanged, which loads, restarts or pauses the video, or records
 * the image impression. A detach from the window drives onAdDestroyed. When playback ends or
 * fails, onPlaybackState hides the controls, schedules the replay button and reports the close to
 * AdManager.
 */
package nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ad.interstitial.PlayerCallback;
import ad.interstitial.VideoAdPresenter;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdLayout;

import ad.player.controls.AdOverlayLayout;

import ad.util.AdUtils;
import ad.util.HttpClient;
import ad.util.Validator;

import ad.model.AdCampaign;
import ad.model.AdCampaign.ReplayMode;
import ad.model.NativeCampaign;

import ad.config.AdNetworkInfo;
import ad.analytics.AdManager;
import app.model.PreferenceStore;
import app.moat.AdEventType;
import app.moat.AdSessionManager;
import ad.event.VideoEvent;
import app.task.ImageTask;
import app.video.VideoPlayerView;

import logging.Logger;

/**
 * Presents a native ad inside a {@link NativeAdMediaLayout}: a video player when the campaign
 * has a video, otherwise a static image.
 */

public class NativeVideoAd extends VideoAdPresenter implements
        PlayerCallback, NativeAdCallback {

    /**
     * The same object as the constructor's campaign, cast so that native-only fields (replay mode,
     * main image, ctaText, closable) can be read; the cast throws if the campaign is not a
     * NativeCampaign.
     */
    public NativeCampaign nativeCampaign;

    /**
     * Null until renderInMediaLayout runs; onViewVisibilityChanged returns early while it is null.
     */
    public NativeAdMediaLayout mediaLayout;

    /**
     * Latch shared by trackImpression and trackImpressions, so the impression events fire at most
     * once per instance, whichever path reaches them first.
     */
    public boolean impressionSent;


    public NativeVideoAd(Context context, AdCampaign campaign, AdNetworkInfo networkInfo,
                         AdConfig adConfig) {
        super(context, campaign, networkInfo, adConfig);
        impressionSent = false;
        nativeCampaign = (NativeCampaign) campaign;
        // adModel is inherited and read only after super has run.
        trackingEvents = adModel.getTrackingEvents();
    }

    /**
     * Does nothing for image-only campaigns. It is used both when playback finishes and when an
     * end card is already showing at bind time.
     */
    public final void hideVideoControls() {
        if (hasVideo()) {
            setViewVisibility("tellalin_tag_clickthrough_button", View.GONE);
            setViewVisibility("tellalin_tag_tv_total_duration", View.GONE);
            setViewVisibility("tellalin_tag_os_play_image", View.GONE);
            setViewVisibility("tellalin_tag_mute_button", View.GONE);
            setViewVisibility("tellalin_tag_video_progress_bar", View.GONE);
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            pausePlayback();
            stopTimer();
        }
    }

    public void restartPlayback() {
        if (hasVideo()) {
            // With playMode 3 nothing happens; otherwise the play button is set to state 1 and
            // playback either resumes (ignoredFlag set) or the video is loaded again.
            if (3 != playMode) {
                playerView.getScreenLayout().getOSPlayButton().setState(1);
                if (ignoredFlag) {
                    resumePlayback(true);
                } else {
                    loadVideo();
                }
            }
        }
    }

    /**
     * The branding view is shown only when the tracker reports a video type and the stored
     * branding preference is usable; otherwise it is hidden.
     */
    public final void showStaticImageAd() {
        if (playerView != null)
            playerView.setVisibility(View.GONE);
        showImage(mediaLayout.adView, this);
        if (getTracker().isVideoType() &&
                Validator.isUsable(PreferenceStore.getInstance().getBranding())) {
            mediaLayout.adView.getTellalinBrandingView().setVisibility(View.VISIBLE);
        }
        else {
            mediaLayout.adView.getTellalinBrandingView().setVisibility(View.GONE);
        }
        mediaLayout.adView.setVisibility(View.VISIBLE);
    }

    public void scheduleReplayButton() {
        if (nativeCampaign.getReplayMode() == ReplayMode.REPLAY_MODE_NONE) {
            return;
        }
        // The delayed post runs the view changes on the main looper 500 ms later, whichever thread
        // calls this method.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // In video replay mode, nothing is shown once finished is set; any other mode
                // except NONE shows the overlay's replay image instead.
                if (nativeCampaign.getReplayMode() == ReplayMode.REPLAY_MODE_VIDEO) {
                    if (finished) {
                        return;
                    }
                    setViewVisibility("tellalin_tag_replay_image_view", View.VISIBLE);
                    playerView.getScreenLayout().getOSPlayButton().setState(3);
                }
                else {
                    mediaLayout.adView.getImgViewReplay().setVisibility(View.VISIBLE);
                }
            }
        }, 500);
    }

    public void renderAd(TellalinNativeAd tellalinNativeAd, Context context) {
        TellalinNativeAdLayout nativeAdLayout = new TellalinNativeAdLayout(context);
        // A fixed id is assigned only when the layout has none, so an id it already carries is
        // kept.
        if (nativeAdLayout.getId() == View.NO_ID) {
            nativeAdLayout.setId(1016);
        }
        renderInMediaLayout(tellalinNativeAd, nativeAdLayout.adMediaLayout);
    }

    /**
     * mediaLayout must be set before setTellalinNativeAd, which reads it right away.
     */
    public void renderInMediaLayout(TellalinNativeAd tellalinNativeAd, NativeAdMediaLayout adMediaLayout) {
        mediaLayout = adMediaLayout;
        // Registering as callback routes the layout's scroll events to onViewVisibilityChanged and
        // its detach to onAdDestroyed.
        adMediaLayout.setNativeAdCallback(this);
        setTellalinNativeAd(tellalinNativeAd, this);
    }

    public void setTellalinNativeAd(final TellalinNativeAd tellalinAd, final NativeVideoAd target) {
        try {
            Logger.info("Native:setTellalinNativeAd:"+ this.toString());
            // Must come before the video branch and the replay listener below, since both
            // dereference playerView.
            playerView = mediaLayout.playerLayout; //holds video information
            if (nativeCampaign.getReplayMode() == ReplayMode.REPLAY_MODE_VIDEO) {
                setViewVisibility("tellalin_tag_replay_image_view", View.GONE);
            }
            if (target.hasVideo()) {
                playerView.setVisibility(View.VISIBLE);
                target.bindVideoView();
                target.attach(this);
                target.updateBrandingVisibility();
                target.setupPlaybackControls();
                target.showCard();
                // Loading is deferred while the video view is off screen or ignoredFlag is set,
                // and unusedFlag is raised unless playMode is 2; a visible view with ignoredFlag
                // clear loads at once.
                if (!target.isViewVisible(getVideoView()) || ignoredFlag) {
                    if (2 != playMode) {
                        unusedFlag = true;
                    }
                }
                else {
                    target.loadVideo();
                }
                setViewVisibility("tellalin_tag_clickthrough_button", View.GONE);
                setViewVisibility("tellalin_tag_os_play_image", View.GONE);
                setViewVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
                mediaLayout.adView.setVisibility(View.GONE);
                // With an end card already shown, the controls are hidden and the replay button is
                // scheduled instead of playing.
                if (endCardShown) {
                    hideVideoControls();
                    scheduleReplayButton();
                }
            } else if (tellalinAd.adCampaign.mainImage != null &&
                    Validator.isUsable(tellalinAd.adCampaign.mainImage.url)) {
                showStaticImageAd();
            } else {
                mediaLayout.adView.setVisibility(View.VISIBLE);
            }
            // Any Throwable in this method is logged by the catch below, leaving the visibility
            // changes already made in place.
            if (tellalinAd.adCampaign.getReplayMode() == ReplayMode.REPLAY_MODE_VIDEO) {
                target.playerView.getScreenLayout().getImgViewReplay().setOnClickListener(
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target.showReplay();
                    }
                });
            }
        } catch (Throwable th) {
            Logger.error(th);
        }
    }

    public void showImage(final AdOverlayLayout overlayLayout, final NativeAdCallback nativeAdCallback) {
        try {
            // A null mainImage throws here and is logged as a warning by the catch.
            String url = nativeCampaign.mainImage.url;
            if (AdUtils.isValidString(url) && HttpClient.isHttpUrl(url)) {
                // The progress bar is shown right after the load is queued; both load outcomes
                // hide it through setLoadingState(false).
                loadImage(url, overlayLayout, nativeAdCallback);
                setLoadingState(overlayLayout, true);
            } else {
                Logger.warn("no image is available!");
            }
        } catch (Throwable th) {
            Logger.warn("Image Show Failed", th);
        }
    }

    public void setLoadingState(AdOverlayLayout overlayLayout, boolean loading) {
        if (loading) {
            overlayLayout.getTellalinProgressBar().setVisibility(View.VISIBLE);
        }
        else {
            // The image view is revealed even after a failed load, when it holds no bitmap.
            overlayLayout.getTellalinProgressBar().setVisibility(View.GONE);
            overlayLayout.getTellalinImgViewAd().setVisibility(View.VISIBLE);
        }
    }

    public final void loadImage(final String imgUrl, final AdOverlayLayout overlayLayout,
                      final NativeAdCallback nativeCallback) {
        // On success, onAdClosed gets true for image-only campaigns and the campaign's closable
        // flag otherwise; on failure, image-only campaigns pass false. An impression is recorded
        // here only for an image-only ad that is visible when loading ends; otherwise a later
        // scroll records it through onViewVisibilityChanged.
        final ImageTask imgFetcherTask = new ImageTask(context.getApplicationContext(), imgUrl,
                new ImageTask.BitmapResultListener() {
                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        setLoadingState(overlayLayout, false);
                        overlayLayout.getTellalinImgViewAd().setImageBitmap(bitmap);
                        scheduleReplayButton();
                        if (getConfig() != null) {
                            AdManager.getInstance().onAdClosed(getConfig(),
                                    getTracker(),
                                    nativeCampaign.getVideoAd() == null ? true : nativeCampaign.closable);
                        }
                        if (nativeCampaign.getVideoAd() == null) {
                            if (isViewVisible(overlayLayout)) {
                                trackImpression(overlayLayout);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        setLoadingState(overlayLayout, false);
                        scheduleReplayButton();
                        if (getConfig() != null) {
                            AdManager.getInstance().onAdClosed(getConfig(),
                                    getTracker(),
                                    nativeCampaign.getVideoAd() == null ? false : nativeCampaign.closable);
                        }
                        Logger.warn(error);
                    }
                });
        imgFetcherTask.runSerial();
    }

    @Override
    public void onPlaybackState(boolean hasVideoEnded, boolean ignored) {
        // Closable is true for an image-only campaign or when ignored is true; a video that ended
        // with ignored false gives false to onAdClosed.
        nativeCampaign.closable = !hasVideo() || ignored;
        scheduleReplayButton();
        hideVideoControls();
        AdManager.getInstance().onAdClosed(getConfig(), getTracker(), nativeCampaign.closable);
        Logger.info("Native:CAMPAIGN LIFE CYCLE FINISHED ##########");
    }

    @Override
    public void onPlaybackFailed() {
        String message = "Failed to play ad";
        AdManager.getInstance().getDelegateHelperField().adFailedToShow(getConfig(), message, getTracker());
        // Reuses the finish path with ignored false, so a failed video campaign reports closable
        // false after the failure callback.
        onPlaybackState(false, false);
    }

    @Override
    public void onViewVisibilityChanged() {
        try {
            if (mediaLayout == null) {
                return;
            }
            if (nativeCampaign == null) {
                return;
            }
            // A visible video with ignoredFlag clear clears unusedFlag and calls loadVideo on
            // every scroll. With ignoredFlag set, playMode 2 and unusedFlag raised, playback
            // restarts once because the flag is cleared first. An off-screen video in playMode 1
            // is paused and unusedFlag is raised.
            if (hasVideo()) {
                if (isViewVisible(getVideoView())) {
                    if (!ignoredFlag) {
                        unusedFlag = false;
                        loadVideo();
                    } else if (getPlayMode() == 2 && unusedFlag) {
                        unusedFlag = false;
                        restartPlayback();
                    }
                }
                else if (getPlayMode() == 1) {
                    showPauseButton();
                    unusedFlag = true;
                }
            } else if (mediaLayout.adView != null &&
                    isViewVisible(mediaLayout.adView)) {
                trackImpression(mediaLayout.adView);
            }
        }
        catch(Throwable th) {
            Logger.error(th);
        }
    }

    /**
     * Unlike trackImpressions, this also registers the view with the session manager before firing
     * the same three events.
     */
    public void trackImpression(View view) {
        if (!impressionSent) {
            impressionSent = true;
            AdSessionManager.getInstance().registerView(adModel, view);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_IMPRESSION);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION);
        }
    }

    @Override
    public void onAdDestroyed() {
        // Called from the layout's detach; returns before markStopped when there is no campaign.
        if (nativeCampaign == null) {
            return;
        }
        markStopped();
    }

    @Override
    public void onAdShown() {
        Logger.info("Native Ad Displayed");
        setPlayIcon(1);
    }

    public View getMediaLayoutView() {
        return mediaLayout;
    }

    /**
     * playerView is assigned in setTellalinNativeAd, so this throws if called before rendering.
     */
    public final VideoPlayerView getVideoView() {
        return playerView.getTellalinVideoView();
    }

    public void handleAdClick() {
        // ctaText is used as the click URL, and nothing happens or is tracked when it is not a
        // valid string.
        if (AdUtils.isValidString(nativeCampaign.ctaText)) {
            handleClickUrl(nativeCampaign.ctaText);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_VIEW_CLICK);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_CUSTOM_CLICK);
            AdManager.getInstance().getDelegateHelperField().adClicked(getConfig(),
                    getTracker());
        }
    }

    public void handleClickThrough() {
        // Video campaigns handle the click through the player's click-through view; image-only
        // campaigns go through handleAdClick.
        if (hasVideo()) {
            onViewClick(playerView.getScreenLayout().getTellalinClickThroughView());
        } else {
            handleAdClick();
        }
    }

    public boolean hasVideo() {
        return nativeCampaign.getVideoAd() != null;
    }

    public void onSkip() {
        // The skip event is followed by skipped and stopped reports to the session manager, both
        // at the current playback time.
        fireTrackingEvent(VideoEvent.VIDEO_EVENT_SKIP);
        AdSessionManager.getInstance().onVideoEvent(adModel, context, AdEventType.AD_EVT_SKIPPED, getCurrentTime());
        AdSessionManager.getInstance().onVideoStopped(adModel, context, AdEventType.AD_EVT_STOPPED, getCurrentTime());
    }

    public void showPauseButton() {
        // Does nothing for image-only campaigns or in playMode 3; otherwise sets the play button
        // to state 2 and pauses.
        if (hasVideo() && 3 != playMode) {
            playerView.getScreenLayout().getOSPlayButton().setState(2);
            pausePlayback();
        }
    }

    public void trackImpressions() {
        // Shares impressionSent with trackImpression, so calling both fires the events only once.
        if (!impressionSent) {
            impressionSent = true;
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_IMPRESSION);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION);
        }
    }
}
