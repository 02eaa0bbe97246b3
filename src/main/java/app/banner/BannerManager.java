package app.banner;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.banners.TellalinBannerView;

import ad.analytics.AdManager;
import ad.model.AdCampaign;
import ad.util.AdUtils;
import logging.Logger;
import app.session.AnalyticsEvent;
import app.session.SessionManager;
import app.shake.ResultCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Keeps track of banner units per screen and loads banners through the available ad-networks.
 */
public class BannerManager {

    /**
     * Keyed by screen id; a screen's unit stays here until its last container is destroyed.
     */
    public HashMap<String, BannerUnit> bannerUnits = new HashMap<>();

    /**
     * Tries to load a banner from the next available ad-network.
     *
     * @param adConfig       all the properties of ad-serving request
     * @param iterator       all the available ad-networks for load
     * @param network        previously tried ad-network, if any
     * @param failureMessage reason of failure to load single ad-network
     */
    public void loadNextNetwork(final AdConfig adConfig, final ListIterator<AdNetwork> iterator, final BannerUnit bannerUnit, final AdNetwork network, final String failureMessage) {
        // Each call consumes one entry of the shared iterator, so networks are tried in list order
        // and none is tried twice within one load pass.
        if (iterator != null && iterator.hasNext()) {
            final AdNetwork nextNetwork = iterator.next();
            // Networks that are null, uninitialised or unable to serve this config are skipped
            // without a request, and the earlier failure message and its network are carried
            // forward.
            if (nextNetwork != null && nextNetwork.isInitialised() && nextNetwork.supportsAdConfig(adConfig)) {
                nextNetwork.loadBannerAd(adConfig, bannerUnit, new ResultCallback<AdCampaign, String>() {
                    @Override
                    public void onSuccess(AdCampaign campaign) {
                        // For the Tellalin network a false return from applyCampaign means the
                        // campaign was not shown (expanded banner, or a campaign with no valid
                        // headline), so failure is reported here and display is reported later
                        // from onLoaded.
                        if (campaign != null && nextNetwork.isTellalinNetwork()) {
                            if (!bannerUnit.applyCampaign(campaign, nextNetwork)) {
                                AdManager.getInstance().getDelegateHelperField().adFailedToShow(adConfig, "Banner Load scheduled", nextNetwork.getAdNetworkInfo());
                            }
                        } else {
                            // Other networks count as displayed here, even when the campaign is
                            // null, because their view is already loaded by the network itself.
                            bannerUnit.applyCampaign(campaign, nextNetwork);
                            AdManager.getInstance().getDelegateHelperField().adDisplayed(adConfig, nextNetwork.getAdNetworkInfo());
                        }
                        // Refresh is rescheduled whether or not the campaign was applied;
                        // scheduleRefresh does nothing if a refresh is already pending.
                        bannerUnit.scheduleRefresh();
                    }

                    @Override
                    public void onFailure(final String reason) {
                        if (AdManager.getInstance().getContext() != null) {
                            SessionManager.addEvent(AdManager.getInstance().getContext(), nextNetwork.getAdNetworkInfo().getNetworkId(), AnalyticsEvent.MEDIATION_NETWORK_DEFAULTED);
                        }
                        // A failed network passes its reason on, so the final failure report names
                        // the last network that actually failed.
                        loadNextNetwork(adConfig, iterator, bannerUnit, nextNetwork, reason);
                    }
                });
            } else {
                loadNextNetwork(adConfig, iterator, bannerUnit, network, failureMessage);
            }
        } else {
            // This branch is also the normal end of the chain once every network has been tried,
            // not only the null-iterator case.
            Logger.error("banner net-itr is null!");
            AdManager.getInstance().getDelegateHelperField().adFailedToShow(adConfig, "Banner Load Failed ! " + failureMessage, network != null ? network.getAdNetworkInfo() : null);
            // A refresh is still scheduled after total failure, so the unit retries later.
            bannerUnit.scheduleRefresh();
        }
    }

    /**
     * Forwards a permission result to the banner unit that holds the given container.
     *
     * @param requestCode  requestCode
     * @param permissions  defined permissions
     * @param grantResults <code>int</code> array of response
     * @param container    target container
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, TellalinBannerView container) {

        // Stops at the first unit holding the container; a container is expected to belong to one
        // unit only.
        for (Map.Entry<String, BannerUnit> bannerUnitEntry : bannerUnits.entrySet()) {
            final BannerUnit bannerUnit = bannerUnits.get(bannerUnitEntry.getKey());
            if (bannerUnit != null && bannerUnit.containsContainer(container)) {
                bannerUnit.onPermissionResult(requestCode, permissions, grantResults, container);
                break;
            }
        }
    }

    /**
     * Disposes {@link TellalinBannerView}.
     */
    public void destroyBanner(TellalinBannerView bannerContainer) {
        // Only the unit holding the container is changed; the unit itself is dropped once it has
        // no containers left.
        final Iterator<Map.Entry<String, BannerUnit>> itr = bannerUnits.entrySet().iterator();
        Map.Entry<String, BannerUnit> removalEntry = null;
        while (itr.hasNext()) {
            final Map.Entry<String, BannerUnit> bannerUnitEntry = itr.next();
            final BannerUnit bannerUnit = bannerUnits.get(bannerUnitEntry.getKey());
            if (bannerUnit != null && bannerUnit.containsContainer(bannerContainer)) {
                bannerUnit.removeContainer(bannerContainer);
                removalEntry = bannerUnitEntry;
                break;
            }
        }

        // Cancelling before removal keeps a pending refresh from running on a unit no longer in
        // the map.
        if (removalEntry != null && removalEntry.getValue().getContainers().isEmpty()) {
            removalEntry.getValue().cancelRefresh();
            bannerUnits.remove(removalEntry.getKey());
        }
        Logger.info("Destroyed Banner bannerUnitMap size :" + bannerUnits.size());
    }

