/*
 * Shows or hides each overlay icon of a campaign according to the playback position and fires the
 * overlay's trackers once its icon is visible. An overlay's start comes from getAverageRating and
 * its length from getRating, so each call re-checks the time window and changes the view only when
 * its visibility has to flip. A separate entry point parses a video ad's extra-action string into
 * AdContent resources. The visibility method is meant to be called repeatedly as playback
 * advances, and the fired flags keep each tracker from being sent twice.
 */
package ad.util;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import ad.model.AdCampaign;
import ad.model.VideoAd;
import ad.response.AdResponseParser;
import ad.tracking.Tracker;
import app.model.AdContent;
import app.task.SendTrackerTask;
import logging.Logger;

public class AdIconManager {

	
	/**
	 * The icon is visible for positions in [start, start + length). For example, with start 5000,
	 * a rating of 0 and a campaign duration of 15, the length becomes 15000, so the icon shows
	 * from 5000 through 19999.
	 */
	public static void updateIconVisibility(Context context, int currentPosition, AdCampaign adCampaign) {
		
		for (AdContent overlay : adCampaign.getOverlays()) {
			
				if (overlay.getAverageRating() > 0) {

					try {
						double iconStart = overlay.getAverageRating();
						if (overlay.getRating() == 0D) {

							overlay.setRating(adCampaign.getDuration() * 1000.0);
						}
						double iconDuration = overlay.getRating();
						
						if (overlay.getPolicy() != null) {

							if (currentPosition >= iconStart
									&& currentPosition < (iconStart + iconDuration)) {
								if (overlay.getPolicy().getVisibility() == View.GONE) {

									overlay.getPolicy().setVisibility(View.VISIBLE);
									Logger.debug("ICON - VISIBLE");
								}
							} else {
								if (overlay.getPolicy().getVisibility() == View.VISIBLE) {
									Logger.debug("ICON - GONE");
									overlay.getPolicy().setVisibility(View.GONE);
								}
							}
						}
					} catch (Throwable e) {
						Logger.warn("Could not parse icon offset: "
								+ overlay.getAverageRating(), e);
						// Resetting the start to 0 sends the overlay down the else branch on later
						// calls, which keeps the icon permanently visible.
						overlay.setAverageRating(0D);
					}
				} else {
					if (overlay.getPolicy() != null)
						overlay.getPolicy().setVisibility(View.VISIBLE);
				}

				/* Fire pending tracker events once the icon is visible */
				if (overlay.getPolicy() != null
						&& overlay.getPolicy().getVisibility() == View.VISIBLE) {
					if (overlay.getBanners().size() > 0) {
						for (Tracker actionCtaEvent : overlay
								.getBanners()) {
							if (!actionCtaEvent.isFired()
									&& Validator.isUsable(actionCtaEvent.getUrl())) {
								// The flag is set before sending so that a later position update
								// cannot queue the same URL again.
								actionCtaEvent.setFired(true);
								new SendTrackerTask(context.getApplicationContext(),
										actionCtaEvent.getUrl().trim(), overlay.getPackageName())
										.runSerial();
							}
						}
					}
				}
		}
	}
	
	public static void parseActions(VideoAd videoAd){

		try {
			// With no usable extra-actions string, the video ad's resources are left unchanged.
			if(AdUtils.isValidString(videoAd.getAd().extraActions)){
			List<AdContent> extraTrackers = AdResponseParser
					.parseExtraTrackers(videoAd.getAd().adId,
							videoAd.getAd().extraActions);
			videoAd.setResources(extraTrackers);
			}
		} catch (Exception e) {
			Logger.warn("Failed To Parse Actions !",e);
		}
	
	}

}
