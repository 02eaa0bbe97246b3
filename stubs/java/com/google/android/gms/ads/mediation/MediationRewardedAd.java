// Stand-in for Google Mobile Ads' MediationRewardedAd (outside code, not served here): only what this project calls.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
