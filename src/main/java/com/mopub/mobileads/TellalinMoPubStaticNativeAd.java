/*
 * Wraps one Tellalin native ad as a MoPub static native ad. prepare copies the text and image URLs
 * and registers the view with the impression tracker and click handler. The impression and click
 * events notify MoPub and then pass the event on to the Tellalin ad. clear unregisters the view,
 * and destroy releases the tracker and the Tellalin ad. Each method catches every Throwable and
 * only logs it, so errors never reach MoPub.
 */
package com.mopub.mobileads;

import android.view.View;

import com.mopub.nativeads.ImpressionTracker;
import com.mopub.nativeads.NativeClickHandler;
import com.mopub.nativeads.StaticNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.Hashtable;

import logging.Logger;

public class TellalinMoPubStaticNativeAd extends StaticNativeAd {

    private TellalinNativeAd tellalinNativeAd;
    private final NativeClickHandler mNativeClickHandler;
    private final ImpressionTracker mImpressionTracker;
    /**
     * Static and shared by every instance. The native adapter reads its size to decide whether an
     * ad is still showing.
     */
    public static final Hashtable<String, TellalinMoPubStaticNativeAd> adMap = new Hashtable<>();

    public TellalinMoPubStaticNativeAd(TellalinNativeAd ad, ImpressionTracker tracker,
                             NativeClickHandler handler) {
        this.tellalinNativeAd = ad;
        this.mImpressionTracker = tracker;
        this.mNativeClickHandler = handler;
    }

    @Override
    public void clear(final View view) {
        try {
            mImpressionTracker.removeView(view);
            mNativeClickHandler.clearOnClickListener(view);
        }catch (Throwable t){
            Logger.debug(t);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        try {
            Logger.debug("TellalinMoPubNative destroy");
            mImpressionTracker.destroy();
            if (tellalinNativeAd != null){
                tellalinNativeAd.destroy();
            }
            // With the reference nulled, later clicks and impressions skip forwarding; a prepare
            // after destroy throws inside its try and is only logged.
            tellalinNativeAd = null;
            // The whole map is emptied, not just this ad's entry, so destroying any one ad lets
            // the adapter load again.
            adMap.clear();
        }catch (Throwable t){
            Logger.debug(t);
        }

    }

    @Override
    public void handleClick(View view) {
        super.handleClick(view);

        try {
            Logger.debug("TellalinMoPubNative handleClick");
            // MoPub is notified before the Tellalin ad, so the click is recorded even if
            // forwarding throws.
            notifyAdClicked();
            if (tellalinNativeAd != null) {
                tellalinNativeAd.handleClick();
            }
        }catch (Throwable t){
            Logger.debug(t);

        }
    }

    @Override
    public void prepare(final View view) {
        super.prepare(view);
        try {
            Logger.debug("TellalinMoPubNative prepare");

            // A missing icon or main image leaves its URL null; the impression and click wiring
            // still follows.
            setTitle(tellalinNativeAd.getTitle());
            setText(tellalinNativeAd.getBody());
            setCallToAction(tellalinNativeAd.getCTA());
            setSponsored(tellalinNativeAd.getSponsored());
            setIconImageUrl(tellalinNativeAd.getIcon() == null ? null : tellalinNativeAd.getIcon().url);
            setMainImageUrl(tellalinNativeAd.getMainImage() == null ? null : tellalinNativeAd.getMainImage().url);
            // Registration comes after the fields are set, so a failure in an earlier getter skips
            // registration and the view never reports impressions or clicks.
            mImpressionTracker.addView(view, this);
            mNativeClickHandler.setOnClickListener(view, this);
            tellalinNativeAd.setMediaView(null, view.getContext());
        }catch (Throwable t){
            Logger.debug(t);
        }
    }

    @Override
    public void recordImpression(final View view) {
        super.recordImpression(view);
        try{
            Logger.debug("TellalinMoPubNative recordImpression");
            notifyAdImpressed();
            if (tellalinNativeAd != null) {
                tellalinNativeAd.recordDisplayImpression(view);
            }
        }catch (Throwable t){
            Logger.debug(t);
        }
    }
}
