/*
 * Holds six Moat identifiers for an ad as strings, each starting as an empty string. It is
 * Serializable, with serialVersionUID fixed at 7. Each setter trims and stores its argument only
 * when Validator.isUsable accepts it; otherwise the previous value stays, so no setter can store
 * null.
 */
package app.moat;

import ad.util.Validator;

import java.io.Serializable;

public class MoatTrackingInfo implements Serializable {
    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 7;
    public String campaignId = "";
    public String creativeId = "";
    public String partnerId = "";
    public String placementId = "";
    public String sessionId = "";
    public String zoneId = "";

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        // Rejected input leaves the field as it was, which is an empty string unless set before.
        if (Validator.isUsable(partnerId)) {
            this.partnerId = partnerId.trim();
        }
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        if (Validator.isUsable(placementId)) {
            this.placementId = placementId.trim();
        }
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        if (Validator.isUsable(zoneId)) {
            this.zoneId = zoneId.trim();
        }
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        if (Validator.isUsable(campaignId)) {
            this.campaignId = campaignId.trim();
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        if (Validator.isUsable(sessionId)) {
            this.sessionId = sessionId.trim();
        }
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        if (Validator.isUsable(creativeId)) {
            this.creativeId = creativeId.trim();
        }
    }
}
