/*
 * Turns server-supplied mediation parameters into static state shared by every adapter instance,
 * and configures the ad SDK from them. checkParameters stores the app id and security key for the
 * banner to pass to AdManager, sets the third-party user id, debugging and integration parameters,
 * and then calls initGDPR to record whether GDPR applies. setGDPR reads that stored flag later and
 * forwards MoPub's consent state, so it only acts after a parse has set the flag. isSDKInitialized
 * reports readiness by whether AdManager holds any ad networks.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.tellalin.TellalinAds;

import ad.analytics.AdManager;

import ad.util.Validator;

import java.util.Map;

import org.json.JSONObject;

public class MoPubWrapper {

    private static final String TAG = "MoPubWrapper";
    //To Check if the application is GDPR applicable
    private static boolean isGDPRApplicable = false;

    /**
     * Filled by checkParameters and read by the banner when it initializes AdManager; a value is
     * only overwritten when its key is present, so values from an earlier call survive.
     */
    public static String appId = "", secKey = "";


    /**
     * Method to validate the parameters
     */
    public static boolean checkParameters(final Context activity, final Map<String, String> serverParameters) {
        // Default message, used when the Activity check passes but the app id or security key is
        // not usable.
        String errorMessage = " Invalid Tellalin app details. Abort request";
        // Any context that is not an Activity is rejected before a single parameter is read.
        if (activity instanceof Activity) {
            try {
                if (serverParameters.containsKey("TELLALIN_APP_ID")) {
                    appId = serverParameters.get("TELLALIN_APP_ID");
                }
                if (serverParameters.containsKey("TELLALIN_SEC_KEY")) {
                    secKey = serverParameters.get("TELLALIN_SEC_KEY");
                }
                if (serverParameters.containsKey("TELLALIN_THIRD_PARTY_USERID")) {
                    String thirdPartyID = serverParameters.get("TELLALIN_THIRD_PARTY_USERID");

                    // A present but unusable user id falls back to the fixed literal, and the
                    // value is trimmed before it is handed to the SDK.
                    if (!Validator.isUsable(thirdPartyID)) {
                        thirdPartyID = "12345";
                    }

                    TellalinAds.setThirdPartyUserId(thirdPartyID.trim());
                }
                String debug = "";
                if (serverParameters.containsKey("TELLALIN_DEBUG")) {
                    debug = serverParameters.get("TELLALIN_DEBUG");
                }
                boolean debugEnabled = false;
                // A missing or unusable debug value defaults to "true", so debugging stays on
                // unless a usable value other than "true" is sent; for example, " TRUE " enables
                // it after trim and a case-insensitive compare, while "false" disables it.
                if (!Validator.isUsable(debug)) {
                    debug = "true";
                }
                if (debug.trim().equalsIgnoreCase("true")) {
                    debugEnabled = true;
                } else {
                    debugEnabled = false;
                }
                TellalinAds.Debugging.shouldDebug(activity, debugEnabled);

                // Builds {"plugin":"NA","wrapper":"Mopub"} and passes it to the SDK as a string.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("plugin", "NA");
                jsonObject.put("wrapper", "Mopub");
                TellalinAds.Debugging.setIntegrationParams(jsonObject.toString());
                // Runs last inside the try, so an exception in any earlier step skips it and
                // leaves the previous GDPR flag in place.
                initGDPR(serverParameters);


            } catch (Throwable e) {
                // Only the keys are logged so the security key stays out of the log
                Log.e(TAG, " Failed to parse server parameters: "
                        + (serverParameters != null ? serverParameters.keySet() : null));
            }
            // Checked even after a caught exception, so an id and key set before the failure, or
            // left from an earlier call, can still yield true.
            if (Validator.isUsable(appId) && Validator.isUsable(secKey)) {
                return true;
            }

        } else {
            errorMessage = " Invalid Activity context, Abort request";
        }
        Log.e(TAG, errorMessage);
        return false;
    }

    /**
     * Method to check if the sever provided parameters are valid
     */
    public static boolean extrasAreValid(final Map<String, String> serverParameters) {
        // Tests only that the keys are present; unlike checkParameters, it ignores whether their
        // values are usable.
        return (serverParameters.containsKey("TELLALIN_APP_ID")
                && serverParameters.containsKey("TELLALIN_SEC_KEY"));
    }

    /**
     * Reads from the server parameters whether GDPR is applicable.
     */

    public static void initGDPR(final Map<String, String> serverParameters) {
        // A missing or unusable value leaves the flag as it was; any usable value other than
        // "true" (case-insensitive, trimmed) clears it.
        if (serverParameters.containsKey("TELLALIN_GDPR_APPLICABLE")) {
            String isGDPR = serverParameters.get("TELLALIN_GDPR_APPLICABLE");
            Log.d(TAG, "GDPR Check " + isGDPR);
            if (Validator.isUsable(isGDPR)) {
                if (isGDPR.trim().equalsIgnoreCase("true")) {
                    isGDPRApplicable = true;
                } else {
                    isGDPRApplicable = false;
                }
            }
        }
    }


    /**
     * Method to check if the sdk is successfully intiatized or not.
     */
    public static synchronized boolean isSDKInitialized() {
        // A null or empty network list both count as not initialized.
        return (null != AdManager.getInstance().getAdNetworks()
                && AdManager.getInstance().getAdNetworks().size() > 0);
    }

    public static void setGDPR(){
        // Acts only when the server parameters marked GDPR as applicable and MoPub's personal
        // information manager exists.
        if(isGDPRApplicable && MoPub.getPersonalInformationManager() != null) {
            TellalinAds.ConsentInfo consentInfo = new TellalinAds.ConsentInfo();
            // MoPub may return a null Boolean here, which is treated as not applicable.
            Boolean gdprApplicable = MoPub.getPersonalInformationManager().gdprApplies();
            consentInfo.setGDPRApplicable(gdprApplicable != null ? gdprApplicable : false);
            // Consent counts as available only for EXPLICIT_YES; every other status maps to false.
            consentInfo.setGDPRConsentAvailable(
                    MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus().equals(ConsentStatus.EXPLICIT_YES));
            TellalinAds.setDataAccessConsent(consentInfo);
        }

    }

}
