/*
 * Defines the serializable base model of one ad. Public fields with defaults hold values that
 * every campaign kind shares, and abstract accessors let each subclass supply the rest from its
 * own fields or from parsed response data. AdCampaignFactory builds the concrete subclass from a
 * type code or a raw response. Because the class is Serializable, its public fields are part of
 * the stored form of every subclass.
 */
package ad.model;

import android.content.Context;

import ad.tracking.Tracker;
import ads.om.VerificationVendor;
import app.model.AdContent;
import app.model.Hotspot;
import app.moat.MoatTrackingInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AdCampaign implements Serializable {

    /**
     * Changing this value, or the field layout of this class, makes objects serialized in the old
     * form fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * String fields start as empty strings rather than null, so readers can use them without a
     * null check unless a setter later stores null.
     */
    public String adId = "";
    public String clickUrl = "";
    public String description = "";
    public String callToAction = "";
    public String iconUrl = "";
    public String imageUrl = "";
    public boolean testMode = false;
    /**
     * Starts as an empty mutable list; the setCompanions methods in subclasses assign the caller's
     * list here directly, so later changes to that list show through.
     */
    public List<VerificationVendor> companions = new ArrayList<VerificationVendor>();
    /**
     * Stays false until setEnded is called; isEnded reads it directly.
     */
    public boolean ended;
    public boolean hasEndCard;
    public boolean closable;
    public boolean interactive;
    public String advertiser = "";

    public abstract List<AdContent> getOverlays();

    public abstract double getBidPrice();

    public abstract String getCreativeUrl();

    public abstract double getDuration();

    public abstract double getBidFloor();

    public abstract String getSkipLabel();

    public abstract boolean isRewardable();

    public boolean isEnded() {
        return ended;
    }

    public abstract boolean isFullscreen();

    public abstract boolean isSkippable();

    public abstract boolean isMuted();

    public abstract boolean isEndCardEnabled();

    public abstract boolean isLooping();

    public abstract boolean isTestMode();

    public abstract boolean isMetricsEnabled();

    public abstract boolean isRetryAllowed();

    public abstract String getHeadline(Context context);

    public abstract String buildAdMarkup(Context context, String baseUrl);

    public abstract AdCreative getAssetAt(int index);

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public abstract boolean isPlayable();

    public abstract long getExpiryMillis();

    public abstract String getLogoUrl(Context context);

    public abstract void setSkipOffset(int time);

    public abstract void setPlacement(String placement);

    public abstract void setMuted(boolean muted);

    public abstract int getTimeoutMillis();

    public abstract String getVideoUrl();

    public abstract String getCompanionUrl();

    public abstract String getBaseUrl();

    /**
     * Returns this fixed marker for any subclass that does not override it; MraidCampaign
     * overrides it with its creativeType field, which defaults to MRAID.
     */
    public String getCreativeType() {
        return "NON_MRAID";
    }

    public abstract String getLandingUrl();

    public abstract String getVerificationUrl();

    public abstract int getMaxImpressions();

    public abstract String getStartCardUrl();

    public abstract List<Hotspot> getMediaFiles();

    /**
     * DirectCampaign, MraidCampaign and NativeCampaign only ever return REPLAY_MODE_NONE or
     * REPLAY_MODE_VIDEO.
     */
    public enum ReplayMode { REPLAY_MODE_NONE, REPLAY_MODE_VIDEO, REPLAY_MODE_END_CARD }

    public abstract String getBrand();

    public abstract List<VerificationVendor> getCompanions();

    public abstract Map<String, String> getHeaders();

    public abstract String getAdUnitId();

    public abstract MoatTrackingInfo getStyle();

    public abstract String getBannerUrl();

    public abstract float getRating();

    public abstract String getAdName();

    public abstract ReplayMode getReplayMode();

    public String getAdvertiser() {
        return advertiser;
    }

    public abstract int getSkipOffset();

    public abstract Map<String, List<Tracker>> getTrackingEvents();

    public abstract float getVolume();

    public abstract String getCtaText();

}
