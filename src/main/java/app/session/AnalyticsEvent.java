// Mediation events counted per ad network in a session; the code is the event name sent to network_event_tracker.
package app.session;

public enum AnalyticsEvent {
    /**
     * The codes are the names sent to the server. Renaming a constant keeps the reported name, but
     * changing a code changes it.
     */
    MEDIATION_NETWORK_CACHE_SUCCESS("MediationNetworkCacheSuccess"),
    MEDIATION_NETWORK_DISPLAYED("MediationNetworkDisplayed"),
    MEDIATION_NETWORK_DEFAULTED("MediationNetworkDefaulted");

    private final String code;

    AnalyticsEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
