/*
 * A VideoView that plays an ad video, keeping its playback flags, resume position (pendingCount)
 * and player state in a shared VideoAdPresenter and reporting events to a VideoPlayerListener.
 * setPresenter and setListener must be called before playback, because nearly every method reads
 * both, and setListener already calls the listener through initAudio. pause and onCompletion save
 * the position, which resume and start seek back to. While the video plays, an observer on the
 * system settings follows the music-stream volume and copies it onto the MediaPlayer that the
 * callbacks store in the presenter.
 */
package app.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import ad.interstitial.VideoAdPresenter;

import app.shake.AudioVolumeObserver;
import app.shake.VideoPlayerListener;

import com.tellalin.sdk.adnetworks.AdFormat;

import logging.Logger;

import ad.event.VideoPlayerState;

/**
 * <p>Default video view for the SDK</p>
 */
public class VideoPlayerView extends VideoView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Holds the shared state read and written throughout, including the MediaPlayer captured by
     * the player callbacks.
     */
    public VideoAdPresenter presenter;
    public VideoPlayerListener listener;

    public AudioManager audioManager;
    public AudioVolumeObserver volumeObserver;
    /**
     * Last music-stream volume read. applyMute(true) and suspend write it back to the stream.
     */
    public int savedVolume;
    /**
     * True while sound is on: initAudio and the volume observer set it when the stream volume is
     * above zero, and applyMute(true) sets it when giving the player full volume.
     */
    public boolean muted = false;

    /**
     * Class Constructor
     * @param context
     */
    public VideoPlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Toggles Playback between Resume and Pause
     */
    public void togglePlayback() {
        // A stopped player goes through resume, which can still return early on its own checks.
        if (presenter.stopped) {
            presenter.stopped = false;
            resume();
        } else if(!presenter.endCardShown) {
            // While the user has paused, toggling does nothing.
            if (presenter.userPaused) return;
            if (isPlaying()) {
                super.pause();
                // onPlaybackPaused fires only on a PLAY to PAUSE transition, so toggling from a
                // state other than PLAY sends no extra callback.
                if (presenter.playerState == VideoPlayerState.VIDEO_PLAYER_PLAY) {
                    listener.onPlaybackPaused();
                }
                presenter.playerState = VideoPlayerState.VIDEO_PLAYER_PAUSE;
            } else {
                super.start();
                // onPlaybackStarted fires only when leaving PAUSE; the first play from NONE reports
                // through start instead.
                if (presenter.playerState == VideoPlayerState.VIDEO_PLAYER_PAUSE) {
                    listener.onPlaybackStarted();
                }
                presenter.playerState = VideoPlayerState.VIDEO_PLAYER_PLAY;
            }
        }
    }

    /**
     * Sets the listener, registers the player callbacks and initializes audio
     * @param listener
     */
    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
        setOnPreparedListener(this);
        // The info listener is registered only on API 17 and later; below that, onPrepared
        // attaches the buffering listener instead, so each device reports through either
        // onPlayerInfo or onBuffering.
        if(Build.VERSION.SDK_INT >= 17) {
            setOnInfoListener(this);
        }
        setOnCompletionListener(this);
        setOnErrorListener(this);
        initAudio();
    }

    /**
     * Sets the player volume: true restores sound and the saved stream volume, false silences the player
     * @param mute
     */
    public void applyMute(boolean mute) {
        try {
            if(mute) {
                muted = true;
                // presenter.mediaPlayer is only set by the player callbacks, so a call before
                // preparation throws and is logged below.
                presenter.mediaPlayer.setVolume(1.0F, 1.0F);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            }else{
                muted = false;
                presenter.mediaPlayer.setVolume(0.0F, 0.0F);
            }
        } catch(Throwable e) {
            Logger.error("Mute Failed");
        }
    }

    /**
     * Checks whether the view is visible and not clipped by more than the allowed ratio
     * @return true if the view is visible enough to play
     */
    public boolean isVisibleEnough() {
        Rect rect = new Rect();
        // Each visible side must be at least two thirds of the full one. A height of 300 with 200
        // visible gives 1.5 and passes, while 199 visible gives about 1.51 and fails.
        return (getGlobalVisibleRect(rect)
                && ((float) getHeight() / rect.height() <= 1.5F)
                && ((float) getWidth() / rect.width() <= 1.5F));
    }

    /**
     * Reset Playback
     */
    public void resetPlayback() {
        // Clearing these flags lets resume's checks pass, and pendingCount 0 makes it seek back to
        // the start.
        presenter.endCardShown = false;
        presenter.unusedFlag = false;
        presenter.userPaused = false;
        presenter.pendingCount = 0;
        presenter.playerState = VideoPlayerState.VIDEO_PLAYER_NONE;
        resume();
    }

    /**
     * Initialization for Player AudioService
     */
    public final void initAudio() {
        // The audio service is looked up once. Each later call still builds a new observer and
        // replaces the field.
        if (audioManager == null) {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            muted = (savedVolume != 0);
            listener.onMuteChanged(muted);
        }
        volumeObserver = new AudioVolumeObserver(new Handler(Looper.getMainLooper()),
            new AudioVolumeObserver.VolumeChangeListener() {
                @Override
                public void onVolumeChanged() {
                    try {
                        // Once the end card is shown, volume changes are ignored.
                        if (presenter.endCardShown)
                            return;
                        if (audioManager != null) {
                            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            Logger.info("Audio Current value " + savedVolume);
                            if (savedVolume > 0) {
                                Logger.debug("UnMute The Player");
                                // mediaPlayer is null before preparation and after suspend, so
                                // only the flag and the listener are updated then.
                                if (presenter.mediaPlayer != null)
                                    presenter.mediaPlayer.setVolume(1.0F, 1.0F);
                                muted = true;
                                listener.onMuteChanged(true);
                            } else if (savedVolume == 0) {
                                Logger.debug("Mute The Player");
                                if (presenter.mediaPlayer != null)
                                    presenter.mediaPlayer.setVolume(0.0F, 0.0F);
                                muted = false;
                                listener.onMuteChanged(false);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("Setting observer failed", e);
                    }
                }
        });
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Each callback stores the player it receives so that applyMute and the volume observer
        // can reach it.
        presenter.mediaPlayer = mediaPlayer;
        listener.onBuffering(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // pendingCount keeps the completion position; pause and resume both return early while
        // endCardShown is set, so the volume observer is unregistered here.
        presenter.endCardShown = true;
        presenter.pendingCount = getCurrentPosition();
        // pause and resume return early once endCardShown is set, so the observer has to be
        // removed here instead.
        getContext().getContentResolver().unregisterContentObserver(volumeObserver);
        listener.onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        presenter.finished = true;
        listener.onPlayerError("MediaPlayer = " + mediaPlayer + "what = " + what + "extra = " + extra);
        // Returning false lets VideoView go on with its own error handling after the listener is
        // told.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        presenter.mediaPlayer = mediaPlayer;
        listener.onPlayerInfo(what);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        presenter.mediaPlayer = mediaPlayer;
        // This is the other half of the API-level split in setListener.
        if(Build.VERSION.SDK_INT < 17) {
            mediaPlayer.setOnBufferingUpdateListener(this);
        }
        listener.onPlayerReady(mediaPlayer);
        // The black background from the constructor covers the empty surface until the first frame
        // is ready.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (presenter != null) {
            presenter.resumeOnFocus(hasWindowFocus);
        }
    }

    @Override
    public void pause() {
        // After completion the saved completion position is kept and pause does nothing.
        if(presenter.endCardShown){
            return;
        }
        super.pause();
        // The volume observer is registered only while playing, in resume; completion, stop and
        // suspend unregister it too.
        getContext().getContentResolver().unregisterContentObserver(volumeObserver);
        // Saved so that the next resume or start continues from here.
        presenter.pendingCount = getCurrentPosition();
        Logger.debug("TellalinVideoView:pause : playerPosition " + presenter.pendingCount);
        if(presenter.playerState == VideoPlayerState.VIDEO_PLAYER_PLAY) {
            listener.onPlaybackPaused();
        }
        presenter.playerState = VideoPlayerState.VIDEO_PLAYER_PAUSE;
    }

    @Override
    public void resume() {
        Logger.debug("TellalinVideoPresenter:" + presenter.toString());
        // The checks run in this order, and any one of them stops the resume: end card shown,
        // unusedFlag, user pause, then too little of the view on screen.
        if(presenter.endCardShown){
            return;
        }
        if(presenter.unusedFlag){
            return;
        }
        if (presenter.userPaused) return;
        if(!isVisibleEnough()){
            return;
        }
        Logger.debug("TellalinVideoView:resume playerPosition :" + presenter.pendingCount);
        // start may seek again to the same position when it is above zero.
        seekTo(presenter.pendingCount);
        start();
        // The observer is registered with notifyForDescendants set to true, so any change under
        // the system settings, including the volume, reaches it.
        getContext().getContentResolver().registerContentObserver(
                android.provider.Settings.System.CONTENT_URI, true, volumeObserver);
        // Applies the current volume state again, since the stream may have changed while the view
        // was paused.
        this.applyMute(muted);
    }

    public void setPresenter(VideoAdPresenter presenter) {
        this.presenter = presenter;
    }
    /**
     * @param state Current State to be played
     */
    public void setVideoPlayerState(VideoPlayerState state) {
        // Any other state is ignored.
        if(state == VideoPlayerState.VIDEO_PLAYER_PLAY) {
            resume();
        } else if(state == VideoPlayerState.VIDEO_PLAYER_PAUSE) {
            pause();
        }
    }

    /**
     * Stop the Video Player
     */
    @Override
    public void stopPlayback() {
        super.stopPlayback();
        getContext().getContentResolver().unregisterContentObserver(volumeObserver);
        listener.onPlaybackStopped();
    }

    @Override
    public void suspend() {
        if (audioManager != null) {
            // Puts the last seen stream volume back before the view releases its player. The
            // cleared reference makes the observer skip setVolume.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
        presenter.mediaPlayer = null;
        getContext().getContentResolver().unregisterContentObserver(volumeObserver);
        super.suspend();
    }

    @Override
    public void start() {
        if (presenter.unusedFlag) {
            return;
        }
        if (presenter.userPaused) return;
        // A view that is not visible enough starts only for a non-native format while ignoredFlag
        // is false. Every start that gets through sets ignoredFlag below, so later starts need
        // visibility.
        if (!isVisibleEnough()) {
            if (presenter == null || AdFormat.NATIVE == presenter.getConfig().adFormat || presenter.ignoredFlag) {
                return;
            }
        }
        Logger.debug("TellalinVideoView:start : playerPosition " + presenter.pendingCount);
        try {
            // A failed seek is only logged, and playback starts from wherever the player is.
            if (presenter.pendingCount > 0) {
                seekTo(presenter.pendingCount);
            }
        } catch (Throwable e) {
            Logger.error("Could not seek player");
        }
        super.start();
        // Clearing endCardShown lets pause and resume act again after a replay.
        presenter.endCardShown = false;
        presenter.ignoredFlag = true;
        // onPlaybackStarted reports both the first play from NONE and a return from PAUSE.
        if(presenter.playerState == VideoPlayerState.VIDEO_PLAYER_PAUSE || presenter.playerState == VideoPlayerState.VIDEO_PLAYER_NONE) {
            listener.onPlaybackStarted();
        }
        presenter.playerState = VideoPlayerState.VIDEO_PLAYER_PLAY;
    }

}
