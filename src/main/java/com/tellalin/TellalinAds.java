// Public SDK facade: the delegate types apps implement and the static calls that hand on to AdManager.
package com.tellalin;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.TellalinAdViewConfig;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdConfig;

import ad.analytics.AdManager;

import logging.Logger;

public final class TellalinAds {

    /**
     * Returned by getSDKVersion.
     */
    private static final String SDK_VERSION = "8.1.0";

    /**
     * Static calls only; no instance is ever made.
     */
    private TellalinAds() {
    }

    /**
     * Caches an ad for the screen; the result arrives through delegate.adCachingResult.
     */
    public static void cacheAd(String screenId, TellalinAdDelegate delegate) {
        // A fresh AdConfig is made on each call. Configs compare by screen id, so repeated calls
        // for one screen share the same map keys.
        AdManager.getInstance().fetchAd(new AdConfig(screenId), delegate);
    }

    /**
     * Shows an ad for the screen; with a banner container the banner is loaded into it.
     */
    public static void showAd(String screenId, TellalinAdDelegate delegate, TellalinBannerView bannerView) {
        // With a container the banner path is taken; without one, the full-screen show path.
        if (bannerView != null) {
            AdManager.getInstance().loadBanner(screenId, bannerView, delegate);
        } else {
            AdManager.getInstance().showAd(new AdConfig(screenId), delegate);
        }
    }

    /**
     * Requests a native ad; the result arrives through delegate.adReady or adFailed.
     */
    public static void requestNativeAd(String screenId, NativeAdsDelegate delegate, TellalinNativeAdConfig nativeAdConfig) {
        // The native config is passed apart from the AdConfig and is not stored in it here.
        AdManager.getInstance().fetchNativeAd(new AdConfig(screenId), delegate, nativeAdConfig);
    }

    public static void destroyBanner(TellalinBannerView bannerView) {
        AdManager.getInstance().destroyBanner(bannerView);
    }

    public static void setDataAccessConsent(ConsentInfo consentInfo) {
        AdManager.getInstance().setConsentInfo(consentInfo);
    }

    public static ConsentInfo getDataAccessConsent() {
        return AdManager.getInstance().getConsentInfo();
    }

    /**
     * The id is kept as the current screen, which the config check stores as third-party user id.
     */
    public static void setThirdPartyUserId(String thirdPartyUserId) {
        AdManager.getInstance().setCurrentScreen(thirdPartyUserId);
    }

    public static void setAdPlayerViewConfig(TellalinAdViewConfig adViewConfig) {
        AdManager.getInstance().setAdViewConfig(adViewConfig);
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Base type of every delegate kept in DelegateHelper's map.
     */
    public interface AdDelegate {
    }

    /**
     * The delegate type AdManager takes for fetch and show requests.
     */
    public interface AdRequestDelegate extends AdDelegate {
    }

    /**
     * Callbacks of cached, shown and rewarded ads.
     */
    public interface TellalinAdDelegate extends AdRequestDelegate {
        void adCachingResult(String screenId, boolean isSuccess, double reward, String errorMessage);

        void adDisplayedResult(String screenId, boolean isSuccess, String errorMessage);

        void adClosed(String screenId, boolean completed);

        void adGratified(String screenId, double reward);

        void adClicked(String screenId);
    }

    /**
     * Callbacks of banners: the ad callbacks plus expand, resize and collapse.
     */
    public interface BannerAdDelegate extends TellalinAdDelegate {
        /**
         * This extends TellalinAdDelegate, so banner delegates also get the caching, display,
         * close, reward and click callbacks.
         */
        void bannerExpanded(String screenId);

        void bannerResized(String screenId);

        void bannerCollapsed(String screenId);
    }

    /**
     * Callbacks of native ads.
     */
    public interface NativeAdsDelegate extends AdRequestDelegate {
        void adReady(String screenId, TellalinNativeAd nativeAd);

        void adFailed(String screenId, String errorMessage);

        /**
         * Same name as TellalinAdDelegate.adClosed, but the flag has the opposite sense: here true
         * means the ad was closed early.
         */
        void adClosed(String screenId, boolean prematurelyClosed);
    }

    public static final class InGameAd {
        private InGameAd() {
        }

        /**
         * Callbacks of in-game ad assets.
         */
        public interface IGADelegate {
            void igaAssetsReady(String screenId, String assetsPath);

            void igaAssetsFailed(String screenId, String errorMessage);
        }
    }

    public static final class Debugging {
        /**
         * Static and shared by the whole process; empty until set.
         */
        public static String integrationParams = "";

        private Debugging() {
        }

        public static void shouldDebug(Context context, boolean debug) {
            // Switches SDK logging as a whole.
            Logger.setEnabled(debug);
        }

        public static void setIntegrationParams(String params) {
            integrationParams = params;
        }
    }

    /**
     * GDPR state: whether it applies and whether the user gave consent.
     */
    public static class ConsentInfo {
        /**
         * Both start false, so isGDPRRestricted stays false until GDPR is marked applicable.
         */
        private boolean isGDPRApplicable = false;
        private boolean isGDPRConsentAvailable = false;

        public boolean isGDPRApplicable() {
            return isGDPRApplicable;
        }

        public void setGDPRApplicable(boolean isGDPRApplicable) {
            this.isGDPRApplicable = isGDPRApplicable;
        }

        public boolean isGDPRConsentAvailable() {
            return isGDPRConsentAvailable;
        }

        public void setGDPRConsentAvailable(boolean isGDPRConsentAvailable) {
            this.isGDPRConsentAvailable = isGDPRConsentAvailable;
        }

        /**
         * Personal data may not be sent: GDPR applies and no consent was given.
         */
        public boolean isGDPRRestricted() {
            // For example, applicable with no consent gives true; not applicable gives false
            // whatever the consent.
            return isGDPRApplicable && !isGDPRConsentAvailable;
        }
    }
}
