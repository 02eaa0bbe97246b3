/*
 * Turns the analytics fields of a campaign into a string map of Moat parameters and attaches that
 * map to an ad model. Both apply methods act only when the analytics value equals MOATANALYTICS.
 * Each passes the analytics_data JSON string to parseMoatData, which keeps a fixed set of seven
 * keys, and stores a non-empty result on the model as headers or extras.
 */
package app.moat;

import ad.model.MraidCampaign;
import ad.model.VideoAd;
import ad.util.AdUtils;
import ad.util.Validator;
import logging.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MoatDataParser {
    /**
     * Copies only level1 to level4, slicer1, slicer2 and zMoatVASTIDs, and only when
     * AdUtils.isValidString accepts the value; any other key is ignored. optString returns an
     * empty string for an absent key. A parse error is logged and whatever was gathered before it
     * is returned, which is an empty map for malformed JSON, so the result is never null.
     */
    public static Map<String, String> parseMoatData(String dataString) {
        Logger.info("Moat Analytics Data " + dataString);
        Map<String, String> moatData = new HashMap<>();
        try {
            JSONObject dataObject = new JSONObject(dataString);
            String string = dataObject.optString("level1");
            if (AdUtils.isValidString(string)) {
                moatData.put("level1", string);
            }
            string = dataObject.optString("level2");
            if (AdUtils.isValidString(string)) {
                moatData.put("level2", string);
            }
            string = dataObject.optString("level3");
            if (AdUtils.isValidString(string)) {
                moatData.put("level3", string);
            }
            string = dataObject.optString("level4");
            if (AdUtils.isValidString(string)) {
                moatData.put("level4", string);
            }
            string = dataObject.optString("slicer1");
            if (AdUtils.isValidString(string)) {
                moatData.put("slicer1", string);
            }
            string = dataObject.optString("slicer2");
            if (AdUtils.isValidString(string)) {
                moatData.put("slicer2", string);
            }
            string = dataObject.optString("zMoatVASTIDs");
            if (AdUtils.isValidString(string)) {
                moatData.put("zMoatVASTIDs", string);
            }
        } catch (Exception e) {
            Logger.error("Failed To Parse Moat Data !", e);
        }
        return moatData;
    }

    public static void applyAnalytics(MraidCampaign mraidCampaign, JSONObject campaign) {
        // optString gives an empty string for a missing field, so trim() never meets null here,
        // and a campaign without the field is left unchanged.
        if ("MOATANALYTICS".equals(campaign.optString("analytics").trim())) {
            // The key is stored before the data is checked, so it is kept even when analytics_data
            // turns out empty.
            mraidCampaign.setAdUnitId(campaign.optString("analytics_key").trim());
            String moatData = campaign.optString("analytics_data").trim();
            if (AdUtils.isValidString(moatData)) {
                Map<String, String> moatParams = parseMoatData(moatData);
                // An empty map, from no valid keys or from a parse failure, leaves the campaign's
                // headers as they were.
                if (moatParams.size() > 0) {
                    mraidCampaign.setHeaders(moatParams);
                }
            } else {
                Logger.debug("MOAT data is Empty");
            }
        }
    }

    public static void applyMoatToAd(VideoAd ad) {
        // Unlike applyAnalytics, these values come from the ad's own model and are not trimmed.
        if ("MOATANALYTICS".equals(ad.getAd().analytics)) {
            ad.setName(ad.getAd().analyticsKey);
            String moatData = ad.getAd().analyticsData;
            if (AdUtils.isValidString(moatData)) {
                Map<String, String> metrics = parseMoatData(moatData);
                if (!metrics.isEmpty()) {
                    // A usable moatImpressions overrides any zMoatVASTIDs parsed from the data.
                    // This happens only when the parsed map already has at least one entry.
                    if (Validator.isUsable(ad.getAd().moatImpressions)) {
                        metrics.put("zMoatVASTIDs", ad.getAd().moatImpressions);
                    }
                    ad.setExtras(metrics);
                }
            }
            return;
        }
        Logger.debug("MOAT data is Empty");
    }
}
