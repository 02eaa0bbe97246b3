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

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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
import adcache.AdCacheManager;
import admob.adapter.AdMobBannerAdapter;
import admob.adapter.AdMobBaseAdapter;
import app.banner.BannerUnit;
import app.shake.ResultCallback;
import com.tellalin.sdk.adnetworks.AdNetwork;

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
        // An empty app id makes the next start take its mediation config afresh.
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
        // When the line is absent, indexOf gives -1 and max turns it into 0, so the whole output
        // is returned and the assertion message shows it.
        return out().substring(Math.max(0, out().indexOf(from)));
    }

    @Test
    public void moPubFullScreenAdsLoadAfterTheSdkStartsAndShow_orEndInTheConfigurationError() throws Exception {
        // With an empty app id the SDK cannot start, and the load ends in the configuration error.
        ExampleLauncher.runJob(app, "mopub-rewarded", "mediation_rewarded", "");
        assertTrue(out(), out().contains("mopub onAdLoadFailed(ADAPTER_CONFIGURATION_ERROR)"));
        ExampleLauncher.runJob(app, "mopub-rewarded", "mediation_rewarded", "example-app");
        assertTrue(out(), linesFrom("mopub onAdLoaded()").startsWith("mopub onAdLoaded()\nmopub onAdShown()\n"
                + "mopub onAdComplete(MoPubReward{coins, 5})\nmopub onAdDismissed()"));
        assertTrue(requests().contains("GET /t/gratification"));
        ExampleLauncher.runJob(app, "mopub-interstitial", "video", "example-app");
        // A second "onAdDismissed" after the rewarded one shows the interstitial was dismissed
        // too.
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
        // The log puts each request's query on the line after it, so this pins the impression to
        // the no-icon ad.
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
        // Starting with the admob-app id makes the SDK fetch the AdMob network config, which is
        // checked at the end.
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

    /** A mediated network that keeps each caching callback in answers and has an ad while its name is in ads. */
    private static AdNetwork network(String name, double vc, long timeoutMillis, List<ResultCallback<Double, String>> answers, Set<String> ads) {
        // Any method not listed answers null. That suits void and object returns, but a primitive
        // return left to the default would throw.
        AdNetworkInfo info = new AdNetworkInfo(name, "SDK", "3", "");
        // The network's cache time is used as its caching timeout: slow gets 1 ms and times out at
        // once, next gets 60000 ms and does not time out during the test.
        info.setCacheTime(timeoutMillis);
        return (AdNetwork) Proxy.newProxyInstance(AdNetwork.class.getClassLoader(), new Class<?>[]{AdNetwork.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isInitialised": case "supportsAdConfig": return true;
                case "getAdNetworkInfo": return info;
                case "getAdVC": return vc;
                case "isAdCached": return ads.contains(name);
                // Closing the ad drops the network's name, so isAdCached turns false afterwards.
                case "adClosed": ads.remove(name); return null;
                // The callback is the second argument; it is kept so the test can answer it later,
                // at a time of its choosing.
                case "cacheAd": answers.add((ResultCallback<Double, String>) args[1]); return null;
                default: return null;
            }
        });
    }

    @Test
    public void lateAnswersAndAvailabilityChecksLeaveTheNextNetworksCachingAndAdAlone() throws Exception {
        AdConfig config = new AdConfig("late");
        // The example activity is registered as this config's delegate, so caching results are
        // printed to its output.
        AdManager.getInstance().getDelegateHelperField().delegatesMap.put(config, app);
        // Concurrent collections, because the manager may add callbacks from its own thread while
        // this thread polls.
        List<ResultCallback<Double, String>> answers = new CopyOnWriteArrayList<>();
        Set<String> ads = ConcurrentHashMap.newKeySet();
        List<AdNetwork> networks = Arrays.asList(network("slow", 1, 1, answers, ads), network("next", 2, 60000, answers, ads));
        AdCacheManager manager = new AdCacheManager();
        int printed = out().length();
        manager.cacheAd(config, networks);
        // Polls for up to 200 × 10 ms = 2 s for both networks to have been asked.
        for (int i = 0; i < 200 && answers.size() < 2; i++) Thread.sleep(10); // slow times out, next is asked
        answers.get(0).onSuccess(1.0); // slow answers after its timeout
        answers.get(0).onFailure("late");
        assertFalse(manager.isAdCached(config, networks)); // next is still caching
        // Neither late answer printed a result.
        assertEquals("", out().substring(printed));
        ads.add("next");
        answers.get(1).onSuccess(2.0);
        assertEquals("adCachingResult(late, true, 2.0, )\n", out().substring(printed));
        assertTrue(manager.isAdCached(config, networks)); // slow has none, next keeps its ad
    }

    @Test
    public void googleNativeAdapterLoadsAnAdWithoutAnIcon_andAskedAgainRequestsOnlyTheNewScreens() throws Exception {
        ExampleLauncher.runJob(app, "gma-native", "native_noicon", "example-app");
        assertTrue(out(), out().contains("gma onAdLoaded(TellalinCustomNativeMapper: Stand-in native ad, no icon, "));
        ExampleLauncher.HostListener listener = new ExampleLauncher.HostListener(app, "gma");
        TellalinCustomNative adapter = new TellalinCustomNative();
        // The request only supplies the ad options, with video options set to true.
        NativeMediationAdRequest request = () -> new NativeAdOptions(new VideoOptions(true));
        int from = out().length();
        // A screen with no native ad makes the first request fail before the second is made.
        adapter.requestNativeAd(app, listener, ExampleLauncher.gmaParameter("no-native-here", "example-app").getString("parameter"), request, new Bundle());
        ExampleLauncher.waitFor(() -> out().indexOf("gma onAdFailedToLoad", from) >= 0, 30000);
        // Requests made after this mark belong to the second load only.
        int mark = requests().length();
        adapter.requestNativeAd(app, listener, ExampleLauncher.gmaParameter("native", "example-app").getString("parameter"), request, new Bundle());
        ExampleLauncher.waitFor(() -> listener.mapper != null, 30000);
        assertTrue(out(), listener.mapper != null);
        // The failed screen is not asked for again alongside the new one.
        assertFalse(requests().substring(mark), requests().substring(mark).contains("screenId=no-native-here"));
    }

    @Test
    public void googleRewardedAdapterLoadedBeforeTheSdkStartsAnswersOnce_andAShowFailureEndsTheShownAd() throws Exception {
        ExampleLauncher.HostListener listener = new ExampleLauncher.HostListener(app, "gma");
        TellalinRewardedVideoAdapter adapter = new TellalinRewardedVideoAdapter();
        // The SDK has not been started by a job here; loading must start it and answer exactly
        // once.
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(app, ExampleLauncher.gmaParameter("mediation_rewarded", "example-app")), listener);
        ExampleLauncher.waitFor(() -> out().contains("gma onSuccess") || out().contains("gma onFailure"), 30000);
        assertEquals("gma onSuccess(TellalinRewardedVideoAdapter)\n", linesFrom("gma "));
        // the SDK is no longer started when the host shows the ad
        AdManager.instance = null;
        adapter.showAd(app);
        // The failed show reports the ad as closed, after the single load answer.
        assertEquals("gma onSuccess(TellalinRewardedVideoAdapter)\ngma onAdClosed()\n", linesFrom("gma "));
    }

    @Test
    public void adMobBannerAnswersEachLoadOnItsOwnCallback_andFailsWithNoContainer() throws Exception {
        AdMobBannerAdapter adapter = new AdMobBannerAdapter(new AdNetworkInfo("AdMob", "SDK", "3", "{}"), "");
        BannerUnit unit = new BannerUnit(ExampleActivity.adConfig("b", AdFormat.BANNER, false), null);
        List<String> results = new ArrayList<>();
        // The unit has no containers yet, so the load fails with "No banner container".
        adapter.cacheBanner(ExampleActivity.adConfig("b", AdFormat.BANNER, false), unit, resultsInto(results, "no container"), app);
        // 100 ms lets posted callbacks run before the results are read.
        ExampleLauncher.idle(100);
        assertEquals(Arrays.asList("no container: No banner container"), results);
        results.clear();
        unit.containers.add(new TellalinBannerView(app));
        // a load times out, and the banner is asked again before the stale no-fill answer arrives
        adapter.cacheBanner(ExampleActivity.adConfig("b_nofill", AdFormat.BANNER, false), unit, resultsInto(results, "first"), app);
        // After the timeout, the no-fill answer for b_nofill is stale and must not reach either
        // callback.
        adapter.onFetchTimeout();
        adapter.cacheBanner(ExampleActivity.adConfig("b2", AdFormat.BANNER, false), unit, resultsInto(results, "second"), app);
        ExampleLauncher.idle(100);
        assertEquals(Arrays.asList("second: success"), results);
        // a load is pending while a cached banner is asked for
        adapter.cacheBanner(ExampleActivity.adConfig("b3", AdFormat.BANNER, false), unit, resultsInto(results, "third"), app);
        // The cached b2 answers at once, ahead of the still-pending b3.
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
        // Both details are needed: with only the key, the check fails even with an activity.
        assertFalse(MoPubWrapper.checkParameters(app, extras));
        extras.put("TELLALIN_APP_ID", "id");
        // With both details, a non-activity context still fails.
        assertFalse(MoPubWrapper.checkParameters(application, extras));
        assertTrue(MoPubWrapper.checkParameters(app, extras));
    }

    @Test
    public void adMobUnitIdComesFromTheScreenMappingByFormat_elseTheScreenId() {
        // Mapping values are JSON strings inside the JSON. They are keyed by network and format,
        // each holding the network's screen id.
        AdNetworkInfo info = new AdNetworkInfo("AdMob", "SDK", "3", "{\"screens_mapping_data\": {"
                + "\"AdMob_Rewarded_Video\": \"{\\\"network_screen\\\": \\\"r\\\"}\", \"AdMob_Banner\": \"{\\\"network_screen\\\": \\\"b\\\"}\"}}");
        AdMobBaseAdapter adapter = new AdMobBaseAdapter();
        adapter.networkInfo = info;
        assertEquals("r", adapter.resolveScreenId(ExampleActivity.adConfig("s", AdFormat.VIDEO, true)));
        // A non-rewarded video has no mapping here, so the screen's own id is used.
        assertEquals("s", adapter.resolveScreenId(ExampleActivity.adConfig("s", AdFormat.VIDEO, false)));
        assertEquals("b", adapter.resolveScreenId(ExampleActivity.adConfig("s", AdFormat.BANNER, false)));
        // A config built from a name alone falls back to the screen id.
        assertEquals("s", adapter.resolveScreenId(new AdConfig("s")));
    }
}
