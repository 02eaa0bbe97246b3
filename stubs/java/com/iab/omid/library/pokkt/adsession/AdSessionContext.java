// Stand-in for IAB Open Measurement's AdSessionContext (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession;

import android.webkit.WebView;

import java.util.List;

public final class AdSessionContext {

    private final String description;

    private AdSessionContext(String description) {
        this.description = description;
    }

    /**
     * Unlike OMID, this drops the webView, URL and reference data.
     */
    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
                                                              String contentUrl, String customReferenceData) {
        return new AdSessionContext("html, partner " + partner);
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl,
            String customReferenceData) {
        return new AdSessionContext("native, partner " + partner + ", verification " + verificationScriptResources);
    }

    @Override
    public String toString() {
        return description;
    }
}
