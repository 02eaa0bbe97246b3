/*
 * Loads AdMob banner views, keeps each loaded view per AdConfig in bannerViews, and places it into
 * the first container of a BannerUnit. cacheBanner resolves the ad unit id, builds an AdView sized
 * by getAdSize, sends a request with test ids and consent extras, then attaches a BannerListener.
 * Listeners share callback, callbackDone and pendingListener, so only the first result of the
 * latest load is reported. onFetchTimeout closes that guard, and destroyBanner drops a stored
 * view.
 */
package admob.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.TellalinBannerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.banner.BannerUnit;
import app.shake.ResultCallback;
import ad.config.AdNetworkInfo;
import logging.Logger;
import ad.model.AdCampaign;

public class AdMobBannerAdapter extends AdMobBaseAdapter {

    public static final String TAG = "a.a";

    /**
     * Keyed by AdConfig, so hits depend on AdConfig's equals and hashCode; entries are added only
     * in onAdLoaded and removed only in destroyBanner.
     */
    public Map<AdConfig, AdView> bannerViews = new HashMap<>();
    /**
     * Replaced by each cacheBanner that sends a request, but not by a cache hit or an empty id.
     */
    public ResultCallback<AdCampaign, String> callback;
    /**
     * Shared by all loads; only the listener of the latest load (pendingListener) reports, to that
     * load's callback.
     */
    public boolean callbackDone = false;
    public BannerListener pendingListener;


    public AdMobBannerAdapter(AdNetworkInfo networkInfo, String userSetTestDeviceIds) {
        this.networkInfo = networkInfo;
        this.testDeviceIds = userSetTestDeviceIds;
    }


    // Picks the largest standard size that fits, else an adaptive banner for the width
    public final AdSize getAdSize(AdConfig config, Context context) {

        int screenHeight = config.sHeight;
        int screenWidth = config.sWidth;

        // The first match in this fixed order wins. For a 400 by 120 config, LEADERBOARD needs 728
        // wide and fails, then LARGE_BANNER at 320 by 100 fits and is returned.
        if (screenHeight >= AdSize.LEADERBOARD.getHeight() && screenWidth >= AdSize.LEADERBOARD.getWidth()) {
            return AdSize.LEADERBOARD;
        }
        if (screenHeight >= AdSize.LARGE_BANNER.getHeight() && screenWidth >= AdSize.LARGE_BANNER.getWidth()) {
            return AdSize.LARGE_BANNER;
        }
        if (screenHeight >= AdSize.FULL_BANNER.getHeight() && screenWidth >= AdSize.FULL_BANNER.getWidth()) {
            return AdSize.FULL_BANNER;
        }
        if (screenHeight >= AdSize.BANNER.getHeight() && screenWidth >= AdSize.BANNER.getWidth()) {
            return AdSize.BANNER;
        }
        // Reached only when BANNER at 320 by 50 did not fit, so this is picked only for widths 300
        // to 319 with height at least 250, such as 310 by 300.
        if (screenHeight >= AdSize.MEDIUM_RECTANGLE.getHeight() && screenWidth >= AdSize.MEDIUM_RECTANGLE.getWidth()) {
            return AdSize.MEDIUM_RECTANGLE;
        }
        if (screenHeight >= AdSize.WIDE_SKYSCRAPER.getHeight() && screenWidth >= AdSize.WIDE_SKYSCRAPER.getWidth()) {
            return AdSize.WIDE_SKYSCRAPER;
        }
        // A config too small for every standard size, such as 200 by 40, gets an anchored adaptive
        // banner as wide as sWidth.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, screenWidth);
    }


