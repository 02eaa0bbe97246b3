// Stand-in for Play services' AdvertisingIdClient (outside code, not served here): only what this project calls.
// Answers as on a device without Google Play services (the lookup throws, and the caller gets no id), unless the
// system property adId gives the device's advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (System.getProperty("adId", "").isEmpty()) {
            throw new IOException("Google Play services not available");
        }
        return new Info(System.getProperty("adId"), false);
    }

    public static final class Info {

        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
