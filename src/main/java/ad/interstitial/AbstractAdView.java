/*
 * Provides the shared behaviour for interstitial card and video views. Subclasses build the view
 * and react to ticks, finishes, clicks and pauses. This base runs a 100 ms countdown timer, sends
 * click URLs to the action handler and fills macros in tracking URLs before sending them.
 * startTimer keeps at most one CountDownTimer and, in mode 3, one vibration controller; stopTimer
 * or the timer's own finish clears them so a later start builds new ones. fireTrackingEvent reads
 * the trackingEvents map that a subclass must set and is silenced once adModel.hasEndCard is true.
 */
package ad.interstitial;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;

import ad.config.AdNetworkInfo;
import ad.emotion.VibrationController;
import ad.types.AdType;
import ad.event.VideoEvent;
import logging.Logger;
import ad.model.AdCampaign;
import ad.model.AdCreative;
import ad.model.NativeCampaign;
import ad.model.VideoAd;
import ad.progress.GestureManager;
import ad.tracking.Tracker;
import ad.util.AdRequestUtils;
import ad.util.CalendarEvents;
import ad.util.CardProcessor;
import ad.util.DeviceInfo;
import ad.util.HttpClient;
import ad.util.Validator;
import app.task.HtmlTask;
import app.task.SendTrackerTask;

import java.util.List;
import java.util.Map;

public abstract class AbstractAdView extends AdViewBase {
    /**
     * Milliseconds left on the timer as of its last tick, or as set by a subclass before
     * startTimer. It is also used for the play-head macro and for resuming after a pause.
     */
    public long remainingTime = 0;
    public GestureManager progressListener;
    /**
     * Counts down from 10 once per tick and wraps back to 10 after reaching 0. The tick log line
     * is therefore written on every tenth tick, about once a second at the 100 ms interval.
     */
    public int countdown = 10;
    /**
     * Set on the first tick and not cleared in this class. Card subclasses stop or restart the
     * timer on pause and focus only once it is true.
     */
    public boolean timerTicked = false;
    /**
     * Maps an event key to the trackers of the card or ad being shown. fireTrackingEvent does
     * nothing while this is null.
     */
    public Map<String, List<Tracker>> trackingEvents;
    public CountDownTimer timer;
    public VibrationController emotionHandler;
    /**
     * Mode passed to the last startTimer call. Only mode 3 lets canVibrate allow vibration.
     */
    public int timerMode = 1;
    /**
     * Makes the HTML end-card prefetch happen once. It is set before the fetch starts, so a failed
     * fetch is not retried.
     */
    public boolean htmlPrefetched = false;

    public AbstractAdView(Context context, AdCampaign adModel,
                          AdNetworkInfo tracker, AdConfig config) {
        super(context, adModel, tracker, config);
    }

    public abstract View createView();

    public abstract void onTimerTick(long remaining);

    public abstract void onViewClick(View view);

    public abstract void onTimerFinished();

    public abstract void onCardClose();

    public void onAdClicked() {
    }

    public abstract void onAdPaused();

    public abstract void showCard();

    public abstract void resumeOnFocus(boolean visible);

    // opens the click url of a native campaign
    public final void handleNativeClickUrl() {
        // Only native-format ads use this path, and the cast below expects the campaign to be a
        // NativeCampaign.
        if (AdFormat.NATIVE == config.adFormat) {
            String placement = ((NativeCampaign) adModel).placement;
            if (!Validator.isUsable(placement)) {
                return;
            }
            String clickUrl = placement.trim();
            // The click counts and the timer stops only if the browser launch reports success.
            if (actionHandler.openBrowser(clickUrl)) {
                onAdClicked();
                stopTimer();
            }
        }
    }

    /**
     * Replay trackers come from the campaign's own map rather than trackingEvents. This method is
     * not gated by hasEndCard, so it still fires just before the card views set that flag.
     */
    public void fireReplayEvent() {
        // fire ad replay trackers
        List<Tracker> trackers = adModel.getTrackingEvents().get(VideoEvent.VIDEO_EVENT_REPLAY.getKey());
        if (null != trackers && !trackers.isEmpty()) {
            fireTrackingEvents(trackers);
        }
    }

    /**
     * Stops vibration and cancels the timer. countdown is reset only when a timer was running, and
     * afterwards startTimer can build a new timer.
     */
    public void stopTimer() {
        Logger.info("stop timer");
        if (emotionHandler != null) {
            emotionHandler.stop();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
            countdown = 10;
        }
    }

