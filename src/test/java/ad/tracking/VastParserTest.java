package ad.tracking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ad.analytics.AdManager;
import app.model.PreferenceStore;

/** VAST parsing as AdResponseParser.parseVastResponse drives it: new VastParser().parseVast(markup, context). */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
    private HttpServer server;
    private String base;
    private Context context;
    private final List<String> fetched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AdManager.instance = null;
        PreferenceStore.instance = null;
        AdManager.getInstance().setTellalinConfig("app", "secret", Robolectric.buildActivity(Activity.class).get());
        context = AdManager.getInstance().getContext();
        // Port 0 lets the OS choose a free port, so base can only be built after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vast/", ex -> {
            String path = ex.getRequestURI().getPath();
            fetched.add(path);
            // /vast/hopN serves a wrapper pointing to hop(N-1), and hop0 points to the inline ad.
            // /vast/loop points to itself, and any other path gets 404. substring(9) drops the 9
            // characters of "/vast/hop".
            String doc = path.equals("/vast/inline.xml") ? vast("inline")
                    : path.equals("/vast/loop") ? wrapperTo("/vast/loop")
                    : path.equals("/vast/hop0") ? wrapperTo("/vast/inline.xml")
                    : path.startsWith("/vast/hop") ? wrapperTo("/vast/hop" + (Integer.parseInt(path.substring(9)) - 1)) : "";
            byte[] body = doc.getBytes(StandardCharsets.UTF_8);
            // An empty document is sent as a 404 with length -1, meaning no body, which simulates
            // a target that cannot be fetched.
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The ad server stand-in's documents, with its {{BASE}} placeholder filled. */
    private String vast(String name) {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs/adserver/data/vast/" + name + ".xml")), StandardCharsets.UTF_8)
                    .replace("{{BASE}}", base);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String wrapperTo(String path) {
        // The wrapper document targets inline.xml, so rewriting that URL can aim a wrapper at any
        // path on the local server.
        return vast("wrapper").replace(base + "/vast/inline.xml", base + path);
    }

    private VastParser parse(String markup) {
        VastParser parser = new VastParser();
        parser.parseVast(markup, context);
        return parser;
    }

    private List<String> urls(VastParser p, String event) {
        List<String> out = new ArrayList<>();
        for (Tracker t : p.trackers.get(event)) out.add(t.getUrl());
        return out;
    }

    private String t(String event, String ad) {
        return base + "/t/" + event + "?ad=" + ad;
    }

    @Test
    public void inlineDocumentYieldsTrackersMediaSkipDurationAndEndCard() {
        VastParser p = parse(vast("inline"));
        String ad = "standin-vast-1";
        assertEquals(0, p.getErrorCode());
        assertEquals(ad, p.adId);
        assertEquals(Arrays.asList(t("impression", ad)), urls(p, "Impression"));
        assertEquals(Arrays.asList(base + "/t/error?ad=" + ad + "&code=[ERRORCODE]"), urls(p, "Error"));
        for (String e : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "skip", "mute"}) {
            assertEquals(Arrays.asList(t(e, ad)), urls(p, e));
        }
        // A progress offset of "00:00:01" is 1000 ms.
        assertEquals(1000.0, p.trackers.get("progress").get(0).getOffset(), 0.0);
        assertEquals(Arrays.asList(t("click", ad)), urls(p, "ClickTracking"));
        assertEquals(base + "/landing?ad=" + ad, p.clickThroughUrl);
        assertEquals(1, p.getMediaFiles().size());
        assertEquals(base + "/creatives/video.mp4", p.selectMediaFile().getValue());
        assertEquals(1000.0, p.skipOffset, 0.0);
        assertEquals(2000L, p.duration.toMillis());

        assertEquals(1, p.companions.size());
        VastParser2.Companion card = p.companions.get(0);
        assertEquals(320, card.getWidth());
        assertEquals(base + "/creatives/image.png", card.getStaticResourceUrl());
        assertEquals(base + "/landing?ad=" + ad + "&from=endcard", card.getClickThrough());
        assertEquals(t("endcard_view", ad), card.getTrackingEvents().get("creativeView").get(0).getUrl());
        assertEquals(t("endcard_click", ad), card.getClickTrackers().get(0).getUrl());
    }

    @Test
    public void wrapperFetchesTheInlineAdAndMergesItsTrackers() {
        VastParser p = parse(vast("wrapper"));
        String w = "standin-wrapper-1", ad = "standin-vast-1";
        assertEquals(0, p.getErrorCode());
        assertEquals(Arrays.asList("/vast/inline.xml"), fetched);
        assertEquals(w, p.adId); // the id of the first document is kept
        // In each event list the wrapper's trackers come before the inline ad's.
        assertEquals(Arrays.asList(t("wrapper_impression", w), t("impression", ad)), urls(p, "Impression"));
        assertEquals(Arrays.asList(t("wrapper_start", w), t("start", ad)), urls(p, "start"));
        assertEquals(Arrays.asList(t("wrapper_complete", w), t("complete", ad)), urls(p, "complete"));
        assertEquals(Arrays.asList(t("wrapper_click", w), t("click", ad)), urls(p, "ClickTracking"));
        assertEquals(base + "/creatives/video.mp4", p.selectMediaFile().getValue());
        assertEquals(1, p.companions.size());
    }

    @Test
    public void wrapperWhoseTargetCannotBeFetchedFailsWithoutRepeatingItsTrackers() {
        VastParser p = parse(wrapperTo("/vast/gone.xml"));
        // An unreachable wrapper target gives error 301.
        assertEquals(301, p.getErrorCode());
        assertEquals(Arrays.asList("/vast/gone.xml"), fetched);
        // Only the wrapper's own impression tracker is present, once.
        assertEquals(1, p.trackers.get("Impression").size());

        // Removing the tag URI entirely also gives 301.
        VastParser noTag = parse(vast("wrapper").replaceAll("<VASTAdTagURI>.*</VASTAdTagURI>", ""));
        assertEquals(301, noTag.getErrorCode());
    }

    @Test
    public void percentOffsetsAreTakenOfTheDurationInEveryVersion() {
        for (String version : new String[]{"2.0", "3.0", "4.0"}) {
            VastParser p = parse(vast("inline").replace("version=\"3.0\"", "version=\"" + version + "\"")
                    .replace("skipoffset=\"00:00:01\"", "skipoffset=\"50%\"").replace("offset=\"00:00:01\"", "offset=\"25%\""));
            // 25% of the 2000 ms duration is 500 ms, and a 50% skip offset is 1000 ms. The skip
            // offset is not checked for version 2.0.
            assertEquals(version, 500.0, p.trackers.get("progress").get(0).getOffset(), 0.0);
            if (!version.equals("2.0")) assertEquals(version, 1000.0, p.skipOffset, 0.0);
        }
    }

    @Test
    public void everyMediaFileIsKept_andAnExtensionTrackerWithoutEventIsSkipped() {
        // Adding a second media file must not change which one selectMediaFile picks.
        String other = "<MediaFile type=\"video/x-mp4\"><![CDATA[" + base + "/creatives/other.mp4]]></MediaFile>";
        String extra = "<Extensions><Extension><Tellalin><ExtraTrackingEvents><Tracking>" + base + "/t/noevent</Tracking>"
                + "<Tracking event=\"extra\">" + base + "/t/extra</Tracking></ExtraTrackingEvents></Tellalin></Extension></Extensions>";
        for (String version : new String[]{"3.0", "4.0"}) {
            VastParser p = parse(vast("inline").replace("version=\"3.0\"", "version=\"" + version + "\"")
                    .replace("</MediaFiles>", other + "</MediaFiles>").replace("</Creatives>", "</Creatives>" + extra));
            assertEquals(version, 2, p.getMediaFiles().size());
            assertEquals(base + "/creatives/video.mp4", p.selectMediaFile().getValue());
        }
        // The Tracking element without an event attribute is dropped, and only the "extra" one is
        // kept under its event name.
        assertEquals(Arrays.asList(base + "/t/extra"), urls(parse(vast("inline").replace("version=\"3.0\"", "version=\"4.0\"")
                .replace("</Creatives>", "</Creatives>" + extra)), "extra"));
    }

    @Test
    public void wrapperChainIsFollowedUpToFiveDocumentsAndAnEndlessOneFailsWith302() {
        VastParser chained = parse(wrapperTo("/vast/hop2")); // wrapper, hop2, hop1, hop0, then the inline ad fifth
        assertEquals(0, chained.getErrorCode());
        assertEquals(5, chained.trackers.get("Impression").size()); // four wrappers and the ad
        assertEquals(base + "/creatives/video.mp4", chained.selectMediaFile().getValue());

        // Cleared so that only the endless chain's fetches are counted.
        fetched.clear();
        VastParser endless = parse(wrapperTo("/vast/loop"));
        assertEquals(302, endless.getErrorCode());
        // The first wrapper comes from the markup and is not fetched. The successful chain needs
        // four fetches, while the loop stops after five.
        assertEquals(5, fetched.size());
    }
}
