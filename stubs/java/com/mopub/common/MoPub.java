// Stand-in for MoPub's MoPub entry class (outside code, not served here): only what this project calls.
package com.mopub.common;

import com.mopub.common.privacy.PersonalInfoManager;

public final class MoPub {

    private static final PersonalInfoManager PERSONAL_INFO_MANAGER = new PersonalInfoManager();

    private MoPub() {
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return PERSONAL_INFO_MANAGER;
    }
}
