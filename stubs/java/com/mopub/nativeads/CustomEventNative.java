// Stand-in for MoPub's CustomEventNative (outside code, not served here): only what this project calls.
package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventNative {

    protected abstract void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener,
                                         Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected void onInvalidate() {
    }

    public interface CustomEventNativeListener {
        void onNativeAdLoaded(StaticNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);
    }
}
