package com.ellevex.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.mopub.mobileads.MoPubWrapper;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.wrapper.thirdparty.AdMob.TellalinCustomNative;
import com.tellalin.wrapper.thirdparty.AdMob.TellalinRewardedVideoAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.util.ApiConfig;
import ad.model.AdCampaign;
import admob.adapter.AdMobBannerAdapter;
import admob.adapter.AdMobBaseAdapter;
import app.banner.BannerUnit;
import app.shake.ResultCallback;

/**
 * Mediation: the MoPub and Google Mobile Ads adapters called by their hosts, and AdMob as a network inside the SDK,
 * run from the example against the ad server stand-in as the README runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationJobsTest {

    private ExampleActivity app;
    private int requestsBefore;

    @Before
    public void startServerAndApp() throws Exception {
        ApiConfig.setServer(SdkJobsTest.startStandIn());
        // Each test starts the SDK afresh, with its own app id (and so its own mediation config).
        AdManager.instance = null;
        MoPubWrapper.appId = "";
        app = ExampleLauncher.startExample();
        requestsBefore = SdkJobsTest.requests().length();
    }

    @After
    public void leaveNoMediationConfigToOtherTests() {
        AdManager.instance = null;
    }

    /** The requests the stand-in got during this test. */
    private String requests() throws Exception {
        return SdkJobsTest.requests().substring(requestsBefore);
    }

    private String out() {
        return app.output.toString();
    }

    /** What the example printed from the first line starting with "from". */
    private String linesFrom(String from) {
        return out().substring(Math.max(0, out().indexOf(from)));
    }

    @Test
    public void moPubFullScreenAdsLoadAfterTheSdkStartsAndShow_orEndInTheConfigurationError() throws Exception {
        ExampleLauncher.runJob(app, "mopub-rewarded", "mediation_rewarded", "");
        assertTrue(out(), out().contains("mopub onAdLoadFailed(ADAPTER_CONFIGURATION_ERROR)"));
        ExampleLauncher.runJob(app, "mopub-rewarded", "mediation_rewarded", "example-app");
        assertTrue(out(), linesFrom("mopub onAdLoaded()").startsWith("mopub onAdLoaded()\nmopub onAdShown()\n"
                + "mopub onAdComplete(MoPubReward{coins, 5})\nmopub onAdDismissed()"));
        assertTrue(requests().contains("GET /t/gratification"));
        ExampleLauncher.runJob(app, "mopub-interstitial", "video", "example-app");
        assertTrue(out(), out().indexOf("mopub onAdDismissed()") < out().lastIndexOf("mopub onAdDismissed()"));
    }

    @Test
    public void moPubBannerLoadsItsView() throws Exception {
        ExampleLauncher.runJob(app, "mopub-banner", "admob_banner", "admob-app");
        assertTrue(out(), out().contains("mopub onAdLoaded()\nmopub getAdView: com.tellalin.sdk.banners.TellalinBannerView"));
    }

    @Test
    public void moPubNativeAdCarriesTheResponseFieldsAndReportsItsImpressionAndClick() throws Exception {
        ExampleLauncher.runJob(app, "mopub-native", "native", "example-app");
        assertTrue(out(), out().contains("mopub onNativeAdLoaded(TellalinMoPubStaticNativeAd)\nmopub native: Stand-in native ad, "
                + "A plain placeholder offer., Open, " + SdkJobsTest.startStandIn() + "creatives/image.png"));
        assertTrue(requests().contains("GET /t/native_impression"));
        assertTrue(requests().contains("GET /t/native_click"));
        // an ad without an icon
        ExampleLauncher.runJob(app, "mopub-native", "native_noicon", "example-app");
        assertTrue(out(), out().contains("mopub native: Stand-in native ad, no icon, A plain placeholder offer., Open, "
                + SdkJobsTest.startStandIn() + "creatives/image.png"));
        assertTrue(requests().contains("GET /t/native_impression\nquery: ad=standin-native-noicon-1"));
        assertTrue(requests().contains("GET /t/native_click\nquery: ad=standin-native-noicon-1"));
    }

    @Test
    public void googleNativeAdapterHandsTheMapperToTheHostAndItsClickReachesTheAd() throws Exception {
        ExampleLauncher.runJob(app, "gma-native", "native", "example-app");
        assertTrue(out(), out().contains("gma onAdLoaded(TellalinCustomNativeMapper: Stand-in native ad, A plain placeholder offer., Open)"));
        assertTrue(requests().contains("GET /t/native_click"));
    }

    @Test
    public void googleRewardedAdapterInitialisesLoadsAndShowsWithTheCallbacksInOrder() throws Exception {
        ExampleLauncher.runJob(app, "gma-rewarded", "mediation_rewarded", "example-app");
        assertTrue(out(), out().contains("gma onInitializationSucceeded()\ngma onSuccess(TellalinRewardedVideoAdapter)\n"));
        assertTrue(out(), linesFrom("gma onAdOpened()").startsWith("gma onAdOpened()\ngma onVideoStart()\n"
                + "gma reportAdImpression()\ngma onUserEarnedReward(coins, 5)\ngma onVideoComplete()\ngma onAdClosed()"));
    }

    @Test
    public void adMobInsideTheSdkCachesShowsAndRewards_andLoadsABanner() throws Exception {
        ExampleLauncher.runJob(app, "init", "", "admob-app");
        ExampleLauncher.runJob(app, "admob-rewarded", "admob_rewarded", "admob-app");
        assertTrue(out(), linesFrom("adCachingResult(admob_rewarded").startsWith("adCachingResult(admob_rewarded, true, 5.0, )\n"
                + "adDisplayedResult(admob_rewarded, true, )\nadGratified(admob_rewarded, 1.0)\nadClosed(admob_rewarded, true)"));
        ExampleLauncher.runJob(app, "admob-interstitial", "admob_inter", "admob-app");
        assertTrue(out(), out().contains("adDisplayedResult(admob_inter, true, )\nadClosed(admob_inter, true)"));
        ExampleLauncher.runJob(app, "admob-banner", "admob_banner", "admob-app");
        assertTrue(out(), out().contains("adDisplayedResult(admob_banner, true, )"));
        assertTrue(requests().contains("-> 200 adnetworks-admob-app.json"));
    }

    @Test
    public void googleNativeAdapterLoadsAnAdWithoutAnIcon_andAskedAgainRequestsOnlyTheNewScreens() throws Exception {
        ExampleLauncher.runJob(app, "gma-native", "native_noicon", "example-app");
        assertTrue(out(), out().contains("gma onAdLoaded(TellalinCustomNativeMapper: Stand-in native ad, no icon, "));
        ExampleLauncher.HostListener listener = new ExampleLauncher.HostListener(app, "gma");
        TellalinCustomNative adapter = new TellalinCustomNative();
        NativeMediationAdRequest request = () -> new NativeAdOptions(new VideoOptions(true));
        int from = out().length();
        adapter.requestNativeAd(app, listener, ExampleLauncher.gmaParameter("no-native-here", "example-app").getString("parameter"), request, new Bundle());
        ExampleLauncher.waitFor(() -> out().indexOf("gma onAdFailedToLoad", from) >= 0, 30000);
        int mark = requests().length();
        adapter.requestNativeAd(app, listener, ExampleLauncher.gmaParameter("native", "example-app").getString("parameter"), request, new Bundle());
        ExampleLauncher.waitFor(() -> listener.mapper != null, 30000);
        assertTrue(out(), listener.mapper != null);
        assertFalse(requests().substring(mark), requests().substring(mark).contains("screenId=no-native-here"));
    }

    @Test
    public void googleRewardedAdapterLoadedBeforeTheSdkStartsAnswersOnce_andAShowFailureEndsTheShownAd() throws Exception {
        ExampleLauncher.HostListener listener = new ExampleLauncher.HostListener(app, "gma");
        TellalinRewardedVideoAdapter adapter = new TellalinRewardedVideoAdapter();
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(app, ExampleLauncher.gmaParameter("mediation_rewarded", "example-app")), listener);
        ExampleLauncher.waitFor(() -> out().contains("gma onSuccess") || out().contains("gma onFailure"), 30000);
        assertEquals("gma onSuccess(TellalinRewardedVideoAdapter)\n", linesFrom("gma "));
        // the SDK is no longer started when the host shows the ad
        AdManager.instance = null;
        adapter.showAd(app);
        assertEquals("gma onSuccess(TellalinRewardedVideoAdapter)\ngma onAdClosed()\n", linesFrom("gma "));
    }

    @Test
    public void adMobBannerAnswersEachLoadOnItsOwnCallback_andFailsWithNoContainer() throws Exception {
        AdMobBannerAdapter adapter = new AdMobBannerAdapter(new AdNetworkInfo("AdMob", "SDK", "3", "{}"), "");
        BannerUnit unit = new BannerUnit(ExampleActivity.adConfig("b", AdFormat.BANNER, false), null);
        List<String> results = new ArrayList<>();
        adapter.cacheBanner(ExampleActivity.adConfig("b", AdFormat.BANNER, false), unit, resultsInto(results, "no container"), app);
        ExampleLauncher.idle(100);
        assertEquals(Arrays.asList("no container: No banner container"), results);
        results.clear();
        unit.containers.add(new TellalinBannerView(app));
        // a load times out, and the banner is asked again before the stale no-fill answer arrives
        adapter.cacheBanner(ExampleActivity.adConfig("b_nofill", AdFormat.BANNER, false), unit, resultsInto(results, "first"), app);
        adapter.onFetchTimeout();
        adapter.cacheBanner(ExampleActivity.adConfig("b2", AdFormat.BANNER, false), unit, resultsInto(results, "second"), app);
        ExampleLauncher.idle(100);
        assertEquals(Arrays.asList("second: success"), results);
        // a load is pending while a cached banner is asked for
        adapter.cacheBanner(ExampleActivity.adConfig("b3", AdFormat.BANNER, false), unit, resultsInto(results, "third"), app);
        adapter.cacheBanner(ExampleActivity.adConfig("b2", AdFormat.BANNER, false), unit, resultsInto(results, "cached"), app);
        ExampleLauncher.idle(100);
        assertEquals(Arrays.asList("second: success", "cached: success", "third: success"), results);
    }

    private static ResultCallback<AdCampaign, String> resultsInto(List<String> results, String name) {
        return new ResultCallback<AdCampaign, String>() {
            @Override
            public void onSuccess(AdCampaign campaign) {
                results.add(name + ": success");
            }

            @Override
            public void onFailure(String reason) {
                results.add(name + ": " + reason);
            }
        };
    }

    @Test
    public void moPubParametersNeedAnActivityAndBothAppDetails() {
        Map<String, String> extras = new HashMap<>();
        extras.put("TELLALIN_SEC_KEY", "key");
        Application application = RuntimeEnvironment.getApplication();
        assertFalse(MoPubWrapper.checkParameters(app, extras));
        extras.put("TELLALIN_APP_ID", "id");
        assertFalse(MoPubWrapper.checkParameters(application, extras));
        assertTrue(MoPubWrapper.checkParameters(app, extras));
    }

    @Test
    public void adMobUnitIdComesFromTheScreenMappingByFormat_elseTheScreenId() {
        AdNetworkInfo info = new AdNetworkInfo("AdMob", "SDK", "3", "{\"screens_mapping_data\": {"
                + "\"AdMob_Rewarded_Video\": \"{\\\"network_screen\\\": \\\"r\\\"}\", \"AdMob_Banner\": \"{\\\"network_screen\\\": \\\"b\\\"}\"}}");
        AdMobBaseAdapter adapter = new AdMobBaseAdapter();
        adapter.sdkContext = info;
        assertEquals("r", adapter.resolveScreenId(ExampleActivity.adConfig("s", AdFormat.VIDEO, true)));
        assertEquals("s", adapter.resolveScreenId(ExampleActivity.adConfig("s", AdFormat.VIDEO, false)));
        assertEquals("b", adapter.resolveScreenId(ExampleActivity.adConfig("s", AdFormat.BANNER, false)));
        assertEquals("s", adapter.resolveScreenId(new AdConfig("s")));
    }
}
