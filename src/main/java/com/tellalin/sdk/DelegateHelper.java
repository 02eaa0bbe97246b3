/*
 * Delivers ad lifecycle events to the delegate that the app registered for each AdConfig in
 * delegatesMap. Each event first records analytics through SessionManager, ignoring any tracking
 * failure, then looks up the delegate and casts it to the interface that fits the format:
 * NativeAdsDelegate for NATIVE, BannerAdDelegate for banner resize events, and TellalinAdDelegate
 * otherwise. A missing delegate is only logged. In-game-ad asset events bypass the map and go to
 * the single igaDelegate.
 */
package com.tellalin.sdk;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;

import ad.analytics.AdManager;

import ad.config.AdNetworkInfo;

import app.model.ScoreRecord;

import app.session.AnalyticsEvent;
import app.session.SessionManager;

import app.task.GratificationTask;

import ad.util.Validator;

public class DelegateHelper {
    /**
     * Public and shared across threads; lookups depend on AdConfig's equals and hashCode.
     * ConcurrentHashMap rejects null keys and values, so a null AdConfig or delegate cannot be
     * stored. Within this class, entries are removed only by adFailedToShow for non-native
     * formats.
     */
    public Map<AdConfig,TellalinAds.AdDelegate> delegatesMap = new ConcurrentHashMap<>();
    private TellalinAds.InGameAd.IGADelegate igaDelegate;

    public void setIGADelegate(TellalinAds.InGameAd.IGADelegate igaDelegate) {
        this.igaDelegate = igaDelegate;
    }

    public TellalinAds.InGameAd.IGADelegate getIGADelegate() {
        return igaDelegate;
    }

    /**
     * A usable error string means failure and anything else means success. The cache-success
     * analytics event is recorded before this check whenever a context and network info are
     * present, so it is logged even when error is set.
     */
    public void adCachingResult(AdConfig adConfig, double reward, String time, AdNetworkInfo adNetworkInfo, String error) {
        try {
            if (AdManager.getInstance().getContext()!=null && adNetworkInfo != null) {
                String networkType = adNetworkInfo.getNetworkId();
                Logger.debug(adNetworkInfo.getName()+ " Ad Request Completed In " + time + " secs");
                SessionManager.addEvent(AdManager.getInstance().getContext(), networkType, AnalyticsEvent.MEDIATION_NETWORK_CACHE_SUCCESS);
            }
        }catch (Throwable th){
            // tracking errors are ignored
        }
        TellalinAds.AdDelegate adDelegate = delegatesMap.get(adConfig);
        if (adDelegate == null) {
            Logger.debug("AdDelegate is not implemented!" + ":Format" + adConfig.adFormat +" tellalinNativeAdType:" + (AdFormat.NATIVE == adConfig.adFormat));
            return;
        }
        else {
            // On failure, native delegates get adFailed, while other delegates get adCachingResult
            // with success=false and the same reward.
            if (Validator.isUsable(error)) {
                if (AdFormat.NATIVE == adConfig.adFormat) {
                    ((TellalinAds.NativeAdsDelegate) adDelegate).adFailed(adConfig.screenId,error);
                } else {
                    ((TellalinAds.TellalinAdDelegate) adDelegate).adCachingResult(adConfig.screenId, false, reward, error);
                }
                return;
            }
            if (AdFormat.NATIVE == adConfig.adFormat) {
                TellalinNativeAd tellalinNativeAd = AdManager.getInstance().getNativeAd(adConfig);
                final TellalinAds.NativeAdsDelegate nativeAdsDelegate = (TellalinAds.NativeAdsDelegate) adDelegate;
                // A native success with no stored native ad is turned into a failure with the
                // message "Invalid Campaign".
                if (tellalinNativeAd == null) {
                    nativeAdsDelegate.adFailed(adConfig.screenId,"Invalid Campaign");
                } else {
                    // Fetches the native ad a second time instead of reusing tellalinNativeAd, so it
                    // could differ if the store changes between the calls.
                    nativeAdsDelegate.adReady(adConfig.screenId, AdManager.getInstance().getNativeAd(adConfig));
                }

            } else {
                ((TellalinAds.TellalinAdDelegate) adDelegate).adCachingResult(adConfig.screenId, true, reward, error);
            }
        }

    }


