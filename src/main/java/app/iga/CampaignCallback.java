/*
 * Handles the ad request result for one IGA asset slot. A failure records the message on the asset
 * and passes it straight to callback. A success copies campaign fields onto the asset and
 * downloads the banner, plus an icon when the campaign has a clickUrl. The download callbacks then
 * report through the same callback once the needed files are in.
 */
package app.iga;

import android.content.Context;

import com.tellalin.sdk.AdConfig;

import ad.model.AdCampaign;
import ad.util.AdUtils;
import ad.util.CacheFiles;

import app.shake.ValueCallback;
import app.task.AdRequestTask;

import logging.Logger;

public class CampaignCallback implements AdRequestTask.AdResultListener {
    public final IgaAsset asset;
    public final AdConfig config;
    public final Context context;
    public final ValueCallback<String> callback;
    public final IgaManager manager;


    public CampaignCallback(IgaManager manager, IgaAsset asset, AdConfig config, Context context, ValueCallback<String> callback) {
        this.manager = manager;
        this.asset = asset;
        this.config = config;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onFailure(String errorMessage) {
        Logger.info("failed to receive campaign for " + config.sWidth + "x" + config.sHeight + ": " + errorMessage);
        asset.errorMessage = errorMessage;
        callback.onResult(errorMessage);
    }

    @Override
    public void onSuccess(AdCampaign adCampaign) {
        asset.offerId = adCampaign.getBannerUrl();
        asset.fuClickUrl = adCampaign.description;
        asset.callToActionUrl = adCampaign.callToAction;
        asset.iconUrl = adCampaign.iconUrl;
        // Both file names end with what getFileExtension returns for adId, so a 512x256 request
        // stores files whose names start 512x256 and icon512x256.
        String assetName = CacheFiles.getFileExtension(adCampaign.adId);
        String iconAssetName = "icon" + config.sWidth + "x" + config.sHeight + assetName;
        // icon (optional)
        if (AdUtils.isValidString(adCampaign.clickUrl)) {
            // The icon comes from clickUrl; IconCallback reports only if the banner path is
            // already set.
            manager.downloadAsset(context, adCampaign.clickUrl, iconAssetName, CacheFiles.getIgaFolder(), new IconCallback(this));
        }

        // banner (required)
        assetName = config.sWidth + "x" + config.sHeight + assetName;
        // The banner comes from adId; whichever of the two downloads ends second makes the report.
        manager.downloadAsset(context, adCampaign.adId, assetName, CacheFiles.getIgaFolder(), new CampaignImageCallback(this, adCampaign));
    }
}
