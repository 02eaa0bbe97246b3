/*
 * Watches a content URI and calls the listener only when the changed URI's last path segment is
 * the music speaker or music headphone volume setting.
 */
package app.shake;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import logging.Logger;

	public class AudioVolumeObserver extends ContentObserver {
		public VolumeChangeListener listener=null;
		public AudioVolumeObserver(Handler handler,VolumeChangeListener volumeChangeListener) {
			super(handler);
			listener=volumeChangeListener;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Passes a null URI, which the two-argument form then ignores.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Logger.debug("Audio Change called " + selfChange+" URI : "+uri);
			if(uri!=null) {
				if (("volume_music_speaker".equalsIgnoreCase(uri.getLastPathSegment())) ||
						("volume_music_headphone".equalsIgnoreCase(uri.getLastPathSegment())))
				{
					if(listener!=null)
					{
						listener.onVolumeChanged();
					}
				}

			}
		}

		public interface VolumeChangeListener
		{
			void onVolumeChanged();
		}
	}
