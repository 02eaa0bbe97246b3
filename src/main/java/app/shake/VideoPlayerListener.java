package app.shake;

import android.media.MediaPlayer;

/**
 *  Listener for video player events
 */
public interface VideoPlayerListener
{
	/**
	 * Progress is a percentage of playback.
	 */
	void onProgress(int percentage);

	void onPlayerReady(MediaPlayer player);

	void onUrlLoaded(String url);

	void onMuteChanged(boolean muted);

	void onResume();

	void onSkip(int playbackPosition);

	void onFinish2();

	void onLoop();

	void onPaused();

}
