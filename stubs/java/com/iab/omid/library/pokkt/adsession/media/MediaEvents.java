// Stand-in for IAB Open Measurement's MediaEvents (outside code, not served here): only what this project calls.
// Every call is recorded in the session it was made for.
package com.iab.omid.library.pokkt.adsession.media;

import com.iab.omid.library.pokkt.adsession.AdSession;

public final class MediaEvents {

    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    /**
     * Unlike OMID, this needs no native media-events owner, and start and volumeChange check no
     * ranges.
     */
    public static MediaEvents createMediaEvents(AdSession adSession) {
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        adSession.record("media start, duration " + duration + ", volume " + mediaPlayerVolume);
    }

    public void firstQuartile() {
        adSession.record("first quartile");
    }

    public void midpoint() {
        adSession.record("midpoint");
    }

    public void thirdQuartile() {
        adSession.record("third quartile");
    }

    public void complete() {
        adSession.record("complete");
    }

    public void pause() {
        adSession.record("pause");
    }

    public void resume() {
        adSession.record("resume");
    }

    public void bufferStart() {
        adSession.record("buffer start");
    }

    public void bufferFinish() {
        adSession.record("buffer finish");
    }

    public void skipped() {
        adSession.record("skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        adSession.record("volume " + mediaPlayerVolume);
    }

    public void playerStateChange(PlayerState playerState) {
        adSession.record("player state " + playerState);
    }

    public void adUserInteraction(InteractionType interactionType) {
        adSession.record("user interaction " + interactionType);
    }
}
