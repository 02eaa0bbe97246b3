/*
 * Fetches the ad-network list for an app one request at a time and hands the result to every
 * callback registered while that fetch runs. requestAdNetworks either creates and starts the
 * single shared task or just joins it. getBaseUrl and getUrlPath supply the endpoint, and
 * parseResponse turns the body into network objects. onPostExecute then passes the list, or null,
 * to notifyListeners. The static listener list and instance are shared state changed only under
 * lock, and notifyListeners empties one and clears the other so the next request starts a new
 * fetch.
 */
package app.task;

import android.content.Context;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.response.NetworkFactory;
import ad.util.AdRequestUtils;
import ad.util.ApiConfig;
import logging.Logger;
import constants.ErrorCode;
import exceptions.AdException;

import com.tellalin.sdk.adnetworks.AdNetwork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * subclass of AsyncRequestTask to fetch ad-networks
 * 
 */
public final class AdNetworksTask extends AsyncRequestTask<List<AdNetwork>>
{
	public static interface LoadCallback extends ResultListener<List<AdNetwork>, String>
	{}

	/**
	 * Callbacks waiting on the current fetch; shared by all callers and only modified while
	 * holding lock.
	 */
	public static List<LoadCallback> listeners = new ArrayList<LoadCallback>();

	public static final Object lock = new Object();

	public String appId;

	public String appKey;

	/**
	 * Set by parseResponse on failure and appended to the onFailure message; when the server
	 * returns an empty list it stays empty, so callers get only the message prefix.
	 */
	public String errorMessage = "";

	public static AdNetworksTask instance = null;

	public AdNetworksTask(Context context, String appId, String appKey)
	{
		super(context);
		this.appId = appId;
		this.appKey = appKey;
		Logger.debug("GetAdNetworksTask is ready to execute!");
	}

	/**
	 * The class lock lets only one task run at a time. Later callers just add their listener, and
	 * their appId and appKey are ignored while that task is running. The instance is checked under
	 * the same lock that notifyListeners resets it under, so no listener joins a finished task.
	 */
	public static synchronized void requestAdNetworks(Context context, String appId, String appKey, LoadCallback callback)
	{
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new AdNetworksTask(context, appId, appKey);
				instance.runParallel();
			}
			// A callback already in the list (by equals) is not added again, so it is notified
			// once per fetch.
			if (!listeners.contains(callback))
				listeners.add(callback);
		}

	}

	@Override
	public String getBaseUrl()
	{
		return ApiConfig.AD_NETWORKS_URL;
	}

	@Override
	public String getUrlPath()
	{
		return AdRequestUtils.buildQueryString(AdManager.getInstance().getContext(), appId, appKey);
	}

	@Override
	public HttpRequest getRequest()
	{
		return new HttpRequest();
	}

	@Override
	public List<AdNetwork> parseResponse(String response)
	{
		try
		{
			List<AdNetworkInfo> mediationResponse = NetworkFactory.parseMediationResponse(response);
			// An empty list falls through to return null, which notifyListeners reports as a
			// failure to every callback.
			if (!mediationResponse.isEmpty())
				return NetworkFactory.createNetworks(AdManager.getInstance().getContext(), mediationResponse);
		}
		catch (AdException e)
		{
			errorMessage = e.getMessage();
			Logger.error(errorMessage);
		}
		catch (Throwable e)
		{
			errorMessage = ErrorCode.ERROR_UNKNOWN.toString();
			Logger.error("Ad Network request failed ", e);
		}
		return null;
	}

	public final void notifyListeners(List<AdNetwork> result)
	{
		synchronized (lock)
		{
			if (listeners != null)
			{
				for (Iterator<LoadCallback> iterator = listeners.iterator(); iterator.hasNext();)
				{
					LoadCallback callback = iterator.next();
					if (callback == null)
						continue;
					// Every waiting callback gets the same outcome: the one shared list on
					// success, or one message built from errorMessage on failure.
					if (result != null)
						callback.onSuccess(result);
					else
						callback.onFailure(("failed to get ad-networks " + errorMessage));
				}
				// Clearing both under the lock ends this round, so the next requestAdNetworks call
				// creates and starts a fresh task.
				listeners.clear();
				instance = null;
			}
			else
			{
				Logger.debug("no subscribing resultDelegates for GetAdNetworksTask, cannot notify result!");
			}
		}
	}

	@Override
	public void onPostExecute(List<AdNetwork> result)
	{
		notifyListeners(result);
	}
}
