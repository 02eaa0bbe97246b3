// Stand-in for Moat's ReactiveVideoTracker (outside code, not served here): only what this project calls.
// One measurement session for a video ad; keeps and prints every event, volume change and stop.
package com.moat.analytics.mobile.pokk;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReactiveVideoTracker {

    private final int sessionId;
    private final List<String> events = new ArrayList<>();
    private TrackerListener listener;
    private VideoTrackerListener videoListener;

    ReactiveVideoTracker(int sessionId, String partnerCode) {
        this.sessionId = sessionId;
        record("created for partner " + partnerCode);
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    public void setVideoListener(VideoTrackerListener videoListener) {
        this.videoListener = videoListener;
    }

    public void removeVideoListener() {
        this.videoListener = null;
    }

    /**
     * Starts the session for the given ad ids, duration (ms) and player view; always succeeds.
     */
    public boolean trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        record("start tracking " + adIds + " duration " + duration);
        if (listener != null) {
            listener.onTrackingStarted("video session " + sessionId + " started");
        }
        return true;
    }

    public void dispatchEvent(MoatAdEvent event) {
        record(event.toString());
        if (videoListener != null) {
            videoListener.onVideoEventReported(event.eventType);
        }
    }

    public void setPlayerVolume(Double volume) {
        record("volume " + volume);
    }

    public void stopTracking() {
        record("finish");
        if (listener != null) {
            listener.onTrackingStopped("video session " + sessionId + " stopped");
        }
    }

    /** The events recorded so far, oldest first. */
    public List<String> getEvents() {
        return new ArrayList<>(events);
    }

    private void record(String event) {
        events.add(event);
        MoatFactory.print("video session " + sessionId + ": " + event);
    }
}
