// Stand-in for MoPub's AdData (outside code, not served here): only what this project calls.
package com.mopub.mobileads;

import java.util.HashMap;
import java.util.Map;

public class AdData {

    private final Map<String, String> extras;

    public AdData(Map<String, String> extras) {
        this.extras = extras != null ? extras : new HashMap<String, String>();
    }

    /** The server extras of the ad unit. */
    public Map<String, String> getExtras() {
        return extras;
    }
}
