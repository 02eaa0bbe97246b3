// Stand-in for Google Mobile Ads' NativeMediationAdRequest (outside code, not served here): only what this project calls.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.nativead.NativeAdOptions;

public interface NativeMediationAdRequest {
    NativeAdOptions getNativeAdRequestOptions();
}
