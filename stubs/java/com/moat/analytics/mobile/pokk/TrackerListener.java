// Stand-in for Moat's TrackerListener (outside code, not served here): only what this project calls.
package com.moat.analytics.mobile.pokk;

public interface TrackerListener {

    void onTrackingStarted(String message);

    void onTrackingFailedToStart(String message);

    void onTrackingStopped(String message);
}
