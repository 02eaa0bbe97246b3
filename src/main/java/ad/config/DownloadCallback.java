/*
 * Tracks the main file download started by CacheAdCallback: it logs progress, drops the stored ad
 * and reports failure when the download fails, and on success reports the elapsed seconds and, for
 * video networks, saves the offer record in the background.
 */
package ad.config;

import ad.model.AdCampaign;
import ad.util.AdUtils;

import app.task.DownloadFileTask;

import logging.Logger;

public class DownloadCallback implements DownloadFileTask.DownloadCallback {
    public final double startTime;
    public final CacheAdCallback cacheCallback;
    public final AdCampaign campaign;

    public DownloadCallback(CacheAdCallback cacheCallback, AdCampaign campaign) {
        this.cacheCallback = cacheCallback;
        this.campaign = campaign;
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onProgress(double progress) {
        // Progress is a fraction; 0.456 logs as 45%.
        Logger.logInfo("offerId: " + campaign.getBannerUrl() + " file download progress: " + (int)(progress * 100) + "%");
    }

    @Override
    public void onFailure(String error) {
        Logger.logInfo("offerId: " + campaign.getBannerUrl() + " file failed to download! error: " + error);

        cacheCallback.adNetwork.removeAd(cacheCallback.config);
        cacheCallback.callback.onFailure(error);
    }

    @Override
    public void onSuccess(String filePath) {
        // Success is reported only while an ad is still stored for the config; after a close or
        // timeout has removed it, nothing is reported, but the file is still saved below.
        if(cacheCallback.adNetwork.adsByConfig.get(cacheCallback.config)!=null) {
            Logger.logInfo("offerId: " + campaign.getBannerUrl() + " file downloaded at: " + filePath);
            // Milliseconds since construction divided by 1000, e.g. 2500 ms gives 2.5.
            cacheCallback.callback.onSuccess((System.currentTimeMillis() - startTime) / 1000);
        }
        if (cacheCallback.adNetwork.networkInfo.isVideoType()) AdUtils.runInBackground(new SaveDownloadedFileTask(this, filePath));
    }
}
