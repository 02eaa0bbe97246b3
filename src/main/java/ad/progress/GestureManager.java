/*
 * Runs timed gesture prompts over a host view. initLibrary downloads and unzips gesture data into
 * the cache folder, and init loads the gesture library from there and parses a JSON response into
 * pending tasks keyed by start time. startGesture picks the task whose window covers a given time,
 * starts its countdown and lays a web view with the prompt image and a gesture overlay over
 * parentView, with a background sound. Each drawn gesture is matched against the library, and
 * handleResult records the first outcome, shows a result image, sends the matching tracker and
 * sets a one-second timer that calls finish, which files the task, tears down the views and sound
 * and tells the listener to reset. The listener must be set before init, and parentView before
 * startGesture, or no overlay appears.
 */
package ad.progress;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import ad.util.AdUtils;
import ad.util.CacheFiles;
import ad.util.Validator;
import ad.util.ZipExtractor;

import app.model.PreferenceStore;
import app.task.DownloadFileTask;
import app.task.SendTrackerTask;

import logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class GestureManager {

    /**
     * Host that receives the gesture container; while it is null, attachGestureListener only logs
     * and shows nothing.
     */
    public ViewGroup parentView;
    public GestureListener listener;


    public RelativeLayout gestureContainer;
    public WebView webView;
    public MediaPlayer mediaPlayer;
    /**
     * Set by releaseWebView and cleared when attachGestureListener builds a new web view; while it
     * is true, releaseWebView returns at once.
     */
    public boolean destroyed = false;

    /**
     * Tasks keyed by their start time in milliseconds, taken from the JSON keys;
     * findPendingGesture removes a task when it matches, so each task can start only once.
     */
    public Hashtable<Long, GestureTask> pendingGestures;
    public Hashtable<Long, GestureTask> completedGestures;
    /**
     * One timer serves both the prompt countdown and the one-second pause after a result; code
     * that replaces it cancels the old one first so stale ticks cannot score or finish a task.
     */
    public CountDownTimer timeoutTimer;
    /**
     * Publisher key from init, passed to each tracker task.
     */
    public String cacheName;

    public GestureLibrary gestureLibrary;
    /**
     * Task currently on screen, or null when idle; processGesture and handleResult ignore input
     * while it is null.
     */
    public GestureTask activeGesture;


    public interface GestureListener {
        void onReady();

        void onListening();

        void onReset();

        void onCorrect(String gesture);

        void onWrong(String gesture);

        void onError(String error);
    }

    /**
     * result stays -1 until scored, then holds 0 for wrong or 1 for correct; timeoutMillis is
     * widened by findPendingGesture before the countdown uses it.
     */
    public class GestureTask {
        public long gestureId;
        public String gestureName;
        public long timeoutMillis;
        public int result = -1;
        public String successTracker;
        public String failureTracker;
    }

    public GestureManager() {

    }

    /**
     * Intercepting events keeps strokes from reaching the views beneath, and the multiple stroke
     * type lets one gesture be drawn with several strokes before it is reported.
     */
    public final GestureOverlayView createOverlay(Context context, GestureOverlayView.OnGesturePerformedListener listener) {
        GestureOverlayView overlayView = new GestureOverlayView(context);
        overlayView.setEventsInterceptionEnabled(true);
        overlayView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        overlayView.setOrientation(GestureOverlayView.ORIENTATION_VERTICAL);
        overlayView.addOnGesturePerformedListener(listener);
        return overlayView;
    }

    /**
     * Transparent so the host content shows around the centred image.
     */
    public final WebView createWebView(Context context) {
        WebView webView = new WebView(context);
        webView.setFocusableInTouchMode(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        return webView;
    }

    /**
     * Every key must parse as a long or Long.parseLong throws, which init catches and reports
     * through onError. Values that are not objects are skipped, a missing tmot gives a 5000 ms
     * timeout, and missing trackers become empty strings that handleResult does not send.
     */
    public final Hashtable<Long, GestureTask> parseGestures(JSONObject gestures) {
        final Hashtable<Long, GestureTask> tasks = new Hashtable<>();
        GestureTask task;
        JSONObject object;
        Iterator<String> iterator = gestures.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            object = gestures.optJSONObject(key);
            if (object == null) {
                continue;
            }
            task = new GestureTask();
            task.gestureId = Long.parseLong(key);
            task.gestureName = object.optString("atp");
            object.optString("msg");
            task.timeoutMillis = object.optLong("tmot", 5000);
            task.successTracker = object.optString("success_tracker");
            task.failureTracker = object.optString("failure_tracker");
            tasks.put(task.gestureId, task);
        }
        return tasks;
    }

    public final void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Code 0 shows the wrong image and sends the failure tracker, and code 1 shows the success
     * image and sends the success tracker. Any other code still marks the task scored but shows
     * nothing and sends nothing. In every case, finish follows one second later.
     */
    public final void handleResult(final int resultCode) {
        // A gesture already scored keeps its result while the result gif shows.
        if (activeGesture == null || activeGesture.result != -1) {
            return;
        }
        String tracker = null;
        // The same folder initLibrary extracts into.
        String dataPath = webView.getContext().getCacheDir() + "/pkt_gestures";
        activeGesture.result = resultCode;
        if (resultCode == 0) {
            loadGestureImage(webView, dataPath + "/gestures_data/wrong.gif");
            tracker = activeGesture.failureTracker;
            listener.onWrong(activeGesture.gestureName);
        } else if (resultCode == 1) {
            loadGestureImage(webView, dataPath + "/gestures_data/banana.gif");
            tracker = activeGesture.successTracker;
            listener.onCorrect(activeGesture.gestureName);
        }
        if (AdUtils.isValidString(tracker)) {
            SendTrackerTask trackerTask = new SendTrackerTask(webView.getContext(), tracker, cacheName);
            trackerTask.runSerial();
        }
        timeoutTimer.cancel();
        // Replaces the prompt countdown, so its remaining ticks cannot call handleResult again or
        // finish early, and keeps the result image up for one second.
        timeoutTimer = new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                finish();
            }
        };
        timeoutTimer.start();
    }

    /**
     * A task matches when epochTime lies in [key, key + timeoutMillis + 2000). For example, a task
     * keyed 10000 with tmot 5000 matches any time from 10000 to 16999; a call at 12000 returns it
     * with timeoutMillis set to 7000 and removes it. When windows overlap, the task enumerated
     * first wins, and Hashtable gives no fixed order.
     */
    public final GestureTask findPendingGesture(long epochTime) {
        if (pendingGestures == null || pendingGestures.size() < 1) {
            return null;
        }
        Enumeration<Long> keys = pendingGestures.keys();
        while (keys.hasMoreElements()) {
            long gestureTime = keys.nextElement();
            GestureTask gestureTask = pendingGestures.get(gestureTime);
            long timeoutDuration = gestureTask.timeoutMillis + 2000L; // modify timeout + extra2sec
            if (epochTime >= gestureTime && epochTime < gestureTime + timeoutDuration) {
                gestureTask.timeoutMillis = timeoutDuration; // update timeout
                pendingGestures.remove(gestureTime);
                return gestureTask;
            }
        }
        return null;
    }

    /**
     * activeGesture is set before the timer starts, so the first tick already sees the task it may
     * score.
     */
    public void startGesture(long epochTime) {
        GestureTask task = findPendingGesture(epochTime);
        if (task == null) {
            return;
        }
        if (listener != null) {
            Logger.debug("IMMERSION" + "listening for gesture: " + task.gestureName);
            listener.onListening();
        }
        // update running gesture instance
        activeGesture = task;
        startTimer(task);
        attachGestureListener(activeGesture);
    }

    /**
     * The download runs in parallel; on success the zip is extracted into the cache folder, the
     * fetch time is stored, and the zip is deleted whether or not extraction worked. init reads
     * the extracted gestures file, so it can load the library only after this has completed.
     */
    public void initLibrary(Context context, final String gestureURL) {
        final String cacheDir = context.getCacheDir() + "/pkt_gestures";
        DownloadFileTask downloadTask = new DownloadFileTask(context, gestureURL, "pkt_gestures_data.zip", "", new DownloadFileTask.DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                ZipExtractor extractor = new ZipExtractor(filePath, cacheDir);
                try {
                    extractor.extract();
                    PreferenceStore.getInstance().setLastGestureFetched(System.currentTimeMillis());
                } catch (Exception ex) {
                    Logger.warn("failed to load gesture library!", ex);
                }
                CacheFiles.deleteFile(filePath);
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFailure(String error) {
                Logger.warn("failed to initialize library!");
            }
        });
        downloadTask.runParallel();
    }

    /**
     * A library that loads again is reused; otherwise it is rebuilt from the cached file, and a
     * failed load reports onError and stops. With a usable response, a missing gt object leaves
     * the task maps as they were, yet onReady still fires. An unusable response fires neither
     * callback.
     */
    public void init(Context context, String gesturesResponse, String publisherKey) {
        if (gestureLibrary == null || !gestureLibrary.load()) {
            try {
                String dataPath = context.getCacheDir() + "/pkt_gestures";
                gestureLibrary = GestureLibraries.fromFile(dataPath + "/gestures_data/gestures");
                if (!gestureLibrary.load()) {
                    listener.onError("gesture library in not loaded, failed to init gestures!");
                    return;
                }
            } catch (Exception ex) {
                Logger.warn("failed to load gesture library!", ex);
                listener.onError("Failed to init gestures!");
                return;
            }
        }
        if (Validator.isUsable(gesturesResponse)) {
            try {
                JSONObject response = new JSONObject(gesturesResponse);
                JSONObject gestures = response.optJSONObject("gt");
                if (gestures != null) {
                    pendingGestures = parseGestures(gestures);
                    completedGestures = new Hashtable<>();
                }
                cacheName = publisherKey;
                listener.onReady();
            } catch (Throwable t) {
                Logger.error(t);
                listener.onError("failed to initialize gestures!");
            }
        }
    }

    /**
     * GestureLibrary.recognize returns predictions best first, so only the top one is checked. A
     * score of 1.0 or less is ignored and the user can draw again until the countdown runs out. A
     * confident prediction scores correct only if its name equals gestureName, ignoring case.
     */
    public final void processGesture(Gesture gesture) {
        if (activeGesture == null) {
            Logger.warn("no active gesture, failed to process!");
            return;
        }
        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
        if (predictions.size() > 0) {
            double score = predictions.get(0).score;
            if (score > 1.0) {
                String predictedName = predictions.get(0).name;
                handleResult(activeGesture.gestureName.equalsIgnoreCase(predictedName) ? 1 : 0);
            }
        }
    }

    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }

    /**
     * Clears clients and content and pauses the view before destroying it, so it stops loading and
     * running scripts first.
     */
    public final void releaseWebView(WebView webView) {
        if (webView == null || destroyed) {
            return;
        }
        webView.clearHistory();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("about:blank");
        webView.onPause();
        webView.removeAllViews();
        webView.destroyDrawingCache();
        // destroy() runs only above API 19. Either way the manager marks itself destroyed, so
        // later calls return early until attachGestureListener creates a new web view.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            webView.destroy();
        }
        this.webView = null;
        destroyed = true;
    }

    public final void loadGestureImage(WebView webView, String path) {
        // escape the path for use inside a single-quoted HTML attribute
        String safePath = String.valueOf(path)
                .replace("&", "&amp;")
                .replace("'", "&#39;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
        String source;
        source = "<html>" +
                "<body>" +
                "    <table width='100%' height='100%'>" +
                "        <tr>" +
                "            <td align='center' valign='center'>" +
                "                <img src='" + safePath + "'>" +
                "            </td>" +
                "        </tr>" +
                "    </table>" +
                "</body>" +
                "</html>";
        webView.loadDataWithBaseURL("file:///", source, "text/html", null, null);
    }

    public final void attachGestureListener(GestureTask task) {
        // Only one overlay can exist at a time; a second start while one is attached gets its own
        // timer but shows no new prompt.
        if (gestureContainer != null) {
            Logger.debug("attachGestureListenerWithItem: listener is already added!");
            return;
        }
        ViewGroup parent = this.parentView;
        if (parent == null || parent.getContext() == null) {
            Logger.warn("attachGestureListenerWithItem: parent or context not available!");
            return;
        }
        // The container fills the parent, so the overlay covers the whole host view.
        gestureContainer = new RelativeLayout(parent.getContext());
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        parent.addView(gestureContainer, layout);
        // An existing web view is reused; a new one clears destroyed so a later release can run.
        if (webView == null) {
            webView = createWebView(parent.getContext());
            destroyed = false;
            gestureContainer.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        }
        // load initial gesture
        String dataPath = webView.getContext().getCacheDir() + "/pkt_gestures";
        // The prompt image is named after the task, so a gestureName of x loads
        // gestures_data/x.gif.
        loadGestureImage(webView, dataPath + "/gestures_data/" + task.gestureName + ".gif");
        // Added after the web view so the overlay sits on top and receives the touches.
        GestureOverlayView overlayView = createOverlay(parent.getContext(), new GestureOverlayView.OnGesturePerformedListener() {
            @Override
            public void onGesturePerformed(final GestureOverlayView overlayView, Gesture gesture) {
                processGesture(gesture);
            }
        });
        gestureContainer.addView(overlayView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        // play sound
        try {
            // Any earlier player is stopped and released before a new one is made.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(dataPath + "/gestures_data/bg_humm.mp3");
            // prepare is synchronous; an IOException here is logged and the prompt stays up
            // without sound.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    /**
     * Ticks every 100 ms, and the first tick with 1000 ms or less left scores the task wrong. That
     * tick makes handleResult replace this timer, so the user gets about timeoutMillis minus one
     * second. With tmot 5000, widened to 7000, the wrong result comes near 6000 ms and finish one
     * second later.
     */
    public final void startTimer(GestureTask task) {
        cancelTimer();
        this.timeoutTimer = new CountDownTimer(task.timeoutMillis, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished <= 1000) {
                    handleResult(0);
                }
            }

            @Override
            public void onFinish() {
                finish();
            }
        };
        this.timeoutTimer.start();
    }

    public boolean isActive() {
        return activeGesture != null;
    }

    /**
     * Files the task into completedGestures, which init creates only when a gt object was parsed.
     * It then notifies the listener and removes the timer, overlay, web view and sound.
     */
    public final void finish() {
        if (activeGesture != null) {
            completedGestures.put(activeGesture.gestureId, activeGesture);
            activeGesture = null;
        }
        listener.onReset();
        cancelTimer();
        removeGestureListener();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Does nothing when no container is attached or no parent is set. Otherwise it takes the web
     * view out of the container, releases it, and detaches the container.
     */
    public final void removeGestureListener() {
        if (gestureContainer == null) {
            Logger.debug("removeGestureListener: listener is not added!");
            return;
        }
        if (parentView == null) {
            Logger.debug("removeGestureListener: parent is not available!");
            return;
        }
        gestureContainer.removeView(webView);
        releaseWebView(webView);
        webView = null;
        parentView.removeView(gestureContainer);
        gestureContainer = null;
    }

}
