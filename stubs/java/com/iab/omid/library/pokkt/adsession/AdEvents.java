// Stand-in for IAB Open Measurement's AdEvents (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession;

import com.iab.omid.library.pokkt.adsession.media.VastProperties;

public final class AdEvents {

    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents(adSession);
    }

    public void loaded() {
        adSession.record("loaded");
    }

    public void loaded(VastProperties vastProperties) {
        adSession.record("loaded " + vastProperties);
    }

    /**
     * Unlike OMID, this checks neither impression owner nor session state.
     */
    public void impressionOccurred() {
        adSession.record("impression");
    }
}
