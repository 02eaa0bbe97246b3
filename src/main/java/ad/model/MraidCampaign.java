/*
 * Holds an MRAID-style campaign whose values sit in public fields, filled through setters and read
 * back through the AdCampaign getters. Some setters take raw strings and parse them:
 * setSkipOffset(String) accepts plain seconds or an HH:MM:SS form through parseSkipOffset, and
 * setVolume(String) parses a float. Both log bad input instead of throwing it. The list of
 * creative assets backs getAssetAt, which selects by position, and buildAdMarkup turns the base
 * URL into a cached file path in a folder chosen by creativeType.
 */
package ad.model;

import android.content.Context;

import logging.Logger;
import ad.util.AdUtils;
import ad.util.CacheFiles;
import ad.util.Validator;
import ad.tracking.Tracker;
import ads.om.VerificationVendor;
import app.model.AdContent;
import app.model.Hotspot;
import app.moat.MoatTrackingInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MraidCampaign extends AdCampaign {

    private static final long serialVersionUID = 4L;
    /**
     * The list is final, so callers add creatives through getAssets rather than replacing it;
     * getAssetAt scans it in insertion order.
     */
    public final List<AdCreative> assets = new ArrayList<AdCreative>();
    public String bannerUrl = "";
    public String baseUrl = "";
    public double duration = 0;
    public String ctaText = "";
    public int skipOffset = 0;
    public float volume = 0.0f;
    public boolean muted = false;
    public String adUnitId = "";
    public Map<String, String> headers = new HashMap<String, String>();
    public String headline = "";
    public int maxImpressions = 0;
    public String verificationUrl = "";
    public String brand = "";
    public Map<String, List<Tracker>> trackingEvents = new HashMap<String, List<Tracker>>();
    public List<AdContent> overlays = new ArrayList<AdContent>();
    /**
     * The skip label is kept as text and starts as "0", separate from the numeric skipOffset.
     */
    public String skipLabel = "0";
    public MoatTrackingInfo style = new MoatTrackingInfo();
    public int timeoutMillis = 60000;
    public float rating;
    public String adName;
    public String startCardUrl = "";
    public String landingUrl = "";
    public String companionUrl = "";
    public String videoUrl = "";
    /**
     * Defaults to MRAID and is returned by getCreativeType; buildAdMarkup picks the ar folder only
     * when this is exactly "ar".
     */
    public String creativeType = "MRAID";
    public boolean skippable = false;
    public boolean rewardable;
    public boolean playable = false;
    public boolean looping = false;
    public boolean coppaEnabled = false;
    public boolean fullscreen = false;
    public String creativeUrl;
    /**
     * Starts true, unlike the other flags, and has no setter in this class; isMetricsEnabled
     * returns it.
     */
    public boolean metricsEnabled = true;

    public MraidCampaign(int type) {
    }

    public List<AdContent> getOverlays() {
        return overlays;
    }

    public double getBidPrice() {
        return 0;
    }

    public String getCreativeUrl() {
        return creativeUrl;
    }

    public double getDuration() {
        return duration;
    }

    public double getBidFloor() {
        return 0;
    }

    public String getSkipLabel() {
        return skipLabel;
    }

    public boolean isRewardable() {
        return rewardable;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isEndCardEnabled() {
        return false;
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    public boolean isRetryAllowed() {
        return false;
    }

    public List<AdCreative> getAssets() {
        return assets;
    }

    public String getHeadline(Context context) {
        return headline;
    }

    public String buildAdMarkup(Context context, String baseUrl) {
        // The comparison is case-sensitive, so "AR" or the default "MRAID" both select the pv
        // folder.
        String filePath = "ar".equals(creativeType) ? CacheFiles.getArFolder() : CacheFiles.getPvFolder();
        // The field this.baseUrl and the parameter baseUrl are different values;
        // CacheFiles.getCachedFilePath receives the field first and the parameter second.
        return CacheFiles.getCachedFilePath(context, this.baseUrl, baseUrl, filePath);
    }

    public AdCreative getAssetAt(int type) {
        // Returns the first asset whose position equals the argument, so a later duplicate
        // position is never reached; with positions 1, 2 and 2, a request for 2 gets the second
        // list entry.
        for (AdCreative creative : assets) {
            if (creative.getPosition() == type) {
                return creative;
            }
        }
        // When nothing matches, the caller gets a fresh ImageHtmlCreative with default values
        // instead of null, so the result can be used without a null check.
        return new ImageHtmlCreative();
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setCompanions(List<VerificationVendor> companions) {
        // Stores the caller's list in the inherited field without copying it, so later changes to
        // that list show through getCompanions.
        this.companions = companions;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setStyle(MoatTrackingInfo style) {
        this.style = style;
    }

    public void setCoppaEnabled(boolean coppaEnabled) {
        this.coppaEnabled = coppaEnabled;
    }

    public boolean isPlayable() {
        return playable;
    }

    public long getExpiryMillis() {
        return 0;
    }

    public String getLogoUrl(Context context) {
        return "";
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setSkipOffset(int time) {
        skipOffset = time;
    }

    public void setPlacement(String placement) {
    }

    public void setOverlays(List<AdContent> overlays) {
        this.overlays = overlays;
    }

    public void setTrackingEvents(Map<String, List<Tracker>> trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    // Parses an "HH:MM:SS" offset; only the seconds part is supported.
    public final int parseSkipOffset(String skipoffset) {
        // A null argument throws NullPointerException here; setSkipOffset(String) only calls this
        // method with non-null text.
        skipoffset = skipoffset.trim();
        String[] time = skipoffset.split(":");
        // Text with any other number of colon-separated parts, such as "1:30", falls through and
        // returns 0; a non-numeric part makes Integer.parseInt throw NumberFormatException.
        if (time.length == 3) {
            int h = Integer.parseInt(time[0].trim());
            int m = Integer.parseInt(time[1].trim());
            int s = Integer.parseInt(time[2].trim());
            // Only an offset with zero hours and zero minutes is returned: "00:00:15" gives 15,
            // while "00:01:30" is logged and gives 0 rather than 90.
            if (h == 0 && m == 0)
                return s;
            else
                Logger.log("Skip time is coming in minutes and hours .. fix it .. " + skipoffset);
        }
        return 0;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setRewardable(boolean rewardable) {
        this.rewardable = rewardable;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setMaxImpressions(int maxImp) {
        this.maxImpressions = maxImp;
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public String getCompanionUrl() {
        return companionUrl;
    }

    public void setCompanionUrl(String url) {
        companionUrl = url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public void setCreativeType(String type) {
        creativeType = type;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setLandingUrl(String url) {
        landingUrl = url;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    public void setVerificationUrl(String url) {
        verificationUrl = url;
    }

    public int getMaxImpressions() {
        return maxImpressions;
    }

    public void setStartCardUrl(String url) {
        startCardUrl = url;
    }

    public String getStartCardUrl() {
        return startCardUrl;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public List<Hotspot> getMediaFiles() {
        return null;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getBrand() {
        return brand;
    }

    public void setAdUnitId(String adUnitId) {
        // Values that Validator rejects are dropped, which leaves the previous id; it starts as
        // the empty string.
        if (Validator.isUsable(adUnitId))
            this.adUnitId = adUnitId;
    }

    public List<VerificationVendor> getCompanions() {
        return companions;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void logMessage(String param) {
        AdUtils.isValidString(param);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public MoatTrackingInfo getStyle() {
        return style;
    }

    public void setCreativeUrl(String creativeUrl) {
        this.creativeUrl = creativeUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setSkipOffset(String v) {
        try {
            // A null argument leaves skipOffset unchanged, while text that AdUtils.isValidString
            // rejects resets it to 0.
            if (v != null) {
                if (!AdUtils.isValidString(v)) {
                    skipOffset = 0;
                } else {
                    // Text with a colon goes through parseSkipOffset, so "00:00:12" gives 12;
                    // other text is read as whole seconds, so "12" also gives 12.
                    if (v.contains(":")) {
                        skipOffset = parseSkipOffset(v);
                    } else {
                        skipOffset = Integer.parseInt(v);
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure, such as "abc" or "1.5", is logged here and leaves the previous
            // skipOffset in place.
            Logger.logException(e);
        }

    }

    public float getRating() {
        return rating;
    }

    public void setVolume(String v) {
        try {
            if (v != null) {
                // For example, "0.5" stores 0.5f; null leaves the current volume, and text that
                // Float.parseFloat rejects is logged without changing it.
                volume = Float.parseFloat(v);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public String getAdName() {
        return adName;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    public ReplayMode getReplayMode() {
        // Returns NONE for this class whatever trackers or assets it holds.
        return ReplayMode.REPLAY_MODE_NONE;
    }

    public void setSkipLabel(String skipLabel) {
        this.skipLabel = skipLabel;
    }

    public int getSkipOffset() {
        return skipOffset;
    }

    public Map<String, List<Tracker>> getTrackingEvents() {
        return trackingEvents;
    }

    public float getVolume() {
        return volume;
    }

    public String getCtaText() {
        return ctaText;
    }

}