    public void cacheBanner(AdConfig config, BannerUnit bannerUnitProvider, ResultCallback<AdCampaign, String> callback, Context context) {
        Logger.debug(TAG + " cache Ad called !");

        // This load's listener becomes pendingListener only once the request is sent, so an early
        // return leaves an earlier load able to report.
        BannerListener listener = new BannerListener(config);

        try {
            String screenId = resolveScreenId(config);
            if( TextUtils.isEmpty(screenId) ){
                callback.onFailure("Invalid Ad Unit");
                return;
            }

            // A view held for an equal config is reported as success with a null campaign, and no
            // request is sent.
            AdView adView = bannerViews.get(config);
            if (adView != null) {
                callback.onSuccess(null); // AdView Already Cached
                return;
            }

            // Creating Load request for AdView
            adView = new AdView(context);
            adView.setAdUnitId(screenId);
            adView.setAdSize(getAdSize(config, context));
            // On success the listener stores and shows this view, finding its container through
            // the BannerUnit.
            listener.setAdView(adView);
            listener.setBannerProvider(bannerUnitProvider);

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // Test ids go into the process-wide MobileAds configuration, so they apply to this and
            // later requests.
            configureTestDevices();
            applyConsentExtras(adRequestBuilder);

            // loading Ad request
            adView.loadAd(adRequestBuilder.build());
            // Reset after loadAd and before the listener is attached; a timeout that sets it to
            // true makes later load results ignored, and an earlier load's listener stops counting.
            callbackDone = false;
            // Stored with the listener, so a cache hit leaves a pending load's callback as it is.
            this.callback = callback;
            pendingListener = listener;
            adView.setAdListener(listener);

        } catch (Throwable e) {
            // Closing the guard silences any pending listener; this call's callback gets the
            // failure instead.
            callbackDone = true;
            Logger.error(TAG + " Load Banner failed", e);
            callback.onFailure(" Ad Caching Failed");
        }
    }


    /**
     * An empty id returns without touching bannerViews, even when a view is stored for that
     * config.
     */
    public void destroyBanner(AdConfig adConfig) {
        String screenId = resolveScreenId(adConfig);
        if( TextUtils.isEmpty(screenId) ){
            return;
        }

        AdView adView = bannerViews.get(adConfig);

        if (adView != null) {
            // Removing the entry makes the next cacheBanner for this config create and load a new
            // view.
            adView.destroy();
            bannerViews.remove(adConfig);
        }
    }


    /**
     * Reports nothing and leaves the AdView loading; a late result is then dropped by the
     * listener.
     */
    public void onFetchTimeout() {
        callbackDone = true;
        Logger.error(TAG + " Time Out In Fetching Ad");
    }


    /**
     * One per cacheBanner call, holding that call's config, view and BannerUnit.
     */
    public class BannerListener extends AdListener {
        public final AdConfig config;
        public AdView adView = null;
        public BannerUnit bannerUnitProvider;

        public BannerListener(AdConfig config) {
            this.config = config;
        }

        public void setAdView(AdView adView) {
            this.adView = adView;
        }

        public void setBannerProvider(BannerUnit bannerUnitProvider) {
            this.bannerUnitProvider = bannerUnitProvider;
        }

        @Override
        public void onAdLoaded() {
            Logger.debug(TAG + " onAdLoadSucceeded !");
            // Only the first result of the latest load counts, which also drops results that
            // arrive after onFetchTimeout.
            if (!callbackDone && pendingListener == this) {

                // A view already stored for an equal config is kept rather than replaced.
                if (!bannerViews.containsKey(config)) {
                    bannerViews.put(config, adView);
                }

                callbackDone = true;
                List<TellalinBannerView> tellalinBannerViews = bannerUnitProvider.getContainers();

                // With no container the loaded view is not shown, and the load is reported failed.
                if (tellalinBannerViews.size() > 0) {
                    TellalinBannerView tellalinBannerView = tellalinBannerViews.get(0);
                    // Only the first child is removed before this view is appended, so a container
                    // holding one earlier ad ends with just this one.
                    if (tellalinBannerView.getChildAt(0) != null)
                        tellalinBannerView.removeView(tellalinBannerView.getChildAt(0));
                    tellalinBannerView.addView(adView);
                    callback.onSuccess(null);
                } else {
                    // Drops the view stored for this config, so the next cacheBanner starts a
                    // fresh load.
                    destroyBanner(config);
                    callback.onFailure("No banner container");
                }
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            if (!callbackDone && pendingListener == this) {
                Logger.debug(TAG + " banner load failed " + adError.getMessage());
                callbackDone = true;
                callback.onFailure("Ad Load Failed " + adError.getMessage());

                // The failed view never entered bannerViews, so nothing cached is left behind.
                if (adView != null) {
                    adView.destroy();
                }
            }
        }

        /**
         * Open and close events are only logged.
         */
        @Override
        public void onAdOpened() {
            Logger.debug(TAG + " onAdOpened !");
        }

        @Override
        public void onAdClosed() {
            Logger.debug(TAG + " onAdClosed !");
        }

    }

}
