/*
 * Runs an HTTP request off the main thread and turns the response into a typed result. Subclasses
 * supply the base URL, path and request, and doInBackground sends them through HttpClient and
 * hands the body to parseResponse. Any failure is logged and yields a null result. runSerial and
 * runParallel both post the start to the main looper before choosing an executor.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import exceptions.AdException;
import ad.util.HttpClient;
import logging.Logger;

public abstract class AsyncRequestTask<TResult> extends AsyncTask<Void, Double, TResult> {

    public AsyncRequestTask(Context context) {
    }

    public abstract String getBaseUrl();

    public abstract String getUrlPath();

    public abstract HttpRequest getRequest();

    @Override
    public TResult doInBackground(Void... params) {
        String simpleName = getClass().getSimpleName();
        Logger.info("executing " + simpleName + "...");
        try {
            String urlPath = getUrlPath();
            String baseUrl = getBaseUrl();
            HttpRequest request = getRequest();
            // For GET the path is logged appended to the base URL; for other methods it is logged
            // separately, labelled as parameters.
            if (request.method == HttpMethod.GET) {
                Logger.info(simpleName + " Request url: " + baseUrl + urlPath);
            } else {
                Logger.info(simpleName + " Request url: " + baseUrl + " parameters : " + urlPath);
            }

            String response = HttpClient.request(baseUrl, urlPath, request);
            // Response bodies are not logged for task classes whose simple name starts with
            // GetHTMLTask or FetchCategoryTask.
            if (!simpleName.startsWith("GetHTMLTask") && !simpleName.startsWith("FetchCategoryTask")) {
                Logger.info(simpleName + " response: " + response);
            }
            return parseResponse(response);
        } catch (Exception ex) {
            // AdException is logged by its message only, while other exceptions are logged with
            // their stack trace; either way null is returned, so subclasses must treat null as
            // failure.
            if (ex instanceof AdException) {
                Logger.error("failed to execute " + simpleName + "! " + ex.getMessage());
            } else {
                Logger.error("failed to execute " + simpleName + "!", ex);
            }
            return null;
        }
    }

    public abstract TResult parseResponse(String response);

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Double... values) {
    }

    public final void runSerial() {
        // AsyncTask must be started from the main thread, so the start is posted to the main
        // looper; each call creates a fresh SerialExecutor, and a task instance can still be
        // executed only once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executeOnExecutor(new SerialExecutor());
            }
        });
    }

    public final void runParallel() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses the shared BoundedSerialExecutor instance, unlike runSerial, which creates
                // a new executor on each call.
                executeOnExecutor(BoundedSerialExecutor.getInstance());
            }
        });
    }

}
