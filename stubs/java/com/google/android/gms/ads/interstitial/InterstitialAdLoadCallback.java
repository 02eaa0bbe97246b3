// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (outside code, not served here): only what this project calls.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
