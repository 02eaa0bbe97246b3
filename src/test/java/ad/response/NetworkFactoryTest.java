package ad.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import com.tellalin.sdk.adnetworks.AdNetwork;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.config.AdNetworkInfo;
import ad.config.TellalinAdNetwork;
import app.model.PreferenceStore;
import app.task.HttpMethod;
import constants.ErrorCode;
import exceptions.AdException;

@RunWith(RobolectricTestRunner.class)
public class NetworkFactoryTest {

    @Before
    public void setUp() {
        // The singletons are cleared before AdManager is rebuilt, so registry entries and
        // preferences from an earlier test cannot leak into this one's assertions.
        AdManager.instance = null;
        PreferenceStore.instance = null;
        AdNetworkRegistry.instance = null;
        AdManager.getInstance().setTellalinConfig("app", "secret", Robolectric.buildActivity(Activity.class).get());
    }

    /**
     * Builds one server entry keyed by network name. Its custom_data names a class that cannot be
     * loaded, so only S2S entries survive createNetworks. The timeout is a string in seconds.
     */
    private static JSONObject network(String name, String type, String timeout, int incent, int nonIncent, int adFormat) throws Exception {
        JSONObject d = new JSONObject().put("integration_type", type).put("id", name + "-id").put("timeout", timeout)
                .put("incent", incent).put("non_incent", nonIncent).put("adFormat", adFormat).put("network_type", 1)
                .put("requestUrl", "http://ads/" + name + "?s=[SDK_SCREEN_ID]")
                .put("custom_data", "{\"className\":\"no.such.Network\"}");
        return new JSONObject().put(name, d);
    }

    /**
     * The server sends "others" and "trackers" as JSON encoded inside strings, not as nested
     * objects. The message starts with a space, which is why rejections end in " msg".
     */
    private static String response(String status, Object others, JSONObject trackers) throws Exception {
        JSONObject r = new JSONObject().put("status", status).put("message", " msg").put("others", others.toString());
        if (trackers != null) r.put("trackers", trackers.toString());
        return r.toString();
    }

    @Test
    public void networksKeepServerOrderAndFlagsAndTrackersAreRegistered() throws Exception {
        JSONArray nets = new JSONArray().put(network("First", "S2S", "60", 1, 0, 5))
                .put(new JSONObject()) // an entry without a network is skipped
                .put(network("Second", "SDK", "", 0, 1, 0));
        JSONObject trackers = new JSONObject()
                .put("session_tracker", new JSONObject().put("type", "POST").put("url", "http://t/session").put("params", "data=[SDK_STAT]"))
                .put("failed_tracker", new JSONObject().put("type", "GET").put("url", "http://t/failed").put("params", "?u=[SDK_URL]"))
                .put("iga_tracker", new JSONObject().put("type", "POST")) // no url: not registered
                .put("get_apps_list", new JSONObject().put("type", "GET").put("url", "http://t/apps").put("refresh_rate_in_days", 7));

        List<AdNetworkInfo> infos = NetworkFactory.parseMediationResponse(response("1", new JSONObject().put("Networks", nets), trackers));

        assertEquals(2, infos.size());
        AdNetworkInfo first = infos.get(0), second = infos.get(1);
        assertEquals("First", first.getName());
        assertEquals("S2S", first.getIntegrationType());
        // A timeout of "60" seconds becomes 60 * 1000 = 60000 ms. The empty timeout of the second
        // entry gives 0.
        assertEquals(60000L, first.getCacheTime());
        assertEquals(1, first.rewardedEnabled);
        assertEquals(0, first.interstitialEnabled);
        // The adFormat value 5 is what getPriority returns.
        assertEquals(5, first.getPriority());
        assertEquals("http://ads/First?s=[SDK_SCREEN_ID]", first.getPlacement());
        assertEquals("Second", second.getName());
        assertEquals(0L, second.getCacheTime());
        assertEquals(1, second.interstitialEnabled);
        assertEquals("", second.getPlacement()); // only S2S networks take the request URL

        AdNetworkRegistry reg = AdNetworkRegistry.getInstance();
        assertEquals(HttpMethod.POST, reg.get("session_tracker").getMethod());
        assertEquals("http://t/session", reg.get("session_tracker").getUrl());
        assertEquals("data=[SDK_STAT]", reg.get("session_tracker").getUrlTemplate());
        assertEquals(HttpMethod.GET, reg.get("failed_tracker").method);
        // A tracker without a url is not registered at all, so the lookup gives null.
        assertNull(reg.get("iga_tracker"));
        // refresh_rate_in_days from get_apps_list lands in the preferences, not in the registry.
        assertEquals(7, PreferenceStore.getInstance().getRefreshRateInDays());

        // createNetworks: S2S gives the built-in network; an unloadable class is dropped.
        List<AdNetwork> created = NetworkFactory.createNetworks(AdManager.getInstance().getContext(), infos);
        assertEquals(1, created.size());
        assertTrue(created.get(0) instanceof TellalinAdNetwork);
        // The created network carries info equal to the first parsed entry.
        assertEquals(first, created.get(0).getAdNetworkInfo());
    }

    /**
     * Passes only if parsing throws AdException with exactly this message.
     */
    private static void assertRejected(String response, String message) throws Exception {
        try {
            NetworkFactory.parseMediationResponse(response);
            fail("expected AdException " + message);
        } catch (AdException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void othersThatIsNotJsonIsInvalidData() throws Exception {
        // The error code text is followed directly by the server message.
        assertRejected(response("1", "not json", null), ErrorCode.ERROR_INVALID_DATA.toString() + " msg");
    }

    @Test
    public void failedStatusIsRejectedAndRegistersNoTracker() throws Exception {
        JSONObject trackers = new JSONObject().put("session_tracker", new JSONObject().put("type", "POST").put("url", "http://t/s"));
        JSONObject others = new JSONObject().put("Networks", new JSONArray().put(network("A", "S2S", "1", 1, 1, 0)));
        // A status of "0" is rejected before any tracker is registered.
        assertRejected(response("0", others, trackers), "Network Request Failed msg");
        assertNull(AdNetworkRegistry.getInstance().get("session_tracker"));
    }

    @Test
    public void missingNetworkListIsNoAdNetwork() throws Exception {
        // Unlike the invalid-data case, this message has no server message appended.
        assertRejected(response("1", new JSONObject(), null), ErrorCode.ERROR_NO_ADNETWORK.toString());
    }

    @Test
    public void emptyResponseGivesNoNetworksWithoutError() throws Exception {
        // An empty body yields an empty list instead of throwing.
        assertTrue(NetworkFactory.parseMediationResponse("").isEmpty());
    }
}
