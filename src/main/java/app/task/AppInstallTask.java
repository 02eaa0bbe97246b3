/*
 * Tells the ad server the app was installed, using the endpoint registered as app_install_tracker
 * for the URL, the path template and the HTTP method. When that endpoint is absent or its fields
 * are unusable, the base URL and path fall back to empty strings. A usable response sets the
 * install-tracker-fired flag in PreferenceStore; any other result is only logged and leaves the
 * flag as it was.
 */
package app.task;

import android.content.Context;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.util.AdRequestUtils;
import ad.util.ApiConfig;
import ad.util.Validator;
import app.model.TrackerEndpoint;
import app.model.PreferenceStore;
import logging.Logger;

/**
 * AppInstallTask notifies the ad-server of the app install
 */
public final class AppInstallTask extends AsyncRequestTask<String> {

    /**
     * Looked up once when the task is created and may be null; every method below checks for that.
     */
    public final TrackerEndpoint endpoint = AdNetworkRegistry.getInstance().get("app_install_tracker");

    public AppInstallTask(final Context context) {
        super(context);
    }

    @Override
    public String getUrlPath() {

        if (null != endpoint && Validator.isUsable(endpoint.getUrlTemplate())) {
            return AdRequestUtils.fillRequestMacros(AdManager.getInstance().getContext(), endpoint.getUrlTemplate());
        }

        return "";
    }

    @Override
    public String getBaseUrl() {

        String finalBaseUrl = "";

        if (null != endpoint && Validator.isUsable(endpoint.getUrl())) {

            finalBaseUrl = endpoint.getUrl();

            // The production prefix is replaced only when the API host contains the marker;
            // otherwise the endpoint URL is kept.
            if (ApiConfig.apiHost.contains(ApiConfig.apiHostMarker)) {

                // Replace prod api with stage api host
                finalBaseUrl = finalBaseUrl.replace("https://ads.example/api/", ApiConfig.apiHost);
            }
        }

        return finalBaseUrl;
    }

    @Override
    public void onPostExecute(final String result) {

        // Only a usable response flips the stored flag, so it records a confirmed notification.
        if (Validator.isUsable(result)) {

            Logger.info("successfully notified app install!");
            // set app install state to true
            PreferenceStore.getInstance().setAppInstallTrackerFired(true);

        } else {

            Logger.info("failed to notify app install!");
        }
    }

    @Override
    public String parseResponse(final String response) {

        // The raw body is the result; onPostExecute only tests whether it is usable.
        return response;
    }

    @Override
    public HttpRequest getRequest() {
        final HttpRequest defaultRequest = new HttpRequest();

       // Without an endpoint the request keeps its default method.
       if(null != endpoint) {
            defaultRequest.method = endpoint.getMethod();
        }

        return defaultRequest;
    }
}
