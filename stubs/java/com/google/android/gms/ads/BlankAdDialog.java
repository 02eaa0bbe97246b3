// Part of the Google Mobile Ads stand-in (not the real library): how its full-screen ads show.
// A blank full-screen dialog; a tap or Back dismisses it. It reports shown and dismissed to the
// callback, and runs beforeDismissed (e.g. a reward) just before the dismissal is reported.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public final class BlankAdDialog {

    private BlankAdDialog() {
    }

    public static void show(Activity activity, final FullScreenContentCallback callback, final Runnable beforeDismissed) {
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(0, "No activity to show the ad in", "com.google.android.gms.ads"));
            }
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View blank = new View(activity);
        blank.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(blank);
        dialog.setOnShowListener(d -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
        });
        dialog.setOnDismissListener(d -> {
            if (beforeDismissed != null) {
                beforeDismissed.run();
            }
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        dialog.show();
    }
}
