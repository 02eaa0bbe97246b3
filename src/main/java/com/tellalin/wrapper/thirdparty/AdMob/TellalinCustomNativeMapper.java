package com.tellalin.wrapper.thirdparty.AdMob;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.Map;

import logging.Logger;

/**
 * Maps one Tellalin native ad onto AdMob's unified native format. Clicks and impressions are left to
 * AdMob's own handling.
 */
public class TellalinCustomNativeMapper extends UnifiedNativeAdMapper {

    public final TellalinNativeAd tellalinNativeAd;

    public TellalinCustomNativeMapper(Context context, TellalinNativeAd tellalinNativeAd) {
        this.tellalinNativeAd = tellalinNativeAd;

        // False means AdMob tracks clicks and impressions itself and calls handleClick and
        // recordImpression.
        setOverrideClickHandling(false);
        setOverrideImpressionRecording(false);
        setHasVideoContent(this.tellalinNativeAd.hasVideoAd());
        setMediaView(this.tellalinNativeAd.getMediaView(context));
        setHeadline(this.tellalinNativeAd.getTitle());
        setBody(this.tellalinNativeAd.getBody());
        setCallToAction(this.tellalinNativeAd.getCTA());
        // The rating is widened to double whatever numeric type Tellalin returns.
        setStarRating((double) this.tellalinNativeAd.getRating());
        // The icon is set only when a drawable is present; no icon, or one with only a URL, is skipped.
        if (tellalinNativeAd.getIcon() != null && tellalinNativeAd.getIcon().drawable != null) {
            com.google.android.gms.ads.formats.NativeAd.Image image = new com.google.android.gms.ads.formats.NativeAd.Image() {

                @Override
                public Drawable getDrawable() {
                    return tellalinNativeAd.getIcon().drawable;
                }

                @Override
                public double getScale() {
                    // Returns 0 as the scale for the icon image.
                    return 0;
                }

                @Override
                public Uri getUri() {
                    return Uri.parse(tellalinNativeAd.getIcon().url);
                }
            };
            setIcon(image);
        }

    }

    @Override
    public void handleClick(View view) {
        // The click is forwarded to Tellalin after AdMob's handling, and any error from Tellalin is
        // logged and kept away from the caller.
        super.handleClick(view);
        try{
            Logger.log(TellalinCustomNative.TAG+" handleClick");
            tellalinNativeAd.handleClick();
        }catch (Throwable t){
            Logger.info(t);
        }
    }

    @Override
    public void recordImpression() {
        super.recordImpression();
        Logger.log(TellalinCustomNative.TAG+" recordImpression");
    }

    @Override
    public void trackViews(View view, Map<String, View> clickableAssetViews, Map<String, View> nonClickableAssetViews) {
        super.trackViews(view, clickableAssetViews, nonClickableAssetViews);
        Logger.log(TellalinCustomNative.TAG+" trackViews");
    }

    @Override
    public void untrackView(View view) {
        super.untrackView(view);
        Logger.log(TellalinCustomNative.TAG+" untrackView");
    }

}
