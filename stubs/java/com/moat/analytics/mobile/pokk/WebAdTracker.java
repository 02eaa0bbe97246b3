// Stand-in for Moat's WebAdTracker (outside code, not served here): only what this project calls.
// One measurement session for a web ad; keeps and prints what it is told.
package com.moat.analytics.mobile.pokk;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class WebAdTracker {

    private final int sessionId;
    private final List<String> events = new ArrayList<>();
    private TrackerListener listener;

    WebAdTracker(int sessionId, WebView webView) {
        this.sessionId = sessionId;
        record("created for " + (webView != null ? webView.getClass().getSimpleName() : "no view"));
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    public void startTracking() {
        record("start");
        if (listener != null) {
            listener.onTrackingStarted("web ad session " + sessionId + " started");
        }
    }

    public void stopTracking() {
        record("finish");
        if (listener != null) {
            listener.onTrackingStopped("web ad session " + sessionId + " stopped");
        }
    }

    /** The events recorded so far, oldest first. */
    public List<String> getEvents() {
        return new ArrayList<>(events);
    }

    private void record(String event) {
        events.add(event);
        MoatFactory.print("web session " + sessionId + ": " + event);
    }
}
