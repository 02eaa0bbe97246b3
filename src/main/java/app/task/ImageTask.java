/*
 * Downloads an image and decodes it to a Bitmap for a BitmapResultListener. It overrides
 * doInBackground to fetch the URL itself over HttpURLConnection, so parseResponse returns null.
 * downloadBitmap checks connectivity and applies the stored HTTP timeout to both connect and read.
 * It follows redirects by calling itself with the Location header and decodes only success
 * responses. Any failure yields null, which onPostExecute reports with the image URL.
 */
package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import ad.analytics.AdManager;
import ad.util.DeviceInfo;
import ad.util.HttpClient;
import app.model.PreferenceStore;
import logging.Logger;
import constants.ErrorCode;
import exceptions.AdException;

/**
 * ImageTask downloads and decodes an image asynchronously
 */
public class ImageTask extends AsyncRequestTask<Bitmap> {

    public BitmapResultListener resultListener;
    public String imageUrl;

    public ImageTask(final Context context, final String imageUrl, final BitmapResultListener listener) {
        super(context);
        this.imageUrl = imageUrl;
        this.resultListener = listener;
    }

    @Override
    public String getUrlPath() {

        return "";
    }

    @Override
    public void onPostExecute(final Bitmap result) {

        if (null == resultListener) {

            Logger.warn("resultDelegate for GetImageTask not present, cannot notify result!");
            return;
        }

        if (null != result) {

            resultListener.onSuccess(result);

        } else {

            resultListener.onFailure("failed to load image: " + imageUrl);
        }
    }

    /**
     * Returns null when there is no network, when the status is neither a redirect nor a success,
     * when the body cannot be decoded or when anything throws. The stream and connection are
     * closed in finally on every attempt, including each redirect hop.
     */
    public final Bitmap downloadBitmap(String url) {
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        Bitmap bitmap = null;

        try {
            if (!DeviceInfo.isNetworkConnected(AdManager.getInstance().getContext())) {
                // Thrown only to reach the catch block, which logs it and leaves bitmap null.
                throw new AdException(ErrorCode.ERROR_NO_CONNECTION.toString());
            }

            Logger.info("start ImageShowTask : " + url);

            // Get connection
            final URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();

            // Set timeouts from stored preferences
            final int httpTimeout = PreferenceStore.getInstance().getHttpTimeout();
            // One stored value serves as both the read and the connect timeout, in milliseconds as
            // HttpURLConnection expects.
            connection.setReadTimeout(httpTimeout);
            connection.setConnectTimeout(httpTimeout);

            // Set GET method
            connection.setRequestMethod(HttpMethod.GET.getValue());

            connection.setInstanceFollowRedirects(true);

            connection.setDoInput(true);

            // Connect
            connection.connect();

            // Handle redirect
            if (HttpClient.isRedirectCode(connection.getResponseCode())) {

                Map<String, List<String>> headers = connection.getHeaderFields();

                Logger.info("Test Redirect header : " + headers.get("Location"));

                // Only the first Location value is followed; a redirect without that header
                // throws, is caught and yields null.
                final String redirectUrl = headers.get("Location").get(0);

                // The recursive call opens its own connection; this one is still closed by the
                // finally block before the result returns.
                return downloadBitmap(redirectUrl);

            } else if (HttpClient.isSuccessCode(connection.getResponseCode())) {
                // Success, just decode the stream
                inputStream = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which ends as a failure.
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Throwable e) {
            Logger.error("ImageShowTask Image load failed", e);
        } finally {

            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {

                }
            }

            if (null != connection) {

                // Disconnect after each attempt
                connection.disconnect();
            }
        }

        return bitmap;
    }

    @Override
    public Bitmap doInBackground(final Void... params) {

        // The whole download happens here, on the URL given at construction.
        return downloadBitmap(imageUrl);
    }

    @Override
    public String getBaseUrl() {

        return imageUrl;
    }

    @Override
    public Bitmap parseResponse(final String response) {

        // Ignored as bitmap response is obtained at doInBackground
        return null;
    }

    @Override
    public HttpRequest getRequest() {

        return new HttpRequest();
    }

    public interface BitmapResultListener extends ResultListener<Bitmap, String> {
    }
}