    public void startTimer(long millis, int mode) {
        try {
            // The mode is set before canVibrate runs, because that check reads the mode just
            // requested.
            timerMode = mode;
            Logger.debug("Start timer at " + remainingTime);
            if (canVibrate()) {
                // The controller is created once and reused across restarts until the timer
                // finishes.
                if (emotionHandler == null) {
                    emotionHandler = new VibrationController("TELLALINEmotion", context, adModel.getStartCardUrl());
                    emotionHandler.initialize(context);
                }
            }

            // While a timer is already running, this call leaves it untouched and the new millis
            // value has no effect. Call stopTimer first to restart with a different length.
            if (timer == null) {
                timer = new CountDownTimer(millis, 100) {
                    @Override
                    public void onTick(long duration) {
                        try {
                            timerTicked = true;
                            remainingTime = duration;
                            if (countdown == 10) {
                                Logger.info("Timer ticked " + duration);
                            }
                            --countdown;
                            if (countdown == 0) {
                                countdown = 10;
                            }
                            onTimerTick(duration);
                            if (progressListener != null) {
                                // Reports elapsed time: with millis 5000 and a tick at 3200 ms
                                // left, 1800 is passed.
                                progressListener.startGesture(millis - remainingTime);
                            }
                        } catch (Throwable e) {
                            Logger.printStackTrace(e);
                        }
                    }

                    @Override
                    public void onFinish() {
                        try {
                            Logger.debug("Timer Finished");
                            // The field is cleared before onTimerFinished. A stopTimer call made
                            // from that callback then skips the finished timer, and a later
                            // startTimer builds a new one.
                            timer = null;
                            onTimerFinished();
                            if (emotionHandler != null) {
                                emotionHandler.pause();
                                emotionHandler = null;
                            }
                        } catch (Throwable e) {
                            Logger.printStackTrace(e);
                        }
                    }
                };
                // Started after the assignment: a timer with nothing left finishes inside start(),
                // and its onFinish must clear the field for the next start.
                timer.start();

                // start emotion timer
                if (emotionHandler != null) {
                    // Vibration resumes only together with a newly created timer.
                    emotionHandler.resume();
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    public void prefetchHtmlCard(Context context, int progress) {
        try {
            // has html end card
            if (CardProcessor.hasCardAt(adModel, 2)) {
                final AdCreative card = adModel.getAssetAt(2);
                // prefetch once the progress reaches the card's prefetch threshold
                if (2 == card.getType() && card.getPrefetchThreshold() < 100 && progress >= card.getPrefetchThreshold()) {
                    Logger.debug("Start HTML card Pre Fetching");
                    if (htmlPrefetched) {
                        return;
                    }

                    htmlPrefetched = true;
                    if (Validator.isUsable(card.getTemplate())) {
                        // On success the markup is stored on the card. HtmlCardView.showCard then
                        // finds it through getContent and skips its own fetch.
                        HtmlTask cardTask = new HtmlTask(context.getApplicationContext(), card.getTemplate(), new HtmlTask.HtmlResultListener() {
                            @Override
                            public void onSuccess(String content) {
                                card.setContent(content);
                            }

                            @Override
                            public void onFailure(String error) {
                                Logger.debug(error);
                            }
                        });
                        cardTask.runSerial();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    public void handleClickUrl(String clickUrl) {
        Logger.info("Handle click url:" + clickUrl);
        if (!Validator.isUsable(clickUrl)) {
            return;
        }
        try {
            clickUrl = clickUrl.trim();
            boolean handled = false;
            Uri uri = Uri.parse(clickUrl);
            // Schemes are matched case-insensitively on the parsed URI. The SMS test is the
            // exception: it is a case-sensitive prefix check on the raw string, which also covers
            // smsto.
            if ("tel".equalsIgnoreCase(uri.getScheme())) {
                handled = actionHandler.startDialer(clickUrl);
            } else if (clickUrl.startsWith("sms") || clickUrl.startsWith("smsto")) {
                handled = actionHandler.sendSms(clickUrl);
            } else if ("mailto".equalsIgnoreCase(uri.getScheme())) {
                handled = actionHandler.sendMail(clickUrl);
            } else if ("intent".equalsIgnoreCase(uri.getScheme())) {
                // intent URLs go to the HTML-card action handler with an empty second argument.
                handled = actionHandler.handleHtmlCardAction(clickUrl, "");
            } else if ("whatsapp".equalsIgnoreCase(uri.getScheme())) {
                handled = actionHandler.shareWhatsApp(clickUrl);
            } else if ("share".equalsIgnoreCase(uri.getScheme())) {
                handled = actionHandler.shareAppChooser(clickUrl);
            } else {
                handled = actionHandler.openBrowser(clickUrl);
            }
            if (handled) {
                onAdClicked();
                stopTimer();
            } else {
                // When the chosen action fails, the native placement URL is tried next. For
                // non-native formats that does nothing.
                handleNativeClickUrl();
            }
        } catch (Throwable e) {
            // Any exception from parsing or dispatch is logged and the click is dropped.
            Logger.exception("Ad Click Failed", e);
        }
    }

    /**
     * Returns true when at least half the view's area is on screen. A 100x200 view showing a
     * 100x100 rectangle gives exactly 50 percent and passes. A 100x99 rectangle gives 49.5,
     * truncated to 49, and fails.
     */
    public boolean isViewVisible(View localView) {
        if (!localView.isShown()) {
            return false;
        }

        // check view in focus
        Rect localRect = new Rect();
        if (localView.getGlobalVisibleRect(localRect)) {

            float visible = (float) localRect.height() * localRect.width();
            float total = (float) localView.getHeight() * localView.getWidth();

            // A view that has not been laid out has zero size; returning here avoids dividing by
            // zero.
            if (total <= 0) {
                return false;
            }

            return !(((int) (visible * 100 / total)) < 50);
        }

        return false;
    }

    /**
     * Vibration needs a start-card URL, timer mode 3 and the VIBRATE permission, all at once.
     */
    public final boolean canVibrate() {
        return Validator.isUsable(adModel.getStartCardUrl())
                && timerMode == 3
                && DeviceInfo.hasPermission(context, "android.permission.VIBRATE");
    }

    public void fireTrackingEvent(final VideoEvent event) {
        // Once a replay marks the campaign as having shown its end card, every later event sent
        // through this method is dropped.
        if (adModel.hasEndCard) {
            return;
        }
        if (null == trackingEvents) {
            return;
        }

        List<Tracker> trackers = trackingEvents.get(event.getKey());
        if (null != trackers && !trackers.isEmpty()) {
            fireTrackingEvents(trackers);
        }
    }

    public void fireTrackingEvents(final List<Tracker> trackers) {
        if (null == trackers || trackers.isEmpty()) {
            return;
        }

        for (Tracker tracker : trackers) {
            // Null trackers and trackers with unusable URLs are skipped, and the loop continues
            // with the next one.
            if (null == tracker || !Validator.isUsable(tracker.getUrl())) {
                continue;
            }

            String trackerUrl = tracker.getUrl().trim();

            // Each macro is replaced with a URL-encoded value taken at send time.
            if (trackerUrl.contains("[ASSETURI]")) {
                trackerUrl = trackerUrl.replace("[ASSETURI]", HttpClient.urlEncode(adModel.getBaseUrl()));
            }

            if (trackerUrl.contains("[ADPLAYHEAD]")) {
                // The play-head is the ad duration in seconds, scaled to milliseconds, minus the
                // time left: a duration of 30 with 12000 ms remaining gives 18000 ms.
                trackerUrl = trackerUrl.replace("[ADPLAYHEAD]", HttpClient.urlEncode(AdRequestUtils.formatDuration(1000 * (long) adModel.getDuration() - remainingTime)));
            }

            if (this instanceof VideoAdPresenter && trackerUrl.contains("[PLAYERSIZE]")) {
                VideoAdPresenter videoEventHandler = (VideoAdPresenter) this;
                // Player size is filled in only once the video view has a width; before layout the
                // macro stays as it is.
                if (videoEventHandler.playerView.getTellalinVideoView().getWidth() > 0) {
                    trackerUrl = trackerUrl.replace("[PLAYERSIZE]",
                            HttpClient.urlEncode(videoEventHandler.playerView.getTellalinVideoView().getWidth() + "," + videoEventHandler.playerView.getTellalinVideoView().getHeight()));
                }
            }

            if (this instanceof VideoAdPresenter && trackerUrl.contains("[PLAYERSTATE]")) {
                // The state is "muted" when the audio toggle is unchecked and "fullscreen" when
                // there is no overlay or the overlay is gone. When both hold they are joined by a
                // comma; when neither holds the state is empty.
                StringBuilder sb = new StringBuilder();

                VideoAdPresenter videoEventHandler = (VideoAdPresenter) this;
                //audio mute
                if (!videoEventHandler.playerView.getScreenLayout().getTellalinAudioStateButton().isChecked()) {
                    sb.append("muted");
                }

                //screen mode
                if (null == videoEventHandler.playerView.getOverlayView()
                        || videoEventHandler.playerView.getOverlayView().getVisibility() == View.GONE) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }

                    sb.append("fullscreen");
                }
                trackerUrl = trackerUrl.replace("[PLAYERSTATE]", HttpClient.urlEncode(sb.toString()));
            }

            // VAST campaigns get their remaining macros filled from the wrapped ad.
            if (adModel instanceof VideoAd) {
                trackerUrl = AdRequestUtils.fillVastMacros(trackerUrl, context, ((VideoAd) adModel).getAd());
            }

            // Each URL is sent by its own task, with the banner URL passed along.
            SendTrackerTask trackerTask = new SendTrackerTask(context.getApplicationContext(), trackerUrl, adModel.getBannerUrl());
            trackerTask.runSerial();
        }
    }

    public void addCalendarEvent(AdType cardType) {
        try {
            final AdCreative adCreative;
            // The start card is asset 1 and the end card is asset 2; any other type adds nothing.
            if (cardType == AdType.AD_TYPE_START_CARD) {
                adCreative = adModel.getAssetAt(1);
            } else if (cardType == AdType.AD_TYPE_END_CARD) {
                adCreative = adModel.getAssetAt(2);
            } else {
                adCreative = null;
            }
            if (adCreative != null) {
                CalendarEvents.addCalendarEvent(context, adCreative.getCalendarEvent());
            }

        } catch (Exception e) {
            Logger.exception("Add Calendar Failed", e);
        }

    }

    /**
     * Has an effect only when a vibration controller exists, which is after startTimer in mode 3.
     */
    public void attachPlayer(MediaPlayer mediaPlayer) {
        if (emotionHandler != null) {
            emotionHandler.setMediaPlayer(mediaPlayer);
        }
    }
}
