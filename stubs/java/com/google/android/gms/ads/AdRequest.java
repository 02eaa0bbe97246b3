// Stand-in for Google Mobile Ads' AdRequest (outside code, not served here): only what this project calls.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Ad unit ids containing this marker answer "no fill" in the stand-in ads. */
    public static final String NO_FILL_MARKER = "nofill";

    final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    /**
     * The error a stand-in load answers with for this ad unit, or null when it fills.
     */
    public static LoadAdError loadError(String adUnitId) {
        if (adUnitId == null || adUnitId.trim().length() == 0) {
            return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", "com.google.android.gms.ads");
        }
        if (adUnitId.contains(NO_FILL_MARKER)) {
            return new LoadAdError(ERROR_CODE_NO_FILL, "No fill", "com.google.android.gms.ads");
        }
        return null;
    }

    public static final class Builder {

        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(networkExtras);
        }
    }
}
