/*
 * A background task with no HTTP request that removes expired cached offers. It scans every row of
 * the offer table, measures whole days since each row's use_date timestamp and deletes offers
 * older than their expiry_days through AdUtils.deleteVideoOffer. If the table is empty, it clears
 * the two cache folders.
 */
package ad.util;

import android.content.Context;
import android.database.Cursor;

import ad.analytics.AdManager;
import app.task.AsyncRequestTask;
import app.task.HttpRequest;
import logging.Logger;

public class ExpiredOfferCleanTask extends AsyncRequestTask<Void> {

	public ExpiredOfferCleanTask(Context context){
		super(context);
	}

	@Override
	public Void parseResponse(String response) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Void doInBackground(Void... params) {
		Cursor c = null;
		String usedDate = null;
		String expiryDays = null;
		Context context = AdManager.getInstance().getContext();
		OfferDatabase offerDatabase = new OfferDatabase(context);
		try {
			offerDatabase.open();
			c = offerDatabase.query("tbl_offer", 1, null, null);
			if ((c != null) && (c.getCount() > 0)) {

				c.moveToFirst();
				do {

					usedDate = c.getString(c
							.getColumnIndex("use_date"));
					Logger.debug("Used date: "+ usedDate);
					expiryDays = c.getString(c
							.getColumnIndex("expiry_days"));
					long useDateDiff = (System.currentTimeMillis() - Long.parseLong(usedDate));
					Logger.debug("Used date difference: "+ useDateDiff);
					// The long division truncates to whole days before the value becomes a float.
					// With expiry_days of "1", an offer used 47 hours ago counts as 1 day and is
					// kept. One used 49 hours ago counts as 2 days and is deleted.
					float useDays = (useDateDiff / (1000 * 60 * 60 * 24));

					Logger.debug("Used days: "+ useDays);
					if(useDays> Float.parseFloat(expiryDays)){
						String offerId = c.getString(c.getColumnIndex("offer_id"));
						Logger.debug("Expired offer : deleting: "+ offerId);
						AdUtils.deleteVideoOffer(context, null, offerId, null);

					}
				} while (c.moveToNext());
			} else {
				Logger.debug("Offer Table Empty !");
				// An empty table means no offer owns the cached video or image files, so both
				// folders are cleared.
				CacheFiles.deleteCacheFiles(context, CacheFiles.getPvFolder());
				CacheFiles.deleteCacheFiles(context, CacheFiles.getPiFolder());
				
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if(c != null)
				c.close();
			offerDatabase.close();
		}
		return null;
	}
	
	@Override
	public void onPostExecute(Void result) {
	}

	/**
	 * This task makes no network request, so the request-building overrides return null.
	 */
	@Override
	public HttpRequest getRequest() {
		return null;
	}

	@Override
	public String getBaseUrl() {
		return null;
	}

	@Override
	public String getUrlPath() {
		return null;
	}
}
