/*
 * Wraps the Moat analytics SDK to measure web-view ads and a video ad for one campaign. The
 * constructor runs initMoat, which sets enabled and the shared factory only when the SDK classes
 * load and the campaign has a valid ad unit id; the other methods skip their tracking work while
 * enabled is false. Web-view tracking runs createWebViewTracker, then startWebViewTracking, then
 * stopWebViewTracking on the webAdTracker field. The banner methods instead return, or take, a
 * WebAdTracker that the caller holds. Video tracking runs prepareVideoTracker, then
 * startVideoTracking, then dispatchVideoEvent and setVolumeMuted, then stopVideoTracking, with the
 * videoTracking flag as the gate. Failures thrown by the SDK calls are caught and logged rather
 * than passed to callers.
 */
package app.moat;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.moat.analytics.mobile.pokk.MoatAdEvent;
import com.moat.analytics.mobile.pokk.MoatAdEventType;
import com.moat.analytics.mobile.pokk.MoatAnalytics;
import com.moat.analytics.mobile.pokk.MoatFactory;
import com.moat.analytics.mobile.pokk.MoatOptions;
import com.moat.analytics.mobile.pokk.ReactiveVideoTracker;
import com.moat.analytics.mobile.pokk.ReactiveVideoTrackerPlugin;
import com.moat.analytics.mobile.pokk.TrackerListener;
import com.moat.analytics.mobile.pokk.VideoTrackerListener;
import com.moat.analytics.mobile.pokk.WebAdTracker;
import com.tellalin.sdk.TellalinAdActivity;

import ad.analytics.AdManager;
import ad.model.AdCampaign;
import ad.util.AdUtils;
import logging.Logger;

public class MoatTracker {
    /**
     * Created by prepareVideoTracker. setVolumeMuted and stopVideoTracking use it only while
     * videoTracking is true.
     */
    public ReactiveVideoTracker videoTracker;
    public WebAdTracker webAdTracker;
    public MoatFactory factory;
    /**
     * Set to true only by initMoat; no method in this class sets it back to false.
     */
    public boolean enabled = false;
    /**
     * True only after trackVideoAd reports success. It blocks preparing or starting a new video
     * tracker until stopVideoTracking clears it.
     */
    public boolean videoTracking;

    public MoatTracker(AdCampaign adCampaign) {
        this.initMoat(adCampaign);
    }

    /**
     * Catches Throwable rather than Exception because a missing class shows up as an Error, such
     * as NoClassDefFoundError, which this method turns into false.
     */
    public final boolean isSdkAvailable() {
        try {
            // Touching SDK members throws if the Moat SDK is missing
            int analyticsState = MoatAnalytics.h;
            Integer eventState = MoatAdEvent.a;
            MoatAdEventType eventType = MoatAdEventType.AD_EVT_FIRST_QUARTILE;
            return true;
        } catch (Throwable e) {
            Logger.error("MOAT SDK Not Available !");
            return false;
        }
    }

    public final void initMoat(AdCampaign adCampaign) {
        if (adCampaign == null) {
            return;
        }
        try {
            // Both checks must pass. Otherwise enabled stays false and factory stays null, and the
            // enabled checks elsewhere keep the null factory from being used.
            if (this.isSdkAvailable() && AdUtils.isValidString(adCampaign.getAdUnitId())) {
                Logger.debug("Moat Initializing with partner Id " + adCampaign.getAdUnitId());
                MoatOptions moatOptions = new MoatOptions();
                moatOptions.loggingEnabled = Logger.isLoggingEnabled();
                // Without an application the SDK is not started, yet the factory is still created
                // and enabled is still set to true below.
                if (AdManager.getInstance().getApplication() != null) {
                    MoatAnalytics.getInstance().start(moatOptions, AdManager.getInstance().getApplication());
                } else {
                    Logger.error("Could not start MOAT as activity not set");
                }
                this.factory = MoatFactory.create();
                enabled = true;
            }
        } catch (Throwable e) {
            Logger.error("Moat Tracker Init Failed", e);
        }
    }

    /**
     * Returns a new tracker for the caller to keep and later pass to startBannerTracking and
     * stopBannerTracking. Returns null when tracking is disabled, the ad unit id is invalid or
     * creation fails. Nothing is stored on this object, so several banners can be tracked at once.
     */
    public WebAdTracker createBannerTracker(WebView webView, AdCampaign adCampaign) {
        if (enabled && AdUtils.isValidString(adCampaign.getAdUnitId())) {
            try {
                Logger.debug("Moat Banner WebViewAd Event");
                WebAdTracker webAdTracker = this.factory.createWebAdTracker(webView);
                webAdTracker.setListener(new TrackerListener() {
                    @Override
                    public void onTrackingFailedToStart(final String s) {
                        Logger.debug("Moat Banner WebViewAd onTrackingFailedToStart: " + s);
                    }

                    @Override
                    public void onTrackingStarted(final String s) {
                        Logger.debug("Moat Banner WebViewAd onTrackingStarted: " + s);
                    }

                    @Override
                    public void onTrackingStopped(final String s) {
                        Logger.debug("Moat Banner WebViewAd onTrackingStopped: " + s);
                    }
                });
                return webAdTracker;
            } catch (Throwable e) {
                Logger.error("Moat WebViewAd Tracker Failed", e);
            }
        }
        return null;
    }

