// Stand-in for IAB Open Measurement's VastProperties (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession.media;

public final class VastProperties {

    private final boolean skippable;
    private final float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, float skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean isAutoPlay,
                                                                       Position position) {
        return new VastProperties(true, skipOffset, isAutoPlay, position);
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
        return new VastProperties(false, 0, isAutoPlay, position);
    }

    @Override
    public String toString() {
        return (skippable ? "skippable after " + skipOffset + " s" : "not skippable")
                + ", autoplay " + autoPlay + ", " + position;
    }
}
