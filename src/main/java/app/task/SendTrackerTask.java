/*
 * Fires a single tracking URL and, when that call fails, reports the failure to the endpoint
 * registered as "failed_tracker". doInBackground is overridden to call getBaseUrl directly, which
 * trims the URL and fills in the session id macro, and then it issues the request through
 * HttpClient. A non-success response or any exception leads to sendFailedTracker. That method
 * builds a URL from the failed tracker's template, with the original URL and tracking data filled
 * in, and sends it. Nothing happens after completion.
 */
package app.task;

import android.content.Context;

import java.util.UUID;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.util.AdRequestUtils;
import ad.util.ApiConfig;
import ad.util.HttpClient;
import ad.util.Validator;
import app.model.TrackerEndpoint;
import app.session.SessionManager;
import logging.Logger;
import exceptions.AdException;

public final class SendTrackerTask extends AsyncRequestTask<String> {

    public TrackerEndpoint tracker;
    public String url;
    public String trackingData;

    public SendTrackerTask(Context ctx, String url, String trackingData) {
        super(ctx);
        // May be null, in which case buildFailedUrl returns "" for every input.
        tracker = AdNetworkRegistry.getInstance().get("failed_tracker");
        this.url = url;
        this.trackingData = trackingData;
    }

    @Override
    public String getUrlPath() {
        return "";
    }

    @Override
    public String getBaseUrl() {
        // Trimming writes back to the field, so later calls see the trimmed, macro-filled URL.
        url = url.trim();

        try {
            if (url.contains("[TELLALIN_SESSION_ID]")) {
                UUID sessionId = SessionManager.getSessionId();
                // A missing session id replaces the macro with "", leaving the rest of the URL
                // intact.
                url = url.replace("[TELLALIN_SESSION_ID]", sessionId != null ? sessionId.toString() : "");
            }
        } catch (Exception e) {
            // If the session lookup throws, the failure-report URL is returned in place of the
            // tracker URL, and doInBackground then requests that URL as its main call.
            return buildFailedUrl(url);
        }

        return url;
    }

    public final String buildFailedUrl(String url) {
        String failedUrl = "";
        // All four checks must pass; otherwise an empty string is returned.
        if (tracker != null
                && Validator.isUsable(url)
                && Validator.isUsable(tracker.getUrl())
                && Validator.isUsable(tracker.getUrlTemplate())) {

            failedUrl = tracker.getUrl();
            // This is the same host swap as the session task: the fixed default prefix is replaced
            // by ApiConfig.baseUrl when that contains the host marker.
            failedUrl = ApiConfig.baseUrl.contains(ApiConfig.hostMarker)
                    ? failedUrl.replace("https://tracker.example/api/", ApiConfig.baseUrl)
                    : failedUrl;

            // The template is filled with the failed URL and trackingData, and the result is
            // appended after the base failed-tracker URL.
            failedUrl += AdRequestUtils.fillUrlAndOfferMacros(
                    AdManager.getInstance().getContext(), tracker.getUrlTemplate(), url, trackingData);
            Logger.verbose("Calling SendTrackerTask Failed with url " + failedUrl);
        }
        return failedUrl;
    }

    @Override
    public String doInBackground(final Void... params) {
        String simpleName = SendTrackerTask.class.getSimpleName();
        Logger.debug("executing " + simpleName + "...");

        // Declared outside the try so the catch can pass it on; if getBaseUrl itself threw, it is
        // still null there.
        String baseUrl = null;
        try {
            baseUrl = getBaseUrl();
            Logger.verbose("Calling SendTrackerTask with url " + baseUrl);
            Logger.debug("Calling SendTrackerTask with url " + baseUrl);
            HttpResponse response = HttpClient.getRequest(baseUrl);
            Logger.debug(simpleName + ", response: " + response.toString());

            if (response.success) {
                Logger.info("successfully sent tracker!");
                // Only a successful response returns a body; both failure paths fall through to
                // null.
                return parseResponse(response.body);
            } else {
                Logger.info("failed to send tracker!");
                sendFailedTracker(baseUrl);
            }
        } catch (Exception e) {
            sendFailedTracker(baseUrl);
            Logger.error("failed to execute " + simpleName + "!", e);
        }
        return null;
    }

    @Override
    public String parseResponse(final String response) {
        return response;
    }

    @Override
    public void onPostExecute(final String response) {
        // Do nothing.
    }

    @Override
    public HttpRequest getRequest() {
        return new HttpRequest();
    }

    /**
     * Only AdException from building or sending the report is caught and logged; the report is
     * sent once, with no retry.
     */
    public final void sendFailedTracker(final String baseUrl) {
        try {
            String failedUrl = buildFailedUrl(baseUrl);
            Logger.debug("Calling SendFailedTrackerTask with url " + failedUrl);
            HttpResponse failedResponse = HttpClient.getRequest(failedUrl);
            Logger.debug("SendFailedTracker response: " + failedResponse.toString());
        } catch (AdException e) {
            Logger.error("SendFailedTracker failed with ", e);
        }
    }
}
