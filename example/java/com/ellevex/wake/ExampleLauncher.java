package com.ellevex.wake;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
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
            case "banner":
                app.loadBanner(screen);
                waitFor(() -> app.output.indexOf("adDisplayedResult(" + screen) >= 0 || pagesLoaded(app.banner), 20000);
                waitFor(() -> app.output.indexOf("adDisplayedResult(" + screen) >= 0, 2000);
                idle(500);
                saveScreen(app, "banner-" + screen);
                break;
            case "banner-refresh": {
                int before = count(app.output, "adDisplayedResult(" + screen + ", true");
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
                waitFor(() -> count(app.output, "adDisplayedResult(" + screen + ", true") > before || pagesLoaded(app.banner), 20000);
                waitFor(() -> count(app.output, "adDisplayedResult(" + screen + ", true") > before, 2000);
                app.print("banners shown: " + count(app.output, "adDisplayedResult(" + screen + ", true"));
                break;
            }
            case "banner-click":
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
                app.onRequestPermissionsResult(shadowOf(app).getLastRequestedPermission().requestCode,
                        shadowOf(app).getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
                break;
            case "banner-destroy": {
                app.destroyBanner();
                int loads = count(app.output, "adDisplayedResult(" + screen);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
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
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(app.nativeView.getViewTreeObserver(), "dispatchOnScrollChanged");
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
            case "native-video":
                endVideos(app.nativeView);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                idle(500);
                saveScreen(app, "native-" + screen + "-ended");
                for (View view : views(app.nativeView)) {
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

    static int count(CharSequence text, String part) {
        return text.toString().split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Finishes loading each web view's page as Android's WebView would; false when there is none yet. */
    public static boolean pagesLoaded(View root) {
        boolean any = false;
        for (View view : views(root)) {
            if (view instanceof WebView && shadowOf((WebView) view).getWebViewClient() != null) {
                shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, ((WebView) view).getUrl());
                any = true;
            }
        }
        return any;
    }

    /** Does what the banner's MRAID script would do: navigates its web view to a bridge URL. */
    public static void pageCalls(View root, String url) throws InterruptedException {
        for (View view : views(root)) {
            if (view instanceof WebView && "tellalin_tag_mraid_web_view".equals(view.getTag())) {
                shadowOf((WebView) view).getWebViewClient().shouldOverrideUrlLoading((WebView) view, url);
            }
        }
        idle(300);
    }

    /** Prints the activity the SDK asked Android to start (e.g. the browser for a click URL). */
    public static void printOpened(ExampleActivity app) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        app.print("opened: " + (intent == null ? null : intent.getAction() + " " + intent.getData()));
    }
}
