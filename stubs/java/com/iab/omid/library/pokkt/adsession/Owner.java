// Stand-in for IAB Open Measurement's Owner (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession;

public enum Owner {
    NATIVE,
    JAVASCRIPT,
    NONE
}
