/*
 * Reuses the rewarded video adapter's load and show flow unchanged and adds only its own TAG.
 */
package com.mopub.mobileads;

public class TellalinMoPubCustomInterstitial extends  TellalinMoPubCustomRewardedVideo{

    public final String TAG = "TellalinMoPubInterstitial";
}
