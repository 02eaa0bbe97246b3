/*
 * Sends session details to the endpoint registered as "session_tracker" and reports the outcome
 * through an optional ResultDelegate. The tracker is looked up once at construction. getBaseUrl,
 * getUrlPath and getRequest all read it, and they fall back to "" or a default request when it is
 * absent. The details JSON is serialized into the URL template's macro instead of being sent as a
 * separate body.
 */
package app.task;

import android.content.Context;

import org.json.JSONObject;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.util.AdRequestUtils;
import ad.util.ApiConfig;
import ad.util.Validator;
import app.model.TrackerEndpoint;
import logging.Logger;

public final class SendSessionDetailsTask extends AsyncRequestTask<String> {

    public JSONObject details;
    public TrackerEndpoint tracker;
    public ResultDelegate resultDelegate;

    public SendSessionDetailsTask(final Context ctx, final JSONObject details,
                                  final ResultDelegate resultDelegate) {
        super(ctx);
        // Can be null if nothing is registered under that key; each method that uses it checks for
        // null first.
        tracker = AdNetworkRegistry.getInstance().get("session_tracker");
        this.details = details;
        this.resultDelegate = resultDelegate;
    }

    @Override
    public String getUrlPath() {
        String path = "";
        if (tracker != null && Validator.isUsable(tracker.getUrlTemplate())) {
            // The whole details object is stringified and substituted into the template's macro.
            path = AdRequestUtils.fillStatMacro(AdManager.getInstance().getContext(),
                    tracker.getUrlTemplate(), details.toString());
        }
        return path;
    }

    @Override
    public String getBaseUrl() {
        String url = "";

        if (tracker != null && Validator.isUsable(tracker.getUrlTemplate())) {
            url = tracker.getUrl();
            // When the configured base URL carries the host marker, the fixed default prefix in
            // the tracker URL is replaced by that base URL, so the request goes to the configured
            // host.
            if (ApiConfig.baseUrl.contains(ApiConfig.hostMarker)) {
                url = url.replace("https://tracker.example/api/", ApiConfig.baseUrl);
            }
        }

        return url;
    }

    @Override
    public String parseResponse(final String response) {
        return response;
    }

    @Override
    public void onPostExecute(final String response) {
        if (resultDelegate == null) {
            Logger.debug("resultDelegate for SendSessionDetailsTask not present, cannot notify result!");
        } else if (Validator.isUsable(response)) {
            // The result type is Void, so success carries null.
            resultDelegate.onSuccess(null);
        } else {
            resultDelegate.onFailure("failed to send session data!");
        }
    }

    @Override
    public HttpRequest getRequest() {
        HttpRequest request = new HttpRequest();
        if (tracker != null) {
            // The HTTP method comes from the tracker; without a tracker the request keeps
            // HttpRequest's default.
            request.method = tracker.getMethod();
        }
        return request;
    }

    public interface ResultDelegate extends ResultListener<Void, String> {

    }
}
