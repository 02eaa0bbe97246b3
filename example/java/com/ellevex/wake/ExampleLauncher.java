package com.ellevex.wake;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ad.player.controls.PlaybackToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import ad.util.ApiConfig;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.webkit.WebView;
import java.time.Duration;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import ad.webview.FeedbackWebView;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.AdLifecycleListener;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubWrapper;
import com.mopub.mobileads.TellalinMoPubCustomBanner;
import com.mopub.mobileads.TellalinMoPubCustomEventNative;
import com.mopub.mobileads.TellalinMoPubCustomInterstitial;
import com.mopub.mobileads.TellalinMoPubCustomRewardedVideo;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.wrapper.thirdparty.AdMob.AdMobWrapper;
import com.tellalin.wrapper.thirdparty.AdMob.TellalinCustomNative;
import com.tellalin.wrapper.thirdparty.AdMob.TellalinRewardedVideoAdapter;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part for the example: runs ExampleActivity under Robolectric (Android's stand-in here), grants the
 * manifest's permissions as Android does at install, idles the loopers, registers the player's media, starts the
 * activities the SDK asks for and saves a PNG of each screen under target/screens/.
 * Run: mvn -B -ntp test -Dtest=ExampleLauncher -Djob=show -Dscreen=video -Dserver=http://127.0.0.1:8080/
 * Jobs (comma separated, run in order): init, cache, available, show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ExampleLauncher.PlayerShadow.class, ExampleLauncher.PageShadow.class})
public class ExampleLauncher {

    // Reads server, screen, appId and job from system properties, with defaults. Jobs run in the
    // order given and share the static adScreen and htmlAd, so "watch", "end", "mute" and the like
    // need an earlier "open", and the html jobs an earlier "html-open".
    @Test
    public void run() throws Exception {
        String server = System.getProperty("server", "http://127.0.0.1:8080/");
        String screen = System.getProperty("screen", "video");
        String appId = System.getProperty("appId", "example-app");
        // The server is set before the activity starts, so the SDK's first requests already use
        // it.
        ApiConfig.setServer(server);
        ExampleActivity app = startExample();
        for (String job : System.getProperty("job", "init").split(",")) {
            runJob(app, job.trim(), screen, appId);
        }
    }

