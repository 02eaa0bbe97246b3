// An ad network the SDK can fill from: the built-in one or a mediation adapter the server names.
package com.tellalin.sdk.adnetworks;

import android.content.Context;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;

import ad.config.AdNetworkInfo;
import ad.model.AdCampaign;
import app.banner.BannerUnit;
import app.shake.ResultCallback;
import app.shake.ShowCallback;

/**
 * Implementations need a public no-arg constructor: NetworkFactory creates them by class name.
 */
public interface AdNetwork {

    void initNetwork(Context context, AdNetworkInfo info);

    boolean isInitialised();

    AdNetworkInfo getAdNetworkInfo();

    /**
     * Tells the built-in network apart from the mediation adapters.
     */
    boolean isTellalinNetwork();

    void notifyDataConsentChanged(TellalinAds.ConsentInfo consentInfo);

    boolean supportsAdConfig(AdConfig adConfig);

    double getAdVC(AdConfig adConfig);

    /**
     * The success value is a Double; the failure is a String reason.
     */
    void cacheAd(AdConfig adConfig, ResultCallback<Double, String> callback);

    void notifyCachingTimeout(AdConfig adConfig);

    boolean isAdCached(AdConfig adConfig);

    boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean checkCachedFile);

    void showAd(AdConfig adConfig, ShowCallback<String> callback);

    void showAdInContainer(AdConfig adConfig, ResultCallback<AdCampaign, String> callback);

    void loadBannerAd(AdConfig adConfig, BannerUnit unit, ResultCallback<AdCampaign, String> callback);

    /**
     * Keyed by AdConfig, whose equality rests on the screen id, so only one banner per screen id
     * can be told apart.
     */
    void destroyBannerAd(AdConfig adConfig);

    void adClosed(AdConfig adConfig);

    void onBackPressed();
}
