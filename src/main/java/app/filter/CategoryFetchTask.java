/*
 * Downloads the category of each app from a configured endpoint and saves the bundle-to-category
 * map through OfferStore, where AppFilter.loadCategoryMap later reads it. The endpoint, URL and
 * HTTP method come from the "get_apps_list" registry entry. parseResponse stores the map and
 * returns an empty string on success or null on failure, and onPostExecute reports a null result
 * to the delegate as failure.
 */
package app.filter;

import android.content.Context;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.util.AdRequestUtils;
import ad.util.AdUtils;
import ad.util.ApiConfig;
import ad.util.OfferStore;
import ad.util.Validator;
import app.model.TrackerEndpoint;
import app.task.AsyncRequestTask;
import app.task.HttpRequest;
import app.task.ResultListener;
import constants.ErrorCode;
import logging.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Use this class to invoke the <code>execute</code> method on a
 * <code>CategoryFetchTask</code> instance and save iab categories from
 * this accordingly.
 * <p/>
 * <p>This class extends {@link AsyncRequestTask} to fetch the iab category
 * of each app from the server</p>
 */

public final class CategoryFetchTask extends AsyncRequestTask<String> {

    public final TrackerEndpoint requestConfig;
    public ResultDelegate resultDelegate;
    public String errorMessage = "";

    /**
     * Constructor for the <code>CategoryFetchTask</code> class
     *
     * @param context        the context as parameter
     * @param resultDelegate the {@link ResultDelegate} object to receive result
     *                       notifications
     */
    public CategoryFetchTask(Context context, ResultDelegate resultDelegate) {
        super(context);

        // The endpoint entry may be absent; each getter below checks it for null and falls back to
        // an empty value.
        requestConfig = AdNetworkRegistry.getInstance().get("get_apps_list");
        this.resultDelegate = resultDelegate;
    }

    @Override
    public String getUrlPath() {

        if (requestConfig != null && Validator.isUsable(requestConfig.getUrlTemplate())) {
            // Fills the OS and ID macros in the path template from the shared AdManager context.
            return AdRequestUtils.fillOsIdMacros(AdManager.getInstance().getContext(), requestConfig.getUrlTemplate());
        }
        return "";
    }

    @Override
    public String getBaseUrl() {

        String baseUrl = "";
        if (requestConfig != null && Validator.isUsable(requestConfig.getUrl())) {
            baseUrl = requestConfig.getUrl();

            // When the configured API base contains the expected prefix, the default API root in
            // the stored URL is replaced with that configured base.
            if (ApiConfig.baseUrl.contains(ApiConfig.urlPrefix)) {
                baseUrl = baseUrl.replace("https://vdo.video-ads.example/api/", ApiConfig.baseUrl);
            }
        }
        return baseUrl;
    }

    @Override
    public void onPostExecute(String result) {
        // Without a delegate the result is dropped, though parseResponse may already have saved
        // the categories.
        if (resultDelegate == null) {
            Logger.log("resultDelegate for FetchCategoryTask not present, cannot notify result!");
            return;
        }

        if (result != null) {
            resultDelegate.onSuccess(result);
        } else {
            Logger.logError(errorMessage);
            resultDelegate.onFailure(errorMessage);
        }
    }

    @Override
    public String parseResponse(String response) {

        try {
            if (AdUtils.isValidString(response)) {

                // Expects an object with an "apps" array; each entry needs both "bundleName" and
                // "iabCategoryName" to be kept.
                JSONArray apps = new JSONObject(response).optJSONArray("apps");
                if (apps != null && apps.length() > 0) {
                    HashMap<String, String> categories = new HashMap<>();
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.optJSONObject(i);
                        String bundleName = app.optString("bundleName");
                        String category = app.optString("iabCategoryName");
                        // Entries missing either value are skipped; a repeated bundle name keeps
                        // its last category.
                        if (AdUtils.isValidString(bundleName) &&
                                AdUtils.isValidString(category)) {
                            bundleName = bundleName.trim();
                            category = category.trim();
                            categories.put(bundleName, category);
                        }
                    }

                    // An empty string is the success marker. An empty map or a failed save falls
                    // through to return null.
                    if (categories.size() > 0) {
                        if (OfferStore.saveCategories(AdManager.getInstance()
                                .getContext(), categories)) {
                            return "";
                        }
                    }
                }
            }
        } catch (Throwable t) {
            errorMessage = ErrorCode.ERROR_UNKNOWN.toString();
            Logger.logError("Category request failed ", t);
        }

        // Every null return ends with this message, including after an exception.
        errorMessage = "Failed to get category data";
        return null;
    }

    @Override
    public HttpRequest getRequest() {
        final HttpRequest request = new HttpRequest();

        // With no endpoint entry, the request keeps HttpRequest's default method.
        if (requestConfig != null) {
            request.method = requestConfig.getMethod();
        }

        return request;
    }

    public interface ResultDelegate extends ResultListener<String, String> {

    }

}
