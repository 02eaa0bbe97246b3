package ad.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.tellalin.TellalinAds;
import com.tellalin.igaservice.IGAServiceProvider;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.DelegateHelper;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.TellalinAdViewConfig;
import com.tellalin.sdk.models.TellalinUserDetails;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdConfig;

import ad.config.AdNetworkInfo;
import ad.html.AdAssetLoader;
import ad.util.AdRequestUtils;
import ad.util.AdUtils;
import ad.util.CacheFiles;
import ad.util.DeviceInfo;
import ad.util.ExpiredOfferCleanTask;
import ad.util.Validator;

import adcache.AdCacheManager;

import app.banner.BannerManager;
import app.iga.IgaManager;
import app.model.PreferenceStore;
import app.session.SessionManager;
import app.shake.MessageCallback;
import app.shake.ResultCallback;
import app.task.AdNetworksTask;

import provider.DefaultIgaServiceProvider;

import logging.Logger;

import constants.ErrorCode;

import sensor.orientation.DevicePositionTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton reached through getInstance(). The ad network list is loaded once and
 * then kept in adNetworks for reuse by every fetch, show and banner call.
 */
public final class AdManager {

	public List<AdNetwork> adNetworks = null;
	public String appId = null;
	public String appSecret = null;
	public String currentScreen = "";
	public Application application;
	/** The app's Activity given at initialize; networks that show through an Activity (AdMob) get it. */
	public Activity activity;
	public TellalinAdViewConfig adViewConfig = new TellalinAdViewConfig();
	public TellalinUserDetails userDetails = new TellalinUserDetails();
	public AdCacheManager campaignTracker = new AdCacheManager();
	public BannerManager bannerManager = new BannerManager();
	public IgaManager feedManager = new IgaManager();
	public IGAServiceProvider igaServiceProvider = new DefaultIgaServiceProvider();
	public DelegateHelper delegateHelper = new DelegateHelper();
	public String encodedParams = "";
    public static List<String> cachedAdIds = new ArrayList<>();
	public TellalinAds.ConsentInfo consentInfo = new TellalinAds.ConsentInfo();

	public static AdManager instance;
	public static ExpiredOfferCleanTask expiredOffersTask = null;

