// Stand-in for the AR viewer's TellalinARDirector (outside code, not served here): only what this project calls.
// Shows the given layout with a plain placeholder in a full-screen dialog over the activity; a tap or
// Back closes it. Attaching and detaching the layout is what the layout reports as shown and closed.
package com.tellalin.sdk.ar.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public final class TellalinARDirector {

    private static final TellalinARDirector INSTANCE = new TellalinARDirector();

    private TellalinARDirector() {
    }

    public static TellalinARDirector getInstance() {
        return INSTANCE;
    }

    /**
     * Returns false when it cannot show: the viewer needs an Activity context.
     */
    public boolean showCurrentAd(Context context, ViewGroup adLayout, String adMarkup) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing() || adLayout == null) {
            return false;
        }
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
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