    public void createWebViewTracker(WebView webView, AdCampaign adCampaign) {
        if (enabled && AdUtils.isValidString(adCampaign.getAdUnitId())) {
            try {
                Logger.debug("Moat WebViewAd Event");
                // A second call overwrites this field, so start and stop reach only the latest
                // tracker.
                this.webAdTracker = this.factory.createWebAdTracker(webView);
                this.webAdTracker.setListener(new TrackerListener() {
                    @Override
                    public void onTrackingFailedToStart(final String s) {
                        Logger.debug("Moat WebViewAd onTrackingFailedToStart: " + s);
                    }

                    @Override
                    public void onTrackingStarted(final String s) {
                        Logger.debug("Moat WebViewAd onTrackingStarted: " + s);
                    }

                    @Override
                    public void onTrackingStopped(final String s) {
                        Logger.debug("Moat WebViewAd onTrackingStopped: " + s);
                    }
                });
            } catch (Throwable e) {
                Logger.error("Moat WebViewAd Tracker Failed", e);
            }
        }
    }

    public void startWebViewTracking() {
        // Does nothing unless createWebViewTracker has succeeded.
        if (enabled && this.webAdTracker != null) {
            Logger.debug("Moat WebViewAd Start tracking");
            try {
                this.webAdTracker.startTracking();
                Logger.info("Moat WebViewAd Tracking : Started");
            } catch (Throwable e) {
                Logger.error("Moat WebViewAd Tracker Failed", e);
            }
        }
    }

    public void startBannerTracking(WebAdTracker webAdTracker) {
        if (enabled && webAdTracker != null) {
            Logger.debug("Moat Banner WebViewAd start tracking");
            try {
                webAdTracker.startTracking();
                Logger.info("Moat Banner WebViewAd Tracking : Started");
            } catch (Throwable e) {
                Logger.error("Moat Banner WebViewAd Tracker Failed", e);
            }
        }
    }

    public void stopWebViewTracking() {
        // The field is not cleared afterwards, so a later start call reuses the same tracker.
        if (enabled && this.webAdTracker != null) {
            Logger.debug("Moat WebViewAd stop tracking");
            try {
                this.webAdTracker.removeListener();
                this.webAdTracker.stopTracking();
            } catch (Throwable e) {
                Logger.error("Moat stopWebViewAdTracking Failed", e);
            }
        }
    }

    public void stopBannerTracking(WebAdTracker webAdTracker) {
        if (enabled && webAdTracker != null) {
            Logger.debug("Moat Banner WebViewAd Stop Tracking");
            try {
                webAdTracker.removeListener();
                webAdTracker.stopTracking();
            } catch (Throwable e) {
                Logger.error("Moat Banner stopWebViewAdTracking Failed", e);
            }
        }
    }

    /**
     * Campaigns with an end card are skipped here and in startVideoTracking, so they never get
     * video tracking. The videoTracking check keeps a new tracker from replacing one that is still
     * tracking.
     */
    public void prepareVideoTracker(AdCampaign adCampaign) {
        if (adCampaign == null) {
            return;
        }
        if (adCampaign.hasEndCard) {
            return;
        }
        if (enabled && AdUtils.isValidString(adCampaign.getAdUnitId()) && !videoTracking) {
            try {
                Logger.debug("Moat Ad Prepared Event");
                this.videoTracker = this.factory.createCustomTracker(new ReactiveVideoTrackerPlugin(adCampaign.getAdUnitId()));
            } catch (Throwable e) {
                Logger.error("Moat Ad Tracker Failed", e);
            }
        }
    }

