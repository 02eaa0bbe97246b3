// Stand-in for IAB Open Measurement's ImpressionType (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession;

public enum ImpressionType {
    DEFINED_BY_JAVASCRIPT,
    BEGIN_TO_RENDER
}
