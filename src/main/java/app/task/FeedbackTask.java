/*
 * Submits feedback on an ad offer to the submit_feedback endpoint. It fills the path template with
 * the feedback through the watch-time macro helper. The base URL and path are empty when the
 * endpoint is missing or its fields are unusable, and the endpoint decides the HTTP method. The
 * outcome is only logged with the offer id; no listener is involved.
 */
package app.task;

import android.content.Context;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.util.AdRequestUtils;
import ad.util.ApiConfig;
import ad.util.Validator;
import app.model.TrackerEndpoint;
import app.model.OfferFeedback;
import logging.Logger;

/**
 * FeedbackTask posts feedback for ad detail
 */
public final class FeedbackTask extends AsyncRequestTask<String> {

    /**
     * May be null when no such endpoint is registered; each method checks for that before use.
     */
    public TrackerEndpoint endpoint = AdNetworkRegistry.getInstance().get("submit_feedback");
    public OfferFeedback feedback;

    public FeedbackTask(final Context context, final OfferFeedback feedback) {
        super(context);
        this.feedback = feedback;
    }

    @Override
    public String getUrlPath() {

        if (null != endpoint && Validator.isUsable(endpoint.getUrlTemplate())) {
            // The whole feedback object is handed to the macro helper to fill the template.
            return AdRequestUtils.fillWatchTimeMacros(AdManager.getInstance().getContext(), endpoint.getUrlTemplate(), feedback);
        }

        return "";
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
        if (Validator.isUsable(result)) {

            // Both branches read the offer id, so the task needs a non-null feedback.
            Logger.info("successfully sent ad-feedback for offerId: " + feedback.getOfferId());

        } else {

            Logger.info("failed to send ad-feedback for offerId: " + feedback.getOfferId());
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
            defaultRequest.method = endpoint.getMethod();
        }

        return defaultRequest;
    }
}