    public void adClicked(AdConfig adConfig,AdNetworkInfo adNetworkInfo) {
        TellalinAds.AdDelegate adDelegate = delegatesMap.get(adConfig);
        if (adDelegate == null) {
            Logger.debug("AdDelegate is not implemented!" + ":Format" + adConfig.adFormat +" tellalinNativeAdType:" + (AdFormat.NATIVE == adConfig.adFormat));
            return;
        }
        else {
            // Native delegates have no click callback, so clicks on native ads are dropped.
            if (AdFormat.NATIVE != adConfig.adFormat) {
                ((TellalinAds.TellalinAdDelegate) adDelegate).adClicked(adConfig.screenId);
            }
        }
    }

    public void adClosed(AdConfig adConfig,AdNetworkInfo adNetworkInfo, boolean completed) {
        TellalinAds.AdDelegate adDelegate = delegatesMap.get(adConfig);
        if (adDelegate == null) {
            Logger.debug("AdDelegate is not implemented!" + ":Format" + adConfig.adFormat+" tellalinNativeAdType:"+(AdFormat.NATIVE == adConfig.adFormat));
            return;
        }
        else {
            // Unlike click and display, close is forwarded for native ads too, passing the
            // completed flag through.
            if (AdFormat.NATIVE == adConfig.adFormat) {
                ((TellalinAds.NativeAdsDelegate)adDelegate).adClosed(adConfig.screenId, completed);
            }else {
                ((TellalinAds.TellalinAdDelegate)adDelegate).adClosed(adConfig.screenId, completed);
            }
        }
    }

    public void adDisplayed(AdConfig adConfig,AdNetworkInfo adNetworkInfo) {
        try {
            if(AdManager.getInstance().getContext()!=null && adNetworkInfo != null) {
                String networkType = adNetworkInfo.getNetworkId();
                SessionManager.addEvent(AdManager.getInstance().getContext(), networkType, AnalyticsEvent.MEDIATION_NETWORK_DISPLAYED);
            }
        }catch (Throwable th){
            // tracking errors are ignored
        }
        TellalinAds.AdDelegate adDelegate = delegatesMap.get(adConfig);
        if (adDelegate == null) {
            Logger.debug("AdDelegate is not implemented!" + ":Format" + adConfig.adFormat +" tellalinNativeAdType:" + (AdFormat.NATIVE == adConfig.adFormat));
            return;
        }
        else {
            // Display success is reported only to non-native delegates, with an empty message.
            if (AdFormat.NATIVE != adConfig.adFormat) {
                ((TellalinAds.TellalinAdDelegate) adDelegate).adDisplayedResult(adConfig.screenId, true, "");
            }
        }
    }


    public void adFailedToShow(AdConfig adConfig, String message, AdNetworkInfo adNetworkInfo) {
        try {
            if (AdManager.getInstance().getContext() != null && adNetworkInfo != null) {
                String networkType = adNetworkInfo.getNetworkId();
                SessionManager.addEvent(AdManager.getInstance().getContext(), networkType, AnalyticsEvent.MEDIATION_NETWORK_DEFAULTED);
            }
        } catch (Throwable th) {
            // tracking errors are ignored
        }

        TellalinAds.AdDelegate adDelegate = delegatesMap.get(adConfig);
        if (adDelegate == null) {
            Logger.debug("AdDelegate is not implemented!" + ":Format" + adConfig.adFormat+" tellalinNativeAdType:"+(AdFormat.NATIVE == adConfig.adFormat));
            return;
        } else {
            if (AdFormat.NATIVE == adConfig.adFormat){
                ((TellalinAds.NativeAdsDelegate) adDelegate).adFailed(adConfig.screenId, message);
            }else {
                ((TellalinAds.TellalinAdDelegate) adDelegate).adDisplayedResult(adConfig.screenId, false, message);
                // For non-native formats, a failed show unregisters the delegate, so later events
                // for this AdConfig find none. Native delegates stay registered.
                delegatesMap.remove(adConfig);
            }
        }
    }

