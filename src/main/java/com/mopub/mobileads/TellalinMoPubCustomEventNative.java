/*
 * Loads one Tellalin native ad for MoPub and tries each screen from the comma-separated SCREEN
 * server extra in order until one fills or the list runs out. loadNativeAd checks parameters, SDK
 * state and the static TellalinMoPubStaticNativeAd.adMap, then requests the first screen. The SDK
 * answers through adReady or adFailed, and adFailed requests the next screen. The listener, screen
 * list, index and config are stored by loadNativeAd and read by these callbacks, so a load must
 * come first. onInvalidate and destroyAd destroy and empty the shared map.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.ImpressionTracker;
import com.mopub.nativeads.NativeClickHandler;
import com.mopub.nativeads.NativeErrorCode;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdConfig;

import ad.analytics.AdManager;
import ad.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import logging.Logger;

/**
 * MoPub native adapter that asks Tellalin for a native ad on each configured screen in turn, and
 * reports at most one loaded ad while the shared ad map is empty.
 */
public class TellalinMoPubCustomEventNative extends CustomEventNative
        implements TellalinAds.NativeAdsDelegate {

    public static final String TAG = "TellalinMoPubNative";
    private CustomEventNativeListener customEventNativeListener = null;
    /**
     * Replaced by the split of SCREEN; for example "a,b" gives ["a","b"], with no trimming of
     * spaces. If SCREEN is absent or unusable it keeps its earlier value, which starts empty, so
     * the load fails as a configuration error.
     */
    private List<String> screenNames = new ArrayList<>();
    private Context context;
    /**
     * Set only by onInvalidate and not reset by any shown code. Once set, adReady stops reporting
     * late ads for this instance.
     */
    private boolean isInvalidated = false;
    /**
     * Position in screenNames of the screen now being requested; each load resets it to 0 and
     * adFailed advances it.
     */
    private int screenIndex = 0;
    /**
     * One config object is reused by the fallback requests in adFailed, so the image and video
     * settings made in loadNativeAd apply to every screen tried.
     */
    private TellalinNativeAdConfig tellalinNativeAdConfig = new TellalinNativeAdConfig();


    @Override
    public void adReady(String screenName, TellalinNativeAd ad) {
        try {

            Hashtable<String, TellalinMoPubStaticNativeAd> adMap = TellalinMoPubStaticNativeAd.adMap;
            Logger.debug("ad loaded check show " + adMap.size());

            // A ready ad is reported only when the shared map is empty and this instance is still
            // valid. Otherwise it is dropped without any listener call, so MoPub gets neither a
            // load nor a failure.
            if (adMap.size() == 0 && !isInvalidated) {
                Logger.debug("ad loaded");
                TellalinMoPubStaticNativeAd tellalinMoPubStaticNativeAd = new TellalinMoPubStaticNativeAd
                        (ad, new ImpressionTracker(context), new NativeClickHandler(context));
                customEventNativeListener.onNativeAdLoaded(tellalinMoPubStaticNativeAd);
            }

        } catch (Throwable t) {
            // Any error while wrapping or reporting the ad is reported as an empty response.
            customEventNativeListener.onNativeAdFailed(NativeErrorCode
                    .EMPTY_AD_RESPONSE);
        }
    }


    @Override
    public void adFailed(String screen, String message) {

        Logger.debug(message);
        // Fall back to the next configured screen, if any
        if (screenIndex + 1 < screenNames.size()) {
            // With screens "a,b": a failure on "a" gives 0+1<2, so "b" is requested; a failure on
            // "b" gives 1+1<2 false, so EMPTY_AD_RESPONSE is reported.
            screenIndex++;
            TellalinAds.requestNativeAd(screenNames.get(screenIndex), this, tellalinNativeAdConfig);
        } else
            customEventNativeListener.onNativeAdFailed(NativeErrorCode
                    .EMPTY_AD_RESPONSE);

    }


    @Override
    public void adClosed(String screen, boolean finished) {
        // Only logs; a close does not touch the shared map.
        Logger.debug("ad closed " + TellalinMoPubStaticNativeAd.adMap.size());

    }


    /**
     * Static form of the cleanup in onInvalidate that needs no adapter instance and leaves every
     * isInvalidated flag unchanged.
     */
    public static void destroyAd() {

        Hashtable<String, TellalinMoPubStaticNativeAd> adMap = TellalinMoPubStaticNativeAd.adMap;
        Logger.debug("destroy force" + adMap.size());
        if (adMap.size() > 0) {
            for (TellalinMoPubStaticNativeAd ads : adMap.values()) {
                if (ads != null) {
                    ads.destroy();
                }
            }
            adMap.clear();
        }
    }

    @Override
    public void loadNativeAd(Context context,
                                CustomEventNativeListener customEventNativeListener,
                                Map<String, Object> localExtras,
                                Map<String, String> serverExtras) {
        Log.d(TAG, "loadNativeAd");
        // Locking on the class makes loads from different adapter instances check the shared map
        // and request their ads one at a time.
        synchronized (TellalinMoPubCustomEventNative.class) {
            try {
                if (!MoPubWrapper.checkParameters(context, serverExtras)) {
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode
                            .NATIVE_ADAPTER_CONFIGURATION_ERROR);
                    return;
                }
                // An uninitialized SDK starts initializing and this attempt fails with
                // UNSPECIFIED, so a later load can go on. The context must be an Activity; any
                // other type throws, and the catch below reports a configuration error.
                if (!MoPubWrapper.isSDKInitialized()) {
                    AdManager.getInstance().initialize(MoPubWrapper.appId,
                            MoPubWrapper.secKey, (Activity) context, null);
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode
                            .UNSPECIFIED);
                    Logger.debug("SDK Init Error " );
                    return;
                }
                if (serverExtras.containsKey("SCREEN")) {
                    String screens = serverExtras.get("SCREEN");
                    if (Validator.isUsable(screens))
                    screenNames = Arrays.asList(screens.split(","));
                }
                if (screenNames.isEmpty()) {
                    Logger.error("Invalid Tellalin app details.invalid Screen");
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode
                            .NATIVE_ADAPTER_CONFIGURATION_ERROR);
                    return;
                }
                // Stored only after validation, so earlier failures go to the parameter; the SDK
                // callbacks use this field.
                this.customEventNativeListener = customEventNativeListener;
                screenIndex = 0;
                MoPubWrapper.setGDPR();
                // While any ad remains in the shared map, new loads fail with
                // NETWORK_INVALID_STATE.
                if (TellalinMoPubStaticNativeAd.adMap.size() > 0) {
                    Logger.error("ad already showing ");
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode
                            .NETWORK_INVALID_STATE);
                    return;
                }
                this.context = context;
                tellalinNativeAdConfig.mainImageRequired = 1;
                tellalinNativeAdConfig.videoRequired = -1;
                TellalinAds.requestNativeAd(screenNames.get(screenIndex), this, tellalinNativeAdConfig);
            } catch (Throwable t) {
                Logger.error("Failed to load Ad", t);
                customEventNativeListener.onNativeAdFailed(NativeErrorCode
                        .NATIVE_ADAPTER_CONFIGURATION_ERROR);
            }
        }

    }

    @Override
    public void onInvalidate() {
        super.onInvalidate();
        // The flag is set before the map is emptied, so an adReady arriving later cannot report a
        // new ad.
        isInvalidated = true;
        Hashtable<String, TellalinMoPubStaticNativeAd> adMap = TellalinMoPubStaticNativeAd.adMap;
        Logger.debug("destroy " + adMap.size());
        if (adMap.size() > 0) {
            for (TellalinMoPubStaticNativeAd ads : adMap.values()) {
                if (ads != null) {
                    ads.destroy();
                }
            }
            adMap.clear();
        }
    }
}
