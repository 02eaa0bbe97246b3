/*
 * Wraps one native campaign together with its AdConfig and AdNetworkInfo, exposing the campaign's
 * creative fields through plain getters. A NativeVideoAd presenter is created lazily, the first
 * time getMediaView or setMediaView is called. Click, impression and visibility calls are
 * forwarded to that presenter, and until it exists they do nothing or return false. destroy
 * reports the close to AdManager, releases the campaign with AdSessionManager and drops the
 * presenter, so a later media call builds a fresh one.
 */
package com.tellalin.sdk.pokktnativead;

import android.content.Context;
import android.view.View;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.model.AdCampaign;
import ad.model.NativeCampaign;

import app.moat.AdSessionManager;

import com.tellalin.sdk.AdConfig;

import java.io.Serializable;

import logging.Logger;

import nativeads.NativeVideoAd;

public class TellalinNativeAd implements Serializable {
    private static final long serialVersionUID = 15;
    public AdConfig adConfig;
    public AdNetworkInfo adNetworkInfo;
    public NativeCampaign adCampaign;
    private NativeVideoAd tellalinNativeAdPresenter;

    public TellalinNativeAd(AdCampaign adCampaign, AdConfig adConfig, AdNetworkInfo adNetworkInfo) {
        // The cast throws ClassCastException unless the campaign passed in is a NativeCampaign,
        // and every getter below dereferences this field.
        this.adCampaign = (NativeCampaign) adCampaign;
        this.adConfig = adConfig;
        this.adNetworkInfo = adNetworkInfo;
    }

    public void destroy() {

        // Any Throwable from these steps is logged and swallowed, so destroy never propagates an
        // error, and the steps after a failing one are skipped.
        try {
            // A campaign that is closable, or one without a video ad, never reaches onSkip.
            if (tellalinNativeAdPresenter != null && hasVideoAd() && !adCampaign.closable) {
                tellalinNativeAdPresenter.onSkip();
            }
            AdSessionManager.getInstance().release(adCampaign, 7);
            if (adConfig != null) {
                // The closed flag is the campaign's closable value for a video ad and true
                // otherwise; for example, a video campaign with closable false reports false.
                AdManager.getInstance().onAdClosed(adConfig, adNetworkInfo, hasVideoAd() ? adCampaign.closable : true);
            }
            if (tellalinNativeAdPresenter != null) {
                // Clearing the presenter makes the next getMediaView or setMediaView build a new
                // one.
                tellalinNativeAdPresenter = null;
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public String getAddress() {
        return adCampaign.address;
    }

    public String getBody() {
        return adCampaign.body;
    }

    public String getCTA() {
        return adCampaign.ctaLabel;
    }

    public String getClickThrough() {
        return adCampaign.ctaText;
    }

    public String getDisplayURL() {
        return adCampaign.displayUrl;
    }

    public String getDownloads() {
        return adCampaign.downloads;
    }

    public String getExtBody() {
        return adCampaign.extendedBody;
    }

    public TellalinNativeAdImage getIcon() {
        return adCampaign.iconImage;
    }

    public String getLikes() {
        return adCampaign.likes;
    }

    public TellalinNativeAdImage getMainImage() {
        return adCampaign.mainImage;
    }

    public View getMediaView(Context context) {
        Logger.log("Native:getMediaView");
        // Later calls reuse the existing presenter, skip renderAd and return its layout view
        // again.
        if (tellalinNativeAdPresenter == null) {
            tellalinNativeAdPresenter = new NativeVideoAd(context, adCampaign, adNetworkInfo, adConfig);
            if (adCampaign.isTestMode()) {
                AdSessionManager.getInstance().onAdState(adCampaign, context, 2);
            }

            tellalinNativeAdPresenter.renderAd(this, context);


        }

        return tellalinNativeAdPresenter.getMediaLayoutView();
    }

    public String getPhone() {
        return adCampaign.phone;
    }

    public String getPrice() {
        return adCampaign.price;
    }

    public float getRating() {
        return adCampaign.starRating;
    }

    public String getSalePrice() {
        return adCampaign.salePrice;
    }

    public String getSponsored() {
        return adCampaign.sponsored;
    }

    public String getTitle() {
        return adCampaign.title;
    }

    public void handleClick() {

        if (tellalinNativeAdPresenter != null) {


            tellalinNativeAdPresenter.handleClickThrough();
        }
    }

    public boolean hasValidRating() {
        // The range is 0 to 5 inclusive, so 0 and 5 pass and 5.5 fails; NaN fails both
        // comparisons.
        return adCampaign.starRating >= 0 && adCampaign.starRating <= 5;
    }

    public boolean hasVideoAd() {
        return adCampaign.getVideoAd() != null;
    }

    public boolean isAdVisible(View view) {
        if (tellalinNativeAdPresenter != null)
            return tellalinNativeAdPresenter.isViewVisible(view);
        return false;
    }

    public void recordDisplayImpression(View view) {
        if (tellalinNativeAdPresenter != null) {

            tellalinNativeAdPresenter.trackImpression(view);
        }
    }

    public void recordImpression() {
        if (tellalinNativeAdPresenter != null) {

            tellalinNativeAdPresenter.trackImpressions();
        }
    }

    public void setMediaView(TellalinNativeAdLayout nativeAdLayout, Context context) {
        Logger.log("Native:setMediaView");

        // This shares the lazily created presenter with getMediaView but never calls renderAd;
        // with a null layout the presenter is still created and nothing is rendered.
        if (tellalinNativeAdPresenter == null) {
            tellalinNativeAdPresenter = new NativeVideoAd(context, adCampaign, adNetworkInfo, adConfig);

            if (adCampaign.isTestMode()) {
                AdSessionManager.getInstance().onAdState(adCampaign, context, 2);
            }
        }
        if (nativeAdLayout != null)
            tellalinNativeAdPresenter.renderInMediaLayout(this, nativeAdLayout.adMediaLayout);

    }
}
