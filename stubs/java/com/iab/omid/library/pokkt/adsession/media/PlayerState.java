// Stand-in for IAB Open Measurement's PlayerState (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession.media;

public enum PlayerState {
    MINIMIZED,
    COLLAPSED,
    NORMAL,
    EXPANDED,
    FULLSCREEN
}
