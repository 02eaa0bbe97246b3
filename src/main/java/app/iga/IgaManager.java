/*
 * Fetches in-game ad assets for four fixed slots. start clears every slot, walks the network list
 * to the first network that is initialised and supports the config, and requests a campaign for
 * each slot at that slot's size and type. Each slot's request chain ends in a callback that counts
 * it in completedAssets. Once that count reaches the number of slots, reportAssets hands AdManager
 * a JSON summary, or a failure when no slot has a downloaded banner. sendTracker later fires one
 * slot's tracker.
 */
package app.iga;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;

import ad.analytics.AdManager;
import ad.util.AdUtils;

import app.session.SessionManager;
import app.shake.ResultCallback;
import app.shake.ValueCallback;
import app.task.AdRequestTask;
import app.task.DownloadFileTask;
import app.task.SendTrackerTask;

import logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages retrieval, download of IGA assets
 */
public class IgaManager {
    /**
     * Keyed by slot type; its size is the number of completed slots reportAssets waits for.
     */
    public Map<String, IgaAsset> adTypes = null;
    /**
     * Raised once per slot report and set back to zero by resetAssets.
     */
    public int completedAssets = 0;

    public IgaManager() {
        // initialize map
        adTypes = new HashMap<String, IgaAsset>();
        adTypes.put("FU", IgaAsset.create("FU", 1, 1, 1));
        adTypes.put("BANNER", IgaAsset.create("BANNER", 512, 256, 2));
        adTypes.put("HOARDING", IgaAsset.create("HOARDING", 512, 512, 2));
        adTypes.put("COLLECTIBLE", IgaAsset.create("COLLECTIBLE", 64, 64, 2));
    }

    /**
     * A slot counts as ready once its banner path is set; the icon plays no part.
     */
    public final int countReadyAssets() {
        int count = 0;
        for (String sKey : adTypes.keySet()) {
            IgaAsset asset = adTypes.get(sKey);
            if (asset == null) {
                continue;
            }
            if (AdUtils.isValidString(asset.path)) {
                count++;
            }
        }
        return count;
    }

    /**
     * sends the tracker of an asset for the given impression type
     *
     * @param context
     * @param impressionType
     */
    public void sendTracker(Context context, int impressionType, String interactionType) {
        // interactionType must be a slot key such as BANNER, or nothing is sent. impressionType 1
        // sends callToActionUrl and any other value sends iconUrl. The slot's offerId serves as
        // the tracker's cache name and is recorded in the session.
        IgaAsset asset = adTypes.get(interactionType);
        if (asset == null) {
            return;
        }
        String url = impressionType == 1 ? asset.callToActionUrl : asset.iconUrl;
        SendTrackerTask sendTrackerTask = new SendTrackerTask(context, url, asset.offerId);
        sendTrackerTask.runSerial();
        SessionManager.updateIgaData(context, asset.offerId);
    }

