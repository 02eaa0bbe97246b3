// Static helper shared by the AdMob adapters: app details from the AdMob server parameter and GDPR forwarding.
package com.tellalin.wrapper.thirdparty.AdMob;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tellalin.TellalinAds;

import ad.analytics.AdManager;

import ad.util.Validator;

import org.json.JSONObject;

/**
 * Static holder shared by all ad instances; the parsed app id, key and GDPR flag persist across
 * requests until overwritten.
 */
public class AdMobWrapper {

    private static final String TAG = "AdMobWrapper";
    //To Check if the application is GDPR applicable; set by the adapters from the "GDPR" parameter
    public static boolean isGDPRApplicable = false;

    /**
     * Written by checkParameters and passed to the SDK initialization by the adapters.
     */
    public static String appId = "", secKey = "";


    /**
     * Method to validate the parameters; the AdMob server parameter is a JSON object carrying
     * APP_ID and SEC_KEY next to the ad keys (SCREEN, RWD, SKIP, GDPR).
     */
    public static boolean checkParameters(final Context activity, final String parameter) {
        String errorMessage = " Invalid Tellalin app details. Abort request";
        // Only an Activity context passes. Any other Context, including null, fails with the
        // context message instead.
        if (activity instanceof Activity) {
            try {
                JSONObject serverParameters = new JSONObject(parameter);
                if (serverParameters.has("APP_ID")) {
                    // The fields are static, so a key missing here keeps the value from an earlier
                    // call.
                    appId = serverParameters.optString("APP_ID", "").trim();
                }
                if (serverParameters.has("SEC_KEY")) {
                    secKey = serverParameters.optString("SEC_KEY", "").trim();
                }
                // These integration params are sent only when the parameter parsed. A parse
                // failure jumps past them to the check below.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("plugin", "NA");
                jsonObject.put("wrapper", "AdMob");
                TellalinAds.Debugging.setIntegrationParams(jsonObject.toString());
            } catch (Throwable e) {
                // The parameter is not logged so the security key stays out of the log
                Log.e(TAG, " Failed to parse server parameter");
            }
            // Runs even after a parse failure, so details kept from an earlier successful call can
            // still pass.
            if (Validator.isUsable(appId) && Validator.isUsable(secKey)) {
                return true;
            }
        } else {
            errorMessage = " Invalid Activity context, Abort request";
        }
        // Reached both for a non-Activity context and for an unusable app id or key.
        Log.e(TAG, errorMessage);
        return false;
    }

    /**
     * Method to check if the sdk is successfully intiatized or not.
     */
    public static synchronized boolean isSDKInitialized() {
        // The SDK counts as initialized once the ad manager reports at least one ad network.
        return (null != AdManager.getInstance().getAdNetworks()
                && AdManager.getInstance().getAdNetworks().size() > 0);
    }

    /**
     * Forwards the user's consent, as stored by the app's IAB TCF consent tool in the default
     * shared preferences, when the server parameters marked GDPR as applicable.
     */
    public static void setGDPR(Context context) {
        // isGDPRApplicable defaults to false, so nothing is forwarded until an adapter sets it.
        if (isGDPRApplicable && context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            TellalinAds.ConsentInfo consentInfo = new TellalinAds.ConsentInfo();
            // Without a consent tool answer GDPR stays applicable, as the server said.
            consentInfo.setGDPRApplicable(preferences.getInt("IABTCF_gdprApplies", 1) == 1);
            // Purpose 1 (store and access information on a device) is the first consent digit.
            consentInfo.setGDPRConsentAvailable(preferences.getString("IABTCF_PurposeConsents", "").startsWith("1"));
            TellalinAds.setDataAccessConsent(consentInfo);
        }
    }

}
