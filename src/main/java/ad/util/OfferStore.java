/*
 * Static helpers over OfferDatabase for cached offers and package categories. Each method opens
 * its own OfferDatabase and closes it in finally, so no connection is held between calls. Offer
 * rows are matched by offer_id in addOffer and updateOffer, by url in updateUseDate, and by the
 * ad's banner URL in getUseDate. use_date holds epoch milliseconds as text and is refreshed on
 * add, update and updateUseDate. updateOffer deletes cached files when an offer's url changes.
 * addOffer and updateOffer turn failures into AdException, while the other methods log the error
 * and return a default.
 */
package ad.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ad.model.AdCampaign;
import app.model.PreferenceStore;
import logging.Logger;
import ad.constants.DownloadError;
import constants.ErrorCode;
import exceptions.AdException;

public class OfferStore {
    /**
     * Handler to call method for adding offer ID details into database.
     *
     * @param context
     * @param offerId
     * @param expiryDays
     * @param scriptUrl
     * @throws AdException
     */
    public static long addOffer(Context context, String offerId, String expiryDays, String scriptUrl, String videoFilename, String imageFilename) throws AdException {
        // Stays -1 if insert reports a failure.
        long rowId = -1;
        OfferDatabase database = new OfferDatabase(context);
        try {
            database = database.open();

            // The order must follow tbl_offer's block after sr_no: offer_id, use_date,
            // expiry_days, url, video_file_name, image_file_name.
            String values[] = new String[6];
            values[0] = offerId;
            values[1] = Long.toString(System.currentTimeMillis());
            values[2] = expiryDays;
            values[3] = scriptUrl;
            values[4] = videoFilename;
            values[5] = imageFilename;
            for (int i = 0; i < values.length; i++) {
                Logger.warn("add To Offer Table : values[" + i + "] : " + values[i]);
            }

            // A SQL error inside insert returns -1 rather than throwing, so it reaches the caller
            // as -1 with no AdException.
            rowId = database.insert("tbl_offer", 1, values);
            return rowId;
        } catch (SQLException sqle) {
            Logger.printStackTrace(sqle);
            throw new AdException(ErrorCode.ERROR_DATABASE_OPEN.toString());
        } catch (Exception e) {
            Logger.printStackTrace(e);
            throw new AdException(ErrorCode.ERROR_OFFER_TABLE_INSERT.toString());
        } finally {
            database.close();
        }
    }

