/*
 * Presents one ad campaign inside one banner container. attachLayout chooses a non-MRAID web view,
 * whose events reach the presenter through the inner PresenterListener, or an MRAID layout, which
 * calls the presenter directly. It then loads the brand and headline into the layout and adds it
 * to the holder. Layout events become BannerListener calls: loaded, closed as unloaded, failed,
 * and expansion changes coded 1 for expand, 2 for resize and 0 for collapse. Clicks on the
 * web-view tags are reported as ad clicks, and the info button opens feedback; most sensor and
 * heading callbacks do nothing.
 */
package app.banner;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

import ad.analytics.AdManager;
import ad.html.AdCallback;
import ad.html.InterstitialView;
import ad.interstitial.AdViewBase;
import ad.model.AdCampaign;
import ad.config.AdNetworkInfo;
import ad.player.controls.WebAdView;
import logging.Logger;
import app.moat.AdSessionManager;
import app.shake.WebViewCallback;

public class BannerPresenter extends AdViewBase implements AdCallback {

    /**
     * Null-checked before every call, so events that arrive before setListener are dropped.
     */
    public BannerListener mListener;
    /**
     * The one layout this presenter has added to its holder; it is replaced by attachLayout and
     * set to null after a successful feedback submission.
     */
    public InterstitialView htmlLayout;
    /**
     * True while this banner is expanded or resized; one collapse ends either.
     */
    public boolean expanded;

    public BannerPresenter(Context context, AdCampaign adModel, AdNetworkInfo info, AdConfig cfg) {
        super(context, adModel, info, cfg);
    }

    @Override
    public void onViewClicked(View v) {
        Logger.debug("banner clicked!");
        // String.valueOf turns a missing tag into the text "null" rather than null, which a switch
        // on a String would throw on.
        final String tag = String.valueOf(v.getTag());
        // A view without a tag, or with one that is not one of these strings, matches no case.
        switch (tag) {
            case "tellalin_tag_non_mraid_web_view":
            case "tellalin_tag_mraid_web_view":
                // Both web-view tags count as a click on the ad and are reported with this
                // presenter's config and tracker.
                AdManager.getInstance().getDelegateHelperField().adClicked(getConfig(), getTracker());
                break;
            case "tellalin_tag_trigger_info_button":
                // The info button only acts while a layout is attached.
                if (htmlLayout != null) htmlLayout.feedbackView.onInfoButtonClick(v);
                break;
        }
    }

    /**
     * Any earlier layout is released and dropped first, so the presenter never holds two layouts
     * at once.
     */
    public void attachLayout(ViewGroup holder) {
        if (htmlLayout != null) {
            Logger.error("[TellalinBannerPresenter] Destroying again which suppose to be done earlier");
            htmlLayout.release();
            htmlLayout = null;
        }

        // The creative type is compared ignoring case; anything else, null included, gets the
        // MRAID layout with the presenter itself as callback.
        htmlLayout = "NON_MRAID".equalsIgnoreCase(adModel.getCreativeType()) ? new WebAdView(context, false, 5, new PresenterListener()) : new TellalinMRAIDViewLayout(context, true, 5, this);

        htmlLayout.loadContent(adModel.getBrand(), adModel.getHeadline(context), this);
        // The layout reuses the holder's own LayoutParams object, so it takes the same size rules
        // as the container.
        htmlLayout.setLayoutParams(holder.getLayoutParams());
        holder.addView(htmlLayout);
    }

    @Override
    public void onTilt(String direction, float x, float y, float z) {

    }

    @Override
    public void onFeedbackSubmitted(String gender, String age, String reason) {
        Logger.debug("banner submitFeedback!");
        // Any Throwable from the submission is logged and swallowed, and the layout is released
        // only when submitFeedback returns true.
        try {
            if (htmlLayout.feedbackView.feedbackView.submitFeedback(context, gender, age, reason, adModel, "0")) {
                if (htmlLayout != null) {
                    htmlLayout.release();
                    htmlLayout = null;
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    public void setListener(BannerListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onNetworkChanged() {
    }

    @Override
    public void onHeadingChanged(float heading) {
    }

    @Override
    public boolean onResize(int offsetX, int offsetY, int width, int height) {
        // The flag is set before the listener is told, so BannerUnit's recount includes this
        // presenter; code 2 marks a resize.
        expanded = true;
        if (mListener != null) mListener.onExpansionChanged(2);
        return true;
    }

    @Override
    public void onLoadFailed(String message) {
        Logger.debug("banner load failed and error message is: " + message);
        if (mListener != null) mListener.onLoadFailed(message);
    }

    @Override
    public void setHeadingProperties(String interval, String intensity) {

    }

    @Override
    public void setShakeProperties(String interval, String intensity) {

    }

    @Override
    public void setTiltProperties(String interval, String intensity) {

    }

    @Override
    public void onExpanded() {
        Logger.debug("banner expanded!");
        // Code 1 marks an expand; like a resize it sets the same flag, so one collapse clears
        // both.
        expanded = true;
        if (mListener != null) mListener.onExpansionChanged(1);
    }

    @Override
    public void onClosed() {
        Logger.debug("banner closed!");
        // The unit treats an unload as a cue to refresh at once.
        if (mListener != null) mListener.onUnloaded();
    }

    @Override
    public void onCollapsed() {
        Logger.debug("banner collapsed!");
        // Clearing the flag before notifying lets the unit's recount drop this presenter; code 0
        // marks a collapse.
        expanded = false;
        if (mListener != null) mListener.onExpansionChanged(0);
    }

    @Override
    public void onLoaded() {
        Logger.debug("banner loaded!");
        if (mListener != null) mListener.onLoaded();

        // setupFeedback prepares the feedback view before the info button is made visible;
        // otherwise the button is set to GONE, so it takes no space.
        if (shouldShowFeedbackIcon()) {
            htmlLayout.setupFeedback();
            htmlLayout.feedbackView.setElementVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
        } else {
            htmlLayout.feedbackView.setElementVisibility("tellalin_tag_trigger_info_button", View.GONE);
        }

        // Session tracking runs on every load, after the listener has been told.
        AdSessionManager.getInstance().onInterstitialEvent(adModel, htmlLayout, 5);
        AdSessionManager.getInstance().onTrackingEvent(adModel, 5);
    }

    @Override
    public void onShake(float force) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public Listener createJsInterface() {
        // Banners provide no JavaScript interface.
        return null;
    }

    // Forwards the callbacks of the non-MRAID web view to the presenter
    public class PresenterListener implements WebViewCallback {

        @Override
        public void onViewClicked(View view) {
            BannerPresenter.this.onViewClicked(view);
        }

        @Override
        public void onFeedbackSubmitted(String gender, String age, String reason) {
            BannerPresenter.this.onFeedbackSubmitted(gender, age, reason);
        }

        @Override
        public void onLoadFailed(String error) {
            BannerPresenter.this.onLoadFailed(error);
        }

        @Override
        public void onClosed() {
            BannerPresenter.this.onClosed();
        }

        @Override
        public void onLoaded() {
            BannerPresenter.this.onLoaded();
        }
    }
}
