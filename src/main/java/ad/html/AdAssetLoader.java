/*
 * Starts background fetches of shared ad assets and keeps what arrives in static fields or in the
 * file cache for other code to read. The three text fetchers use the same pattern. Each one reads
 * a path from PreferenceStore and skips the fetch if its previous HtmlTask is still pending or
 * running, or if its field already holds text. It then stores the downloaded text only in the
 * task's success callback. downloadInterstitialFrames caches the border image and close icon under
 * a fixed key in CacheFiles.getPiFolder(), where InterstitialView later looks them up by the same
 * URL and key. fetchGesture passes a zip URL to GestureManager only after a configured number of
 * seconds has passed.
 */
package ad.html;

import android.content.Context;
import android.os.AsyncTask;

import ad.progress.GestureManager;
import ad.util.AdUtils;
import ad.util.CacheFiles;
import ad.util.Validator;
import ads.om.OmidSessionManager;
import app.model.PreferenceStore;
import app.task.DownloadFileTask;
import app.task.HtmlTask;
import logging.Logger;

public class AdAssetLoader {
    /**
     * Replaced only by the success callback in fetchImaHtml; while AdUtils.isValidString accepts
     * the current value, no new download is started.
     */
    public static String imaHtml=""; //IMA HTML wrapper text
    public static String omJs=""; //OM service JS text

    public static String vpaidHtml=""; //VPAID HTML wrapper text

    public static String gestureData="";

    /**
     * One task handle per resource, kept so the next call can check its status and avoid starting
     * a second download while one is still queued or running.
     */
    public static HtmlTask htmlWrapperTask;
    public static HtmlTask omJsTask;
    public static HtmlTask vpaidHtmlTask;

    /**
     * Runs a gesture fetch only when an interval is configured and more seconds than that interval
     * have passed since the stored last-fetch time. For example, with an interval of 3600 and a
     * last fetch 7,200,000 ms ago, the elapsed time is 7200 s, so the fetch proceeds.
     */
    public static void fetchGesture(Context context) {
        try {

            String log="";

            // An interval of zero or less disables gesture fetching entirely.
            if(PreferenceStore.getInstance().getGestureFetchInterval()>0) {
                // seconds elapsed since the last gesture fetch
                long lastDownloaded =  (System.currentTimeMillis() - PreferenceStore.getInstance().getLastGestureFetched())/1000;

                // The comparison is strict, so an elapsed time exactly equal to the interval does
                // not trigger a fetch.
                if(lastDownloaded > PreferenceStore.getInstance().getGestureFetchInterval()) {

                    String path = PreferenceStore.getInstance().getGestureDataZipUrl();

                    if(AdUtils.isValidString(path)) {
                        GestureManager gestureManager = new GestureManager();

                        gestureManager.initLibrary(context, path);
                        // Returning here skips the warning below, so only the reasons for skipping
                        // are logged.
                        return;
                    }else {

                        log = "Gesture path not found";

                    }
                }else {
                    log = "gesture last fetched at :"+lastDownloaded;
                }
            }else {
                log = "gesture fetch not enabled";
            }
            Logger.warn(log);
        } catch (Throwable e) {
            Logger.warn("Gesture fetch failed ",e);
        }
    }


    public static void fetchImaHtml(Context context) {
        try {
            // A PENDING task counts as in progress just like a RUNNING one; only a FINISHED task
            // or a null handle lets a new download start.
            if (htmlWrapperTask != null && (htmlWrapperTask.getStatus() == AsyncTask.Status.RUNNING || htmlWrapperTask.getStatus() == AsyncTask.Status.PENDING)) {
                Logger.debug("Cancel Task : htmlWrapperTask Already Running");
                return;
            }
            String path = PreferenceStore.getInstance().getHtmlWrapperPath();

            // A non-empty result from an earlier success blocks refetching; after a failure the
            // field is unchanged, so a later call tries again.
            if (Validator.isUsable(path) && !AdUtils.isValidString(imaHtml)) {

                htmlWrapperTask = new HtmlTask(context, path, new HtmlTask.HtmlResultListener(){

                    @Override
                    public void onFailure(String error) {
                        String log = "Failed to  download IMA HTML : "+error;
                        Logger.info(log);
                    }

                    @Override
                    public void onSuccess(String html) {
                        imaHtml=html;
                        String log = "Successfully downloaded IMA HTML";
                        Logger.info(log);
                    }
                });

                // Each of the three text fetches passes its own key here before runParallel starts
                // the task.
                htmlWrapperTask.onContentLoaded("html_wrapper_path");
                htmlWrapperTask.runParallel();
            }
        }catch(Throwable e){
            Logger.logException(e);
        }
    }

