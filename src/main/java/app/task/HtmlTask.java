/*
 * Downloads content from a caller-given URL, using that URL whole as the base with an empty path
 * and a default request. The raw body goes to an HtmlResultListener. Only a usable body counts as
 * success; anything else reaches onFailure with a fixed message.
 */
package app.task;

import android.content.Context;

import ad.util.Validator;
import logging.Logger;

/**
 * HtmlTask downloads an HTML resource
 */
public final class HtmlTask extends AsyncRequestTask<String> {

    public HtmlResultListener resultListener;
    public String url;

    public HtmlTask(final Context context, final String url, final HtmlResultListener listener) {
        super(context);
        this.url = url;
        this.resultListener = listener;
    }

    @Override
    public String getUrlPath() {

        return "";
    }

    @Override
    public String getBaseUrl() {

        // The caller's URL is used as given, with no host swap or macro filling.
        return url;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(final String result) {

        // Without a listener the result is dropped after a warning.
        if (null == resultListener) {

            Logger.warn("resultDelegate for GetHTMLTask not present, cannot notify result!");
            return;
        }

        // Only usable content is passed on as a success
        if (Validator.isUsable(result)) {

            Logger.warn("Got response of :" + url);

            resultListener.onSuccess(result);

        } else {

            resultListener.onFailure("failed to load html content!");
        }
    }

    public void onContentLoaded(final String result) {

    }

    @Override
    public String parseResponse(final String response) {

        // There is no parsing; the body itself is the result.
        return response;
    }

    @Override
    public HttpRequest getRequest() {

        return new HttpRequest();
    }

    public interface HtmlResultListener extends ResultListener<String, String> {

    }
}
