package com.ellevex.wake;

import android.app.Activity;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.models.TellalinAdViewConfig;
import com.tellalin.sdk.models.TellalinUserDetails;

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
    public void adClosed(String screenId, boolean prematurelyClosed) {
        print("adClosed(" + screenId + ", " + prematurelyClosed + ")");
    }

    @Override
    public void adGratified(String screenId, double reward) {
        print("adGratified(" + screenId + ", " + reward + ")");
    }

    @Override
    public void adClicked(String screenId) {
        print("adClicked(" + screenId + ")");
    }

    // In-game ads, privacy and settings, reports, clear cache (issue 11)
    public void fetchIga(String screenId) {
        AdManager.getInstance().setIgaDelegate(new TellalinAds.InGameAd.IGADelegate() {
            @Override
            public void igaAssetsReady(String screen, String assetsPath) {
                print("igaAssetsReady(" + screen + ", " + assetsPath + ")");
            }

            @Override
            public void igaAssetsFailed(String screen, String errorMessage) {
                print("igaAssetsFailed(" + screen + ", " + errorMessage + ")");
            }
        });
        AdManager.getInstance().fetchIgaContents(screenId);
    }

    public void igaFeedback(int type, String slot) {
        AdManager.getInstance().showFeedback(type, slot);
    }

    public void setConsent(boolean applicable, boolean given) {
        TellalinAds.ConsentInfo consent = new TellalinAds.ConsentInfo();
        consent.setGDPRApplicable(applicable);
        consent.setGDPRConsentAvailable(given);
        TellalinAds.setDataAccessConsent(consent);
        print("consent: applicable " + applicable + ", given " + given + ", restricted " + consent.isGDPRRestricted());
    }

    public void setUserSettings() {
        TellalinUserDetails user = new TellalinUserDetails();
        user.setName("Example User");
        user.setAge("30");
        AdManager.getInstance().setUserDetails(user);
        AdManager.getInstance().setEncodedParams(java.util.Collections.singletonMap("level", "7 stars"));
        TellalinAds.setThirdPartyUserId("player-42");
        TellalinAds.setAdPlayerViewConfig(new TellalinAdViewConfig());
        TellalinAds.Debugging.shouldDebug(this, true);
        print("getSDKVersion: " + TellalinAds.getSDKVersion());
    }

    public void clearCache() {
        AdManager.getInstance().clearCache();
        print("clearCache");
    }
}
