/*
 * Events a player reports: ad shown, playback failure, playback and gratify state.
 */
package ad.interstitial;

public interface PlayerCallback {
	void onAdShown();

	void onPlaybackFailed();
	
	void onPlaybackState(boolean playback, boolean gratify);
}
