package com.ellevex.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ad.util.ApiConfig;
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
        if (server == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Class.forName("AdServer").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[]{String.valueOf(port), "stubs/adserver/data"});
            server = "http://127.0.0.1:" + port + "/";
        }
        return server;
    }

    /** Every request the stand-in got so far, with its query or body. */
    public static String requests() throws Exception {
        return Class.forName("AdServer").getField("requests").get(null).toString();
    }

    private void run(String job, String screen) throws Exception {
        ExampleLauncher.runJob(app, job, screen, "example-app");
    }

    @Test
    public void startFetchesTheConfigAndAnswersEmptyMessage_orTheErrorForAnEmptyAppId() throws Exception {
        ExampleLauncher.runJob(app, "init", "", "");
        assertTrue(app.output.toString(), app.output.indexOf("initialized: \"" + ErrorCode.ERROR_INVALID_APP_DETAIL + "\"") >= 0);
        run("init", "");
        assertTrue(app.output.toString(), app.output.indexOf("initialized: \"\"") >= 0);
        assertTrue(requests().contains("GET /adnetworks"));
    }

    @Test
    public void cachingFollowsTheWrapperAndDownloadsTheVideo_orReportsNoFill() throws Exception {
        run("init", "");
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
