/*
 * Shows an HTML start or end card through an MraidController and reports its lifecycle to tracking
 * and to the PlayerCallback. createView must run before showCard. showCard either renders
 * prefetched markup or has the controller fetch the card template. The controller then calls back
 * through AdEventListener. onCardShown starts the optional auto-close timer and fires view events,
 * and onCardClicked fires click events. onCardClosed, the timer finish and the JavaScript bridge
 * all end in closeCard.
 */
package ad.interstitial;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.event.VideoEvent;
import ad.html.AdEventListener;
import ad.html.InterstitialView;
import logging.Logger;
import ad.model.AdCampaign;
import ad.model.AdCreative;
import ad.util.DeviceInfo;
import ad.util.Validator;

public class HtmlCardView extends AbstractAdView implements AdEventListener {
    /**
     * Created by createView. showCard and closeCard both depend on it.
     */
    public MraidController htmlViewer;
    /**
     * The card position this view shows, used both in loadCard and in the MraidController key.
     */
    public int cardIndex;
    public InterstitialView htmlView;
    public AdCreative currentCard;
    /**
     * Receives onAdShown when the card appears and onPlaybackState when it closes.
     */
    public PlayerCallback viewListener;

    public HtmlCardView(Context context, PlayerCallback listener, AdCampaign adModel,
                        AdNetworkInfo tracker, AdConfig config) {
        super(context, adModel, tracker, config);
        this.viewListener = listener;
    }

    public HtmlCardView(Context context, int cardIndex, PlayerCallback listener, AdCampaign adModel,
                        AdNetworkInfo tracker, AdConfig config) {
        super(context, adModel, tracker, config);
        this.viewListener = listener;
        this.cardIndex = cardIndex;
        // The card is loaded at once so that trackingEvents is in place before any event fires.
        this.loadCard();

    }

    @Override
    public void onTimerFinished() {
        closeCard();
    }

    @Override
    public void onTimerTick(long remaining) {
    }

    @Override
    public void onCardClose() {
        closeCard();
    }

    @Override
    public void onAdPaused() {
        // Pausing stops the timer only once it has ticked; resumeOnFocus then restarts it from
        // remainingTime.
        if (this.timerTicked) {
            stopTimer();
        }
    }

    @Override
    public void showCard() {

        if (currentCard == null) {
            // The first constructor does not load a card, so the card is loaded lazily here using
            // cardIndex, which that constructor leaves at 0.
            loadCard();
        }

        try {
            String html = currentCard.getContent();
            if (Validator.isUsable(html)) {
                // Markup that is already present, for example from prefetchHtmlCard, is rendered
                // directly and counted as an end-card fetch.
                htmlViewer.startAd(html, adModel.getBrand(), this);
                fireTrackingEvent(VideoEvent.VIDEO_EVENT_END_CARD_FETCH);
            } else {
                // These casts assume the context is a TellalinAdActivity. Any other context throws,
                // which is caught and closes the card.
                if (((TellalinAdActivity) context).isHybridWall && !DeviceInfo.isNetworkConnected(context)) {
                    // A hybrid wall with no network starts the controller with an empty document
                    // instead of fetching.
                    htmlViewer.startAd("", adModel.getBrand(), this);
                } else if (((TellalinAdActivity) context).isHybridWall) {
                    htmlViewer.fetchContent(currentCard.getTemplate(), adModel.getBrand(), this);
                } else {
                    htmlViewer.fetchContent(currentCard.getTemplate(), adModel.getBrand(), this);
                }
            }
        } catch (Throwable t) {
            Logger.exception("Show HTML card failed", t);
            closeCard();
        }
    }

    @Override
    public void onViewClick(View view) {
        // The view tag selects the action. A view with no tag makes the String switch throw a
        // NullPointerException.
        String tag = (String) view.getTag();
        switch (tag) {
            case "tellalin_tag_replay_image_view":
                try {
                    fireReplayEvent();
                    // Setting this silences later fireTrackingEvent calls on this campaign object.
                    adModel.hasEndCard = true;
                    Intent intent = new Intent(context, TellalinAdActivity.class);
                    intent.putExtra("AD_CAMPAIGN", this.adModel);
                    intent.putExtra("AD_CONFIG", this.getConfig());
                    intent.putExtra("AD_NETWORK_INFO", tracker);
                    // SINGLE_TOP with CLEAR_TOP reuses an existing TellalinAdActivity instance and
                    // removes the activities above it. NEW_TASK allows the start from a context
                    // that is not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);

                } catch (Exception ex) {
                    // A failed relaunch is reported as a failure to show the ad.
                    AdManager.getInstance().onAdFailedToShow(getConfig(), "error showing ad: " + getConfig().toStringForLog() + ", message: " + ex.getMessage(), getTracker());
                    Logger.printStackTrace(ex);
                }
            default:
                break;
        }
    }

