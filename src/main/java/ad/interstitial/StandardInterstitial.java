/*
 * Shows an HTML interstitial through an MraidController and turns its callbacks into tracking
 * events, delegate notifications and playback-state reports. createView builds the controller and
 * its view, showCard starts the ad, and the controller then calls back onCardShown and
 * onCardClicked. On rewarded ads with a positive skip offset, a countdown hides the close button
 * until it ends; the gratified flag, set then or by the page script, decides whether closeCard
 * reports a reward.
 */
package ad.interstitial;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdFormat;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.html.InterstitialView;
import ad.model.AdCampaign;
import ad.util.Validator;
import app.model.PreferenceStore;
import app.moat.AdSessionManager;
import logging.Logger;
import ad.event.VideoEvent;

public class StandardInterstitial extends HtmlCardView {

    /**
     * Read only by closeCard; set when the skip countdown ends or when the page calls
     * gratifyInterstitial on a rewarded config.
     */
    public boolean gratified = false;

    public StandardInterstitial(Context context, PlayerCallback player, AdCampaign adModel, AdNetworkInfo ad, AdConfig config) {
        super(context, player, adModel, ad, config);

        trackingEvents = adModel.getTrackingEvents();
    }

    @Override
    public void onTimerFinished() {
        gratified = true;
        htmlView.skipText.setVisibility(View.GONE);
        htmlView.closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reports the close as aborted; closeCard reports it as not aborted.
     */
    @Override
    public void onCardClose() {
        closeAd(true);
    }

    @Override
    public AdViewBase.Listener createJsInterface() {
        return new InterstitialJsListener(context);
    }

    /**
     * In the hybrid-wall case the controller is detached, so getView returns null and htmlView
     * stays null; otherwise the close button is shown unless the format is native.
     */
    @Override
    public View createView() {
        Context actContext = context;
        boolean isHybridWall = false;
        boolean isVisible = true;
        if (actContext instanceof TellalinAdActivity) {
            isHybridWall = ((TellalinAdActivity) actContext).isHybridWall;
        }

        if (isHybridWall) {
            String placement = adModel.getBannerUrl() + "_1";
            htmlViewer = new MraidController(adModel, actContext, true, true, placement, 2);
        } else {
            isVisible = AdFormat.NATIVE != config.adFormat;
            htmlViewer = new MraidController(adModel, context, isVisible, 2);
        }
        htmlViewer.setEventListener(this);
        return htmlView = (InterstitialView) htmlViewer.getView();
    }


    @Override
    public void showCard() {
        // The model's headline is loaded as the HTML, with its brand as the base URL.
        String html = adModel.getHeadline(context);
        htmlViewer.startAd(html, adModel.getBrand(), this);
    }

    @Override
    public void closeCard() {
        // The reward is reported only when gratified and the model has a gratification tracker;
        // either way the ad then closes as not aborted.
        if (gratified) {
            if (Validator.hasTrackers(VideoEvent.VIDEO_EVENT_GRATIFICATION, adModel)) {
                Logger.info("finally, Interstitial vc is " + adModel.getVolume() + "! notify user...");
                fireTrackingEvent(VideoEvent.VIDEO_EVENT_GRATIFICATION);
                AdManager.getInstance().getDelegateHelperField().adGratified(config, tracker, adModel.getVolume());
            } else {
                Logger.info("Not gratifying to user as there is no tracker. vc is " + adModel.getVolume());
            }
        }

        closeAd(false);
    }

    public String getSkipMessage(){
        String skipMessage = PreferenceStore.getInstance().getSkipConfirmTimerMessage();

        return Validator.isUsable(skipMessage) ? skipMessage : "You can skip ad in ## seconds";
    }

    @Override
    public void onTimerTick(long ms) {
        String template = getSkipMessage();
        // Example: 4,500 ms left gives 4500 / 1000 = 4, so the default template reads "You can
        // skip ad in 4 seconds"; a template without "##" is shown unchanged.
        String messageTemplate = template.contains("##") ? template.replace("##", Long.toString(ms / 1000)) : template;
        htmlView.skipText.setText(messageTemplate);
        htmlView.skipText.setVisibility(View.VISIBLE);
    }

    public void closeAd(final boolean aborted) {
        // In native format the close is reported on the calling thread; otherwise it is posted to
        // the activity's UI thread, which requires the context to be that activity. Sensors are
        // unregistered on the calling thread after the close is handed off.
        AdSessionManager.getInstance().release(adModel, 2);
        if (AdFormat.NATIVE == config.adFormat) {
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_CLOSE);
            viewListener.onPlaybackState(aborted, true);
            htmlViewer.pauseAd();
        } else {
            ((TellalinAdActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fireTrackingEvent(VideoEvent.VIDEO_EVENT_CLOSE);
                    viewListener.onPlaybackState(aborted, true);
                    htmlViewer.pauseAd();
                }
            });
        }
        htmlViewer.unregisterSensors();
    }

    // call back to register tracking events
    @Override
    public void onCardShown() {
        AdManager.getInstance().getDelegateHelperField().adDisplayed(getConfig(), tracker);

        // Example: a rewarded ad with skip offset 5 hides the close button, shows "You can skip ad
        // in 5 seconds" and starts a 5000 ms countdown that onTimerTick and onTimerFinished then
        // follow.
        if(config.isRewarded && adModel.getSkipOffset() > 0) {
            htmlView.closeButton.setVisibility(View.GONE);
            String template = getSkipMessage();
            String messageTemplate = template.contains("##") ? template.replace("##", Long.toString(adModel.getSkipOffset())) : template;
            htmlView.skipText.setText(messageTemplate);
            htmlView.skipText.setVisibility(View.VISIBLE);
            startTimer(getAdModel().getSkipOffset() * 1000, 2);
        }

        AdSessionManager.getInstance().onInterstitialEvent(adModel, htmlView, 2);
        AdSessionManager.getInstance().onTrackingEvent(adModel, 2);

        fireTrackingEvent(VideoEvent.VIDEO_EVENT_CREATIVE_VIEW);
    }

    // call back to register tracking events
    @Override
    public void onCardClicked() {
        fireTrackingEvent(VideoEvent.VIDEO_EVENT_VIEW_CLICK);
        AdManager.getInstance().getDelegateHelperField().adClicked(getConfig(), tracker);
    }


    /**
     * Methods exposed to page scripts, which Android calls on a WebView background thread.
     * gratifyInterstitial only sets the flag, leaving the reward report to closeCard.
     */
    public class InterstitialJsListener implements AdViewBase.Listener {

        public InterstitialJsListener(Context context) {
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void closeInterstitial() {
            Logger.info(" TellalinInterstitialActivity Closed");
            htmlViewer.pauseAd();
        }


        @SuppressWarnings("unused")
        @JavascriptInterface
        public void gratifyInterstitial() {
            Logger.info(" TellalinInterstitialActivity gratify");
            if (getConfig().isRewarded) {
                Logger.info("Interstitial is incentivised!");
                gratified = true;
            } else {
                Logger.info("Interstitial is not incentivised!");
            }
            htmlViewer.pauseAd();
        }

    }
}
