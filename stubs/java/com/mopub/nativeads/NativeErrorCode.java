// Stand-in for MoPub's NativeErrorCode (outside code, not served here): only what this project calls.
package com.mopub.nativeads;

public enum NativeErrorCode {
    EMPTY_AD_RESPONSE,
    UNSPECIFIED,
    NETWORK_INVALID_STATE,
    NATIVE_ADAPTER_CONFIGURATION_ERROR
}
