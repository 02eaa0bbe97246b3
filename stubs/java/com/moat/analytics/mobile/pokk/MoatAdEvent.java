// Stand-in for Moat's MoatAdEvent (outside code, not served here): only what this project calls.
package com.moat.analytics.mobile.pokk;

public class MoatAdEvent {

    /** Static member the project reads to check that the library is present. */
    public static Integer a = 0;

    public static final double VOLUME_MUTED = 0.0;
    public static final double VOLUME_UNMUTED = 1.0;

    public final MoatAdEventType eventType;
    public final Integer value;

    public MoatAdEvent(MoatAdEventType eventType, Integer value) {
        this.eventType = eventType;
        this.value = value;
    }

    @Override
    public String toString() {
        return eventType + "(" + value + ")";
    }
}
