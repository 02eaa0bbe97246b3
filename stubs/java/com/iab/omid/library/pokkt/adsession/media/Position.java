// Stand-in for IAB Open Measurement's Position (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession.media;

public enum Position {
    STANDALONE
}
