/*
 * Adapts a native ad to the AdCampaign interface, optionally backed by a parsed VastParser2 video.
 * Many getters read the video's fields when videoAd is set and otherwise fall back to the
 * campaign's own field or a fixed empty or zero value, so a native ad without video still answers
 * every call. setVideoAd attaches the video and derives the skip offset from it, and the getters
 * report video data only after that call.
 */
package ad.model;

import android.content.Context;

import ad.tracking.Tracker;
import ad.tracking.VastParser2;
import ad.util.AdUtils;
import ad.util.CacheFiles;
import ad.util.Validator;
import ads.om.VerificationVendor;
import app.model.AdContent;
import app.model.Hotspot;
import app.moat.MoatTrackingInfo;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeCampaign extends AdCampaign {

    private static final long serialVersionUID = 21L;
    public MoatTrackingInfo style = null;
    public int skipOffset = 0;
    /**
     * Stays null until setVideoAd; each getter that reads it checks for null first, but setVideoAd
     * itself needs a non-null argument.
     */
    public VastParser2 videoAd = null;
    public String title = "";
    public String sponsored = "";
    public String ratingText = "";
    public String body = "";
    /**
     * The star rating starts at -1, not 0.
     */
    public float starRating = -1;
    public String likes = "";
    public String brand = "";
    public String downloads = "";
    public String price = "";
    public String salePrice = "";
    public String address = "";
    public String displayUrl = "";
    public String ctaLabel = "";
    public String bannerUrl = "";
    public String companionUrl = "";
    public String videoUrl = "";
    /**
     * This map is not taken from videoAd: getTrackingEvents returns it, and it starts empty with
     * no setter in this class.
     */
    public Map<String, List<Tracker>> trackingEvents = new HashMap<String, List<Tracker>>();
    public String ctaText = "";
    public String phone = "";
    public String extendedBody = "";

    public String placement = "";
    public TellalinNativeAdImage mainImage = null;
    public TellalinNativeAdImage iconImage = null;

    public NativeCampaign(int type) {
    }

    public List<AdContent> getOverlays() {
        // Returns a new empty list on each call, so anything a caller adds is not kept.
        return new ArrayList<>();
    }

    public double getBidPrice() {
        // Parses the height string of the media file chosen by selectMediaFile; a non-numeric
        // value throws NumberFormatException and a null one throws NullPointerException.
        if (videoAd != null)
            return Double.parseDouble(videoAd.selectMediaFile().getHeight());
        return 0;
    }

    public String getCreativeUrl() {
        return "";
    }

    public double getDuration() {
        if (videoAd != null)
            return videoAd.getDurationSeconds();
        return 0;
    }

    public double getBidFloor() {
        // Parses the same way as getBidPrice, but reads the width string of the selected media
        // file.
        if (videoAd != null)
            return Double.parseDouble(videoAd.selectMediaFile().getWidth());
        return 0;
    }

    public String getSkipLabel() {
        return null;
    }

    public boolean isRewardable() {
        if (videoAd != null)
            return videoAd.is360Video;
        return false;
    }

    public boolean isFullscreen() {
        return true;
    }

    public boolean isSkippable() {
        return false;
    }

    public boolean isMuted() {
        return false;
    }

    public boolean isEndCardEnabled() {
        if (videoAd != null)
            return videoAd.imaTracking;
        return false;
    }

    public boolean isLooping() {
        return false;
    }

    public boolean isTestMode() {
        // Returns true when either the video's omidEnabled flag or the campaign's own testMode is
        // set.
        if (videoAd != null)
            return videoAd.omidEnabled || testMode;
        return testMode;
    }

    public boolean isMetricsEnabled() {
        return true;
    }

    public boolean isRetryAllowed() {
        return false;
    }

    public VastParser2 getVideoAd() {
        return videoAd;
    }

    public String getHeadline(Context context) {
        return "";
    }

    public String buildAdMarkup(Context context, String baseUrl) {
        // Trims the selected media file's value and resolves it to a cached path in the pv folder;
        // without a video the result is the empty string.
        if (videoAd != null)
            return CacheFiles.getCachedFilePath(context, videoAd.selectMediaFile().getValue().trim(), baseUrl, CacheFiles.getPvFolder());
        return "";
    }

    public AdCreative getAssetAt(int position) {
        return null;
    }

    public void setVideoAd(VastParser2 videoAd) {
        this.videoAd = videoAd;
        // A null argument throws here. The division that follows drops the remainder, so 5500
        // becomes 5 and 999 becomes 0.
        this.skipOffset = videoAd.skipOffset.intValue();
        // milliseconds to seconds
        if (this.skipOffset != 0)
            this.skipOffset = this.skipOffset / 1000;
    }

    public void setCompanions(List<VerificationVendor> companions) {
        this.companions = companions;
    }

    public boolean isPlayable() {
        return true;
    }

    public long getExpiryMillis() {
        // The expiry is multiplied by a long 1000, so the product cannot overflow int.
        if (videoAd != null)
            return videoAd.expiresSeconds * 1000L;
        return 0;
    }

    public String getLogoUrl(Context context) {
        return "";
    }

    public void setSkipOffset(int time) {
        skipOffset = time;
    }

    /**
     * Both this method and setMuted ignore their argument: placement stays empty and isMuted
     * returns false.
     */
    public void setPlacement(String placement) {
    }

    public void setMuted(boolean muted) {
    }

    public int getTimeoutMillis() {
        return 0;
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public String getVideoUrl() {
        // While a video is attached, the value from setVideoUrl is hidden and is returned only
        // when videoAd is null; getCompanionUrl follows the same rule.
        if (videoAd != null)
            return videoAd.bundleName;
        return videoUrl;
    }

    public void setCompanionUrl(String url) {
        companionUrl = url;
    }

    public String getCompanionUrl() {
        if (videoAd != null)
            return videoAd.cpiRules;
        return companionUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getBaseUrl() {
        if (videoAd != null) {
            return videoAd.selectMediaFile().getValue().trim();
        }
        return "";
    }

    public void logMessage(String param) {
        AdUtils.isValidString(param);
    }

    public String getLandingUrl() {
        if (videoAd != null)
            return videoAd.gestureInfo;
        return "";
    }

    public String getVerificationUrl() {
        if (videoAd != null)
            return videoAd.gratificationInfo;
        return "";
    }

    public int getMaxImpressions() {
        // Only text that Validator accepts is parsed, so "10" gives 10; accepted text that is not
        // an integer still reaches Integer.parseInt and throws NumberFormatException.
        if (videoAd != null && Validator.isUsable(videoAd.gratificationTime))
            return Integer.parseInt(videoAd.gratificationTime);
        return 0;
    }

    public String getStartCardUrl() {
        if (videoAd != null)
            return videoAd.hapticFeedback;
        return "";
    }

    public List<Hotspot> getMediaFiles() {
        return null;
    }

    public String getBrand() {
        if (videoAd != null)
            return videoAd.webViewBaseUrl;
        return "";
    }

    public List<VerificationVendor> getCompanions() {
        // With a video attached, the companions stored by setCompanions are ignored and the
        // video's verifications list is returned instead.
        if (videoAd != null)
            return videoAd.verifications;
        return companions;
    }

    public Map<String, String> getHeaders() {
        return null;
    }

    public String getAdUnitId() {
        return null;
    }

    public MoatTrackingInfo getStyle() {
        return style;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public float getRating() {
        if (videoAd != null)
            return (float) videoAd.adOverlayDimensionRatio;
        return 0;
    }

    public String getAdName() {
        return "";
    }

    public ReplayMode getReplayMode() {
        // Returns VIDEO only when a video is attached and reports a replay tracker; otherwise it
        // returns NONE.
        if (videoAd != null && videoAd.hasReplayTracker())
            return ReplayMode.REPLAY_MODE_VIDEO;
        return ReplayMode.REPLAY_MODE_NONE;
    }

    public int getSkipOffset() {
        return skipOffset;
    }

    public Map<String, List<Tracker>> getTrackingEvents() {
        return trackingEvents;
    }

    public float getVolume() {
        return 0;
    }

    public String getCtaText() {
        // The video's clickThroughUrl wins when Validator accepts it; otherwise the ctaText field
        // is returned, which starts empty and has no setter in this class.
        if (videoAd != null && Validator.isUsable(videoAd.clickThroughUrl)) {
            return videoAd.clickThroughUrl;
        } else {
            return ctaText;
        }
    }

}
