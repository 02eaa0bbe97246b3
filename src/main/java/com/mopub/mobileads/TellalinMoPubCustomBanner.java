/*
 * Adapts the ad SDK's banner to MoPub's BaseAd lifecycle. checkAndInitializeSdk validates server
 * extras through MoPubWrapper and initializes AdManager under a class-wide lock. load builds a
 * sized banner view and requests an ad for the screen id. The SDK then reports back through the
 * BannerAdDelegate callbacks, which this class relays to mLoadListener and mInteractionListener.
 * load fails with CANCELLED until AdManager has ad networks, so initialization has to finish
 * first, and onInvalidate destroys the view.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.common.LifecycleListener;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.banners.TellalinBannerView;

import ad.analytics.AdManager;

import ad.util.Validator;

import logging.Logger;

public class TellalinMoPubCustomBanner extends BaseAd implements TellalinAds.BannerAdDelegate {
    private TellalinBannerView tellalinBannerView;
    /**
     * Ensures onAdLoaded is reported at most once per instance, even if the SDK reports several
     * successful displays; failures are not gated by it.
     */
    private boolean callbackSent = false;
    /**
     * Taken from the SCREEN extra in load and empty until then; used both for showAd and as the ad
     * network id.
     */
    public String screenId = "";


    @Override
    public void adCachingResult(String screenName, boolean isSuccess,
                                double price, String error) {
        // Not used as of now, but mandatory to implement this method.

    }

    @Override
    public void adClicked(String screenName) {
        Logger.log("bannerClicked " + screenName);
        if (mInteractionListener != null) {
            mInteractionListener.onAdClicked();
        }

    }

    @Override
    public void adClosed(String screenName, boolean completed) {
        // Not Used as of now, but mandatory to implement this method.

    }

    @Override
    public void adDisplayedResult(String screenName, boolean isSuccess, String error) {
        Logger.log(isSuccess ? "bannerLoaded " : "bannerLoadFailed " + error);
        // A success reports loaded only the first time, while every failure reports NO_FILL.
        if (isSuccess) {
            if (!callbackSent) {
                if (mLoadListener != null) {
                    mLoadListener.onAdLoaded();
                }
                callbackSent = true;
            }
        } else {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.NO_FILL);
            }
        }

    }

    @Override
    public void adGratified(String screenName, double rewardCount) {
// Not Used as of now, but mandatory to implement this method.
    }

    @Override
    public void bannerCollapsed(String screenName) {
        Logger.log("bannerCollapsed ");
        if (mInteractionListener != null) {
            mInteractionListener.onAdCollapsed();
        }


    }

    @Override
    public void bannerExpanded(String screenName) {
        Logger.log("bannerExpanded ");
        if (mInteractionListener != null)
            mInteractionListener.onAdExpanded();

    }

    @Override
    public void bannerResized(String screenName) {
        Logger.log("bannerResized ");
        if (mInteractionListener != null)
            mInteractionListener.onAdExpanded();

    }

    @Override
    public boolean checkAndInitializeSdk(Activity activity, AdData adData) {
        Log.d("TellalinMoPubBanner", "checkAndInitializeSdk");
        // The class-wide lock serializes initialization across banner instances, so concurrent
        // requests cannot both reach AdManager.initialize.
        synchronized (TellalinMoPubCustomBanner.class) {
            try {
                // Returns false only when AdManager already has networks; every other path,
                // including a configuration failure or a caught exception, returns true.
                if (MoPubWrapper.isSDKInitialized()) {
                    return false;
                }
                // Invalid parameters are reported as ADAPTER_CONFIGURATION_ERROR and AdManager is
                // not initialized.
                if (!MoPubWrapper.checkParameters(activity, adData.getExtras())) {
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    }
                    return true;
                }
                // Uses the static id and key that checkParameters has just stored.
                AdManager.getInstance().initialize(MoPubWrapper.appId, MoPubWrapper.secKey, activity, null);
            } catch (Throwable e) {
                Logger.logError("Failed to load banner", e);
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                }
            }
            return true;
        }
    }

    @Override
    public String getAdNetworkId() {
        Logger.log("get AdNetwork Id");
        return screenId;
    }

    @Override
    public View getAdView() {
        return tellalinBannerView;
    }

    @Override
    public LifecycleListener getLifecycleListener() {
        return null;
    }


    /**
     * Method to load the ads
     */

    @Override
    public void load(Context context, AdData adData) {
        try {
            Logger.log("loadWithSdkInitialized ");
            // Without loaded ad networks the request is cancelled instead of shown.
            if (!MoPubWrapper.isSDKInitialized()) {
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.CANCELLED);
                }
                Logger.log("SDK Init Error ");

                return;
            }

            if (adData.getExtras().containsKey("SCREEN")) {
                this.screenId = adData.getExtras().get("SCREEN");
            }
            // Width defaults to MATCH_PARENT; a non-numeric extra such as "abc" throws
            // NumberFormatException, which is caught so the default is kept.
            int width = RelativeLayout.LayoutParams.MATCH_PARENT;
            try {
                if (adData.getExtras().containsKey("com_mopub_ad_width")) {
                    String widthStr = adData.getExtras().get("com_mopub_ad_width");
                    if (Validator.isUsable(widthStr)) {
                        width = Integer.parseInt(widthStr);
                    }
                }
            } catch (Throwable t) {
                Logger.logError("failed to parse width ", t);
            }

            // Height defaults to 50, and a bad value falls back to it in the same way as width.
            int height = 50;
            try {
                if (adData.getExtras().containsKey("com_mopub_ad_height")) {
                    String heightStr = adData.getExtras().get("com_mopub_ad_height");
                    if (Validator.isUsable(heightStr)) {
                        height = Integer.parseInt(heightStr);
                    }
                }
            } catch (Throwable t) {
                Logger.logError("failed to parse height ", t);
            }
            // The view is created and sized before showAd, and the outcome arrives later through
            // adDisplayedResult.
            tellalinBannerView = new TellalinBannerView(context);
            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(width, height);
            tellalinBannerView.setLayoutParams(bannerParams);
            TellalinAds.showAd(screenId, this, tellalinBannerView);

        } catch (Throwable e) {
            Logger.logError("Failed to load Ad", e);
            if (mLoadListener != null) {
                mLoadListener
                        .onAdLoadFailed(MoPubErrorCode.INLINE_LOAD_ERROR);
            }
        }

    }

    @Override
    public void onInvalidate() {
        Logger.log(" Destroy banner ad");
        // The null check makes repeated invalidation harmless, and clearing the field makes
        // getAdView return null afterwards.
        if (tellalinBannerView != null) {
            TellalinAds.destroyBanner(tellalinBannerView);
            tellalinBannerView = null;
        }
    }


}
