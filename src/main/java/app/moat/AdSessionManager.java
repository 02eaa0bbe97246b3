/*
 * Routes ad lifecycle, video playback, volume and view-registration events for a campaign to two
 * measurement back ends. The first is a per-campaign OmidSessionManager kept in a map. The second
 * is a single shared MoatTracker, plus one banner WebAdTracker, held by the singleton. Most entry
 * points first drop the campaign through isInvalid, then forward to whichever trackers exist.
 * onAdState has to run first: it creates the OMID manager (test-mode campaigns only) and the
 * MoatTracker, and later calls such as onPlayerReady or onVideoEvent do nothing for a tracker that
 * was never created. release stops Moat tracking for the format and destroys and drops the
 * campaign's OMID session.
 */
package app.moat;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;
import com.moat.analytics.mobile.pokk.WebAdTracker;

import ad.html.InterstitialView;
import ad.model.AdCampaign;
import ad.model.NativeCampaign;
import ad.player.controls.AdOverlayLayout;
import ad.player.controls.BasePlayerLayout;
import ad.webview.BaseWebView;
import ads.om.OmidSessionManager;

import java.util.HashMap;

/**
 * One shared instance holds state for all campaigns. OMID managers are kept per campaign, but
 * there is only one Moat tracker and one banner tracker, so creating either for a new campaign
 * replaces it for everyone.
 */
public class AdSessionManager {

    public static AdSessionManager instance;
    /**
     * Keyed by the campaign object, so lookups follow AdCampaign's equals and hashCode. Entries
     * are added by setupOmid and removed only by release.
     */
    public HashMap<AdCampaign, OmidSessionManager> omidManagers = new HashMap<>();
    /**
     * Set by onWebViewEvent for format 5 and used by the banner start and stop calls. Nothing in
     * this class clears it, so it keeps pointing at the last banner tracker created.
     */
    public WebAdTracker webAdTracker = null;
    /**
     * Null until initMoatTracker runs; every Moat call in this class is guarded by a null check,
     * so until then they are all no-ops.
     */
    public MoatTracker moatTracker;

    /**
     * Creates the instance on first use; synchronized so two threads racing on that first call
     * cannot each build one.
     */
    public static synchronized AdSessionManager getInstance() {
        if (instance == null) {
            instance = new AdSessionManager();
        }
        return instance;
    }

    /**
     * Lets the Moat tracker prepare its video tracker for the campaign ahead of playback.
     */
    public void prepareVideo(AdCampaign campaign) {
        if (isInvalid(campaign)) {
            return;
        }
        if (moatTracker != null) {
            moatTracker.prepareVideoTracker(campaign);
        }
    }

    /**
     * Format 5 starts banner tracking on the WebAdTracker built in onWebViewEvent, and does
     * nothing if none was built. Formats 2 and 6 start web-view tracking; any other format value
     * does nothing.
     */
    public void onTrackingEvent(AdCampaign campaign, int formatType) {
        if (isInvalid(campaign)) {
            return;
        }
        if (moatTracker == null) {
            return;
        }
        if (5 == formatType) {
            if (webAdTracker != null) {
                moatTracker.startBannerTracking(webAdTracker);
            }
        }
        if (2 == formatType ||
                6 == formatType) {
            moatTracker.startWebViewTracking();
        }
    }

    /**
     * The state value selects which back ends to set up. State 3 sets up both OMID and Moat, 2
     * sets up only OMID, and 1 sets up only Moat and then disables OMID; other values do nothing.
     */
    public void onAdState(AdCampaign campaign, Context context, int state) {
        if (isInvalid(campaign)) {
            return;
        }
        if (state == 3 || state == 2) {
            setupOmid(campaign, context);
        }
        if (state == 3 || state == 1) {
            initMoatTracker(campaign);
            // OMID is not set up for state 1, so this only switches off a manager left from an
            // earlier setupOmid for the same campaign.
            if (state == 1) {
                setEnabled(campaign, false);
            }
        }
    }

