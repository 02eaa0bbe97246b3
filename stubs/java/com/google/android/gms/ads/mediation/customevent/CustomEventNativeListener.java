// Stand-in for Google Mobile Ads' CustomEventNativeListener (outside code, not served here): only what this project calls.
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

public interface CustomEventNativeListener {

    void onAdLoaded(UnifiedNativeAdMapper mapper);

    void onAdFailedToLoad(AdError adError);
}
