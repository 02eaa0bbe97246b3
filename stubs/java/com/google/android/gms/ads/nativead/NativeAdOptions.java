// Stand-in for Google Mobile Ads' NativeAdOptions (outside code, not served here): only what this project calls.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {

    private final VideoOptions videoOptions;

    public NativeAdOptions(VideoOptions videoOptions) {
        this.videoOptions = videoOptions;
    }

    /** Null when the request gave no video options. */
    public VideoOptions getVideoOptions() {
        return videoOptions;
    }
}
