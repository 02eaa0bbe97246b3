// Stand-in for IAB Open Measurement's AdSession (outside code, not served here): only what this project calls.
// Each session keeps and prints the events sent to it (AdEvents and MediaEvents record here); nothing is sent.
package com.iab.omid.library.pokkt.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdSession {

    private static final List<AdSession> SESSIONS = Collections.synchronizedList(new ArrayList<AdSession>());

    private final int sessionId;
    private final List<String> events = new ArrayList<>();

    private AdSession(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Unlike OMID, this works before Omid.activate; the library throws when the SDK is not active.
     */
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        AdSession session = new AdSession(SESSIONS.size() + 1);
        SESSIONS.add(session);
        session.record("created: " + configuration + "; " + context);
        return session;
    }

    public void start() {
        record("start");
    }

    public void registerAdView(View adView) {
        record("ad view " + (adView != null ? adView.getClass().getSimpleName() : null));
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        record("friendly obstruction " + (view != null ? view.getClass().getSimpleName() : null) + " " + purpose
                + (detailedReason != null ? " (" + detailedReason + ")" : ""));
    }

    public void finish() {
        record("finish");
    }

    /** The events recorded so far, oldest first. */
    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** Every session made so far. */
    public static List<AdSession> getSessions() {
        return new ArrayList<>(SESSIONS);
    }

    /** Keeps and prints one event of this session. */
    public void record(String event) {
        synchronized (events) {
            events.add(event);
        }
        System.out.println("[OMID stand-in] session " + sessionId + ": " + event);
    }
}
