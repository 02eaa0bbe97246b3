/*
 * Receives the result of loading a native campaign's icon: on success it stores the bitmap as the
 * icon drawable, and on either outcome it reports success with 0 to the caching callback, logging
 * the error on failure.
 */
package ad.config;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import ad.model.AdCampaign;
import ad.model.NativeCampaign;

import app.task.ImageTask;

import logging.Logger;

public class BitmapLoadCallback implements ImageTask.BitmapResultListener {
    public final CacheAdCallback cacheCallback;
    public final AdCampaign campaign;

    public BitmapLoadCallback(CacheAdCallback cacheCallback, AdCampaign campaign) {
        this.cacheCallback = cacheCallback;
        this.campaign = campaign;
    }

    @Override
    public void onSuccess(Bitmap result) {
        BitmapDrawable drawable = new BitmapDrawable(result);
        ((NativeCampaign) campaign).iconImage.drawable = drawable;
        cacheCallback.callback.onSuccess(0d);
    }

    @Override
    public void onFailure(String error) {
        cacheCallback.callback.onSuccess(0d);
        Logger.logWarning(error);
    }
}
