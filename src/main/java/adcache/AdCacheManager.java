package adcache;

import app.session.AnalyticsEvent;
import app.session.NetworkEvent;
import app.session.SessionManager;
import app.shake.ResultCallback;
import app.shake.ShowCallback;
import app.task.NetworkTrackerTask;
import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.config.TellalinAdNetwork;
import ad.model.AdCampaign;
import ad.util.AdUtils;
import ad.event.VideoEvent;
import logging.Logger;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All the cache maintenance related stuff is encapsulated in this class.
 */
public class AdCacheManager {

    /**
     * Lock flags for the AdConfigs that have been acquired by an ongoing
     * process, that is, locked by a process. More than one process cannot
     * lock over the same key at the same time.
     */
    public static ConcurrentMap<AdConfig, AtomicBoolean> slotLocks = new ConcurrentHashMap<>();

    /**
     * activeSlots represents the current active slots. If all the slots are
     * healthy, the ongoing process(if any) continues, otherwise it discarded
     * and a new process is created for the desired AdConfig.
     */
    public Map<AdConfig, CachedSlot> activeSlots;

    /**
     * The object of the slot which an Ad has been displayed on currently.
     */
    public CachedSlot displayingSlot;

    /**
     * Makes sure the ad-available tracker is sent at most once between calls to isAdCached, which
     * resets this flag.
     */
    public boolean adAvailableSent = false;

    /**
     * Builds a readable key for log and failure messages. Slot maps and locks use AdConfig itself
     * as the key.
     */
    public static String slotKey(AdConfig adSlot) {
        return adSlot.screenId + "_" + adSlot.isRewarded + "_" + adSlot.adFormat;
    }

    public void closeAll() {
        for (AdConfig slot : activeSlots.keySet()) {

            CachedSlot cachedSlot = activeSlots.get(slot);
            if (cachedSlot == null) continue;
            AdNetwork network = cachedSlot.network;
            if (network != null)
                network.onBackPressed();
        }
    }

    /**
     * This enum represents the different modes of the operation. The cache process uses this
     * flag to perform the relevant task such as notifying the user when the ad is ready or
     * showing it at that time.
     */
    public enum FetchMode {
        FetchAndCache,
        FetchAndShow
    }

    /**
     * Looks for an ad-network that supports the given config and fetches & maintains
     * the fetched ad from it.
     *
     * @param adConfig    The actual slot or placement identifier for the ad.
     * @param netItr      Iterator over the networks that would be searched for the requested ad
     * @param fetchMode   cache or show
     */
    public final void cacheOrShowAd(final AdConfig adConfig,
                                    ListIterator<AdNetwork> netItr,
                                    final FetchMode fetchMode,
                                    String msg) {

        if (netItr == null) {
            Logger.error("net-itr is null!");
            reportFailure(adConfig, fetchMode, null, "no ad network found!");
            return;
        }

        // no network left: report the failure against the last network tried, if any
        if (!netItr.hasNext()) {

            AdNetwork lastNetwork = null;
            if (activeSlots != null && activeSlots.containsKey(adConfig) && activeSlots.get(adConfig) != null) {

                Logger.error("Reporting caching failure  for last valid network");
                lastNetwork = activeSlots.get(adConfig).network;
            }

            reportFailure(adConfig, fetchMode, lastNetwork, msg);
            return;
        }

        final AdNetwork network = netItr.next();

        if (network != null && network.isInitialised() && network.supportsAdConfig(adConfig)) {

            CachedSlot slot = new CachedSlot(network);
            // The slot is registered before fetching, so callbacks and the timer can find it
            // through activeSlots.
            activeSlots.put(adConfig, slot);

            fetchFromNetwork(adConfig, fetchMode, network, netItr);

        } else {
            cacheOrShowAd(adConfig, netItr, fetchMode, msg);
        }
    }

    public static void advanceNetwork(AdCacheManager manager, final AdConfig adConfig, ListIterator<AdNetwork> networks, FetchMode fetchMode, String msg) {
        manager.cacheOrShowAd(adConfig, networks, fetchMode, msg);
    }

    public void reportFailure(final AdConfig adConfig, FetchMode fetchMode, AdNetwork network, String msg) {

        // The slot is cleared and the lock released before the delegate is notified, so the
        // callback can issue a new request.
        clearSlot(adConfig);
        releaseLock(adConfig);

        switch (fetchMode) {
            case FetchAndCache:
                AdManager.getInstance().getDelegateHelperField().adCachingResult(adConfig, 0, "0", ((network != null) ? network.getAdNetworkInfo() : null), "no " + slotKey(adConfig) + " found, caching failed ! " + msg);
                break;

            case FetchAndShow:
                displayingSlot = null;
                AdManager.getInstance().onAdFailedToShow(adConfig, "no " + slotKey(adConfig) + " found, show failed ! " + msg, ((network != null) ? network.getAdNetworkInfo() : null));
                break;
            default:
                break;
        }
    }

