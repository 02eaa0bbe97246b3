package com.ellevex.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.tellalin.sdk.adnetworks.AdNetwork;

import ad.util.ApiConfig;
import app.task.AdNetworksTask;
import app.task.SerialExecutor;
import constants.ErrorCode;

/**
 * The SDK's first jobs, run from the example app against the ad server stand-in (stubs/adserver), as the README runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    private static String server;
    private ExampleActivity app;

    @Before
    public void startServerAndApp() throws Exception {
        ApiConfig.setServer(startStandIn());
        app = ExampleLauncher.startExample();
    }

    /** Starts the ad server stand-in (stubs/adserver) once in this process on a free port; answers its URL. */
    public static synchronized String startStandIn() throws Exception {
        // Starts only once per process, so every test class shares one server and one request log.
        // The method is synchronized so two callers cannot start two servers.
        if (server == null) {
            int port;
            // Binding port 0 picks a free port. The socket is closed right away so the server can
            // bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Loaded by name, then given the port and the directory of its canned answers.
            Class.forName("AdServer").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[]{String.valueOf(port), "stubs/adserver/data"});
            server = "http://127.0.0.1:" + port + "/";
        }
        return server;
    }

    /** Every request the stand-in got so far, with its query or body. */
    public static String requests() throws Exception {
        // The static requests field's toString is the whole log since the server started.
        return Class.forName("AdServer").getField("requests").get(null).toString();
    }

    private void run(String job, String screen) throws Exception {
        ExampleLauncher.runJob(app, job, screen, "example-app");
    }

    @Test
    public void startFetchesTheConfigAndAnswersEmptyMessage_orTheErrorForAnEmptyAppId() throws Exception {
        // An empty app id makes init answer ERROR_INVALID_APP_DETAIL instead of the empty message.
        ExampleLauncher.runJob(app, "init", "", "");
        assertTrue(app.output.toString(), app.output.indexOf("initialized: \"" + ErrorCode.ERROR_INVALID_APP_DETAIL + "\"") >= 0);
        run("init", "");
        assertTrue(app.output.toString(), app.output.indexOf("initialized: \"\"") >= 0);
        assertTrue(requests().contains("GET /adnetworks"));
    }

    /** Notes its name when answered; the first answer also starts the given thread and waits until it waits for a lock. */
    private static AdNetworksTask.LoadCallback answer(List<String> answered, String name, Thread during) {
        return new AdNetworksTask.LoadCallback() {
            @Override
            public void onSuccess(List<AdNetwork> networks) {
                // Success and failure both count as answered. Only the order of the answers is
                // checked.
                onFailure(null);
            }

            @Override
            public void onFailure(String error) {
                answered.add(name);
                // The first answer starts the other request and waits up to 250 × 20 ms, about 5
                // s, until it blocks. The second request therefore arrives while the first is
                // still being answered.
                if (during != null) {
                    during.start();
                    for (int i = 0; i < 250 && during.getState() != Thread.State.BLOCKED; i++) {
                        android.os.SystemClock.sleep(20);
                    }
                }
            }
        };
    }

    @Test
    public void aNetworksRequestComingWhileTheLastIsAnsweredIsAnsweredToo() throws Exception {
        run("init", "");
        List<String> answered = new CopyOnWriteArrayList<>();
        Thread other = new Thread(() -> AdNetworksTask.requestAdNetworks(app, "example-app", ExampleActivity.APP_SECRET, answer(answered, "second", null)));
        AdNetworksTask.requestAdNetworks(app, "example-app", ExampleActivity.APP_SECRET, answer(answered, "first", other));
        ExampleLauncher.waitFor(() -> answered.size() == 2, 10000);
        assertEquals(Arrays.asList("first", "second"), answered);
    }

    @Test
    public void aTaskThePoolTurnsAwayRunsWithTheNextOne() throws Exception {
        SerialExecutor serial = new SerialExecutor();
        boolean[] refused = new boolean[1];
        java.lang.reflect.Field pool = SerialExecutor.class.getField("executor");
        pool.setAccessible(true);
        // This pool refuses the first task and runs later ones inline. The refused task must still
        // run, and run before the next one.
        pool.set(serial, (Executor) task -> {
            if (!refused[0]) {
                refused[0] = true;
                throw new RejectedExecutionException("pool full");
            }
            task.run();
        });
        List<String> ran = new ArrayList<>();
        serial.execute(() -> ran.add("first"));
        serial.execute(() -> ran.add("second"));
        assertEquals(Arrays.asList("first", "second"), ran);
    }

    @Test
    public void cachingFollowsTheWrapperAndDownloadsTheVideo_orReportsNoFill() throws Exception {
        run("init", "");
        // The wrapper screen's VAST points at inline.xml, whose video is then downloaded.
        run("cache", "wrapper");
        assertTrue(app.output.toString(), app.output.indexOf("adCachingResult(wrapper, true") >= 0);
        assertTrue(requests().contains("GET /vast/inline.xml"));
        assertTrue(requests().contains("GET /creatives/video.mp4"));
        run("cache", "nothing-here");
        assertTrue(app.output.toString(), app.output.indexOf("adCachingResult(nothing-here, false") >= 0);
    }

    @Test
    public void anAdIsAvailableOnlyAfterCaching() throws Exception {
        run("init", "");
        assertFalse(app.isAdAvailable("rewarded"));
        run("cache", "rewarded");
        assertTrue(app.isAdAvailable("rewarded"));
    }

    @Test
    public void showingPlaysTheCachedVideoFiresItsTrackersAndReportsTheClose() throws Exception {
        run("init", "");
        run("cache", "video");
        run("show", "video");
        assertTrue(requests().contains("GET /t/impression"));
        assertTrue(requests().contains("GET /t/start"));
        assertTrue(app.output.toString(), app.output.indexOf("adClosed(video, true)") >= 0);
        assertEquals(-1, app.output.indexOf("adDisplayedResult(video, false"));
    }
}