    /**
     * Handler to update offer ID details into database.
     *
     * @param context
     * @param offerId
     * @param expiryDays
     * @param scriptUrl
     * @throws AdException
     */
    public static long updateOffer(Context context, String offerId, String expiryDays, String scriptUrl, String filename, DownloadError error) throws AdException {
        OfferDatabase database = new OfferDatabase(context);
        Cursor cursor = null;
        long rowId = -1;

        try {
            database.open();
            // Looks up rows with a bound offer_id argument.
            cursor = database.queryFull("tbl_offer", 1, "offer_id=?", new String[]{offerId}, null, null, null);

            //Update
            if (null != cursor && cursor.getCount() > 0) {
                Logger.info("Offers count: " + cursor.getCount());
                // Only the first matching row is read, but the update below applies to every row
                // with this offer_id.
                cursor.moveToFirst();
                // The stored url is compared ignoring case. A stored null counts as changed, and
                // the old row's cached video and image files are deleted. A null scriptUrl throws
                // and is reported as ERROR_OFFER_TABLE_UPDATE.
                if (!scriptUrl.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("url")))) {
                    String videoFilename = cursor.getString(cursor.getColumnIndex("video_file_name"));
                    String imageFilename = cursor.getString(cursor.getColumnIndex("image_file_name"));
                    if (AdUtils.isValidString(videoFilename))
                        if (CacheFiles.deleteFile(videoFilename))
                            Logger.error("Deleted file: " + videoFilename + "for offer id: " + offerId);
                    if (AdUtils.isValidString(imageFilename)) {
                        if (CacheFiles.deleteFile(imageFilename))
                            Logger.error("Deleted file: " + imageFilename);
                    }
                }
                String values[] = new String[4];

                // DOWNLOAD_VIDEO... VIDEO_DOWNLOAD writes filename to video_file_name; any other
                // value, including null, writes it to image_file_name. The other file column keeps
                // its value.
                if (error == DownloadError.VIDEO_DOWNLOAD) {

                    values[0] = Long.toString(System.currentTimeMillis());
                    values[1] = filename;
                    values[2] = scriptUrl;
                    values[3] = expiryDays;

                    // update returns the count of rows changed, not a row id.
                    rowId = database.update("tbl_offer", new String[]{"use_date", "video_file_name", "url", "expiry_days"}, values, "offer_id=?", new String[]{offerId});
                } else {
                    values[0] = Long.toString(System.currentTimeMillis());
                    values[1] = filename;
                    values[2] = scriptUrl;
                    values[3] = expiryDays;
                    rowId = database.update("tbl_offer", new String[]{"use_date", "image_file_name", "url", "expiry_days"}, values, "offer_id=?", new String[]{offerId});
                }
                return rowId;
            } else {
                //Insert
                if (error == DownloadError.VIDEO_DOWNLOAD)
                    rowId = addOffer(context, offerId, expiryDays, scriptUrl, filename, null);
                else
                    rowId = addOffer(context, offerId, expiryDays, scriptUrl, null, filename);
            }
            // On the insert path this is addOffer's row id. addOffer opens a second OfferDatabase
            // while this one is still open, and the file column not chosen stays null.
            return rowId;
        } catch (SQLException sqle) {
            Logger.printStackTrace(sqle);
            throw new AdException(ErrorCode.ERROR_DATABASE_OPEN.toString());
        } catch (Exception e) {
            Logger.printStackTrace(e);
            throw new AdException(ErrorCode.ERROR_OFFER_TABLE_UPDATE.toString());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            database.close();
        }

    }

    /**
     * Get offer use date
     *
     * @param context context
     * @param ad      ad
     * @return
     */
    public static long getUseDate(Context context, AdCampaign ad) {
        Cursor cursor = null;
        long useDate = 0L;

        OfferDatabase database = new OfferDatabase(context);
        try {
            database.open();
            // offer_id is compared with the ad's banner URL, escaped as a SQL literal; a null
            // banner URL becomes the text 'null'.
            cursor = database.query("tbl_offer", 1, "offer_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(ad.getBannerUrl())), null);

            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The text use_date is read as a long. The method returns 0 when no row matches or
                // when anything is thrown.
                useDate = cursor.getLong(cursor.getColumnIndex("use_date"));
            }
        } catch (Throwable t) {
            Logger.error("failed to getCampaignUseDate", t);
        } finally {
            database.close();
            if (null != cursor) {
                cursor.close();
            }
        }
        return useDate;
    }

    public static ConcurrentHashMap<String, String> getCategories(Context context) {
        OfferDatabase database = new OfferDatabase(context);
        ConcurrentHashMap<String, String> categories = new ConcurrentHashMap<String, String>();
        Cursor c = null;
        try {
            database = database.open();
            // Column code 3 selects sr_no, pkg and category.
            c = database.query("tbl_category", 3, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // A later row with the same pkg overwrites an earlier one. A null pkg or category
                // makes ConcurrentHashMap throw; the error is logged and the rows read so far are
                // returned.
                do {
                    //pkg,category
                    categories.put(c.getString(c.getColumnIndex("pkg")), c.getString(c.getColumnIndex("category")));
                } while (c.moveToNext());
            }
        } catch (Throwable t) {
            Logger.error("Could not fetch data from category table");
            Logger.printStackTrace(t);
        } finally {
            if (null != c) c.close();
            database.close();
        }
        return categories;
    }

    public static boolean saveCategories(Context context, Map<String, String> categories) {
        OfferDatabase database = new OfferDatabase(context);
        try {
            database = database.open();
            // The empty where clause clears every row; the message is logged only if rows existed,
            // and the insert runs either way.
            if (database.delete("tbl_category", "", null)) {
                Logger.info("Deleted successfully category table");
            }
            database.insertCategories(categories);
            // The delete and the inserts are separate statements, so a failure in the inserts
            // returns false with the table cleared and only the earlier batches stored.
            return true;
        } catch (Throwable t) {
            Logger.error("Could not insert data to category table");
            Logger.printStackTrace(t);
        } finally {
            database.close();
        }
        return false;
    }

    public static String getOfferIds(Context context) {
        StringBuilder offerIds = new StringBuilder();
        OfferDatabase database = new OfferDatabase(context);

        Cursor cursor = null;
        try {
            database.open();
            // Ordered by use_date ascending; rows "a" and "b" give "a,b".
            cursor = database.query("tbl_offer", 1, null, "use_date");
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        offerIds.append(cursor.getString(cursor.getColumnIndex("offer_id")));
                        offerIds.append(",");
                    } while (cursor.moveToNext());
                    // Drops the trailing comma.
                    offerIds.deleteCharAt(offerIds.length() - 1);
                }
            }
        } catch (SQLException sqle) {
            Logger.printStackTrace(sqle);
            Logger.error(ErrorCode.ERROR_DATABASE_OPEN.toString());
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            database.close();
        }

        // No rows, or a failed read, gives "0".
        if (!AdUtils.isValidString(offerIds.toString()))
            offerIds.append("0");

        return offerIds.toString();
    }

    /**
     * Update offer use date
     *
     * @param context context
     * @param ad      ad
     */
    public static void updateUseDate(Context context, AdCampaign ad) {
        OfferDatabase database = new OfferDatabase(context);
        try {
            database.open();

            // Updates every row whose url equals the trimmed base URL. A null base URL throws,
            // which is logged.
            database.update("tbl_offer",
                    new String[]{"use_date"},
                    new String[]{Long.toString(System.currentTimeMillis())},
                    "url=?", new String[]{ad.getBaseUrl().trim()}
            );

        } catch (Exception e) {
            Logger.error("failed to update offer table", e);
        } finally {
            database.close();
        }
    }

    /**
     * Handler to update all offer ID details with the configured expiry days.
     *
     * @param context
     */
    public static void updateExpiryDays(Context context) {
        // The outer try also covers constructing OfferDatabase.
        try {
            OfferDatabase database = new OfferDatabase(context);
            try {
                database.open();
                // A null where clause sets expiry_days on every offer row to the configured video
                // cache TTL.
                database.update("tbl_offer", new String[]{"expiry_days"}, new String[]{Integer.toString(PreferenceStore.getInstance().getVideoCacheTtl())}, null, null);
            } catch (Exception e) {
                Logger.error("failed to update offer table", e);
            } finally {
                database.close();
            }
        } catch (Exception e) {
            Logger.error("failed to update offer table", e);
        }

    }
}
