/*
 * Sends a score record to the gratification_tracker endpoint. The record fills the path template
 * via the network macro helper, the endpoint's URL becomes the base URL after the staging host
 * swap, and its method becomes the request method. Missing or unusable endpoint fields give empty
 * strings. Success or failure is judged by whether the raw response is usable, and is only logged.
 */
package app.task;

import android.content.Context;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.util.AdRequestUtils;
import ad.util.ApiConfig;
import ad.util.Validator;
import app.model.TrackerEndpoint;
import app.model.ScoreRecord;
import logging.Logger;

/**
 * GratificationTask sends mediation gratification data to ad-server
 */
public final class GratificationTask extends AsyncRequestTask<String> {

    /**
     * Fixed at construction and read only when the path is built.
     */
    public final ScoreRecord gratifyData;
    public TrackerEndpoint endpoint = AdNetworkRegistry.getInstance().get("gratification_tracker");

    public GratificationTask(final Context context, final ScoreRecord scoreRecord) {
        super(context);
        gratifyData = scoreRecord;
    }

    @Override
    public String getUrlPath() {

        if (null != endpoint && Validator.isUsable(endpoint.getUrlTemplate())) {
            return AdRequestUtils.fillNetworkMacros(AdManager.getInstance().getContext(), endpoint.getUrlTemplate(), gratifyData);
        }

        return "";
    }

    @Override
    public String getBaseUrl() {

        String finalBaseUrl = "";

        if (null != endpoint && Validator.isUsable(endpoint.getUrl())) {

            finalBaseUrl = endpoint.getUrl();

            // The swap happens only when the API host contains the marker; otherwise the endpoint
            // URL is used unchanged.
            if (ApiConfig.apiHost.contains(ApiConfig.apiHostMarker)) {

                // Replace prod api with stage api host
                finalBaseUrl = finalBaseUrl.replace("https://ads.example/api/", ApiConfig.apiHost);
            }
        }

        return finalBaseUrl;

    }

    @Override
    public void onPostExecute(final String result) {
        if (Validator.isUsable(result)) {

            Logger.info("successfully sent mediation gratify");

        } else {

            Logger.info("failed to sent mediation gratify");
        }
    }

    @Override
    public String parseResponse(final String response) {

        // The raw body is returned as it is for the usability check in onPostExecute.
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
}