    /** Starts the example app as Android would, with the manifest's permissions granted. */
    public static ExampleActivity startExample() {
        Application application = RuntimeEnvironment.getApplication();
        // Only these two are granted at start. Jobs that need more grant them themselves (devices,
        // showhaptic, askPermission).
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Every media source reports MEDIA_MS, so end times in the jobs can be computed from it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    public static void runJob(ExampleActivity app, String job, String screen, String appId) throws Exception {
        switch (job) {
            case "init":
                app.startSdk(appId);
                waitFor(() -> app.output.indexOf("initialized:") >= 0, 20000);
                break;
            case "cache":
                app.cacheAd(screen);
                waitFor(() -> app.output.indexOf("adCachingResult(" + screen) >= 0, 30000);
                break;
            case "available":
                app.isAdAvailable(screen);
                break;
            case "show":
                app.showAd(screen);
                // null when no explicit activity was asked for within 10 s, or its class could not
                // be loaded. Then only the displayed result is waited for.
                Activity shown = startRequestedActivity(10000);
                if (shown == null) {
                    waitFor(() -> app.output.indexOf("adDisplayedResult(" + screen) >= 0, 5000);
                    break;
                }
                playVideos(shown.getWindow().getDecorView());
                idle(1500);
                saveScreen(shown, screen + "-shown");
                endVideos(shown.getWindow().getDecorView());
                idle(1500);
                saveScreen(shown, screen + "-ended");
                shown.onBackPressed();
                idle(500);
                waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
                break;
            // Video ads: open the ad, let it play, tap its controls, close it (the ad stays open between jobs)
            case "open":
                app.showAd(screen);
                // Keeps the controller, not just the activity. The later video jobs call
                // adScreen.get() without a null check, so they need this job to have found a
                // screen.
                adScreen = startRequested(10000);
                if (adScreen != null) {
                    play(500, false);
                    saveScreen(adScreen.get(), screen + "-open");
                }
                break;
            case "watch":
                play(2000, false);
                saveScreen(adScreen.get(), screen + "-playing");
                break;
            case "end":
                // Runs past the media's length (MEDIA_MS + 2000 = 8000 ms) but stops 500 ms after
                // the first completion.
                play(MEDIA_MS + 2000, true);
                saveScreen(adScreen.get(), screen + "-end");
                break;
            case "mute":
            case "unmute":
                tap("tellalin_tag_mute_button");
                break;
            case "pause":
                leaveAndReturn();
                break;
            case "click":
            case "skip":
            case "replay":
            case "card":
                tap(job.equals("click") ? "tellalin_tag_clickthrough_button" : job.equals("skip") ? "tellalin_tag_skip_button"
                        : job.equals("replay") ? "tellalin_tag_replay_image_view" : "tellalin_tag_img_view_ad");
                // Skipping may raise a confirmation dialog; its positive button is taken.
                if (job.equals("skip") && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    app.print("dialog: " + shadowOf(dialog).getMessage());
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && job.equals("replay")) {
                    // A replay relaunches the same ad screen with the new intent instead of
                    // building a second activity.
                    adScreen.newIntent(next);
                } else if (next != null) {
                    app.print("started: " + next.getAction() + " " + next.getData());
                    // Any other started activity, such as a browser for the click-through, counts
                    // as the user leaving and coming back.
                    leaveAndReturn();
                }
                play(1000, false);
                saveScreen(adScreen.get(), screen + "-" + job);
                break;
            case "close":
                adScreen.get().onBackPressed();
                play(500, false);
                break;
            case "html-open":
                app.showAd(screen);
                htmlAd = startRequestedActivity(10000);
                if (htmlAd == null) {
                    waitFor(() -> app.output.indexOf("adDisplayedResult(" + screen) >= 0, 5000);
                    break;
                }
                pageLoaded(htmlAd);
                saveScreen(htmlAd, screen + "-open");
                break;
            case "html-close":
            case "gratify":
                callBridge(htmlAd, "html-close".equals(job) ? "closeInterstitial" : "gratifyInterstitial");
                break;
            case "urls":
                // The list is whitespace separated. An unset property still yields one empty URL,
                // which is handed to the page.
                for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
                    pageUrl(htmlAd != null ? htmlAd : adScreen.get(), url);
                }
                break;
            case "devices":
                devices();
                break;
            case "sensors":
                sensors(htmlAd);
                break;
            case "info":
            case "html-skip":
                for (View view : views(htmlAd.getWindow().getDecorView())) {
                    if (("info".equals(job) ? "tellalin_tag_trigger_info_button" : "tellalin_tag_skip_button").equals(view.getTag())
                            && view.getVisibility() == View.VISIBLE) {
                        System.out.println("[example] tap " + view.getTag());
                        view.performClick();
                    }
                }
                // Lets the screen's timers run, so a form or skip that appears after a delay is in
                // place before the views are walked.
                passTime(1500);
                // Only "info" looks for the feedback form; "html-skip" walks an empty list.
                for (View view : "info".equals(job) ? views(htmlAd.getWindow().getDecorView()) : new ArrayList<View>()) {
                    if (view instanceof FeedbackWebView) {
                        System.out.println("[example] feedback form " + shadowOf((WebView) view).getLastLoadedUrl() + " shown: " + view.isShown());
                        saveScreen(htmlAd, screen + "-info");
                    }
                }
                break;
            case "permission":
                askPermission(htmlAd);
                break;
            case "show360":
                app.showAd(screen);
                Activity vr = startRequestedActivity(10000);
                waitFor(() -> app.output.indexOf("adDisplayedResult(" + screen) >= 0, 5000);
                if (vr == null) {
                    break;
                }
                idle(1500);
                saveScreen(vr, screen + "-shown");
                tap(vr.getWindow().getDecorView().findViewWithTag("tellalin_tag_player_container_ad"));
                Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                System.out.println("[example] opened: " + (opened == null ? null : opened.getData()));
                // Back from the browser: the ad's activity pauses and resumes, and the video plays to its end.
                pauseAndResume(vr);
                play(MEDIA_MS);
                saveScreen(vr, screen + "-ended");
                vr.onBackPressed();
                idle(500);
                waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
                break;
            case "showar":
                app.showAd(screen);
                waitFor(() -> app.output.indexOf("adDisplayedResult(" + screen) >= 0, 5000);
                android.app.Dialog viewer = ShadowDialog.getLatestDialog();
                if (viewer != null && viewer.isShowing()) {
                    View layout = viewer.getWindow().getDecorView();
                    saveView(layout, screen + "-shown");
                    // Clicks the last view in views() order, which is the deepest, last-added view
                    // of the dialog's window.
                    views(layout).get(views(layout).size() - 1).performClick();
                    waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
                }
                break;
            case "showplay":
            case "showskip":
                showAndPlay(app, screen, job.equals("showskip"));
                break;
            case "accelerometer":
                // showdevice reads the default accelerometer, so this job must run before it.
                shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
                break;
            case "showdevice":
                // Gravity on y means the device is upright; 1000 ms gives 5 readings. Flat
                // (gravity on z) follows at 561, then upright again.
                holdDevice(0f, 9.8f, 0.5f, 1000);
                app.showAd(screen);
                Activity held = startRequestedActivity(10000);
                if (held == null) {
                    break;
                }
                View screenRoot = held.getWindow().getDecorView();
                playVideos(screenRoot);
                screenRoot.dispatchWindowFocusChanged(true);
                playFor(screenRoot, 600);
                holdDevice(0f, 0f, 9.8f, 2000);
                saveScreen(held, screen + "-down");
                holdDevice(0f, 9.8f, 0.5f, 2000);
                playFor(screenRoot, 1500);
                endVideos(screenRoot);
                idle(500);
                held.onBackPressed();
                waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
                if (held.isFinishing()) {
                    // Android destroys a finished activity.
                    Method destroy = Activity.class.getDeclaredMethod("performDestroy");
                    destroy.setAccessible(true);
                    destroy.invoke(held);
                }
                break;
            case "showgesture":
                app.showAd(screen);
                Activity prompted = startRequestedActivity(10000);
                if (prompted == null) {
                    break;
                }
                View promptRoot = prompted.getWindow().getDecorView();
                playVideos(promptRoot);
                playFor(promptRoot, 800);
                saveScreen(prompted, screen + "-prompt");
                for (View view : views(promptRoot)) {
                    if (view instanceof android.gesture.GestureOverlayView) {
                        // The "right" gesture is one horizontal stroke from x 20 to 320 at y 200.
                        // Any other value draws a closed square between 20 and 220.
                        draw(view, System.getProperty("gesture", "right").equals("right")
                                ? new float[]{20, 200, 320, 200} : new float[]{20, 20, 220, 20, 220, 220, 20, 220, 20, 30});
                    }
                }
                playFor(promptRoot, 2500);
                endVideos(promptRoot);
                idle(500);
                prompted.onBackPressed();
                waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
                break;
            case "showhaptic":
                // VIBRATE is granted only here, just before the haptic ad is shown.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
                app.showAd(screen);
                Activity haptic = startRequestedActivity(10000);
                if (haptic == null) {
                    break;
                }
                View hapticRoot = haptic.getWindow().getDecorView();
                playVideos(hapticRoot);
                long[] felt = null;
                // As on a playing device: frames come at their vsync times (not all at once, running the clock on), and the
                // player moves on in 20 ms steps with as much real time between, so the SDK's 10 ms check meets each key.
                org.robolectric.shadows.ShadowChoreographer.setPaused(true);
                // 18 rounds of 100 ms cover 1.8 s. A pattern is printed only when the vibrator
                // holds a different array object, since != compares references.
                for (int t = 0; t < 18; t++) {
                    idle(100);
                    org.robolectric.shadows.ShadowVibrator vibrator = shadowOf((android.os.Vibrator) haptic.getSystemService(Context.VIBRATOR_SERVICE));
                    if (vibrator.getPattern() != felt) {
                        felt = vibrator.getPattern();
                        System.out.println("[example] vibrator at " + (t + 1) * 100 + " ms: " + java.util.Arrays.toString(felt));
                    }
                }
                org.robolectric.shadows.ShadowChoreographer.setPaused(false);
                endVideos(hapticRoot);
                playFor(hapticRoot, 500);
                System.out.println("[example] vibrator on after the video: "
                        + shadowOf((android.os.Vibrator) haptic.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
                haptic.onBackPressed();
                waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
                break;
            case "banner":
                app.loadBanner(screen);
                // The first wait also ends once a page can be finished, because pagesLoaded fires
                // onPageFinished, which can lead to the displayed result. The second gives that
                // result 2 s more.
                waitFor(() -> app.output.indexOf("adDisplayedResult(" + screen) >= 0 || pagesLoaded(app.banner), 20000);
                waitFor(() -> app.output.indexOf("adDisplayedResult(" + screen) >= 0, 2000);
                idle(500);
                saveScreen(app, "banner-" + screen);
                break;
            case "banner-refresh": {
                int before = count(app.output, "adDisplayedResult(" + screen + ", true");
                // Before the count, 31 s pass on the clock so any timed reload can fire. Only
                // results counted above the earlier total are new.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
                waitFor(() -> count(app.output, "adDisplayedResult(" + screen + ", true") > before || pagesLoaded(app.banner), 20000);
                waitFor(() -> count(app.output, "adDisplayedResult(" + screen + ", true") > before, 2000);
                app.print("banners shown: " + count(app.output, "adDisplayedResult(" + screen + ", true"));
                break;
            }
            case "banner-click":
                // The landing URL is encoded whole, so its own ? and = stay inside the url
                // parameter.
                pageCalls(app.banner, "mraid://open?url=" + Uri.encode(ApiConfig.apiHost + "landing?ad=banner"));
                printOpened(app);
                break;
            case "banner-expand":
                pageCalls(app.banner, "mraid://expand");
                saveScreen(app, "banner-" + screen + "-expanded");
                pageCalls(app.banner, "mraid://close");
                pageCalls(app.banner, "mraid://setResizeProperties?width=320&height=100&offsetX=0&offsetY=0&customClosePosition=top-right&allowOffscreen=false");
                pageCalls(app.banner, "mraid://resize");
                pageCalls(app.banner, "mraid://close");
                break;
            case "banner-info":
                for (View view : views(app.banner)) {
                    if ("tellalin_tag_trigger_info_button".equals(view.getTag()) && view.isShown()) {
                        view.performClick();
                    }
                }
                idle(1000);
                for (View view : views(app.banner)) {
                    if ("tellalin_tag_info_pop_up".equals(view.getTag())) {
                        app.print("feedback form shown: " + view.isShown() + " " + ((WebView) view).getUrl());
                    }
                }
                saveScreen(app, "banner-" + screen + "-feedback");
                break;
            case "banner-permission":
                for (View view : views(app.banner)) {
                    if (view instanceof WebView) {
                        shadowOf((WebView) view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://ad.example",
                                (origin, allow, retain) -> app.print("geolocation(" + origin + ", " + allow + ", " + retain + ")"));
                    }
                }
                app.print("permissions requested: " + java.util.Arrays.toString(shadowOf(app).getLastRequestedPermission().requestedPermissions));
                // Answers with a single PERMISSION_GRANTED, whatever number of permissions was
                // asked for.
                app.onRequestPermissionsResult(shadowOf(app).getLastRequestedPermission().requestCode,
                        shadowOf(app).getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
                break;
            case "banner-destroy": {
                app.destroyBanner();
                int loads = count(app.output, "adDisplayedResult(" + screen);
                // 61 s pass after destroy. The loads printed are the displayed results that
                // arrived after it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
                idle(2000);
                app.print("banner views left: " + app.banner.getChildCount() + ", loads after destroy: " + (count(app.output, "adDisplayedResult(" + screen) - loads));
                break;
            }
            case "native":
                app.requestNativeAd(screen);
                waitFor(() -> app.output.indexOf("adReady(" + screen) >= 0 || app.output.indexOf("adFailed(" + screen) >= 0, 20000);
                break;
            case "native-bind":
                app.bindNativeAd();
                idle(1500);
                // the user scrolls the app's page: Android tells the view tree's scroll listeners
                ReflectionHelpers.callInstanceMethod(app.nativeView.getViewTreeObserver(), "dispatchOnScrollChanged");
                idle(500);
                playVideos(app.nativeView);
                idle(1000);
                saveScreen(app, "native-" + screen);
                break;
            case "native-track":
                app.nativeAd.recordImpression();
                app.nativeAd.handleClick();
                idle(1000);
                printOpened(app);
                break;
            case "toggle":
                // The player's play/pause button, tapped twice: pause, then play again.
                for (int i = 0; i < 2; i++) {
                    // The native layout is preferred; otherwise the open ad screen is searched.
                    for (View view : views(app.nativeView != null ? app.nativeView : adScreen.get().getWindow().getDecorView())) {
                        if ("tellalin_tag_os_play_image".equals(view.getTag()) && view.isShown()) {
                            view.performClick();
                            app.print("play button tapped, playing: " + ((PlaybackToggleButton) view).presenter.playerView.getTellalinVideoView().isPlaying());
                        }
                    }
                    idle(500);
                }
                break;
            case "native-video":
                endVideos(app.nativeView);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                idle(500);
                saveScreen(app, "native-" + screen + "-ended");
                for (View view : views(app.nativeView)) {
                    // A prefix match, so any tag starting with the replay image's prefix is taken.
                    if (String.valueOf(view.getTag()).startsWith("tellalin_tag_replay_im") && view.isShown()) {
                        app.print("replay button shown");
                        view.performClick();
                    }
                }
                idle(500);
                playVideos(app.nativeView);
                app.nativeAd.handleClick();
                idle(500);
                printOpened(app);
                app.nativeAd.destroy();
                // Destroying the native ad should end in adClosed for the screen.
                waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
                break;
            case "iga":
                app.fetchIga(screen);
                waitFor(() -> app.output.indexOf("igaAssetsReady(" + screen) >= 0 || app.output.indexOf("igaAssetsFailed(" + screen) >= 0, 30000);
                break;
            case "igaclick":
                app.igaFeedback(1, "BANNER");
                app.igaFeedback(2, "BANNER");
                idle(2000);
                break;
            case "restrict":
                app.setConsent(true, false);
                break;
            case "settings":
                app.setUserSettings();
                break;
            case "clear":
                app.clearCache();
                idle(1000);
                break;
            case "install":
                installApp("com.example.game");
                break;
            case "restart":
                restartProcess();
                // Cleared so that later waits cannot match lines printed before the restart.
                app.output.setLength(0);
                break;
            case "wait":
                idle(3000);
                break;
            case "mopub-banner":
                TellalinMoPubCustomBanner banner = new TellalinMoPubCustomBanner();
                int bannerFrom = moPubLoad(app, banner, screen, appId);
                // Searches from the load's start. "mopub onAdLoad" matches both onAdLoaded and
                // onAdLoadFailed, so either ends the wait.
                waitFor(() -> app.output.indexOf("mopub onAdLoad", bannerFrom) >= 0, 15000);
                app.print("mopub getAdView: " + banner.getAdView());
                // Adds the ad view only when the adapter has not already attached it somewhere.
                if (banner.getAdView() != null && banner.getAdView().getParent() == null) {
                    app.addContentView(banner.getAdView(), banner.getAdView().getLayoutParams());
                }
                idle(1000);
                saveScreen(app, screen + "-mopub-banner");
                break;
            case "mopub-interstitial":
            case "mopub-rewarded":
                // The interstitial adapter is used through the rewarded type it is assignable to.
                TellalinMoPubCustomRewardedVideo fullScreen = job.equals("mopub-rewarded")
                        ? new TellalinMoPubCustomRewardedVideo() : new TellalinMoPubCustomInterstitial();
                int from = moPubLoad(app, fullScreen, screen, appId);
                waitFor(() -> app.output.indexOf("mopub onAdLoad", from) >= 0, 30000);
                // Shows only after a successful load; a failure ends the job.
                if (app.output.indexOf("mopub onAdLoaded", from) >= 0) {
                    fullScreen.show();
                    playShownAd(app, screen + "-" + job, "mopub onAdDismissed", from);
                }
                break;
            case "mopub-native":
                moPubNative(app, screen, appId);
                break;
            case "gma-rewarded":
                gmaRewarded(app, screen, appId);
                break;
            case "gma-native":
                gmaNative(app, screen, appId);
                break;
            case "admob-rewarded":
            case "admob-interstitial":
                AdFormat format = job.equals("admob-rewarded") ? AdFormat.VIDEO : AdFormat.INTERSTITIAL;
                // Later searches start here, so results from earlier jobs for the same screen
                // cannot end these waits.
                int adFrom = app.output.length();
                // Only the VIDEO format is requested as rewarded.
                app.cacheAd(screen, format, format == AdFormat.VIDEO);
                waitFor(() -> app.output.indexOf("adCachingResult(" + screen, adFrom) >= 0, 15000);
                app.showAd(screen, format, format == AdFormat.VIDEO);
                waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
                if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                    // The user taps the Google Mobile Ads stand-in's blank ad away.
                    ShadowDialog.getLatestDialog().dismiss();
                }
                waitFor(() -> app.output.indexOf("adClosed(" + screen, adFrom) >= 0, 5000);
                break;
            case "admob-banner":
                int bannerShown = app.output.length();
                app.showBannerIn(screen);
                waitFor(() -> app.output.indexOf("adDisplayedResult(" + screen, bannerShown) >= 0, 15000);
                idle(500);
                saveScreen(app, screen + "-admob-banner");
                break;
            default:
                throw new IllegalArgumentException("unknown job: " + job);
        }
    }

    /** Starts the next activity the SDK asked for, as Android would. */
    public static Activity startRequestedActivity(long timeoutMs) throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(application).getNextStartedActivity()) != null, timeoutMs);
        if (next[0] == null) {
            return null;
        }
        try {
            // An activity class that cannot be loaded yields null, the same as no request.
            Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next[0]).setup().get();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Plays every video view on the screen as Android's player would: prepared, then the first frame shown. */
    public static void playVideos(View root) throws Exception {
        for (View view : views(root)) {
            ShadowVideoView video = view instanceof VideoView ? shadowOf((VideoView) view) : null;
            // The path is preferred over the URI; a view with neither is skipped.
            String source = video == null ? null : video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString();
            if (source != null) {
                video.setDuration(MEDIA_MS);
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(source);
                player.prepare();
                player.start();
                video.getOnPreparedListener().onPrepared(player);
                if (view instanceof MediaPlayer.OnInfoListener) {
                    ((MediaPlayer.OnInfoListener) view).onInfo(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            }
        }
    }
    /** Ends every playing video as Android's player would when the media has played to its end. */
    public static void endVideos(View root) {
        for (View view : views(root)) {
            if (view instanceof VideoView && shadowOf((VideoView) view).getOnCompletionListener() != null) {
                // A fresh MediaPlayer is handed over only because the listener takes one.
                shadowOf((VideoView) view).getOnCompletionListener().onCompletion(new MediaPlayer());
            }
        }
    }

    // Depth-first, root first, so a parent always comes before its children.
    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.addAll(views(group.getChildAt(i)));
            }
        }
        return all;
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File saveScreen(Activity activity, String name) throws Exception {
        return saveView(activity.getWindow().getDecorView(), name);
    }

