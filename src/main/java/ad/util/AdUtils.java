/*
 * Static helpers for the ad SDK. They convert display units, parse colours, pick a cache delay
 * from the network type and read the advertising ID on a background thread. They also send extra
 * tracker URLs, check manifest permissions and delete cached offers. For deletion,
 * deleteExtraCachedCampaigns trims the cache to a size limit through deleteVideoOffer. That method
 * hands off to deleteOfferFromDb, which removes the stored video and image files before deleting
 * the offer's row.
 */
package ad.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.TypedValue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tellalin.sdk.adnetworks.AdNetwork;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.config.TellalinAdNetwork;
import ad.model.AdCampaign;
import app.model.AdContent;
import app.model.PreferenceStore;
import app.task.SendTrackerTask;
import ad.tracking.Tracker;
import logging.Logger;

public class AdUtils {

	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Rounds up, so 3 dp at density 1.5 gives 4.5, which becomes 5 px.
		return (int) Math.ceil(dp * density);
	}

	public static int pxToDp(Context context, int px) {
		float density = context.getResources().getDisplayMetrics().density;
		// Truncates, so 5 px at density 1.5 gives 3.33, which becomes 3 dp.
		return (int) (px / density);
	}

	public static int spToPx(Context context, int sp) {
		float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				context.getResources().getDisplayMetrics());

		// Clamps the result to at least 1, so 0 sp still yields 1 px.
		if(density < 1){
			density = 1;
		}
		Logger.info("spToPx  sp : "+sp+" px : "+density);
		return (int) density;
	}

	public static boolean isValidString(String s){
		// The literal text "null", in any case and with surrounding spaces trimmed, counts as
		// invalid along with null and blank strings.
		if(s == null || "".equalsIgnoreCase(s.trim()) || "null".equalsIgnoreCase(s.trim())){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * An 8-character input is read as RRGGBBAA and rearranged to the AARRGGBB form that
	 * Color.parseColor expects: "#11223380" becomes "#80112233". Any other length gets an opaque
	 * "ff" prefix, so "112233" becomes "#ff112233".
	 */
	public static int parseHexColor(String colorStr) {
		colorStr = colorStr.replace("#", "");
		String alpha = "ff";
		String color = "#" + alpha + colorStr;
		if (isValidString(colorStr) && colorStr.length() == 8) {
			String colorHexValue = colorStr.substring(0, 6);
			alpha = colorStr.substring(6);
			if (!isValidString(alpha)) {
				alpha = "ff";
			}
			color = "#" + alpha + colorHexValue;
		}
		return Color.parseColor(color);
	}
	
	
	/**
	 * A configured cache time of 0 means the delay is chosen by connection type: 300000 ms for 2G
	 * or an unknown type, 180000 ms for 3G, and 120000 ms for 4G or wifi. When no context is
	 * available, it falls back to 300000 ms.
	 */
	public static long getCacheDelay(AdNetworkInfo adnetworksInfo){
    	long cacheDuration = adnetworksInfo.getCacheTime();
    	if(cacheDuration == 0){
    		if(AdManager.getInstance().getContext() != null){
    			String networkType = DeviceInfo.getNetworkType(AdManager.getInstance().getContext());
    			if("2G".equalsIgnoreCase(networkType)){
    				cacheDuration = 5 * 60 * 1000;
    			}else if("3G".equalsIgnoreCase(networkType)){
    				cacheDuration = 3 * 60 * 1000;
    			}else if("4G".equalsIgnoreCase(networkType)){
    				cacheDuration = 2 * 60 * 1000;
    			}else if("wifi".equalsIgnoreCase(networkType)){
    				cacheDuration = 2 * 60 * 1000;
    			}else{
    				cacheDuration = 5 * 60 * 1000;
    			}
    		}else{
    			cacheDuration = 5 * 60 * 1000;
    		}
    	}
    	return cacheDuration;
    }

	
	// advertising Id related //
	
	public static AdvertisingIdClient.Info getAdvertisingInfo(final Context context) {
		return queryAdvertisingInfo(context);
	}

	public static void fetchAdvertisingIdAsync(final Context context, final AdManager.RequestCallback callback) {

		// The Google Play services advertising-ID lookup blocks and must not run on the main
		// thread, hence the background task. The finally block invokes the callback even when the
		// lookup fails or returns null.
		runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info info = null;
					Logger.info("Inside run of Thread after gettng getAdvertisingIdThread 2 :: " );
					info = getAdvertisingInfo(context);
					if (info != null) {
						Logger.info("Inside run of Thread after getting adinfo");
						// When limit-ad-tracking is on, an empty string is stored in place of the
						// ID, and the initialized flag records that limit setting.
						PreferenceStore.getInstance().setUserData(info.isLimitAdTrackingEnabled() ? "" : info.getId());
						PreferenceStore.getInstance().setInitialized(info.isLimitAdTrackingEnabled());
					}
				} catch (Throwable t) {
					Logger.warn("Failed to fetch GoogleAdSetting", t);
				}
				finally {
					callback.onNetworksReady();
				}
			}
		});
	}
	

	public static void runInBackground(final Runnable runnable) {
		ExecutorService service = Executors.newSingleThreadExecutor();
		service.submit(runnable);
	}

	public static AdvertisingIdClient.Info queryAdvertisingInfo(final Context context) {
		AdvertisingIdClient.Info adInfo = null;
		try {
			// Any failure, including missing Play services, is logged and turns into a null
			// return, so callers must handle null.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (Throwable t) {
			Logger.error(t);
		}
		Logger.debug("getAdvertisingIdThread() :: got Info "+ adInfo);
		return adInfo;
	}

	// Advertising Id end //
	
	
	public static void sendExtraTrackers(Context context,AdContent adContent){

		// These trackers carry no fired flag, so each call resends every usable URL.
		if(adContent.getLabels().size()>0){
			List<Tracker> extraTrackers = adContent.getLabels();
			if(extraTrackers != null && !extraTrackers.isEmpty()){
				for(Tracker tracker : extraTrackers){
					if(isValidString(tracker.getUrl())){
						new SendTrackerTask(context.getApplicationContext(), tracker.getUrl().trim(), adContent.getPackageName()).runSerial();
					}
				}
			}
		}else{
			Logger.debug("Extra Tracker URL is not present for"+adContent.getTitle());
		}
	}

	public static void deleteExtraCachedCampaigns(Context context,AdCampaign currentCampaign, AdNetworkInfo adnetworksInfo) {

		Logger.debug("deleteExtraCachedCampaigns if any");
		// The limit is parsed from preferences outside the try block, and a limit of 0 or less
		// turns trimming off.
		int videoCacheLimit = Integer.parseInt(PreferenceStore.getInstance().getMaxCachedVideos());
                OfferDatabase offerDatabase = new OfferDatabase(context);
		Logger.debug("videoCacheLimit: "+videoCacheLimit);
		if (videoCacheLimit > 0) {
			Cursor c = null;
			try {
				offerDatabase.open();
				// Rows are ordered by use_date, so the least recently used offers are visited
				// first.
				c = offerDatabase.query("tbl_offer", 1, null, "use_date");
				if (c != null
						&& c.getCount() >= videoCacheLimit) {
					int cachedCampaigns = c.getCount();
					Logger.info("Cached offers count: "+cachedCampaigns);
					c.moveToFirst();
					// The loop deletes rows until the count reaches the limit. For example, with a
					// limit of 3 and 5 cached rows, it removes the two oldest, skipping the
					// current campaign's row without counting it.
					while(cachedCampaigns > videoCacheLimit){

						String offerId = c.getString(c.getColumnIndex("offer_id"));

						// if currentCampaign is not null then 
						// don't delete the current campaign if limit exceeds while caching current campaigns
						if (currentCampaign != null && offerId.equalsIgnoreCase(currentCampaign.getBannerUrl())) {
							Logger.warn("Exceeding caching limit but not deleting current campaign. Moving to next");
						}else{
							Logger.warn("Deleting offer : " + offerId);
							// Passing a null campaign makes deleteVideoOffer skip the ad-network
							// check and delete straight from the database.
							deleteVideoOffer(context, null, offerId, adnetworksInfo);
							cachedCampaigns -= 1;
						}
						c.moveToNext();
					}
				}
			} catch (Exception e) {
				Logger.warn("Inside deleteExtraCachedCampaigns() :: ", e);
			} finally {
				if(c != null)
					c.close();
				offerDatabase.close();
			}
		}
	}
	
	public static boolean deleteOfferFromDb(Context context,String offerId, AdCampaign adCamp, AdNetworkInfo adnetworksInfo) {
		OfferDatabase offerDatabase = new OfferDatabase(context);
		Cursor cursor = null;
		try {
			offerDatabase.open();
			// When the row exists, the files named in its video and image columns are removed
			// first. The row is then deleted, and the result of that delete is returned.
			cursor = offerDatabase.queryFull("tbl_offer", 1, "offer_id=?", new String[]{offerId}, null, null, null);
			if ((cursor != null) && (cursor.getCount() > 0)) {
				if (cursor.moveToFirst()) {
					String videoFileName = cursor.getString(cursor.getColumnIndex("video_file_name"));
					String imageFileName = cursor.getString(cursor.getColumnIndex("image_file_name"));
					if (isValidString(videoFileName)) {
						File videoFile = new File(
								videoFileName);
						if (videoFile.delete())
							Logger.info("Deleted file: "
									+ videoFileName);
					}
					if (isValidString(imageFileName)) {
						File imageFile = new File(
								imageFileName);
						if (imageFile.delete())
							Logger.info("Deleted file: "
									+ imageFileName);
					}
				}
					boolean deleted = offerDatabase.delete("tbl_offer",
							"offer_id=?", new String[]{offerId});
					Logger.info("Deleted offer with id:"
							+ offerId + deleted);
					return deleted;
				
			} else {
				// With no matching row, the only cleanup is deleting the markup file that the
				// campaign builds, and the call still reports success.
				Logger.info("No Offers To Delete !");
				if (adCamp != null && adnetworksInfo != null) {
					String html = adCamp.buildAdMarkup(context,adnetworksInfo.getName());
					if (Validator.isUsable(html)) {
						File htmlFile = new File(html);
						if (htmlFile.delete())
							Logger.info("Deleted file: " + html);
					}
				}
				return true;
			}
		} catch (Exception e) {
			Logger.warn("Inside deleteOfferFromDb() :: ", e);
		} finally {
			if(cursor != null)
				cursor.close();
			offerDatabase.close();
		}
		return false;
	}
	
	public static boolean deleteVideoOffer(Context context, AdCampaign adCamp,String offerId, AdNetworkInfo adnetworksInfo) {

		try {
			// An unusable offer ID counts as nothing to delete and returns true.
			if (isValidString(offerId)) {
				if (adCamp != null) {
					// Campaigns that the matching ad network reports as duplicates are kept, and
					// the method returns false.
					if(!isAdNetworkOffer(adCamp, adnetworksInfo)){
						if (deleteOfferFromDb(context, offerId, adCamp, adnetworksInfo)) {
							return true;
						}
					}
				}else {
					return deleteOfferFromDb(context, offerId, null, adnetworksInfo);
				}
			} else {
				return true;
			}
		} catch (Exception e) {
			Logger.warn("Inside deleteVideoOffer() :: ", e);
		}
		return false;
	}

	public static boolean isAdNetworkOffer(AdCampaign adCampaign,
			AdNetworkInfo adNetworkInfo) {
		// Only the registered network of this class whose info equals the given info is asked. If
		// none matches, the offer is not treated as a network offer.
		if(AdManager.getInstance().getAdNetworks()!=null){
			for (int i = 0; i < AdManager.getInstance().getAdNetworks()
					.size(); i++) {
				AdNetwork adNetwork = AdManager.getInstance().getAdNetworks()
						.get(i);
				if (adNetwork instanceof TellalinAdNetwork) {
					if (adNetwork.getAdNetworkInfo().equals(adNetworkInfo)) {
						return ((TellalinAdNetwork) adNetwork).isDuplicateCampaign(adCampaign.getBaseUrl());
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns false when the permission is missing from the manifest, after logging it and
	 * optionally showing a toast.
	 */
	public static boolean checkPermission(Context context, String permission, boolean showToast) {
	    if (!DeviceInfo.hasPermission(context, permission)) {
	      Logger.warn("Undefined permission: " + permission + ", Please make sure you have added this permission in manifest");
	      if (showToast) {
	        ToastUtils.show(context, "Undefined permission: " + permission);
	      }
	      return false;
	    }
	    return true;
	  }
	
}
