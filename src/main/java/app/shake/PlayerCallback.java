package app.shake;

import sensor.orientation.PlaybackError;

/**
 *  Callback listener for player events
 */
public interface PlayerCallback
{
	/**
	 * The offset is in seconds.
	 */
	void onSeek(int skipOffsetTimeSec);

	void onComplete();

	void onError(PlaybackError playbackError);

	void onPause();

	void onStart();


}
