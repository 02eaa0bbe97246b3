package com.ellevex.wake;

import android.app.Activity;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;

import ad.analytics.AdManager;

/**
 * The short example app: it starts the SDK as an app does and calls the SDK's jobs, printing every
 * delegate callback with its arguments.
 */
public class ExampleActivity extends Activity implements TellalinAds.TellalinAdDelegate {

    public static final String APP_SECRET = "example-secret";

    /** Every line printed so far, so the host (launcher or test) can read what the SDK reported. */
    public final StringBuilder output = new StringBuilder();

    public void print(String line) {
        System.out.println("[example] " + line);
        output.append(line).append('\n');
    }

    public void startSdk(String appId) {
        AdManager.getInstance().initialize(appId, APP_SECRET, this,
                message -> print("initialized: \"" + message + "\""));
    }

    public void cacheAd(String screenId) {
        TellalinAds.cacheAd(screenId, this);
    }

    public boolean isAdAvailable(String screenId) {
        boolean available = AdManager.getInstance().isAdAvailable(new AdConfig(screenId));
        print("isAdAvailable(" + screenId + "): " + available);
        return available;
    }

    public void showAd(String screenId) {
        TellalinAds.showAd(screenId, this, null);
    }

    @Override
    public void adCachingResult(String screenId, boolean isSuccess, double reward, String errorMessage) {
        print("adCachingResult(" + screenId + ", " + isSuccess + ", " + reward + ", " + errorMessage + ")");
    }

    @Override
    public void adDisplayedResult(String screenId, boolean isSuccess, String errorMessage) {
        print("adDisplayedResult(" + screenId + ", " + isSuccess + ", " + errorMessage + ")");
    }

    @Override
    public void adClosed(String screenId, boolean completed) {
        print("adClosed(" + screenId + ", " + completed + ")");
    }

    @Override
    public void adGratified(String screenId, double reward) {
        print("adGratified(" + screenId + ", " + reward + ")");
    }

    @Override
    public void adClicked(String screenId) {
        print("adClicked(" + screenId + ")");
    }

    // Mediation (AdMob inside the SDK): a full-screen ad of a given format through AdManager, and a banner into a TellalinBannerView
    public void cacheAd(String screenId, com.tellalin.sdk.adnetworks.AdFormat format, boolean rewarded) {
        AdManager.getInstance().fetchAd(adConfig(screenId, format, rewarded), this);
    }

    public void showAd(String screenId, com.tellalin.sdk.adnetworks.AdFormat format, boolean rewarded) {
        AdManager.getInstance().showAd(adConfig(screenId, format, rewarded), this);
    }

    static AdConfig adConfig(String screenId, com.tellalin.sdk.adnetworks.AdFormat format, boolean rewarded) {
        AdConfig config = new AdConfig(screenId);
        config.adFormat = format;
        config.isRewarded = rewarded;
        return config;
    }

    public com.tellalin.sdk.banners.TellalinBannerView showBannerIn(String screenId) {
        com.tellalin.sdk.banners.TellalinBannerView banner = new com.tellalin.sdk.banners.TellalinBannerView(this);
        addContentView(banner, new android.view.ViewGroup.LayoutParams(-1, -2));
        TellalinAds.showAd(screenId, this, banner);
        return banner;
    }
}
