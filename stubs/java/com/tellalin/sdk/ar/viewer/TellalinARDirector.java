// Stand-in for the AR viewer's TellalinARDirector (outside code, not served here): only what this project calls.
// Shows the given layout with a plain placeholder in a full-screen dialog over the activity (an overlay window
// for another context); a tap or Back closes it. Attaching and detaching the layout is what the layout
// reports as shown and closed.
package com.tellalin.sdk.ar.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class TellalinARDirector {

    private static final TellalinARDirector INSTANCE = new TellalinARDirector();

    private TellalinARDirector() {
    }

    public static TellalinARDirector getInstance() {
        return INSTANCE;
    }

    /**
     * Returns false when it cannot show: no layout, or a finishing Activity. Any other context (the
     * SDK hands it the application's) gets an overlay window.
     */
    public boolean showCurrentAd(Context context, ViewGroup adLayout, String adMarkup) {
        if ((context instanceof Activity && ((Activity) context).isFinishing()) || adLayout == null) {
            return false;
        }
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        if (!(context instanceof Activity)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        View placeholder = new View(context);
        placeholder.setBackgroundColor(Color.DKGRAY);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        adLayout.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(adLayout);
        dialog.show();
        return true;
    }
}
