package ad.interstitial;

public interface PlayerCallback {
	/**
	 * Signals that the ad content is ready.
	 */
	void onReady2();

	void onFinish3();
	
	void onPlaybackState(boolean playback, boolean gratify);
}
