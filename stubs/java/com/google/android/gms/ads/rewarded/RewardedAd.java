// Stand-in for Google Mobile Ads' RewardedAd (outside code, not served here): only what this project calls.
// A loaded ad shows as a blank full-screen dialog; a tap or Back dismisses it, and the reward
// (1 of type "reward") is reported just before the dismissal.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BlankAdDialog;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "reward";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    };

    private FullScreenContentCallback fullScreenContentCallback;

    /**
     * Unlike the SDK, this sends no ad request; context and adRequest are ignored.
     */
    public static void load(Context context, final String adUnitId, AdRequest adRequest,
                            final RewardedAdLoadCallback loadCallback) {
        AdLoadCallback.answer(adUnitId, loadCallback, new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        BlankAdDialog.show(activity, fullScreenContentCallback,
                rewardListener == null ? null : () -> rewardListener.onUserEarnedReward(REWARD));
    }
}
