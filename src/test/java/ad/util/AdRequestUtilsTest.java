package ad.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ad.analytics.AdManager;
import com.tellalin.sdk.AdConfig;
import ad.tracking.VastParser;
import app.model.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class AdRequestUtilsTest {
    /**
     * The template covers every screen macro, plus a literal os_version and an unknown macro that
     * must pass through unchanged.
     */
    private static final String TEMPLATE = "http://ads.test/ad?screenId=[SDK_SCREEN_ID]&appId=[SDK_APP_ID]"
            + "&udid=[SDK_UD_ID]&timestamp=[SDK_TIMESTAMP]&token=[SDK_TOKEN]&sw=[SDK_SCREEN_WIDTH]&sh=[SDK_SCREEN_HEIGHT]"
            + "&cached=[SDK_CACHED_OFFER_IDS]&gdpr=[SDK_GDPR_APPLICABLE]&os_version=15&x=[SDK_NOT_A_MACRO]";
    private Context context;

    @Before
    public void setUp() {
        AdManager.instance = null;
        PreferenceStore.instance = null;
        // The space in the app id shows up as "my+app" once it is encoded into a tracker URL.
        AdManager.getInstance().setTellalinConfig("my app", "secret", Robolectric.buildActivity(Activity.class).get());
        context = AdManager.getInstance().getContext();
    }

    private static AdConfig config() {
        AdConfig config = new AdConfig("main screen");
        // A nonzero width overrides the device width. The height stays 0, so the device height is
        // used.
        config.sWidth = 320;
        return config;
    }

    @Test
    public void adRequestUrlGetsEveryKnownMacroAndASignedToken() throws Exception {
        String url = AdRequestUtils.fillScreenMacros(context, TEMPLATE, config());
        Uri uri = Uri.parse(url);
        String udid = PreferenceStore.getInstance().getAppUuid();
        assertEquals("main screen", uri.getQueryParameter("screenId"));
        assertEquals("my app", uri.getQueryParameter("appId"));
        assertEquals(udid, uri.getQueryParameter("udid"));
        // The token signs exactly the timestamp that is sent: md5(uuid + timestamp + secret).
        assertEquals(HashUtils.md5(udid + uri.getQueryParameter("timestamp") + "secret"), uri.getQueryParameter("token"));
        assertEquals("320", uri.getQueryParameter("sw")); // configured size wins
        assertEquals(DeviceInfo.getScreenHeight(context), uri.getQueryParameter("sh")); // 0 means the device's
        assertEquals("0", uri.getQueryParameter("cached")); // no stored offer
        assertEquals("false", uri.getQueryParameter("gdpr"));
        assertEquals("15", uri.getQueryParameter("os_version"));
        assertTrue(url, url.contains("&x=[SDK_NOT_A_MACRO]&ecs=1")); // unknown macro kept, flag appended
    }

    @Test
    public void gdprRestrictionBlanksPersonalFieldsButStillSendsTheFlag() {
        // This sets GDPR as applicable with no consent available, which restricts personal fields.
        AdManager.getInstance().getConsentInfo().setGDPRApplicable(true);
        AdManager.getInstance().getConsentInfo().setGDPRConsentAvailable(false);
        Uri uri = Uri.parse(AdRequestUtils.fillScreenMacros(context, TEMPLATE, config()));
        // Device fields and even the literal os_version value are blanked, while screenId is still
        // sent.
        assertEquals("", uri.getQueryParameter("sw"));
        assertEquals("", uri.getQueryParameter("os_version"));
        assertEquals("true", uri.getQueryParameter("gdpr"));
        assertEquals("main screen", uri.getQueryParameter("screenId"));
    }

    @Test
    public void trackerMacrosAreEncodedAndMissingValuesSentEmpty() {
        String url = AdRequestUtils.fillUrlAndOfferMacros(context, "http://t/f?url=[SDK_URL]&offer=[SDK_OFFER_ID]&app=[SDK_APP_ID]",
                "http://a.b/c?d=1&e=2", null);
        // SDK_URL is form-encoded and the null offer becomes empty.
        assertEquals("http://t/f?url=http%3A%2F%2Fa.b%2Fc%3Fd%3D1%26e%3D2&offer=&app=my+app", url);
    }

    @Test
    public void vastMacrosAreFilledAndUnknownOnesLeft() {
        String tag = "http://v/t?type=[ADTYPE]&cb=[CACHEBUSTING]&ifa=[IFATYPE]&ua=[CLIENTUA]&err=[ERRORCODE]";
        // With no parser, ERRORCODE stays bracketed, CACHEBUSTING becomes digits, and CLIENTUA
        // takes the built-in player string.
        String plain = AdRequestUtils.fillVastMacros(tag, context, null);
        assertTrue(plain, plain.matches("http://v/t\\?type=Video&cb=\\d+&ifa=aaid"
                + "&ua=TellalinAndroidPlayer%2F8\\.1\\.0\\+TellalinVastPlugin%2F8\\.1\\.0&err=\\[ERRORCODE\\]"));
        VastParser parser = new VastParser();
        // The parser's clientUa replaces the built-in UA and is encoded with "+" for the space.
        parser.clientUa = "Srv UA";
        assertTrue(AdRequestUtils.fillVastMacros(tag, context, parser).contains("&ua=Srv+UA&"));
    }
}
