// Stand-in for IAB Open Measurement's FriendlyObstructionPurpose (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