    /** Idles the main looper while the SDK's background work runs, until the condition holds or the time is up. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The timeout is wall time, since the SDK's background threads run in real time. On
        // timeout it returns without error, so a job whose line never appears simply goes on. The
        // looper is always idled once more at the end.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of device time pass: the clock advances with the loopers, so timers and animations run. */
    public static void idle(long ms) throws InterruptedException {
        // Each 20 ms step advances the looper's clock and also sleeps 20 ms of wall time, so
        // background threads keep pace. For example, 1500 ms is 75 steps; 50 ms rounds up to 3
        // steps, or 60 ms.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The length the player reports for every media file. */
    static final int MEDIA_MS = 6000;

    /** The ad screen the video-ad jobs act on. */
    static ActivityController<? extends Activity> adScreen;

    /** Like startRequestedActivity, keeping the controller so later jobs can pause, resume and relaunch it. */
    public static ActivityController<? extends Activity> startRequested(long timeoutMs) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        // Intents with no component, such as a browser VIEW, are popped by the poll and dropped.
        // Only an explicit activity intent ends the wait.
        waitFor(() -> (next[0] = shadowOf(application).getNextStartedActivity()) != null && next[0].getComponent() != null, timeoutMs);
        if (next[0] == null || next[0].getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next[0]).setup();
    }

