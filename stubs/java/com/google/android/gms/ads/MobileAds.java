// Stand-in for Google Mobile Ads' MobileAds (outside code, not served here): only what this project calls.
package com.google.android.gms.ads;

public final class MobileAds {

    private static RequestConfiguration requestConfiguration;

    private MobileAds() {
    }

    /** Process-wide configuration for later requests. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
