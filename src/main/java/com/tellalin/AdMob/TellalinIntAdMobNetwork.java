/*
 * Adapts AdMob to the SDK's AdNetwork interface by handing each request to one of three AdMob
 * adapters: rewarded for VIDEO, banner for banner calls, and interstitial for every other format.
 * initNetwork must succeed before any other call, since it stores the Activity context, builds the
 * adapters and parses the reward amount. cacheAd, showAd and loadBannerAd run the adapter work on
 * the Activity's UI thread. isAdCached and notifyCachingTimeout call the adapters directly on the
 * caller's thread.
 */
package com.tellalin.AdMob;

import admob.adapter.AdMobBannerAdapter;
import admob.adapter.AdMobInterstitialAdapter;
import admob.adapter.AdMobRewardedAdapter;

import android.app.Activity;
import android.content.Context;

import app.banner.BannerUnit;

import app.shake.ResultCallback;
import app.shake.ShowCallback;

import ad.model.AdCampaign;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;

import logging.Logger;

import ad.config.AdNetworkInfo;

import ad.util.Validator;

public class TellalinIntAdMobNetwork implements AdNetwork {

    private static final String TAG = TellalinIntAdMobNetwork.class.getCanonicalName();
    private static final String TEST_DEVICE_ID = "TestDeviceId";

    /**
     * Set only when the extras pass validation in initNetwork, so it stays null until a successful
     * init.
     */
    private AdNetworkInfo adNetworkInfo;
    private AdMobRewardedAdapter adMobVideoAdManager;
    private AdMobInterstitialAdapter adMobInterstitialManager;
    private AdMobBannerAdapter adMobBannerManager;
    /**
     * Stored before the extras are checked, so a failed init can still leave it set while
     * isInitialized stays false.
     */
    private Context context = null;
    /**
     * Reward value reported by getAdVC for rewarded configs; it stays 0 unless the extras hold a
     * usable "amount".
     */
    private double amount = 0;
    private boolean isInitialized = false;

    //region Private helper methods

    /**
     * Checks if the AdNetworkInfo is valid
     *
     * @param adNetworkInfo - AdNetworkInfo for this network
     * @return true if the AdNetworkInfo is valid, false otherwise
     */
    private boolean extrasAreValid(final AdNetworkInfo adNetworkInfo) {
        // Returns false for a null info or null extras; an empty extras map still counts as valid.
        return !(adNetworkInfo==null || adNetworkInfo.getExtras() == null);

    }


    /**
     * Checks whether the AdMob SDK classes are available
     *
     * @return true if the SDK classes were found, false otherwise
     */
    private boolean sdkEnabled() {
        // Probes three AdMob classes by name, so a missing dependency is detected without a hard
        // link failure; any Throwable, including linkage errors, counts as "not available".
        boolean sdkInit = true;

        try {
            Class.forName("com.google.android.gms.ads.AdRequest");
            Class.forName("com.google.android.gms.ads.AdListener");
            Class.forName("com.google.android.gms.ads.interstitial.InterstitialAd");
        } catch (Throwable ex) {
            Logger.error(TAG + " SDK not found");
            sdkInit = false;
        }
        return sdkInit;
    }

    //endregion

    //region Implementation specific methods

    public TellalinIntAdMobNetwork() {

    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;

    }

    /**
     * Guards run in order: already initialized, non-Activity context, then SDK presence. Each
     * failure logs and returns, leaving the network uninitialized so a later call can retry.
     */
    public void initNetwork(Context context, final AdNetworkInfo adNetworkInfo) {
        Logger.info(TAG + " Init network called !");
        // The lock is class-wide, so concurrent inits on any instance are serialized.
        synchronized (TellalinIntAdMobNetwork.class) {
            if (isInitialized) {
                Logger.info(TAG + " Network already initialized !");
                return;
            }
            // The context is later cast to Activity for runOnUiThread and for showing ads, so any
            // other Context is rejected here.
            if(!(context instanceof Activity)){
                Logger.info(TAG + " Activity context needed !");
                return;
            }
            if(!sdkEnabled()){
                Logger.info(TAG + " Init Configurations Error !");
                return;
            }
            this.context = context;

                if(extrasAreValid(adNetworkInfo)){
                    this.adNetworkInfo = adNetworkInfo;
                    // May be null when the key is absent; it is passed as-is to all three
                    // adapters.
                    final String testDeviceId = adNetworkInfo.getExtras()
                            .get(TEST_DEVICE_ID);
                    Logger.info(TAG + " init network initialized !");

                    if(adNetworkInfo.getExtras().containsKey("amount")) {
                        try{
                            String amountStr = adNetworkInfo.getExtras().get("amount");
                            if (Validator.isUsable(amountStr)) {
                                // Parsed as a float and widened to double, e.g. " 2.5 " trims to
                                // "2.5" and gives 2.5. A malformed value is logged and the amount
                                // stays at its previous value.
                                amount = Float.parseFloat(amountStr.trim());
                            }
                        }
                        catch (Throwable th){
                            Logger.error(TAG + " Could not parse amount" , th);
                        }
                    }

                    adMobVideoAdManager = new AdMobRewardedAdapter(adNetworkInfo, testDeviceId);

                    adMobInterstitialManager = new AdMobInterstitialAdapter(adNetworkInfo, testDeviceId);

                    adMobBannerManager = new AdMobBannerAdapter(adNetworkInfo, testDeviceId);
                    // Set last, so isInitialised reports true only after all three adapters exist.
                    isInitialized = true;
                }
                else {
                    Logger.info(TAG + " Init Configurations Error or SDK Error !");
                }
            }
    }

