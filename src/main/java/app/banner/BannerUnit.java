/*
 * Holds one screen's banner state: the containers it fills, the campaign and network last applied,
 * one presenter per container and a refresh timer on the main looper. BannerManager keeps one unit
 * per screen id, adds containers to it and drives network loading. On success applyCampaign
 * replaces each container's web layouts with new presenters, and scheduleRefresh arms the timer.
 * When the timer fires, refreshTask reloads through the NetworkCallback unless a presenter is
 * expanded, a container is hidden or no container remains. As the presenters' BannerListener, it
 * reports loads and failures to the delegate helper, recounts expansions and refreshes immediately
 * on an unload.
 */
package app.banner;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.banners.TellalinBannerView;

import ad.analytics.AdManager;
import ad.html.InterstitialView;
import ad.model.AdCampaign;
import ad.util.AdUtils;
import logging.Logger;
import app.moat.AdSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class BannerUnit implements BannerListener {
    /**
     * Kept free of duplicates by addContainer; the first entry supplies the context for session
     * tracking.
     */
    public final ArrayList<TellalinBannerView> containers = new ArrayList<>();
    public final AdConfig config;
    /**
     * Restarts network iteration through BannerManager.loadNextNetwork with an empty failure
     * message.
     */
    public final BannerManager.NetworkCallback loadCallback;
    /**
     * Bound to the main looper, so refreshTask runs on the thread that may touch the container
     * views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The network most recently passed to applyCampaign; its info goes into every delegate report.
     */
    public AdNetwork network = null;
    /**
     * Presenters expanded or resized; refresh and campaign changes are blocked while this is above
     * zero.
     */
    public int expandedCount = 0;
    /**
     * True while a refreshTask run posted by scheduleRefresh is pending; scheduleRefresh posts
     * only while it is false, so it leaves at most one run pending.
     */
    public boolean refreshScheduled = false;
    /**
     * The last accepted campaign; its timeout sets the refresh delay.
     */
    public AdCampaign campaign;
    /**
     * Keyed by container and overwritten on each applied campaign.
     */
    public HashMap<TellalinBannerView, BannerPresenter> presenters = new HashMap<>();
    // Reloads the banners of all containers unless one is expanded or hidden
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug("refreshing available banners...");
            // Clearing the flag first lets scheduleRefresh post a fresh delay, so while expanded
            // the task keeps retrying once per span until a collapse.
            if (expandedCount > 0) {
                Logger.debug("a banner is resized or expanded, aborting refresh!");
                refreshScheduled = false;
                scheduleRefresh();
                return;
            }

            // With no containers left the timer is stopped and nothing reposts it until
            // scheduleRefresh is called again.
            if (getContainers().size() == 0) {
                Logger.debug("no container found, aborting refresh!");
                cancelRefresh();
                return;
            }
            // One hidden container is enough to skip loading; the cleared flag makes the next
            // check rearm the timer instead.
            for (TellalinBannerView container : getContainers()) {
                if (!container.isShown()) {
                    Logger.debug("banner is in background, aborting refresh!");
                    refreshScheduled = false;
                    break;
                }
            }
            // The flag is also false when refreshNow runs the task with nothing pending, so such a
            // call only arms the timer rather than reloading.
            if (!refreshScheduled) {
                scheduleRefresh();
                return;
            }

            // The network list is walked from its start on each refresh, with the previous network
            // passed along for failure reports.
            List<AdNetwork> networks = AdManager.getInstance().getAdNetworks();

            if (networks != null && expandedCount <= 0) {
                ListIterator<AdNetwork> netItr = networks.listIterator();
                for (TellalinBannerView container : getContainers()) {
                    // Old layouts are released and removed before the new load starts.
                    clearContainer(container);
                }
                // loadNextNetwork calls scheduleRefresh when a network succeeds or the list runs
                // out.
                loadCallback.continueLoad(config, netItr, BannerUnit.this, network);
            }

            refreshScheduled = false;
        }
    };

    /**
     * Later loadBanner calls for the same screen reuse this unit, so this first config, with the
     * size of the first container, is used for every refresh.
     */
    public BannerUnit(AdConfig adConfig, BannerManager.NetworkCallback loadCallback) {
        this.config = adConfig;
        this.loadCallback = loadCallback;
    }

    @Override
    public void onLoaded() {
        Logger.info("Banner Loaded for screen : " + config.screenId);
        // For the Tellalin network this is where display is reported, once the presenter's layout
        // has loaded.
        AdManager.getInstance().getDelegateHelperField().adDisplayed(config, network.getAdNetworkInfo());
    }

    @Override
    public void onExpansionChanged(int expansion) {
        Logger.info("Banner Expanded or resized for screen : " + expansion);
        // Each presenter counts once while it is expanded or resized, so a resize followed by an
        // expand is ended by its one collapse.
        expandedCount = 0;
        for (BannerPresenter presenter : presenters.values()) if (presenter.expanded) expandedCount++;
        // Reports need both config and network, so events before any campaign was applied only
        // update the count; codes other than 0, 1 and 2 only recount.
        if (config != null && network != null) {
            if (expansion == 1) {
                AdManager.getInstance().getDelegateHelperField().bannerExpanded(config, network.getAdNetworkInfo());
            } else if (expansion == 2) {
                AdManager.getInstance().getDelegateHelperField().bannerResized(config, network.getAdNetworkInfo());
            } else if (expansion == 0) {
                AdManager.getInstance().getDelegateHelperField().bannerCollapsed(config, network.getAdNetworkInfo());
            }
        }
    }

    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults, TellalinBannerView container) {
        // The result goes only to the presenter of that exact container; with no presenter or no
        // callback it is dropped.
        BannerPresenter presenter = presenters.get(container);
        if (presenter != null && presenter.getCallback() != null) {
            presenter.getCallback().onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void addContainer(TellalinBannerView container) {
        // Adding a container twice has no effect.
        if (!containers.contains(container)) containers.add(container);
    }

    @Override
    public void onLoadFailed(String errorMessage) {
        Logger.info("Banner Load Failed for screen : " + config.screenId);
        // One failure is reported per failed load, whatever the containers hold.
        AdManager.getInstance().getDelegateHelperField().adFailedToShow(config, errorMessage, network != null ? network.getAdNetworkInfo() : null);
    }

    /**
     * A container already held counts as overlapping, so loadBanner refuses to load into it twice.
     * Hidden containers match only by identity. Rect.intersects needs shared area, so (0,0,100,50)
     * and (0,50,100,100), which only touch at y=50, do not overlap.
     */
    public boolean overlapsContainer(ViewGroup layout) {
        for (int idx = 0; idx < containers.size(); idx++) {
            ViewGroup container = containers.get(idx);
            if (layout.equals(container)) return true;
            if (container.isShown()) {
                Rect rect = new Rect();
                layout.getGlobalVisibleRect(rect);
                Rect rect2 = new Rect();
                container.getGlobalVisibleRect(rect2);

                if (Rect.intersects(rect, rect2)) return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when a campaign with a valid headline was applied; while any presenter is
     * expanded, neither the campaign nor the network changes.
     */
    public boolean applyCampaign(AdCampaign campaign, AdNetwork network) {
        try {
            if (expandedCount > 0) {
                Logger.debug("ignoring setting ad-campaign, banner is in resized state!");
                return false;
            }

            // The network is recorded before the campaign is checked, so a rejected campaign still
            // changes the network named in later reports.
            this.network = network;

            if (campaign != null && AdUtils.isValidString(campaign.getHeadline(null))) {
                this.campaign = campaign;

                for (int idx = 0; idx < containers.size(); idx++) {
                    TellalinBannerView container = containers.get(idx);
                    int childCount = container.getChildCount();
                    // Children are walked from the last, so removeView shifts no unvisited child.
                    for (int index = childCount - 1; childCount > 0 && index >= 0; index--) {
                        if (container.getChildAt(index) instanceof InterstitialView) {
                            InterstitialView view = (InterstitialView) container.getChildAt(index);
                            if (view != null) {
                                view.release();
                                container.removeView(view);
                            } else Logger.error("TellalinHTMLCustomLayout Null");
                        }
                    }
                }

                // The session manager is told once per applied campaign and is skipped when there
                // are no containers.
                if (containers.size() > 0)
                    AdSessionManager.getInstance().onAdState(campaign, containers.get(0).getContext(), 3);

                // Each container gets a new presenter whose listener is set before attaching; the
                // old layouts were already released by the loop above.
                for (int idx = 0; idx < containers.size(); idx++) {
                    TellalinBannerView container = containers.get(idx);
                    BannerPresenter presenter = new BannerPresenter(container.getContext(), campaign, network.getAdNetworkInfo(), config);
                    presenter.setListener(this);
                    presenter.attachLayout(container);
                    presenters.put(container, presenter);
                }
                // True is returned even when there are no containers to fill.
                return true;
            }
        } catch (Throwable t) {
            // Any Throwable is logged and the method returns false.
            Logger.exception("[BannerUnit][setAdCampaignForBanner]", t);
        }
        return false;
    }

    @Override
    public void onUnloaded() {
        Logger.info("Banner UnLoaded for screen : " + config.screenId);
        refreshNow();
    }

    public final void clearContainer(TellalinBannerView container) {
        Logger.debug("Banner container cleanup");
        if (container == null) return;
        int childCount = container.getChildCount();
        // Indexes stay valid because children are removed only after the loop; each child that is
        // not a web layout triggers its own destroyBannerAd call.
        for (int index = 0; index < childCount; index++) {
            if (container.getChildAt(index) instanceof InterstitialView) {
                InterstitialView customLayout = (InterstitialView) container.getChildAt(index);
                if (customLayout != null) customLayout.release();
            } else if (network != null) network.destroyBannerAd(config);
        }
        if (container.getChildCount() > 0) container.removeAllViews();
    }

    public List<TellalinBannerView> getContainers() {
        return containers;
    }

    public boolean containsContainer(TellalinBannerView target) {
        return containers.contains(target);
    }

    public final void refreshNow() {
        // The pending delayed run is removed first so the task does not run twice; the flag stays
        // set, so run() reloads at once when a refresh was pending.
        if (refreshScheduled) handler.removeCallbacks(refreshTask);
        refreshTask.run();
    }

    /**
     * The container is cleared first so its layouts are released before it leaves the list.
     */
    public void removeContainer(TellalinBannerView container) {
        Logger.debug("Banner container destroy");
        clearContainer(container);
        containers.remove(container);
    }

    public void cancelRefresh() {
        handler.removeCallbacks(refreshTask);
        refreshScheduled = false;
    }

    /**
     * Does nothing while a run is pending. With a campaign timeout of 30000 the task runs after 30
     * s; with no campaign the delay is 60000 ms.
     */
    public void scheduleRefresh() {
        if (!refreshScheduled) {
            long refreshSpan;
            if (campaign != null) refreshSpan = campaign.getTimeoutMillis();
            else refreshSpan = 60_000;

            // a span of -1000 disables refreshing
            if (refreshSpan != -1_000) {
                handler.postDelayed(refreshTask, refreshSpan);
                refreshScheduled = true;
            } else {
                cancelRefresh();
            }
        }
    }
}
