// Stand-in for IAB Open Measurement's InteractionType (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession.media;

public enum InteractionType {
    CLICK,
    INVITATION_ACCEPTED
}
