// Stand-in for Moat's VideoTrackerListener (outside code, not served here): only what this project calls.
package com.moat.analytics.mobile.pokk;

public interface VideoTrackerListener {
    void onVideoEventReported(MoatAdEventType eventType);
}
