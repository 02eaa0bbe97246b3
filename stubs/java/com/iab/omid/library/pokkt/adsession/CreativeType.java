// Stand-in for IAB Open Measurement's CreativeType (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession;

public enum CreativeType {
    DEFINED_BY_JAVASCRIPT,
    HTML_DISPLAY,
    NATIVE_DISPLAY,
    VIDEO
}
