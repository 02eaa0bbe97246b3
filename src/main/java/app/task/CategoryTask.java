/*
 * Fetches a package-to-category mapping from the get_categories endpoint and counts how many
 * installed apps fall into each category. parseResponse reads the response field as a JSON array
 * of objects keyed by package name and matches those keys against the installed packages. It
 * returns the counts as a JSON object string. A null result means failure, and onPostExecute
 * passes the reason left in errorMessage to onFailure.
 */
package app.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ad.analytics.AdManager;
import ad.analytics.AdNetworkRegistry;
import ad.util.AdRequestUtils;
import ad.util.AdUtils;
import ad.util.ApiConfig;
import ad.util.Validator;
import app.model.TrackerEndpoint;
import logging.Logger;
import constants.ErrorCode;

/**
 * CategoryTask handles category get request
 */
public final class CategoryTask extends AsyncRequestTask<String> {

    public StringResultListener resultListener;
    /**
     * Set only on an empty match or an exception; an invalid response string or an unusable
     * response field yields null with this still empty.
     */
    public String errorMessage = "";
    public final TrackerEndpoint categoryEndpoint = AdNetworkRegistry.getInstance().get("get_categories");

    public CategoryTask(final Context context, final StringResultListener listener) {
        super(context);
        resultListener = listener;
    }

    @Override
    public String getUrlPath() {

        if (null != categoryEndpoint && Validator.isUsable(categoryEndpoint.getUrlTemplate())) {
            return AdRequestUtils.fillRequestMacros(AdManager.getInstance().getContext(), categoryEndpoint.getUrlTemplate());
        }

        return "";
    }
    @Override
    public String getBaseUrl() {

        String finalBaseUrl = "";

        if (null != categoryEndpoint && Validator.isUsable(categoryEndpoint.getUrl())) {

            finalBaseUrl = categoryEndpoint.getUrl();

            if (ApiConfig.apiHost.contains(ApiConfig.apiHostMarker)) {

                // Replace prod api with stage api host
                finalBaseUrl = finalBaseUrl.replace("https://ads.example/api/", ApiConfig.apiHost);
            }
        }

        return finalBaseUrl;
    }
    @Override
    public void onPostExecute(final String result) {

        // With no listener nothing is delivered; otherwise any non-null result goes to onSuccess.
        if (null == resultListener) {

            Logger.warn("resultDelegate for GetCategoryTask not present, cannot notify result!");
            return;
        } else if (null != result) {

            resultListener.onSuccess(result);

        } else {

            resultListener.onFailure(errorMessage);
        }
    }

    @Override
    public String parseResponse(final String response) {

        String data = null;

        try {

            if (AdUtils.isValidString(response)) {

                // The installed package list is built before the response is parsed, so the device
                // query runs for every valid response string.
                final PackageManager manager = AdManager.getInstance().getContext().getPackageManager();

                // Get all installed apps list
                final List<ApplicationInfo> appInfoList = manager.getInstalledApplications(PackageManager.GET_META_DATA);

                // Convert app info to package name list
                final List<String> packageNames = new ArrayList<>();

                for (ApplicationInfo app : appInfoList) {

                    packageNames.add(app.packageName);
                }

                // Parse raw response
                JSONObject responseJson = new JSONObject(response);

                // Get category value
                String responseValue = responseJson.optString("response").trim();

                // optString yields an empty string for a missing field, which fails this check and
                // leaves data null without an error message; a usable value is itself parsed as a
                // JSON array.
                if (Validator.isUsable(responseValue)) {

                    // Get Category array
                    JSONArray categoryJsonArray = new JSONArray(responseValue);

                    // Create JSON to hold app count per category
                    JSONObject categoryCountJson = new JSONObject();

                    // Array entries that are not objects come back null from optJSONObject and are
                    // skipped.
                    for (int i = 0; i < categoryJsonArray.length(); i++) {

                        JSONObject categoryJson = categoryJsonArray.optJSONObject(i);

                        if (null != categoryJson) {

                            // Get all keys from category json i.e. package names
                            Iterator<String> categoryKeys = categoryJson.keys();

                            while (categoryKeys.hasNext()) {

                                // Each key is a package name and only installed ones count. For
                                // example, entries {pkgA: Games} and {pkgB: Games, pkgC: Tools}
                                // with pkgA and pkgB installed give {Games: 2}. A non-string
                                // category value throws on the cast and ends the parse with the
                                // unknown error code.
                                String key = categoryKeys.next();

                                // Check if installed packages contain above category package name
                                if (packageNames.contains(key)) {

                                    // Get category value for above matched package
                                    String category = (String) categoryJson.get(key);

                                    // Increase count for respect category
                                    categoryCountJson.put(category, (categoryCountJson.optInt(category, 0) + 1));
                                }
                            }
                        }
                    }

                    Logger.info("Category data :" + categoryCountJson.toString());

                    // An empty count object is treated as failure, so a response with no installed
                    // matches reaches onFailure with the matching-category message.
                    if (categoryCountJson.length() > 0) {

                        // Set category count json as data
                        data = categoryCountJson.toString();

                    } else {
                        errorMessage = "Failed to get matching category";
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, including malformed JSON, discards the partial counts because data is
            // still null.
            errorMessage = ErrorCode.ERROR_UNKNOWN.toString();
            Logger.error("Category request failed ", e);
        }

        return data;
    }

    @Override
    public HttpRequest getRequest() {
        final HttpRequest defaultRequest = new HttpRequest();

        if(null != categoryEndpoint) {
            defaultRequest.method = categoryEndpoint.getMethod();
        }

        return defaultRequest;
    }

    public interface StringResultListener extends ResultListener<String, String> {
    }
}
