// Stand-in for Google Mobile Ads' MediationConfiguration (outside code, not served here): only what this project calls.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

public class MediationConfiguration {

    private final Bundle serverParameters;

    public MediationConfiguration(Bundle serverParameters) {
        this.serverParameters = serverParameters;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }
}
