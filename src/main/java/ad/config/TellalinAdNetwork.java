/*
 * Implements an ad network that fetches campaigns through AdRequestTask, keeps them per ad config
 * in adsByConfig, caches their files and shows them either in an AR view or in the ad activity.
 * initNetwork must run first, as most methods read context and networkInfo. Caching and showing
 * both go through checkAdAvailability, which reuses an unexpired stored campaign or requests a new
 * one, loads the MRAID script into AdAssetLoader.gestureData while it is still missing, and stores
 * the campaign before reporting it. Closing, caching timeouts, expiry and failed downloads each
 * remove the config's entry.
 */
package ad.config;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.ar.viewer.TellalinARDirector;

import ad.analytics.AdManager;
import ad.html.AdAssetLoader;
import ad.model.AdCampaign;
import ad.util.AdUtils;
import ad.util.CacheFiles;
import ad.util.OfferStore;
import ad.util.Validator;
import ad.view.ArAdLayout;

import app.banner.BannerUnit;
import app.model.PreferenceStore;
import app.shake.ResultCallback;
import app.shake.ShowCallback;
import app.task.AdRequestTask;
import app.task.HtmlTask;

import logging.Logger;
import constants.ErrorCode;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class TellalinAdNetwork implements AdNetwork
{
    /**
     * Both stay null until initNetwork sets them.
     */
    public Context context = null;
    public AdNetworkInfo networkInfo = null;
    /**
     * Keys are the ad configs as their equals and hashCode define them; one campaign may sit under
     * several configs. Concurrent, as the expired-offer purge reads it in the background.
     */
    public Map<AdConfig, AdCampaign> adsByConfig = new ConcurrentHashMap<>();
    /**
     * The last MRAID load started by notifyFetchResult, kept so that no second load starts while
     * one is pending or running.
     */
    public HtmlTask mraidTask;

    @Override
    public void adClosed(final AdConfig config)
    {
        removeAd(config);
    }

    /**
     * Shared by close, caching timeout, expiry and download failure; removing a config that is not
     * stored changes nothing.
     */
    public final void removeAd(final AdConfig config)
    {
        adsByConfig.remove(config);
    }

    @Override
    public void cacheAd(final AdConfig adConfig, final ResultCallback<Double, String> callback)
    {
        Logger.logInfo("attempting to cache ad with ad-network: " + networkInfo.getName());

        // CacheAdCallback takes over once the campaign is stored and decides whether a file must
        // be downloaded before success is reported.
        checkAdAvailability(adConfig, new CacheAdCallback(this, adConfig, callback));
    }

    @Override
    public void destroyBannerAd(final AdConfig config)
    {

    }

    @Override
    public AdNetworkInfo getAdNetworkInfo()
    {
        return networkInfo;
    }

    @Override
    public double getAdVC(final AdConfig adConfig)
    {
        final AdCampaign campaign = getAd(adConfig);
        // Returns 0 when no campaign is stored for the config.
        return campaign != null ? campaign.getVolume() : 0;
    }

    @Override
    public void initNetwork(final Context context, final AdNetworkInfo info)
    {
        this.context = context;
        this.networkInfo = info;

        Logger.logInfo("network created: " + info.getName());
    }

    @Override
    public boolean isAdCached(final AdConfig adConfig)
    {
        // Availability is read before the expiry check, but an expired campaign returns false and
        // is removed together with its files.
        boolean isAvailable = adsByConfig.get(adConfig) != null;
        AdCampaign adCampaign  = getAd(adConfig);
        Logger.logInfo("Ad is available : "+isAvailable+ " for "+adConfig.toStringForLog());
        // E.g. an expiry of 3,600,000 ms and a use date T make the campaign expire once the clock
        // passes T plus one hour.
        if (adCampaign != null && adCampaign.getExpiryMillis() > 0) {
            // A campaign expires once now passes its use date plus its expiry time; an expiry
            // time of zero or less never expires.
            if (System.currentTimeMillis() > adCampaign.getExpiryMillis()+ OfferStore.getUseDate(context, adCampaign)){
                Logger.logWarning("Offer expired, fetch new offer");
                AdUtils.deleteVideoOffer(context, adCampaign, adCampaign.getBannerUrl(), networkInfo);
                removeAd(adConfig);
                return false;
            }
        }
        return isAvailable;
    }

    @Override
    public boolean isInitialised()
    {
        return true;
    }

    @Override
    public boolean isTellalinNetwork()
    {
        // True only for networks whose format code is a video one (1, 3 or 5).
        return networkInfo.isVideoType();
    }

    @Override
    public void loadBannerAd(final AdConfig adConfig, BannerUnit unit, final ResultCallback<AdCampaign, String> callback)
    {
        // The MRAID script is fetched first when it is not yet loaded; the ad is fetched whether
        // that load succeeds or fails, and the fetched campaign is not stored here.
        if (!Validator.isUsable(AdAssetLoader.gestureData))
        {
            new HtmlTask(context.getApplicationContext(), PreferenceStore.getInstance().getMraidAndroidPath(), new HtmlTask.HtmlResultListener()
            {
                @Override
                public void onFailure(final String error)
                {
                    TellalinAdNetwork.this.fetchAd(adConfig, callback);
                }

                @Override
                public void onSuccess(final String result)
                {
                    AdAssetLoader.gestureData = result;
                    TellalinAdNetwork.this.fetchAd(adConfig, callback);
                }
            }).runParallel();
        } else
        {
            TellalinAdNetwork.this.fetchAd(adConfig, callback);
        }
    }

    @Override
    public void notifyCachingTimeout(final AdConfig adConfig)
    {
        Logger.logInfo("caching timeout on ad-network: " + networkInfo.getName() + ", for " + adConfig.toStringForLog() + "!");
        Logger.logInfo("performing cleanup...");
        removeAd(adConfig);
    }

    @Override
    public void notifyDataConsentChanged(final TellalinAds.ConsentInfo consentInfo)
    {

    }

    @Override
    public void onBackPressed()
    {

    }

    @Override
    public void showAd(final AdConfig adConfig, final ShowCallback<String> callback)
    {
        Logger.logInfo("attempting to show ad with ad-network: " + networkInfo.getName());

        checkAdAvailability(adConfig, new ResultCallback<AdCampaign, String>()
        {
            @Override
            public void onFailure(final String error)
            {
                callback.onFailed(error);
            }

            @Override
            public void onSuccess(final AdCampaign campaign)
            {
                Logger.logInfo("an ad is available, attempting to display it...");

                // Reads the stored campaign again rather than the one passed in, so a config
                // removed meanwhile fails with no-campaign.
                final AdCampaign adCampaign = adsByConfig.get(adConfig);
                if (adCampaign == null)
                {
                    callback.onFailed(ErrorCode.ERROR_NO_CAMPAIGN.getMessage());
                    return;
                }

                // Copies the format flags from the stored config equal to the requested one into the
                // requested config.
                for (Iterator<AdConfig> iterator = adsByConfig.keySet().iterator(); iterator.hasNext(); )
                {
                    AdConfig config = iterator.next();
                    if(config.equals(adConfig))
                    {
                        adConfig.adFormat = config.adFormat;
                        adConfig.isRewarded = config.isRewarded;
                        adConfig.responseFormat = config.responseFormat;
                    }
                }
                // The displayed config now carries the stored flags, and it goes with the campaign
                // into the ad activity or the AR layout.
                TellalinAdNetwork.this.displayAd(adCampaign, adConfig);
            }
        });
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, ResultCallback<AdCampaign, String> callback) {
        // The caller's callback gets the campaign directly once it is stored, with no file
        // download step.
        checkAdAvailability(adConfig, callback);
    }

    @Override
    public boolean supportsAdConfig(final AdConfig adConfig)
    {
        // Priority doubles as a native marker: a native config needs priority equal to the native
        // value, and any other config needs a network whose priority is not that value. The
        // supportsFormat call repeats the same native test.
        if (adConfig.adFormat == AdFormat.NATIVE)
            return adConfig.adFormat.getValue() == networkInfo.getPriority() && networkInfo.supportsFormat(adConfig);
        else
            return  networkInfo.getPriority() != AdFormat.NATIVE.getValue();
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean checkCachedFile) {
        // The checks run in order: no stored campaign fails; a usable headline on a non-AR
        // campaign, or allowed retry, passes; with checkCachedFile false it passes; otherwise the
        // downloaded file must exist and be readable.
        if (!adsByConfig.containsKey(adConfig)) {
            return false;
        }
        AdCampaign adCampaign = adsByConfig.get(adConfig);
        // get can still return null if the entry is removed after containsKey.
        if(adCampaign == null) return false;

        String headline = adCampaign.getHeadline(context);
        if(AdUtils.isValidString(headline) && !"ar".equals(adCampaign.getCreativeType())){
            return true;
        }
        if(adCampaign.isRetryAllowed()){
            return true;
        }
        if (!checkCachedFile){
            return true;
        }

        String fileName = CacheFiles.buildFileName(adCampaign.getBaseUrl(), networkInfo.getName());
        String prefix = "ar".equals(adCampaign.getCreativeType())?
                CacheFiles.getArFolder():CacheFiles.getPvFolder();
        // Same folder and file name that CacheAdCallback uses when it starts the download.
        String filePath = CacheFiles.getOrCreateFolder(context, prefix)+"/"+fileName;

        File file = new File(filePath);
        if(file.exists() && file.isFile() && file.canRead()){
            return true;
        }
        return false;
    }

    public final void checkAdAvailability(final AdConfig adConfig, final ResultCallback<AdCampaign, String> callback)
    {
        Logger.logInfo("checking ad-availability with ad-network: " + networkInfo.getName());
        // These asset loads start on every availability check, before the fetch.
        AdAssetLoader.fetchOmJs(context);
        AdAssetLoader.fetchImaHtml(context);
        AdAssetLoader.fetchVpaidHtml(context);
        fetchAd(adConfig, new ResultCallback<AdCampaign, String>()
        {
            @Override
            public void onFailure(final String error)
            {
                // While the MRAID script is still missing, the result goes through
                // notifyFetchResult, which loads it first; even a failure is reported only after
                // that load ends.
                if (!Validator.isUsable(AdAssetLoader.gestureData))
                    notifyFetchResult(adConfig, callback, null, false, error);
                else
                    callback.onFailure(error);
            }

            @Override
            public void onSuccess(final AdCampaign campaign)
            {
                if (!Validator.isUsable(AdAssetLoader.gestureData))
                    notifyFetchResult(adConfig, callback, campaign, true, "");
                else
                {
                    // Stored before success is reported, so CacheAdCallback and the show path find
                    // it in adsByConfig.
                    storeAd(adConfig, campaign);
                    callback.onSuccess(campaign);
                }
            }
        });
    }

    public final void displayAd(AdCampaign adCampaign, AdConfig adConfig)
    {
        Logger.logInfo("attempting to display ad, offerId: " + adCampaign.getBannerUrl());

        try
        {
            // AR creatives need API 24; when the AR director does not show the ad, or the API is
            // lower, the failure goes to AdManager rather than to an exception.
            if ("ar".equals(adCampaign.getCreativeType()))
            {
                String adMarkup = adCampaign.buildAdMarkup(context, networkInfo.getName());
                ArAdLayout arAdLayout = new ArAdLayout(context, adConfig, adCampaign, networkInfo);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    if (TellalinARDirector.getInstance().showCurrentAd(context, arAdLayout, adMarkup))
                    {
                        return;
                    }
                    AdManager.getInstance().onAdFailedToShow(adConfig, "error showing ar ad: " + adConfig.toStringForLog(), getAdNetworkInfo());
                } else
                {
                    AdManager.getInstance().onAdFailedToShow(adConfig, "android api level 24+ is required for AR: " + adConfig.toStringForLog(), getAdNetworkInfo());
                }
            } else
            {
                Intent intent = new Intent(context, TellalinAdActivity.class);
                intent.putExtra("AD_CAMPAIGN", adCampaign);
                intent.putExtra("AD_CONFIG", adConfig);
                intent.putExtra("AD_NETWORK_INFO", networkInfo);
                // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that
                // is not an activity; the other two flags bring an existing ad activity to the top
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                context.startActivity(intent);
            }
        } catch (Throwable e)
        {
            AdManager.getInstance().onAdFailedToShow(adConfig, "error showing ad: " + adConfig.toStringForLog() + ", message: " + e.getMessage(), getAdNetworkInfo());
            Logger.logThrowable(e);
        }
    }

    public final void fetchAd(final AdConfig adConfig, final ResultCallback<AdCampaign, String> callback)
    {
        Logger.logInfo("fetching ad for slot: " + adConfig.toStringForLog());

        AdCampaign campaign = getAd(adConfig);
        if (campaign != null)
        {
            Logger.logInfo("an active ad-campaign already available!");
            // A cached campaign is reused if it has no expiry time or has not yet expired; otherwise
            // its files are deleted and a new request goes out.
            if (campaign.getExpiryMillis() <= 0) {
                callback.onSuccess(campaign);
                return;
            } else if (System.currentTimeMillis() <= campaign.getExpiryMillis() + OfferStore.getUseDate(context, campaign)) {
                callback.onSuccess(campaign);
                return;
            }
            Logger.logWarning("Offer expired, fetch new offer");
            AdUtils.deleteVideoOffer(context, campaign, campaign.getBannerUrl(), networkInfo);
            removeAd(adConfig);
        }

        // Both outcomes report to the caller first, then start the background purge of expired
        // offers and, for video networks, update the stored expiry days.
        final AdRequestTask.AdResultListener listener = new AdRequestTask.AdResultListener()
        {
            @Override
            public void onFailure(final String error)
            {

                callback.onFailure(error);
                removeExpiredOffers();
                if(networkInfo.isVideoType()) OfferStore.updateExpiryDays(context);
            }

            @Override
            public void onSuccess(final AdCampaign response)
            {
                callback.onSuccess(response);
                removeExpiredOffers() ;
                if(networkInfo.isVideoType()) OfferStore.updateExpiryDays(context);
            }
        };
        final AdRequestTask adTask = new AdRequestTask(context, this, adConfig, listener);
        adTask.runParallel();
    }

    public final void removeExpiredOffers() {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // Offers whose files were deleted are collected and removed from cachedAdIds after
                // the loop, so the collection is not changed while it is being iterated.
                List<String> removables = new ArrayList<>();
                if(AdManager.cachedAdIds.size() > 0) {
                    for(String item : AdManager.cachedAdIds) {
                        Logger.log("Removing expired offer :" + item);
                        AdCampaign campaign = null;
                        boolean foundAdCampaign = false;
                        // Finds the stored campaign whose banner url equals the offer id; when
                        // none matches, the offer is deleted with a null campaign.
                        for(Iterator<AdCampaign> iterator = adsByConfig.values().iterator(); iterator.hasNext(); ) {
                            campaign = iterator.next();
                            if(campaign.getBannerUrl().equals(item)) {
                                foundAdCampaign = true;
                                break;
                            }
                        }
                        if(foundAdCampaign) {
                            // An offer leaves the list only when deleteVideoOffer returns true, so
                            // a failed delete is tried again on the next purge.
                            if(AdUtils.deleteVideoOffer(context, campaign, item, networkInfo)) {
                                removables.add(item);
                            }
                        } else {
                            if(AdUtils.deleteVideoOffer(context, null, item, networkInfo)) {
                                removables.add(item);
                            }
                        }
                    }
                    AdManager.cachedAdIds.removeAll(removables);
                }
            }
        };
        AdUtils.runInBackground(run);
    }


    /*
       true when more than one stored campaign uses the given base url
    */
    public boolean isDuplicateCampaign(final String baseUrl)
    {
        // Comparison ignores case; e.g. the same campaign stored under two configs counts 2 and
        // gives true, while a single entry gives false.
        int count = 0;
        for (AdCampaign adCampaign : adsByConfig.values())
        {
            if(AdUtils.isValidString(adCampaign.getBaseUrl()) && adCampaign.getBaseUrl().equalsIgnoreCase(baseUrl)) {
                count += 1;
            }
        }
        if(count > 1)
            return true;
        return false;
    }

    public AdCampaign getAd(final AdConfig config)
    {
        // Returns null when no campaign is stored for the config.
        return adsByConfig.containsKey(config) ? adsByConfig.get(config) : null;
    }

    public final void finishFetch(final boolean fetched, final AdConfig config, final AdCampaign campaign, final ResultCallback<AdCampaign, String> callback, final String error)
    {
        // A fetched campaign is stored before success is reported.
        if (fetched)
        {
            storeAd(config, campaign);
            callback.onSuccess(campaign);
        } else
        {
            callback.onFailure(error);
        }
    }

    public final void notifyFetchResult(final AdConfig config, final ResultCallback<AdCampaign, String> callback, final AdCampaign campaign, final boolean fetched, final String error)
    {
        // When an MRAID load is already pending or running, no second one starts and the fetch
        // result is delivered at once.
        if (mraidTask != null && (mraidTask.getStatus() == AsyncTask.Status.RUNNING || mraidTask.getStatus() == AsyncTask.Status.PENDING))
        {
            Logger.logInfo("Cancel MRAID Task : Already Running");
            finishFetch(fetched, config, campaign, callback, error);
            return;
        }
        // The fetch result is delivered after the load ends either way, with the original fetch
        // error rather than the MRAID error; only a successful load sets gestureData.
        mraidTask = new HtmlTask(context.getApplicationContext(), PreferenceStore.getInstance().getMraidAndroidPath(), new HtmlTask.HtmlResultListener()
        {
            @Override
            public void onFailure(final String mraidError)
            {
                finishFetch(fetched, config, campaign, callback, error);
            }

            @Override
            public void onSuccess(final String result)
            {
                AdAssetLoader.gestureData = result;
                finishFetch(fetched, config, campaign, callback, error);
            }
        });
        mraidTask.runParallel();
    }

    public final void storeAd(final AdConfig config, final AdCampaign campaign)
    {
        // Replaces any campaign already stored under an equal config.
        adsByConfig.put(config, campaign);
    }

}
