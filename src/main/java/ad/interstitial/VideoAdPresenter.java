/*
 * Runs one video ad inside a player layout: it starts and stops playback, shows the skip, reward
 * and mute controls, sends tracking beacons and viewability events, and closes the ad. attach()
 * stores the callback, normalises the skip offset, checks the cache, loads the tracking-event map
 * and starts orientation listening; showCard() builds the controls and overlays and calls
 * loadVideo(). Player callbacks then lead from onPlayerReady to onVideoReady, whose one-time block
 * is guarded by started. Each timer tick goes through onProgressUpdate, which updates the
 * countdown and fires quartile and progress trackers. Completion leads to gratifyUser and
 * showEndCard, and every exit path ends in closeAd, which releases the session and reports to
 * adCallback. State shared across these steps includes adModel, trackingEvents, quartileState and
 * the static eventLog, and most steps branch on whether config.adFormat is NATIVE.
 */
package ad.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdFormat;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.types.AdType;
import ad.event.VideoEvent;
import ad.event.VideoPlayerState;
import ad.model.AdCampaign;
import ad.model.NativeCampaign;
import ad.player.controls.BasePlayerLayout;
import ad.player.controls.FeedbackOverlay;
import ad.player.controls.PlaybackToggleButton;
import ad.tracking.Tracker;
import ad.util.AdIconManager;
import ad.util.AdUtils;
import ad.util.CacheFiles;
import ad.util.DeviceInfo;
import ad.util.OfferStore;
import ad.util.Validator;
import ad.webview.BaseWebView;
import logging.Logger;
import app.model.AdContent;
import app.model.PreferenceStore;
import app.moat.AdEventType;
import app.moat.AdSessionManager;
import app.video.VideoPlayerView;
import app.shake.VideoPlayerListener;
import app.task.SendNielsenTagTask;
import sensor.orientation.DevicePositionTracker;
import sensor.orientation.DevicePositionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives playback callbacks as the video player listener and orientation match or mismatch
 * callbacks as the device position listener. The setup objects it uses (adModel, config,
 * viewConfig, tracker, trackingEvents) are read by almost every method, so they must be set before
 * any callback arrives.
 */
public class VideoAdPresenter extends AbstractAdView implements VideoPlayerListener, DevicePositionListener {


    /**
     * Static, so it is shared by every presenter in the process. Holds comma-terminated entries
     * added by recordEvent, such as "0,1,". closeAd copies it without the trailing comma into the
     * campaign placement, and the close beacon substitutes it into [VIDEO_PLAYBACK_STATUS].
     */
    public static StringBuilder eventLog = new StringBuilder();

    /**
     * Set by attach(). It receives onAdShown, onPlaybackFailed and onPlaybackState, so it must be
     * non-null before playback starts or any close path runs; closeAd calls it even when adModel
     * is null.
     */
    public PlayerCallback adCallback;
    public int pendingCount;
    /**
     * When true, onPlaybackCompleted closes the ad at once instead of gratifying the user and
     * showing the end card.
     */
    public boolean finished;
    public BasePlayerLayout playerView;
    /**
     * Counts the quartiles already reported: 0 means none, then 1, 2 and 3 after the first, mid
     * and third quartile. trackQuartile advances it one step at a time, and resetForReplay sets it
     * back to 0.
     */
    public byte quartileState = 0;
    /**
     * onMuteChanged returns before sending mute beacons while this is still null.
     */
    public MediaPlayer mediaPlayer;

    /**
     * resumePlayback returns at once while this is false. For rewardable ads it is cleared while
     * the skip dialog is open, and set again by rejectSkipDialog or by a feedback reset.
     */
    public boolean playbackAllowed = true;

    /**
     * When true, addOverlay neither builds the explanation overlay nor registers it with the
     * viewability session.
     */
    public boolean obstructionsDisabled = false;

    /**
     * Set to this presenter by startOrientationListener. onPlayerReady hands it to the active
     * position tracker only when it is non-null, so it stays null until attach() has run.
     */
    public DevicePositionListener sessionListener;
    /**
     * resumePlayback refuses to resume while this dialog is showing, so the video stays paused
     * behind the skip confirmation.
     */
    public Dialog skipDialog = null;

    /**
     * False until the first onVideoReady finishes. It gates the one-time impression and start
     * beacons, and the play-button-click beacon in showCard.
     */
    public boolean started = false;
    /**
     * Decided in prepareAdState. When true, loadVideo plays the local file; when false it streams
     * the base URL, and the buffering spinner is shown and hidden only in that streaming case.
     */
    public boolean useCachedFile = false;

    /**
     * When true, skipVideo closes at once as if from the end card. For native ads it also stops
     * onVideoReady from restarting playback UI or hiding the buffer spinner.
     */
    public boolean endCardShown = false;
    public boolean ignoredFlag = false;
    public boolean unusedFlag = false;
    /**
     * Set when the user pauses with the play toggle and cleared when they press play. onVideoReady
     * skips onVideoStarted while it is set, so a prepared video does not resume on its own.
     */
    public boolean userPaused = false;
    /**
     * Set by markStopped, but only when a player view and video view exist.
     */
    public boolean stopped = false;
    /**
     * pausePlayback also pauses when this equals VIDEO_PLAYER_PLAY, even if the video view reports
     * that it is not playing.
     */
    public VideoPlayerState playerState = VideoPlayerState.VIDEO_PLAYER_NONE;
    /**
     * Read through getPlayMode; native branches compare it with 1 and 3 to choose how clicks,
     * buffering and the play button behave.
     */
    public int playMode = 1;
    public OrientationListener orientationListener;

    /**
     * Passes everything to the base view and creates no widgets; playerView exists only after
     * createView().
     */
    public VideoAdPresenter(final Context context, final AdCampaign adCampaign, final AdNetworkInfo requestContext, final AdConfig adConfig) {
        super(context, adCampaign, requestContext, adConfig);
    }

    /**
     * Replaces every occurrence of holder with String.valueOf(value). For example ("You can skip
     * video in ## seconds", "##", 5) gives "You can skip video in 5 seconds". A template without
     * the holder is returned unchanged, and the template must not be null.
     */
    public static String replaceHolder(final String template, final String holder, final Object value) {
        return template.contains(holder) ? template.replace(holder, String.valueOf(value)) : template;
    }

    /**
     * Creates a new listener on every call and enables it, so it runs once per attach().
     * releasePlayer later disables it. Registering this presenter as sessionListener first lets
     * onPlayerReady pass it to the position tracker.
     */
    public final void startOrientationListener() {
        sessionListener = this;
        orientationListener = new OrientationListener(context);
        orientationListener.enable();
    }

    /**
     * addActionViews returns early once the action container already has children, so calling this
     * from showCard more than once does not duplicate the overlays.
     */
    public final void prepareActions() {
        addActionViews();

    }

    /**
     * Returns no JavaScript interface object, so no bridge object is provided for web content in
     * this video view.
     */
    @Override
    public AdViewBase.Listener createJsInterface() {
        return null;
    }

    /**
     * Every other method reads playerView, so this must run before attach(), showCard() or any
     * player callback.
     */
    @Override
    public View createView() {
        playerView = new BasePlayerLayout(context);
        return playerView;
    }

    /**
     * Called from onTimerTick with the position and duration in milliseconds. It refreshes the
     * skip or reward text, the progress bar and the icon visibility, and triggers quartile and
     * progress beacons. Any failure is logged and swallowed so that a bad tick cannot stop the
     * timer.
     */
    public void onProgressUpdate(final int current, final int duration) {
        try {
            int remainingSeconds;

            // The countdown UI runs only for rewarded ads with a known duration and no end card.
            // In every other case the skip text is hidden and the skip button is shown straight
            // away.
            if (duration > 0 && !adModel.hasEndCard && getConfig().isRewarded) {
                if (isSkippable()) {
                    // Remaining seconds use truncating integer division. With a 5 s offset, a
                    // position of 2300 ms gives 5000 − 2300 = 2700, so 2 s are shown. At 4100 ms
                    // the result is 900, which truncates to 0, so the skip button appears before
                    // the full offset has elapsed.
                    final int mDelay = adModel.getSkipOffset() * 1000 - current;
                    remainingSeconds = mDelay / 1000;

                    final boolean showSkipText = remainingSeconds > 0;

                    setViewVisibility("tellalin_tag_skip_text", showSkipText ? View.VISIBLE : View.GONE);
                    setViewVisibility("tellalin_tag_incent_text", showSkipText ? View.GONE : View.VISIBLE);
                    setViewVisibility("tellalin_tag_skip_button", showSkipText ? View.GONE : View.VISIBLE);


                    if (showSkipText) {
                        setViewText("tellalin_tag_skip_text", replaceHolder(getSkipTimerText(), "##", remainingSeconds));
                    } else {
                        // With a usable verification URL and a positive max-impressions value, the
                        // reward countdown targets that many seconds of watching. For example, 30
                        // and a position of 12500 ms give 30 − 12 = 18. The text is hidden once
                        // the value goes negative.
                        if (AdUtils.isValidString(adModel.getVerificationUrl()) && adModel.getMaxImpressions() > 0) {
                            // time to gratify
                            final int remainingGratify = adModel.getMaxImpressions() - current / 1000;
                            if (remainingGratify >= 0) {
                                setViewText("tellalin_tag_incent_text", replaceHolder(getIncentiveText(), "##", remainingGratify));
                                setViewVisibility("tellalin_tag_incent_text", View.VISIBLE);
                            } else {
                                setViewVisibility("tellalin_tag_incent_text", View.GONE);
                            }
                        } else {
                            // Without that threshold, the countdown runs to the end of the video.
                            // For example, a 30000 ms duration at 12500 ms gives 17500 / 1000 = 17
                            // seconds.
                            remainingSeconds = (duration - current) / 1000;
                            if (remainingSeconds >= 0) {
                                setViewText("tellalin_tag_incent_text", replaceHolder(getIncentiveText(), "##", remainingSeconds));
                                setViewVisibility("tellalin_tag_incent_text", View.VISIBLE);
                            } else {
                                setViewVisibility("tellalin_tag_incent_text", View.GONE);
                            }
                        }
                    }
                } else {
                    // Rewarded but with no positive skip offset: neither skip text nor skip button
                    // is shown during playback.
                    setViewVisibility("tellalin_tag_skip_text", View.GONE);
                    setViewVisibility("tellalin_tag_skip_button", View.GONE);
                }

            } else {

                setViewVisibility("tellalin_tag_skip_text", View.GONE);
                setViewVisibility("tellalin_tag_skip_button", View.VISIBLE);

            }

            // The bar receives raw milliseconds; onPlayerReady sets its maximum to the duration,
            // so the fill is the watched fraction.
            setViewText("tellalin_tag_video_progress_bar", current + "");
            // Percent watched, for example 15000 / 30000 × 100 = 50. With a zero duration, the
            // float division gives Infinity, or NaN at position 0, which the cast turns into
            // Integer.MAX_VALUE or 0.
            final int progress = (int) ((float) current / (float) duration * 100);
            prefetchHtmlCard(context, progress);

            // Both run on every tick. They keep their own state (quartileState and each tracker's
            // fired flag), so repeated ticks do not resend beacons.
            trackQuartile(current, duration);
            trackProgressEvents(current);

            AdIconManager.updateIconVisibility(context, current, adModel);

        } catch (Throwable e) {
            Logger.info(e);
        }
    }