    public final void fetchFromNetwork(final AdConfig adConfig,
                                       final FetchMode fetchMode,
                                       final AdNetwork network,
                                       final ListIterator<AdNetwork> iterator) {
        // Shared by the timeout and by network failures. It clears the slot and moves on to the
        // next network through the same iterator.
        final ShowCallback<String> onFailure = new ShowCallback<String>() {
            @Override
            public void onFailed(String msg) {

                AdNetworkInfo adNetworkInfo = network.getAdNetworkInfo();

                Logger.info("error with ad-network: " + adNetworkInfo.getPlacement() + ", error: " + msg);
                if (AdManager.getInstance().getContext() != null) {
                    SessionManager.addEvent(AdManager.getInstance().getContext(), adNetworkInfo.getNetworkId(), AnalyticsEvent.MEDIATION_NETWORK_DEFAULTED);
                }
                clearSlot(adConfig);
                advanceNetwork(AdCacheManager.this, adConfig, iterator, fetchMode, msg);
            }
        };

        switch (fetchMode) {
            case FetchAndCache:
                CachedSlot cachedSlot = activeSlots.get(adConfig);
                // The timer starts before cacheAd in case the network never calls back.
                startCachingTimer(cachedSlot, adConfig, onFailure);
                network.cacheAd(adConfig, new ResultCallback<Double, String>() {

                    @Override
                    public void onSuccess(Double credits) {
                        synchronized (AdCacheManager.this) {
                            CachedSlot cachedSlot = activeSlots.get(adConfig);
                            // If the slot is missing or belongs to another network, it was already
                            // cleared, for example after a timeout, so this late success is not reported.
                            if (cachedSlot != null && cachedSlot.network == network) {
                                releaseLock(adConfig);
                                cachedSlot.cancelTimer();
                                double caching_VC = network.getAdVC(adConfig);
                                AdManager.getInstance().getDelegateHelperField().adCachingResult(adConfig, caching_VC, credits.toString(), network.getAdNetworkInfo(), "");
                            }
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        synchronized (AdCacheManager.this) {
                            CachedSlot cachedSlot = activeSlots.get(adConfig);
                            // If the slot is missing or belongs to another network, failover has
                            // already happened through the timer, and it is not run a second time.
                            if (cachedSlot != null && cachedSlot.network == network) {
                                cachedSlot.cancelTimer();
                                onFailure.onFailed(msg);
                            }
                        }
                    }
                });
                break;

            case FetchAndShow:

                // Remember the slot that is being displayed.
                displayingSlot = activeSlots.get(adConfig);

                network.showAd(adConfig, onFailure);
                break;
            default:
                break;
        }
    }

    public final void sendAdAvailableTracker(AdNetwork network) {

        if (!adAvailableSent && AdManager.getInstance().getContext() != null && network != null) {
            try {
                // The network id must parse as an integer. If it does not, the tracker is
                // not sent and the flag stays false.
                NetworkEvent networkEvent = new NetworkEvent(Integer.parseInt(network.getAdNetworkInfo().getNetworkId()), VideoEvent.VIDEO_EVENT_AD_AVAILABLE.getValue(), 1);
                List<NetworkEvent> networkEvents = new ArrayList<>();
                networkEvents.add(networkEvent);

                // Note, there is no callback here, success or failure
                Logger.debug("Send ad available tracker");
                new NetworkTrackerTask(AdManager.getInstance().getContext(), networkEvents, null).runSerial();
                adAvailableSent = true;
            } catch (Exception e) {
                Logger.logError("Could not send ad available tracker", e);
            }
        }
    }

    public final void startCachingTimer(final CachedSlot slot,
                                        final AdConfig adConfig,
                                        final ShowCallback<String> callback) {

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the daemon timer thread, not the caller's thread, under the same lock as
                // the network's callbacks; a result or clear that came first cancelled the timer.
                synchronized (AdCacheManager.this) {
                    if (slot.cachingTimer == null) return;
                    slot.network.notifyCachingTimeout(adConfig);
                    callback.onFailed((slot.network.getAdNetworkInfo() != null) ?
                            ("caching timed out on " + slot.network.getAdNetworkInfo().getPlacement())
                            : "caching timed out ");
                }
            }
        };

