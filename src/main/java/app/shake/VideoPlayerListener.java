package app.shake;

import android.media.MediaPlayer;

/**
 *  Listener for video player events
 */
public interface VideoPlayerListener
{
	/**
	 * Buffering progress, as a percentage.
	 */
	void onBuffering(int percent);

	void onPlayerReady(MediaPlayer player);

	void onPlayerError(String error);

	void onMuteChanged(boolean muted);

	void onPlaybackCompleted();

	void onPlayerInfo(int what);

	void onPlaybackPaused();

	void onPlaybackStarted();

	void onPlaybackStopped();

}
