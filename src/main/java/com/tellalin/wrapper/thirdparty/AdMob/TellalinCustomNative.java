/*
 * Parses the SCREEN server parameter into an ordered list of screens and asks Tellalin for a
 * native ad on the first one. adFailed walks the list one screen at a time and reports no fill
 * after the last. adReady wraps the delivered ad in a TellalinCustomNativeMapper and hands it to
 * AdMob. The listener, context, screen list, index and video config are instance state shared
 * between requestNativeAd and the later delegate callbacks. If the Tellalin SDK is not yet
 * initialized, the request starts initialization and fails at once with no fill.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdConfig;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import ad.analytics.AdManager;

import org.json.JSONObject;

/**
 * Bridges AdMob custom-event native requests to Tellalin native ads, trying each configured screen in
 * turn until one fills or all fail.
 */
public class TellalinCustomNative implements CustomEventNative, TellalinAds.NativeAdsDelegate {

    /**
     * Also prefixes the log lines written by TellalinCustomNativeMapper.
     */
    public static final String TAG = TellalinCustomNative.class.getSimpleName();
    /**
     * The screens of the current request; cleared when a new request reads its parameter.
     */
    private List<String> screenNames = new ArrayList<>();
    /**
     * Position in screenNames of the screen whose request is in flight; requestNativeAd resets it
     * to 0 and each adFailed advances it by one.
     */
    private int screenIndex=0;
    /**
     * Stored only once a request has at least one screen, so the early failures in requestNativeAd
     * report to the listener passed in rather than to this field.
     */
    private CustomEventNativeListener customEventNativeListener;
    /**
     * Kept from the latest request so adReady can build the mapper's media view with it.
     */
    private Context context;
    private TellalinCustomNativeMapper tellalinCustomNativeMapper;
    /**
     * One config is reused for every request of this instance; startMuted is updated only when
     * AdMob sends video options, otherwise it keeps the value an earlier request set.
     */
    private TellalinNativeAdConfig tellalinNativeAdConfig = new TellalinNativeAdConfig();


    @Override
    public void onDestroy() {
        Logger.log("destroy");
        // Destroys the Tellalin ad behind the last loaded mapper; a mapper whose ad is null is
        // left in place.
        if (tellalinCustomNativeMapper != null) {
            if (tellalinCustomNativeMapper.tellalinNativeAd != null) {
                tellalinCustomNativeMapper.tellalinNativeAd.destroy();
                tellalinCustomNativeMapper = null;
            }
        }
    }

    @Override
    public void onPause() {
        // Pause and resume only log; nothing is forwarded to Tellalin.
        Logger.log("pause");
    }

    @Override
    public void onResume() {
        Logger.log("resume");
    }

    /**
     * Failures found here are reported at once; on success the answer comes later through adReady
     * or adFailed.
     */
    @Override
    public void requestNativeAd(final Context context, final CustomEventNativeListener customEventNativeListener, String parameter, NativeMediationAdRequest nativeMediationAdRequest, Bundle bundle) {
        AdError adError = null;
        try {
            Log.i(TAG, "Request Native Ad from wrapper");
            if (AdMobWrapper.checkParameters(context, parameter)) {
                if (AdMobWrapper.isSDKInitialized()) {
                    // A parameter that is not valid JSON throws here and is reported through the
                    // catch as an invalid request.
                    JSONObject serverParameter = new JSONObject(parameter);
                    // Comma separated list of screens, tried in order
                    String screens = serverParameter.optString("SCREEN", "");
                    // Cleared first so screens from an earlier request never mix into this one.
                    screenNames.clear();
                    if (!TextUtils.isEmpty(screens)) {
                        // Example: "A, ,B" yields "A", " " and "B"; the blank entry is dropped.
                        String[] splitted = screens.split(",");
                        if (splitted.length > 0) {
                            for (String name : splitted) {
                                if (!TextUtils.isEmpty(name.trim())) {
                                    screenNames.add(name.trim());
                                }
                            }
                        }
                    }

                    // Returns before the listener and index are stored, so no Tellalin request is
                    // made.
                    if (screenNames.isEmpty()) {
                        Logger.log(" Invalid screenIds. Abort request");
                        adError = new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "", "");
                        customEventNativeListener.onAdFailedToLoad(adError);
                        return;
                    }
                    screenIndex=0;
                    this.customEventNativeListener = customEventNativeListener;

                    if(nativeMediationAdRequest.getNativeAdRequestOptions().getVideoOptions()!=null){
                        tellalinNativeAdConfig.setStartMuted(nativeMediationAdRequest.getNativeAdRequestOptions().getVideoOptions().getStartMuted());
                    }
                    this.context = context;
                    AdMobWrapper.setGDPR(context);
                    // Starts at the first screen; adFailed moves on to the next.
                    TellalinAds.requestNativeAd(screenNames.get(screenIndex), this,tellalinNativeAdConfig);

                } else {
                    Logger.logError("Tellalin SDK initializing");
                    // Initialization starts with no callback, so this request fails with no fill
                    // right away; a context that is not an Activity makes the cast throw and the
                    // catch reports an invalid request instead.
                    AdManager.getInstance().initialize(AdMobWrapper.appId, AdMobWrapper.secKey, (Activity) context, null);
                    adError = new AdError(AdRequest.ERROR_CODE_NO_FILL, "", "");
                }
            } else {
                adError = new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "", "");
            }
            // Only the not-initialized and invalid-parameter paths reach here with an error; the
            // success path leaves adError null.
            if (adError != null)
                customEventNativeListener.onAdFailedToLoad(adError);
        } catch (Throwable t) {
            // The inner try keeps an exception thrown by the listener itself from leaving the
            // method.
            try {
                Logger.logError("Failed to load Native Ad", t);
                customEventNativeListener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "", ""));
            } catch (Throwable t1) {
            }
        }
    }

    @Override
    public void adReady(String screenId, TellalinNativeAd tellalinNativeAd) {
        try {
            Logger.log("ad loaded");
            // The mapper is kept so onDestroy can release its Tellalin ad.
            tellalinCustomNativeMapper = new TellalinCustomNativeMapper(context, tellalinNativeAd);
            if (customEventNativeListener != null) {
                customEventNativeListener.onAdLoaded(tellalinCustomNativeMapper);
            }
        } catch (Throwable t1) {
            // If building the mapper or notifying AdMob throws, AdMob receives an internal error
            // instead.
            try{
            if (customEventNativeListener != null) {
                customEventNativeListener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "", ""));
            }
            }catch (Throwable t){
                Logger.info(t);
            }
        }
    }

    @Override
    public void adFailed(String screenId, String message) {
        try {
            Logger.log(message);
            // Fall back to the next configured screen before reporting no fill
            if (screenIndex + 1 < screenNames.size()) {
                screenIndex++;
                TellalinAds.requestNativeAd(screenNames.get(screenIndex), this,tellalinNativeAdConfig);
            } else {
                if (customEventNativeListener != null) {
                    customEventNativeListener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL, "", ""));
                }
            }
        }catch (Throwable t){
            // An exception while requesting the next screen also ends the request as no fill.
            try{
                if (customEventNativeListener != null) {
                    customEventNativeListener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL, "", ""));
                }
            }catch (Throwable t1){
                Logger.info(t1);
            }
        }
    }

    @Override
    public void adClosed(String screenId, boolean isAdCompleted) {
        // Closing a native ad only logs.
        Logger.log("ad closed ");
    }
}