	/**
	 * Creates the instance on first use; the class-level lock keeps two threads from each creating
	 * one.
	 */
	public synchronized static AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}

		return instance;
	}

	public TellalinNativeAd getNativeAd(AdConfig adConfig){
		Logger.debug("get TellalinNativeAd for " + adConfig.toStringForLog());
		return campaignTracker.getNativeAd(adConfig, adNetworks);
	}

	public List<AdNetwork> getAdNetworks() {
		return adNetworks;
	}

	public void showFeedback(int id, String offerHash) {
		if (getContext() != null) {
			feedManager.sendTracker(getContext(), id, offerHash);
		}
	}

	public void onPermissionsResult(int requestCode,
									String[] permissions,
									int[] grantResults,
									TellalinBannerView bannerView) {
		bannerManager.handlePermissionResult(requestCode, permissions, grantResults, bannerView);
	}

	/**
	 * Only networks already loaded are told about the change. Before the first load, the value is
	 * just stored here.
	 */
	public void setConsentInfo(TellalinAds.ConsentInfo consentInfo){
		this.consentInfo = consentInfo;
		if(adNetworks!=null){
			for(AdNetwork adNetwork: adNetworks){
				adNetwork.notifyDataConsentChanged(consentInfo);
			}
		}
		Logger.debug("Setting GDPR consent info : Applicable : " + consentInfo.isGDPRApplicable() + " Consent Given : " + consentInfo.isGDPRConsentAvailable());
	}

	/*
     * FOR IGA USE-CASE
     */
	public void setIgaDelegate(TellalinAds.InGameAd.IGADelegate delegate){
		this.delegateHelper.setIGADelegate(delegate);
	}

	public void setIgaServiceProvider(IGAServiceProvider serviceProvider){
		this.igaServiceProvider = serviceProvider;
	}

	/**
	 * The delegate is stored under the config before the network fetch starts, so the failure path
	 * below can already report to it.
	 */
	public void fetchAd(final AdConfig config, TellalinAds.AdRequestDelegate tellalinAdDelegate) {
		Logger.debug("starting to fetch " + config.toStringForLog());
		if (tellalinAdDelegate != null) {
			delegateHelper.delegatesMap.put(config, tellalinAdDelegate);
		}

		fetchAdNetworks(config.screenId, new ResultCallback<List<AdNetwork>, String>() {
			@Override
			public void onFailure(String errorMessage) {
				// A failed network fetch is reported as a caching result with zero values and the
				// error text.
				delegateHelper.adCachingResult(config, 0.0, "0", null, "failed to cache ad: " + errorMessage);
			}

			@Override
			public void onSuccess(List<AdNetwork> adNetworks) {
				// check for an available ad network/creative and cache it
				campaignTracker.cacheAd(config, adNetworks);
			}
		});
	}

	public void fetchNativeAd(final AdConfig adConfig, TellalinAds.AdRequestDelegate tellalinNativeAdDelegate, TellalinNativeAdConfig tellalinNativeAdConfig){
		// This overwrites the caller's config: it becomes a non-rewarded native request. A null
		// native config is replaced by a default one.
		adConfig.adFormat = AdFormat.NATIVE;
		adConfig.isRewarded = false;
		adConfig.tellalinNativeAdConfig = tellalinNativeAdConfig != null ? tellalinNativeAdConfig : new TellalinNativeAdConfig();

		fetchAd(adConfig, tellalinNativeAdDelegate);
	}

	public void onAdClosed(AdConfig config, AdNetworkInfo network, boolean preMaturelyClosed) {
		Logger.debug("########## CAMPAIGN LIFE CYCLE FINISHED ##########");
		// The slot and lock are freed before the delegate is told, so the config is no longer held
		// when the delegate runs.
		campaignTracker.clearSlot(config);
		campaignTracker.releaseLock(config);
		delegateHelper.adClosed(config, network, preMaturelyClosed);
	}

	public void onIgaAssetsFailed(AdConfig config, String error){
		delegateHelper.igaAssetsFailed(config,error);
	}

	public void onAdFailedToShow(AdConfig config, String error, AdNetworkInfo network) {
		// Same order as onAdClosed: free the slot and lock first, then notify.
		campaignTracker.clearSlot(config);
		campaignTracker.releaseLock(config);
		delegateHelper.adFailedToShow(config, error, network);
	}

	public void destroyBanner(TellalinBannerView bannerView) {
		bannerManager.destroyBanner(bannerView);
	}

	public void setAdViewConfig(TellalinAdViewConfig config) {
		if (config != null) {
			this.adViewConfig = config;
		}
	}
	
	public void setUserDetails(TellalinUserDetails userDetail) {
		this.userDetails = userDetail;
	}

	
	/*
	 * PRIVATE UTILS
	 */


    public final void fetchAdNetworks(final String screenId, final ResultCallback<List<AdNetwork>, String> callback) {

		// Checks run in this order and the first one that fails ends the call: context,
		// connection, permissions, app config. The lock covers the checks and starting the
		// request; the list itself is set later, in loadAdNetworks.
		synchronized (this) {
			Logger.debug("fetching ad networks...");

			if (getContext() == null) {
				Logger.error("Please call setTellalinConfig.");
				callback.onFailure(ErrorCode.ERROR_INVALID_CONTEXT.toString());
				return;
			}

			if (!Validator.checkInternet(getContext())) {
				callback.onFailure(ErrorCode.ERROR_NO_CONNECTION.toString());
				return;
			}

			if (!Validator.checkPermissions(getContext())) {
				callback.onFailure(ErrorCode.ERROR_MISSING_PERMISSION.toString());
				return;
			}

			if (!Validator.checkConfig()) {
				callback.onFailure(ErrorCode.ERROR_INVALID_APP_DETAIL.toString());
				return;
			}

			// Once a load has succeeded, the stored list is handed back directly and no new
			// request is made.
			if (adNetworks != null) {
				Logger.debug("ad networks already available!");
				callback.onSuccess(adNetworks);
				return;
			}

			// Starts the session manager before the first request, if it is not started yet.
			ensureConfigured();
			Logger.debug("ad networks not available, requesting...");

			AdUtils.fetchAdvertisingIdAsync(getContext(), new RequestCallback() {
				@Override
				public void onNetworksReady() {
					loadAdNetworks(callback);
				}
			});
		}
	}

	/**
	 * Builds "key=value&key=value" in map iteration order, with each value URL-encoded. For
	 * example, {a=1, b=2} gives "a=1&b=2". A null or empty map, or any exception, leaves the
	 * previous value in place.
	 */
	public void setEncodedParams(Map<String, String> encodedParams) {
	    try {
            if (encodedParams != null && encodedParams.size() > 0) {
                StringBuilder params = new StringBuilder();
                for (String key : encodedParams.keySet()) {
                    params.append(key).append("=").append(AdRequestUtils.urlEncode(encodedParams.get(key))).append("&");
                }
                if (params.length() > 0) {
                    // Drops the trailing '&' left by the loop.
                    params.deleteCharAt(params.length() - 1);
                    this.encodedParams = params.toString();
                }
            }
        } catch (Throwable t){
	        Logger.error("Encoded params replacement failed",t);
        }
    }

    public final void loadAdNetworks(final ResultCallback<List<AdNetwork>, String> callback) {

		synchronized (this) {
			if (getInstance().getContext() == null) {
				callback.onFailure("Invalid Context");
				return;
			}

			// The cleanup, the location start and the folder wipe run only when no earlier cleanup
			// task is still pending or running. This stops repeated loads from stacking tasks.
			if (expiredOffersTask == null || (expiredOffersTask.getStatus() != AsyncTask.Status.RUNNING && expiredOffersTask.getStatus() != AsyncTask.Status.PENDING)) {

                DeviceInfo.startLocationUpdates(getContext(), null);

				expiredOffersTask = new ExpiredOfferCleanTask(getContext());
				expiredOffersTask.runSerial();
				//Delete all files at pni folder
				CacheFiles.deleteCacheFiles(getContext(), CacheFiles.getPniFolder());
			} else {
				Logger.debug("Cancel Task : removeExpiredOffersTask Already Running");
			}

			AdNetworksTask.LoadCallback networksCallback = new AdNetworksTask.LoadCallback() {
				@Override
				public void onSuccess(List<AdNetwork> networks) {
					//getContext() may be null while loading adnetwrks.
					if (getInstance().getContext() == null) {
						onFailure("Invalid Context");
						return;
					}

					// The list is stored before the caller is notified, so code in the callback
					// and every later fetchAdNetworks call see it.
					setAdNetworks(networks);

					// Download assets at start
					AdAssetLoader.fetchOmJs(getContext());
					AdAssetLoader.fetchImaHtml(getContext());
					AdAssetLoader.fetchVpaidHtml(getContext());

					// The caller is notified before the session and asset work below.
					callback.onSuccess(networks);
					SessionManager.fetchCategoriesIfDue(getContext());
					//Send all pending sessions
					SessionManager.sendAllSessions(getContext());
					SessionManager.startAppInstall(getContext());
					if (PreferenceStore.getInstance().isTrackViewability()) {
						new DevicePositionTracker().start();
					}
					// Asset downloads
					AdAssetLoader.downloadInterstitialFrames(getContext());
					AdAssetLoader.fetchGesture(getContext());

				}

				@Override
				public void onFailure(String error) {
					callback.onFailure(error);
				}
			};

			AdNetworksTask.requestAdNetworks(getContext(), appId, appSecret, networksCallback);
		}
	}

	public TellalinAdViewConfig getAdViewConfig() {
		return adViewConfig;
	}

	public boolean isAdAvailable(AdConfig config) {
		Logger.debug("check ad availability for " + config.toStringForLog());
		return campaignTracker.isAdCached(config, adNetworks);
	}

	public void onIgaAssetsReady(AdConfig config, String assetsPath){
		delegateHelper.igaAssetsReady(config, assetsPath);
	}



	public void showAd(final AdConfig config, TellalinAds.AdRequestDelegate delegate) {
		Logger.debug("attempting to show " + config.toStringForLog());
		if (delegate != null) {
			delegateHelper.delegatesMap.put(config, delegate);
		}

		fetchAdNetworks(config.screenId, new ResultCallback<List<AdNetwork>, String>() {
			@Override
			public void onFailure(String errorMessage) {
				onAdFailedToShow(config, "failed to show ad: " + errorMessage, null);
			}

			@Override
			public void onSuccess(List<AdNetwork> adNetworks) {
				// Reads the field, which holds the same list passed in, since fetchAdNetworks
				// hands over the stored list.
				campaignTracker.showAd(config, getAdNetworksField());
			}
		});
	}

	public void setCurrentScreen(String screen) {
		this.currentScreen = screen;
	}

	public Application getApplication() {
		return application;
	}
	
	public Context getContext() {
		// Returns null when application is still unset (no setTellalinConfig with a non-null
		// Activity). Every context check in this class depends on that null.
		try {
			return application.getApplicationContext();
		} catch (Throwable t) {
			return null;
		}
	}
	
	public String getAppId() {
		return appId;
	}

	public String getEncodedParams() {
		return encodedParams;
	}

	public TellalinAds.ConsentInfo getConsentInfo() {
		return consentInfo;
	}

	public String getAppSecret() {
		return appSecret;
	}
	
	public String getCurrentScreen() {
		return currentScreen;
	}
	
	public TellalinUserDetails getUserDetails() {
		return userDetails;
	}
	
	private void setAdNetworks(List<AdNetwork> adNetworks) {
		this.adNetworks = adNetworks;
	}

	private List<AdNetwork> getAdNetworksField() {
		return adNetworks;
	}

	public DelegateHelper getDelegateHelperField() {
		return delegateHelper;
	}

	private BannerManager getBannerManager() {
		return bannerManager;
	}

    IgaManager getFeedManager() {
        return feedManager;
    }

	public IGAServiceProvider getIgaServiceProvider() {
		return igaServiceProvider;
	}

	public final void ensureConfigured() {
		// Starts the session manager at most once, and only when a context exists.
		if (getInstance().getContext() != null && !SessionManager.isStarted()) {
			SessionManager.startSessionManager(getContext());
		}
	}

	public void setTellalinConfig(String appId, String appSecret, Activity activity) {
		// The id and secret are stored even when activity is null. In that case application and
		// activity keep their earlier values.
		this.appId = appId;
		this.appSecret = appSecret;
		if(activity==null){
			Logger.error(ErrorCode.ERROR_INVALID_CONTEXT.toString());
			return;
		}
		this.application = activity.getApplication();
		this.activity = activity;
	}

	public void initialize(String appId, String appSecret, Activity activity, final MessageCallback listener) {
		synchronized (this) {
			// Stores the config and then loads networks. The listener gets "" on success and the
			// error text on failure.
			final AdManager adManager = getInstance();
			adManager.setTellalinConfig(appId, appSecret, activity);

			fetchAdNetworks("", new ResultCallback<List<AdNetwork>, String>() {
				@Override
				public void onSuccess(List<AdNetwork> adNetworks) {
					if (listener != null) {
						listener.onMessage("");
					}
				}

				@Override
				public void onFailure(String errorMessage) {
					if (listener != null) {
						listener.onMessage(errorMessage);
					}
				}
			});
		}
	}

	public void clearCache(){
		campaignTracker.closeAll();
	}

	public void fetchIgaContents(final String screenId) {
		Logger.debug("fetching IGA contents...");
        // Failures are only logged; no caller callback exists for IGA contents.
        fetchAdNetworks(screenId, new ResultCallback<List<AdNetwork>, String>() {
            @Override
            public void onSuccess(List<AdNetwork> response) {
                if (getContext() != null) {
                    getFeedManager().start(getContext(), response, screenId);
                } else {
                    onFailure("Invalid Context");
                }
            }

            @Override
            public void onFailure(String error) {
                Logger.debug("failed to fetch IGA contents: " + error);
            }
        });
	}

	public void loadBanner(final String screenId, final TellalinBannerView view, final TellalinAds.TellalinAdDelegate delegate) {
		// A null view is only logged; the delegate is not called.
		if (view == null) {
			Logger.error("Invalid banner container");
		} else {
			Logger.debug("loading banner for screen : " + screenId);
			fetchAdNetworks(screenId, new ResultCallback<List<AdNetwork>, String>() {
				@Override
				public void onSuccess(List<AdNetwork> adNetworks) {
					getBannerManager().loadBanner(screenId, view, adNetworks, delegate);
				}

				@Override
				public void onFailure(String errorMessage) {
					if (delegate != null) {
						delegate.adDisplayedResult(screenId, false, "Banner Load Failed ! " + errorMessage);
					}
				}
			});
		}
	}

	/**
	 * Called once the advertising id fetch has finished, to go on with loading networks.
	 */
	public interface RequestCallback {
		void onNetworksReady();
	}

}