    public void closeCard() {
        stopTimer();
        // A card at position 1 is a start card. Any other card, or no card, is treated as an end
        // card, which fires END_CARD_CLOSE and then CLOSE_LINEAR.
        VideoEvent videoEvent =
                null != currentCard && 1 == currentCard.getPosition() ? VideoEvent.VIDEO_EVENT_START_CARD_CLOSE
                        : VideoEvent.VIDEO_EVENT_END_CARD_CLOSE;
        if (VideoEvent.VIDEO_EVENT_END_CARD_CLOSE == videoEvent) {
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_END_CARD_CLOSE);
            videoEvent = VideoEvent.VIDEO_EVENT_CLOSE_LINEAR;
        }
        fireTrackingEvent(videoEvent);

        htmlViewer.pauseAd();
        htmlViewer.unregisterSensors();
        // The second argument is true for both card positions here, whereas ImageCardView passes
        // false for a start card.
        viewListener.onPlaybackState(false, true);
    }

    @Override
    public void resumeOnFocus(boolean visible) {
        if (this.timerTicked) {
            // Mode 1 restarts the timer without vibration.
            startTimer(remainingTime, 1);
        }

    }

    public final void loadCard() {
        // A missing asset leaves trackingEvents unchanged.
        this.currentCard = adModel.getAssetAt(cardIndex);
        if (null != currentCard) {
            trackingEvents = currentCard.getTrackingEvents();
        }
    }

    @Override
    public void onCardClicked() {
        fireTrackingEvent(1 == this.currentCard.getPosition() ? VideoEvent.VIDEO_EVENT_START_CARD_CLICK : VideoEvent.VIDEO_EVENT_END_CARD_CLICK);
    }

    @Override
    public void onCardClosed() {
        this.closeCard();
    }

    @Override
    public void onCardShown() {
        if (currentCard.getDurationSeconds() > 0) {
            // A duration of 8 seconds gives an 8000 ms auto-close timer.
            remainingTime = currentCard.getDurationSeconds() * 1000L;
            // start the timer for start or end card
            startTimer(remainingTime, 1);
        }

        if (1 == currentCard.getPosition()) {
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_START_CARD_VIEW);
        } else {
            if (adModel.getReplayMode() == AdCampaign.ReplayMode.REPLAY_MODE_END_CARD) {
                // The replay button appears only on the end card in end-card replay mode. htmlView
                // is set by createView, so that must have run first.
                htmlView.replayImage.setVisibility(View.VISIBLE);
            }
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_END_CARD_VIEW);
        }
        viewListener.onAdShown();
    }

    @Override
    public Listener createJsInterface() {
        return new CardJsBridge(context);
    }

    @Override
    public View createView() {
        // Uses the keyed MraidController constructor only when the host activity is a hybrid wall.
        // The key is the banner URL plus the card index.
        if (context instanceof TellalinAdActivity && ((TellalinAdActivity) context).isHybridWall) {
            htmlViewer = new MraidController(adModel, context, true, true,
                    adModel.getBannerUrl() + "_" + cardIndex, 1);
        } else {
            htmlViewer = new MraidController(adModel, context, true, 1);
        }

        htmlViewer.setEventListener(this);
        // The controller's view is cast to InterstitialView and returned as this card's root view.
        this.htmlView = (InterstitialView) htmlViewer.getView();
        return htmlView;
    }


    /**
     * Exposed to the card's page so that its script can close the card through closeVideoActivity.
     * The context argument is not kept.
     */
    public class CardJsBridge implements Listener {
        public CardJsBridge(Context context) {
        }

        @JavascriptInterface
        public void closeVideoActivity() {
            Logger.info("ImageCardViewer Closed");
            closeCard();
        }
    }
}
