// Stand-in for MoPub's MoPubErrorCode (outside code, not served here): only what this project calls.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_NO_FILL,
    NETWORK_INVALID_STATE,
    ADAPTER_CONFIGURATION_ERROR,
    CANCELLED,
    INLINE_LOAD_ERROR,
    FULLSCREEN_LOAD_ERROR,
    FULLSCREEN_SHOW_ERROR
}
