// The banner container an app puts in its layout; banners are added into it as children.
package com.tellalin.sdk.banners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TellalinBannerView extends FrameLayout {

    public TellalinBannerView(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from an XML layout.
     */
    public TellalinBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TellalinBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
