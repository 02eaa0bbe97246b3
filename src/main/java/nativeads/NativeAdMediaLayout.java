package nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import logging.Logger;
import ad.player.controls.AdOverlayLayout;
import ad.player.controls.BasePlayerLayout;

/**
 * Holds the ad creative: a video player layout and an overlay layout for a static image.
 * Scroll changes and detaching are reported to the attached {@link NativeAdCallback}.
 */
public class NativeAdMediaLayout extends FrameLayout {

    /**
     * Overlay for the static image ad; added after playerLayout, so it is drawn on top of the
     * player.
     */
    public AdOverlayLayout adView;

    public final BasePlayerLayout playerLayout;

    /**
     * Any scroll in the window's view tree triggers a visibility recheck; nothing happens until a
     * callback is set.
     */
    public final ViewTreeObserver.OnScrollChangedListener scrollChangedListener
            = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if (nativeAdCallback != null)
                nativeAdCallback.onViewVisibilityChanged();
        }
    };

    public NativeAdCallback nativeAdCallback;

    public NativeAdMediaLayout(Context context) {
        super(context);
        playerLayout = new BasePlayerLayout(context);
        addView(playerLayout);
        adView = new AdOverlayLayout(context);
        addView(adView);
        // Both children start hidden; the presenter makes the player or the overlay visible
        // depending on the campaign.
        playerLayout.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.INVISIBLE);
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        Logger.info("Native:Add TellalinNativeAdMediaLayout");
    }

    public NativeAdMediaLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        playerLayout = new BasePlayerLayout(context);
        addView(playerLayout);
        adView = new AdOverlayLayout(context);
        addView(adView);
        playerLayout.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.INVISIBLE);
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        Logger.info("Native:Add TellalinNativeAdMediaLayout");
    }

    /**
     * Listens to the window again after a detach; removing first keeps the listener the
     * constructor added from being added twice.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    /**
     * Detaching is reported as the ad being destroyed, and the window's scrolls are no longer heard.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        Logger.info("Native:adMediaLayout onDetachedFromWindow :" + this.toString());
        if (nativeAdCallback != null) {
            nativeAdCallback.onAdDestroyed();
        }
    }

    public void setNativeAdCallback(NativeAdCallback callback) {
        this.nativeAdCallback = callback;
    }
}
