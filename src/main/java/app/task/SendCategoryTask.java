/*
 * Posts category count data, held as a string, to the post_categories_count endpoint. getUrlPath
 * fills the endpoint's template with that string through the category macro helper. getBaseUrl
 * takes the endpoint's URL with the staging host swap, and the endpoint's method is used when it
 * exists. The listener gets onSuccess with null for a usable response and onFailure otherwise.
 */
package app.task;

import android.content.Context;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.util.AdRequestUtils;
import ad.util.ApiConfig;
import ad.util.Validator;
import app.model.TrackerEndpoint;
import logging.Logger;

/**
 * SendCategoryTask sends category data to ad-server
 */
public final class SendCategoryTask extends AsyncRequestTask<String> {

    /**
     * Passed unchanged to the category macro helper when the path is built.
     */
    public String categoryData;
    public CategoryResultListener resultListener;
    public TrackerEndpoint endpoint = AdNetworkRegistry.getInstance().get("post_categories_count");

    public SendCategoryTask(final Context context, final String categoryData, final CategoryResultListener listener) {
        super(context);
        this.categoryData = categoryData;
        this.resultListener = listener;
    }

    @Override
    public String getUrlPath() {

        if (null != endpoint && Validator.isUsable(endpoint.getUrlTemplate())) {
            return AdRequestUtils.fillCategoryMacros(AdManager.getInstance().getContext(), endpoint.getUrlTemplate(), categoryData);
        }

        return "";
    }

    @Override
    public String getBaseUrl() {

        String finalBaseUrl = "";

        if (null != endpoint && Validator.isUsable(endpoint.getUrlTemplate())) {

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

            Logger.warn("resultDelegate for SendCategoryTask not present, cannot notify result!");

        } else if (Validator.isUsable(result)) {

            resultListener.onSuccess(null);

        } else {

            resultListener.onFailure("failed to send category data!");
        }
    }

    @Override
    public String parseResponse(final String response) {

        // The raw body is returned for the usability check in onPostExecute.
        return response;
    }

    @Override
    public HttpRequest getRequest() {
        final HttpRequest defaultRequest = new HttpRequest();

        if (null != endpoint) {
            defaultRequest.method = endpoint.getMethod();
        }

        return defaultRequest;
    }

    public interface CategoryResultListener extends ResultListener<Void, String> {
    }

}
