// Stand-in for IAB Open Measurement's Omid (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt;

import android.content.Context;

public final class Omid {

    /** Static member the project reads to check that the library is present. */
    public static int a = 0;

    private static boolean active = false;

    private Omid() {
    }

    public static boolean activate(Context context) {
        active = true;
        return true;
    }

    public static boolean isActive() {
        return active;
    }
}
