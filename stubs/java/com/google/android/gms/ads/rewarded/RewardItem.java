// Stand-in for Google Mobile Ads' RewardItem (outside code, not served here): only what this project calls.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {

    String getType();

    int getAmount();
}
