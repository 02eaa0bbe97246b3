// Stand-in for Moat's MoatFactory (outside code, not served here): only what this project calls.
// Every tracker it makes is a measurement session that keeps and prints its events; nothing is sent.
package com.moat.analytics.mobile.pokk;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoatFactory {

    private static final List<Object> SESSIONS = Collections.synchronizedList(new ArrayList<Object>());

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        WebAdTracker tracker = new WebAdTracker(SESSIONS.size() + 1, webView);
        SESSIONS.add(tracker);
        return tracker;
    }

    public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        ReactiveVideoTracker tracker = new ReactiveVideoTracker(SESSIONS.size() + 1, plugin.partnerCode);
        SESSIONS.add(tracker);
        return tracker;
    }

    /** Every tracker made so far, each with its recorded events. */
    public static List<Object> getSessions() {
        return new ArrayList<>(SESSIONS);
    }

    static void print(String line) {
        System.out.println("[Moat stand-in] " + line);
    }
}
