/*
 * Runs in the background after a video download completes: it first deletes extra cached campaigns
 * for the network, then records the offer with its banner url as id, the video cache TTL, the base
 * url and the local file path.
 */
package ad.config;

import ad.util.AdUtils;
import ad.util.OfferStore;

import app.model.PreferenceStore;

import logging.Logger;
import ad.constants.DownloadError;

public class SaveDownloadedFileTask implements Runnable {
    public final String filePath;
    public final DownloadCallback downloadCallback;

    public SaveDownloadedFileTask(DownloadCallback downloadCallback, String filePath) {
        this.downloadCallback = downloadCallback;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        AdUtils.deleteExtraCachedCampaigns(downloadCallback.cacheCallback.adNetwork.context, downloadCallback.campaign, downloadCallback.cacheCallback.adNetwork.networkInfo);
        // Only failures while recording the offer are caught and logged; the cleanup before it
        // runs outside the try.
        try {
            OfferStore.updateOffer(downloadCallback.cacheCallback.adNetwork.context, downloadCallback.campaign.getBannerUrl(),
                    Integer.toString(PreferenceStore.getInstance().getVideoCacheTtl()), downloadCallback.campaign.getBaseUrl(),
                    filePath, DownloadError.VIDEO_DOWNLOAD);
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }
}
