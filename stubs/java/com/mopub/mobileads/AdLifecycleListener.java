// Stand-in for MoPub's AdLifecycleListener (outside code, not served here): only what this project calls.
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

public interface AdLifecycleListener {

    interface LoadListener {
        void onAdLoaded();

        void onAdLoadFailed(MoPubErrorCode errorCode);
    }

    interface InteractionListener {
        void onAdShown();

        void onAdFailed(MoPubErrorCode errorCode);

        void onAdClicked();

        void onAdExpanded();

        void onAdCollapsed();

        void onAdDismissed();

        void onAdComplete(MoPubReward reward);
    }
}
