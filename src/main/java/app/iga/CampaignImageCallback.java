package app.iga;

import ad.model.AdCampaign;

import ad.util.AdUtils;

import app.shake.ResultCallback;

/**
 * Helper for handling image data callbacks
 */
public class CampaignImageCallback implements ResultCallback<String, String> {
    public final CampaignCallback campaignCallback;
    public final AdCampaign campaign;

    public CampaignImageCallback(CampaignCallback campaignCallback, AdCampaign campaign) {
        this.campaignCallback = campaignCallback;
        this.campaign = campaign;
    }

    @Override
    public void onSuccess(String campaignImagePath) {
        campaignCallback.asset.path = campaignImagePath;
        // consider it loaded if icon is not required or if icon is loaded
        if (!AdUtils.isValidString(campaign.clickUrl) ||
                (AdUtils.isValidString(campaign.clickUrl) && AdUtils.isValidString(campaignCallback.asset.iconPath))) {
            campaignCallback.callback.onResult(campaignImagePath); // call the original callback
        }
    }

    @Override
    public void onFailure(String error) {
        campaignCallback.asset.errorMessage = error;
        campaignCallback.callback.onResult(error);
    }
}
