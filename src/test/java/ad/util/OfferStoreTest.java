package ad.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.config.TellalinAdNetwork;
import ad.model.MraidCampaign;
import com.tellalin.sdk.AdConfig;
import java.util.Arrays;
import ad.constants.DownloadError;
import app.model.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class OfferStoreTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context context;

    @Before
    public void setUp() {
        AdManager.instance = null;
        PreferenceStore.instance = null;
        AdManager.getInstance().setTellalinConfig("app", "secret", Robolectric.buildActivity(Activity.class).get());
        context = AdManager.getInstance().getContext();
    }

    /** Reads one column of the offer's row straight from tbl_offer. */
    private String column(String offerId, String name) {
        OfferDatabase db = new OfferDatabase(context).open();
        // Exactly one row per offer id is expected.
        try (Cursor c = db.queryFull("tbl_offer", 1, "offer_id=?", new String[]{offerId}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndex(name));
        } finally {
            db.close();
        }
    }

    /**
     * Backdates use_date. For example, 2.9 days sets it to now minus 250,560,000 ms, and the cast
     * drops any fraction of a millisecond.
     */
    private void usedDaysAgo(String offerId, double days) throws Exception {
        OfferDatabase db = new OfferDatabase(context).open();
        try {
            db.update("tbl_offer", new String[]{"use_date"},
                    new String[]{Long.toString(System.currentTimeMillis() - (long) (days * DAY))}, "offer_id=?", new String[]{offerId});
        } finally {
            db.close();
        }
    }

    @Test
    public void addedOffersAreListedByUseDateAndNoneGivesZero() throws Exception {
        // An empty store answers "0", not an empty string.
        assertEquals("0", OfferStore.getOfferIds(context));
        OfferStore.addOffer(context, "b", "3", "http://x/b", "/v/b.mp4", null);
        OfferStore.addOffer(context, "a", "3", "http://x/a", null, "/i/a.png");
        usedDaysAgo("a", 1);
        // Ids are listed oldest use date first, so a, backdated a day, comes before b.
        assertEquals("a,b", OfferStore.getOfferIds(context));
        assertEquals("/v/b.mp4", column("b", "video_file_name"));
        assertEquals("http://x/a", column("a", "url"));
    }

    @Test
    public void updateRewritesTheExistingRowAndInsertsAnUnknownOffer() throws Exception {
        OfferStore.addOffer(context, "o1", "3", "http://x/o1", null, null);
        usedDaysAgo("o1", 2);
        assertEquals(1, OfferStore.updateOffer(context, "o1", "5", "http://x/o1", "/v/o1.mp4", DownloadError.VIDEO_DOWNLOAD));
        assertEquals("/v/o1.mp4", column("o1", "video_file_name"));
        assertEquals("5", column("o1", "expiry_days"));
        // Integer division means less than one day since the update gives 0 whole days.
        assertEquals(0, (System.currentTimeMillis() - Long.parseLong(column("o1", "use_date"))) / DAY); // use date refreshed

        OfferStore.updateOffer(context, "o2", "4", "http://x/o2", "/i/o2.png", null);
        assertEquals("/i/o2.png", column("o2", "image_file_name"));
        assertEquals("o1,o2", OfferStore.getOfferIds(context));
    }

    @Test
    public void cacheLimitDeletesTheOldestOfferEvenWhenTheCurrentCampaignIsStoredTwice() throws Exception {
        AdNetworkInfo info = new AdNetworkInfo("Tellalin", "SDK", "3", "");
        TellalinAdNetwork network = new TellalinAdNetwork();
        network.initNetwork(context, info);
        MraidCampaign current = new MraidCampaign(0);
        current.baseUrl = "http://x/current";
        network.storeAd(new AdConfig("one"), current);
        network.storeAd(new AdConfig("two"), current);
        AdManager.getInstance().adNetworks = Arrays.asList(network);
        PreferenceStore.getInstance().setMaxCachedVideos("1");
        OfferStore.addOffer(context, "old", "3", "http://x/old", null, null);
        OfferStore.addOffer(context, "current", "3", "http://x/current", null, null);
        usedDaysAgo("old", 1);
        AdUtils.deleteExtraCachedCampaigns(context, current, info);
        assertEquals("current", OfferStore.getOfferIds(context));
    }

    @Test
    public void cacheFilesAreNamedAndClearedInsideTheirFolder() throws Exception {
        String folder = CacheFiles.getPvFolder();
        String path = CacheFiles.getCachedFilePath(context, "http://cdn.example.com/media/video", "VIDEO", folder);
        assertEquals(CacheFiles.getOrCreateFolder(context, folder), new java.io.File(path).getParent()); // no extension, no subfolder
        java.io.File file = new java.io.File(path);
        assertTrue(file.createNewFile());
        // Clearing the folder must remove the file just created in it.
        CacheFiles.deleteCacheFiles(context, folder);
        assertFalse(file.exists());
    }

    @Test
    public void cleanTaskDeletesOnlyOffersUsedMoreWholeDaysAgoThanTheirExpiry() throws Exception {
        OfferStore.addOffer(context, "old", "2", "http://x/old", null, null);
        OfferStore.addOffer(context, "edge", "2", "http://x/edge", null, null);
        OfferStore.addOffer(context, "fresh", "2", "http://x/fresh", null, null);
        // 3.1 days is 3 whole days, which is above the expiry of 2, so old is deleted.
        usedDaysAgo("old", 3.1);
        usedDaysAgo("edge", 2.9); // whole days: 2, not above 2
        new ExpiredOfferCleanTask(context).doInBackground();
        // Only old is gone, and the survivors keep oldest-first order.
        assertEquals("edge,fresh", OfferStore.getOfferIds(context));
    }
}
