package com.ellevex.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;

import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ad.analytics.AdManager;
import adcache.AdCacheManager;
import ad.analytics.AdNetworkRegistry;
import ad.fragment.VpaidFragment;
import ad.html.AdCallback;
import ad.interstitial.AdViewBase;
import ad.player.controls.WebAdView;
import ad.util.ApiConfig;
import ad.webview.WebViewChromeClient;
import app.actions.ActionHandler;
import app.command.CommandUrlParser;
import app.model.PreferenceStore;
import app.shake.ConnectivityReceiver;

/**
 * HTML ads (MRAID interstitial, VPAID, IMA, their links, feedback and permission prompts), run from the example app
 * against the ad server stand-in as the README runs them; the page's part is played by the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlAdJobsTest {

    private ExampleActivity app;

    @Before
    public void startServerAndApp() throws Exception {
        // Each test starts the SDK afresh in its new application: singletons of an earlier test hold its old one.
        AdManager.instance = null;
        AdNetworkRegistry.instance = null;
        PreferenceStore.instance = null;
        // Static like the singletons above, so it is cleared for the same reason.
        AdCacheManager.slotLocks.clear();
        ApiConfig.setServer(SdkJobsTest.startStandIn());
        app = ExampleLauncher.startExample();
    }

    /** Runs the jobs in order on the screen; answers what they printed. */
    private String run(String screen, String... jobs) throws Exception {
        // System.out is swapped for a buffer so each call returns only what its own jobs printed.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            for (String job : jobs) {
                ExampleLauncher.runJob(app, job, screen, "example-app");
            }
        } finally {
            // Restored in finally, even when a job throws.
            System.setOut(out);
        }
        // The captured text is also passed on to the real output.
        out.print(printed);
        return printed.toString();
    }

    private String urls(String screen, String urls) throws Exception {
        // The urls job reads its space-separated list from this property.
        System.setProperty("urls", urls);
        return run(screen, "urls");
    }

    @Test
    public void mraidInterstitialLoadsTheSdkScriptsShowsFrameAndClose_andTheBridgeRewardsAndCloses() throws Exception {
        String printed = run("mraid_rewarded", "init", "cache", "html-open");
        assertTrue(printed, printed.contains("MRAID script: true, OM script: true"));
        TellalinMRAIDViewLayout layout = (TellalinMRAIDViewLayout) ExampleLauncher.views(ExampleLauncher.htmlAd.getWindow()
                .getDecorView()).stream().filter(v -> v instanceof TellalinMRAIDViewLayout).findFirst().get();
        assertTrue(layout.backgroundLayout != null && layout.closeButton != null);
        run("mraid_rewarded", "gratify");
        assertTrue(app.output.toString(), app.output.indexOf("adGratified(mraid_rewarded, 5.0)") >= 0);
        assertTrue(app.output.indexOf("adClosed(mraid_rewarded, true)") >= 0);
        assertTrue(SdkJobsTest.requests().contains("GET /t/gratification"));
    }

    @Test
    public void shakeTiltHeadingLocationAndNetworkReachTheMraidPage() throws Exception {
        String printed = run("mraid", "init", "cache", "devices", "html-open", "sensors");
        // Only prefixes are given, so the numbers after them are not pinned.
        for (String event : new String[]{"fireShakeEvent()", "fireTiltEvent(20.0,10.0,9.8)", "fireHeadingEvent(-0.8",
                "{\"location\":{\"lat\":48.85", "{\"network\":"}) {
            // An event may reach the page directly or wrapped in fireChangeEvent.
            assertTrue(event, printed.contains("page got: mraidbridge." + event)
                    || printed.contains("page got: mraidbridge.fireChangeEvent(" + event));
        }
    }

    @Test
    public void vpaidPageGetsTheVastTag_bridgeStartsOmClicksAndCloses() throws Exception {
        String printed = run("vpaid", "init", "cache", "html-open");
        assertTrue(printed, printed.contains("VAST tag: true"));
        // Bridge calls are fed in order: player ready, OM wrapper ready, ad started, then a link.
        printed = urls("vpaid", "pokktbridge://vjsPlayerReady pokktbridge://omWrapperReady pokktbridge://adStarted "
                + SdkJobsTest.startStandIn() + "landing?ad=vpaid");
        assertTrue(printed, printed.contains("page got: initOMIDSession(") && printed.contains(": start"));
        assertTrue(printed.contains("started android.intent.action.VIEW " + SdkJobsTest.startStandIn() + "landing?ad=vpaid"));
        assertTrue(app.output.indexOf("adClicked(vpaid)") >= 0);
        VpaidFragment vpaid = (VpaidFragment) ((TellalinAdActivity) ExampleLauncher.htmlAd).fragment;
        // Pausing then resuming must leave resumeAd() as the last script run in the VPAID web
        // view.
        vpaid.onPause();
        vpaid.onResume();
        ExampleLauncher.idle(200);
        assertEquals("resumeAd()", shadowOf(vpaid.vpaidView.getWebViewVPAID()).getLastEvaluatedJavascript());
        run("vpaid", "html-close");
        assertTrue(app.output.toString(), app.output.indexOf("adClosed(vpaid, true)") >= 0);
    }

    @Test
    public void imaBridgeEventsPlayRewardAndClose() throws Exception {
        run("ima", "init", "cache", "html-open");
        String printed = urls("ima", "pokktbridge://wrapperPrepared pokktbridge://adEvent?params=loaded "
                + "pokktbridge://adEvent?params=start pokktbridge://adEvent?params=allAdsCompleted");
        assertTrue(printed, printed.contains("page got: initIMAWithTag(\"<?xml") && printed.contains("page got: playAd();"));
        assertTrue(app.output.toString(), app.output.indexOf("adDisplayedResult(ima, true") >= 0);
        assertTrue(app.output.indexOf("adGratified(ima, ") >= 0 && app.output.indexOf("adClosed(ima, true)") >= 0);
        assertTrue(SdkJobsTest.requests().contains("GET /t/close\nquery: ad=standin-ima-1"));
    }

    @Test
    public void imaErrorEventReportsTheAdFailed() throws Exception {
        run("ima", "init", "cache", "html-open");
        urls("ima", "pokktbridge://adEvent?params=adError");
        assertTrue(app.output.toString(), app.output.indexOf("adDisplayedResult(ima, false") >= 0);
    }

    @Test
    public void linksStartTheIntentsTheyName_andAMalformedOneShowsTheSdkMessage() throws Exception {
        run("mraid", "init", "cache", "html-open");
        String base = SdkJobsTest.startStandIn();
        // The last link carries malformed event JSON and must end in the failure toast.
        String printed = urls("mraid", "sms:5550100?body=Hi tel:5550100 mailto:ads@example.com?subject=Hi "
                + "intent://offer#Intent;scheme=example;package=com.example.app;end whatsapp:body=Hi share:body=Hi " + base + "landing "
                + "mraid://createCalendarEvent?eventJSON={\"description\":\"Sale\",\"start\":\"2026-12-24T10:00+01:00\",\"end\":\"2026-12-24T11:00+01:00\"} "
                + "mraid://storePicture?url=" + base + "creatives/image.png mraid://playVideo?url=" + base + "creatives/video.mp4 "
                + "mraid://openCamera mraid://createCalendarEvent?eventJSON=oops");
        for (String started : new String[]{"SENDTO sms:5550100", "DIAL tel:5550100", "SEND null message/rfc822",
                "VIEW example://offer null com.example.app", "SEND null text/plain com.whatsapp", "VIEW " + base + "landing",
                "INSERT content://com.android.calendar/", "VIEW " + base + "creatives/video.mp4 video/*", "IMAGE_CAPTURE"}) {
            // IMAGE_CAPTURE is an android.media action; the others are android.intent actions.
            assertTrue(started, printed.contains("started android.intent.action." + started)
                    || printed.contains("started android.media.action." + started));
        }
        // Storing the picture and the bad calendar event are answered by toasts, not by
        // activities.
        assertTrue(printed.contains("toast: Picture Saved !") && printed.contains("toast: Failed to save event !"));
        // a mail link with no address still opens the mail share
        assertTrue(new ActionHandler(ExampleLauncher.htmlAd).sendMail("mailto:"));
    }

    @Test
    public void aStoredPictureIsWrittenToTheMediaStoreAndClosed() throws Exception {
        run("mraid", "init", "wait"); // the start's category fetch ends within this test
        ContentResolver resolver = AdManager.getInstance().getContext().getContentResolver();
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // A row inserted first fixes the id that the picture's row will follow.
        ContentValues other = new ContentValues();
        other.put(MediaStore.MediaColumns.DISPLAY_NAME, "other.png");
        long lastRow = ContentUris.parseId(resolver.insert(images, other));
        boolean[] closed = new boolean[1];
        // close() records the call so the test can check that the stream was closed.
        ByteArrayOutputStream image = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // the picture's row comes next in the media store
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(images, lastRow + 1), image);
        new ActionHandler(app).saveImageToMediaStore(SdkJobsTest.startStandIn() + "creatives/image.png");
        // Image bytes must reach the stream, and the stream must be closed afterwards.
        assertTrue(image.size() > 0);
        assertTrue(closed[0]);
    }

    @Test
    public void infoButtonOpensTheFeedbackForm_andASubmitSendsTheReportAndCloses() throws Exception {
        // Set only for this test and cleared in finally.
        System.setProperty("advertisingId", "standin-ifa");
        try {
            String printed = run("mraid", "init", "cache", "html-open", "info");
            assertTrue(printed, printed.contains("feedback.html shown: true"));
            urls("mraid", "feedback://submit?params=%7B%22gender%22%3A%22f%22%2C%22age%22%3A%2230%22%2C%22reason%22%3A%22spam%22%7D");
            // The submitted report carries the offer id, the reason and watch=0.
            assertTrue(SdkJobsTest.requests(), SdkJobsTest.requests().contains("offer=standin-mraid-1&reason=spam&watch=0"));
            assertTrue(app.output.indexOf("adClosed(mraid") >= 0);
        } finally {
            System.clearProperty("advertisingId");
        }
    }

    @Test
    public void pageLocationPromptReachesTheActivityAndTheAnswerComesBack() throws Exception {
        String printed = run("mraid", "init", "cache", "html-open", "permission");
        assertTrue(printed, printed.contains("permission dialog: [android.permission.ACCESS_FINE_LOCATION]"));
        assertTrue(printed.contains("page location permission: http://127.0.0.1/ true"));
    }

    @Test
    public void aPlainHtmlAdBuiltWithoutAListenerStillOpensItsLinks() throws Exception {
        run("mraid", "init", "wait"); // the start's category fetch ends within this test
        // Built with a null last argument and a host whose JS interface is null.
        WebAdView view = new WebAdView(app, false, 5, null);
        view.loadContent("http://127.0.0.1/", "<p>ad</p>", new AdViewBase(app, null, null, null) {
            public Listener createJsInterface() {
                return null;
            }
        });
        WebView page = view.findViewWithTag("tellalin_tag_non_mraid_web_view");
        // The link is taken over and started as an activity from the app.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1/landing"));
        assertEquals("http://127.0.0.1/landing", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageCameraAndMicrophoneNeedEachPermission_andDialogsThatCannotShowAreAnswered() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Camera granted but microphone not: the page's request stays unanswered and the
        // microphone is asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<String> answers = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("http://127.0.0.1/"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
            public void deny() { answers.add("deny"); }
        };
        AdViewBase host = new AdViewBase(activity, null, null, null) {
            public Listener createJsInterface() { return null; }
        };
        WebViewChromeClient client = new WebViewChromeClient(activity, host);
        client.onPermissionRequest(request);
        assertEquals(new ArrayList<String>(), answers);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        client.onPermissionRequest(request);
        // The result grants the camera but denies the microphone, so the page's request is denied.
        host.getCallback().onPermissionsResult(1002, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Only one answer in all, since the first request was never answered.
        assertEquals(java.util.Arrays.asList("deny"), answers);
        JsResult confirm = new JsResult(result -> { });
        // With a null WebView no dialog can show, so the call reports it handled and cancels the
        // result.
        assertTrue(client.onJsConfirm(null, "http://127.0.0.1/", "Leave?", confirm));
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void commandUrlsParseJsonOrPlainParams_unknownOrIncompleteCommandsAreRefused() {
        CommandUrlParser parser = new CommandUrlParser();
        // The JSON properties are flattened into the map beside the command.
        Map<String, String> json = parser.parseCommandUrl("mraid://setShakeProperties?properties={\"interval\":300,\"intensity\":\"20\"}");
        assertEquals("setShakeProperties", json.get("command"));
        assertEquals("300", json.get("interval"));
        // Parameter values come back still percent-encoded.
        assertEquals("http%3A%2F%2Fa", parser.parseCommandUrl("mraid://open?url=http%3A%2F%2Fa").get("url"));
        assertEquals("{\"a\":1}", parser.parseCommandUrl("mraid://createCalendarEvent?eventJSON={\"a\":1}").get("eventJSON"));
        assertEquals("close", parser.parseCommandUrl("mraid://close").get("command"));
        // An unknown command, or a known one missing a required parameter, gives null.
        assertNull(parser.parseCommandUrl("mraid://explode"));
        assertNull(parser.parseCommandUrl("mraid://open"));
        assertNull(parser.parseCommandUrl("mraid://setResizeProperties?width=10&height=10"));
        // A parameter without "=" maps to an empty string.
        assertEquals("", parser.parseCommandUrl("mraid://useCustomClose?useCustomClose=true&flag").get("flag"));
    }

    @Test
    public void mraidLayoutRefusesBadCommandsAndNetworkReceiverAnswersOnlyNetworkChanges() throws Exception {
        run("mraid", "init", "cache", "html-open");
        TellalinMRAIDViewLayout layout = (TellalinMRAIDViewLayout) ExampleLauncher.views(ExampleLauncher.htmlAd.getWindow()
                .getDecorView()).stream().filter(v -> v instanceof TellalinMRAIDViewLayout).findFirst().get();
        // Logs are cleared so only these three commands' output is checked.
        ShadowLog.clear();
        layout.handleCommand("mraid://explode");
        layout.handleCommand("mraid://expand");
        layout.handleCommand("mraid://useCustomClose?useCustomClose=true");
        String logs = ShadowLog.getLogs().stream().map(item -> item.msg).collect(java.util.stream.Collectors.joining("\n"));
        assertTrue(logs, logs.contains("fireErrorEvent(\"invalid command\","));
        assertTrue(logs.contains("fireErrorEvent(\"expand is not allowed in state default\",\"expand\")"));
        // useCustomClose=true hides the SDK's close button without closing the ad.
        assertEquals(View.INVISIBLE, layout.closeButton.getVisibility());
        assertFalse(app.output.indexOf("adClosed(mraid") >= 0);
        int[] calls = new int[1];
        // The proxy counts onNetworkChanged and returns null for every other call.
        AdCallback callback = (AdCallback) java.lang.reflect.Proxy.newProxyInstance(AdCallback.class.getClassLoader(),
                new Class<?>[]{AdCallback.class}, (proxy, method, args) -> "onNetworkChanged".equals(method.getName()) ? calls[0]++ : null);
        ConnectivityReceiver receiver = new ConnectivityReceiver(callback);
        // Only the Wi-Fi state change counts; screen-on and a null intent are ignored.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_ON));
        receiver.onReceive(RuntimeEnvironment.getApplication(), null);
        assertEquals(1, calls[0]);
    }
}
