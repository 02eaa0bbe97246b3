package com.ellevex.wake;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import ad.util.ApiConfig;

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

    /** The length the player reports for every media file. */
    static final int MEDIA_MS = 6000;

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server", "http://127.0.0.1:8080/");
        String screen = System.getProperty("screen", "video");
        String appId = System.getProperty("appId", "example-app");
        ApiConfig.setServer(server);
        ExampleActivity app = startExample();
        for (String job : System.getProperty("job", "init").split(",")) {
            runJob(app, job.trim(), screen, appId);
        }
    }

    /** Starts the example app as Android would, with the manifest's permissions granted. */
    public static ExampleActivity startExample() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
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
                if (job.equals("skip") && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    app.print("dialog: " + shadowOf(dialog).getMessage());
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && job.equals("replay")) {
                    adScreen.newIntent(next);
                } else if (next != null) {
                    app.print("started: " + next.getAction() + " " + next.getData());
                    leaveAndReturn();
                }
                play(1000, false);
                saveScreen(adScreen.get(), screen + "-" + job);
                break;
            case "close":
                adScreen.get().onBackPressed();
                play(500, false);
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
            String source = video == null ? null : video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString();
            if (source != null) {
                video.setDuration(MEDIA_MS);
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(source);
                player.prepare();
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
                shadowOf((VideoView) view).getOnCompletionListener().onCompletion(new MediaPlayer());
            }
        }
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.addAll(views(group.getChildAt(i)));
            }
        }
        return all;
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File saveScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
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

    /** Idles the main looper while the SDK's background work runs, until the condition holds or the time is up. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of device time pass: the clock advances with the loopers, so timers and animations run. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The ad screen the video-ad jobs act on. */
    static ActivityController<? extends Activity> adScreen;

    /** Like startRequestedActivity, keeping the controller so later jobs can pause, resume and relaunch it. */
    public static ActivityController<? extends Activity> startRequested(long timeoutMs) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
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
        adScreen.get().getWindow().getDecorView().dispatchWindowFocusChanged(true);
        play(500, false);
    }

    /** Taps the ad screen's view with this tag, as a user would. */
    public static void tap(String tag) throws Exception {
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
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end && adScreen != null) {
            for (View view : views(adScreen.get().getWindow().getDecorView())) {
                if (!(view instanceof VideoView) || !(shadowOf((VideoView) view) instanceof PlayerShadow)) {
                    continue;
                }
                PlayerShadow video = (PlayerShadow) shadowOf((VideoView) view);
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
                        end = SystemClock.uptimeMillis() + 500;
                    }
                }
            }
            PageShadow.finishPages();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether Android's player could play the video's local file: an MP4 ("ftyp" box); other sources are taken as playable. */
    static boolean playable(ShadowVideoView video) throws Exception {
        String source = video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString();
        if (source == null || !source.startsWith("file:") && !source.startsWith("/")) {
            return true;
        }
        File file = new File(source.replaceFirst("^file://", ""));
        byte[] head = new byte[8];
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            return in.read(head) == 8 && new String(head, 4, 4, "US-ASCII").equals("ftyp");
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Android's WebView: once a page is loaded, its client hears that the page finished (Robolectric's never tells). */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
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
            List<WebView> done = new ArrayList<>(loading);
            loading.clear();
            for (WebView page : done) {
                ShadowWebView shadow = shadowOf(page);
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
            return super.getDuration() == 0 ? -1 : super.getDuration();
        }

        @Implementation
        @Override
        protected int getCurrentPosition() {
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
            base = getCurrentPosition();
            startedAt = -1;
            super.pause();
        }

        @Implementation
        @Override
        protected void seekTo(int ms) {
            base = ms;
            startedAt = startedAt < 0 ? -1 : SystemClock.uptimeMillis();
            super.seekTo(ms);
        }
    }
}