    /**
     * When an OMID manager exists, registers the player's video view, companions and overlay
     * sub-views with it, then emits loaded, start and player-state events in that order. Because
     * start goes through onVideoEvent, Moat also receives AD_EVT_START there, before
     * startVideoTracking below is called.
     */
    public void onPlayerReady(AdCampaign campaign, Context context, BasePlayerLayout playerUI, int videoDuration) {
        if (isInvalid(campaign)) {
            return;
        }
        OmidSessionManager omidManager = getOmidManager(campaign);
        if (omidManager != null) {
            omidManager.setUpNativeVideo(playerUI.getTellalinVideoView(), campaign.getCompanions(), playerUI.getSubViews());
            onAdEvent(campaign, "loaded");
            onVideoEvent(campaign, context, AdEventType.AD_EVT_START, videoDuration);
            onAdEvent(campaign, "playerStateChange");
        }
        if (moatTracker != null) {
            moatTracker.startVideoTracking(context, playerUI, campaign, videoDuration);
        }
    }

    /**
     * Sends one playback event to both trackers. Quartile, complete and skip events map to OMID
     * names of their own, and playing and paused map to OMID resume and pause. For those last two,
     * OMID is told before Moat, the reverse of the other cases. Events not listed here, such as
     * AD_EVT_STOPPED, are ignored (see onVideoStopped).
     */
    public void onVideoEvent(AdCampaign campaign, Context context, AdEventType videoEvent, int videoDuration) {
        if (isInvalid(campaign)) {
            return;
        }
        OmidSessionManager omidManager = getOmidManager(campaign);
        switch (videoEvent) {
            case AD_EVT_START: {
                if (moatTracker != null) {
                    moatTracker.dispatchVideoEvent(context, AdEventType.AD_EVT_START, videoDuration);
                }
                if (omidManager != null) {
                    // Example: a videoDuration of 30500 gives a duration of 30.5, because the
                    // float divisor keeps the fraction.
                    HashMap<String, Object> omidStartHashMap = new HashMap<>();
                    // Start reports full volume, whatever the current mute state is.
                    // OMID takes the duration in seconds; the players give milliseconds.
                    omidStartHashMap.put("duration", videoDuration / 1000f);
                    omidStartHashMap.put("volume", 1);
                    omidManager.trackPlaybackProgress("start", omidStartHashMap);
                }
                break;
            }
            case AD_EVT_FIRST_QUARTILE: {
                if (moatTracker != null) {
                    moatTracker.dispatchVideoEvent(context, AdEventType.AD_EVT_FIRST_QUARTILE, videoDuration);
                }
                if (omidManager != null) {
                    omidManager.trackPlaybackProgress("firstQuartile", null);
                }
                break;
            }
            case AD_EVT_MID_POINT: {
                if (moatTracker != null) {
                    moatTracker.dispatchVideoEvent(context, AdEventType.AD_EVT_MID_POINT, videoDuration);
                }
                if (omidManager != null) {
                    omidManager.trackPlaybackProgress("midpoint", null);
                }
                break;
            }
            case AD_EVT_THIRD_QUARTILE: {
                if (moatTracker != null) {
                    moatTracker.dispatchVideoEvent(context, AdEventType.AD_EVT_THIRD_QUARTILE, videoDuration);
                }
                if (omidManager != null) {
                    omidManager.trackPlaybackProgress("thirdQuartile", null);
                }
                break;
            }
            case AD_EVT_COMPLETE: {
                if (moatTracker != null) {
                    moatTracker.dispatchVideoEvent(context, AdEventType.AD_EVT_COMPLETE, videoDuration);
                }
                if (omidManager != null) {
                    omidManager.trackPlaybackProgress("complete", null);
                }
                break;
            }
            case AD_EVT_SKIPPED: {
                if (moatTracker != null) {
                    moatTracker.dispatchVideoEvent(context, AdEventType.AD_EVT_SKIPPED, videoDuration);
                }
                if (omidManager != null) {
                    omidManager.trackPlaybackProgress("skipped", null);
                }
                break;
            }
            case AD_EVT_PLAYING: {
                if (omidManager != null) {
                    omidManager.trackPlaybackProgress("resume", null);
                }
                if (moatTracker != null) {
                    moatTracker.dispatchVideoEvent(context, AdEventType.AD_EVT_PLAYING, videoDuration);
                }
                break;
            }
            case AD_EVT_PAUSED: {
                if (omidManager != null) {
                    omidManager.trackPlaybackProgress("pause", null);
                }
                if (moatTracker != null) {
                    moatTracker.dispatchVideoEvent(context, AdEventType.AD_EVT_PAUSED, videoDuration);
                }
                break;
            }
        }
    }

