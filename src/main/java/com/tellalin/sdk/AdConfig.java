// The request descriptor of one ad slot: which screen, which format, rewarded or not.
package com.tellalin.sdk;

import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdConfig;

import java.io.Serializable;

/**
 * Describes one ad request. It travels inside an Intent to the ad activity, and it is the key of
 * the delegate, slot and campaign maps. The fields below screenId are filled or overwritten while
 * the request runs (format and response type come back from the server), so equality rests on the
 * screen id alone; that keeps a config findable in those maps after it has been changed.
 */
public class AdConfig implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public String screenId;

    /**
     * NONE means no specific format was requested (a full-screen ad).
     */
    public AdFormat adFormat = AdFormat.NONE;

    public boolean isRewarded;

    /**
     * 0 = JSON, 1 = VAST, -1 = missing.
     */
    public int responseFormat = -1;

    /**
     * Slot size (dp) for banner and in-game-branding requests.
     */
    public int sWidth;
    public int sHeight;

    public int igaType;

    public TellalinNativeAdConfig tellalinNativeAdConfig;

    public AdConfig(String screenId) {
        this.screenId = screenId;
    }

    /**
     * An independent copy; changing the copy's type or size leaves this config as it is.
     */
    @Override
    public AdConfig clone() {
        try {
            // Shallow copy: primitives and the enum are copied, but tellalinNativeAdConfig is
            // shared with the copy.
            return (AdConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, because the class implements Cloneable and super.clone does not throw.
            throw new AssertionError(e);
        }
    }

    public String toStringForLog() {
        return "screenId: " + screenId + ", isRewarded: " + isRewarded + ", adFormat: " + adFormat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdConfig)) {
            return false;
        }
        AdConfig other = (AdConfig) o;
        // Two configs with null screen ids are equal; no other field is compared.
        return screenId == null ? other.screenId == null : screenId.equals(other.screenId);
    }

    @Override
    public int hashCode() {
        // Matches equals: 0 for a null screen id, otherwise the id's hash.
        return screenId == null ? 0 : screenId.hashCode();
    }
}