    /**
     * The action's title holds its content. If the text mentions "html" and the title is not a
     * valid URL, the title is loaded as inline HTML; otherwise it is loaded as a URL. The web view
     * is stored on the action through setPolicy so that closeAd can later detach and destroy it.
     */
    public final void loadActionView(final AdContent action, final BaseWebView web, final RelativeLayout rl) {
        if (action == null || !Validator.isUsable(action.getTitle())) {
            Logger.error("Action url is wrong");
        } else {
            if (Validator.isUsable(action.getTitle())) {
                if (action.getText().contains("html") && !URLUtil.isValidUrl(action.getTitle())) {
                    web.loadData(action.getTitle(), "text/html", "UTF-8");
                } else {
                    web.loadUrl(action.getTitle());
                }
                action.setPolicy(web);
                addActionLayout(rl, action);
                // On finger release, the listener sends the action's extra trackers and opens its
                // subtitle as the click URL. It returns false, so the web view still handles the
                // touch itself.
                web.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View view, final MotionEvent motionEvent) {
                        try {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                AdUtils.sendExtraTrackers(context.getApplicationContext(), action);
                                handleClickUrl(action.getSubtitle());
                                return false;
                            }
                        } catch (Exception e) {
                            Logger.error("Could not open video action", e);
                        }
                        return false;
                    }
                });

            }
        }
    }

    /**
     * Drops an event equal to the single character just before the trailing comma. For example,
     * with "0," in the log, "0" is ignored and "1" gives "0,1,". Only one character is compared,
     * so the check collapses repeats of one-character codes like those passed by the orientation
     * callbacks.
     */
    public final void recordEvent(final String event) {
        if (eventLog.length() > 0 && eventLog.charAt(eventLog.length() - 1) == ',') {
            if (event.equals(eventLog.substring(eventLog.length() - 2, eventLog.length() - 1))) {
                return;
            }
        }
        eventLog.append(event).append(",");
    }

    /**
     * Maps a tag to its widget. The play-image and progress-bar texts are parsed as integers, and
     * a non-numeric text throws here, since this method has no catch. Unknown tags are ignored.
     */
    public final void setViewText(final String key, final String text) {
        switch (key) {
            case "tellalin_tag_os_play_image":
                int state = Integer.parseInt(text);
                playerView.getScreenLayout().getOSPlayButton().setState(state);
                break;
            case "tellalin_tag_video_progress_bar":
                playerView.getScreenLayout().getTellalinVideoProgressBar().setVisibility(View.VISIBLE);
                playerView.getScreenLayout().getTellalinVideoProgressBar().setProgress(Integer.parseInt(text));
                break;
            case "tellalin_tag_skip_text":
                playerView.getScreenLayout().getTellalinSkipText().setText(text);
                break;
            case "tellalin_tag_incent_text":
                playerView.getScreenLayout().getTellalinIncentText().setText(text);
                break;
            case "tellalin_tag_clickthrough_button":
                playerView.getScreenLayout().getTellalinClickThroughView().setText(text);
                break;
        }
    }

    /**
     * The order matters: the callback must be set before prepareAdState or any playback callback
     * needs it, and the orientation listener starts only after the ad state is ready.
     */
    public void attach(final PlayerCallback adCallback) {
        this.adCallback = adCallback;

        prepareAdState();

        startOrientationListener();
    }

    /**
     * Normalises the skip offset in seconds. −1 becomes 0 (skip disabled). 0 takes the configured
     * default when skipping is allowed and that default is positive, for example 5. A positive
     * value is kept. isSkippable later treats only values above 0 as skippable.
     */
    public void prepareAdState() {

        if (adModel.getSkipOffset() != -1) {
            if (adModel.getSkipOffset() == 0) {
                // skip time not provided, When user choose to show default skip time, then use skip time provided from SDK config
                if (viewConfig.getShouldAllowSkip() && viewConfig.getDefaultSkipTime() > 0) {
                    adModel.setSkipOffset(viewConfig.getDefaultSkipTime());
                    Logger.info("video skip time is set to default skip time: " + adModel.getSkipOffset());
                } else {
                    Logger.info("Skip is disabled");
                }
            } else {
                Logger.info("video skip time is set to skip time: " + adModel.getSkipOffset());
            }
        } else {
            adModel.setSkipOffset(0);
            Logger.info("Skip is disabled");
        }

        // check whether the video is already cached
        try {
            // If the cache lookup throws, useCachedFile keeps its previous value (false unless set
            // before), and the video streams.
            useCachedFile = CacheFiles.isFileCached(context.getApplicationContext(), adModel.getBaseUrl().trim(), tracker.getName(), CacheFiles.getPvFolder());
        } catch (Exception e) {
            Logger.info(e);
        }

        // fireTrackingEvent and trackProgressEvents return early while this map is null, so no
        // beacon can fire before this runs.
        trackingEvents = adModel.getTrackingEvents();
    }

    /**
     * Before the first start, records the play-button click; this is also reached again later. It
     * then prepares the controls, action overlays and explanation overlay, and starts the video
     * for non-native formats. Any throwable sends a file-error beacon, hides the spinner when
     * streaming, and closes without reward.
     */
    @Override
    public void showCard() {
        if (!started) {
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK);
        }

        try {
            if (adModel == null) {
                onPlayerError("adCampaign is null");
            } else {
                updateButtonVisibility();

                // add ad view now
                prepareActions();

                // setup the explanation
                if (AdUtils.isValidString(adModel.getAdName()) && adModel.getRating() > 0) {
                    // The explanation overlay is added only when the ad has a usable name and a
                    // positive rating.
                    addOverlay(adModel.getAdName(), adModel.getBrand());
                }
                if (AdFormat.NATIVE != config.adFormat) {
                    loadVideo();
                }

                // For video-type trackers, the campaign's use date is written on a background
                // thread so that disk work stays off the UI thread.
                if (tracker.isVideoType()) {
                    AdUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            OfferStore.updateUseDate(context, adModel);
                        }
                    });
                }
            }
        } catch (Throwable t) {
            Logger.error("getVideoURL Failed !", t);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);
            if (!useCachedFile) {
                Logger.info("Error. Hide Buffering Dialog.");
                setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            }
            closeAndReport(false, false);
        }
    }

    /**
     * Passes true as the reward flag, which closeAd forwards unchanged to
     * adCallback.onPlaybackState.
     */
    @Override
    public void onCardClose() {
        // Closed from outside (the host is releasing it): reported as aborted, like the other cards.
        closeAd(true, false);
    }

    /**
     * Back closes straight away from an end card or a visible replay button. During playback it
     * acts as skip only once the position has passed the skip offset; for example, with a 5 s
     * offset, back at 6200 ms calls skipVideo. In every other case back is ignored.
     */
    public void onBackPressed() {
        if (adModel.hasEndCard) {
            adModel.interactive = true;
            closeAndReport(true, false);
        } else if (playerView.getScreenLayout().getImgViewReplay().getVisibility() == View.VISIBLE) {
            adModel.interactive = true;
            closeAndReport(true, true);
        } else if (isSkippable() && adModel.getSkipOffset() >= 0 && getCurrentTime() > 0 && getVideoDuration() > 0
                && getCurrentTime() >= adModel.getSkipOffset() * 1000) {
            skipVideo();
        }
    }

    /**
     * Suspends the view and stops the progress timer before the shared error path, so no further
     * ticks reach onProgressUpdate.
     */
    @Override
    public void onPlayerError(String error) {
        playerView.getTellalinVideoView().suspend();
        stopTimer();
        handleError();
    }

    /**
     * Hides the spinner and deletes the downloaded assets on a background thread. It then closes
     * on the UI thread, which requires context to be an Activity. For non-native formats, adModel
     * is nulled only after the beacon and closeAndReport have used it; later calls that check for
     * null then bail out.
     */
    public void handleError() {

        // hide buffering if any
        if (!useCachedFile) {
            Logger.info("Error. Hide Buffering Dialog.");
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }

        // delete the assets
        if (adModel != null) {
            AdUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    AdUtils.deleteVideoOffer(context.getApplicationContext(), adModel, adModel.getBannerUrl(), tracker);
                }
            });
            //  close
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fireTrackingEvent(VideoEvent.VIDEO_EVENT_PLAY_ERROR);
                    if(AdFormat.NATIVE != config.adFormat) {
                        closeAndReport(false, false);
                    }
                    adCallback.onPlaybackFailed();
                    if(AdFormat.NATIVE != config.adFormat) {
                        adModel = null;
                    }
                }
            });
        }
    }

    /**
     * Builds one web-view overlay per campaign overlay. The footer is parsed as the width and the
     * preview URL as the height, both in pixels. The call-to-action value sets x ("Left" gives 0,
     * "Right" aligns right, a number is used as is), and the landing URL sets y in the same way
     * ("top", "bottom" or a number). A missing value gives position 0.
     */
    public final void addActionViews() {
        if (adModel.getOverlays() == null || adModel.getOverlays().size() < 1 || playerView.getScreenLayout().getTellalinVideoAction().getChildCount() > 0) {
            return;
        }
        for (final AdContent action : adModel.getOverlays()) {
            final RelativeLayout rl = new RelativeLayout(context);
            final BaseWebView web = new BaseWebView(context);

            web.setWebViewClient(new WebViewClient());

            rl.addView(web);

            // Both sizes must be present for explicit placement; otherwise the overlay gets the
            // small icon layout.
            if (Validator.isUsable(action.getPreviewUrl()) &&  Validator.isUsable(action.getFooter())) {
                try {
                    final int width = Integer.parseInt(action.getFooter());
                    final int height = Integer.parseInt(action.getPreviewUrl());
                    final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                    rl.setLayoutParams(lp);

                    // horizontal
                    if ("Left".equalsIgnoreCase(action.getCallToAction())) {
                        rl.setX(0.0f);
                    } else if ("Right".equalsIgnoreCase(action.getCallToAction())) {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        if (Validator.isUsable(action.getCallToAction())) {
                            rl.setX(Integer.parseInt(action.getCallToAction()));
                        } else {
                            rl.setX(0.0f);
                        }
                    }

                    // vertical
                    if ("top".equalsIgnoreCase(action.getLandingUrl())) {
                        rl.setY(0.0f);
                    } else if ("bottom".equalsIgnoreCase(action.getLandingUrl())) {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    } else {
                        if (Validator.isUsable(action.getLandingUrl())) {
                            rl.setY(Integer.parseInt(action.getLandingUrl()));
                        } else {
                            rl.setY(0.0f);
                        }
                    }
                } catch (Throwable t) {
                    // On a parse failure, both size fields are cleared. addActionLayout then
                    // places this overlay in the action container instead of at an absolute
                    // position on the screen.
                    Logger.error("Could not parse icon width: " + action.getFooter() + " height : " + action.getPreviewUrl(), t);
                    action.setFooter("");
                    action.setPreviewUrl("");
                    applyIconLayout(rl);
                }
            } else {
                applyIconLayout(rl);

            }
            loadActionView(action, web, rl);
        }
    }

    /**
     * The icon is 30 dp square on phones and 48 dp square on other device types, with 5 dp side
     * margins and a 2 dp bottom margin.
     */
    public final void applyIconLayout(RelativeLayout rl) {
        LinearLayout.LayoutParams ll = null;
        if (DeviceInfo.getDeviceType(context.getApplicationContext()).equalsIgnoreCase("PHONE")) {
            ll = new LinearLayout.LayoutParams(AdUtils.dpToPx(context, 30), AdUtils.dpToPx(context, 30));
        } else {
            ll = new LinearLayout.LayoutParams(AdUtils.dpToPx(context, 48), AdUtils.dpToPx(context, 48));
        }

        ll.setMargins(AdUtils.dpToPx(context, 5), 0, AdUtils.dpToPx(context, 5), AdUtils.dpToPx(context,2));
        rl.setLayoutParams(ll);
    }


    /**
     * Overlays with both sizes are placed directly on the screen layout; icon-sized ones go into
     * the shared action container.
     */
    public final void addActionLayout(RelativeLayout rl, AdContent action) {

        if(Validator.isUsable(action.getPreviewUrl()) && Validator.isUsable(action.getFooter())){
            playerView.getScreenLayout().addView(rl);
        }else {
            playerView.getScreenLayout().getTellalinVideoAction().addView(rl);
        }
    }

    /**
     * Registers this presenter so that the video view's playback callbacks and the layout's
     * presenter calls reach these methods.
     */
    public void bindVideoView() {
        playerView.getTellalinVideoView().setListener(this);
        playerView.setPresenter(this);
    }

    /**
     * Play-toggle requests are ignored while the feedback form is visible. After a pause, the
     * button switches to state 2 (offer play); after play, it switches to state 1. The play path
     * also goes through onViewClick, which restarts playback only in play mode 3.
     */
    public void setupPlaybackControls() {
        bindClickListeners();
        playerView.getScreenLayout().getOSPlayButton().setPlaybackControl(new PlaybackToggleButton.PlaybackListener() {
            @Override
            public void onStateChanged(int state) {
                if (playerView.getTellalinFeedbackLayout().isFeedbackVisible()) {
                    return;
                }

                // 1 = pause requested, 2 = play requested, 3 = replay requested
                switch (state) {
                    case 1:
                        pausePlayback();
                        userPaused = true;
                        playerView.getScreenLayout().getOSPlayButton().setState(2);
                        break;
                    case 3:
                        showReplay();
                        break;
                    case 2:
                        userPaused = false;
                        playerView.getTellalinVideoView().togglePlayback();
                        playerView.getScreenLayout().getOSPlayButton().setState(1);
                        onViewClick(playerView.getScreenLayout().getOSPlayButton());
                        break;
                }
            }
        });
    }

    /**
     * Setting hasEndCard makes fireTrackingEvent and trackProgressEvents return early, so a replay
     * sends no further beacons. Back and skip also close at once after this.
     */
    public void resetForReplay() {
        quartileState = 0;
        fireReplayEvent();
        adModel.hasEndCard = true;
    }

    @Override
    public void resumeOnFocus(final boolean shouldPlay) {
        if (DevicePositionTracker.activeInstance != null) {
            DevicePositionTracker.activeInstance.onPause();
        }
        resumePlayback(false);
    }

    public void updateButtonVisibility() {

        // Runs for every format except native in play mode 3.
        if (AdFormat.NATIVE != config.adFormat || getPlayMode() != 3) {
            if (!useCachedFile) {
                setViewVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
            } else {
                setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            }

            // setup feedback icon
            if (shouldShowFeedbackIcon() && AdFormat.NATIVE != config.adFormat) {
                setViewVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
            } else {
                setViewVisibility("tellalin_tag_trigger_info_button", View.GONE);
            }

            // The OS play image is made visible only inside a hybrid-wall ad activity that asks
            // for it; nothing here hides it.
            if(context instanceof TellalinAdActivity){
                TellalinAdActivity activity = (TellalinAdActivity) context;
                if(activity.isHybridWall && activity.showPlayImage  ) {
                    setViewVisibility("tellalin_tag_os_play_image", View.VISIBLE);
                }
            }

            // setup click-through button
            if (Validator.isUsable(adModel.getCtaText())) {
                playerView.getScreenLayout().getTellalinClickThroughView().setText(getLearnMoreText());
                setViewVisibility("tellalin_tag_clickthrough_button", View.VISIBLE);
            } else {
                setViewVisibility("tellalin_tag_clickthrough_button", View.GONE);
            }
        }
    }


    /**
     * Advances at most one quartile per call. With a 20000 ms video, the first quartile fires at
     * ≥5000, the midpoint at ≥10000 and the third quartile at ≥15000. If a tick jumps from 4000 to
     * 16000, only the first fires then, and the midpoint and third quartile follow on the next two
     * ticks. A zero duration never fires any.
     */
    public final void trackQuartile(final int current, final int videoLength) {
        if (quartileState == 0) {
            // first quartile
            if (videoLength > 0 && current >= videoLength * 0.25) {
                Logger.info("Sending first quartile current time " + current + " needed time " + (int) (videoLength * 0.25));
                quartileState++;
                fireTrackingEvent(VideoEvent.VIDEO_EVENT_FIRSTQUARTILE);
                AdSessionManager.getInstance().onVideoEvent(adModel, context, AdEventType.AD_EVT_FIRST_QUARTILE, current);
            }
        } else if (quartileState == 1) {
            // second quartile
            if (videoLength > 0 && current >= videoLength * 0.5) {
                Logger.info("Sending mid point current time " + current + " needed time " + (int) (videoLength * 0.5));
                quartileState++;
                fireTrackingEvent(VideoEvent.VIDEO_EVENT_MIDPOINT);
                AdSessionManager.getInstance().onVideoEvent(adModel, context, AdEventType.AD_EVT_MID_POINT, current);
            }
        }  else if (quartileState == 2) {
            // third quartile
            if (videoLength > 0 && current >= videoLength * 0.75) {
                Logger.info("Sending third quartile current time " + current + " needed time " + (int) (videoLength * 0.75));
                quartileState++;
                fireTrackingEvent(VideoEvent.VIDEO_EVENT_THIRDQUARTILE);
                AdSessionManager.getInstance().onVideoEvent(adModel, context, AdEventType.AD_EVT_THIRD_QUARTILE, current);
            }
        }
    }

    // Fire all preroll tracking events
    public void onVideoReady() {
        // Runs once per presenter: the impression and start beacons, the shown callback and the
        // initial mute state are applied only on the first prepare.
        if (!started) {
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_IMPRESSION);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_START);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_LOADED);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_CREATIVE_VIEW);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION);
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION);

            // During a replay (hasEndCard), the tag task, onAdShown and the session start are
            // skipped so that they are not reported twice.
            if (!(adModel.hasEndCard)) {
                if (adModel.getStyle() != null) {
                    SendNielsenTagTask nielsenAdTagTask = new SendNielsenTagTask(context.getApplicationContext(), adModel.getStyle());
                    nielsenAdTagTask.runSerial();
                }
                adCallback.onAdShown();
                AdSessionManager.getInstance().onVideoEvent(adModel, context, AdEventType.AD_EVT_START, getCurrentTime());
            }

            if (AdFormat.NATIVE == config.adFormat) {
                // Native ads start with audio on unless the native config asks for muted start;
                // the checkbox and the player use the same value, where checked means audio on.
                playerView.getScreenLayout().getTellalinAudioStateButton().setChecked(!config.tellalinNativeAdConfig.isStartMuted());
                playerView.getTellalinVideoView().applyMute(!config.tellalinNativeAdConfig.isStartMuted());
            } else {
                playerView.getScreenLayout().getTellalinAudioStateButton().setChecked(viewConfig.isAudioEnabled());
                // The 360 layout's GL view has no VideoPlayerView; VideoAdView sets its volume itself.
                if (playerView.get360TellalinVideoView() instanceof VideoPlayerView)
                    playerView.getTellalinVideoView().applyMute(viewConfig.isAudioEnabled());
            }

            // Applies the mute-button rule, which only updateMuteVisibility uses.
            updateMuteVisibility();

            if (AdFormat.NATIVE == config.adFormat) {
                setViewVisibility("tellalin_tag_os_play_image", View.VISIBLE);
            } else {
                setViewVisibility("tellalin_tag_os_play_image", View.GONE);
            }
        }

        // Playback UI and the timer resume unless the user paused or a native end card is showing.
        // A paused native ad shows the play image instead.
        if(!userPaused) {
            if (!(AdFormat.NATIVE == config.adFormat && endCardShown)) {
                onVideoStarted();

            }
        }else{
            if (AdFormat.NATIVE == config.adFormat) {
                setViewVisibility("tellalin_tag_os_play_image", View.VISIBLE);
            }
        }
        // Only a streamed video shows the spinner, so only then is it swapped for the progress
        // bar. A native ad that is showing its end card keeps its controls as they are.
        if (!useCachedFile) {
            Logger.info("Prepared. Hide Buffering Dialog.");
            if (AdFormat.NATIVE != config.adFormat || !endCardShown) {
                setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
                setViewVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
            }
        }
        started = true;
    }

    /**
     * −1 hides the mute button and 1 shows it. 0 shows it for native ads and otherwise defers to
     * viewConfig's allow-mute setting. Any other value leaves it unchanged.
     */
    public final void updateMuteVisibility() {
        int muteVis = PreferenceStore.getInstance().getShowMute();
        switch (muteVis) {
            case -1:
                setViewVisibility("tellalin_tag_mute_button", View.GONE);
                break;
            case 0:
                if (AdFormat.NATIVE == config.adFormat) {
                    setViewVisibility("tellalin_tag_mute_button", View.VISIBLE);
                } else {
                    setViewVisibility("tellalin_tag_mute_button", viewConfig.getShouldAllowMute() ? View.VISIBLE : View.GONE);
                }
                break;
            case 1:
                setViewVisibility("tellalin_tag_mute_button", View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * All four controls route to onViewClick, which dispatches on each view's string tag.
     * Click-through presses are dropped while the feedback form is open.
     */
    public void bindClickListeners() {
        playerView.getScreenLayout().getTellalinSkipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Logger.info("video skip requested! confirming...");
                onViewClick(view);
            }
        });

        playerView.getScreenLayout().getTellalinAudioStateButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onViewClick(view);
            }
        });
        playerView.getScreenLayout().getTellalinClickThroughView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(playerView.getTellalinFeedbackLayout().isFeedbackVisible()) return;

                onViewClick(view);
            }
        });
        playerView.getScreenLayout().getImgViewReplay().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onViewClick(view);
            }
        });

        // Non-native formats get the feedback form and its listener; native ads have neither.
        if (AdFormat.NATIVE != config.adFormat) {
            playerView.getTellalinFeedbackLayout().addFeedbackView(playerView.screenLayout, context, 3);
            bindFeedbackListener();
        }
    }

    /**
     * The view tag must be a non-null String, since switching on a null string throws.
     */
    @Override
    public void onViewClick(final View view) {
        final String key = (String) view.getTag();
        switch (key) {
            case "tellalin_tag_os_play_image":
                if (getPlayMode() == 3) {
                    playerView.getTellalinVideoView().resetPlayback();
                }
                break;
            case "tellalin_tag_clickthrough_button":
                // The CTA text is used as the click URL. The click is reported to the manager
                // before the URL is opened.
                try {
                    final String clickUrl = adModel.getCtaText();
                    if (AdUtils.isValidString(clickUrl)) {
                        AdManager.getInstance().getDelegateHelperField().adClicked(getConfig(), getTracker());

                        Logger.info("url found, opening it...");
                        // For native ads in play mode 1 below Android R, if no activity can handle
                        // the URL and the campaign has no valid fallback placement, the method
                        // returns before opening the URL or sending any click beacon.
                        if (AdFormat.NATIVE == config.adFormat && getPlayMode() == 1) {
                            AdSessionManager.getInstance().onAdEvent(adModel, "adUserInteraction");
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                try {
                                    Intent handleURL = new Intent(Intent.ACTION_VIEW);
                                    handleURL.setData(Uri.parse(clickUrl));
                                    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(handleURL, 0);

                                    if (resolveInfo == null) {
                                        Logger.debug("No Activity Found to haandle URL " + clickUrl);
                                        String fbUrl = ((NativeCampaign) adModel).placement;
                                        Logger.debug("Can Try fallback URL " + fbUrl);
                                        if (!AdUtils.isValidString(fbUrl)) {
                                            return;
                                        }
                                    }
                                    setPlayIcon(2);
                                } catch (Throwable t) {
                                    Logger.debug("Could not handle click URL " + clickUrl);
                                    return;
                                }

                            }else {
                                setPlayIcon(2);

                            }
                        }
                        // Native ads in play mode 3 stop here: the click has been reported, but no
                        // URL is opened and no view-click beacon is sent.
                        if (AdFormat.NATIVE == config.adFormat && getPlayMode() == 3) {
                            return;
                        }
                        handleClickUrl(clickUrl);
                        fireTrackingEvent(VideoEvent.VIDEO_EVENT_VIEW_CLICK);
                    }
                    // The custom-click beacon fires on every successful pass, including when the
                    // CTA URL is not valid.
                    fireTrackingEvent(VideoEvent.VIDEO_EVENT_CUSTOM_CLICK);
                } catch (Throwable t) {
                    Logger.error("Failed to open video click url", t);
                }
                break;
            case "tellalin_tag_skip_button":
                skipVideo();
                break;
            case "tellalin_tag_mute_button":
                onMuteToggled(view);
                break;
            case "tellalin_tag_replay_img_view":
                // Native ads replay in place; other formats relaunch the ad activity.
                if (AdFormat.NATIVE == config.adFormat) {
                    showReplay();
                    break;
                }
                launchAdActivity();
                break;
        }

    }

    /**
     * Detaches the view only when it has a ViewGroup parent; null or detached views are ignored.
     */
    public final void removeFromParent(final View view) {
        if (view != null && view.getParent() != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Percent below 100 starts buffering: it sends a session event, shows the spinner and stops
     * the timer. Exactly 100 ends it, and the timer restarts with the remaining milliseconds,
     * except for native ads outside play mode 1. Values above 100 are ignored.
     */
    @Override
    public void onBuffering(final int percent) {
        if (percent < 100) {
            Logger.info("Buffering Started");
            AdSessionManager.getInstance().onAdEvent(adModel,
                    "bufferStart");
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
            stopTimer();
        } else if (percent == 100) {
            Logger.info("Buffering End");
            AdSessionManager.getInstance().onAdEvent(adModel,
                    "bufferFinish");
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            setViewVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
            if(AdFormat.NATIVE != config.adFormat || getPlayMode() == 1) {
                startTimer(getRemainingTime(), 3);
            }
        }
    }

    /**
     * The overlay is registered as a friendly obstruction with purpose OTHER, so viewability
     * measurement does not count it as hiding the video.
     */
    public final void addOverlay(final String title, final String desc) {
        if (!obstructionsDisabled) {
            playerView.initOverlay(title, desc, this);
            AdSessionManager.getInstance().addFriendlyObstruction(adModel, FriendlyObstructionPurpose.OTHER, playerView.getOverlayView());
        }
    }

    /**
     * Maps a tag to its widget and sets its visibility. Unknown tags are ignored, and any
     * exception is logged and swallowed.
     */
    public void setViewVisibility(final String key, final int visibility) {
        try {
            switch (key) {
                case "tellalin_tag_os_play_image":
                    playerView.getScreenLayout().getOSPlayButton().setVisibility(visibility);
                    break;
                case "tellalin_tag_video_progress_bar":
                    playerView.getScreenLayout().getTellalinVideoProgressBar().setVisibility(visibility);
                    break;
                case "tellalin_tag_mute_button":
                    playerView.getScreenLayout().getTellalinAudioStateButton().setVisibility(visibility);
                    break;
                case "tellalin_tag_buffer_progress_bar":
                    playerView.getScreenLayout().getTellalinVideoBufferProgress().setVisibility(visibility);
                    break;
                case "tellalin_tag_device_idle":
                    playerView.getScreenLayout().getTellalinIdleText().setVisibility(visibility);
                    break;
                case "tellalin_tag_extra_actions":
                    playerView.getScreenLayout().getTellalinVideoAction().setVisibility(visibility);
                    break;
                case "tellalin_tag_trigger_info_button":
                case "tellalin_tag_info_pop_up":
                    playerView.getTellalinFeedbackLayout().setElementVisibility(key, visibility);
                    break;
                case "tellalin_tag_skip_text":
                    // Native ads never show the skip text, whatever visibility is asked for.
                    if (AdFormat.NATIVE == config.adFormat) {
                        playerView.getScreenLayout().getTellalinSkipText().setVisibility(View.GONE);
                        break;
                    }
                    // Visibility and the slide-in change only when the state really changes, so
                    // per-tick calls do not replay the animation.
                    if(visibility != playerView.getScreenLayout().getTellalinSkipText().getVisibility()) {
                        playerView.getScreenLayout().getTellalinSkipText().setVisibility(visibility);
                        if (visibility == View.VISIBLE) {
                            playerView.showWithSlideIn(playerView.getScreenLayout().getTellalinSkipText());
                        }
                    }
                    break;
                case "tellalin_tag_incent_text":
                    if (AdFormat.NATIVE == config.adFormat) {
                        playerView.getScreenLayout().getTellalinIncentText().setVisibility(View.GONE);
                        break;
                    }
                    if(visibility != playerView.getScreenLayout().getTellalinIncentText().getVisibility()) {
                        // Showing the incentive text slides it in over the skip text, and hiding
                        // it slides it out; the animation helpers handle the visibility
                        // themselves.
                        if (visibility == View.VISIBLE) {
                            playerView.replaceWithSlide(playerView.getScreenLayout().getTellalinSkipText(), playerView.getScreenLayout().getTellalinIncentText());
                        } else {
                            playerView.hideWithSlideOut(playerView.getScreenLayout().getTellalinIncentText());
                        }
                    }
                    break;
                case "tellalin_tag_skip_button":
                    if (AdFormat.NATIVE == config.adFormat) {
                        playerView.getScreenLayout().getTellalinSkipButton().setVisibility(View.GONE);
                        break;
                    }
                    // Like the skip text, the button changes only when the state differs, and it
                    // fades in over 1000 ms when it becomes visible.
                    if(visibility != playerView.getScreenLayout().getTellalinSkipButton().getVisibility()) {
                        playerView.getScreenLayout().getTellalinSkipButton().setVisibility(visibility);
                        if (visibility == View.VISIBLE) {
                            playerView.fadeInView(playerView.getScreenLayout().getTellalinSkipButton(), 1000);
                        }
                    }
                    break;
                case "tellalin_tag_clickthrough_button":
                    playerView.getScreenLayout().getTellalinClickThroughView().setVisibility(visibility);
                    break;
                case "tellalin_tag_branding_button":
                    playerView.getScreenLayout().getTellalinBrandingButton().setVisibility(visibility);
                    break;
                case "tellalin_tag_replay_image_view":
                    playerView.getScreenLayout().getImgViewReplay().setVisibility(visibility);
                    break;
            }
        } catch (Throwable e) {
            Logger.info(e);
        }
    }

    @Override
    public void onPlayerReady(final MediaPlayer player) {
        AdSessionManager.getInstance().onPlayerReady(adModel,
                context, playerView, player.getDuration());
        playerView.setScale(player.getVideoWidth() / (float) player.getVideoHeight(), false);

        if (sessionListener != null && DevicePositionTracker.activeInstance != null) {
            DevicePositionTracker.activeInstance.onError(sessionListener);
        }

        onVideoReady();
        playerView.getScreenLayout().getTellalinVideoProgressBar().setMax(getVideoDuration());
        attachPlayer(player);
    }

    @Override
    public void onAdClicked() {
        pausePlayback();
    }

    /**
     * Returns without sending anything during a replay (hasEndCard), before the tracking map is
     * loaded, or when the event has no trackers.
     */
    @Override
    public void fireTrackingEvent(final VideoEvent videoEvent) {
        if (adModel.hasEndCard) {
            return;
        }

        if (trackingEvents == null) {
            return;
        }

        final List<Tracker> events = trackingEvents.get(videoEvent.getKey());
        if (events == null || events.isEmpty()) {
            return;
        }

        // For the close event, [VIDEO_PLAYBACK_STATUS] is replaced with the whole event log,
        // trailing comma included (for example "0,1,"). The tracker's URL is changed in place, so
        // any later firing of that tracker reuses the substituted URL.
        if (videoEvent == VideoEvent.VIDEO_EVENT_CLOSE) {
            for (int i = 0; i < events.size(); i++) {
                final Tracker t = events.get(i);
                if (t != null && AdUtils.isValidString(t.getUrl())) {
                    String updatedUrl = t.getUrl().trim();
                    if (updatedUrl.contains("[VIDEO_PLAYBACK_STATUS]")) {
                        updatedUrl = updatedUrl.replace("[VIDEO_PLAYBACK_STATUS]", eventLog);
                        t.setUrl(updatedUrl);
                        events.set(i, t);
                    }
                }
            }
            fireTrackingEvents(events);
        } else {
            fireTrackingEvents(events);
        }

    }

    /**
     * Fires each progress tracker once, when the position in milliseconds reaches its offset; for
     * example, an offset of 10000 fires on the first tick at or after 10 s. Trackers with an
     * offset of −1000 or none at all are skipped. The fired flag prevents repeats until something
     * resets it.
     */
    public final void trackProgressEvents(final int current) {
        if (adModel.hasEndCard) {
            return;
        }

        if (trackingEvents == null) {
            return;
        }


        final List<Tracker> events = trackingEvents.get(VideoEvent.VIDEO_EVENT_PROGRESS.getKey());
        if (events == null || events.isEmpty()) {
            return;
        }

        final List<Tracker> toFire = new ArrayList<>();

        for (int i = 0; i < events.size(); i++) {
            final Tracker t = events.get(i);
            if (t != null && t.getOffset() != null && t.getOffset().doubleValue() != -1000.0 && !t.isFired()) {
                if (current >= t.getOffset().intValue()) {
                    trackingEvents.get(VideoEvent.VIDEO_EVENT_PROGRESS.getKey()).get(i).setFired(true);
                    t.setFired(true);
                    toFire.add(t);
                }
            }
        }

        fireTrackingEvents(toFire);
    }

    /**
     * Milliseconds from the video view; the position, duration and remaining-time calculations all
     * use this unit.
     */
    public int getCurrentTime() {
        return playerView.getTellalinVideoView().getCurrentPosition();
    }

    /**
     * Does nothing while the feedback form, an active progress gesture or the skip dialog is
     * showing, or while playback is blocked. Below Android R, user requests toggle the view;
     * otherwise the player is told to play. The spinner is hidden only if the video is actually
     * playing afterwards.
     */
    public void resumePlayback(boolean user) {

        if(playerView.getTellalinFeedbackLayout() != null  && playerView.getTellalinFeedbackLayout().isFeedbackVisible()) return;
        if(progressListener != null && progressListener.isActive()) return;
        if(skipDialog != null && skipDialog.isShowing()) return;
        if(!isPlaybackAllowed()) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && user) {
            playerView.getTellalinVideoView().togglePlayback();
        } else {
            playerView.getTellalinVideoView().setVideoPlayerState(VideoPlayerState.VIDEO_PLAYER_PLAY);
        }

        if (!useCachedFile && playerView.getTellalinVideoView().isPlaying()) {
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }
    }

    public void updatePlayback(boolean resume) {
        if (resume) {
            resumePlayback(true);
        } else {
            pausePlayback();
        }
    }

    public boolean isPlaybackAllowed() {
        return playbackAllowed;
    }

    public void setPlaybackAllowed(boolean pa) { playbackAllowed = pa; }

    /**
     * Pauses and sends a pause beacon only when the video is playing or the stored state says so;
     * calls at other times send nothing. It returns early once adModel is null.
     */
    public void pausePlayback() {
        if (adModel == null) {
            return;
        }

        if (playerView != null) {
            if (playerView.getTellalinVideoView().isPlaying() || playerState == VideoPlayerState.VIDEO_PLAYER_PLAY) {
                playerView.getTellalinVideoView().setVideoPlayerState(VideoPlayerState.VIDEO_PLAYER_PAUSE);
                fireTrackingEvent(VideoEvent.VIDEO_EVENT_PAUSE);
            }
        }
    }

    /**
     * The position tracker's onComplete runs first, then playback is marked stopped and paused.
     */
    @Override
    public void onAdPaused() {
        if (DevicePositionTracker.activeInstance != null) {
            DevicePositionTracker.activeInstance.onComplete();
        }
        markStopped();
    }

    /**
     * The position tracker is restarted and the orientation listener is turned off. Only
     * non-rewardable ads have their video view suspended here, and the viewability session is
     * released with code 3.
     */
    public void releasePlayer() {
        if (DevicePositionTracker.activeInstance != null) {
            DevicePositionTracker.activeInstance.onStart();
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
        if (adModel != null && !adModel.isRewardable()) {
            playerView.getTellalinVideoView().suspend();
        }
        AdSessionManager.getInstance().release(adModel, 3);
    }

    public void markStopped() {
        if (adModel == null) {
            return;
        }

        if (playerView != null && playerView.getTellalinVideoView() != null) {
            stopped = true;
            pausePlayback();
        }
    }

    /**
     * A streamed ad plays the base URL. A cached ad plays the local file; if that file is missing,
     * a file-error beacon is sent, the ad closes without reward, and nothing starts.
     */
    public void loadVideo() {
        Uri uri;
        if (!useCachedFile) {
            uri = Uri.parse(adModel.getBaseUrl());
        } else {
            final String videoPath = adModel.buildAdMarkup(context.getApplicationContext(), tracker.getName());
            Logger.info("videoUrl: " + videoPath);
            if (!new File(videoPath).exists()) {
                Logger.info("Video File does not exist");
                fireTrackingEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);
                closeAndReport(false, false);
                return;
            }
            uri = Uri.fromFile(new File(videoPath));
        }
        playerView.getTellalinVideoView().setVideoURI(uri);
        playerView.getTellalinVideoView().start();
        AdSessionManager.getInstance().onVideoEvent(adModel, context, AdEventType.AD_EVT_PLAYING, getCurrentTime());
    }

    /**
     * Starts the progress timer for the remaining time, for example 30000 − 12000 = 18000 ms.
     * Unlike updateMuteVisibility, a show-mute value of 0 here shows the button regardless of
     * viewConfig. For non-360 layouts the current checkbox state is applied again, where checked
     * means audio on.
     */
    public final void onVideoStarted() {
        final int current = getCurrentTime();
        AdSessionManager.getInstance().onVideoEvent(adModel,
                context, AdEventType.AD_EVT_PLAYING, current);
        startTimer(getVideoDuration() - current, 3);
        final int showMute = PreferenceStore.getInstance().getShowMute();
        switch (showMute) {
            case -1:
                setViewVisibility("tellalin_tag_mute_button", View.GONE);
                break;
            case 0:
            case 1:
                setViewVisibility("tellalin_tag_mute_button", View.VISIBLE);
                break;
        }

        if (AdFormat.NATIVE == config.adFormat) {
            setViewVisibility("tellalin_tag_os_play_image", View.VISIBLE);
        }

        if (AdFormat.NATIVE == config.adFormat) {
            playerView.getScreenLayout().getOSPlayButton().setState(1);
        }

        if (playerView.get360TellalinVideoView() instanceof VideoPlayerView)
            playerView.getTellalinVideoView().applyMute(playerView.getScreenLayout().getTellalinAudioStateButton().isChecked());
    }

    /**
     * A duration of −1 means the player is not ready, so the resume is ignored. Any failure ends
     * the ad through the hosting activity, which requires context to be that activity.
     */
    @Override
    public void onPlaybackStarted() {
        try {
            if (getVideoDuration() == -1) {
                return;
            }
            Logger.info("onVideoResume");

            onVideoStarted();
            if (!useCachedFile) {
                setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            }
            if (AdFormat.NATIVE == config.adFormat) {
                playerView.getScreenLayout().getOSPlayButton().setState(1);
            }
        } catch (Throwable t) {
            Logger.info(t);
            ((TellalinAdActivity) context).onEnded(AdType.AD_TYPE_END_CARD, false, false);
        }

    }

    /**
     * Shared close path. It stops and releases the viewability session, stops the timer, hides
     * feedback for non-native formats and destroys the overlay web views. It then handles file
     * cleanup or partial reward, stores the event log, sends the close beacon and notifies the
     * callback. It returns false, after still notifying the callback, when adModel is already
     * null.
     */
    public boolean closeAd(final boolean gratifyUser, final boolean endCardShown) {
        if (adModel == null) {
            Logger.error("this is weird");
            adCallback.onPlaybackState(gratifyUser, endCardShown);
            return false;
        }

        AdSessionManager.getInstance().onVideoStopped(adModel, context,
                AdEventType.AD_EVT_STOPPED , getCurrentTime());

        AdSessionManager.getInstance().release(adModel, 3);
        stopTimer();

        if(AdFormat.NATIVE != config.adFormat) {
            hideFeedback();
        }

        if (adModel != null && adModel.getOverlays() != null && adModel.getOverlays().size() > 0) {
            for (final AdContent action : adModel.getOverlays()) {
                if (action.getPolicy() != null) {
                    removeFromParent(action.getPolicy());
                    action.getPolicy().destroyWebView();
                    action.setPolicy(null);
                }
            }
        }

        // remove video files for non-tellalin videos
        if (!tracker.isVideoType()) {
            try {
                if (!AdUtils.isAdNetworkOffer(adModel, tracker)) {
                    // remove the video files
                    final String fileName = adModel.buildAdMarkup(context, tracker.getName());
                    CacheFiles.deleteFile(fileName);
                }
            } catch (Throwable t) {
                Logger.error("Close Failed Non Tellalin", t);
            }
        } else if (!adModel.isMuted() && AdUtils.isValidString(adModel.getVerificationUrl()) && adModel.getMaxImpressions() > 0) {
            // check if user watched indeed
            if (getCurrentTime() / 1000 >= adModel.getMaxImpressions()) {
                Logger.info("Gratify user for watching only " + adModel.getMaxImpressions());
                gratifyUser();
            } else {
                Logger.info("Not Gratifying. User watched " + getCurrentTime() + " seconds out of " + adModel.getMaxImpressions());
            }
        }

        // The trailing comma is dropped, so "0,1," is stored as "0,1".
        if (eventLog.length() > 0) {
            final String placement = eventLog.toString().substring(0, eventLog.length() - 1);
            // drop ,
            adModel.setPlacement(placement);
        }

        // Native formats send no close beacon.
        if (AdFormat.NATIVE != config.adFormat) {
            fireTrackingEvent(VideoEvent.VIDEO_EVENT_CLOSE);
        }

        adCallback.onPlaybackState(gratifyUser, endCardShown);
        return true;
    }

    /**
     * True only for offsets above 0; prepareAdState has already turned −1 and an unset default
     * into 0.
     */
    public boolean isSkippable() {
        return adModel != null && adModel.getSkipOffset() > 0;
    }

    public int getVideoDuration() {
        return playerView.getTellalinVideoView().getDuration();
    }

    public long getRemainingTime() {
        // Also stores the result in remainingTime; for example, 30000 − 12000 gives 18000 ms.
        return remainingTime = getVideoDuration() - getCurrentTime();
    }

    public boolean isEndCardShown() {
        return endCardShown;
    }

    /**
     * If finished is set, the ad closes without reward or end card. Otherwise the session is told
     * the video completed, non-native users are rewarded and the view is suspended, then the end
     * card runs.
     */
    @Override
    public void onPlaybackCompleted() {
        if (finished) {
            closeAndReport(false, false);
        } else {
            AdSessionManager.getInstance().onVideoEvent(adModel, context,
                    AdEventType.AD_EVT_COMPLETE, getVideoDuration());

            if (AdFormat.NATIVE != config.adFormat) {
                gratifyUser();
                playerView.getTellalinVideoView().suspend();
            }
            stopTimer();

            showEndCard();
        }
    }

    /**
     * The complete beacon is suppressed during a replay because hasEndCard is set then. In replay
     * mode, non-native ads keep the screen open with replay and skip buttons and all playback
     * controls hidden; other non-native ads and all native ads close with the end-card flag set.
     */
    public void showEndCard() {
        fireTrackingEvent(VideoEvent.VIDEO_EVENT_COMPLETE);

        if(AdFormat.NATIVE != config.adFormat) {
            if (adModel.getReplayMode() == AdCampaign.ReplayMode.REPLAY_MODE_VIDEO) {
                // if replay is enabled, show the replay icon
                setViewVisibility("tellalin_tag_replay_image_view", View.VISIBLE);
                setViewVisibility("tellalin_tag_skip_button", View.VISIBLE);
                if (adModel.isRewardable()) {
                    playerView.getScreenLayout().getImgIcon360().setVisibility(View.GONE);
                }
                setViewVisibility("tellalin_tag_mute_button", View.GONE);
                setViewVisibility("tellalin_tag_trigger_info_button", View.GONE);
                setViewVisibility("tellalin_tag_skip_text", View.GONE);
                setViewVisibility("tellalin_tag_clickthrough_button", View.GONE);
                setViewVisibility("tellalin_tag_incent_text", View.GONE);
                setViewVisibility("tellalin_tag_extra_actions", View.GONE);
                setViewVisibility("tellalin_tag_video_progress_bar", View.GONE);
            } else {
                closeAndReport(false, true);
            }
        }

        if(AdFormat.NATIVE == config.adFormat){
            closeAndReport(false, true);
        }
    }

    @Override
    public void onPlaybackStopped() {
    }

    /**
     * Native ads switch the play button to state 2 so that the next press resumes; the timer stops
     * in all formats so that no ticks arrive while paused.
     */
    @Override
    public void onPlaybackPaused() {
        AdSessionManager.getInstance().onVideoEvent(adModel,
                context, AdEventType.AD_EVT_PAUSED, getCurrentTime());

        if(AdFormat.NATIVE == config.adFormat) {
            playerView.getScreenLayout().getOSPlayButton().setState(2);
        }

        stopTimer();
    }

    /**
     * Sets the placement from the event log again after a successful close, in the same way
     * closeAd does.
     */
    public void closeAndReport(boolean gratifyUser, boolean fromEndCard) {
        if (closeAd(gratifyUser, fromEndCard) && eventLog.length() > 0) {
            final String placement = eventLog.toString().substring(0, eventLog.length() - 1);
            // drop ,
            adModel.setPlacement(placement);
        }
        Logger.info("Video Closed");
    }

    /**
     * The checkbox is always synced, but beacons and the volume report are sent only once a media
     * player has been stored.
     */
    @Override
    public void onMuteChanged(boolean isAudioOn) {
        playerView.getScreenLayout().getTellalinAudioStateButton().setChecked(isAudioOn);
        if(mediaPlayer == null) return;

        fireTrackingEvent(!isAudioOn ? VideoEvent.VIDEO_EVENT_MUTE : VideoEvent.VIDEO_EVENT_UNMUTE);

        AdSessionManager.getInstance().onVolumeChanged(adModel, isAudioOn);
    }

    /**
     * The view must be a CheckBox, where checked means audio on: checking sends the unmute beacon
     * and unchecking sends the mute beacon.
     */
    public void onMuteToggled(final View view) {
        final CheckBox box = (CheckBox) view;
        playerView.getTellalinVideoView().applyMute(box.isChecked());
        fireTrackingEvent(box.isChecked() ? VideoEvent.VIDEO_EVENT_UNMUTE : VideoEvent.VIDEO_EVENT_MUTE);
        AdSessionManager.getInstance().onVolumeChanged(adModel, box.isChecked());
    }

    /**
     * The ms argument is not used: the position is read from the view, and only while it is
     * playing, so ticks during pauses or buffering do nothing.
     */
    @Override
    public void onTimerTick(final long ms) {
        if (playerView.getTellalinVideoView().isPlaying()) {
            int pos = getCurrentTime();
            onProgressUpdate(pos, getVideoDuration());
            if (progressListener != null) {
                progressListener.startGesture(pos);
            }
        }

    }

    @Override
    public void onTimerFinished() {
    }

    /**
     * Disables the viewability session and sets hasEndCard, so the relaunched replay sends no
     * beacons. NEW_TASK allows starting from a non-activity context, and CLEAR_TOP with SINGLE_TOP
     * reuses an existing instance on top of the stack. A launch failure is reported as
     * failed-to-show.
     */
    public final void launchAdActivity() {
        AdSessionManager.getInstance().setEnabled(adModel, false);
        fireReplayEvent();

        hideFeedback();
        adModel.hasEndCard = true;
        try {
            final Intent intent = new Intent(context, TellalinAdActivity.class);

            intent.putExtra("AD_CAMPAIGN", adModel);
            intent.putExtra("AD_CONFIG", getConfig());
            intent.putExtra("AD_NETWORK_INFO", tracker);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            context.startActivity(intent);
        } catch (Exception e) {
            AdManager.getInstance().onAdFailedToShow(getConfig(), "error showing ad: " + getConfig().toStringForLog() + ", message: " + e.getMessage(), getTracker());
            Logger.info(e);
        }
    }

    /**
     * Goes through setViewText, which parses the number back into the play button's state.
     */
    public void setPlayIcon(int state) {
        setViewText("tellalin_tag_os_play_image", Integer.toString(state));
    }

    /**
     * Rewards the user at most once, using the muted flag as the marker. Only rewarded ads with
     * gratification trackers send the beacon and notify the manager with the volume value. The
     * flag is set even for non-rewarded ads, so closeAd's partial-reward check then skips them.
     * Errors are logged and swallowed.
     */
    public void gratifyUser() {
        Logger.debug("gratifying the user...");
        try {
            if (adModel == null || adModel.isMuted()) {
                Logger.error("------------------------------");
                if (adModel != null) {
                    Logger.error("video is gratified: " + adModel.isMuted());
                    Logger.error("video is incentivised and vc is: " + adModel.getVolume());
                }

                Logger.error("------------------------------");
            } else {
                Logger.debug("video playback completed but not yet gratified! checking if incentivised...");

                if (getConfig().isRewarded) {
                    Logger.debug("video is incentivised!");

                    if (Validator.hasTrackers(VideoEvent.VIDEO_EVENT_GRATIFICATION, adModel)) {
                        fireTrackingEvent(VideoEvent.VIDEO_EVENT_GRATIFICATION);
                        Logger.debug("finally, video vc is " + adModel.getVolume() + "! notify user...");
                        AdManager.getInstance().getDelegateHelperField().adGratified(config, tracker, adModel.getVolume());
                    } else {
                        Logger.debug("Not gratifying to user as there no tracker" + "vc is :" + adModel.getVolume());

                    }

                } else {
                    Logger.debug("video is not incentivised!");
                }

                adModel.setMuted(true);
            }
        } catch (Throwable t) {
            Logger.error("Ad Gratify Failed", t);
        }
    }

    /**
     * Decides whether a skip needs confirmation. Preference −1 never asks, 1 asks until the reward
     * threshold is reached, and any other value asks for rewarded ads when viewConfig requires
     * confirmation. For example, with a 15 s threshold at 20 s, no dialog is shown. Any error
     * returns false, which skips without asking.
     */
    public final boolean canSkipVideo() {
        boolean pref = false;

        try {
            // check if user wants a skip dialog
            final int videoDialogPref = PreferenceStore.getInstance().getSkipConfirmShowDialog();
            switch (videoDialogPref) {
                case -1:
                    pref = false;
                    break;
                case 1:
                    pref = !AdUtils.isValidString(adModel.getVerificationUrl()) || adModel.getMaxImpressions() <= 0 || (getCurrentTime() / 1000 < adModel.getMaxImpressions());
                    break;
                default:
                    if (AdUtils.isValidString(adModel.getVerificationUrl()) && adModel.getMaxImpressions() > 0 && getCurrentTime() / 1000 >= adModel.getMaxImpressions()) {
                        pref = false;
                    } else {
                        pref = getConfig().isRewarded && viewConfig.getShouldSkipConfirm();
                    }
                    break;
            }
        } catch (Throwable t) {
            Logger.info(t);
        }

        return pref;
    }

    /**
     * From an end card, the ad closes at once. Non-rewarded ads skip at once, whatever the skip
     * offset. Rewarded ads close for a replay, show a dialog or skip directly when skippable, and
     * otherwise ignore the request.
     */
    public void skipVideo() {
        if (isEndCardShown()) {
            adModel.interactive = true;
            closeAndReport(false, true);
        } else {

            if (!getConfig().isRewarded) {
                adModel.interactive = true;
                fireTrackingEvent(VideoEvent.VIDEO_EVENT_SKIP);
                AdSessionManager.getInstance().onVideoEvent(adModel,
                        context, AdEventType.AD_EVT_SKIPPED, getCurrentTime());
                closeAndReport(false, false);
            } else {
                if (adModel.hasEndCard) {
                    adModel.interactive = true;
                    closeAndReport(false, true);
                } else if (isSkippable()) {
                    if (canSkipVideo()) {
                        // ask the user to confirm the skip
                        if (adModel.isRewardable()) {
                            ((VideoAdView) this).pauseVrPlayback();
                        } else {
                            pausePlayback();
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // message Text
                        String dialogMsg = PreferenceStore.getInstance().getSkipConfirmMessage();

                        if (!AdUtils.isValidString(dialogMsg)) {
                            dialogMsg = viewConfig.getSkipConfirmMessage();
                            if (!AdUtils.isValidString(dialogMsg)) {
                                dialogMsg = "Skipping this ad will earn you NO rewards. Are you sure?";
                            }
                        }

                        builder.setMessage(dialogMsg);

                        // positive text
                        String positiveText = PreferenceStore.getInstance().getSkipConfirmYesLabel();
                        if (!AdUtils.isValidString(positiveText)) {
                            positiveText = viewConfig.getSkipConfirmYesLabel();
                            if (!AdUtils.isValidString(positiveText)) {
                                positiveText = "Yes";
                            }
                        }

                        // negative text
                        String negativeText = PreferenceStore.getInstance().getSkipConfirmNoLabel();
                        if (!AdUtils.isValidString(negativeText)) {
                            negativeText = viewConfig.getSkipConfirmNoLabel();
                            if (!AdUtils.isValidString(negativeText)) {
                                negativeText = "No";
                            }
                        }

                        // Confirming counts as a skip without reward. The dismiss it triggers also
                        // runs the dismiss listener below, so rejectSkipDialog runs after a
                        // confirmed skip too.
                        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                Logger.info("video skip confirmed!");
                                fireTrackingEvent(VideoEvent.VIDEO_EVENT_SKIP);
                                AdSessionManager.getInstance().onVideoEvent(adModel,
                                        context, AdEventType.AD_EVT_SKIPPED, getCurrentTime());
                                skipDialog.dismiss();
                                adModel.interactive = true;
                                closeAndReport(false, false);
                            }
                        });

                        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                rejectSkipDialog(dialog);
                            }
                        });


                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                rejectSkipDialog(dialog);
                            }
                        });

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    rejectSkipDialog(dialog);
                                }
                            });
                        }

                        skipDialog = builder.create();
                        skipDialog.setCanceledOnTouchOutside(false);


                        // Rewardable ads block resumes while the dialog is up; other ads are
                        // paused again before it shows.
                        if (adModel.isRewardable()) {
                            setPlaybackAllowed(false);
                        } else {
                            pausePlayback();
                        }

                        skipDialog.show();
                    } else {
                        // skip directly without confirmation
                        fireTrackingEvent(VideoEvent.VIDEO_EVENT_SKIP);
                        AdSessionManager.getInstance().onVideoEvent(adModel,
                                context, AdEventType.AD_EVT_SKIPPED, getCurrentTime());
                        closeAndReport(false, false);
                    }
                } else {
                    Logger.info("Ad cannot be skipped");
                }
            }
        }
    }

    /**
     * Only lifts the rewardable playback block; playback restarts on the next resumePlayback call,
     * not here. Calling both cancel and dismiss closes the dialog whichever path led here.
     */
    public final void rejectSkipDialog(DialogInterface dialog) {
        dialog.cancel();
        if (skipDialog != null) {
            skipDialog.dismiss();
        }
        Logger.info("video skip rejected! resuming video...");
        if (adModel.isRewardable()) {
            setPlaybackAllowed(true);
        }
    }

    /**
     * Returns 0 before the player view exists, so the native checks against 1 and 3 fail in that
     * case.
     */
    public int getPlayMode() {
        int pm = 0;
        if(playerView != null) {
            pm = playMode;
        }
        return pm;
    }

    /**
     * Lookup order: stored preference, then the ad view config, then "Learn More". If the lookup
     * throws, the value reached so far is returned.
     */
    public final String getLearnMoreText() {
        String defStr = "Learn More";
        String retVal = "Learn More";
        try {
            // check preference first
            retVal = PreferenceStore.getInstance().getLearnmoreMessage();
            if (!Validator.isUsable(retVal)) {
                retVal = AdManager.getInstance().getAdViewConfig().getLearnMoreMessage();
            }
            if (!Validator.isUsable(retVal)) {
                return defStr;
            }
        } catch (Throwable t) {
            Logger.info(t);
        }
        return retVal;
    }

    /**
     * When max impressions is positive, the verification URL value is used as the incentive
     * template. Otherwise it falls back to the preference, then viewConfig, then a built-in text.
     * The ## holder is filled by replaceHolder.
     */
    public final String getIncentiveText() {

        String retVal;

        // first check if the campaign has a verification string
        if (adModel.getMaxImpressions() > 0) {
            retVal = adModel.getVerificationUrl();
        } else {
            retVal = "";
        }

        // check next with preference
        if (!Validator.isUsable(retVal)) {
            retVal = PreferenceStore.getInstance().getIncentMessage();
        }

        if (!Validator.isUsable(retVal)) {
            retVal = viewConfig.getIncentiveMessage();
        }


        if (!Validator.isUsable(retVal)) {
            retVal = "## seconds for your reward !";
        }

        return retVal;
    }
    /**
     * Same fallback order: preference, then viewConfig, then a built-in text whose ## becomes the
     * remaining seconds.
     */
    public final String getSkipTimerText() {
        String retVal = PreferenceStore.getInstance().getSkipConfirmTimerMessage();
        if (!Validator.isUsable(retVal)) {
            retVal = viewConfig.getSkipTimerMessage();
        }

        if (!Validator.isUsable(retVal)) {
            retVal = "You can skip video in ## seconds";
        }

        return retVal;

    }

    /**
     * Restores the playback controls, resets the progress bar to 0 and clears the end-card
     * background. It shows the spinner when streaming and sets the play button to playing. It then
     * disables beacons through resetForReplay before restarting playback.
     */
    public void showReplay() {
        setViewVisibility("tellalin_tag_replay_image_view", View.GONE);
        if(AdFormat.NATIVE != config.adFormat ) {
            if (Validator.isUsable(adModel.getCtaText())) {
                setViewVisibility("tellalin_tag_clickthrough_button", View.VISIBLE);
            }
        }

        final boolean shouldUseBranding = tracker.isVideoType() && Validator.isUsable(PreferenceStore.getInstance().getBranding());

        if (shouldUseBranding) {
            setViewVisibility("tellalin_tag_branding_button", View.VISIBLE);
        } else {
            setViewVisibility("tellalin_tag_branding_button", View.GONE);
        }

        // set the progress bar to 0
        setViewVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
        playerView.getScreenLayout().getTellalinVideoProgressBar().setProgress(0);
        playerView.getScreenLayout().setBackgroundColor(Color.TRANSPARENT);

        if (shouldShowFeedbackIcon() && AdFormat.NATIVE != config.adFormat) {
            setViewVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
        } else {
            setViewVisibility("tellalin_tag_trigger_info_button", View.GONE);
        }

        if (!useCachedFile) {
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
        }
        playerView.getScreenLayout().getOSPlayButton().setState(1);
        resetForReplay();

        playerView.getTellalinVideoView().resetPlayback();
    }

    /**
     * Mirrors onBuffering using the platform MediaPlayer info codes for buffering start and end.
     */
    @Override
    public void onPlayerInfo(int what) {
        // buffering calls
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            Logger.info("Buffering Started");
            AdSessionManager.getInstance().onAdEvent(adModel,
                    "bufferStart");
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
            stopTimer();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            Logger.info("Buffering End");
            AdSessionManager.getInstance().onAdEvent(adModel,
                    "bufferFinish");
            setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            setViewVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);

            if(AdFormat.NATIVE != config.adFormat || getPlayMode() == 1) {
                startTimer(getRemainingTime(), 3);
            }
        }
    }

    /**
     * Native ads ignore orientation. The skip label selects the action while playing: "0" only
     * logs, "1" records "0" in the event log, and "2" also shows the idle text and pauses.
     */
    @Override
    public void onOrientationMismatched() {
        if(AdFormat.NATIVE == config.adFormat) return;
        playerView.getScreenLayout().getTellalinIdleText().setText(PreferenceStore.getInstance().getViewabilityText());
        if (playerView.getTellalinVideoView().isPlaying()) {
            if ("0".equals(adModel.getSkipLabel())) {
                Logger.info("Stopped PlayBack No Recording No Action");
            } else if ("1".equals(adModel.getSkipLabel())) {
                Logger.info("Stopped PlayBack Only Recording");
                recordEvent("0");
            } else if ("2".equals(adModel.getSkipLabel())) {
                Logger.info("Stopped PlayBack Recording and Taking Action");
                recordEvent("0");
                setViewVisibility("tellalin_tag_device_idle", View.VISIBLE);
                pausePlayback();
            }
        }

    }

    /**
     * Returns while the feedback form is open, so it never resumes over it. When stopped, label
     * "1" records "1", and "2" also resumes as a user request.
     */
    @Override
    public void onOrientationMatched() {
        if(AdFormat.NATIVE == config.adFormat) return;

        setViewVisibility("tellalin_tag_device_idle", View.GONE);
        if (playerView == null || playerView.getTellalinFeedbackLayout() == null || playerView.getTellalinFeedbackLayout().isFeedbackVisible()) {
            return;
        }
        if (!playerView.getTellalinVideoView().isPlaying() && adModel != null) {
            if ("0".equals(adModel.getSkipLabel())) {
                Logger.info("Started PlayBack No Recording No Action");
            } else if ("1".equals(adModel.getSkipLabel())) {
                Logger.info("Started PlayBack Only Recording");
                recordEvent("1");
            } else if ("2".equals(adModel.getSkipLabel())) {
                Logger.info("Started PlayBack Recording and Tacking Action");
                recordEvent("1");
                setViewVisibility("tellalin_tag_device_idle", View.GONE);
                resumePlayback(true);
            }
        }

    }

    /**
     * Branding shows only for video-type trackers with a usable branding preference.
     */
    public void updateBrandingVisibility() {
        final boolean displayBranding = tracker.isVideoType() && Validator.isUsable(PreferenceStore.getInstance().getBranding());
        setViewVisibility("tellalin_tag_branding_button", displayBranding ? View.VISIBLE : View.GONE);
    }

    /**
     * Elapsed milliseconds are sent as seconds, for example 12500 gives "12.5". A successful
     * submission counts as a skip: beacon, session event, hidden pop-up and close without reward.
     */
    public void submitFeedback(final String gender, final String age, final String reason, final int elapsed) {
        try {

            if (playerView.getTellalinFeedbackLayout().feedbackView.submitFeedback(context, gender, age, reason, adModel, String.valueOf((float) (elapsed * 0.001)))) {
                fireTrackingEvent(VideoEvent.VIDEO_EVENT_SKIP);
                AdSessionManager.getInstance().onVideoEvent(adModel,
                        context, AdEventType.AD_EVT_SKIPPED, elapsed);
                setViewVisibility("tellalin_tag_info_pop_up", View.GONE);
                adModel.interactive = true;
                closeAndReport(false, false);
            }
        } catch (Throwable t) {
            Logger.info(t);
        }

    }

    /**
     * Forwards display rotation changes to the active position tracker's onSeek.
     */
    public class OrientationListener extends OrientationEventListener {
        /**
         * Starts at −1, which no rotation value equals, so the first known reading is always
         * forwarded.
         */
        public int lastRotation = -1;

        public OrientationListener(final Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(final int orientation) {
            // Unknown readings, such as a device lying flat, are ignored; afterwards only real
            // rotation changes are passed on.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            if (rotation != lastRotation) {
                lastRotation = rotation;
                if (DevicePositionTracker.activeInstance != null) {
                    DevicePositionTracker.activeInstance.onSeek(rotation);
                }
            }
        }
    }

    /**
     * Errors while resetting the feedback form are logged and swallowed so that closing can go on.
     */
    public void hideFeedback() {
        try {
            if (playerView.getTellalinFeedbackLayout() != null) {
                playerView.getTellalinFeedbackLayout().reset(context);
            }
        } catch (Throwable t) {
            Logger.info(t);
        }
    }

    /**
     * Does nothing if the screen layout has no feedback overlay.
     */
    public void bindFeedbackListener() {
        if (playerView.getScreenLayout().feedbackOverlay == null) return;

        playerView.getTellalinFeedbackLayout().setupFeedbackListener(new FeedbackOverlay.FeedbackListener() {
            @Override
            public void onFeedbackReset() {
                // Leaving feedback lifts the rewardable playback block, collapses the form, shows
                // the action overlays again and resumes playback.
                try {
                    if (adModel.isRewardable()) {
                        setPlaybackAllowed(true);
                    }
                    //click to hide the sub layout
                    if (playerView != null && playerView.getTellalinFeedbackLayout() != null) {
                        playerView.getTellalinFeedbackLayout().onInfoButtonClick(playerView.getTellalinFeedbackLayout().infoButton);
                    }
                    // show extra buttons
                    setViewVisibility("tellalin_tag_extra_actions", View.VISIBLE);
                    resumePlayback(true);
                } catch (Throwable t) {
                    Logger.error("Error in feedback exit");
                }
            }

            @Override
            public void onReportSubmitted(String gender, String age, String reason) {
                submitFeedback(gender, age, reason, getCurrentTime());
            }

            @Override
            public void onInfoVisibilityChanged(boolean visible) {
                // Ignored once the form is closed. Showing the form hides the action overlays and
                // pauses; hiding it shows them and resumes.
                try {
                    if (playerView.getTellalinFeedbackLayout().feedbackView.closed)
                        return;

                    if (visible) {
                        //hide extra buttons
                        setViewVisibility("tellalin_tag_extra_actions", View.GONE);
                        pausePlayback();
                    } else {
                        // show extra buttons
                        setViewVisibility("tellalin_tag_extra_actions", View.VISIBLE);
                        resumePlayback(true);
                    }
                } catch (Throwable t) {
                    Logger.error("Error in feedback");
                }
            }
        });
    }

}
