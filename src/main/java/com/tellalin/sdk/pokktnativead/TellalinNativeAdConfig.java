package com.tellalin.sdk.pokktnativead;

import java.io.Serializable;

/**
 * Native ad request settings with defaults; the int flags use 0 for off.
 */
public class TellalinNativeAdConfig implements Serializable {

    private static final long serialVersionUID = 22;
    /**
     * Sent as a string, so it is not compared numerically here.
     */
    public String version = "1.2";
    public int context = 1;                   // Context in which the ad appears
    public int subContext = 10;               // The context sub-type
    public int placementType = 1;             // The design/format/layout of the ad unit being offered
    public int placementCount = 1;            // The number of identical placements in the content
    public int sequence = 0;
    public int aURLSupport = 0;
    public int dURLSupport = 0;
    public int privacy = 0;                   // Privacy support
    public int mainImageHeight = 200;         // Recommended height of an image
    public int mainImageWidth = 200;          // Recommended width of an image
    public int iconImageHeight = 50;          // Recommended height of an icon
    public int iconImageWidth = 50;           // Recommended width of an icon
    public int titleLength = 140;             // Maximum length of a title
    public int sponsoredLength = 25;          // Maximum length of a sponsoredby text
    public int descriptionLength = 140;       // Maximum length of a description
    public int ctaTextLength = 15;            // Maximum length of a CTA
    public int maxVideoDuration = 60;         // Maximum video duration
    public int minVideoDuration = 5;          // Min video duration
    /**
     * 0 means an image is not required; any other value requires one.
     */
    public int mainImageRequired = 0;         // If an image ad is required
    /**
     * 0 means video is not required, matching the image flag.
     */
    public int videoRequired = 0;             // If the video ad is required
    /**
     * Kept private with accessors, unlike the public request fields above.
     */
    private boolean startMuted = false;

    public boolean isStartMuted() {
        return startMuted;
    }

    public void setStartMuted(boolean startMuted) {
        this.startMuted = startMuted;
    }

}
