// Stand-in for Moat's MoatAnalytics (outside code, not served here): only what this project calls.
package com.moat.analytics.mobile.pokk;

import android.app.Application;

public class MoatAnalytics {

    /** Static member the project reads to check that the library is present. */
    public static int h = 0;

    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    private boolean started = false;

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(MoatOptions options, Application application) {
        if (!started) {
            started = true;
            MoatFactory.print("analytics started (logging " + options.loggingEnabled + ")");
        }
    }
}
