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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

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
public class ExampleLauncher {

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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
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
                play(3000);
                saveScreen(vr, screen + "-ended");
                vr.onBackPressed();
                idle(500);
                waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
                break;
            case "showar":
                app.showAd(screen);
                waitFor(() -> app.output.indexOf("adDisplayedResult(" + screen) >= 0, 5000);
                android.app.Dialog viewer = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (viewer != null && viewer.isShowing()) {
                    View layout = viewer.getWindow().getDecorView();
                    saveView(layout, screen + "-shown");
                    views(layout).get(views(layout).size() - 1).performClick();
                    waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
                }
                break;
            case "showplay":
            case "showskip":
                showAndPlay(app, screen, job.equals("showskip"));
                break;
            case "accelerometer":
                shadowOf(sensors()).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
                break;
            case "showdevice":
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
                    java.lang.reflect.Method destroy = Activity.class.getDeclaredMethod("performDestroy");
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
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
                app.showAd(screen);
                Activity haptic = startRequestedActivity(10000);
                if (haptic == null) {
                    break;
                }
                View hapticRoot = haptic.getWindow().getDecorView();
                playVideos(hapticRoot);
                long[] felt = null;
                for (int t = 0; t < 18; t++) {
                    playFor(hapticRoot, 100);
                    Thread.sleep(60);
                    org.robolectric.shadows.ShadowVibrator vibrator = shadowOf((android.os.Vibrator) haptic.getSystemService(android.content.Context.VIBRATOR_SERVICE));
                    if (vibrator.getPattern() != felt) {
                        felt = vibrator.getPattern();
                        System.out.println("[example] vibrator at " + (t + 1) * 100 + " ms: " + java.util.Arrays.toString(felt));
                    }
                }
                endVideos(hapticRoot);
                playFor(hapticRoot, 500);
                System.out.println("[example] vibrator on after the video: "
                        + shadowOf((android.os.Vibrator) haptic.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
                haptic.onBackPressed();
                waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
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
                video.setDuration(2000);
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
        return saveView(activity.getWindow().getDecorView(), name);
    }

    /** Draws a window's view into target/screens/NAME.png. */
    public static File saveView(View root, String name) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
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

    public static void idle(long ms) throws InterruptedException {
        waitFor(() -> false, ms);
    }

    /** A tap on the view, as the touch screen delivers it. */
    public static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pauses and resumes the activity as Android does when the user leaves it and comes back. */
    public static void pauseAndResume(Activity activity) throws Exception {
        java.lang.reflect.Method pause = Activity.class.getDeclaredMethod("performPause");
        java.lang.reflect.Method resume = Activity.class.getDeclaredMethod("performResume", boolean.class, String.class);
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
        playFor(root, 1200);
        saveScreen(shown, screen + "-shown");
        pauseAndResume(shown);
        if (skip) {
            root.findViewWithTag("tellalin_tag_skip_button").performClick();
        } else {
            playFor(root, 1000);
            endVideos(root);
            idle(500);
            shown.onBackPressed();
        }
        idle(500);
        waitFor(() -> app.output.indexOf("adClosed(" + screen) >= 0, 5000);
    }

    /** Plays the screen's video views on for ms, as their players would, while the device's clock runs. */
    public static void playFor(View root, long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            for (View view : views(root)) {
                if (view instanceof VideoView && ((VideoView) view).isPlaying()) {
                    ((VideoView) view).seekTo(((VideoView) view).getCurrentPosition() + 100);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** Ends the loading of every web page on the screen, as the WebView tells its client. */
    public static void loadPages(View root) {
        for (View view : views(root)) {
            if (view instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) view).getWebViewClient() != null) {
                android.webkit.WebView web = (android.webkit.WebView) view;
                shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static android.hardware.SensorManager sensors() {
        return (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
    }

    /** The user holds the device still for ms: its accelerometer reads (x, y, z) every 200 ms while the video plays. */
    public static void holdDevice(float x, float y, float z, long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 200) {
            android.hardware.Sensor accelerometer = sensors().getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
            shadowOf(sensors()).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            // The SDK times the readings with the wall clock.
            Thread.sleep(200);
        }
    }

    /** The user draws one stroke on the view through the corners (x0, y0, x1, y1, ...), 20 ms between points. */
    public static void draw(View view, float[] corners) {
        List<float[]> points = new ArrayList<>();
        for (int c = 0; c + 3 < corners.length; c += 2) {
            for (int i = 0; i < 10; i++) {
                points.add(new float[]{corners[c] + (corners[c + 2] - corners[c]) * i / 10, corners[c + 1] + (corners[c + 3] - corners[c + 1]) * i / 10});
            }
        }
        points.add(new float[]{corners[corners.length - 2], corners[corners.length - 1]});
        long start = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < points.size(); i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == points.size() - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + i * 20, action, points.get(i)[0], points.get(i)[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the media player play on for ms of the device's clock. */
    public static void play(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }
}