    public void adGratified(AdConfig adConfig, AdNetworkInfo adNetworkInfo, double amount) {
        if (AdManager.getInstance().getContext()!=null && adNetworkInfo != null) {
            try {
                // Revenue is added only for video-type networks, narrowed from double to float.
                if (adNetworkInfo.isVideoType()) {
                    SessionManager.addRevenue(AdManager.getInstance().getContext(), (float) amount);
                }
                // When the format type is 2 and the integration type is "SDK" (in any case), a
                // ScoreRecord labelled with the network id is sent through GratificationTask.
                // Failures there are swallowed along with the other tracking errors.
                if(adNetworkInfo.getFormatType()==2 && "SDK".equalsIgnoreCase(adNetworkInfo.getIntegrationType())){
                    ScoreRecord scoreRecord = new ScoreRecord();
                    scoreRecord.setLabel(adNetworkInfo.getNetworkId());
                    scoreRecord.setScore(amount);
                    (new GratificationTask(AdManager.getInstance().getContext(), scoreRecord)).runSerial();
                }
            }catch (Throwable th){
                // tracking errors are ignored
            }
        }
        TellalinAds.AdDelegate adDelegate = delegatesMap.get(adConfig);
        if (adDelegate == null) {
            Logger.debug("AdDelegate is not implemented!" + ":Format" + adConfig.adFormat+" tellalinNativeAdType:"+(AdFormat.NATIVE == adConfig.adFormat));
            return;
        }
        ((TellalinAds.TellalinAdDelegate) adDelegate).adGratified(adConfig.screenId, amount);
    }

    public void igaAssetsReady(AdConfig adConfig, String mediaPath) {
        // Read once into a local, so a concurrent setIGADelegate cannot turn it null between the
        // check and the call.
        TellalinAds.InGameAd.IGADelegate igaAdDelegate = this.igaDelegate;
        if (igaAdDelegate == null) {
            Logger.debug("TellalinAdDelegate is not implemented!");
            return;
        }
        igaAdDelegate.igaAssetsReady(adConfig.screenId,mediaPath);
    }
    public void igaAssetsFailed(AdConfig adConfig, String adFailedMessage) {
        TellalinAds.InGameAd.IGADelegate igaAdDelegate = this.igaDelegate;
        if (igaAdDelegate == null) {
            Logger.debug("TellalinAdDelegate is not implemented!");
            return;
        }
        igaAdDelegate.igaAssetsFailed(adConfig.screenId,adFailedMessage);
    }

    public void bannerCollapsed(AdConfig adConfig,AdNetworkInfo adNetworkInfo) {
        TellalinAds.AdDelegate adDelegate = delegatesMap.get(adConfig);
        if (adDelegate == null) {
            Logger.debug("BannerAdDelegate is not implemented!");
            return;
        } else {
            ((TellalinAds.BannerAdDelegate) adDelegate).bannerCollapsed(adConfig.screenId);
        }
    }
    public void bannerResized(AdConfig adConfig,AdNetworkInfo adNetworkInfo) {
        TellalinAds.AdDelegate adDelegate = delegatesMap.get(adConfig);
        if (adDelegate == null) {
            Logger.debug("BannerAdDelegate is not implemented!");
            return;
        } else {
            ((TellalinAds.BannerAdDelegate) adDelegate).bannerResized(adConfig.screenId);
        }
    }
    public void bannerExpanded(AdConfig adConfig,AdNetworkInfo adNetworkInfo) {
        TellalinAds.AdDelegate adDelegate = delegatesMap.get(adConfig);
        if (adDelegate == null) {
            Logger.debug("BannerAdDelegate is not implemented!");
            return;
        } else {
            ((TellalinAds.BannerAdDelegate) adDelegate).bannerExpanded(adConfig.screenId);
        }
    }
}
