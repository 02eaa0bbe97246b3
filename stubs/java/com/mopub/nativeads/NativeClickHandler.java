// Stand-in for MoPub's NativeClickHandler (outside code, not served here): only what this project calls.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;

public class NativeClickHandler {

    public NativeClickHandler(Context context) {
    }

    public void setOnClickListener(View view, final ClickInterface clickInterface) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickInterface.handleClick(v);
            }
        });
    }

    public void clearOnClickListener(View view) {
        view.setOnClickListener(null);
    }
}