    /**
     * Registers a native view with OMID only when the campaign has at least one companion. Overlay
     * layouts also pass their sub-views; any other view passes null sub-views.
     */
    public void registerView(AdCampaign campaign, View view) {
        if (isInvalid(campaign)) {
            return;
        }
        OmidSessionManager omidManager = getOmidManager(campaign);
        if (omidManager != null && campaign.getCompanions() != null && campaign.getCompanions().size() > 0) {
            boolean isOverlayLayout = view instanceof AdOverlayLayout;
            omidManager.setUpNativeDisplay(view, campaign.getCompanions(), isOverlayLayout ? ((AdOverlayLayout) view).getSubViews() : null);
        }
    }

    /**
     * Unlike most entry points, there is no isInvalid check here, so this also runs for rewardable
     * or end-card campaigns that have an OMID manager.
     */
    public void registerWebView(AdCampaign campaign, WebView view, HashMap<View, FriendlyObstructionPurpose> subViews) {
        OmidSessionManager omidManager = getOmidManager(campaign);
        if (omidManager != null) {
            omidManager.setUpWebViewVideo(view, subViews);
        }
    }

    /**
     * Declares the view a friendly obstruction with the given purpose, so OMID viewability does
     * not count it as covering the ad; this also runs without an isInvalid check.
     */
    public void addFriendlyObstruction(AdCampaign campaign, FriendlyObstructionPurpose purpose, View view) {
        OmidSessionManager omidManager = getOmidManager(campaign);
        if (omidManager != null) {
            omidManager.addFriendlyObstruction(purpose, view);
        }
    }

    /**
     * Formats 2 and 5 take identical paths. Campaigns with companions register the ad content as a
     * native display, and the others register it as a web-view display. Any other format, or a
     * null view, registers nothing.
     */
    public void onInterstitialEvent(AdCampaign campaign, InterstitialView view,
                                    int formatType) {
        if (isInvalid(campaign)) {
            return;
        }
        OmidSessionManager omidManager = getOmidManager(campaign);
        if (omidManager == null) {
            return;
        }
        if ((5 == formatType) && (view != null)) {
            if (campaign.getCompanions() != null && campaign.getCompanions().size() > 0) {
                omidManager.setUpNativeDisplay(view.adContent, campaign.getCompanions(), view.getSubViews());
            } else {
                omidManager.setUpWebViewDisplay(view.adContent, view.getSubViews());
            }
        } else if ((2 == formatType) && (view != null)) {
            if (campaign.getCompanions() != null && campaign.getCompanions().size() > 0) {
                omidManager.setUpNativeDisplay(view.adContent, campaign.getCompanions(), view.getSubViews());
            } else {
                omidManager.setUpWebViewDisplay(view.adContent, view.getSubViews());
            }
        }
    }

