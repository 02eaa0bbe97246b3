// Stand-in for Google Mobile Ads' OnUserEarnedRewardListener (outside code, not served here): only what this project calls.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
