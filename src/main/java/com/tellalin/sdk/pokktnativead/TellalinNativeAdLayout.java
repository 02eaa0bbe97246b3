/*
 * A FrameLayout whose two constructors each create a NativeAdMediaLayout with the same context,
 * plus the XML attributes in the inflated case, and add it as a child;
 * TellalinNativeAd.setMediaView renders into that child.
 */
package com.tellalin.sdk.pokktnativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import nativeads.NativeAdMediaLayout;

public class TellalinNativeAdLayout extends FrameLayout {
    public final NativeAdMediaLayout adMediaLayout;

    public TellalinNativeAdLayout(Context context) {
        super(context);
        adMediaLayout = new NativeAdMediaLayout(context);
        addView(adMediaLayout);
    }

    public TellalinNativeAdLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        adMediaLayout = new NativeAdMediaLayout(context, attrs);
        addView(adMediaLayout);
    }
}
