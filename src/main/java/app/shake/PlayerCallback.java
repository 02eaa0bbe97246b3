/*
 * Player event callbacks: start, pause, completion, seeking by a skip offset in seconds, and
 * errors.
 */
package app.shake;

import sensor.orientation.DevicePositionListener;

/**
 *  Callback listener for player events
 */
public interface PlayerCallback
{
	void onSeek(int skipOffsetTimeSec);

	void onComplete();

	void onError(DevicePositionListener listener);

	void onPause();

	void onStart();


}
