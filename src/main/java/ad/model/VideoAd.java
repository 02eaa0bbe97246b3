/*
 * Wraps a parsed VAST document together with its cards, overlays, headers and viewability data,
 * and exposes them through the AdCampaign getters. Most getters read straight from the VastParser2
 * held in ad. setAd must therefore run before them, or they throw NullPointerException. setAd also
 * converts the document's skip offset to whole seconds, and getAssetAt searches the cards list by
 * position code.
 */
package ad.model;

import android.content.Context;

import ad.tracking.Tracker;
import ad.tracking.VastParser2;
import ad.util.CacheFiles;
import ad.util.CardProcessor;
import ad.util.AdUtils;
import app.model.AdContent;
import app.model.Hotspot;
import app.moat.MoatTrackingInfo;
import ads.om.VerificationVendor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoAd extends AdCampaign {

    private static final long serialVersionUID = 10L;

    /**
     * Filled by callers; each entry's getPosition code (1 for start, 2 for end in CardCreative) is
     * what getAssetAt compares.
     */
    public final List<AdCreative> cards = new ArrayList<>();

    /**
     * Null until setAd is called; every getter that dereferences it fails before then.
     */
    public VastParser2 ad = null;

    public boolean muted = false;

    public Map<String, String> extras = null;

    public List<AdContent> resources = new ArrayList<>();

    public MoatTrackingInfo viewability = null;

    // skip offset in seconds
    public int skipOffset = 0;

    public VideoAd(int placement) {
        super();
    }

    @Override
    public List<AdContent> getOverlays() {
        return resources;
    }

    @Override
    public double getBidPrice() {
        // Uses the height of the media file chosen by selectMediaFile, widened to double;
        // selectMediaFile must return a non-null file.
        return Double.valueOf(ad.selectMediaFile().getHeight());
    }

    @Override
    public String getCreativeUrl() {
        // Falls back to an empty string so callers never receive null here.
        return ad.videoPlacementType != null ? ad.videoPlacementType : "";
    }

    @Override
    public double getDuration() {
        return ad.getDurationSeconds();
    }

    @Override
    public double getBidFloor() {
        return Double.valueOf(ad.selectMediaFile().getWidth());
    }

    @Override
    public String getSkipLabel() {
        // Trims viewabilityAction, which must therefore be non-null.
        return ad.viewabilityAction.trim();
    }

    @Override
    public boolean isRewardable() {
        return ad.is360Video;
    }

    @Override
    public boolean isFullscreen() {
        return ad.canScroll;
    }

    @Override
    public boolean isSkippable() {
        return ad.canZoom;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public boolean isEndCardEnabled() {
        return ad.imaTracking;
    }

    @Override
    public boolean isLooping() {
        return ad.canAutoPlay;
    }

    @Override
    public boolean isTestMode() {
        return ad.omidEnabled;
    }

    @Override
    public boolean isMetricsEnabled() {
        return ad.shouldAskPermission;
    }

    @Override
    public boolean isRetryAllowed() {
        return false;
    }

    public List<AdCreative> getCards() {
        return cards;
    }

    public VastParser2 getAd() {
        return ad;
    }

    @Override
    public String getHeadline(Context context) {
        return "";
    }

    @Override
    public String getLogoUrl(Context context) {
        return "";
    }

    @Override
    public String buildAdMarkup(Context context, String eventType) {
        // Resolves the cached file path for the trimmed value of the selected media file, keyed
        // also by eventType, under the PV folder.
        return CacheFiles.getCachedFilePath(context, ad.selectMediaFile().getValue().trim(), eventType, CacheFiles.getPvFolder());
    }

    @Override
    public void setSkipOffset(int skipOffset) {
        this.skipOffset = skipOffset;
    }

    @Override
    public void setPlacement(String type) {
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public AdCreative getAssetAt(int cardPos) {
        // Linear scan in list order: when several cards share a code the first one wins, and null
        // is returned when none matches, for example asking for 2 when only a start card is
        // present.
        for (AdCreative creative : cards) {
            if (creative.getPosition() == cardPos) {
                return creative;
            }
        }

        return null;
    }

    @Override
    public int getTimeoutMillis() {
        return 0;
    }

    public void setName(String name) {
        if (AdUtils.isValidString(name)) {
            // The name is stored in imageUrl, which getAdUnitId returns; rejected names keep the
            // previous value.
            imageUrl = name;
        }
    }

    @Override
    public String getVideoUrl() {
        return ad.bundleName;
    }

    @Override
    public String getCompanionUrl() {
        return ad.cpiRules;
    }

    @Override
    public String getBaseUrl() {
        return ad.selectMediaFile().getValue().trim();
    }

    @Override
    public String getLandingUrl() {
        return ad.gestureInfo;
    }

    @Override
    public String getVerificationUrl() {
        return ad.gratificationInfo;
    }

    @Override
    public int getMaxImpressions() {
        if (AdUtils.isValidString(ad.gratificationTime)) {
            // A valid but non-numeric string such as "10s" makes parseInt throw
            // NumberFormatException; a rejected string gives 0.
            return Integer.parseInt(ad.gratificationTime);
        }
        return 0;
    }

    @Override
    public String getStartCardUrl() {
        return ad.hapticFeedback;
    }

    @Override
    public List<Hotspot> getMediaFiles() {
        return ad.hotspots;
    }

    @Override
    public boolean isPlayable() {
        return ad.canOpenExternal;
    }

    @Override
    public String getBrand() {
        return ad.webViewBaseUrl;
    }

    @Override
    public List<VerificationVendor> getCompanions() {
        return ad.verifications;
    }

    @Override
    public Map<String, String> getHeaders() {
        return extras;
    }

    @Override
    public String getAdUnitId() {
        return imageUrl;
    }

    @Override
    public long getExpiryMillis() {
        // Expires is given in seconds; 30 becomes 30000 ms.
        return ad.expiresSeconds * 1000L;
    }

    @Override
    public MoatTrackingInfo getStyle() {
        return viewability;
    }

    @Override
    public String getBannerUrl() {
        return ad.adId;
    }

    @Override
    public float getRating() {
        return (float) ad.adOverlayDimensionRatio;
    }

    @Override
    public String getAdName() {
        return ad.adOverlayUrl;
    }

    @Override
    public ReplayMode getReplayMode() {
        // Without a replay tracker no replay is offered even when an end card exists, because this
        // test runs before the card check.
        if (!ad.hasReplayTracker()) {
            return ReplayMode.REPLAY_MODE_NONE;
        }

        // 2 = end card position
        if (CardProcessor.hasCardAt(this, 2)) {
            // With a card at the end position, replay shows that card instead of the video.
            return ReplayMode.REPLAY_MODE_END_CARD;
        }

        return ReplayMode.REPLAY_MODE_VIDEO;
    }

    @Override
    public int getSkipOffset() {
        return skipOffset;
    }

    @Override
    public Map<String, List<Tracker>> getTrackingEvents() {
        // Returns the document's tracker map, not the tracking events of any card in cards.
        return ad.trackers;
    }

    @Override
    public float getVolume() {
        return (float) ad.viewCost;
    }

    @Override
    public String getCtaText() {
        return ad.clickThroughUrl;
    }

    public void setAd(VastParser2 vastDoc) {
        ad = vastDoc;
        // Unboxes the parser's skip offset, so both vastDoc and its skipOffset must be non-null.
        skipOffset = ad.skipOffset.intValue();
        if (skipOffset != 0) {
            // Converts milliseconds to whole seconds by integer division: 5000 becomes 5 and 1500
            // becomes 1.
            skipOffset = skipOffset / 1000;
        }
    }

    public void setResources(List<AdContent> overlays) {
        // Replaces the list reference, so passing null makes getOverlays return null.
        this.resources = overlays;
    }

    public void setExtras(Map<String, String> headers) {
        // getHeaders returns this map as given, and it is null until set.
        this.extras = headers;
    }

    public void setViewability(MoatTrackingInfo data) {
        viewability = data;
    }
}
