// Stand-in for MoPub's ConsentStatus (outside code, not served here): only what this project calls.
package com.mopub.common.privacy;

public enum ConsentStatus {
    EXPLICIT_YES,
    UNKNOWN
}
