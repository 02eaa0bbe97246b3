/*
 * Lets AdMob load and show Tellalin rewarded ads. initialize and loadRewardedAd start the Tellalin
 * SDK when it is not ready, and loading then goes through cacheAd, which reads SCREEN, RWD, SKIP
 * and GDPR from the JSON server parameter and asks Tellalin to cache that screen. adCachingResult
 * answers the pending load and, on success, keeps the callback AdMob returns. showAd shows the
 * cached screen, and Tellalin's display, close, reward and click events are relayed to that
 * callback on the main thread, so a load must succeed before show events reach AdMob.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.models.TellalinAdViewConfig;

import ad.util.Validator;

import java.util.List;

import logging.Logger;

import ad.analytics.AdManager;

import org.json.JSONObject;

import app.shake.MessageCallback;

/**
 * AdMob rewarded-ad adapter that caches and shows a single Tellalin screen per load and relays Tellalin
 * callbacks to AdMob.
 */
public class TellalinRewardedVideoAdapter extends Adapter implements MediationRewardedAd, TellalinAds.TellalinAdDelegate {
    private final String TAG = TellalinRewardedVideoAdapter.class.getSimpleName();
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> videoAdListener;
    /**
     * Written by cacheAd and read by showAd; empty until a load has parsed its parameter.
     */
    private String screenId = "";
    /**
     * The trimmed RWD value, returned as the reward type in adGratified.
     */
    private String rewardCurrency = "";
    /**
     * Null until a cache succeeds; while null, showAd failures and all Tellalin events are logged
     * but not relayed.
     */
    private MediationRewardedAdCallback rewardedAdCallback;

    public TellalinRewardedVideoAdapter() {
    }

    /**
     * Splits the Tellalin version on dots: "8.1.2" gives 8, 1, 2 and "8.1" gives 8, 1, 0. A
     * version with fewer than two parts or a non-numeric part throws, and the catch returns the
     * fixed version instead.
     */
    public VersionInfo getSDKVersionInfo() {
        try {
            String version = TellalinAds.getSDKVersion();
            String[] splitVersion = version.split("\\.");
            int major = Integer.parseInt(splitVersion[0]);
            int minor = Integer.parseInt(splitVersion[1]);
            int build = splitVersion.length > 2 ? Integer.parseInt(splitVersion[2]) : 0;

            return new VersionInfo(major, minor, build);
        } catch (Throwable t1) {
            Logger.logError("SDKVersionInfo failed", t1);
            return new VersionInfo(8, 0, 0);
        }

    }

    public VersionInfo getVersionInfo() {
        try {
            String version = TellalinAds.getSDKVersion();
            String[] adSplitVersion = version.split("\\.");
            int major = Integer.parseInt(adSplitVersion[0]);
            int minor = Integer.parseInt(adSplitVersion[1]);
            // Third and fourth parts are folded into the micro version
            int build = adSplitVersion.length > 3 ? Integer.parseInt(adSplitVersion[2]) * 100 + Integer.parseInt(adSplitVersion[3]) : 0;
            return new VersionInfo(major, minor, build);
        } catch (Throwable t1) {
            Logger.logError("VersionInfo failed", t1);
            return new VersionInfo(8, 0, 0);
        }

    }

