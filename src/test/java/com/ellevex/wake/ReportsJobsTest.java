package com.ellevex.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.model.AdCampaignFactory;
import ad.model.MraidCampaign;
import ad.util.ApiConfig;
import adcache.AdCacheManager;
import app.filter.AppFilter;
import app.model.TrackerEndpoint;
import app.model.PreferenceStore;
import app.session.AnalyticsEvent;
import app.session.Session;
import app.session.SessionManager;

/**
 * Issue 11's jobs from the example against the stand-in: in-game ads, consent and settings, sessions, the SDK's
 * reports and the CPI filter; each test starts as a fresh app process.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {

    private ExampleActivity app;
    private int seen;

    @Before
    public void startServerAndApp() throws Exception {
        ApiConfig.setServer(SdkJobsTest.startStandIn());
        ExampleLauncher.restartProcess();
        app = ExampleLauncher.startExample();
        // Marks all requests so far as seen, so each test checks only the requests its own jobs
        // caused.
        newRequests();
    }

    /** Leaves a fresh process for the next test class. */
    @After
    public void endProcess() throws Exception {
        ExampleLauncher.restartProcess();
    }

    /**
     * Each job is "name" or "name:screen". With no colon the screen is empty. Any text after a
     * second colon is dropped.
     */
    private void run(String... jobs) throws Exception {
        for (String job : jobs) {
            String[] parts = job.split(":");
            ExampleLauncher.runJob(app, parts[0], parts.length > 1 ? parts[1] : "", "example-app");
        }
    }

    /** The requests the stand-in got since the last call. */
    private String newRequests() throws Exception {
        String all = SdkJobsTest.requests();
        // If the log is shorter than what was already seen, this answers an empty string instead
        // of letting substring throw.
        String since = all.substring(Math.min(seen, all.length()));
        seen = all.length();
        return since;
    }

    @Test
    public void igaSlotsGetTheirImagesAndFeedbackSendsTheirTrackers_orFailWhenDownloadsFail() throws Exception {
        run("init", "iga:iga");
        // 20 is the length of "igaAssetsReady(iga, ", so start lands on the JSON, which runs up to
        // the closing ")\n".
        int start = app.output.indexOf("igaAssetsReady(iga, ") + 20;
        JSONObject assets = new JSONObject(app.output.substring(start, app.output.indexOf(")\n", start)));
        assertEquals("512x256.png", new File(assets.getJSONObject("BANNER").getString("path")).getName());
        assertTrue(new File(assets.getJSONObject("HOARDING").getString("iconPath")).isFile());
        assertEquals("standin-iga-1", assets.getJSONObject("FU").getString("offerId"));
        // Drops the caching requests, so the click checks below see only what igaclick sent.
        newRequests();
        run("igaclick");
        String sent = newRequests();
        assertTrue(sent, sent.contains("GET /t/iga_click\nquery: ad=standin-iga-1"));
        assertTrue(sent, sent.contains("GET /track/failed\nquery: url=http://127.0.0.1:"));
        assertTrue(sent, sent.contains("x/t/iga_icon_unreachable?ad=standin-iga-1&offer=standin-iga-1"));
        // On the iga_fail screen the asset downloads fail, and this is reported instead of the
        // assets.
        run("iga:iga_fail");
        assertTrue(app.output.toString(), app.output.indexOf("igaAssetsFailed(iga_fail, assets are not downloaded!)") >= 0);
    }

    @Test
    public void restrictedConsentBlanksDeviceAndUserFields_givenConsentSendsTheSettings() throws Exception {
        // Consent is restricted before init, so even the first requests carry blanked device and
        // user fields.
        run("settings", "restrict", "init", "wait", "cache:nofill");
        String sent = newRequests();
        assertTrue(sent, sent.contains("&os_version=&app_version=&device_id=&app_bundle_name=&sdk_version=8.1.0&"));
        assertTrue(sent, sent.contains("sw=&sh=&conn=&cached=0&gdpr=true&consent=false&opt=&name=&age=&"));
        // Under restricted consent no installed-app categories or app list are uploaded.
        assertFalse(sent, sent.contains("/api/categories.json") || sent.contains("/api/apps.json"));
        assertTrue(app.output.indexOf("getSDKVersion: 8.1.0") >= 0);
        // Once consent is given, the next request carries the user settings and screen size again.
        app.setConsent(true, true);
        run("cache:nofill2");
        sent = newRequests();
        assertTrue(sent, sent.contains("&gdpr=true&consent=true&opt=player-42&name=Example User&age=30&pub=level=7+stars"));
        assertFalse(sent, sent.contains("sw=&"));
    }

    @Test
    public void earlierSessionsAreSentAtTheNextStartWithTheirCountsAndIgaData_thenRemoved() throws Exception {
        run("init", "cache:video", "iga:iga", "igaclick");
        // Read before the restart, because the restart begins a new session with a new id.
        String earlier = SessionManager.getSessionId().toString();
        newRequests();
        run("restart", "init", "wait");
        String sent = newRequests();
        assertTrue(sent, sent.contains("body: events=[{\"network_id\":1,\"event\":\"MediationNetworkCacheSuccess\",\"count\":1}]"));
        assertTrue(sent, sent.contains("POST /track/iga") && sent.contains("body: stat=standin-iga-1&time="));
        assertTrue(sent, sent.contains("body (decoded): data={\"s_id\":\"" + earlier + "\""));
        // A second restart must not resend the earlier session, since it is removed once sent.
        run("restart", "init", "wait");
        assertFalse(newRequests().contains(earlier));
    }

    @Test
    public void installIsPingedOnceCategoriesArePostedAndAdAvailableIsSent() throws Exception {
        // The install job comes first, so this start counts as an install and posts the
        // categories.
        run("install", "init", "wait");
        String sent = newRequests();
        assertTrue(sent, sent.contains("GET /track/install"));
        assertTrue(sent, sent.contains("body (decoded): categories={\"Games\":1}&appId=example-app"));
        run("cache:video", "available:video", "wait");
        assertTrue(newRequests().contains("body: events=[{\"network_id\":1,\"event\":\"AdAvailable\",\"count\":1}]"));
        // After a restart the networks are fetched again, but the install ping and the categories
        // are not repeated.
        run("restart", "init", "wait");
        sent = newRequests();
        assertTrue(sent.contains("GET /adnetworks"));
        assertFalse(sent, sent.contains("/track/install") || sent.contains("/api/categories.json"));
    }

    @Test
    public void cpiAdsForAnInstalledAppOrAnExcludedCategoryAreDroppedWithTheirFilterTrackers() throws Exception {
        // cpi_installed targets an app already installed and cpi_category an excluded category.
        // Both fail to cache and fire their filter tracker, and neither downloads its video.
        run("install", "init", "wait", "cache:cpi_installed", "cache:cpi_category");
        assertTrue(app.output.toString(), app.output.indexOf("adCachingResult(cpi_installed, false, 0.0, no cpi_installed_false_VIDEO found, caching failed ! failed to get ad with screenId: cpi_installed, isRewarded: false, adFormat: VIDEO! Invalid Campaign)") >= 0);
        assertTrue(app.output.toString(), app.output.indexOf("adCachingResult(cpi_category, false") >= 0);
        String sent = newRequests();
        assertTrue(sent, sent.contains("GET /t/cpi_filter\nquery: ad=standin-cpi-1"));
        assertTrue(sent, sent.contains("GET /t/cpi_filter\nquery: ad=standin-cpi-2"));
        assertFalse(sent, sent.contains("GET /creatives/video.mp4"));
    }

    @Test
    public void aSessionCountsEachEventOncePerNetworkAndMeasuresUpToItsLastActivity() {
        Session session = new Session();
        session.addEvent(1, AnalyticsEvent.MEDIATION_NETWORK_CACHE_SUCCESS);
        session.addEvent(1, AnalyticsEvent.MEDIATION_NETWORK_CACHE_SUCCESS);
        session.addEvent(2, AnalyticsEvent.MEDIATION_NETWORK_CACHE_SUCCESS);
        session.addEvent(1, AnalyticsEvent.MEDIATION_NETWORK_DISPLAYED);
        // Counters are kept per network and event, giving three entries. The repeated network 1
        // cache success is counted twice in one entry.
        assertEquals(3, session.getCounters().size());
        assertEquals(2, session.getCounters().get(0).getCount());
        // The duration s_d is last activity minus start, here 3000 ms.
        session.setLastTime(session.getStartTime() + 3000);
        assertEquals(3000, SessionManager.buildSessionJson(session).optLong("s_d"));
    }

    /** Waits until the thread waits for a lock or has ended. */
    private static void settle(Thread thread) throws InterruptedException {
        // Polls at most 500 × 20 ms, about 10 s.
        for (int i = 0; i < 500 && thread.getState() != Thread.State.BLOCKED && thread.getState() != Thread.State.TERMINATED; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void callersRacingToStartTheSessionsAllGetTheSession() throws Exception {
        // Clears the started flag and the session, so both threads compete to start the sessions.
        SessionManager.started.set(false);
        SessionManager.currentSession = null;
        Throwable[] failed = new Throwable[1];
        Thread first = new Thread(() -> SessionManager.startSessionManager(app));
        Thread second = new Thread(() -> SessionManager.addRevenue(app, 1f));
        second.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        // Holding the session lock lets each thread run until it blocks on that lock, or ends,
        // before the next one starts. Releasing it then lets both go on.
        synchronized (SessionManager.sessionLock) {
            // the first caller is still loading the stored sessions when the second comes
            first.start();
            settle(first);
            second.start();
            settle(second);
        }
        first.join();
        second.join();
        // Any exception in addRevenue, such as from finding no session, lands in failed.
        assertNull(failed[0]);
        assertEquals(1f, SessionManager.currentSession.getRevenue(), 0f);
    }

    @Test
    public void aSentSessionsCountersAreClearedWhileAnotherThreadSendsSessions() throws Exception {
        run("init", "wait");
        Session earlier = new Session();
        earlier.addEvent(1, AnalyticsEvent.MEDIATION_NETWORK_CACHE_SUCCESS);
        SessionManager.sessionStore.getSessions().add(earlier);
        // the summary goes nowhere, so only the counters' answer takes the session lock
        TrackerEndpoint summary = AdNetworkRegistry.getInstance().callbacksByKey.remove("session_tracker");
        Thread main = Thread.currentThread();
        boolean[] listLockHeld = new boolean[1];
        CountDownLatch locked = new CountDownLatch(1);
        // Holds the session lock until the main thread blocks on it. The probe then reports
        // whether the main thread was holding the list lock while it waited. Taking the list lock
        // and then waiting for the session lock is the reverse of sendAllSessions' order and would
        // deadlock.
        Thread sender = new Thread(() -> {
            // as sendAllSessions does: the session lock, then the list lock
            synchronized (SessionManager.sessionLock) {
                locked.countDown();
                try {
                    settle(main);
                    Thread probe = new Thread(() -> {
                        synchronized (SessionManager.listLock) {
                        }
                    });
                    probe.start();
                    probe.join(1000);
                    listLockHeld[0] = probe.isAlive();
                } catch (InterruptedException ignored) {
                }
            }
        });
        try {
            SessionManager.sendSession(app, earlier);
            sender.start();
            locked.await();
            // Runs the main looper, where the counters' answer blocks on the session lock held by
            // sender.
            ExampleLauncher.idle(3000);
            sender.join();
        } finally {
            AdNetworkRegistry.getInstance().put("session_tracker", summary);
            // Removed again so later tests in this process do not send this session.
            SessionManager.sessionStore.getSessions().remove(earlier);
        }
        // The probe got the list lock within 1 s, so the main thread was not holding it while it
        // waited.
        assertFalse(listLockHeld[0]);
        assertTrue(earlier.getCounters().isEmpty());
    }

    @Test
    public void clearCacheEndsWhatEachActiveSlotHolds() throws Exception {
        run("init", "cache:video");
        AdCacheManager.CachedSlot slot = AdManager.getInstance().campaignTracker.activeSlots.get(new AdConfig("video"));
        AdNetwork network = slot.network;
        List<String> calls = new ArrayList<>();
        // The proxy records each method called on the slot's network and passes the call on.
        // ArrayList.add always returns true, so every call is forwarded.
        slot.network = (AdNetwork) Proxy.newProxyInstance(AdNetwork.class.getClassLoader(), new Class<?>[]{AdNetwork.class},
                (proxy, method, args) -> calls.add(method.getName()) ? method.invoke(network, args) : null);
        run("clear");
        // Clearing the cache only ends the slot's ad through onBackPressed.
        assertEquals(Arrays.asList("onBackPressed"), calls);
    }

    @Test
    public void cpiRulesFilterOnInstalledBundlesAndCategoryCounts_underOrAndAnd() throws Exception {
        // The filter needs the SDK configured and a refresh period set before it can read
        // installed apps.
        AdManager.getInstance().setTellalinConfig("example-app", ExampleActivity.APP_SECRET, app);
        PreferenceStore.getInstance().setRefreshRateInDays(7);
        // One installed app, in Games, so the Games count is 1.
        AppFilter.installedPackages.add("com.example.game");
        AppFilter.packageCategories.put("com.example.game", "Games");
        MraidCampaign ad = (MraidCampaign) AdCampaignFactory.createCampaign(2);
        ad.setVideoUrl("com.example.other");
        // A filter "0" rule on a bundle that is not installed filters the ad.
        ad.setCompanionUrl("{\"bundle_name\": [{\"name\": \"com.example.news\", \"filter\": \"0\"}]}");
        assertTrue(AppFilter.isFiltered(ad, app));
        // Under "and": a Games count of 1 within the upper limit of 2, plus a filter "1" rule on
        // the uninstalled bundle, lets the ad through.
        ad.setCompanionUrl("{\"condition\": \"and\", \"category\": [{\"name\": \"Games\", \"filter\": \"1\", \"upperLimit\": 2}],"
                + " \"bundle_name\": [{\"name\": \"com.example.news\", \"filter\": \"1\"}]}");
        assertFalse(AppFilter.isFiltered(ad, app));
        // A lower limit of 2 against one Games app filters the ad.
        ad.setCompanionUrl("{\"category\": [{\"name\": \"Games\", \"filter\": \"0\", \"lowerLimit\": 2}]}");
        assertTrue(AppFilter.isFiltered(ad, app));
        // Rules that do not parse as JSON filter nothing.
        ad.setCompanionUrl("not json");
        assertFalse(AppFilter.isFiltered(ad, app));
    }
}