    /**
     * Formats 2 and 6 create a Moat web-view tracker. Format 5 creates a banner tracker and stores
     * it in webAdTracker, replacing any earlier one, so that onTrackingEvent and release can start
     * and stop it.
     */
    public void onWebViewEvent(AdCampaign campaign, BaseWebView webView, int formatType) {
        if (isInvalid(campaign)) {
            return;
        }
        if (moatTracker == null) {
            return;
        }
        if ((2 == formatType) || (6 == formatType)) {
            moatTracker.createWebViewTracker(webView, campaign);
        } else if (5 == formatType) {
            webAdTracker = moatTracker.createBannerTracker(webView, campaign);
        }
    }

    /**
     * Turns creative event names into OMID playback events with their payloads. Unknown names are
     * ignored, and Moat receives none of these events.
     */
    public void onAdEvent(AdCampaign campaign, String adCreativeEvent) {
        if (isInvalid(campaign)) {
            return;
        }
        OmidSessionManager omidManager = getOmidManager(campaign);
        if (omidManager == null) {
            return;
        }
        switch (adCreativeEvent) {
            case "bufferStart": {
                omidManager.trackPlaybackProgress("bufferStart", null);
                break;
            }
            case "bufferFinish": {
                omidManager.trackPlaybackProgress("bufferFinish", null);
                break;
            }
            case "adUserInteraction": {
                HashMap<String, Object> interactionHashMap = new HashMap<>();
                interactionHashMap.put("adUserInteraction", "interaction_type_click");
                omidManager.trackPlaybackProgress("adUserInteraction", interactionHashMap);
                break;
            }
            case "loaded": {
                HashMap<String, Object> loadedHashMap = new HashMap<>();
                // Example: a skip offset of 5 reports is_skippable true and skip_offset 5; an
                // offset of 0 reports not skippable.
                loadedHashMap.put("is_skippable", campaign.getSkipOffset() > 0);
                loadedHashMap.put("skip_offset", campaign.getSkipOffset());
                omidManager.trackPlaybackProgress("loaded", loadedHashMap);
                break;
            }
            case "playerStateChange": {
                HashMap<String, Object> playerStateHashMap;
                // Native campaigns report a normal-size player; every other campaign reports
                // fullscreen.
                if (campaign instanceof NativeCampaign) {
                    playerStateHashMap = new HashMap<>();
                    playerStateHashMap.put("playerStateChange", "player_state_normal");
                } else {
                    playerStateHashMap = new HashMap<>();
                    playerStateHashMap.put("playerStateChange", "player_state_fullscreen");
                }
                omidManager.trackPlaybackProgress("playerStateChange", playerStateHashMap);
                break;
            }
        }
    }

    /**
     * Only the mute state is forwarded. OMID gets volume 1 or 0 with no levels in between, and
     * Moat gets the matching muted flag.
     */
    public void onVolumeChanged(AdCampaign campaign, boolean isSoundOn) {
        if (isInvalid(campaign)) {
            return;
        }
        OmidSessionManager omidManager = getOmidManager(campaign);
        HashMap<String, Object> volumeHashMap = new HashMap<>();
        if (isSoundOn) {
            if (omidManager != null) {
                volumeHashMap.put("volume", 1);
                omidManager.trackPlaybackProgress("volumeChange", volumeHashMap);
            }
            if (moatTracker != null) {
                moatTracker.setVolumeMuted(false);
            }
        } else {
            if (omidManager != null) {
                volumeHashMap.put("volume", 0);
                omidManager.trackPlaybackProgress("volumeChange", volumeHashMap);
            }
            if (moatTracker != null) {
                moatTracker.setVolumeMuted(true);
            }
        }
    }

    /**
     * Returns the HTML with OMID's script injected when the campaign has a manager, otherwise the
     * HTML unchanged. HashMap accepts a null key, so a null campaign also gets the HTML back
     * unchanged.
     */
    public String injectScript(AdCampaign campaign, String html) {
        OmidSessionManager omidManager = getOmidManager(campaign);
        if (omidManager != null) {
            return omidManager.injectScript(html);
        }
        return html;
    }

