/*
 * Sends a view-tracking beacon for an ad impression. getBaseUrl supplies the target, which is the
 * tracking info's creative id when it is an HTTP URL. getUrlPath builds the query string from the
 * tracking info, device type, stored user data, opt-out flag and a timestamp. Either method
 * returns "" instead of throwing. The response body is passed through unchanged and only logged as
 * success or failure.
 */
package app.task;

import android.content.Context;
import android.content.res.Configuration;

import java.sql.Timestamp;

import ad.analytics.AdManager;
import ad.util.DeviceInfo;
import ad.util.HttpClient;
import ad.util.Validator;
import app.model.PreferenceStore;
import app.moat.MoatTrackingInfo;
import logging.Logger;

public final class SendNielsenTagTask extends AsyncRequestTask<String> {

    public MoatTrackingInfo params;

    public SendNielsenTagTask(final Context ctx, final MoatTrackingInfo params) {
        super(ctx);
        this.params = params;
    }

    @Override
    public String getUrlPath() {
        try {
            String rUrl;
            // Placement, partner, zone, session and campaign ids map to ci, ca, cr, pc and asid.
            // Values are concatenated without URL encoding, and any exception from the getters or
            // stores is caught below, giving "".
            rUrl = "?ci=" + params.getPlacementId() + "&am=3&at=view&rt=banner&st=image&ca=" + params.getPartnerId()
                    + "&cr=" + params.getZoneId() + "&pc=" + params.getSessionId()
                    + "&ce=" + "sampleads" + "&c7=osgrp,ANDROID" + "&c8=devgrp," + getDeviceType() // "", "PHN" or "TAB"
                    + "&c9=devid," + PreferenceStore.getInstance().getUserData() // user data
                    + "&c10=plt,MBL" + "&c12=apv,8.1.0"
                    + "&c13=asid," + params.getCampaignId() + "&c14=osver," + DeviceInfo.getOsVersion()
                    + "&uoo=" + isOptedOut() // opt out
                    + "&r=" + getTimestamp(); // time stamp

            return rUrl;
        } catch (Exception e) {
            Logger.info("failed to create parameters for sending nielsen tag");
        }

        return "";
    }

    @Override
    public String getBaseUrl() {
        try {
            // The creative id is used as the whole base URL only if it passes the usability check
            // and is an HTTP URL; anything else yields "".
            if (Validator.isUsable(params.getCreativeId()) && HttpClient.isHttpUrl(params.getCreativeId())) {
                return params.getCreativeId();
            }
        } catch (Exception e) {
            Logger.info("failed to create url for sending nielsen tag");
        }

        return "";
    }

    @Override
    public String parseResponse(final String response) {
        return response;
    }

    @Override
    public void onPostExecute(final String response) {
        // Only the response's usability decides the logged outcome; nothing is reported back to a
        // caller.
        if (Validator.isUsable(response)) {
            Logger.info("successfully sent nielsen tag!");
        } else {
            Logger.info("failed to send nielsen tag!");
        }
    }

    @Override
    public HttpRequest getRequest() {
        return new HttpRequest();
    }

    public final String getTimestamp() {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…", and removing its one space yields
        // "yyyy-mm-ddhh:mm:ss.f…", so no space lands in the query string.
        String timeStamp = timestamp.toString().replace(" ", "");
        return timeStamp;
    }

    public final boolean isOptedOut() {
        return PreferenceStore.getInstance().isInitialized();
    }

    public static String getDeviceType() {

        // Under GDPR restriction the device group is sent empty, leaving "c8=devgrp," with nothing
        // after the comma.
        if (AdManager.getInstance().getConsentInfo().isGDPRRestricted()) {
            return "";
        } else {
            Configuration config = AdManager.getInstance().getContext().getResources().getConfiguration();
            // The size bits are masked out of screenLayout and compared as numbers. NORMAL (2) is
            // below LARGE (3) and gives "PHN", while LARGE or XLARGE (4) gives "TAB".
            boolean isTablet = ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            return (isTablet) ? "TAB" : "PHN";
        }
    }
}