    /**
     * Loads a banner into the given {@link TellalinBannerView}.
     *
     * @param screenId screen Id
     * @param container target container
     * @param networks list of all active supported networks
     * @param delegate callback for banner request
     */
    public void loadBanner(final String screenId, final TellalinBannerView container, List<AdNetwork> networks, TellalinAds.TellalinAdDelegate delegate) {
        final AdConfig adConfig = new AdConfig(screenId);
        adConfig.adFormat = AdFormat.BANNER;
        adConfig.isRewarded = false;
        if (delegate != null) {
            // The delegate is registered before the checks below, so the failures they report also
            // reach it.
            AdManager.getInstance().getDelegateHelperField().delegatesMap.put(adConfig, delegate);
        }

        // A container matching or intersecting any container already on screen is refused.
        if (overlapsExistingBanner(container)) {
            Logger.error("banner overlapping!");
            AdManager.getInstance().getDelegateHelperField().adFailedToShow(adConfig, "banner container overlapping with one of existing banners.", null);
            return;
        }

        // A container that is not VISIBLE, or whose local visible rect does not cover its full
        // size, is refused.
        if (container.getVisibility() != View.VISIBLE || !isVisibleOnScreen(container)) {
            AdManager.getInstance().getDelegateHelperField().adFailedToShow(adConfig, "container is not visible on screen for " + screenId, null);
            return;
        }

        if (AdManager.getInstance().getContext() != null) {
            // Size is sent in dp when a context is available, else raw pixels; for example 720 px
            // at density 2.0 gives 360.
            adConfig.sWidth = AdUtils.pxToDp(AdManager.getInstance().getContext(), container.getWidth());
            adConfig.sHeight = AdUtils.pxToDp(AdManager.getInstance().getContext(), container.getHeight());
        } else {
            adConfig.sWidth = container.getWidth();
            adConfig.sHeight = container.getHeight();
        }

        BannerUnit bannerUnit = bannerUnits.get(screenId);
        if (bannerUnit == null) {
            // The refresh task of the unit restarts the network chain through this callback with
            // an empty failure message.
            bannerUnit = new BannerUnit(adConfig, new NetworkCallback() {
                @Override
                public void continueLoad(AdConfig adConfig, ListIterator<AdNetwork> iterator, BannerUnit bannerUnit, AdNetwork network) {
                    loadNextNetwork(adConfig, iterator, bannerUnit, network, "");
                }
            });
            bannerUnits.put(screenId, bannerUnit);
        }
        // Adding the same container twice has no effect, so reloading a container keeps one entry.
        bannerUnit.addContainer(container);

        // Every load starts from the first network in the list.
        loadNextNetwork(adConfig, networks.listIterator(), bannerUnit, null, "");
    }

    /**
     * Checks if two banner containers intersect related part of visual display.
     *
     * @param layout target container
     * @return true for overlapping of two banner container else false
     */
    public final boolean overlapsExistingBanner(ViewGroup layout) {
        for (Map.Entry<String, BannerUnit> bannerUnitEntry : bannerUnits.entrySet()) {
            final BannerUnit bannerUnit = bannerUnits.get(bannerUnitEntry.getKey());
            if (bannerUnit != null && bannerUnit.overlapsContainer(layout)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a container is visible on screen.
     *
     * @param layout layout to be checked
     * @return boolean indicating if a container is visible
     */
    public final boolean isVisibleOnScreen(ViewGroup layout) {
        final Rect currentRect = new Rect();
        layout.getLocalVisibleRect(currentRect);
        // Fully visible means the local visible rect reaches the full width and height; a view
        // clipped on the right or bottom fails this check.
        return currentRect.right == layout.getWidth() && currentRect.bottom == layout.getHeight();
    }


    /**
     * Interface definition used as callback for continuing network load process.
     *
     * @see NetworkCallback#continueLoad(AdConfig, ListIterator, BannerUnit, AdNetwork)
     */
    public interface NetworkCallback {

        /**
         * Used to continue the network load for a banner unit.
         *
         * @param adConfig config to be loaded
         * @param iterator list iterator of sdk networks
         * @param bannerUnit banner unit
         * @param network  previously used network
         */
        void continueLoad(AdConfig adConfig, ListIterator<AdNetwork> iterator, BannerUnit bannerUnit, AdNetwork network);
    }

}
