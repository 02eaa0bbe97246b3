package com.ellevex.wake;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdLayout;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdViewBinder;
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

    /**
     * Prints with a prefix and appends the bare line to output. The launcher's waits search output
     * for substrings such as "adClosed(video", so changing the wording of a printed line changes
     * what those waits match.
     */
    public void print(String line) {
        System.out.println("[example] " + line);
        output.append(line).append('\n');
    }

    public void startSdk(String appId) {
        // The "init" job waits only for the "initialized:" prefix, so any message, empty included,
        // ends that wait.
        AdManager.getInstance().initialize(appId, APP_SECRET, this,
                message -> print("initialized: \"" + message + "\""));
    }

    public void cacheAd(String screenId) {
        TellalinAds.cacheAd(screenId, this);
    }

    public boolean isAdAvailable(String screenId) {
        // The config carries only the screen id; format and rewarded keep whatever AdConfig's
        // constructor leaves.
        boolean available = AdManager.getInstance().isAdAvailable(new AdConfig(screenId));
        print("isAdAvailable(" + screenId + "): " + available);
        return available;
    }

    public void showAd(String screenId) {
        // null means no banner container; showBannerIn passes one instead.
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
    public void cacheAd(String screenId, AdFormat format, boolean rewarded) {
        AdManager.getInstance().fetchAd(adConfig(screenId, format, rewarded), this);
    }

    public void showAd(String screenId, AdFormat format, boolean rewarded) {
        AdManager.getInstance().showAd(adConfig(screenId, format, rewarded), this);
    }

    /**
     * Builds a fresh config on each call, so cacheAd and showAd with the same arguments pass
     * distinct objects with equal fields.
     */
    static AdConfig adConfig(String screenId, AdFormat format, boolean rewarded) {
        AdConfig config = new AdConfig(screenId);
        config.adFormat = format;
        config.isRewarded = rewarded;
        return config;
    }

    public TellalinBannerView showBannerIn(String screenId) {
        TellalinBannerView banner = new TellalinBannerView(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, the banner's own height.
        addContentView(banner, new android.view.ViewGroup.LayoutParams(-1, -2));
        TellalinAds.showAd(screenId, this, banner);
        return banner;
    }
    // Banner and native ads: a banner container, the native delegate and an app layout the binder fills
    public TellalinBannerView banner;
    public TellalinNativeAd nativeAd;
    public LinearLayout nativeView;

    public void loadBanner(String screenId) {
        // The container is created on the first call only. Later loads reuse the same view, and
        // destroyBanner and the permission forward act on it.
        if (banner == null) {
            banner = new TellalinBannerView(this);
            banner.setBackgroundColor(0xFFD0D0D0);
            // 320 x 50 dp becomes pixels through the display density. At density 2.0 that is 640 x
            // 100 px, pinned to the bottom of the content frame.
            float dp = getResources().getDisplayMetrics().density;
            addContentView(banner, new FrameLayout.LayoutParams((int) (320 * dp), (int) (50 * dp), Gravity.BOTTOM));
        }
        // Passes bannerDelegate, not the activity, so expand, resize and collapse are printed as
        // well.
        TellalinAds.showAd(screenId, bannerDelegate, banner);
    }

    public void destroyBanner() {
        AdManager.getInstance().destroyBanner(banner);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result goes to AdManager together with the banner, whatever the request
        // code. The banner may still be null here.
        AdManager.getInstance().onPermissionsResult(requestCode, permissions, grantResults, banner);
    }

    public void requestNativeAd(String screenId) {
        TellalinAds.requestNativeAd(screenId, nativeDelegate, null);
    }

    public void bindNativeAd() {
        nativeView = new LinearLayout(this);
        nativeView.setOrientation(LinearLayout.VERTICAL);
        // The ids are filled inside the loop as each view gets its generated id. Index order is
        // the binding contract: 0 title, 1 description, 2 icon, 3 rating, 4 media layout, 5 call
        // to action, matching the binder calls below.
        int[] ids = new int[6];
        View[] views = {new TextView(this), new TextView(this), new ImageView(this), new RatingBar(this), new TellalinNativeAdLayout(this), new Button(this)};
        for (int i = 0; i < views.length; i++) {
            views[i].setId(ids[i] = View.generateViewId());
            // -2 is WRAP_CONTENT. Only the media layout (index 4) gets a fixed 200 px height, so
            // the media has room before any content sizes it.
            nativeView.addView(views[i], new LinearLayout.LayoutParams(-2, i == 4 ? 200 : -2));
        }
        addContentView(nativeView, new FrameLayout.LayoutParams(-1, -2));
        // nativeAd is set only by adReady, so a successful native request must come before this.
        // Otherwise populateView receives null.
        new TellalinNativeAdViewBinder.ViewIdResolver(nativeView).titleId(ids[0]).descriptionId(ids[1]).iconImageId(ids[2])
                .ratingId(ids[3]).mediaLayoutId(ids[4]).callToActionId(ids[5]).build().populateView(nativeAd);
    }

    public final TellalinAds.NativeAdsDelegate nativeDelegate = new TellalinAds.NativeAdsDelegate() {
        @Override
        public void adReady(String screenId, TellalinNativeAd ad) {
            // Swaps the delegate's argument for the ad AdManager holds under the same config. From
            // here on nativeAd is that instance, and bindNativeAd, native-track and native-video
            // all act on it.
            nativeAd = AdManager.getInstance().getNativeAd(ad.adConfig);
            ad = nativeAd;
            // Icon and main image may be null; they are printed as null rather than dereferenced.
            print("adReady(" + screenId + ", title=" + ad.getTitle() + ", description=" + ad.getBody() + ", icon="
                    + (ad.getIcon() == null ? null : ad.getIcon().url) + ", image=" + (ad.getMainImage() == null ? null : ad.getMainImage().url)
                    + ", rating=" + ad.getRating() + ", cta=" + ad.getCTA() + ", click=" + ad.getClickThrough() + ", video=" + ad.hasVideoAd() + ")");
        }

        @Override
        public void adFailed(String screenId, String errorMessage) {
            print("adFailed(" + screenId + ", " + errorMessage + ")");
        }

        @Override
        public void adClosed(String screenId, boolean prematurelyClosed) {
            print("adClosed(" + screenId + ", " + prematurelyClosed + ")");
        }
    };

    /**
     * Prints the banner-only events and forwards the shared callbacks to the activity's own
     * methods. Banner results then land in output in the same form as full-screen ones, and the
     * same "adDisplayedResult(" waits work for both.
     */
    public final TellalinAds.BannerAdDelegate bannerDelegate = new TellalinAds.BannerAdDelegate() {
        @Override
        public void bannerExpanded(String screenId) {
            print("bannerExpanded(" + screenId + ")");
        }

        @Override
        public void bannerResized(String screenId) {
            print("bannerResized(" + screenId + ")");
        }

        @Override
        public void bannerCollapsed(String screenId) {
            print("bannerCollapsed(" + screenId + ")");
        }

        @Override
        public void adCachingResult(String screenId, boolean isSuccess, double reward, String errorMessage) {
            ExampleActivity.this.adCachingResult(screenId, isSuccess, reward, errorMessage);
        }

        @Override
        public void adDisplayedResult(String screenId, boolean isSuccess, String errorMessage) {
            ExampleActivity.this.adDisplayedResult(screenId, isSuccess, errorMessage);
        }

        @Override
        public void adClosed(String screenId, boolean prematurelyClosed) {
            ExampleActivity.this.adClosed(screenId, prematurelyClosed);
        }

        @Override
        public void adGratified(String screenId, double reward) {
            ExampleActivity.this.adGratified(screenId, reward);
        }

        @Override
        public void adClicked(String screenId) {
            ExampleActivity.this.adClicked(screenId);
        }
    };
    // In-game ads, privacy and settings, reports, clear cache
    public void fetchIga(String screenId) {
        // The in-game delegate is replaced on every fetch, so only the latest fetch's delegate
        // prints.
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
        // The restriction flag is read after the consent is handed over. The "restrict" job sets
        // applicable true and given false.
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