    /**
     * Completes the callback exactly once per path: at once when already initialized or on bad
     * parameters, otherwise from the Tellalin initialization message.
     */
    public void initialize(final Context context, final InitializationCompleteCallback callback, List<MediationConfiguration> mediationConfigurations) {
        try {
            Log.d(TAG, "initialize");
            // An SDK that is already initialized is reported as a successful initialization.
            if (AdMobWrapper.isSDKInitialized()) {
                callback.onInitializationSucceeded();
                return;
            }
            // Only the first configuration is read; an empty list or a missing bundle throws and
            // the catch reports "error".
            Bundle serverParameters = mediationConfigurations.get(0).getServerParameters();
            String parameter = serverParameters.getString("parameter");
            if (!AdMobWrapper.checkParameters(context, parameter)) {
                callback.onInitializationFailed("Invalid parameters");
                return;
            }
            Logger.logError("Tellalin SDK initializing");
            // A message that Validator.isUsable accepts is passed on as the failure reason; any
            // other message counts as success. A non-Activity context makes the cast throw,
            // landing in the catch.
            AdManager.getInstance().initialize(AdMobWrapper.appId, AdMobWrapper.secKey, (Activity) context, new MessageCallback() {
                @Override
                public void onMessage(String message) {
                    if (Validator.isUsable(message)) {
                        callback.onInitializationFailed(message);
                    } else {
                        callback.onInitializationSucceeded();
                    }
                }
            });
        } catch (Throwable t1) {
            Logger.logError("Failed to load ad", t1);
            callback.onInitializationFailed("error");
        }
    }

    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> videoAdListener) {
        Log.d(TAG, "Load video ad from wrapper");
        try {
            // Stored before any check so every failure path, including the catch and cacheAd,
            // reports to this load's listener.
            this.videoAdListener = videoAdListener;
            Context context = mediationRewardedAdConfiguration.getContext();
            Bundle serverParameters = mediationRewardedAdConfiguration.getServerParameters();
            final String parameter = serverParameters.getString("parameter");

            // Invalid parameters fail the load with code 0 and no Tellalin call.
            if (AdMobWrapper.checkParameters(context, parameter)) {
                if (AdMobWrapper.isSDKInitialized()) {
                    cacheAd(context, parameter);
                } else {
                    Logger.log("Tellalin SDK Initializing");
                    // Once initialization succeeds, the ad is cached and the cache result answers this
                    // load; a failed initialization fails it.
                    AdManager.getInstance().initialize(AdMobWrapper.appId, AdMobWrapper.secKey, (Activity) context, new MessageCallback() {
                        @Override
                        public void onMessage(String message) {
                            if (!Validator.isUsable(message)) {
                                // Caching runs only after a successful initialization; cacheAd's
                                // result then answers this load through adCachingResult.
                                cacheAd(context, parameter);
                            } else if (videoAdListener != null)
                                videoAdListener.onFailure(new AdError(0, "Init not done", ""));
                        }
                    });
                }
            } else {
                if (this.videoAdListener != null)
                    this.videoAdListener.onFailure(new AdError(0, "Invalid parameters", ""));
            }
        } catch (Throwable t1) {
            Logger.logError("Failed to load ad", t1);
            if (this.videoAdListener != null)
                this.videoAdListener.onFailure(new AdError(0, "Failed to load ad", ""));
        }

    }

    @Override
    public void showAd(final Context context) {
        try {
            // Without an initialized SDK nothing is shown and the ad is closed at once.
            if (AdMobWrapper.isSDKInitialized()) {
                Logger.log("Show video from wrapper");
                AdMobWrapper.setGDPR(context);
                // Shows the screen saved by the last cacheAd, passing no extra config; the outcome
                // arrives in adDisplayedResult.
                TellalinAds.showAd(screenId, this, null);
            } else {
                Logger.logError("Tellalin SDK init not done");
                // A show failure ends the ad on its show callback, as adDisplayedResult does.
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onAdClosed();
                }
            }
        } catch (Throwable t1) {
            Logger.logError("Ad Show Failed", t1);
            if (rewardedAdCallback != null)
                rewardedAdCallback.onAdClosed();
        }
    }

    private void cacheAd(final Context context, final String parameter) {
        try {
            JSONObject serverParameter = new JSONObject(parameter);
            // SCREEN and RWD are trimmed and default to empty when missing.
            screenId = serverParameter.optString("SCREEN", "").trim();
            rewardCurrency = serverParameter.optString("RWD", "").trim();
            // Skip time is 10 when SKIP is absent or not a number.
            int defaultSkipTime = serverParameter.optInt("SKIP", 10);
            // The GDPR flag is written to the shared AdMobWrapper field before setGDPR runs below.
            AdMobWrapper.isGDPRApplicable = serverParameter.optBoolean("GDPR", false);

            TellalinAdViewConfig tellalinAdViewConfig = new TellalinAdViewConfig();
            tellalinAdViewConfig.setDefaultSkipTime(defaultSkipTime);
            // The player config is global in Tellalin, so the skip time applies to later ads as well.
            TellalinAds.setAdPlayerViewConfig(tellalinAdViewConfig);
            AdMobWrapper.setGDPR(context);
            // The result arrives later in adCachingResult.
            TellalinAds.cacheAd(screenId, this);

        } catch (Throwable t1) {
            Logger.logError("Failed to load Video", t1);
            if (this.videoAdListener != null)
                this.videoAdListener.onFailure(new AdError(0, "Failed to load video", ""));
        }
    }

    public void adCachingResult(String screenId, boolean isAdCached, double adReward, String errorMessage) {
        try {
            if (isAdCached) {
                Logger.log("Ad caching completed");
                // AdMob's onSuccess returns the callback used for every later show and reward
                // event, so it replaces any callback kept from an earlier load.
                if (this.videoAdListener != null)
                    rewardedAdCallback = this.videoAdListener.onSuccess(this);
            } else {
                Logger.log("Ad caching failed " + errorMessage);
                // A failed cache passes Tellalin's error message to AdMob with code 0.
                if (this.videoAdListener != null)
                    this.videoAdListener.onFailure(new AdError(0, errorMessage, ""));
            }
        } catch (Throwable t1) {
            Logger.logError("Failed to load ad", t1);
        }

    }

    public void adDisplayedResult(String screenId, final boolean adShown, String message) {
        Logger.log(adShown ? "Ad displayed" : "Ad failed to show " + message);
        // AdMob callbacks are posted to the main thread, whichever thread Tellalin calls back on.
        if (rewardedAdCallback != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (adShown) {
                        // A successful show reports opened, video start and impression in that
                        // order within one posted task.
                        rewardedAdCallback.onAdOpened();
                        rewardedAdCallback.onVideoStart();
                        rewardedAdCallback.reportAdImpression();
                    } else
                        rewardedAdCallback.onAdClosed();
                }
            });
    }

    /**
     * Each close is relayed on the main thread.
     */
    public void adClosed(String screenId, final boolean isAdCompleted) {
        Logger.log(isAdCompleted ? "Ad completed" : "Ad skipped");
        Logger.log("Ad closed");
        if (rewardedAdCallback != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // onVideoComplete is sent only for a completed view; onAdClosed follows in
                    // both cases.
                    if (isAdCompleted)
                        rewardedAdCallback.onVideoComplete();
                    rewardedAdCallback.onAdClosed();
                }
            });

    }

    /**
     * The reward uses the amount Tellalin gives at gratification; the adReward from
     * adCachingResult is not used.
     */
    public void adGratified(String screenId, final double adReward) {
        Logger.log("Ad gratified");
        if (rewardedAdCallback != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    rewardedAdCallback.onUserEarnedReward(new RewardItem() {
                        @Override
                        public String getType() {
                            return TellalinRewardedVideoAdapter.this.rewardCurrency;
                        }

                        @Override
                        public int getAmount() {
                            // The cast truncates toward zero, so a reward of 2.9 becomes 2.
                            return (int) adReward;
                        }
                    });
                }
            });
    }

    /**
     * Clicks are reported to AdMob on the main thread; nothing is sent back to Tellalin.
     */
    public void adClicked(String screenId) {
        Logger.log("video clicked");
        if (rewardedAdCallback != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    rewardedAdCallback.reportAdClicked();
                }
            });
    }

}
