package ad.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ad.analytics.AdManager;
import app.model.PreferenceStore;
import constants.ErrorCode;
import exceptions.AdException;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Both singletons are dropped so this test's activity becomes the context. The offline
        // test reads connectivity through that same context.
        AdManager.instance = null;
        PreferenceStore.instance = null;
        AdManager.getInstance().setTellalinConfig("app", "secret", Robolectric.buildActivity(Activity.class).get());
        // Port 0 lets the OS pick a free port. The base URL is only known after the bind, so it is
        // set once the server is up.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/moved", ex -> {
            // This is read when a request arrives, by which time setUp has filled in base.
            ex.getResponseHeaders().add("Location", base + "/plain");
            // Length -1 sends the status with no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/nowhere", ex -> {
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/plain", ex -> reply(ex, 200, null, "line one\nline two\n".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/zipped", ex -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write("compressed body".getBytes(StandardCharsets.UTF_8));
            }
            reply(ex, 200, "gzip", bytes.toByteArray());
        });
        server.createContext("/broken", ex -> reply(ex, 500, null, "oops".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/echo", ex -> reply(ex, 200, null, ex.getRequestBody().readAllBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String encoding, byte[] body) throws java.io.IOException {
        if (encoding != null) ex.getResponseHeaders().add("Content-Encoding", encoding);
        // The length counts bytes, and the headers must go out with it before the body is written.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void redirectIsFollowedAndTheTargetBodyReturned() throws Exception {
        // The body's final newline is dropped and the inner one is kept.
        assertEquals("line one\nline two", HttpClient.getRequest(base + "/moved").body);
    }

    @Test
    public void redirectWithoutLocationIsAnUnknownError() {
        // The JDK hands a 302 without Location back to HttpClient's own redirect branch.
        try {
            HttpClient.getRequest(base + "/nowhere");
            fail("302 without Location must throw");
        } catch (AdException e) {
            assertEquals(ErrorCode.ERROR_UNKNOWN.toString(), e.getMessage());
        }
    }

    @Test
    public void gzipBodyIsInflatedWhenTheServerSaysSo() throws Exception {
        // The request has an empty body and default settings. The inflated text must come back,
        // not the gzip bytes.
        assertEquals("compressed body", HttpClient.request(base + "/zipped", "", new app.task.HttpRequest()));
    }

    @Test
    public void postBodyWithNonAsciiTextIsSentWhole() throws Exception {
        app.task.HttpRequest post = new app.task.HttpRequest();
        post.method = app.task.HttpMethod.POST;
        // "name=Zoë" is 8 characters but 9 bytes in UTF-8, and the echo must return all 9.
        assertEquals("name=Zoë", HttpClient.request(base + "/echo", "name=Zoë", post));
    }

    @Test
    public void serverErrorStatusThrowsServerError() {
        try {
            HttpClient.getRequest(base + "/broken");
            fail("500 must throw");
        } catch (AdException e) {
            assertEquals(ErrorCode.ERROR_SERVER.toString(), e.getMessage());
        }
    }

    @Test
    public void noActiveNetworkThrowsNoConnectionBeforeAnyRequest() {
        ConnectivityManager cm = (ConnectivityManager) AdManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request must fail before it connects to the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            HttpClient.getRequest(base + "/plain");
            fail("offline must throw");
        } catch (AdException e) {
            assertEquals(ErrorCode.ERROR_NO_CONNECTION.toString(), e.getMessage());
        }
    }

    @Test
    public void unreachableHostThrowsConnectionError() throws Exception {
        int port = server.getAddress().getPort();
        // Stopping the server frees the port, so the connection is refused rather than answered.
        server.stop(0);
        try {
            HttpClient.getRequest("http://127.0.0.1:" + port + "/plain");
            fail("closed port must throw");
        } catch (AdException e) {
            assertEquals(ErrorCode.ERROR_CONNECTION.toString(), e.getMessage());
        }
    }
}
