// Stand-in for IAB Open Measurement's VerificationScriptResource (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession;

import java.net.URL;

public final class VerificationScriptResource {

    private final String vendorKey;
    private final URL resourceUrl;
    private final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    /**
     * Unlike OMID, this accepts a null or empty vendor key, URL or parameters.
     */
    public static VerificationScriptResource createVerificationScriptResourceWithParameters(
            String vendorKey, URL resourceUrl, String verificationParameters) {
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
        return new VerificationScriptResource(null, resourceUrl, null);
    }

    @Override
    public String toString() {
        return (vendorKey != null ? vendorKey + " " : "") + resourceUrl
                + (verificationParameters != null ? " [" + verificationParameters + "]" : "");
    }
}