    /**
     * Starts up to two independent file downloads, the border image first and then the close icon.
     * If the border URL is unusable, the method returns early, so the close icon is not fetched
     * either.
     */
    public static void downloadInterstitialFrames(Context context){
        try {
            String path = PreferenceStore.getInstance().getBorderImageUrl();
            if (!Validator.isUsable(path)) {
                return;
            }
            // The file name comes from the URL plus the "TELLALIN" key, so the same URL maps to the
            // same cached file. isFileCached must be given the same key and folder.
            String fileName = CacheFiles.buildFileName(path, "TELLALIN");

            // A download starts only when no cached file exists for this URL, key and folder.
            if(!CacheFiles.isFileCached(context,path,"TELLALIN",CacheFiles.getPiFolder())){
                DownloadFileTask downloadBorderImage = new DownloadFileTask(context, path, fileName, CacheFiles.getPiFolder(), new DownloadFileTask.DownloadCallback() {
                    @Override
                    public void onProgress(double progress) {
                        // Progress is a fraction scaled to a truncated percent; for example, 0.456
                        // times 100 gives 45.6, which the cast turns into 45.
                        Logger.info("downloadInterstitialFrameData:  file download progress: " + (int) (progress*100) + "%" );
                    }

                    @Override
                    public void onFailure(String error) {
                        Logger.info("downloadInterstitialFrameData:  file failed to download! error: " + error);
                    }

                    @Override
                    public void onSuccess(String filePath) {
                        Logger.info("downloadInterstitialFrameData file downloaded at: " + filePath);
                    }
                });

                // The call does not wait for the download, and the callbacks only log. Whether the
                // download finished is learned later by checking the cache file.
                downloadBorderImage.runParallel();
            }

            String closeIconUrl = PreferenceStore.getInstance().getCloseButtonUrl();
            if (!Validator.isUsable(closeIconUrl)) {
                return;
            }

            fileName = CacheFiles.buildFileName(closeIconUrl, "TELLALIN");

            if(!CacheFiles.isFileCached(context,closeIconUrl,"TELLALIN",CacheFiles.getPiFolder())){
                DownloadFileTask downloadIcon = new DownloadFileTask(context, closeIconUrl, fileName, CacheFiles.getPiFolder(), new DownloadFileTask.DownloadCallback() {
                    @Override
                    public void onProgress(double progress) {
                        Logger.info("downloadInterstitialFrameData:  file download progress: " + (int) (progress*100) + "%" );
                    }

                    @Override
                    public void onFailure(String error) {
                        Logger.info("downloadInterstitialFrameData:  file failed to download! error: " + error);
                    }

                    @Override
                    public void onSuccess(String filePath) {
                        Logger.info("downloadInterstitialFrameData file downloaded at: " + filePath);
                    }
                });

                downloadIcon.runParallel();
            }
        } catch (Exception e) {
            Logger.warn("failed to start download: " , e);
        }
    }

    public static void fetchOmJs(Context context) {
        // This check runs before the try block, so nothing is downloaded and nothing is logged
        // when OM is unavailable.
        if(!OmidSessionManager.isOmAvailable()){
            return;
        }

        try {
            if (omJsTask != null && (omJsTask.getStatus() == AsyncTask.Status.RUNNING || omJsTask.getStatus() == AsyncTask.Status.PENDING)) {
                Logger.debug("Cancel Task : omServiceJSTask Already Running");
                return;
            }
            String path = PreferenceStore.getInstance().getOmJsServicePath();
            // Follows the same rule as the other fetchers: a usable path is needed, and the
            // download is skipped while omJs already holds usable text.
            if (Validator.isUsable(path) && !AdUtils.isValidString(omJs)) {
                omJsTask = new HtmlTask(context, path, new HtmlTask.HtmlResultListener(){

                    @Override
                    public void onFailure(String error) {
                        String log = "Failed to  download OM JS : "+error;
                        Logger.info(log);
                    }

                    @Override
                    public void onSuccess(String html) {
                        omJs=html;
                        String log = "Successfully downloaded OM JS";
                        Logger.info(log);
                    }
                });
                omJsTask.onContentLoaded("om_js_service_path");
                omJsTask.runParallel();
            }
        }catch(Throwable e){
            Logger.logException(e);
        }
    }

    /**
     * Mirrors fetchImaHtml but uses its own task handle, preference path and target field, so it
     * runs independently of the other two fetches.
     */
    public static void fetchVpaidHtml(Context context) {
        try {
            if (vpaidHtmlTask != null && (vpaidHtmlTask.getStatus() == AsyncTask.Status.RUNNING || vpaidHtmlTask.getStatus() == AsyncTask.Status.PENDING)) {
                Logger.debug("Cancel Task : vpaidHTMLTask Already Running");
                return;
            }
            String path = PreferenceStore.getInstance().getVpaidHtmlWrapperPath();

            if (Validator.isUsable(path) && !AdUtils.isValidString(vpaidHtml)) {

                vpaidHtmlTask = new HtmlTask(context, path, new HtmlTask.HtmlResultListener(){

                    @Override
                    public void onFailure(String error) {
                        String log = "Failed to  download VPAID HTML : "+error;
                        Logger.info(log);
                    }

                    @Override
                    public void onSuccess(String html) {
                        vpaidHtml=html;
                        String log = "Successfully downloaded VPAID HTML";
                        Logger.info(log);
                    }
                });
                vpaidHtmlTask.onContentLoaded("vpaid_html_wrapper_path");
                vpaidHtmlTask.runParallel();
            }
        }catch(Throwable e){
            Logger.logException(e);
        }
    }

}
