/*
 * Continues ad caching once the fetch has stored a campaign for the config: it reads that campaign
 * back from the network's map, starts background downloads of missing template files for creatives
 * at slots 1 and 2, and then either reports success at once or loads the one asset the ad needs.
 * Native ads load their icon through BitmapLoadCallback, and other ads download the file at the
 * base url through DownloadCallback, which reports elapsed seconds. A value of 0 means nothing had
 * to be waited for. Any exception while starting becomes a failure.
 */
package ad.config;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;

import ad.model.AdCampaign;
import ad.model.AdCreative;
import ad.model.NativeCampaign;
import ad.util.CacheFiles;
import ad.util.CardProcessor;
import ad.util.Validator;

import app.shake.ResultCallback;
import app.task.DownloadFileTask;
import app.task.ImageTask;

import logging.Logger;
import constants.ErrorCode;

public class CacheAdCallback implements ResultCallback<AdCampaign, String> {

    public final TellalinAdNetwork adNetwork;
    public final AdConfig config;
    /**
     * Receives the final outcome, a Double on success.
     */
    public final ResultCallback callback;

    public CacheAdCallback(TellalinAdNetwork adNetwork, AdConfig config, ResultCallback<Double, String> callback) {
        this.adNetwork = adNetwork;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void onFailure(String error) {
        callback.onFailure(error);
    }

    @Override
    public void onSuccess(AdCampaign responseCampaign) {
        try {
            // Uses the campaign stored under this config rather than the argument, so a config
            // removed meanwhile, by close or timeout, ends in a no-campaign failure.
            AdCampaign adCampaign = adNetwork.adsByConfig.get(config);
            if (adCampaign == null) {
                callback.onFailure(ErrorCode.ERROR_NO_CAMPAIGN.getMessage());
                return;
            }
            // End-card campaigns are played through IMA, so no file is cached for them.
            if(adCampaign.isEndCardEnabled()) {
                Logger.logInfo("offerId: " + adCampaign.getBannerUrl() + " will play via IMA");
                callback.onSuccess(0d);
                return;
            }
            // Download the creatives at slots 1 and 2 when they are not cached yet
            if(CardProcessor.hasCardAt(adCampaign, 1)){
                AdCreative endCard = adCampaign.getAssetAt(1);
                if(1 == endCard.getType()) {
                    String fileName = CacheFiles.buildFileName(endCard.getTemplate(), adNetwork.networkInfo.getName());
                    if(!CacheFiles.isFileCached(adNetwork.context, endCard.getTemplate(), adNetwork.networkInfo.getName(), CacheFiles.getPiFolder())){
                        // No callback is given: these downloads run alongside, and their outcome
                        // does not change the reported result.
                        DownloadFileTask task = new DownloadFileTask(adNetwork.context, endCard.getTemplate(), fileName, CacheFiles.getPiFolder(), null);
                        task.runParallel();
                    }
                }
            }
            if(CardProcessor.hasCardAt(adCampaign, 2)){
                AdCreative endCard = adCampaign.getAssetAt(2);
                if(1 == endCard.getType()) {
                    String fileName = CacheFiles.buildFileName(endCard.getTemplate(), adNetwork.networkInfo.getName());
                    if(!CacheFiles.isFileCached(adNetwork.context, endCard.getTemplate(), adNetwork.networkInfo.getName(), CacheFiles.getPiFolder())){
                        DownloadFileTask task = new DownloadFileTask(adNetwork.context, endCard.getTemplate(), fileName, CacheFiles.getPiFolder(), null);
                        task.runParallel();
                    }
                }
            }
            String fileName = CacheFiles.buildFileName(adCampaign.getBaseUrl(), adNetwork.networkInfo.getName());
            // AR creatives go to the AR folder and all others to the pv folder;
            // verifyCampaignForAdConfig builds the same path to look for the file.
            String prefix = "ar".equals(adCampaign.getCreativeType())?CacheFiles.getArFolder():CacheFiles.getPvFolder();

            // Passing true makes the check look for the downloaded file, unless the campaign has a
            // usable non-AR headline or allows retry, which count as ready without it.
            if (adNetwork.verifyCampaignForAdConfig(config, true)) {
                Logger.logInfo("offerId: " + adCampaign.getBannerUrl() + " file is already available at: " + fileName);
                callback.onSuccess(0d);
                return;
            }

            if(config.adFormat == AdFormat.NATIVE){
                // Native campaigns cache only their icon image, and they report success even
                // when there is none.
                if(((NativeCampaign)adCampaign).iconImage != null
                        && Validator.isUsable(((NativeCampaign)adCampaign).iconImage.url)) {
                    ImageTask imageTask = new ImageTask(adNetwork.context.getApplicationContext(),
                            ((NativeCampaign)adCampaign).iconImage.url, new BitmapLoadCallback(this, adCampaign));
                    imageTask.runSerial();
                } else {
                    callback.onSuccess(0d);
                }
                return;

            } else {
                DownloadFileTask task = new DownloadFileTask(adNetwork.context, adCampaign.getBaseUrl(), fileName,
                        prefix, new DownloadCallback(this, adCampaign));
                task.runParallel();
            }
        } catch (Exception e) {
            Logger.logWarning("failed to start download: ", e);
            callback.onFailure("error starting download!");
        }
    }
}
