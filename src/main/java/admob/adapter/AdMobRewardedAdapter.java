/*
 * Loads and shows AdMob rewarded ads, storing loaded ads in rewardedAds by resolved ad unit id.
 * currentConfig locks the adapter to one AdConfig until a dismissal, failed show, reported load
 * failure, timeout or caching error sets it back to null. cacheRewarded calls RewardedAd.load
 * directly on the calling thread, and RewardedLoadCallback stores the ad and reports once, guarded
 * by callbackDone. showRewarded attaches a RewardedFullScreenCallback and a reward listener;
 * together they tell AdManager of the display, the reward and the close, passing whether a reward
 * was earned.
 */
package admob.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.tellalin.sdk.AdConfig;

import java.util.HashMap;
import java.util.Map;

import app.shake.ResultCallback;
import app.shake.ShowCallback;
import ad.config.AdNetworkInfo;
import logging.Logger;
import ad.analytics.AdManager;

public class AdMobRewardedAdapter extends AdMobBaseAdapter {

    public static final String TAG = "a.d";

    /**
     * Keyed by ad unit id; an entry is removed after dismissal or a failed show, so each loaded ad
     * is shown once.
     */
    public Map<String, RewardedAd> rewardedAds = new HashMap<>();
    public AdConfig currentConfig = null;
    /**
     * Read when a load result arrives, so a later cacheRewarded that sends a request becomes the
     * target for any load still running.
     */
    public ResultCallback<Double, String> callback;
    public boolean callbackDone;


    public AdMobRewardedAdapter(AdNetworkInfo networkInfo, String userSetTestDeviceIds) {
        this.networkInfo = networkInfo;
        this.testDeviceIds = userSetTestDeviceIds;
    }


    public void showRewarded(AdConfig config, ShowCallback<String> showCallback, Activity activityInstance) {
        Logger.debug(TAG + " show Video ad called !");

        String screenId = "";

        try {
            screenId = resolveScreenId(config);
            if( TextUtils.isEmpty(screenId) ){
                rewardedAds.remove(screenId);
                failAvailable(showCallback);
                return;
            }

            // An unequal config is refused without clearing the lock, so the pending ad stays for
            // its own config.
            if (currentConfig != null && !config.equals(currentConfig)) {
                showCallback.onFailed("Fetch Ad Failed. Wrong AdConfig.");
                return;
            } else if (currentConfig == null) {
                currentConfig = config.clone();
            }

            RewardedAd rewardedAd = rewardedAds.get(screenId);
            if (rewardedAd != null) {

                // Kept in a final local so the reward listener below can set its rewarded flag
                // before the ad is dismissed.
                final RewardedFullScreenCallback fullScreenCallback = new RewardedFullScreenCallback(currentConfig, screenId,showCallback);
                rewardedAd.setFullScreenContentCallback(fullScreenCallback);
                rewardedAd.show(activityInstance, new OnUserEarnedRewardListener() {

                    @Override
                    public void onUserEarnedReward(RewardItem item) {
                        // The flag is set for every earned reward, while adGratified, with the
                        // reward amount, is sent only when the locked config is rewarded.
                        fullScreenCallback.rewarded = true;
                        if (currentConfig.isRewarded) {
                            AdManager.getInstance().getDelegateHelperField().adGratified(currentConfig, networkInfo, item.getAmount());
                        }
                    }
                });

            } else {
                Logger.debug(TAG + " No Ad is currently available !");
                rewardedAds.remove(screenId);
                failAvailable(showCallback);
            }
        } catch (Throwable ex) {
            // If resolveScreenId threw, screenId is still "" here.
            rewardedAds.remove(screenId);
            failAvailable(showCallback);
        }
    }

    
    public void cacheRewarded(AdConfig config, ResultCallback<Double, String> loadCallback, Context context) {
        Logger.debug(TAG + " cache Ad called !");

        RewardedLoadCallback callback = new RewardedLoadCallback();

        try {
            final String screenId = resolveScreenId(config);
            if( TextUtils.isEmpty(screenId) ){
                loadCallback.onFailure("Ad Caching Failed");
                return;
            }

            // A load for a second config is refused while the first config holds the lock.
            if (currentConfig != null && !config.equals(currentConfig)) {
                loadCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            } else if (currentConfig == null) {
                currentConfig = config.clone();
            }


            RewardedAd rewardedAd = rewardedAds.get(resolveScreenId(config));
            if (rewardedAd != null) {
                // Reports 0.0 without a request and without replacing the stored callback.
                loadCallback.onSuccess(0.00); // Already Cached
                return;
            }



            this.callback = loadCallback;
            // The load callback stores the ad under this id, the key showRewarded and
            // isRewardedReady look up.
            callback.setAdUnitId(screenId);


            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            configureTestDevices();
            applyConsentExtras(adRequestBuilder);
            // Unlike the interstitial adapter, the request is made on the calling thread, so a
            // synchronous error from it reaches the catch below.
            RewardedAd.load(context, screenId, adRequestBuilder.build(), callback);

            // Opens the guard; the first load result, a dismissal or onFetchTimeout closes it.
            callbackDone = false;

        } catch (Throwable ex) {
            currentConfig = null;
            callbackDone = true;
            Logger.error(TAG + " Cache Ad Failed", ex);
            loadCallback.onFailure("Ad Caching Failed");
        }
    }


