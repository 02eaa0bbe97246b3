/*
 * Shows an image start or end card inside an AdOverlayLayout and reports its lifecycle. The
 * constructor picks asset 1 or 2 together with its tracking map. createView must run before
 * showCard, which decodes a cached file or downloads the template URL behind a progress bar. Once
 * the bitmap is set, onCardShown starts the optional auto-close timer and fires view events.
 * Clicks on the image, close and replay buttons go through onClick to onViewClick. Close paths end
 * in closeCard, which tells the PlayerCallback whether a start card or an end card closed.
 */
package ad.interstitial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.types.AdType;
import ad.event.VideoEvent;
import logging.Logger;
import ad.model.AdCampaign;
import ad.model.AdCreative;
import ad.player.controls.AdOverlayLayout;
import ad.util.AdUtils;
import ad.util.HttpClient;
import app.task.ImageTask;

import java.io.File;

public class ImageCardView extends AbstractAdView implements View.OnClickListener {

    /**
     * Asset 1 for a start card or asset 2 for an end card; null when the campaign lacks that
     * asset.
     */
    public AdCreative currentCard;
    public AdOverlayLayout cardView;
    public PlayerCallback viewListener;

    public ImageCardView(Context context, boolean startCard, PlayerCallback listener, AdCampaign adModel,
                         AdNetworkInfo tracker, AdConfig config) {
        super(context, adModel, tracker, config);
        this.viewListener = listener;
        this.loadCard(startCard);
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
        if (this.timerTicked) {
            stopTimer();
        }
    }

    @Override
    public void showCard() {
        try {
            String value = this.currentCard.getTemplate();
            // The template must be an http URL; any other value closes the card.
            if (AdUtils.isValidString(value) && HttpClient.isHttpUrl(value)) {
                String fileName = this.getCachedImagePath();
                if (AdUtils.isValidString(fileName)) {
                    // decodeFile returns null for a file it cannot decode, which leaves the image
                    // view empty while the card is still reported as shown.
                    Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                    setCardImage(bitmap);
                    // shows the card container
                    onCardShown();
                } else {
                    loadImage(value);
                    // The progress bar is shown after the download starts, and the task's
                    // callbacks hide it again.
                    showProgress(true);
                }
            } else {
                Logger.error("no image card is available!");
                closeCard();
            }
            // assigns the listeners
            cardView.getTellalinImgViewAd().setOnClickListener(this);
            cardView.getTellalinImgBtnClose().setOnClickListener(this);
            cardView.getImgViewReplay().setOnClickListener(this);
        } catch (Throwable e) {
            Logger.exception("Image Card Show Failed", e);
            closeCard();
        }
    }

    public final void addToCalendar() {
        try {
            // Adds the event from the current card's asset, reports it and then closes the card.
            // The click handler still fires a click event after this returns.
            addCalendarEvent(getCardType());
            fireTrackingEvent(1 == currentCard.getPosition() ? VideoEvent.VIDEO_EVENT_START_CARD_CALENDAR_ADDED
                    : VideoEvent.VIDEO_EVENT_END_CARD_CALENDAR_ADDED);
            closeCard();
        } catch (Exception ex) {
            Logger.exception("Image Card Add Event Calendar Failed", ex);
        }
    }

    // Returns the cached image path, or an empty string when it is not cached.
    public final String getCachedImagePath() {
        try {
            // The card builds its local cache path from the network info. The image counts as
            // cached only if that file exists, and any error counts as not cached.
            final String fileName = currentCard.buildUrl(getTracker());
            final File file = new File(fileName);
            if (file.exists()) {
                return fileName;
            }
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }
        return "";
    }

    public void closeCard() {
        stopTimer();
        // Position 1 means a start card. Any other card, or no card, takes the end-card path,
        // which fires END_CARD_CLOSE and then CLOSE_LINEAR.
        VideoEvent videoEvent =
                null != currentCard && 1 == currentCard.getPosition() ? VideoEvent.VIDEO_EVENT_START_CARD_CLOSE
                        : VideoEvent.VIDEO_EVENT_END_CARD_CLOSE;
        if (VideoEvent.VIDEO_EVENT_END_CARD_CLOSE == videoEvent) {
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_END_CARD_CLOSE);
            videoEvent = VideoEvent.VIDEO_EVENT_CLOSE_LINEAR;
        }
        fireTrackingEvent(videoEvent);

