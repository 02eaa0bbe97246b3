package com.ellevex.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.iab.omid.library.pokkt.adsession.AdSession;
import com.moat.analytics.mobile.pokk.MoatFactory;
import com.moat.analytics.mobile.pokk.ReactiveVideoTracker;
import com.tellalin.sdk.AdConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ad.analytics.AdManager;
import ad.html.AdAssetLoader;
import ad.progress.GestureManager;
import ad.util.AdRequestUtils;
import ad.util.ApiConfig;
import app.model.PreferenceStore;
import ads.om.OmidSessionManager;
import ads.om.VerificationVendor;
import sensor.orientation.DevicePositionTracker;

/**
 * 360 and AR ads, viewability measurement, device-position checks, gesture prompts and haptics, run from the
 * example app against the ad server stand-in as the README runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ImmersiveAdJobsTest {

    private ExampleActivity app;

    @Before
    public void startServerAndApp() throws Exception {
        // The same reset runs before setup, so singletons left by an earlier test class cannot
        // leak into this app start.
        freshSdk();
        ApiConfig.setServer(SdkJobsTest.startStandIn());
        app = ExampleLauncher.startExample();
    }

    /** Each test is a new app process: the SDK's singletons start afresh, and are left so for the next class. */
    @After
    public void freshSdk() {
        AdManager.instance = null;
        PreferenceStore.instance = null;
    }

    private void run(String screen, String... jobs) throws Exception {
        for (String job : jobs) {
            ExampleLauncher.runJob(app, job, screen, "example-app");
        }
    }

    /** Runs the jobs and answers what the launcher printed. */
    private String printed(String screen, String... jobs) throws Exception {
        // System.out is swapped for a copy and put back in finally, so a failing job never leaves
        // later tests printing into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Auto-flush is on so each println lands in the copy before it is read.
        System.setOut(new PrintStream(copy, true));
        try {
            run(screen, jobs);
        } finally {
            System.setOut(out);
        }
        return copy.toString();
    }

    /** Asserts that the events hold the given ones in this order. */
    private static void assertInOrder(List<String> events, String... expected) {
        // Each expected event must match a later index than the one before it; unlisted events may
        // come in between. Matching is by prefix, so "start" also matches "start tracking".
        int at = -1;
        for (String event : expected) {
            int next = -1;
            for (int i = at + 1; i < events.size() && next < 0; i++) {
                next = events.get(i).startsWith(event) ? i : -1;
            }
            // A missing event leaves next at -1, which is never above at, so the assertion fails
            // even for the first event.
            assertTrue(event + " after #" + at + " in " + events, next > at);
            at = next;
        }
    }

    @Test
    public void video360BuildsItsHotspotsOpensTheTappedOneAndFiresItsTrackers() throws Exception {
        String out = printed("video360", "init", "cache", "show360");
        assertTrue(out, out.contains("[example] opened: " + SdkJobsTest.startStandIn() + "landing?ad=standin-360-1&from=hotspot"));
        String requests = SdkJobsTest.requests();
        assertTrue(requests.contains("GET /creatives/icon.png"));
        assertTrue(requests.contains("ad=standin-360-1") && requests.contains("GET /t/click") && requests.contains("GET /t/complete"));
        assertTrue(app.output.toString(), app.output.indexOf("adClosed(video360, true)") >= 0);
        // The request's 360 macro tells the VR library is there.
        assertTrue(AdRequestUtils.fillScreenMacros(RuntimeEnvironment.getApplication(), "?vr=[SDK_360_SUPPORTED]",
                new AdConfig("video360")).contains("vr=true"));
    }

    @Test
    public void arAdShowsInTheViewerAndClosed_orFailsToShowBelowApi24() throws Exception {
        run("ar", "init", "cache", "showar");
        assertTrue(app.output.toString(), app.output.indexOf("adDisplayedResult(ar, true, )") >= 0);
        assertTrue(app.output.indexOf("adClosed(ar, false)") >= 0);
        // Cleared so the check below reads only the second show's lines.
        app.output.setLength(0);
        // The first ad was shown and closed, so a new one is cached before the failing show.
        run("ar", "cache");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            run("ar", "showar");
        } finally {
            // Put back even if the show throws, so later tests do not run at API 23.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertTrue(app.output.toString(), app.output.indexOf("adDisplayedResult(ar, false, android api level 24+") >= 0);
    }

    @Test
    public void aVideoAdsViewabilitySessionsRecordItsEventsInOrder() throws Exception {
        run("om_video", "init", "cache", "showplay");
        // The last session is the one this show opened.
        List<AdSession> sessions = AdSession.getSessions();
        List<String> omid = sessions.get(sessions.size() - 1).getEvents();
        // "media start, duration 6.0" is matched by prefix. The pause and resume must fall between
        // the midpoint and the third quartile.
        assertInOrder(omid, "created: VIDEO", "ad view VideoPlayerView", "friendly obstruction", "start", "loaded",
                "impression", "media start, duration 6.0", "first quartile", "midpoint", "pause", "resume",
                "third quartile", "complete", "finish");
        List<Object> moat = MoatFactory.getSessions();
        assertInOrder(((ReactiveVideoTracker) moat.get(moat.size() - 1)).getEvents(), "created", "start tracking",
                "AD_EVT_START(0)", "AD_EVT_FIRST_QUARTILE", "AD_EVT_PAUSED", "AD_EVT_PLAYING", "AD_EVT_COMPLETE", "finish");
    }

    @Test
    public void aSkippedVideoAdsSessionRecordsTheSkip() throws Exception {
        run("om_video", "init", "cache", "showskip");
        List<AdSession> sessions = AdSession.getSessions();
        assertInOrder(sessions.get(sessions.size() - 1).getEvents(), "start", "impression", "pause", "resume", "skipped", "finish");
    }

    @Test
    public void twoVideoSessionsAtOnceEachSendTheirOwnQuartile() throws Exception {
        String omJs = AdAssetLoader.omJs;
        AdAssetLoader.omJs = "var omid;";
        try {
            List<VerificationVendor> vendors = Collections.singletonList(new VerificationVendor(new JSONObject(
                    "{\"apiFramework\":\"omid\",\"vendorKey\":\"v\",\"javascriptResourceUrl\":\"http://127.0.0.1/omsdk.js\"}")));
            OmidSessionManager first = new OmidSessionManager(), second = new OmidSessionManager();
            // Both sessions are set up and then each fires its quartile. The check on the second
            // shows its quartile reaches its own session.
            for (OmidSessionManager manager : new OmidSessionManager[]{first, second}) {
                manager.enabled = true;
                manager.setUpNativeVideo(new View(RuntimeEnvironment.getApplication()), vendors, null);
                manager.trackPlaybackProgress("firstQuartile", null);
            }
            assertTrue(second.adSession.getEvents().toString(), second.adSession.getEvents().contains("first quartile"));
        } finally {
            AdAssetLoader.omJs = omJs;
        }
    }

    @Test
    public void anHtmlAdGetsAnHtmlSessionWithItsObstructions() throws Exception {
        run("om_html", "init", "cache", "showplay");
        List<AdSession> sessions = AdSession.getSessions();
        assertInOrder(sessions.get(sessions.size() - 1).getEvents(), "created: HTML_DISPLAY", "ad view BaseWebView",
                "friendly obstruction", "start", "loaded", "impression", "finish");
    }

    @Test
    public void puttingTheDeviceDownPausesAndRaisingItResumes_markedOnTheCloseTracker() throws Exception {
        run("device", "accelerometer", "init", "cache", "showdevice");
        assertTrue(SdkJobsTest.requests(), SdkJobsTest.requests().contains("ad=standin-om-1&status=0,1,"));
        assertTrue(app.output.indexOf("adClosed(device, true)") >= 0);
        // The ad's end takes the presenter off the device-position check.
        assertNull(((DevicePositionTracker) DevicePositionTracker.activeInstance).listener);
    }

    @Test
    public void aGesturePromptFiresTheSuccessTrackerAndPlaybackGoesOn() throws Exception {
        run("gesture", "init", "cache", "showgesture");
        assertTrue(SdkJobsTest.requests().contains("GET /t/gesture_success"));
        assertTrue(app.output.indexOf("adClosed(gesture, true)") >= 0);
    }

    @Test
    public void aWrongGestureFiresTheFailureTracker() throws Exception {
        // Set only for this run and cleared even on failure, so other gesture tests are not
        // affected.
        System.setProperty("gesture", "box");
        try {
            run("gesture", "init", "cache", "showgesture");
        } finally {
            System.clearProperty("gesture");
        }
        assertTrue(SdkJobsTest.requests().contains("GET /t/gesture_failure"));
        assertTrue(app.output.indexOf("adClosed(gesture, true)") >= 0);
    }

    @Test
    public void aGestureIsScoredOnce_aLaterWindowTimesOnlyItself_andEachPromptsWebViewIsDestroyed() throws Exception {
        GestureManager gestures = new GestureManager();
        gestures.setParentView(new FrameLayout(RuntimeEnvironment.getApplication()));
        List<String> heard = new ArrayList<>();
        gestures.setListener(new GestureManager.GestureListener() {
            public void onReady() { }
            public void onListening() { }
            public void onReset() { heard.add("reset"); }
            public void onCorrect(String gesture) { heard.add("correct " + gesture); }
            public void onWrong(String gesture) { heard.add("wrong " + gesture); }
            public void onError(String error) { }
        });
        // Keys are start times in ms; "atp" names the gesture expected in that window.
        gestures.pendingGestures = gestures.parseGestures(new JSONObject(
                "{\"1000\":{\"atp\":\"right\"},\"3000\":{\"atp\":\"right\"},\"5000\":{\"atp\":\"box\"},"
                + "\"20000\":{\"atp\":\"right\"},\"30000\":{\"atp\":\"box\"}}"));
        gestures.completedGestures = new java.util.Hashtable<>();
        // A gesture drawn while the scored one's result shows is not scored again.
        gestures.startGesture(1000);
        GestureManager.GestureTask right = gestures.activeGesture;
        gestures.handleResult(1);
        // A second result while the first is showing is ignored: the task keeps result 1 and only
        // one "correct" is heard.
        gestures.handleResult(0);
        assertEquals(1, right.result);
        assertEquals("[correct right]", heard.toString());
        // 1100 ms lets the first result's display end before the next window starts.
        idle(1100);
        // The second window's gesture is timed by its own timer only.
        heard.clear();
        gestures.startGesture(3000);
        idle(2000);
        gestures.startGesture(5000);
        // 4100 ms after the 5000 window starts, nothing has fired. By 8100 ms its own timeout
        // scores it wrong and resets.
        idle(4100);
        assertEquals("[]", heard.toString());
        idle(4000);
        assertEquals("[wrong box, reset]", heard.toString());
        // Each prompt's web view is destroyed when it ends.
        for (long at : new long[]{20000, 30000}) {
            gestures.startGesture(at);
            // The view is kept before the result, because the check needs this prompt's view after
            // it ends.
            WebView page = gestures.webView;
            gestures.handleResult(1);
            idle(1100);
            assertTrue(shadowOf(page).wasDestroyCalled());
        }
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void hapticPatternsDriveTheVibratorInStepAndStopWithTheVideo() throws Exception {
        String out = printed("haptic", "init", "cache", "showhaptic");
        assertTrue(out, out.contains("ms: [100, 50, 100]"));
        assertTrue(out, out.contains("ms: [250]"));
        assertTrue(out, out.contains("[example] vibrator on after the video: false"));
    }
}
