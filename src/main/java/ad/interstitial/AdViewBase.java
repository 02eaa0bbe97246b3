/*
 * Holds the context, campaign, config, tracker and shared view config that subclasses use, and
 * decides whether the feedback icon appears. The constructor reads the view config from the
 * AdManager singleton once and creates an ActionHandler for the context. Subclasses supply the JS
 * interface through createJsInterface. shouldShowFeedbackIcon reads the stored user data and
 * feedback mode from PreferenceStore on each call.
 */
package ad.interstitial;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.models.TellalinAdViewConfig;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.model.AdCampaign;
import app.actions.ActionHandler;
import app.model.PreferenceStore;
import app.shake.PermissionCallback;
import logging.Logger;

public abstract class AdViewBase {

    public Context context;
    public ActionHandler actionHandler;
    public AdCampaign adModel;
    public AdConfig config;
    public AdNetworkInfo tracker;
    public TellalinAdViewConfig viewConfig;
    public PermissionCallback callback;
  
    public AdViewBase(Context c, AdCampaign model, AdNetworkInfo tracker, AdConfig config){
        this.context = c;
        this.adModel = model;
        this.tracker = tracker;
        this.config = config;
        // viewConfig keeps the reference returned at construction, while shouldShowFeedbackIcon
        // asks the manager again instead of reading this field.
        this.viewConfig = AdManager.getInstance().getAdViewConfig();
        actionHandler = new ActionHandler(context);
    }

    public PermissionCallback getCallback() {
        return callback;
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public AdCampaign getAdModel() {
        return adModel;
    }

    public AdConfig getConfig() {
        return config;
    }

    public AdNetworkInfo getTracker() {
        return tracker;
    }

    public abstract Listener createJsInterface();

   public interface Listener
    {

       
    }

    
    /**
     * Returns false when the stored user data is empty. Otherwise mode 0 defers to the manager's
     * view config, 1 forces the icon on, and any other value hides it.
     */
    public boolean shouldShowFeedbackIcon() {

        if(PreferenceStore.getInstance().getUserData().length() == 0){
            Logger.info("Unable to get advertisingId,will not show submitFeedback icon");
            return false;
        }

        switch (PreferenceStore.getInstance().getCollectFeedback()) {
            case 0:
                return AdManager.getInstance().getAdViewConfig().getShouldCollectFeedback();
            case 1:
                return true;
            default:
                return false;
        }
    }
    
}
