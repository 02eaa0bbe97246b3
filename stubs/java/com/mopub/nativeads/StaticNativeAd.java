// Stand-in for MoPub's StaticNativeAd (outside code, not served here): only what this project calls.
// Holds the text and image urls an adapter sets; clicks and impressions are logged.
package com.mopub.nativeads;

import android.util.Log;
import android.view.View;

public abstract class StaticNativeAd implements ImpressionInterface, ClickInterface {

    private static final String TAG = "MoPubStaticNativeAd";

    private String title;
    private String text;
    private String callToAction;
    private String sponsored;
    private String iconImageUrl;
    private String mainImageUrl;

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final void setSponsored(String sponsored) {
        this.sponsored = sponsored;
    }

    public final void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public final void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public final String getTitle() {
        return title;
    }

    public final String getText() {
        return text;
    }

    public final String getCallToAction() {
        return callToAction;
    }

    public final String getMainImageUrl() {
        return mainImageUrl;
    }

    /** Called before the ad's views are shown. */
    public void prepare(View view) {
    }

    public void clear(View view) {
    }

    public void destroy() {
    }

    @Override
    public void recordImpression(View view) {
    }

    @Override
    public void handleClick(View view) {
    }

    /**
     * Only logs in this stub; in MoPub this tells the native event listener, which fires the
     * impression trackers.
     */
    protected final void notifyAdImpressed() {
        Log.i(TAG, "impression: " + title);
    }

    protected final void notifyAdClicked() {
        Log.i(TAG, "click: " + title + " -> " + callToAction);
    }
}