        // The second argument tells the callback which card closed: false after a start card, and
        // true after an end card or when there is no card.
        if (null != currentCard && 1 == currentCard.getPosition()) {
            // startcard close
            viewListener.onPlaybackState(false, false);
        } else {
            // endcard close
            viewListener.onPlaybackState(false, true);
        }
    }

    // returns the AdType for the current card view.
    public AdType getCardType() {
        // Position 1 maps to the start card; any other position maps to the end card.
        if (this.currentCard.getPosition() == 1) {
            return AdType.AD_TYPE_START_CARD;
        }
        return AdType.AD_TYPE_END_CARD;
    }

    // Shows the bitmap in the ad image view.
    public void setCardImage(Bitmap bitmap) {
        this.cardView.getTellalinImgViewAd().setImageBitmap(bitmap);
    }

    // handles click events for :
    // 1. tellalin_tag_img_view_ad
    // 2. tellalin_tag_img_btn_close
    // 3. tellalin_tag_replay_image_view
    @Override
    public void onViewClick(View view) {
        // The tag tells the views apart. A view with no tag makes the String switch throw a
        // NullPointerException.
        String tag = (String) view.getTag();
        switch (tag) {
            case "tellalin_tag_img_view_ad":
                try {
                    // A card with a calendar event adds the event and closes instead of opening its
                    // click URL. Both paths then report a card click.
                    if (this.currentCard.getCalendarEvent() != null) {
                        addToCalendar();
                    } else {
                        handleClickUrl(currentCard.getUrl());
                    }
                    fireTrackingEvent(1 == this.currentCard.getPosition() ? VideoEvent.VIDEO_EVENT_START_CARD_CLICK
                            : VideoEvent.VIDEO_EVENT_END_CARD_CLICK);
                } catch (Throwable ex) {
                    Logger.exception("Image Card Click Failed", ex);
                }
                break;
            // to close the image card viewer (called from onClick method)
            case "tellalin_tag_img_btn_close":
                this.closeCard();
                break;
            case "tellalin_tag_replay_image_view":
                try {
                    fireReplayEvent();
                    // Setting this silences later fireTrackingEvent calls on this campaign object.
                    adModel.hasEndCard = true;
                    Intent intent = new Intent(context, TellalinAdActivity.class);
                    intent.putExtra("AD_CAMPAIGN", this.adModel);
                    intent.putExtra("AD_CONFIG", this.getConfig());
                    intent.putExtra("AD_NETWORK_INFO", tracker);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);

                    // Listeners are removed and the replay button is hidden so that this card
                    // cannot be clicked again once the replay has launched.
                    cardView.getTellalinImgViewAd().setOnClickListener(null);
                    cardView.getTellalinImgBtnClose().setOnClickListener(null);
                    cardView.getImgViewReplay().setOnClickListener(null);
                    cardView.getImgViewReplay().setVisibility(View.GONE);

                } catch (Exception ex) {
                    // A failed relaunch is reported as a failure to show the ad.
                    AdManager.getInstance().onAdFailedToShow(getConfig(), "error showing ad: " + getConfig().toStringForLog() + ", message: " + ex.getMessage(), getTracker());
                    Logger.printStackTrace(ex);
                }
            default:
                break;

        }
    }

    @Override
    public void resumeOnFocus(boolean visible) {
        if (this.timerTicked) {
            // Mode 1 restarts the timer without vibration.
            startTimer(remainingTime, 1);
        }

    }

    public final void loadCard(boolean isStartCard) {
        // true selects asset 1 and false selects asset 2. A missing asset leaves trackingEvents
        // unchanged.
        int idx = 2;
        if (isStartCard) {
            idx = 1;
        }
        this.currentCard = adModel.getAssetAt(idx);
        if (null != currentCard) {
            trackingEvents = currentCard.getTrackingEvents();
        }
    }

    public final void loadImage(String urlImageAd) {

        // Downloads the image through the application context. Success shows the image and calls
        // onCardShown; failure logs the error and closes the card.
        ImageTask task = new ImageTask(
                context.getApplicationContext(),
                urlImageAd,
                new ImageTask.BitmapResultListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // hides the progress bar and shows the image.
                        showProgress(false);
                        // image is now loaded
                        // sets the bitmap
                        setCardImage(bitmap);
                        // shows the card container
                        onCardShown();
                    }

                    @Override
                    public void onFailure(String error) {
                        Logger.error(error);
                        closeCard();
                    }
                }
        );
        task.runSerial();
    }

    // Shows the progress bar while loading the image, hides it afterwards
    public void showProgress(final boolean visible) {
        if (visible) {
            // The close button is hidden while the image loads, so it cannot dismiss the card
            // until the image appears.
            this.cardView.getTellalinImgBtnClose().setVisibility(View.GONE);
            this.cardView.getTellalinProgressBar().setVisibility(View.VISIBLE);
        } else {
            this.cardView.getTellalinProgressBar().setVisibility(View.GONE);
            this.cardView.getTellalinImgViewAd().setVisibility(View.VISIBLE);
            this.cardView.getTellalinImgBtnClose().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The image, close and replay views share this listener and are told apart by their tags
        // in onViewClick.
        this.onViewClick(v);

    }

    public void onCardShown() {
        // hides the progress bar
        showProgress(false);

        // A card duration of 5 seconds gives a 5000 ms auto-close timer. A duration of 0 or less
        // means no timer.
        if (currentCard.getDurationSeconds() > 0) {
            remainingTime = currentCard.getDurationSeconds() * 1000L;
            // start the timer for start or end card
            startTimer(remainingTime, 1);
        }

        if (1 == currentCard.getPosition()) {
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_START_CARD_VIEW);
        } else {
            if (adModel.getReplayMode() == AdCampaign.ReplayMode.REPLAY_MODE_END_CARD) {
                // The replay button appears only on the end card in end-card replay mode.
                cardView.getImgViewReplay().setVisibility(View.VISIBLE);
            }
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_END_CARD_VIEW);
        }
        // The callback is notified after the view event has been fired.
        viewListener.onAdShown();
    }

    @Override
    public Listener createJsInterface() {
        // Image cards have no JavaScript bridge.
        return null;
    }

    @Override
    public View createView() {
        // Builds a new overlay on each call, and showCard and the helper methods work on the most
        // recent one.
        this.cardView = new AdOverlayLayout(context);
        return this.cardView;
    }
}
