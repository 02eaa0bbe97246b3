package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.models.TellalinAdViewConfig;

import ad.analytics.AdManager;

import ad.util.Validator;

import logging.Logger;

public class TellalinMoPubCustomRewardedVideo extends BaseAd {

    public static final String TAG = "TellalinMoPubVideo";
    public String screenId = "";
    public TellalinAdListener tellalinListener;
    public String rewardCurrency = "";
    /**
     * Default skip time in seconds, kept when TELLALIN_SKIP_TIME is missing or not a number.
     */
    public int skipTime = 10;

    /*
     * Returns the screen name, used as the AdNetworkId.
     */
    @Override
    public String getAdNetworkId() {
        Logger.debug("get AdNetwork Id: " + screenId);
        return screenId;
    }

    /*
     * No lifecycle listener is used.
     */
    @Override
    public LifecycleListener getLifecycleListener() {
        return null;
    }

    /*
     * Initializes the Tellalin ad SDK if needed; returns false when it is already initialized.
     */
    @Override
    public boolean checkAndInitializeSdk(Activity launcherActivity,
                                            AdData adData) {
        Log.d(TAG, "checkAndInitializeSdk");
        synchronized (TellalinMoPubCustomRewardedVideo.class) {
            try {

                // Returning false tells MoPub no initialization was needed.
                if (MoPubWrapper.isSDKInitialized())
                    return false;
                if (!MoPubWrapper.checkParameters(launcherActivity, adData.getExtras())) {
                    if (mLoadListener != null)
                        mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    // Returns true even on bad parameters; the failure is reported through the
                    // load listener instead.
                    return true;
                }
                AdManager.getInstance().initialize(MoPubWrapper.appId, MoPubWrapper.secKey,
                        launcherActivity, null);

                return true;
            } catch (Throwable t) {
                Logger.error("Failed to load ad", t);
                if (mLoadListener != null)
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
            }
        }
        return true;
    }

    /*
     * request Tellalin ad SDK for ad
     */
    @Override
    public void load(Context context, AdData adData) {
        try {
            Logger.debug("loadWithSdkInitialized ");
            if (!MoPubWrapper.isSDKInitialized()) {
                if (mLoadListener != null)
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.CANCELLED);
                Logger.debug("SDK Init Error ");
                return;
            }
            if (adData.getExtras().containsKey("SCREEN")) {
                screenId = adData.getExtras().get("SCREEN");
            }
            if (adData.getExtras().containsKey("TELLALIN_REWARD_NAME")) {
                rewardCurrency = adData.getExtras().get("TELLALIN_REWARD_NAME");
            }

            if (!TextUtils.isEmpty(rewardCurrency))
                rewardCurrency = rewardCurrency.trim();

            String skipSeconds = "";
            if (adData.getExtras().containsKey("TELLALIN_SKIP_TIME")) {
                skipSeconds = adData.getExtras().get("TELLALIN_SKIP_TIME");
            }

            // An empty or unusable value falls back to "10", so parsing below only fails on
            // non-numeric text such as "ten".
            if (!Validator.isUsable(skipSeconds)) {
                skipSeconds = "10";
            }

            skipSeconds = skipSeconds.trim();

            try {
                skipTime = Integer.parseInt(skipSeconds);
            } catch (Throwable t) {
                Logger.error(" invalid skip time " + skipSeconds);
            }

            TellalinAdViewConfig adViewConfig = new TellalinAdViewConfig();
            adViewConfig.setDefaultSkipTime(skipTime);
            // The player config is set globally on the SDK, so the last loaded adapter's skip time
            // applies to all ads.
            TellalinAds.setAdPlayerViewConfig(adViewConfig);

            MoPubWrapper.setGDPR();
            tellalinListener = new TellalinAdListener();
            // A fresh listener per load; show uses the same listener, so callbacks reach this
            // instance.
            TellalinAds.cacheAd(screenId, tellalinListener);
        } catch (Throwable t) {
            Logger.error("Failed to load Ad", t);
            if (mLoadListener != null)
                mLoadListener.onAdLoadFailed(MoPubErrorCode.FULLSCREEN_LOAD_ERROR);
        }
    }

    /*
     * show Tellalin ad SDK for ad
     */
    @Override
    public void show() {
        try {
            Logger.debug("showVideo");
            if (!MoPubWrapper.isSDKInitialized()) {
                if (mLoadListener != null)
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.CANCELLED);
                Logger.debug("SDK Init Error ");
                return;
            }
            MoPubWrapper.setGDPR();
            TellalinAds.showAd(screenId, tellalinListener, null);
        } catch (Throwable t) {
            Logger.error("Failed to load Ad", t);
            if (mInteractionListener != null)
                mInteractionListener.onAdFailed(MoPubErrorCode.FULLSCREEN_SHOW_ERROR);
        }
    }

    /*
     * Only logs; nothing is cleaned up.
     */
    @Override
    public void onInvalidate() {
        Logger.debug("Ad destroyed");
    }

    public class TellalinAdListener implements TellalinAds.TellalinAdDelegate {

        /*
        * Called when the ad is closed
        *
        * @param screenName the screen of the ad
        * @param completed whether the ad was completed rather than skipped
        */
        @Override
        public void adClosed(String screenName, boolean completed) {
            Logger.debug(completed ? "Ad completed" : "Ad skipped");
            Logger.debug("Ad closed");
            if (mInteractionListener != null)
                mInteractionListener.onAdDismissed();
        }


        /*
        * Provides the ad caching response from Tellalin
        *
        * @param screenName the screen of the ad
        * @param isReady whether the ad is cached or not
        */
        @Override
        public void adCachingResult(String screenName, boolean isReady, double offerPrice, String message) {
            Logger.debug(isReady ? "Ad caching completed" : "Ad caching failed " + message);
            if (mLoadListener != null) {
                if (isReady)
                    mLoadListener.onAdLoaded();
                else
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        }

        /*
        * Provides the ad display response from Tellalin
        *
        * @param screenName the screen of the ad
        * @param isDisplayed defines whether the ad is displayed or not
        * @param message the error message when the display failed
        */
        @Override
        public void adDisplayedResult(String screenName, boolean isDisplayed, String message) {
            Logger.debug(isDisplayed ? "Ad displayed" : "Ad failed to show " + message);
            if (mInteractionListener != null)
                if (isDisplayed)
                    mInteractionListener.onAdShown();
                else
                    mInteractionListener.onAdFailed(MoPubErrorCode.FULLSCREEN_SHOW_ERROR);
        }

        /*
        * Rewards the user for completing an ad.
        *
        * @param screenName the screen of the ad
        * @param balanceGratified balance gratified from the ad
        */
        @Override
        public void adGratified(String screenName, double balanceGratified) {
            Logger.debug("Ad gratified");
            // Zero or negative balances grant no reward. Fractions are truncated, e.g. 2.9 becomes
            // 2.
            if (balanceGratified > 0)
                if (mInteractionListener != null)
                    mInteractionListener.onAdComplete(MoPubReward
                            .success(rewardCurrency, (int) balanceGratified));
        }

        /*
        * Called when the ad is clicked
        *
        * @param screenName the screen of the ad
        */
        @Override
        public void adClicked(String screenName) {
            Logger.debug("Ad clicked");
            if (mInteractionListener != null)
                mInteractionListener.onAdClicked();
        }
    }

}
