package com.ellevex.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.tellalin.sdk.pokktnativead.TellalinNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdViewBinder;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

import ad.analytics.AdManager;
import ad.util.ApiConfig;
import nativeads.NativeAdCallback;
import nativeads.NativeAdMediaLayout;
import app.banner.BannerPresenter;

/**
 * Banner and native ads, run from the example app against the ad server stand-in as the README runs them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerNativeJobsTest {

    private ExampleActivity app;
    private int mark;

    @Before
    public void startServerAndApp() throws Exception {
        // Points the SDK at the local ad server before the app starts.
        ApiConfig.setServer(SdkJobsTest.startStandIn());
        app = ExampleLauncher.startExample();
        run("init", "");
        // Marks the log's length after init, so requests() returns only what came after.
        mark = SdkJobsTest.requests().length();
    }

    @After
    public void destroyAds() {
        // as an app does when its screen goes, so no banner unit or native slot outlives the test
        if (app.banner != null) {
            app.destroyBanner();
        }
        if (app.nativeAd != null) {
            app.nativeAd.destroy();
        }
    }

    /** The requests the stand-in got during this test. */
    private String requests() throws Exception {
        return SdkJobsTest.requests().substring(mark);
    }

    private void run(String job, String screen) throws Exception {
        ExampleLauncher.runJob(app, job, screen, "example-app");
    }

    private String out() {
        return app.output.toString();
    }

    @Test
    public void bannerPutsTheMraidViewIntoTheAppsContainer() throws Exception {
        run("banner", "banner");
        assertTrue(out(), out().contains("adDisplayedResult(banner, true, )"));
        // The MRAID view must be the container's first child.
        assertTrue(app.banner.getChildAt(0) instanceof TellalinMRAIDViewLayout);
        assertTrue(requests().contains("query: screenId=banner&"));
    }

    @Test
    public void bannerWithNoFillReportsTheFailure() throws Exception {
        run("banner", "no-banner-here");
        assertTrue(out(), out().contains("adDisplayedResult(no-banner-here, false, Banner Load Failed !"));
    }

    @Test
    public void aHiddenContainerGetsNoBanner() throws Exception {
        // The app brings its own 320 by 50 container and hides it before asking for a banner.
        app.banner = new com.tellalin.sdk.banners.TellalinBannerView(app);
        app.addContentView(app.banner, new android.widget.FrameLayout.LayoutParams(320, 50));
        app.banner.setVisibility(View.INVISIBLE);
        run("banner", "banner");
        assertTrue(out(), out().contains("adDisplayedResult(banner, false, container is not visible on screen for banner"));
        // A hidden container fails before any request reaches the server.
        assertFalse(requests().contains("query: screenId=banner&"));
    }

    @Test
    public void aFailedBannerPageIsReportedOnce_andAnUntaggedViewIsNoClick() throws Exception {
        run("banner", "banner");
        BannerPresenter presenter = AdManager.getInstance().bannerManager.bannerUnits.get("banner").presenters.get(app.banner);
        // A bare view carries no tag, so tapping it must not count as a click.
        presenter.onViewClicked(new View(app));
        assertFalse(out().contains("adClicked(banner)"));
        // the page fails after the app has emptied its container
        app.banner.removeAllViews();
        presenter.onLoadFailed("net::ERR_FAILED");
        // There must be exactly one failure report, even though the container was already empty.
        assertEquals(out(), 1, ExampleLauncher.count(out(), "adDisplayedResult(banner, false"));
    }

    @Test
    public void bannerClosedByItsPageLoadsTheNextAtOnce() throws Exception {
        run("banner", "banner");
        // The page's close call must start a second load within 3 seconds of idling.
        ExampleLauncher.pageCalls(app.banner, "mraid://close");
        ExampleLauncher.idle(3000);
        assertEquals(2, ExampleLauncher.count(requests(), "query: screenId=banner&"));
    }

    @Test
    public void bannerRefreshesAfterTheResponsesInterval_notBefore() throws Exception {
        run("banner", "banner");
        // Twenty seconds of main-looper time on their own bring no second request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        ExampleLauncher.idle(500);
        assertEquals(1, ExampleLauncher.count(requests(), "query: screenId=banner&"));
        // The refresh job then gives the second banner and the second request.
        run("banner-refresh", "banner");
        assertTrue(out(), out().contains("banners shown: 2"));
        assertEquals(2, ExampleLauncher.count(requests(), "query: screenId=banner&"));
    }

    @Test
    public void bannerTapOpensTheClickUrlAndCallsAdClicked() throws Exception {
        run("banner", "banner");
        run("banner-click", "banner");
        assertTrue(out(), out().contains("adClicked(banner)"));
        assertTrue(out(), out().contains("opened: android.intent.action.VIEW " + ApiConfig.apiHost + "landing?ad=banner"));
    }

    @Test
    public void bannerExpandCollapseResizeReachTheDelegate() throws Exception {
        run("banner", "banner");
        run("banner-expand", "banner");
        // The four delegate calls must come in exactly this order.
        assertTrue(out(), out().contains("bannerExpanded(banner)\nbannerCollapsed(banner)\nbannerResized(banner)\nbannerCollapsed(banner)\n"));
        // resized and then expanded, the banner is back to default at its one close and blocks no refresh
        ExampleLauncher.pageCalls(app.banner, "mraid://resize");
        ExampleLauncher.pageCalls(app.banner, "mraid://expand");
        ExampleLauncher.pageCalls(app.banner, "mraid://close");
        assertEquals(0, AdManager.getInstance().bannerManager.bannerUnits.get("banner").expandedCount);
    }

    @Test
    public void bannerInfoButtonOpensTheFeedbackForm() throws Exception {
        // the SDK starts again on a device whose Play services give an advertising id
        System.setProperty("advertisingId", "test-ad-id");
        // Cleared so the init below starts from no networks, with the property already set.
        AdManager.getInstance().adNetworks = null;
        try {
            run("init", "");
            run("banner", "banner");
            run("banner-info", "banner");
        } finally {
            // Cleared in finally so no later test sees an advertising id.
            System.clearProperty("advertisingId");
        }
        assertTrue(out(), out().contains("feedback form shown: true " + ApiConfig.apiHost + "assets/feedback.html"));
    }

    @Test
    public void permissionResultReachesTheBannersWebView() throws Exception {
        run("banner", "banner");
        run("banner-permission", "banner");
        assertTrue(out(), out().contains("permissions requested: [android.permission.ACCESS_FINE_LOCATION]"));
        assertTrue(out(), out().contains("geolocation(http://ad.example, true, false)"));
    }

    @Test
    public void destroyBannerRemovesItAndStopsTheRefresh() throws Exception {
        run("banner", "banner");
        run("banner-destroy", "banner");
        assertTrue(out(), out().contains("banner views left: 0, loads after destroy: 0"));
        assertEquals(1, ExampleLauncher.count(requests(), "query: screenId=banner&"));
    }

    @Test
    public void nativeRequestPostsTheOpenRtbBodyAndGivesTheResponsesAssets_orFails() throws Exception {
        run("native", "native");
        assertTrue(out(), out().contains("adReady(native, title=Stand-in native ad, description=A plain placeholder offer., icon="
                + ApiConfig.apiHost + "creatives/icon.png, image=" + ApiConfig.apiHost + "creatives/image.png, rating=4.5, cta=Open, click="
                + ApiConfig.apiHost + "landing?ad=standin-native-1, video=true)"));
        // The request is a POST whose query starts with screenId=native&.
        assertTrue(requests().contains("POST /ad\nquery: screenId=native&"));
        // The body opens with the native object at version 1.2.
        assertTrue(requests().contains("body: {\"native\":{\"ver\":\"1.2\""));
        run("native", "no-native-here");
        // A screen with no native fill reports adFailed.
        assertTrue(out(), out().contains("adFailed(no-native-here, "));
    }

    @Test
    public void binderFillsTheAppsLayoutWithTheAd() throws Exception {
        run("native", "native");
        run("native-bind", "native");
        assertEquals("Stand-in native ad", ((TextView) app.nativeView.getChildAt(0)).getText().toString());
        assertEquals("A plain placeholder offer.", ((TextView) app.nativeView.getChildAt(1)).getText().toString());
        assertTrue(((ImageView) app.nativeView.getChildAt(2)).getDrawable() != null);
        assertEquals(4.5f, ((RatingBar) app.nativeView.getChildAt(3)).getRating(), 0.01f);
        assertEquals("Open", ((Button) app.nativeView.getChildAt(5)).getText().toString());
        // The bind job leaves a screenshot of the bound view at this path.
        assertTrue(new java.io.File("target/screens/native-native.png").isFile());
    }

    @Test
    public void impressionAndClickFireTheTrackersAndOpenTheClickUrl() throws Exception {
        run("native", "native_noicon");
        run("native-bind", "native_noicon");
        run("native-track", "native_noicon");
        // Each tracker is a GET that carries the ad id as its query.
        assertTrue(requests().contains("GET /t/native_impression\nquery: ad=standin-native-noicon-1"));
        assertTrue(requests().contains("GET /t/native_click\nquery: ad=standin-native-noicon-1"));
        assertTrue(out(), out().contains("opened: android.intent.action.VIEW " + ApiConfig.apiHost + "landing?ad=standin-native-noicon-1"));
    }

    @Test
    public void nativeVideoPlaysOffersReplayClicksThroughAndCloses() throws Exception {
        run("native", "native_video");
        run("native-bind", "native_video");
        run("toggle", "native_video");
        // Both states must appear: one tap pauses and the other plays again.
        assertTrue(out(), out().contains("play button tapped, playing: false\n") && out().contains("play button tapped, playing: true\n"));
        run("native-video", "native_video");
        assertTrue(out(), out().contains("replay button shown"));
        assertTrue(requests().contains("GET /t/start\nquery: ad=standin-native-vast-1"));
        assertTrue(requests().contains("GET /t/replay\nquery: ad=standin-native-vast-1"));
        assertTrue(out(), out().contains("opened: android.intent.action.VIEW " + ApiConfig.apiHost + "landing?ad=standin-native-vast-1"));
        assertTrue(out(), out().contains("adClosed(native_video, true)"));
    }

    @Test
    public void binderWaitingForTheAdToShowRecordsItsImpressionOnce_andStopsListening() throws Exception {
        run("native", "native_noicon");
        // An array, so the anonymous subclass can count calls.
        int[] impressions = {0};
        // Same campaign, config and network info as the app's ad, but impressions are counted.
        TellalinNativeAd ad = new TellalinNativeAd(app.nativeAd.adCampaign, app.nativeAd.adConfig, app.nativeAd.adNetworkInfo) {
            @Override
            public void recordImpression() {
                impressions[0]++;
                super.recordImpression();
            }
        };
        TextView root = new TextView(app);
        // populated before the app puts the view on screen
        new TellalinNativeAdViewBinder.ViewIdResolver(root).build().populateView(ad);
        // The view goes on screen only after populateView, so the binder has to wait for it.
        app.addContentView(root, new ViewGroup.LayoutParams(-1, 200));
        ExampleLauncher.idle(100);
        scrollWindow();
        scrollWindow();
        // Two scrolls while visible must still give one impression.
        assertEquals(1, impressions[0]);
        // Destroyed so its listeners end with the test.
        ad.destroy();
    }

    @Test
    public void mediaLayoutHearsTheWindowsScrollsOnlyWhileAttached() throws Exception {
        int[] checks = {0};
        NativeAdMediaLayout layout = new NativeAdMediaLayout(app);
        layout.setNativeAdCallback(new NativeAdCallback() {
            @Override
            public void onViewVisibilityChanged() {
                checks[0]++;
            }

            @Override
            public void onAdDestroyed() {
            }
        });
        FrameLayout parent = new FrameLayout(app);
        app.addContentView(parent, new ViewGroup.LayoutParams(-1, -1));
        parent.addView(layout);
        scrollWindow();
        parent.removeView(layout);
        // Detached, this scroll must not reach the layout.
        scrollWindow();
        assertEquals(1, checks[0]);
        parent.addView(layout);
        // Attached again, the layout hears scrolls once more.
        scrollWindow();
        assertEquals(2, checks[0]);
    }

    /** The user scrolls the app's page: Android tells the window's scroll listeners. */
    private void scrollWindow() {
        // Called through ReflectionHelpers on the decor view's observer, which notifies every
        // scroll listener in the window.
        ReflectionHelpers.callInstanceMethod(app.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    @Test
    public void nativeWithoutIconStillRendersItsImage() throws Exception {
        run("native", "native_noicon");
        run("native-bind", "native_noicon");
        assertTrue(out(), out().contains("adReady(native_noicon, title=Stand-in native ad, no icon, description=A plain placeholder offer., icon=null"));
        assertEquals("Stand-in native ad, no icon", ((TextView) app.nativeView.getChildAt(0)).getText().toString());
        // Without an icon, the image is still fetched from the server.
        assertTrue(requests().contains("GET /creatives/image.png"));
        // no video ad: the bid price and floor are the defaults
        assertEquals(0.0, app.nativeAd.adCampaign.getBidPrice() + app.nativeAd.adCampaign.getBidFloor(), 0.0);
    }
}