    public class RewardedLoadCallback extends RewardedAdLoadCallback {
        public String adUnitId = "";

        public RewardedLoadCallback( ) {
        }


        public void setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
        }


        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            Logger.debug(TAG + " onAdLoadSucceeded !");

            // The ad is stored even when the guard is closed, such as after a timeout, so a late
            // ad can still be shown.
            rewardedAds.put(adUnitId, rewardedAd);

            if (!callbackDone) {
                callbackDone = true;
                callback.onSuccess(0.00);
            }
        }


        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {

            if (!callbackDone) {
                // The lock is released only when the failure is reported; after a timeout,
                // onFetchTimeout has already released it.
                currentConfig = null;
                callbackDone = true;
                callback.onFailure("Ad Load Failed ! " + loadAdError.getMessage());
            }
        }

    }


    public class RewardedFullScreenCallback extends FullScreenContentCallback {
        public AdConfig config;
        public String adUnitId = "";
        public final ShowCallback<String> callback;

        /**
         * Set when the user earns the reward, so onAdClosed reports a completed rewarded ad.
         */
        public boolean rewarded = false;

        public RewardedFullScreenCallback(AdConfig config, String adUnitId, ShowCallback<String> callback) {
            this.config = config;
            this.adUnitId = adUnitId;
            this.callback = callback;
        }


        @Override
        public void onAdShowedFullScreenContent() {
            Logger.debug(TAG + " onAdOpened !");

            // AdManager is told of the display here; the adapter keeps no display state of its
            // own.
            AdManager.getInstance().getDelegateHelperField().adDisplayed(config, networkInfo);
        }


        @Override
        public void onAdDismissedFullScreenContent() {
            Logger.debug(TAG + " onAdClosed !");

            rewardedAds.remove(this.adUnitId);

            currentConfig = null;
            // Closing the guard here means a load still running when the ad is dismissed stores
            // its ad but reports nothing.
            callbackDone = true;

            // rewarded is false when the ad was closed before the reward was earned.
            AdManager.getInstance().onAdClosed(config, networkInfo, this.rewarded);
        }


        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            Logger.debug(TAG + " No Ad is currently available !");
            rewardedAds.remove(this.adUnitId);

            // failAvailable releases the lock and reports the failure to the show caller.
            failAvailable(this.callback);
        }

    }


    /**
     * Clearing the lock before reporting lets any failed show path free the adapter for another
     * config.
     */
    public final void failAvailable(ShowCallback<String> callback) {
        currentConfig = null;
        callback.onFailed("Ad Not Available !");
    }

    
    /**
     * Read-only: an unequal config returns false while the lock is held, and any exception is
     * logged and gives false.
     */
    public boolean isRewardedReady(AdConfig config) {
        try {
            String screenId = resolveScreenId(config);

            if( !TextUtils.isEmpty(screenId) ) {

                if (currentConfig != null && !config.equals(currentConfig)) {
                    Logger.debug(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                    return false;
                }
            }
            RewardedAd rewardedAd = rewardedAds.get(resolveScreenId(config));
            if (rewardedAd != null) {
                Logger.debug(TAG + " ad is available and ready !!");
                return true;
            }

        } catch (Throwable ex) {
            Logger.error(TAG + " Failed to find availability", ex);
        }
        return false;
    } 

    /**
     * Closes the guard and releases the lock without reporting; a late ad is still stored by the
     * load callback.
     */
    public void onFetchTimeout() {
        callbackDone = true;
        currentConfig = null;
        Logger.error(TAG + " Time Out In Fetching Ad");
    }


}
