/*
 * Sends counts of network events to the network_event_tracker endpoint. buildJson turns the event
 * list into a JSON array of objects holding the network id, event code and count. getUrlPath
 * passes that array into the endpoint's path template. The endpoint also gives the base URL, with
 * the staging host swap, and the HTTP method. A usable response reaches the listener's onSuccess
 * with null; anything else reaches onFailure.
 */
package app.task;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.util.AdRequestUtils;
import ad.util.ApiConfig;
import ad.util.Validator;
import app.model.TrackerEndpoint;
import app.session.NetworkEvent;
import logging.Logger;

/**
 * NetworkTrackerTask sends app network tracker data to ad-server
 */
public final class NetworkTrackerTask extends AsyncRequestTask<String> {

    public NetworkResultListener resultListener;
    public List<NetworkEvent> events;
    public TrackerEndpoint endpoint = AdNetworkRegistry.getInstance().get("network_event_tracker");

    /**
     * Builds one object per event in list order. An event whose fields cannot be put is logged and
     * left out, so the array can be shorter than the list, and the list itself must not be null.
     */
    public static JSONArray buildJson(final List<NetworkEvent> events) {

        final JSONArray networkArray = new JSONArray();

        for (NetworkEvent event : events) {

            final JSONObject networkObject = new JSONObject();

            try {

                networkObject.put("network_id", event.getAdId());
                networkObject.put("event", event.getEventCode());
                networkObject.put("count", event.getCount());

            } catch (Throwable t) {

                Logger.error("Creating Tracking json failed", t);

                // Skips the add below, so a half-filled object never reaches the array.
                continue;
            }

            networkArray.put(networkObject);
        }

        return networkArray;
    }

    public NetworkTrackerTask(final Context context, final List<NetworkEvent> events, final NetworkResultListener listener) {
        super(context);
        this.events = events;
        this.resultListener = listener;
    }

    @Override
    public String getUrlPath() {

        String urlPath = "";

        if (null != endpoint && Validator.isUsable(endpoint.getUrlTemplate())) {
            // The JSON is rebuilt from the events each time the path is requested.
            urlPath = AdRequestUtils.fillNetworkEventMacros(AdManager.getInstance().getContext(), endpoint.getUrlTemplate(), buildJson(events));
        }

        return urlPath;
    }

    @Override
    public String getBaseUrl() {

        String finalBaseUrl = "";

        if (null != endpoint && Validator.isUsable(endpoint.getUrl())) {

            finalBaseUrl = endpoint.getUrl();

            if (ApiConfig.apiHost.contains(ApiConfig.apiHostMarker)) {

                // Replace prod api with stage api host
                finalBaseUrl = finalBaseUrl.replace("https://ads.example/api/", ApiConfig.apiHost);
            }
        }

        return finalBaseUrl;
    }

    @Override
    public void onPostExecute(final String result) {

        // Without a listener the outcome is only logged.
        if (null == resultListener) {

            Logger.warn("resultDelegate for SendNetworkTrackerTask not present, cannot notify result!");

        } else if (Validator.isUsable(result)) {

            resultListener.onSuccess(null);

        } else {

            resultListener.onFailure("failed to send network tracker data!");
        }
    }

    @Override
    public String parseResponse(final String response) {

        return response;
    }

    @Override
    public HttpRequest getRequest() {
        final HttpRequest defaultRequest = new HttpRequest();

        if (null != endpoint) {
            // Without an endpoint the request keeps its default method.
            defaultRequest.method = endpoint.getMethod();
        }

        return defaultRequest;
    }

    public interface NetworkResultListener extends ResultListener<Void, String> {
    }

}
