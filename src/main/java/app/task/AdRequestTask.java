/*
 * Requests an ad campaign for one ad network and ad config, then reports the outcome to an
 * AdResultListener. The base URL is the network's placement template with screen macros filled in.
 * Native formats also get a JSON body path and a POST request with a JSON content type.
 * parseResponse turns the markup into an AdCampaign and rejects it when the format is unsupported,
 * the factory yields null or the app filter flags it. Each rejection leaves a reason in
 * errorMessage, which onPostExecute appends to the failure message when no campaign arrives.
 */
package app.task;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;

import ad.analytics.AdManager;
import ad.model.AdCampaign;
import ad.model.AdCampaignFactory;
import ad.response.AdResponseParser;
import ad.tracking.Tracker;
import ad.util.AdRequestUtils;
import ad.util.ApiConfig;
import app.filter.AppFilter;
import java.util.List;
import logging.Logger;
import constants.ErrorCode;
import ad.event.VideoEvent;
import exceptions.AdException;

/**
 * AdRequestTask handles ad request to ad network
 */
public final class AdRequestTask extends AsyncRequestTask<AdCampaign> {

    public AdNetwork adNetwork;
    public AdConfig adConfig;
    public AdResultListener resultListener;
    /**
     * Failure reason written by parseResponse and appended to the onFailure message; it stays
     * empty when the factory returns null without setting one.
     */
    public String errorMessage = "";

    public AdRequestTask(final Context context, final AdNetwork adNetwork, final AdConfig adConfig, final AdResultListener listener) {
        super(context);
        this.adNetwork = adNetwork;
        this.adConfig = adConfig;
        this.resultListener = listener;
    }

    @Override
    public String getUrlPath() {

        // For native ads the path is the JSON built from the config; for every other format the
        // empty string is returned.
        String data = "";

        // Create data based on ad format
        if (adConfig.adFormat == AdFormat.NATIVE) {

            data = AdRequestUtils.buildNativeAdJson(adConfig).toString();

        }

        return data;
    }

    @Override
    public void onPostExecute(final AdCampaign result) {

        // Without a listener the outcome is only logged, never delivered.
        if (null == resultListener) {
            Logger.warn("resultDelegate for GetAdTask not present, cannot notify result!");
            return;
        }

        if (null != result) {
            resultListener.onSuccess(result);
        } else {
            resultListener.onFailure("failed to get ad with " + adConfig.toStringForLog() + "! " + errorMessage);
        }
    }

    @Override
    public String getBaseUrl() {

        // Fetch url template from ad-network info
        final String urlTemplate = adNetwork.getAdNetworkInfo().getPlacement();

        // Fill in appropriate ad-related values
        final String adBaseUrl = AdRequestUtils.fillScreenMacros(AdManager.getInstance().getContext(), urlTemplate, adConfig);

        String finalBaseUrl = adBaseUrl;

        // The fixed production prefix is swapped for the configured host only when that host
        // contains the marker; otherwise the filled placement URL is used unchanged.
        if (ApiConfig.apiHost.contains(ApiConfig.apiHostMarker)) {

            // Replace prod api with stage api host
            finalBaseUrl = adBaseUrl.replace("https://ads.example/api/", ApiConfig.apiHost);

        }

        return finalBaseUrl;
    }

    @Override
    public AdCampaign parseResponse(final String response) {
        AdCampaign adCampaign = null;

        try {

            // The parsed markup is kept because it is both the factory's input and, for end-card
            // campaigns, the value stored on the campaign.
            final String responseWithTime = AdResponseParser.parseAdMarkup(response, adConfig);

            // Validate ad-unit
            final boolean adUnitSupported = adNetwork.getAdNetworkInfo().supportsFormat(adConfig);

            // The format check runs after parsing, so a malformed response fails with an
            // AdException before an unsupported format can be reported.
            if (!adUnitSupported) {
                errorMessage = "AdUnit Not Supported";

                return null;
            }

            // Valid ad-unit
            final Context context = AdManager.getInstance().getContext();
            // The context passed here comes from AdManager, not from the task's constructor.
            adCampaign = AdCampaignFactory.loadCampaign(responseWithTime, AdManager.getInstance().getContext(), adNetwork.getAdNetworkInfo(), adConfig);

            if (adCampaign == null) {

                return null;
            }

            // A filtered campaign is dropped, but first any trackers registered under the CPI
            // filter event are sent, one SendTrackerTask each, through runSerial.
            if (AppFilter.isFiltered(adCampaign, context)) {

                errorMessage = "Invalid Campaign";

                Logger.error("Invalid Campaign");

                // If tracking events for CPI filter are present, fire them.
                if (null != adCampaign.getTrackingEvents()) {

                    final List<Tracker> trackers = adCampaign.getTrackingEvents().get(VideoEvent.CPI_FILTER.getValue());

                    // Send tracker if any
                    if (null != trackers && !trackers.isEmpty()) {
                        for (Tracker tracker : trackers) {

                            new SendTrackerTask(context, tracker.getUrl(), adCampaign.getBannerUrl()).runSerial();
                        }
                    }
                }

                return null;
            }

            // Keep the parsed markup on campaigns with an end card
            if (adCampaign.isEndCardEnabled()) {
                adCampaign.setAdvertiser(responseWithTime);
            }

            return adCampaign;

        } catch (AdException e) {
            // AdException messages become the failure reason as they are; any other throwable is
            // reported as the unknown error code and logged with its stack trace.
            errorMessage = e.getMessage();
            Logger.error(errorMessage);
        } catch (Throwable t) {

            errorMessage = ErrorCode.ERROR_UNKNOWN.toString();
            Logger.error("Ad request failed ", t);
        }

        return null;
    }

    @Override
    public HttpRequest getRequest() {
        // Create default request
        final HttpRequest defaultRequest = new HttpRequest();
        // Only native requests switch to POST with a JSON content type; every other format keeps
        // the request defaults.
        if (adConfig.adFormat == AdFormat.NATIVE) {
            defaultRequest.method = HttpMethod.POST;
            defaultRequest.contentType = "application/json";
        }
        return defaultRequest;
    }

    public interface AdResultListener extends ResultListener<AdCampaign, String> {
    }
}