    /** The user leaves the ad screen (home, or the browser it opened) and comes back: paused, then resumed. */
    static void leaveAndReturn() throws Exception {
        adScreen.pause();
        play(500, false);
        adScreen.resume();
        // Window focus is reported too, as when the user returns to a visible window.
        adScreen.get().getWindow().getDecorView().dispatchWindowFocusChanged(true);
        play(500, false);
    }

    /** Taps the ad screen's view with this tag, as a user would. */
    public static void tap(String tag) throws Exception {
        // Only the first shown view with the tag is tapped.
        for (View view : views(adScreen.get().getWindow().getDecorView())) {
            if (tag.equals(view.getTag()) && view.isShown()) {
                view.performClick();
                play(200, false);
                return;
            }
        }
        System.out.println("[example] no " + tag + " shown");
    }

    /**
     * Lets ms of device time pass as Android would: the clock and the loopers advance, and every video view plays
     * its media (prepared once, its position advancing while it plays, completed at its end). With untilEnd it
     * stops after the first video completes.
     */
    public static void play(long ms, boolean untilEnd) throws Exception {
        // The end is on the device clock, not wall time. With no ad screen the loop never runs.
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end && adScreen != null) {
            for (View view : views(adScreen.get().getWindow().getDecorView())) {
                if (!(view instanceof VideoView) || !(shadowOf((VideoView) view) instanceof PlayerShadow)) {
                    continue;
                }
                PlayerShadow video = (PlayerShadow) shadowOf((VideoView) view);
                // There are three cases per video. A local file that is not an MP4 reports one
                // error; the failed flag keeps it to one. A view with a source but no duration yet
                // is prepared and its start time taken. A playing view whose position reached the
                // duration is paused and completed.
                if (video.getDuration() <= 0 && !video.failed && !playable(video)) {
                    video.failed = true;
                    video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
                } else if (video.getDuration() <= 0 && !video.failed && (video.getVideoPath() != null || video.getVideoURIString() != null)) {
                    playVideos(view);
                    video.startedAt = SystemClock.uptimeMillis();
                } else if (video.getCurrentVideoState() == ShadowVideoView.START && video.getCurrentPosition() >= video.getDuration()) {
                    video.pause();
                    video.getOnCompletionListener().onCompletion(new MediaPlayer());
                    if (untilEnd) {
                        // With untilEnd, the end moves to 500 ms after the first completion, so
                        // the loop stops soon after the video ends instead of running out ms.
                        end = SystemClock.uptimeMillis() + 500;
                    }
                }
            }
            // Pages loaded during this round are finished before the clock moves on.
            PageShadow.finishPages();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether Android's player could play the video's local file: an MP4 ("ftyp" box); other sources are taken as playable. */
    static boolean playable(ShadowVideoView video) throws Exception {
        String source = video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString();
        // Only local paths and file: URIs are checked; null and remote sources count as playable.
        if (source == null || !source.startsWith("file:") && !source.startsWith("/")) {
            return true;
        }
        File file = new File(source.replaceFirst("^file://", ""));
        byte[] head = new byte[8];
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            // Bytes 4 to 7 of the file's first 8 bytes are compared. A file shorter than 8 bytes,
            // or one that cannot be read, is not playable.
            return in.read(head) == 8 && new String(head, 4, 4, "US-ASCII").equals("ftyp");
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Android's WebView: once a page is loaded, its client hears that the page finished (Robolectric's never tells). */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * One static list holds every WebView loaded since the last finishPages, whichever screen
         * it belongs to.
         */
        static final List<WebView> loading = new ArrayList<>();
        @RealObject
        WebView web;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            loading.add(web);
        }

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            loading.add(web);
        }

        @Implementation
        @Override
        protected void loadData(String data, String mimeType, String encoding) {
            super.loadData(data, mimeType, encoding);
            loading.add(web);
        }

        static void finishPages() {
            // The list is copied and cleared before the clients are told. A page loaded from
            // inside onPageFinished is then finished on the next round, not in this loop.
            List<WebView> done = new ArrayList<>(loading);
            loading.clear();
            for (WebView page : done) {
                ShadowWebView shadow = shadowOf(page);
                // Data loads have no URL, so the client hears about:blank.
                String url = shadow.getLastLoadedUrl() != null ? shadow.getLastLoadedUrl() : "about:blank";
                if (shadow.getWebViewClient() != null) {
                    shadow.getWebViewClient().onPageFinished(page, url);
                }
            }
        }
    }

    /**
     * Android's VideoView: -1 for its duration until its media is prepared (Robolectric's answers 0), and a position
     * that advances with the clock while it plays.
     */
    @Implements(VideoView.class)
    public static class PlayerShadow extends ShadowVideoView {
        long startedAt = -1;
        int base;
        boolean failed;

        @Implementation
        @Override
        protected int getDuration() {
            // Robolectric's 0 becomes -1, which play() and getCurrentPosition treat as not
            // prepared yet.
            return super.getDuration() == 0 ? -1 : super.getDuration();
        }

        @Implementation
        @Override
        protected int getCurrentPosition() {
            // The position stays at base while stopped or unprepared. Otherwise it is base plus
            // the time since start, capped at the duration. For example, base 1000, started 2500
            // ms ago, duration 6000 gives 3500.
            return startedAt < 0 || getDuration() < 0 ? base : (int) Math.min(getDuration(), base + SystemClock.uptimeMillis() - startedAt);
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void pause() {
            // The position must be saved before startedAt is cleared, because getCurrentPosition
            // reads startedAt.
            base = getCurrentPosition();
            startedAt = -1;
            super.pause();
        }

        @Implementation
        @Override
        protected void seekTo(int ms) {
            base = ms;
            // A paused view stays paused. Only a playing one restarts its count from now at the
            // new base.
            startedAt = startedAt < 0 ? -1 : SystemClock.uptimeMillis();
            super.seekTo(ms);
        }
    }

    // HTML ads: the ad left open by the "open" job, and the host's part for the page (Robolectric's WebView runs no page).
    static Activity htmlAd;

    /** Tells each web view of the ad that its page has loaded, as Android's WebView does, and prints what it was given. */
    public static void pageLoaded(Activity ad) throws Exception {
        idle(500);
        for (View view : views(ad.getWindow().getDecorView())) {
            if (view instanceof WebView && !(view instanceof FeedbackWebView)) {
                ShadowWebView web = shadowOf((WebView) view);
                // Prints the HTML given through loadDataWithBaseURL; without it, the last loaded
                // URL.
                String html = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : null;
                System.out.println("[example] page of " + view.getTag() + ": " + (html == null ? web.getLastLoadedUrl()
                        : html.length() + " chars, MRAID script: " + html.contains("window.mraid = {") + ", OM script: "
                        + html.contains("standInOmLoaded") + (html.contains("vast-tag") ? ", VAST tag: " + html.contains("<VAST") : "")));
                // The URL passed may be null for a data load.
                web.getWebViewClient().onPageFinished((WebView) view, web.getLastLoadedUrl());
            }
        }
        idle(1500);
    }

    /** Calls a method of the page's JS bridge ("Android"), as the page's script would. */
    public static void callBridge(Activity ad, String method) throws Exception {
        for (View view : views(ad.getWindow().getDecorView())) {
            // Only the first view exposing the "Android" interface is called.
            Object bridge = view instanceof WebView ? shadowOf((WebView) view).getJavascriptInterface("Android") : null;
            if (bridge != null) {
                System.out.println("[example] page calls Android." + method + "()");
                // The bridge method is looked up by name with no parameters.
                bridge.getClass().getMethod(method).invoke(bridge);
                break;
            }
        }
        passTime(2000);
    }

    /** Hands a URL the page navigates to to the web view client (feedback:// to the feedback form); prints the intents and toasts. */
    public static void pageUrl(Activity ad, String url) throws Exception {
        for (View view : views(ad.getWindow().getDecorView())) {
            if (view instanceof WebView && (view instanceof FeedbackWebView) == url.startsWith("feedback://")) {
                System.out.println("[example] page opens " + url);
                String before = shadowOf((WebView) view).getLastEvaluatedJavascript();
                shadowOf((WebView) view).getWebViewClient().shouldOverrideUrlLoading((WebView) view, url);
                passTime(1500);
                String after = shadowOf((WebView) view).getLastEvaluatedJavascript();
                if (after != null && !after.equals(before)) {
                    System.out.println("[example] page got: " + after);
                }
                break;
            }
        }
        Intent intent;
        // Drains every activity started since, not just one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("[example] started " + intent.getAction() + " " + intent.getDataString() + " " + intent.getType()
                    + " " + intent.getPackage() + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[example] toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    /** The device has an accelerometer and a compass, and its location is on and allowed (before "open"). */
    public static void devices() {
        Application application = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Shakes and tilts the device, turns it, moves it and changes its network, as Android reports them; prints what the page got. */
    public static void sensors(Activity ad) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        // Two accelerometer readings (at rest, then shaken), then one magnetic reading. Timestamps
        // are 1 s, 2 s and 3 s in nanoseconds.
        float[][] values = {{0, 0, 9.8f}, {20, 10, 9.8f}, {0, 30, -40}};
        for (int i = 0; i < values.length; i++) {
            Sensor sensor = sensors.getDefaultSensor(i < 2 ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_MAGNETIC_FIELD);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(values[i]).setTimestamp((i + 1) * 1000000000L).build());
            printPageScripts(ad);
        }
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        printPageScripts(ad);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        printPageScripts(ad);
    }

    /** Prints the scripts the SDK ran in the page since the last call (the SDK logs each one). */
    static void printPageScripts(Activity ad) throws Exception {
        idle(200);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // If the log was reset and is now shorter, reading restarts at its end instead of skipping
        // new lines.
        scriptsSeen = Math.min(scriptsSeen, logs.size());
        for (; scriptsSeen < logs.size(); scriptsSeen++) {
            if (logs.get(scriptsSeen).msg.startsWith("mraid js: ")) {
                // substring(10) drops the 10-character "mraid js: " prefix.
                System.out.println("[example] page got: " + logs.get(scriptsSeen).msg.substring(10));
            }
        }
    }

    static int scriptsSeen;

    /** The page asks for the location; the user allows it in Android's dialog; prints the answer the page gets. */
    public static void askPermission(Activity ad) throws Exception {
        for (View view : views(ad.getWindow().getDecorView())) {
            if (view instanceof WebView && !(view instanceof FeedbackWebView)) {
                shadowOf((WebView) view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1/",
                        (origin, allow, retain) -> System.out.println("[example] page location permission: " + origin + " " + allow));
                break;
            }
        }
        idle(200);
        ShadowActivity.PermissionsRequest request = shadowOf(ad).getLastRequestedPermission();
        if (request != null) {
            System.out.println("[example] permission dialog: " + java.util.Arrays.toString(request.requestedPermissions));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array holds zeros, and 0 is PERMISSION_GRANTED, so every requested
            // permission is answered as granted.
            int[] granted = new int[request.requestedPermissions.length];
            ad.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        idle(200);
    }

    /** Lets the time pass on the main looper's clock (timers and delayed posts run), then idles. */
    public static void passTime(long ms) throws InterruptedException {
        // The whole span is passed in one jump, then 500 ms more in steps so threads catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle(500);
    }

    /** Draws a window's view into target/screens/NAME.png. */
    public static File saveView(View root, String name) throws Exception {
        // A window not yet laid out is drawn at 480 x 800.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Android draws each frame at the frame's time (ViewRootImpl sets it): views' animations are taken at that time
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[example] screen saved: " + file.getPath());
        return file;
    }

    /** A tap on the view, as the touch screen delivers it. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down at (10, 10), up 50 ms later at the same point.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pauses and resumes the activity as Android does when the user leaves it and comes back. */
    public static void pauseAndResume(Activity activity) throws Exception {
        Method pause = Activity.class.getDeclaredMethod("performPause");
        // Both are private methods, found by these exact signatures.
        Method resume = Activity.class.getDeclaredMethod("performResume", boolean.class, String.class);
        pause.setAccessible(true);
        resume.setAccessible(true);
        pause.invoke(activity);
        resume.invoke(activity, false, "back");
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the ad, plays it (its pages loaded), leaves and comes back; then plays it to its end, or skips it. */
    public static void showAndPlay(ExampleActivity app, String screen, boolean skip) throws Exception {
        app.showAd(screen);
        Activity shown = startRequestedActivity(10000);
        if (shown == null) {
            waitFor(() -> app.output.indexOf("adDisplayedResult(" + screen) >= 0, 5000);
            return;
        }
        View root = shown.getWindow().getDecorView();
        loadPages(root);
        playVideos(root);
        // 3600 ms, then 3000 more after the return: 6600 ms in all, past the 6000 ms media.
        playFor(root, MEDIA_MS * 3 / 5);
        saveScreen(shown, screen + "-shown");
        pauseAndResume(shown);
        if (skip) {
            root.findViewWithTag("tellalin_tag_skip_button").performClick();
        } else {
            playFor(root, MEDIA_MS / 2);
            endVideos(root);
            idle(500);
            shown.onBackPressed();
        }
        idle(500);
        waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
    }

    /** Plays the screen's video views on for ms, as their players would, while the device's clock runs. */
    public static void playFor(View root, long ms) throws InterruptedException {
        // Every 100 ms each playing view is moved 100 ms on, so its position keeps up with the
        // clock.
        for (long t = 0; t < ms; t += 100) {
            for (View view : views(root)) {
                if (view instanceof VideoView && ((VideoView) view).isPlaying()) {
                    ((VideoView) view).seekTo(((VideoView) view).getCurrentPosition() + 100);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Ends the loading of every web page on the screen, as the WebView tells its client. */
    public static void loadPages(View root) {
        pagesLoaded(root);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The user holds the device still for ms: its accelerometer reads (x, y, z) every 200 ms while the video plays. */
    public static void holdDevice(float x, float y, float z, long ms) throws InterruptedException {
        // One reading per 200 ms step: 1000 ms gives 5 readings, 2000 ms gives 10.
        for (long t = 0; t < ms; t += 200) {
            Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The SDK times the readings with the wall clock.
            Thread.sleep(200);
        }
    }

    /** The user draws one stroke on the view through the corners (x0, y0, x1, y1, ...), 20 ms between points. */
    public static void draw(View view, float[] corners) {
        List<float[]> points = new ArrayList<>();
        // Each segment gives 10 points, and the final corner is added after the loop. One stroke
        // is 11 points over 200 ms; the square is 41 points over 800 ms.
        for (int c = 0; c + 3 < corners.length; c += 2) {
            for (int i = 0; i < 10; i++) {
                points.add(new float[]{corners[c] + (corners[c + 2] - corners[c]) * i / 10, corners[c + 1] + (corners[c + 3] - corners[c + 1]) * i / 10});
            }
        }
        points.add(new float[]{corners[corners.length - 2], corners[corners.length - 1]});
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < points.size(); i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == points.size() - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + i * 20, action, points.get(i)[0], points.get(i)[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the media player play on for ms of the device's clock. */
    public static void play(long ms) throws InterruptedException {
        // 250 ms steps: 6000 ms is 24 steps with 480 ms of wall sleep.
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    static int count(CharSequence text, String part) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end counts. For
        // example, "a,b," with "," splits into 3 pieces, giving 2.
        return text.toString().split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Finishes loading each web view's page as Android's WebView would; false when there is none yet. */
    public static boolean pagesLoaded(View root) {
        boolean any = false;
        for (View view : views(root)) {
            if (view instanceof WebView && shadowOf((WebView) view).getWebViewClient() != null) {
                // Every web view that has a client is told its page finished. The result is false
                // only when none has a client yet.
                shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, ((WebView) view).getUrl());
                any = true;
            }
        }
        return any;
    }

    /** Does what the banner's MRAID script would do: navigates its web view to a bridge URL. */
    public static void pageCalls(View root, String url) throws InterruptedException {
        for (View view : views(root)) {
            // Only the MRAID-tagged web view receives the bridge URL.
            if (view instanceof WebView && "tellalin_tag_mraid_web_view".equals(view.getTag())) {
                shadowOf((WebView) view).getWebViewClient().shouldOverrideUrlLoading((WebView) view, url);
            }
        }
        idle(300);
    }

    /** Prints the activity the SDK asked Android to start (e.g. the browser for a click URL). */
    public static void printOpened(ExampleActivity app) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Falls back to activities started through the example activity itself.
        if (intent == null) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        app.print("opened: " + (intent == null ? null : intent.getAction() + " " + intent.getData()));
    }

    /** Installs a package on the device, as the user would from the store (for the CPI filter). */
    public static void installApp(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Ends the app's process and starts it again, as Android does: the SDK's statics start afresh, its files stay. */
    public static void restartProcess() throws InterruptedException {
        idle(1000);
        // Only these statics are reset. Anything the SDK wrote to files stays, as it would across
        // a process restart.
        app.session.SessionManager.started.set(false);
        ad.analytics.AdManager.instance = null;
        app.model.PreferenceStore.instance = null;
        app.filter.AppFilter.installedPackages.clear();
        app.filter.AppFilter.packageCategories.clear();
        app.filter.AppFilter.categoryCounts.clear();
    }

    // Mediation: the MoPub and Google Mobile Ads hosts' part; every callback an adapter gives its host is printed

    /** The server extras of a Tellalin ad unit in MoPub; the app id only when one is given. */
    static Map<String, String> moPubExtras(String screen, String appId) {
        Map<String, String> extras = new HashMap<>();
        extras.put("SCREEN", screen);
        extras.put("TELLALIN_SEC_KEY", ExampleActivity.APP_SECRET);
        extras.put("TELLALIN_REWARD_NAME", "coins");
        // An empty appId leaves the key out entirely.
        if (!appId.isEmpty()) {
            extras.put("TELLALIN_APP_ID", appId);
        }
        return extras;
    }

    /** As MoPub loads an ad unit: lets the network start its SDK, waits for it, then asks for the ad. */
    static int moPubLoad(ExampleActivity app, BaseAd ad, String screen, String appId) throws Exception {
        int from = app.output.length();
        HostListener listener = new HostListener(app, "mopub");
        ad.setListeners(listener, listener);
        AdData data = new AdData(moPubExtras(screen, appId));
        Method init = ad.getClass().getMethod("checkAndInitializeSdk", Activity.class, AdData.class);
        // If the initializer already reported a load failure, load is never called.
        app.print("mopub checkAndInitializeSdk: " + init.invoke(ad, app, data));
        if (app.output.indexOf("mopub onAdLoadFailed", from) < 0) {
            waitFor(MoPubWrapper::isSDKInitialized, 20000);
            ad.getClass().getMethod("load", Context.class, AdData.class).invoke(ad, app, data);
        }
        return from;
    }

    /** As MoPub loads a native ad unit (asking again once the network's SDK has started), then shows, sees and taps it. */
    static void moPubNative(ExampleActivity app, String screen, String appId) throws Exception {
        HostListener listener = new HostListener(app, "mopub");
        Map<String, String> extras = moPubExtras(screen, appId);
        int from = app.output.length();
        new TellalinMoPubCustomEventNative().loadNativeAd(app, listener, new HashMap<>(), extras);
        // The first load answers UNSPECIFIED while the network SDK is starting. After it starts,
        // the load is asked once more, and the search point moves past the first failure.
        if (app.output.indexOf("mopub onNativeAdFailed(UNSPECIFIED)", from) >= 0) {
            from = app.output.length();
            waitFor(MoPubWrapper::isSDKInitialized, 20000);
            new TellalinMoPubCustomEventNative().loadNativeAd(app, listener, new HashMap<>(), extras);
        }
        // An effectively final copy of from, for the lambda below.
        int failedFrom = from;
        waitFor(() -> listener.nativeAd != null || app.output.indexOf("mopub onNativeAdFailed", failedFrom) >= 0, 30000);
        if (listener.nativeAd != null) {
            TextView view = new TextView(app);
            app.addContentView(view, new ViewGroup.LayoutParams(-1, 200));
            StaticNativeAd ad = listener.nativeAd;
            ad.prepare(view);
            app.print("mopub native: " + ad.getTitle() + ", " + ad.getText() + ", " + ad.getCallToAction() + ", " + ad.getMainImageUrl());
            idle(500);
            view.performClick();
            idle(1000);
        }
    }

    /** The Google Mobile Ads parameter of a Tellalin ad unit: JSON with the app details and the ad keys. */
    static Bundle gmaParameter(String screen, String appId) {
        Bundle bundle = new Bundle();
        bundle.putString("parameter", "{\"APP_ID\": \"" + appId + "\", \"SEC_KEY\": \"" + ExampleActivity.APP_SECRET
                + "\", \"SCREEN\": \"" + screen + "\", \"RWD\": \"coins\", \"SKIP\": 5}");
        return bundle;
    }

    /** As Google Mobile Ads mediates a rewarded ad: initialises the adapter, loads, shows. */
    static void gmaRewarded(ExampleActivity app, String screen, String appId) throws Exception {
        HostListener listener = new HostListener(app, "gma");
        int from = app.output.length();
        TellalinRewardedVideoAdapter adapter = new TellalinRewardedVideoAdapter();
        adapter.initialize(app, listener, Collections.singletonList(new MediationConfiguration(gmaParameter(screen, appId))));
        waitFor(() -> app.output.indexOf("gma onInitialization", from) >= 0, 20000);
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(app, gmaParameter(screen, appId)), listener);
        waitFor(() -> app.output.indexOf("gma onSuccess", from) >= 0 || app.output.indexOf("gma onFailure", from) >= 0, 30000);
        if (app.output.indexOf("gma onSuccess", from) >= 0) {
            adapter.showAd(app);
            playShownAd(app, screen + "-gma", "gma onAdClosed", from);
        }
    }

    /** As Google Mobile Ads mediates a native ad: requests it, reads the mapper, and hands it the user's click. */
    static void gmaNative(ExampleActivity app, String screen, String appId) throws Exception {
        HostListener listener = new HostListener(app, "gma");
        NativeMediationAdRequest request = () -> new NativeAdOptions(new VideoOptions(true));
        String parameter = gmaParameter(screen, appId).getString("parameter");
        // Whether the SDK was already running is read before the first request, which may start
        // it.
        boolean starting = !AdMobWrapper.isSDKInitialized();
        new TellalinCustomNative().requestNativeAd(app, listener, parameter, request, new Bundle());
        if (starting) {
            // The adapter started the SDK and answered no fill: Google Mobile Ads asks again later.
            waitFor(AdMobWrapper::isSDKInitialized, 20000);
            new TellalinCustomNative().requestNativeAd(app, listener, parameter, request, new Bundle());
        }
        // Searching from just after the start of the last gma line means a no-fill answer to the
        // first request does not end the wait.
        int from = app.output.lastIndexOf("gma ");
        waitFor(() -> listener.mapper != null || app.output.indexOf("gma onAdFailedToLoad", from + 1) >= 0, 30000);
        if (listener.mapper != null) {
            // The click is reported with a blank view.
            listener.mapper.handleClick(new View(app));
            idle(1000);
        }
    }

    /** Starts the SDK's ad activity the adapter asked for, plays its video to the end and closes it. */
    static void playShownAd(ExampleActivity app, String name, String closed, int from) throws Exception {
        Activity shown = startRequestedActivity(10000);
        if (shown != null) {
            playVideos(shown.getWindow().getDecorView());
            idle(1000);
            endVideos(shown.getWindow().getDecorView());
            idle(1500);
            saveScreen(shown, name);
            shown.onBackPressed();
        }
        // Waits for the host's close callback even when no activity was started.
        waitFor(() -> app.output.indexOf(closed, from) >= 0, 5000);
    }

    /** What the hosts' listeners hear from the adapters, printed through the example. */
    static class HostListener implements AdLifecycleListener.LoadListener, AdLifecycleListener.InteractionListener,
            CustomEventNative.CustomEventNativeListener, InitializationCompleteCallback,
            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>, MediationRewardedAdCallback,
            CustomEventNativeListener {
        final ExampleActivity app;
        final String host;
        StaticNativeAd nativeAd;
        UnifiedNativeAdMapper mapper;

        HostListener(ExampleActivity app, String host) {
            this.app = app;
            this.host = host;
        }

        void print(String line) {
            app.print(host + " " + line);
        }

        public void onAdLoaded() { print("onAdLoaded()"); }
        public void onAdLoadFailed(MoPubErrorCode code) { print("onAdLoadFailed(" + code + ")"); }
        public void onAdShown() { print("onAdShown()"); }
        public void onAdFailed(MoPubErrorCode code) { print("onAdFailed(" + code + ")"); }
        public void onAdClicked() { print("onAdClicked()"); }
        public void onAdExpanded() { print("onAdExpanded()"); }
        public void onAdCollapsed() { print("onAdCollapsed()"); }
        public void onAdDismissed() { print("onAdDismissed()"); }
        public void onAdComplete(MoPubReward reward) { print("onAdComplete(" + reward + ")"); }
        public void onNativeAdFailed(NativeErrorCode code) { print("onNativeAdFailed(" + code + ")"); }
        public void onNativeAdLoaded(StaticNativeAd ad) {
            print("onNativeAdLoaded(" + ad.getClass().getSimpleName() + ")");
            // Kept so moPubNative can prepare and tap it.
            nativeAd = ad;
        }
        public void onInitializationSucceeded() { print("onInitializationSucceeded()"); }
        public void onInitializationFailed(String error) { print("onInitializationFailed(" + error + ")"); }
        public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
            print("onSuccess(" + ad.getClass().getSimpleName() + ")");
            // Returns itself, so the adapter reports the shown ad's events to this same listener.
            return this;
        }
        public void onFailure(AdError error) { print("onFailure(" + error + ")"); }
        public void onAdOpened() { print("onAdOpened()"); }
        public void onVideoStart() { print("onVideoStart()"); }
        public void reportAdImpression() { print("reportAdImpression()"); }
        public void onVideoComplete() { print("onVideoComplete()"); }
        public void onUserEarnedReward(RewardItem reward) { print("onUserEarnedReward(" + reward.getType() + ", " + reward.getAmount() + ")"); }
        public void reportAdClicked() { print("reportAdClicked()"); }
        public void onAdClosed() { print("onAdClosed()"); }
        public void onAdLoaded(UnifiedNativeAdMapper mapper) {
            print("onAdLoaded(" + mapper.getClass().getSimpleName() + ": " + mapper.getHeadline() + ", " + mapper.getBody()
                    + ", " + mapper.getCallToAction() + ")");
            this.mapper = mapper;
        }
        public void onAdFailedToLoad(AdError error) { print("onAdFailedToLoad(" + error + ")"); }
    }
}