    /**
     * Returns null when setupOmid never stored a manager for the campaign, or when release has
     * removed it.
     */
    public final OmidSessionManager getOmidManager(AdCampaign campaign) {
        if (omidManagers.get(campaign) != null) {
            return omidManagers.get(campaign);
        }
        return null;
    }

    /**
     * Stops the Moat tracking that matches the format (5 banner, 2 and 6 web view, 3 video). It
     * then destroys the OMID session and removes it from the map, so a later setupOmid builds a
     * fresh manager. Null and rewardable campaigns return early, but end-card campaigns are not
     * excluded here. The shared MoatTracker itself is kept.
     */
    public void release(AdCampaign campaign, int formatType) {
        if (campaign == null || campaign.isRewardable()) {
            return;
        }
        if (moatTracker != null) {
            if (5 == formatType) {
                if (webAdTracker != null) {
                    moatTracker.stopBannerTracking(webAdTracker);
                }
            }
            if ((6 == formatType)
                    || (2 == formatType)) {
                moatTracker.stopWebViewTracking();
            }
            if (3 == formatType) {
                moatTracker.stopVideoTracking();
            }
        }
        OmidSessionManager omidManager = getOmidManager(campaign);
        if (omidManager != null) {
            omidManager.destroySession();
            omidManagers.remove(campaign);
        }
    }

    /**
     * Only AD_EVT_STOPPED reaches Moat, and OMID gets nothing. The campaign is dereferenced
     * without a null check, so callers must pass a non-null one.
     */
    public void onVideoStopped(AdCampaign campaign, Context context, AdEventType videoEvent, int videoDuration) {
        if (campaign.isRewardable()) {
            return;
        }
        if (moatTracker == null) {
            return;
        }
        if (videoEvent == AdEventType.AD_EVT_STOPPED) {
            moatTracker.dispatchVideoEvent(context, videoEvent, videoDuration);
        }
    }

    /**
     * Campaigns without an OMID manager are ignored.
     */
    public void setEnabled(AdCampaign campaign, boolean enabled) {
        OmidSessionManager omidManager = getOmidManager(campaign);
        if (omidManager != null) {
            omidManager.enabled = enabled;
        }
    }

    // Tracking calls are skipped when this returns true.
    public final boolean isInvalid(AdCampaign campaign) {
        if (campaign == null) {
            return true;
        }
        // End-card and rewardable campaigns are excluded from tracking in the same way as a null
        // one.
        return (campaign.hasEndCard || campaign.isRewardable());
    }

    /**
     * Builds a tracker for this campaign when there is none or the current one is disabled. An
     * enabled tracker is kept even if it was built for a different campaign.
     */
    public void initMoatTracker(AdCampaign campaign) {
        if (moatTracker == null) {
            moatTracker = new MoatTracker(campaign);
        } else {
            if (!moatTracker.enabled) {
                moatTracker = new MoatTracker(campaign);
            }
        }
    }

    /**
     * Has an effect only after setupOmid has stored a manager for the campaign.
     */
    public void startSession(AdCampaign campaign) {
        OmidSessionManager omidManager = getOmidManager(campaign);
        if (omidManager != null) {
            omidManager.startSession();
        }
    }

    /**
     * OMID is set up only for test-mode campaigns. An existing manager is reused; it is
     * initialized with the application context and a fixed partner name and version string, then
     * stored and enabled. For any other campaign, enabled stays false, which disables a manager
     * left from an earlier call.
     */
    public void setupOmid(AdCampaign campaign, Context context) {
        OmidSessionManager omidManager = getOmidManager(campaign);
        boolean enabled = false;
        if (campaign.isTestMode()) {
            if (omidManager == null) {
                omidManager = new OmidSessionManager();
            }
            omidManager.initialize(context.getApplicationContext(), "SamplePartner", "8.1.0");
            omidManagers.put(campaign, omidManager);
            enabled = true;
        }
        setEnabled(campaign, enabled);
    }

}