        long cacheMaxTimeMillis = AdUtils.getCacheDelay(slot.network.getAdNetworkInfo());

        // A daemon timer does not keep the process alive.
        slot.cachingTimer = new Timer(true);
        slot.cachingTimer.schedule(timerTask, cacheMaxTimeMillis);
    }

    public class CachedSlot {

        /**
         * A reference of the ad-network which this slot belongs
         * to.
         */
        public AdNetwork network;

        /**
         * A timer that started when the caching request was fired. If the caching
         * process takes too long, this timer reports failure.
         */
        public Timer cachingTimer;
        public final Object timerLock = new Object();

        public CachedSlot(AdNetwork network) {
            this.network = network;
        }

        public void cancelTimer() {

            try {
                synchronized (timerLock) {
                    if (cachingTimer != null){
                        cachingTimer.cancel();
                        // Cancelling and purging under timerLock stops two threads from cancelling
                        // the same timer at once.
                        cachingTimer.purge();
                        Logger.info("caching timeout timer cancelled!");
                    }
                    cachingTimer = null;
                }
            }
            catch (Throwable e) {
                Logger.logThrowable(e);
            }
        }
    }

    public AdCacheManager() {
        this.activeSlots = new HashMap<>();
        this.displayingSlot = null;
    }

    public void cacheAd(final AdConfig adConfig, List<AdNetwork> networks) {

        Logger.info("cacheAd requested for: " + adConfig.toStringForLog() + "!");
        // A request that is refused here gets no callback at all.
        if (!acquireLock(adConfig)) {
            Logger.info(adConfig.toStringForLog() + " failed to acquire lock, this failure will not be delegated.!");
            return;
        }

        Logger.info("lock acquired " + adConfig.toStringForLog() + "!");
        if (activeSlots.containsKey(adConfig) && activeSlots.get(adConfig) != null) {
            Logger.info(adConfig.toStringForLog() + " is already available, verifying further...");
            AdNetwork network = activeSlots.get(adConfig).network;
            if (network != null && network.verifyCampaignForAdConfig(adConfig, true)) {
                Logger.info(adConfig.toStringForLog() + " available and healthy!");

                // Non-rewarded configs always report 0 credits.
                double caching_VC = adConfig.isRewarded ? network.getAdVC(adConfig) : 0;
                releaseLock(adConfig);

                AdManager.getInstance().getDelegateHelperField().adCachingResult(adConfig, caching_VC, "0", network.getAdNetworkInfo(), "");
            } else {
                Logger.info(adConfig.toStringForLog() + " is not valid!");
                clearSlot(adConfig);
                releaseLock(adConfig);
                AdManager.getInstance().getDelegateHelperField().adCachingResult(adConfig, 0, "0", (network != null ? network.getAdNetworkInfo() : null), "invalid slot key!");
            }
        } else {
            if (!activeSlots.containsKey(adConfig)) {
                Logger.error("activeAdSlots does not contain mentioned adConfig");
            }

            if (activeSlots.get(adConfig) == null) {
                Logger.error("activeAdSlots contains null value for mentioned adConfig");
            }

            // Get the iterator at the beginning of the list

            cacheOrShowAd(adConfig, networks.listIterator(), FetchMode.FetchAndCache, "");
        }
    }

    public boolean isAdCached(final AdConfig adConfig, List<AdNetwork> networks) {

        Logger.info("isAdCached requested for: " + adConfig.toStringForLog() + "!");
        if(networks == null){
            Logger.info("CacheAd API still not called !");
            return false;
        }
        // Resets the flag so the next cached hit sends the ad-available tracker again.
        adAvailableSent = false;
        for (AdNetwork adNetwork : networks) {

            if (adNetwork != null && adNetwork.isInitialised() && adNetwork.supportsAdConfig(adConfig)) {
                if (adNetwork.isAdCached(adConfig)) {
                    sendAdAvailableTracker(adNetwork);
                    return true;
                }

                // A network that supports the config but has no cached ad clears its own slot and
                // the lock before the next network is checked, unless a request holds the lock.
                if (!isSlotBusy(adConfig) && activeSlots.get(adConfig) != null && activeSlots.get(adConfig).network == adNetwork) {
                    clearSlot(adConfig);
                    releaseLock(adConfig);
                }
            }
        }
        return false;
    }

    public void showAd(final AdConfig adConfig, List<AdNetwork> networks) {

        Logger.info("showAd requested for: " + adConfig.toStringForLog() + "!");

        if (!acquireLock(adConfig)) {
            Logger.info(adConfig.toStringForLog() + " failed to acquire lock, this failure will not be delegated.!");
            return;
        }

        Logger.info("lock acquired " + adConfig.toStringForLog() + "!");
        if (this.activeSlots.containsKey(adConfig)) {
            Logger.info(adConfig.toStringForLog() + " is already available, continue with show...");
            // This assumes the slot value is non-null when the key is present.
            final AdNetwork network = activeSlots.get(adConfig).network;


            if (network != null && network.verifyCampaignForAdConfig(adConfig, false)) {
                network.showAd(adConfig, new ShowCallback<String>() {
                    @Override
                    public void onFailed(String msg) {
                        Logger.info("failed to show the ad : " + msg);
                        clearSlot(adConfig);
                        releaseLock(adConfig);
                        AdManager.getInstance().onAdFailedToShow(adConfig, msg, network.getAdNetworkInfo());

                    }
                });
            } else {
                clearSlot(adConfig);
                releaseLock(adConfig);
                AdManager.getInstance().onAdFailedToShow(adConfig, "invalid slot key!", (network != null) ? network.getAdNetworkInfo() : null);
            }
        } else {
            cacheOrShowAd(adConfig, networks.listIterator(), FetchMode.FetchAndShow, "");
        }
    }

    public final boolean isSlotBusy(AdConfig slot) {
        AtomicBoolean slotLock = slotLocks.get(slot);
        return slotLock != null && slotLock.get();
    }

    public void releaseLock(final AdConfig adConfig) {

        Logger.info("release lock");

        if (adConfig != null) {
            Logger.info("release lock on: " + slotKey(adConfig));
            if (slotLocks.get(adConfig) != null) {
                slotLocks.get(adConfig).compareAndSet(true, false);
            }
        } else {
            Logger.info("failed to release lock, ad-config is null!");
        }
    }

    public void clearSlot(final AdConfig adConfig) {

        // Always resets displayingSlot, even when the config has no active slot.
        displayingSlot = null;

        if (activeSlots.containsKey(adConfig)) {
            //when new ad is presented, and specific screenId already mapped earlier.
            CachedSlot cachedSlot = activeSlots.get(adConfig);
            if (cachedSlot != null) {
                cachedSlot.cancelTimer();
                cachedSlot.network.adClosed(adConfig);
            }
            // The network's adClosed is called before the slot is removed.
            activeSlots.remove(adConfig);
        }
    }

    public boolean acquireLock(final AdConfig adConfig) {

        // While any slot is displaying, every config is refused, not only the one being shown.
        if (displayingSlot != null) {
            Logger.info(adConfig.toStringForLog() + " already being displayed!");
            return false;
        } else {
            if (isSlotBusy(adConfig)) {
                Logger.info(adConfig.toStringForLog() + " is busy!");
                return false;
            } else {
                if (!lockSlot(adConfig)) {
                    Logger.info(adConfig.toStringForLog() + " failed to lock!");
                    return false;
                }
            }
        }

        return true;
    }

    public final boolean lockSlot(final AdConfig adConfig) {

        Logger.info("acquiring lock");
        if (adConfig != null) {
            Logger.info("acquiring lock on: " + slotKey(adConfig));

            // putIfAbsent lets concurrent callers share one flag. Only the compareAndSet that wins
            // returns true.
            if (slotLocks.get(adConfig) == null)
                slotLocks.putIfAbsent(adConfig, new AtomicBoolean(false));

            return slotLocks.get(adConfig).compareAndSet(false, true);
        } else {
            Logger.info("failed to acquire lock, ad-config is null!");
            return false;
        }
    }


    public TellalinNativeAd getNativeAd(final AdConfig config, List<AdNetwork> networks) {

        Logger.info("getTellalinNativeAd requested for: " + config.toStringForLog() + "!");
        if (networks == null) {
            Logger.info("CacheAd API still not called !");
            return null;
        }
        for (AdNetwork adNetwork : networks) {
            // Only Tellalin networks can give a native ad. The first campaign found is returned.
            if (adNetwork != null && adNetwork.isInitialised() && adNetwork.supportsAdConfig(config) && adNetwork.isTellalinNetwork()) {
                AdCampaign campaign = ((TellalinAdNetwork) adNetwork).getAd(config);
                if (campaign != null) {
                    return new TellalinNativeAd(campaign, config, adNetwork.getAdNetworkInfo());
                }
            }
        }
        clearSlot(config);
        releaseLock(config);
        return null;
    }
}
