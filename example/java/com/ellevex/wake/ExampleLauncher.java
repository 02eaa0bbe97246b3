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
                app.output.setLength(0);
                break;
            case "wait":
                idle(3000);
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

    /** Installs a package on the device, as the user would from the store (issue 11's CPI filter). */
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
        app.session.SessionManager.started.set(false);
        ad.analytics.AdManager.instance = null;
        app.model.PreferenceStore.instance = null;
        app.filter.AppFilter.installedPackages.clear();
        app.filter.AppFilter.packageCategories.clear();
        app.filter.AppFilter.categoryCounts.clear();
    }
}
