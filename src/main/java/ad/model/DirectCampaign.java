/*
 * Adapts a parsed VastParser2 result to the AdCampaign interface. setConfig stores the parser and
 * derives the skip offset; most getters then read a field of that parser, and the rest return
 * fixed empty or zero values. Muting, the retry flag and the image URL are the only state kept on
 * the campaign itself. setConfig must run before any config-backed getter, because config starts
 * as null and those getters dereference it.
 */
package ad.model;

import android.content.Context;

import ad.tracking.Tracker;
import ad.tracking.VastParser2;
import ad.util.Validator;
import ads.om.VerificationVendor;
import app.model.AdContent;
import app.model.Hotspot;
import app.moat.MoatTrackingInfo;

import java.util.List;
import java.util.Map;

public class DirectCampaign extends AdCampaign {

    private static final long serialVersionUID = 11L;
    /**
     * Stays null until setConfig; getters such as isFullscreen, getVideoUrl and getTrackingEvents
     * throw NullPointerException if they are called earlier.
     */
    public VastParser2 config = null;
    public boolean muted = false;
    public boolean skippable = false;
    /**
     * Holds seconds derived in setConfig; the int setter below ignores its argument, so setConfig
     * is the only method that changes this field.
     */
    public int skipOffset = 0;

    public DirectCampaign(int type) {
    }

    public List<AdContent> getOverlays() {
        return null;
    }

    public double getBidPrice() {
        return 0;
    }

    public String getCreativeUrl() {
        return null;
    }

    public double getDuration() {
        return 0;
    }

    public double getBidFloor() {
        return 0;
    }

    public String getSkipLabel() {
        return "";
    }

    public boolean isRewardable() {
        return false;
    }

    public boolean isFullscreen() {
        return config.canScroll;
    }

    public boolean isSkippable() {
        return config.canZoom;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isEndCardEnabled() {
        return false;
    }

    public boolean isLooping() {
        return config.canAutoPlay;
    }

    public boolean isTestMode() {
        return config.omidEnabled;
    }

    public boolean isMetricsEnabled() {
        return config.shouldAskPermission;
    }

    public boolean isRetryAllowed() {
        // Reads the skippable field set by setSkippable rather than a config value, so it stays
        // false unless that setter is called.
        return skippable;
    }

    public String getHeadline(Context context) {
        return "";
    }

    public String buildAdMarkup(Context context, String baseUrl) {
        return "";
    }

    public AdCreative getAssetAt(int position) {
        return null;
    }

    public void setConfig(VastParser2 config) {
        this.config = config;
        // A null config throws here. The division that follows drops the remainder, so a parser
        // offset of 5500 gives 5 seconds and 999 gives 0.
        this.skipOffset = config.skipOffset.intValue();
        // milliseconds to seconds
        if (this.skipOffset != 0)
            this.skipOffset = this.skipOffset / 1000;
    }

    public boolean isPlayable() {
        return config.canOpenExternal;
    }

    public long getExpiryMillis() {
        // The expiry is multiplied by a long 1000, so the product cannot overflow int.
        return config.expiresSeconds * 1000L;
    }

    public String getLogoUrl(Context context) {
        return config.resolveTemplate();
    }

    /**
     * Ignores the value, so getSkipOffset keeps returning the offset derived in setConfig.
     */
    public void setSkipOffset(int time) {
    }

    public void setPlacement(String placement) {
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public int getTimeoutMillis() {
        return 0;
    }

    public void setImageUrl(String imageUrl) {
        // A value that Validator rejects leaves the previous URL, which starts as the empty
        // string; getAdUnitId returns this same field.
        if (Validator.isUsable(imageUrl))
            this.imageUrl = imageUrl;
    }

    /**
     * Ignores the value; isRewardable returns false for this class whatever is passed.
     */
    public void setRewardable(boolean rewardable) {
    }

    public String getVideoUrl() {
        return config.bundleName;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public String getCompanionUrl() {
        return config.cpiRules;
    }

    public String getBaseUrl() {
        return "";
    }

    public String getLandingUrl() {
        return "";
    }

    public String getVerificationUrl() {
        return "";
    }

    public int getMaxImpressions() {
        return 0;
    }

    public String getStartCardUrl() {
        return "";
    }

    public List<Hotspot> getMediaFiles() {
        return null;
    }

    public String getBrand() {
        return config.webViewBaseUrl;
    }

    public List<VerificationVendor> getCompanions() {
        return config.verifications;
    }

    public Map<String, String> getHeaders() {
        return null;
    }

    public String getAdUnitId() {
        return imageUrl;
    }

    public MoatTrackingInfo getStyle() {
        return null;
    }

    public String getBannerUrl() {
        return config.adId;
    }

    public float getRating() {
        return 0;
    }

    public String getAdName() {
        return "";
    }

    public ReplayMode getReplayMode() {
        return ReplayMode.REPLAY_MODE_NONE;
    }

    public int getSkipOffset() {
        return skipOffset;
    }

    public Map<String, List<Tracker>> getTrackingEvents() {
        return config.trackers;
    }

    public float getVolume() {
        // Narrows the parser's viewCost to float, which can lose precision for large or finely
        // fractional values.
        return (float) config.viewCost;
    }

    public String getCtaText() {
        return "";
    }

}
