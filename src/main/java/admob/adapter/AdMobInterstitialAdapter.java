/*
 * Loads and shows AdMob interstitials, storing loaded ads in interstitialAds by resolved ad unit
 * id. currentConfig locks the adapter to one AdConfig: cache, show and readiness calls for an
 * unequal config are refused until a dismissal, failed show, reported load failure, timeout or
 * caching error sets it back to null. cacheInterstitial posts the load to the UI thread of the
 * Activity passed as context, and InterstitialLoadCallback stores the ad and reports once, guarded
 * by callbackDone. showInterstitial attaches an InterstitialFullScreenCallback that reports
 * display and close to AdManager and drops the used ad.
 */
package admob.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.tellalin.sdk.AdConfig;

import java.util.HashMap;
import java.util.Map;

import app.shake.ResultCallback;
import app.shake.ShowCallback;
import ad.config.AdNetworkInfo;
import logging.Logger;
import ad.analytics.AdManager;

public class AdMobInterstitialAdapter extends AdMobBaseAdapter {

    public static final String TAG = "a.b";

    /**
     * Keyed by ad unit id; an entry is removed after dismissal or a failed show, so each loaded ad
     * is shown once.
     */
    public Map<String, InterstitialAd> interstitialAds = new HashMap<>();
    public AdConfig currentConfig = null;
    /**
     * Read when a load result arrives, so a later cacheInterstitial that sends a request becomes
     * the target for any load still running.
     */
    public ResultCallback<Double, String> callback;
    public boolean callbackDone;


    public AdMobInterstitialAdapter(AdNetworkInfo networkInfo, String userSetTestDeviceIds) {
        this.networkInfo = networkInfo;
        this.testDeviceIds = userSetTestDeviceIds;
    }


    public void showInterstitial(AdConfig config, ShowCallback<String> showCallback, Activity activityInstance) {
        Logger.debug(TAG + " show Interstitial called !");

        String screenId = "";
        try {
            screenId = resolveScreenId(config);
            if( TextUtils.isEmpty(screenId) ){
                interstitialAds.remove(screenId);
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

            InterstitialAd interstitialAd = interstitialAds.get(screenId);
            if (interstitialAd != null) {
                // The content callback uses currentConfig, equal to config here; showCallback is
                // only used if showing fails.
                interstitialAd.setFullScreenContentCallback(new InterstitialFullScreenCallback(currentConfig, screenId,showCallback));
                interstitialAd.show(activityInstance);

            } else {
                Logger.debug(TAG + " No Ad is currently available !");
                interstitialAds.remove(screenId);
                failAvailable(showCallback);
            }

        } catch (Throwable ex) {
            // If resolveScreenId threw, screenId is still "" here.
            interstitialAds.remove(screenId);
            failAvailable(showCallback);
        }
    }


    public void cacheInterstitial(AdConfig config, ResultCallback<Double, String> loadCallback, Context context) {
        Logger.debug(TAG + " cache Ad called !");

        InterstitialLoadCallback callback = new InterstitialLoadCallback(config);

        try {

            final String screenId = resolveScreenId(config);
            if( TextUtils.isEmpty(screenId) ){
                loadCallback.onFailure("Ad Caching Failed");
                return;
            }

            // The same lock as showInterstitial: a load for a second config is refused while the
            // first is held.
            if (currentConfig != null && !config.equals(currentConfig)) {
                loadCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            } else if (currentConfig == null) {
                currentConfig = config.clone();
            }

            InterstitialAd interstitialAd = interstitialAds.get(resolveScreenId(config));
            if (interstitialAd != null) {
                // Reports 0.0 without a request and without replacing the stored callback.
                loadCallback.onSuccess(0.0); // Already Cached
                return;
            }

            this.callback = loadCallback;
            // The load callback stores the ad under this id, the same key showInterstitial and
            // isInterstitialReady look up.
            callback.setAdUnitId(screenId);

            // The context must be an Activity; otherwise the cast throws and the catch below fails
            // the load and releases the lock.
            final Activity activityInstance = (Activity) context;

            // The request runs later on the UI thread, so exceptions inside it are not caught by
            // this method.
            activityInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    configureTestDevices();
                    applyConsentExtras(adRequestBuilder);
                    InterstitialAd.load(context, screenId, adRequestBuilder.build(), callback);
                }
            });

            // Opens the guard; the first load result or onFetchTimeout closes it.
            callbackDone = false;

        } catch (Throwable ex) {
            currentConfig = null;
            callbackDone = true;
            Logger.error(TAG + " Cache Ad failed", ex);
            loadCallback.onFailure("Ad Caching Failed");
        }
    }



    public class InterstitialLoadCallback extends InterstitialAdLoadCallback {
        public String adUnitId = "";

        public InterstitialLoadCallback(AdConfig config) {
        }

        public void setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            Logger.debug(TAG + " onAdLoadSucceeded !");

            // The ad is stored even when the guard is closed, such as after a timeout, so a late
            // ad can still be shown.
            interstitialAds.put(adUnitId, interstitialAd);

            if (!callbackDone) {
                callbackDone = true;
                callback.onSuccess(0.00);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {

            if (!callbackDone) {
                callbackDone = true;
                callback.onFailure("Ad Load Failed ! " + loadAdError.getMessage());
                // The lock is released only when the failure is reported; after a timeout,
                // onFetchTimeout has already released it.
                currentConfig = null;
            }
        }

    }


    public class InterstitialFullScreenCallback extends FullScreenContentCallback {
        public AdConfig config;
        public String adUnitId = "";
        public final ShowCallback<String> callback;

        public InterstitialFullScreenCallback(AdConfig config, String adUnitId, ShowCallback<String> callback) {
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

            interstitialAds.remove(this.adUnitId);
            AdManager.getInstance().onAdClosed(config, networkInfo, true);
            // Dismissal releases the lock, so a different config can be cached and shown next.
            currentConfig = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            interstitialAds.remove(this.adUnitId);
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
    public boolean isInterstitialReady(AdConfig config) {
        try {
            String screenId = resolveScreenId(config);

            if( !TextUtils.isEmpty(screenId) ) {
                if (currentConfig != null && !config.equals(currentConfig)) {
                    Logger.debug(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                    return false;
                }
            }

            if (interstitialAds.get(resolveScreenId(config)) != null) {
                Logger.debug(TAG + " ad is available and ready !");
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
