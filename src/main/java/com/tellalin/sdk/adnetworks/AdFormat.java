// The ad formats, each with the code the ad server uses for it.
package com.tellalin.sdk.adnetworks;

public enum AdFormat {
    /**
     * No specific format requested (a full-screen ad); not a server code.
     */
    NONE(-1),
    VIDEO(0),
    BANNER(1),
    /**
     * The codes skip 2, so ordinal() does not equal getValue(); map by getValue.
     */
    INTERSTITIAL(3),
    BRANDING(4),
    NATIVE(5);

    private final int value;

    AdFormat(int value) {
        this.value = value;
    }

    /**
     * The server's "ad_format" code of this format.
     */
    public int getValue() {
        return value;
    }
}
