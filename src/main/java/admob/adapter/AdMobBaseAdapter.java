/*
 * Shared helpers for the AdMob adapters: resolving the ad unit id for an AdConfig from the
 * network's screen mapping JSON, marking requests non-personalized under GDPR restriction, and
 * installing test device ids. Subclass constructors set networkInfo and testDeviceIds before any
 * of these run.
 */
package admob.adapter;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import ad.config.AdNetworkInfo;
import logging.Logger;
import ad.util.Validator;

public class AdMobBaseAdapter {

    public static final String TAG = "a.c";

    /**
     * resolveScreenId reads its extras outside its try block, so a null value throws to the
     * caller.
     */
    public AdNetworkInfo networkInfo;
    /**
     * Comma-separated ids; null or empty means configureTestDevices does nothing.
     */
    public String testDeviceIds = "";


    public void applyConsentExtras(AdRequest.Builder adRequestBuilder) {

        // Request non-personalized ads when GDPR restricted
        if( TellalinAds.getDataAccessConsent().isGDPRRestricted()){
            Bundle adMobExtras = new Bundle();
            adMobExtras.putString("npa", "1");
            // The bundle is attached only for the AdMob network; when not restricted the builder
            // is left as it is.
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, adMobExtras);
        }
    }


    public void configureTestDevices() {
        if (testDeviceIds != null && testDeviceIds.length() > 0) {
            // Parts are not trimmed, so "a, b" yields "a" and " b" with its leading space.
            String[] testDevices = testDeviceIds.split(",");
            List<String> testDeviceList = Arrays.asList(testDevices);
            RequestConfiguration requestConfiguration
                    = new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceList)
                    .build();
            // This replaces the global configuration; an empty testDeviceIds leaves any earlier
            // ids in place.
            MobileAds.setRequestConfiguration(requestConfiguration);

            for(String deviceId : testDeviceList)
                Logger.debug(TAG + " Test Device Id for AdMob: "+deviceId);
        }
    }


    // Looks up the AdMob unit id in the screen mapping, falling back to the config's screen id
    public String resolveScreenId(AdConfig config) {
        String screenId = "";

        // optString turns a nested object into its JSON text, so each format entry may be an
        // object or a string holding JSON, with the id under "network_screen".
        if (networkInfo.getExtras().containsKey("screens_mapping_data")) {

            try{
                String mappingJson = networkInfo.getExtras().get("screens_mapping_data");

                if( !Validator.isUsable(mappingJson) ){
                    Logger.error(TAG + " Invalid Mapping Json " + mappingJson);
                    // This returns at once, skipping the config.screenId fallback, so the caller
                    // gets an empty id.
                    return "";
                }

                JSONObject screenJsonobj = new JSONObject(mappingJson);
                String mappingEntry = "";

                // Formats other than these three leave mappingEntry empty and fall through to the
                // fallback.
                if (AdFormat.VIDEO == config.adFormat) {
                    mappingEntry = screenJsonobj.optString(config.isRewarded ?
                            "AdMob_Rewarded_Video" : "AdMob_Non_Rewarded_Video");
                }
                if (AdFormat.INTERSTITIAL == config.adFormat) {
                    mappingEntry = screenJsonobj.optString("AdMob_Interstitial");
                }
                if (AdFormat.BANNER == config.adFormat) {
                    mappingEntry = screenJsonobj.optString("AdMob_Banner");
                }
                if( Validator.isUsable(mappingEntry) ){
                    screenJsonobj = new JSONObject(mappingEntry);
                    screenId = screenJsonobj.optString("network_screen", "").trim();
                }
            }catch(Throwable e){
                // screenId is only set as the last step, so any parse error ends in the fallback
                // below.
                Logger.error(TAG + " Invalid Mapping Json", e);
            }
        }

        // Used when the mapping has no entry or an empty "network_screen"; config.screenId may
        // itself be empty, which callers treat as failure.
        if (screenId.length() == 0) {
            screenId = config.screenId;
        }
        return screenId;
    }

}
