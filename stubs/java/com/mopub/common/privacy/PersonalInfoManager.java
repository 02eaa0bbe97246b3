// Stand-in for MoPub's PersonalInfoManager (outside code, not served here): only what this project calls.
// Answers as a host that has not determined GDPR: applicability unknown, consent unknown.
package com.mopub.common.privacy;

public class PersonalInfoManager {

    /** Null means MoPub does not know yet whether GDPR applies. */
    public Boolean gdprApplies() {
        // Always null in this stub; MoPub gives true or false once it knows whether GDPR applies.
        return null;
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return ConsentStatus.UNKNOWN;
    }
}
