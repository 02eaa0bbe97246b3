package app.iga;

import ad.util.AdUtils;

import app.shake.ResultCallback;

/**
 * Helper for handling icon image callback (optional)
 */
public class IconCallback implements ResultCallback<String, String> {
    public final CampaignCallback campaign;

    public IconCallback(CampaignCallback campaign) {
        this.campaign = campaign;
    }

    @Override
    public void onSuccess(String campaignImagePath) {
        campaign.asset.iconPath = campaignImagePath;
        // consider it loaded if banner is loaded (ignore icon failure, if any)
        if (AdUtils.isValidString(campaign.asset.path)) {
            campaign.callback.onResult(campaignImagePath); // call the original callback
        }
    }

    @Override
    public void onFailure(String error) {

    }
}