    /**
     * Needs prepareVideoTracker to have set videoTracker; the context parameter is not used. If
     * trackVideoAd returns false, videoTracking stays false. Dispatch, volume and stop calls then
     * do nothing, and a later call can try again.
     */
    public void startVideoTracking(Context context, View videoView, AdCampaign adCampaign, int videoDuration) {
        if (adCampaign == null) {
            return;
        }
        if (adCampaign.hasEndCard) {
            // Clears the flag for end-card campaigns, even though no tracker is started for them.
            videoTracking = false;
            return;
        }
        if (enabled && AdUtils.isValidString(adCampaign.getAdUnitId()) && !videoTracking && (this.videoTracker != null)) {
            try {
                // The tracker listener is attached before trackVideoAd so that start or failure
                // callbacks can be logged. The video listener is attached only after trackVideoAd
                // returns.
                this.videoTracker.setListener(new TrackerListener() {
                    @Override
                    public void onTrackingFailedToStart(final String s) {
                        Logger.debug("Moat Ad onTrackingFailedToStart: " + s);
                    }

                    @Override
                    public void onTrackingStarted(final String s) {
                        Logger.debug("Moat Ad onTrackingStarted: " + s);
                    }

                    @Override
                    public void onTrackingStopped(final String s) {
                        Logger.debug("Moat Ad onTrackingStopped: " + s);
                    }
                });
                videoTracking = this.videoTracker.trackVideoAd(adCampaign.getHeaders(), videoDuration, videoView);
                this.videoTracker.setVideoListener(new VideoTrackerListener() {
                    @Override
                    public void onVideoEventReported(MoatAdEventType s) {
                        if (s != null) {
                            Logger.debug("Moat Ad onVideoEventReported: " + s.toString());
                        }
                    }
                });
                Logger.info("Moat Ad Tracking : " + videoTracking);
            } catch (Throwable e) {
                Logger.error("Moat Ad Tracker Failed", e);
            }
        }
    }

    /**
     * Maps the app's own event enum onto Moat events, passing the playhead position through. Events
     * are dropped while tracking is inactive.
     */
    public void dispatchVideoEvent(Context context, AdEventType videoEventType, int playheadPosition) {
        if (this.enabled && videoTracking) {
            MoatAdEvent moatAdEvent = null;
            // A value with no matching case leaves moatAdEvent null, so nothing is dispatched. For
            // example, a first quartile at playhead 5000 becomes an AD_EVT_FIRST_QUARTILE event at
            // 5000.
            switch (videoEventType) {
                case AD_EVT_FIRST_QUARTILE:
                    moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, playheadPosition);
                    break;
                case AD_EVT_MID_POINT:
                    moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_MID_POINT, playheadPosition);
                    break;
                case AD_EVT_THIRD_QUARTILE:
                    moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, playheadPosition);
                    break;
                case AD_EVT_COMPLETE:
                    // For completion only, a position of -1 is replaced by Integer.MIN_VALUE before
                    // the event is built.
                    if (playheadPosition == -1) {
                        playheadPosition = Integer.MIN_VALUE;
                    }
                    moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, playheadPosition);
                    break;
                case AD_EVT_PAUSED:
                    moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_PAUSED, playheadPosition);
                    break;
                case AD_EVT_PLAYING:
                    moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_PLAYING, playheadPosition);
                    break;
                case AD_EVT_START:
                    moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_START, playheadPosition);
                    break;
                case AD_EVT_STOPPED:
                    moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_STOPPED, playheadPosition);
                    break;
                case AD_EVT_SKIPPED:
                    moatAdEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_SKIPPED, playheadPosition);
                    break;
            }

            if (moatAdEvent != null) {
                Logger.debug("Moat Ad dispatchEvent " + videoEventType);
                // Dispatch requires a context. The cast assumes it is a TellalinAdActivity; any other
                // type throws, and that error is logged by the outer catch, so the event is lost.
                if (context != null) {
                    try {
                        // A final copy is needed because the anonymous Runnable can only capture
                        // effectively final locals, and moatAdEvent is reassigned above.
                        final MoatAdEvent finalMoatAdEvent = moatAdEvent;

                        ((TellalinAdActivity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    videoTracker.dispatchEvent(finalMoatAdEvent);
                                } catch (Throwable e) {
                                    Logger.error("Moat dispatchEvent Failed", e);
                                }
                            }
                        });
                    } catch (Throwable e) {
                        Logger.error("Moat dispatchEvent Failed", e);
                    }
                }
            }
        }
    }

    public void stopVideoTracking() {
        // videoTracking becomes false only if all three SDK calls succeed. If one throws, the flag
        // stays true and later events are still dispatched to this tracker.
        if (enabled && this.videoTracking) {
            Logger.debug("Moat Ad stopTracking");
            try {
                this.videoTracker.removeListener();
                this.videoTracker.removeVideoListener();
                this.videoTracker.stopTracking();
                this.videoTracking = false;
            } catch (Throwable e) {
                Logger.error("Moat stopTracking Failed", e);
            }
        }
    }

    public void setVolumeMuted(boolean muted) {
        if (enabled && this.videoTracking) {
            // Starts from the unmuted constant and switches to the muted one when muted is true,
            // so only these two levels are ever reported.
            double volume = MoatAdEvent.VOLUME_UNMUTED;
            if (muted) {
                volume = MoatAdEvent.VOLUME_MUTED;
            }

            Logger.debug("Moat Ad setPlayerVolume");
            try {
                this.videoTracker.setPlayerVolume(volume);
            } catch (Throwable e) {
                Logger.error("Moat setPlayerVolume Failed", e);
            }
        }
    }
}
