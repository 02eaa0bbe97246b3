// Stand-in for Google Mobile Ads' RewardedAdLoadCallback (outside code, not served here): only what this project calls.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
