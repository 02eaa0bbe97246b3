package app.iga;

import ad.util.AdUtils;

import app.shake.ResultCallback;

/**
 * Helper for handling icon image callback (optional)
 */
public class IconCallback implements ResultCallback<String, String> {
    public final CampaignCallback campaignCallback;

    public IconCallback(CampaignCallback campaignCallback) {
        this.campaignCallback = campaignCallback;
    }

    @Override
    public void onSuccess(String iconImagePath) {
        campaignCallback.asset.iconPath = iconImagePath;
        // consider it loaded if banner is loaded (ignore icon failure, if any)
        if (AdUtils.isValidString(campaignCallback.asset.path)) {
            campaignCallback.callback.onResult(iconImagePath); // call the original callback
        }
    }

    @Override
    public void onFailure(String error) {

    }
}
