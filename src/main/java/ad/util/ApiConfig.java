// Server addresses and fixed view ids read across the SDK.
package ad.util;

/**
 * One setting chooses the servers: the system property "tellalin.server" (read once, when the
 * class loads) or {@link #setServer(String)}. Unset, the production hosts the code names are
 * used. Set (e.g. "http://127.0.0.1:8080/"), every server address points at that one host and
 * the production prefixes in server-sent URLs are swapped for it.
 */
public final class ApiConfig {

    /** Production prefix of the ad and config API. */
    public static final String PROD_API_HOST = "https://ads.example/api/";

    /** Production prefix of the tracker API. */
    public static final String PROD_TRACKER_HOST = "https://tracker.example/api/";

    /** Marker of a non-production host; none of the production hosts carries it. */
    public static final String STAGE_MARKER = "stage";

    /** Path of the config call (ad-network list and trackers); the query is appended as is. */
    public static final String AD_NETWORKS_PATH = "adnetworks?";

    /** View id of the video surface; anchors the player's RelativeLayout rules. */
    public static final int PLAYER_VIEW_ID = 2001;

    /** View id of the overlay above the video surface. */
    public static final int OVERLAY_VIEW_ID = 2002;

    /** Host of the ad and config API; replaces "https://ads.example/api/" when it carries apiHostMarker. */
    public static String apiHost;

    /** Host of the tracker API; replaces the tracker and category prefixes when it carries hostMarker/urlPrefix. */
    public static String baseUrl;

    /**
     * With no server set, apiHostMarker, hostMarker and urlPrefix all hold "stage".
     */
    public static String apiHostMarker;

    public static String hostMarker;

    public static String urlPrefix;

    /** Config call URL, ending in "?" so the query string can be appended. */
    public static String AD_NETWORKS_URL;

    static {
        // The property is read only here, so changing it after class load has no effect unless
        // setServer is called.
        setServer(System.getProperty("tellalin.server"));
    }

    private ApiConfig() {
    }

    /**
     * Points all server addresses at the given host; null or "" restores the production hosts.
     * When a server is set it is its own marker, so the code's prefix swapping always applies.
     */
    public static synchronized void setServer(String server) {
        // A whitespace-only value counts as unset and restores the production hosts.
        boolean custom = server != null && server.trim().length() > 0;
        if (custom) {
            server = server.trim();
            if (!server.endsWith("/")) {
                server = server + "/";
            }
        }
        apiHost = custom ? server : PROD_API_HOST;
        baseUrl = custom ? server : PROD_TRACKER_HOST;
        apiHostMarker = custom ? server : STAGE_MARKER;
        // hostMarker and urlPrefix always end up equal to apiHostMarker.
        hostMarker = apiHostMarker;
        urlPrefix = apiHostMarker;
        // This must come after apiHost is assigned so the URL follows the new server.
        AD_NETWORKS_URL = apiHost + AD_NETWORKS_PATH;
    }
}
