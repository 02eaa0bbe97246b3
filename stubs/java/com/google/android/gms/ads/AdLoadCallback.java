// Stand-in for Google Mobile Ads' AdLoadCallback (outside code, not served here): the base of the full-screen ads' load callbacks.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    /**
     * Answers later on the main thread, as a load does: onAdLoaded with the ad, or onAdFailedToLoad for an
     * unusable or "nofill" unit id.
     */
    public static <AdT> void answer(final String adUnitId, final AdLoadCallback<AdT> callback, final AdT ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            LoadAdError error = AdRequest.loadError(adUnitId);
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }
}