    /**
     * downloads image from a particular ad-network
     *
     * @param context
     * @param urlString
     */
    public final void downloadAsset(final Context context, final String urlString, final String fileName, final String folder, final ResultCallback<String, String> listener) {
        // The download runs in parallel and its result goes to listener on the download task's
        // callback; on failure a null listener is tolerated.
        DownloadFileTask downloadCampaignTask = new DownloadFileTask(context, urlString, fileName, folder, new DownloadFileTask.DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                Logger.info("successfully downloaded asset: " + filePath);
                listener.onSuccess(filePath);
            }

            @Override
            public void onProgress(final double percentage) {
            }

            @Override
            public void onFailure(String error) {
                Logger.info("failed to download asset " + urlString + ", error: " + error);
                if (listener == null) {
                    return;
                }
                listener.onFailure(error);
            }

        });
        downloadCampaignTask.runParallel();
    }


    /**
     * Slots are reset before any request, so paths and counts from an earlier run cannot count
     * toward this one.
     */
    public void start(Context context, List<AdNetwork> adNetworks, String appKey) {
        resetAssets();
        AdConfig config = new AdConfig(appKey);
        tryAdNetworks(config, adNetworks.listIterator(), context);
    }

    public final void requestCampaign(final Context context, final IgaAsset asset, final AdNetwork network, final AdConfig config) {
        requestCampaignWithCallback(context, asset, network, config, new ValueCallback<String>() {
            @Override
            public void onResult(String campaignPath) {
                // Reached when the slot failed or its files are in, so each slot adds one.
                completedAssets += 1;
                reportAssets(config);
            }
        });
    }

    public final void requestCampaignWithCallback(final Context context, final IgaAsset asset, final AdNetwork network, final AdConfig config, final ValueCallback<String> callback) {
        AdRequestTask adRequest = new AdRequestTask(context, network, config, new CampaignCallback(this, asset, config, context, callback));
        adRequest.runParallel();
    }

    public final void reportAssets(AdConfig config) {
        int totalAssets = adTypes.size();
        int readyAssets = countReadyAssets();
        // With four slots, the first three reports return here; the fourth goes on.
        if (completedAssets < totalAssets) {
            return;
        }
        Logger.info("all IGA assets are ready!");
        // Every slot failed, so failure is reported instead of a summary.
        if (readyAssets < 1) {
            AdManager.getInstance().onIgaAssetsFailed(config, "assets are not downloaded!");
            return;
        }
        JSONObject response = new JSONObject();
        // Every slot is listed, failed ones with empty paths and their errorMessage; a slot that
        // throws JSONException is logged and left out.
        for (String sKey : adTypes.keySet()) {
            JSONObject json = new JSONObject();
            try {
                IgaAsset asset = adTypes.get(sKey);
                json.put("offerId", asset.offerId);
                json.put("path", asset.path);
                json.put("iconPath", asset.iconPath);
                json.put("width", asset.width);
                json.put("height", asset.height);
                json.put("igaType", asset.igaType);
                json.put("igaContainerType", asset.igaContainerType);
                json.put("igaFUClickUrl", asset.fuClickUrl);
                json.put("errorMessage", asset.errorMessage);
                response.put(sKey, json);
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        AdManager.getInstance().onIgaAssetsReady(config, response.toString());
    }

    /**
     * The recursion moves the shared iterator past networks that are not initialised or do not
     * support the config, and reports failure when the list runs out. Only the first usable
     * network receives requests.
     */
    public final void tryAdNetworks(AdConfig config, final ListIterator<AdNetwork> networks, final Context context) {
        if (networks == null || !networks.hasNext()) {
            AdManager.getInstance().onIgaAssetsFailed(config, "invalid or no IGA supporting ad-networks!");
            return;
        }
        AdNetwork adNetwork = networks.next();
        if (!adNetwork.isInitialised() || !adNetwork.supportsAdConfig(config)) {
            tryAdNetworks(config, networks, context);
            return;
        }
        for (String sKey : adTypes.keySet()) {
            IgaAsset asset = adTypes.get(sKey);
            if (asset == null) {
                continue;
            }
            // Each slot gets its own copy, so its type and size do not alter the shared config.
            AdConfig iConfig = config.clone();
            iConfig.igaType = asset.igaType;
            iConfig.sWidth = asset.width;
            iConfig.sHeight = asset.height;
            requestCampaign(context, asset, adNetwork, iConfig);
        }
    }

    public final void resetAssets() {
        for (String sKey : adTypes.keySet()) {
            IgaAsset asset = adTypes.get(sKey);
            if (asset == null) {
                continue;
            }
            // Only the fields filled by a campaign are cleared.
            asset.offerId = "";
            asset.path = "";
            asset.iconPath = "";
            asset.fuClickUrl = "";
            asset.callToActionUrl = "";
            asset.iconUrl = "";
            asset.errorMessage = "";
        }
        // Reset with the slots so reportAssets waits for a full new round.
        completedAssets = 0;
    }

}