    @Override
    public void notifyDataConsentChanged(TellalinAds.ConsentInfo consentInfo) {
        //nothing
    }


    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {

        // Branding is never served, and neither is a rewarded interstitial. Example: INTERSTITIAL
        // with isRewarded=true gives false, while VIDEO with isRewarded=true gives true.
        if(AdFormat.BRANDING == adConfig.adFormat){
            return false;
        }
        else return !((AdFormat.INTERSTITIAL == adConfig.adFormat)&&(adConfig.isRewarded));
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        if (adConfig.isRewarded) {
            return amount;
        } else
            return 0;
    }


    @Override
    public void cacheAd(final AdConfig adConfig, final ResultCallback<Double,String> callback) {
        // The catch only covers posting the Runnable, for example when context is null before
        // init. Exceptions thrown inside run() happen later on the UI thread and do not reach this
        // callback.
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any non-VIDEO format, including BANNER, goes to the interstitial adapter
                    // here; banners are loaded through loadBannerAd instead.
                    if (AdFormat.VIDEO == adConfig.adFormat) {
                        adMobVideoAdManager.cacheRewarded(adConfig, callback,context);
                    } else {
                        adMobInterstitialManager.cacheInterstitial(adConfig, callback,context);
                    }

                }
            });
        }
        catch (Throwable th){
            callback.onFailure("Failed to cache ad");
        }
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean checkCachedFile) {
        return true;
    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        // The catch also covers calls made before init, when the adapters are still null; those
        // report false.
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                return adMobVideoAdManager.isRewardedReady(adConfig);
            } else {
                return adMobInterstitialManager.isInterstitialReady(adConfig);
            }
        }
        catch (Throwable th){
            Logger.error(TAG + " Failed to find availability" ,th);
        }
        return false;
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, ResultCallback<AdCampaign, String> callback) {
        //does nothing
    }



    @Override
    public void showAd(final AdConfig adConfig, final ShowCallback<String> callback) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AdFormat.VIDEO == adConfig.adFormat) {
                        // The stored context is cast back to Activity, which initNetwork
                        // guaranteed when it stored it.
                        adMobVideoAdManager.showRewarded(adConfig, callback, (Activity) context);
                    } else {
                        adMobInterstitialManager.showInterstitial(adConfig, callback, (Activity) context);
                    }
                }
            });
        }
        catch (Throwable th){
            callback.onFailed("Failed to show ad");
        }
    }

    @Override
    public void loadBannerAd(final AdConfig adConfig, final BannerUnit bannerUnit , final ResultCallback<AdCampaign, String> callback){
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adMobBannerManager.cacheBanner(adConfig, bannerUnit , callback,context);
                }
            });
        }
        catch (Throwable th){
            callback.onFailure(" load banner Failed");
        }
    }

    /**
     * Destroys the banner ad for the given config
     */
    public void destroyBannerAd(final AdConfig adConfig) {
        // Called on the caller's thread, unlike loadBannerAd; the adapter is null until init
        // succeeds.
        adMobBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void adClosed(AdConfig adConfig) {
        //does nothing
    }

    @Override
    public void onBackPressed() {
        //does nothing
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Formats other than VIDEO, INTERSTITIAL and BANNER are ignored.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.onFetchTimeout();
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            adMobInterstitialManager.onFetchTimeout();
        }else if (AdFormat.BANNER == adConfig.adFormat) {
            adMobBannerManager.onFetchTimeout();
        }
    }

    @Override
    public boolean isInitialised(){
        return isInitialized;
    }
    //endregion
}
