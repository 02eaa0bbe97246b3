// Stand-in for Google Mobile Ads' VideoOptions (outside code, not served here): only what this project calls.
package com.google.android.gms.ads;

public final class VideoOptions {

    private final boolean startMuted;

    public VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public boolean getStartMuted() {
        return startMuted;
    }
}
