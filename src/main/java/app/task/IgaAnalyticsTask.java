/*
 * Reports how long an offer was engaged to the iga_tracker endpoint. The constructor converts the
 * elapsed time to minutes, and getUrlPath fills the endpoint's template with the offer id and
 * those minutes. The endpoint also supplies the base URL, after the staging host swap, and the
 * request method. A usable response reaches the listener's onSuccess with no payload; any other
 * result reaches onFailure.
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
 * IgaAnalyticsTask sends IGA analytics data to ad-server
 */
public final class IgaAnalyticsTask extends AsyncRequestTask<String> {

    public String offerId;
    public float elapsedMinutes;
    public IgaResultListener resultListener;
    public TrackerEndpoint endpoint = AdNetworkRegistry.getInstance().get("iga_tracker");

    public IgaAnalyticsTask(final Context context, final String offerId, final long elapsedTime, final IgaResultListener listener) {
        super(context);
        this.offerId = offerId;
        // Treats elapsedTime as milliseconds and converts it to fractional minutes: 90000 / 1000f
        // / 60f gives 1.5. The float literals keep the fraction instead of truncating it.
        this.elapsedMinutes = elapsedTime / 1000f / 60f;
        this.resultListener = listener;
    }

    @Override
    public String getUrlPath() {

        if (null != endpoint && Validator.isUsable(endpoint.getUrlTemplate())) {
            return AdRequestUtils.fillSessionTimeMacros(AdManager.getInstance().getContext(), endpoint.getUrlTemplate(), offerId, elapsedMinutes);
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

        // Without a listener the outcome is only logged.
        if (null == resultListener) {

            Logger.warn("resultDelegate for SendIGAAnalyticsTask not present, cannot notify result!");

        } else if (Validator.isUsable(result)) {

            // The listener's success type is Void, so null is the only payload.
            resultListener.onSuccess(null);

        } else {

            resultListener.onFailure("failed to send IGA Analytics data!");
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

    public interface IgaResultListener extends ResultListener<Void, String> {
    }

}
