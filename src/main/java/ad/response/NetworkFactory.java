/*
 * Turns a mediation server's JSON response into a list of AdNetworkInfo entries in array order,
 * registers the tracker endpoints it carries, and then builds AdNetwork objects from those
 * entries. A caller runs parseMediationResponse first and passes its result to createNetworks,
 * which calls createNetwork once per entry. Non-S2S networks are loaded by reflection from a
 * "className" value in each entry's extras. Tracker endpoints go into the shared AdNetworkRegistry
 * singleton, and the apps-list refresh rate goes into the PreferenceStore singleton.
 */
package ad.response;

import android.content.Context;

import com.tellalin.sdk.adnetworks.AdNetwork;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.config.AdNetworkInfo;
import ad.config.TellalinAdNetwork;
import ad.util.AdUtils;
import ad.util.Validator;
import app.model.TrackerEndpoint;
import app.model.PreferenceStore;
import app.task.HttpMethod;
import constants.ErrorCode;
import exceptions.AdException;
import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkFactory {

    /**
     * Create Ad-Network type object and return the object.
     */
    public static AdNetwork createNetwork(Context context, AdNetworkInfo networkInfo) {

        Logger.info("creating new network!");

        // A tracking URL of exactly "S2S" always yields the built-in TellalinAdNetwork, initialised
        // with the caller's context, and skips reflection.
        if ("S2S".equals(networkInfo.getIntegrationType())) {
            TellalinAdNetwork tellalinAdNetwork = new TellalinAdNetwork();
            tellalinAdNetwork.initNetwork(context, networkInfo);
            return tellalinAdNetwork;
        }

        try {

            // A null extras map or a missing key gives an empty string, which fails isValidString,
            // so the method falls through and returns null.
            final String className = networkInfo.getExtras() != null ? networkInfo.getExtras().containsKey("className") ? (String) networkInfo.getExtras().get("className") : "" : "";

            if (AdUtils.isValidString(className)) {
                // The named class needs an accessible no-argument constructor. Any reflection or
                // cast failure is caught below and turned into a null result.
                AdNetwork newNetwork = (AdNetwork) Class.forName(className).newInstance();
                // This uses the app's Activity kept by AdManager, not the context parameter. If the
                // AdManager context is null, the network is returned uninitialised.
                if (AdManager.getInstance().getContext() != null) {
                    newNetwork.initNetwork(AdManager.getInstance().activity, networkInfo);
                }
                return newNetwork;
            }

        } catch (Throwable e) {
            Logger.logError("Could not instantiate class", e);
            return null;
        }

        return null;

    }

    /**
     * Create an instance of each Ad-network with priority wise & return the list of networkSDK.
     */
    public static List<AdNetwork> createNetworks(Context context, List<AdNetworkInfo> networks) {

        List<AdNetwork> adNetworks = new ArrayList<>();

        // Entries whose network could not be built are dropped, so the result keeps input order
        // but can be shorter than the input list.
        for (int i = 0; i < networks.size(); i++) {
            AdNetwork network = createNetwork(context, networks.get(i));
            if (network != null) {
                adNetworks.add(network);
            }
        }
        return adNetworks;
    }

    /**
     * This method fetches Ad-Network Details from the given json response.
     */
    public static List<AdNetworkInfo> parseMediationResponse(String responseString) throws Exception {

        List<AdNetworkInfo> adNetworks = new ArrayList<>();

        // A null or invalid response gives an empty list instead of an exception.
        if (!AdUtils.isValidString(responseString)) {
            return adNetworks;
        }

        JSONObject responseJSON = new JSONObject(responseString);
        final String status = responseJSON.optString("status");
        final String message = responseJSON.optString("message");
        final String others = responseJSON.optString("others");

        // Global settings are applied before the payload and status are checked, so even a
        // response that fails below has already applied them.
        AdResponseParser.applyGlobalSettings(responseJSON, false, true);

        JSONObject others_json;

        // "others" is read with optString, so it may be a nested object or a JSON-encoded string.
        // A missing key gives "", which fails to parse and raises ERROR_INVALID_DATA.
        try {
            others_json = new JSONObject(others);
        } catch (Exception e) {
            Logger.logError("Invalid Network Response." + message + " details " + others, e);
            throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString() + message);
        }

        // Status is compared as text, so 1 and "1" both pass, and any other value, such as 0,
        // throws.
        if (!"1".equalsIgnoreCase(status)) {
            throw new AdException("Network Request Failed" + message);
        }

        JSONArray networks_array = others_json.optJSONArray("Networks");

        if (networks_array == null) {
            Logger.info("No Network In Mediation Response");
            throw new AdException(ErrorCode.ERROR_NO_ADNETWORK.toString());
        }

        // The loop index is only used in log messages. The stored priority comes from the
        // "adFormat" field below.
        for (int priority = 0; priority < networks_array.length(); priority++) {
            try {

                JSONObject networkDetails = networks_array.optJSONObject(priority);

                if (networkDetails == null) {
                    Logger.info("No Network At Priority" + priority);
                    continue;
                }

                // Each array element must be a one-key object of the form {name: {details}}, and
                // only its first key is read. An empty object or a non-object value throws here or
                // on the next lines, and the catch below discards that entry.
                String network_name = networkDetails.keys().next();

                Logger.debug("Network name " + network_name);

                JSONObject network_details = networkDetails.optJSONObject(network_name);

                final String integrationType = network_details.optString("integration_type").trim();
                final String networkTrackingId = network_details.optString("id").trim();
                final String extras = network_details.optString("custom_data").trim();
                // The timeout is given in seconds and stored in milliseconds, so "30" becomes
                // 30000.
                final String cache_time_str = network_details.optString("timeout", "").trim();

                final AdNetworkInfo networkInfo = new AdNetworkInfo(network_name, integrationType, networkTrackingId, extras);
                // network_type defaults to 2 when it is absent.
                networkInfo.setFormatType(network_details.optInt("network_type", 2));
                // The info is added once all fields are set, so an entry whose timeout fails to
                // parse is discarded.
                if (AdUtils.isValidString(cache_time_str))
                    networkInfo.setCacheTime(Long.parseLong(cache_time_str) * 1000L);

                networkInfo.setRewardedEnabled(network_details.optInt("incent", 0));
                networkInfo.setInterstitialEnabled(network_details.optInt("non_incent", 0));
                networkInfo.setPriority(network_details.optInt("adFormat", 0));

                // requestUrl is kept as the placement only for S2S entries, matched
                // case-insensitively.
                if (integrationType.equalsIgnoreCase("S2S")) {
                    networkInfo.setPlacement(network_details.optString("requestUrl", "").trim());
                }
                adNetworks.add(networkInfo);
            } catch (Exception e) {
                Logger.logError("Discarding network at " + priority, e);
            }
        }

        // Trackers are read only after every network entry is parsed. processTrackers swallows its
        // own errors, so bad tracker data never fails this method.
        String trackers = responseJSON.optString("trackers").trim();
        if (Validator.isUsable(trackers)) {
            processTrackers(trackers);
        }

        return adNetworks;
    }

    // Registers the tracker endpoint described by data under trackerName.
    public static void registerTracker(String trackerName, JSONObject data) {
        // A null object, meaning the tracker key was absent, makes no registry change.
        if (data != null) {
            final String trackerType = data.optString("type");
            final String trackUrl = data.optString("url");
            final String postMethodTrackParams = data.optString("params");

            if (Validator.isUsable(trackerType) && Validator.isUsable(trackUrl)) {
                // Both type and url must be usable. Any type other than POST or PUT, for example
                // "get" or "delete", falls back to GET.
                HttpMethod method = HttpMethod.GET;
                if ("POST".equalsIgnoreCase(trackerType)) {
                    method = HttpMethod.POST;
                } else if ("PUT".equalsIgnoreCase(trackerType)) {
                    method = HttpMethod.PUT;
                }

                AdNetworkRegistry.getInstance().put(trackerName, new TrackerEndpoint(method, trackUrl, postMethodTrackParams));
            }
        }
    }

    /**
     * Each value is converted with optString, so {"a":1} maps "a" to "1". On a parse failure the
     * map built so far is returned, which is empty when the string itself was not valid JSON.
     */
    public static Map<String, String> jsonToMap(String jsonString) {

        Map<String, String> map = new HashMap<>();

        if (AdUtils.isValidString(jsonString)) {
            try {
                JSONObject jObject = new JSONObject(jsonString);

                for (Iterator<?> iter = jObject.keys(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    String value = jObject.optString(key, "");
                    map.put(key, value);
                }
            } catch (Throwable e) {
                Logger.logThrowable(e);
            }
        }

        return map;
    }

    /**
     * Each named tracker is looked up separately, and a missing one is skipped by registerTracker.
     * An exception stops the remaining registrations, but those already made stay in place.
     */
    public static void processTrackers(String trackers) {

        try {
            JSONObject trackersObj = new JSONObject(trackers);
            registerTracker("session_tracker", trackersObj.optJSONObject("session_tracker"));
            registerTracker("iga_tracker", trackersObj.optJSONObject("iga_tracker"));
            registerTracker("network_event_tracker", trackersObj.optJSONObject("network_event_tracker"));
            registerTracker("failed_tracker", trackersObj.optJSONObject("failed_tracker"));
            registerTracker("submit_feedback", trackersObj.optJSONObject("submit_feedback"));
            registerTracker("app_install_tracker", trackersObj.optJSONObject("app_install_tracker"));

            registerTracker("gratification_tracker", trackersObj.optJSONObject("gratification_tracker"));

            registerTracker("get_categories", trackersObj.optJSONObject("get_categories"));
            registerTracker("post_categories_count", trackersObj.optJSONObject("post_categories_count"));

            // get_apps_list is registered like the others and also supplies the refresh rate.
            JSONObject apilist_obj = trackersObj.optJSONObject("get_apps_list");
            registerTracker("get_apps_list", apilist_obj);
            if (apilist_obj != null) {
                // optInt returns 0 when the key is missing or not numeric, the same value stored
                // when get_apps_list itself is absent.
                int refresh_rate = apilist_obj.optInt("refresh_rate_in_days");
                PreferenceStore.getInstance().setRefreshRateInDays(refresh_rate);
            } else {
                PreferenceStore.getInstance().setRefreshRateInDays(0);
            }
        } catch (Throwable e) {
            Logger.logError("Could not parse API list", e);
        }
    }
}
