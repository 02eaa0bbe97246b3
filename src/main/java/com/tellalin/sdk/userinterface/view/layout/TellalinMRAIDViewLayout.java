// Interstitial/banner layout holding the web view of an MRAID creative: it runs the MRAID commands the page sends and reports state changes, device sensors and network to the page.
package com.tellalin.sdk.userinterface.view.layout;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import ad.html.AdAssetLoader;
import ad.html.AdCallback;
import ad.interstitial.AdViewBase;
import ad.player.controls.WebAdView;
import ad.util.AdUtils;
import ad.util.DeviceInfo;
import ad.util.Validator;
import ad.webview.BaseWebView;
import ad.webview.WebViewChromeClient;
import app.command.CommandUrlParser;
import app.model.PreferenceStore;
import app.moat.AdSessionManager;
import content.HtmlWrapper;
import logging.Logger;

import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * MRAID container. The page talks to it through "mraid://command?params" navigations (parsed by
 * CommandUrlParser); it answers through the bridge object of the MRAID script
 * (AdAssetLoader.gestureData), which is put into the page head. Placement types 4 and 5 are
 * inline (in-video overlay, banner), every other type is an interstitial.
 */
public class TellalinMRAIDViewLayout extends WebAdView {

    /**
     * handleCommand, expand, resize and collapse call this without a null check, so it must not be
     * null.
     */
    public final AdCallback callback;
    /**
     * MRAID state: loading, default, expanded, resized or hidden.
     */
    public String state = "loading";
    /**
     * Set by the useCustomClose command; while true, showCloseForState leaves the built-in close
     * button as it is.
     */
    public boolean useCustomClose = false;
    public boolean allowOrientationChange = true;
    /**
     * Only "portrait" and "landscape" force an orientation; "none", any other value or null falls
     * back to allowOrientationChange.
     */
    public String forceOrientation = "none";
    /**
     * Resize properties in dp, as set by setResizeProperties. A width of 0 means none were set.
     */
    public int resizeWidth, resizeHeight, resizeOffsetX, resizeOffsetY;
    public final CommandUrlParser commandParser = new CommandUrlParser();

    public TellalinMRAIDViewLayout(Context context, boolean showClose, int placementType, AdCallback listener) {
        super(context, showClose, placementType, listener);
        this.callback = listener;
    }

    public final boolean isInline() {
        // Only inline ads may expand or resize, and only non-inline ads set the activity
        // orientation.
        return adType == 4 || adType == 5;
    }

    @Override
    public void loadContent(String baseUrl, String htmlContent, AdViewBase adData) {
        this.baseUrl = baseUrl;
        this.adData = adData;
        campaign = adData.getAdModel();

        adContent = new BaseWebView(context);
        adContent.setTag("tellalin_tag_mraid_web_view");
        adContent.applySettings(context, campaign);
        adContent.setWebChromeClient(new WebViewChromeClient(context, adData));
        adContent.setWebViewClient(new MraidWebViewClient());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        adContent.setLayoutParams(lp);
        AdSessionManager.getInstance().onWebViewEvent(campaign, adContent, adType);
        if (adData.createJsInterface() != null)
            adContent.addJavascriptInterface(adData.createJsInterface(), "Android");

        // Format 2 draws inside the border frame when one is configured, like the non-MRAID view.
        if (2 == adType && Validator.isUsable(PreferenceStore.getInstance().getBorderImageUrl())
                && addInterstitialFrame(this)) {
            // A new params object is used, so the centring rule set above applies only to the
            // unframed view.
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            setFrameLayoutParams(lp);
            addView(adContent, lp);
        } else {
            // Transparent, so whatever lies behind the layout shows around the web view.
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
            addView(adContent);
        }

        // The MRAID script goes into the head so mraid is defined before the creative's scripts run.
        String mraidScript = Validator.isUsable(AdAssetLoader.gestureData) ? "<script>" + AdAssetLoader.gestureData + "</script>" : "";
        this.htmlContent = HtmlWrapper.wrap(htmlContent, mraidScript);
        // Runs after wrapping, so the injected script lands in the full document that already
        // carries the MRAID script.
        this.htmlContent = AdSessionManager.getInstance().injectScript(campaign, this.htmlContent);
        Logger.debug("setting mraid webview content...");
        // Relative asset paths in the creative resolve against baseUrl.
        adContent.loadDataWithBaseURL(baseUrl, this.htmlContent, "text/html", "UTF-8", null);
        // The progress indicator stays until onPageFinished hides it.
        showProgress();
        addBrandingButton(this);
        addSkipText(this);

        // Format 2 gets no replay button.
        if (2 != adType)
            addReplayButton(this);

        // Inline ads get the close button too, but it only shows while expanded or resized.
        if (showCloseButton)
            addCloseButton();

        // Formats 1 and 4 get no feedback layout.
        if (4 != adType && 1 != adType)
            addFeedbackLayout(this);
    }

    public final void addCloseButton() {
        addCloseButton(this);
        // The MRAID close goes through the page's close handling; the button sits at the top right.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClose();
            }
        });
        // A 30 dp square with a 5 dp top and right margin; at density 2.0 that is 60 px with 10 px
        // margins.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, 30), AdUtils.dpToPx(context, 30));
        lp.setMargins(0, AdUtils.dpToPx(context, 5), AdUtils.dpToPx(context, 5), 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(lp);
        // Inline ads start with the button gone; showCloseForState shows it on expand or resize,
        // and collapse hides it again.
        closeButton.setVisibility(isInline() ? View.GONE : View.VISIBLE);
    }

    /**
     * The page has loaded: the page gets its placement, supported features, sizes, network and the
     * default state, and then the ready event.
     */
    public void fireReadyEvent() {
        // Runs once: after the first call the state is no longer loading, so later calls,
        // including those from onPageFinished, do nothing.
        if (!"loading".equals(state)) {
            return;
        }
        // Set before the properties are built, so the change event reports default.
        state = "default";
        try {
            JSONObject props = new JSONObject();
            props.put("placementType", isInline() ? "inline" : "interstitial");
            JSONObject supports = new JSONObject();
            for (String feature : supportedFeatures) {
                supports.put(feature, true);
            }
            props.put("supports", supports);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Sizes go to the page in dp; for example, 1080 x 1920 px at density 3.0 is 360 x 640.
            props.put("screenSize", size(metrics.widthPixels, metrics.heightPixels));
            // Before layout the root view measures 0, so the screen size stands in as the maximum.
            props.put("maxSize", size(getRootView().getWidth() > 0 ? getRootView().getWidth() : metrics.widthPixels,
                    getRootView().getHeight() > 0 ? getRootView().getHeight() : metrics.heightPixels));
            props.put("defaultPosition", position(adContent));
            props.put("currentPosition", position(adContent));
            props.put("network", DeviceInfo.getConnectionType(context.getApplicationContext()));
            props.put("viewable", true);
            props.put("state", state);
            fireChangeEvent(props);
        } catch (Throwable t) {
            // The ready event below still fires when building the properties fails.
            Logger.error("MRAID init failed", t);
        }
        injectJavaScript("mraidbridge.fireReadyEvent();");
    }

    /**
     * Heading (azimuth) from the magnetometer.
     */
    public void fireHeadingEvent(float heading) {
        // The float is written into the script as Java prints it, for example 12.5.
        injectJavaScript("mraidbridge.fireHeadingEvent(" + heading + ");");
    }

    /**
     * Tilt from the accelerometer.
     */
    public void fireTiltEvent(float x, float y, float z) {
        injectJavaScript("mraidbridge.fireTiltEvent(" + x + "," + y + "," + z + ");");
    }

    /**
     * A shake was detected.
     */
    public void fireShakeEvent() {
        injectJavaScript("mraidbridge.fireShakeEvent();");
    }

    /**
     * A null location throws inside the try; it is logged and no event is sent.
     */
    public void setCurrentLocation(Location location) {
        try {
            JSONObject loc = new JSONObject();
            loc.put("lat", location.getLatitude());
            loc.put("lon", location.getLongitude());
            loc.put("accuracy", location.getAccuracy());
            JSONObject props = new JSONObject();
            props.put("location", loc);
            fireChangeEvent(props);
        } catch (Throwable t) {
            Logger.error("MRAID location update failed", t);
        }
    }

    public void setCurrentNetwork(String network) {
        try {
            JSONObject props = new JSONObject();
            props.put("network", network);
            fireChangeEvent(props);
        } catch (Throwable t) {
            Logger.error("MRAID network update failed", t);
        }
    }

    public final void fireChangeEvent(JSONObject props) {
        // JSONObject.toString gives a JSON text, which is also a valid JavaScript object literal.
        injectJavaScript("mraidbridge.fireChangeEvent(" + props + ");");
    }

    public final void fireErrorEvent(String message, String action) {
        // quote escapes quotes, backslashes and control characters, so each value stays a single
        // string literal in the script.
        injectJavaScript("mraidbridge.fireErrorEvent(" + JSONObject.quote(message) + "," + JSONObject.quote(action) + ");");
    }

    public final void injectJavaScript(String script) {
        // Calls made before loadContent created the web view are dropped.
        if (adContent == null) {
            return;
        }
        Logger.debug("mraid js: " + script);
        // evaluateJavascript exists from API 19; older devices run the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            adContent.evaluateJavascript(script, null);
        } else {
            adContent.loadUrl("javascript:" + script);
        }
    }

    /**
     * Runs one "mraid://" command and tells the page when it is done.
     */
    public void handleCommand(String commandUrl) {
        Map<String, String> params = commandParser.parseCommandUrl(commandUrl);
        // An unparseable URL returns before nativeCallComplete, so the page gets only the error
        // event.
        if (params == null) {
            fireErrorEvent("invalid command", commandUrl);
            return;
        }
        // A missing command makes the switch throw; the catch below turns that into an error
        // event.
        String command = params.get("command");
        try {
            // plain query values come undecoded from the parser
            String url = params.containsKey("url") ? params.get("url") : params.get("params");
            // A malformed escape makes decode throw, which reaches the catch.
            if (url != null)
                url = URLDecoder.decode(url, "UTF-8");
            // Unknown commands match no case and still get nativeCallComplete.
            switch (command) {
                case "close":
                    handleClose();
                    break;
                case "unload":
                    close();
                    break;
                case "expand":
                    expand(url);
                    break;
                case "resize":
                    resize();
                    break;
                case "open":
                    openUrl(url);
                    callback.onViewClicked(adContent);
                    break;
                case "createCalendarEvent":
                    actionHandler.addCalendarEvent(params.containsKey("eventJSON") ? params.get("eventJSON") : params.get("params"));
                    break;
                case "playVideo":
                    actionHandler.playVideo(url);
                    break;
                case "playAudio":
                    actionHandler.playAudio(url);
                    break;
                case "storePicture":
                    actionHandler.savePicture(url);
                    break;
                case "openCamera":
                    actionHandler.openCamera();
                    break;
                case "setOrientationProperties":
                    // parseBoolean gives true only for "true" in any letter case; a missing value
                    // gives false.
                    allowOrientationChange = Boolean.parseBoolean(params.get("allowOrientationChange"));
                    // A missing value leaves null, which applyOrientation treats like none.
                    forceOrientation = params.get("forceOrientation");
                    applyOrientation();
                    break;
                case "setResizeProperties":
                    // A missing or non-numeric value throws, and fields parsed before it keep
                    // their new values; for example, a bad height after a good width leaves the
                    // new width.
                    resizeWidth = Integer.parseInt(params.get("width"));
                    resizeHeight = Integer.parseInt(params.get("height"));
                    resizeOffsetX = Integer.parseInt(params.get("offsetX"));
                    resizeOffsetY = Integer.parseInt(params.get("offsetY"));
                    break;
                case "useCustomClose":
                    useCustomClose = Boolean.parseBoolean(params.containsKey("useCustomClose") ? params.get("useCustomClose") : params.get("params"));
                    // Inline ads keep the button tied to their state instead.
                    if (closeButton != null && !isInline())
                        closeButton.setVisibility(useCustomClose ? View.INVISIBLE : View.VISIBLE);
                    break;
                // sensor settings are (interval, intensity); the host hands them to its sensor helper
                case "setShakeProperties":
                    callback.setShakeProperties(params.get("interval"), params.get("intensity"));
                    break;
                case "setTiltProperties":
                    callback.setTiltProperties(params.get("interval"), params.get("intensity"));
                    break;
                case "setHeadingProperties":
                    callback.setHeadingProperties(params.get("interval"), params.get("intensity"));
                    break;
                case "setLocationProperties":
                    // Location properties are only logged; no setting changes.
                    Logger.debug("location properties: " + params);
                    break;
            }
        } catch (Throwable t) {
            Logger.error("MRAID command failed: " + command, t);
            fireErrorEvent(String.valueOf(t.getMessage()), command);
        }
        // Sent after a successful and after a failed command alike.
        injectJavaScript("mraidbridge.nativeCallComplete(" + JSONObject.quote(command) + ");");
    }

    /**
     * MRAID close: an expanded or resized ad goes back to its default state, any other closes.
     */
    public void handleClose() {
        if ("expanded".equals(state) || "resized".equals(state)) {
            collapse();
        } else {
            close();
        }
    }

    public void expand(String url) {
        // Only inline ads may expand, and not once they are hidden.
        if (!isInline() || "hidden".equals(state)) {
            fireErrorEvent("expand is not allowed in state " + state, "expand");
            return;
        }
        if (adContent != null) {
            adContent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if (Validator.isUsable(url))
                adContent.loadUrl(url);
        }
        showCloseForState();
        changeState("expanded");
        callback.onExpanded();
    }

    public void resize() {
        // Needs resize properties with width and height above 0; a width still at its initial 0
        // means setResizeProperties never ran.
        if (!isInline() || resizeWidth <= 0 || resizeHeight <= 0) {
            fireErrorEvent("resize properties not set", "resize");
            return;
        }
        // The host is asked first; if it refuses, nothing in the layout changes.
        if (!callback.onResize(resizeOffsetX, resizeOffsetY, resizeWidth, resizeHeight)) {
            fireErrorEvent("resize not allowed", "resize");
            return;
        }
        // The properties are in dp; for example, 320 x 50 dp at offset 10, 20 on density 2.0 gives
        // 640 x 100 px with margins 20, 40.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, resizeWidth), AdUtils.dpToPx(context, resizeHeight));
        lp.setMargins(AdUtils.dpToPx(context, resizeOffsetX), AdUtils.dpToPx(context, resizeOffsetY), 0, 0);
        if (adContent != null)
            adContent.setLayoutParams(lp);
        showCloseForState();
        changeState("resized");
    }

    public void collapse() {
        if (adContent != null) {
            // Back to full size and centred, as loadContent set it up.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            adContent.setLayoutParams(lp);
        }
        // Interstitials keep the button; inline ads hide it again until the next expand or resize.
        if (closeButton != null && isInline())
            closeButton.setVisibility(View.GONE);
        changeState("default");
        callback.onCollapsed();
    }

    public final void showCloseForState() {
        if (closeButton != null && !useCustomClose) {
            closeButton.setVisibility(View.VISIBLE);
            // Brought to the front so it draws over the expanded or resized web view.
            closeButton.bringToFront();
        }
    }

    public final void changeState(String newState) {
        // Stored even when sending the event fails.
        state = newState;
        try {
            JSONObject props = new JSONObject();
            props.put("state", state);
            props.put("currentPosition", position(adContent));
            fireChangeEvent(props);
        } catch (Throwable t) {
            Logger.error("MRAID state change failed", t);
        }
    }

    /**
     * Applies the orientation properties to the hosting activity; inline ads leave it alone.
     */
    public final void applyOrientation() {
        // Inline ads leave the orientation alone, and a non-Activity context has none to set.
        if (isInline() || !(context instanceof Activity)) {
            return;
        }
        int orientation;
        if ("portrait".equals(forceOrientation)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("landscape".equals(forceOrientation)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (allowOrientationChange) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else {
            // Orientation change is not allowed and nothing is forced, so the current orientation
            // is locked.
            orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        ((Activity) context).setRequestedOrientation(orientation);
    }

    public final JSONObject size(int widthPx, int heightPx) throws Exception {
        float density = getResources().getDisplayMetrics().density;
        JSONObject json = new JSONObject();
        // The cast truncates; for example, 1081 px at density 2.0 gives 540.
        json.put("width", (int) (widthPx / density));
        json.put("height", (int) (heightPx / density));
        return json;
    }

    public final JSONObject position(View view) throws Exception {
        float density = getResources().getDisplayMetrics().density;
        // With no view, only x and y (both 0) are sent, without width and height.
        JSONObject json = view == null ? new JSONObject() : size(view.getWidth(), view.getHeight());
        json.put("x", view == null ? 0 : (int) (view.getLeft() / density));
        json.put("y", view == null ? 0 : (int) (view.getTop() / density));
        return json;
    }

    @Override
    public void close() {
        // The page hears hidden before the view is cleared and the host is told.
        changeState("hidden");
        if (adContent != null) {
            adContent.clearView();
        }
        if (listener != null)
            listener.onClosed();
    }

    @Override
    public boolean onBackKey() {
        // Back first undoes an expand or resize and is consumed; otherwise it is left to the host.
        if ("expanded".equals(state) || "resized".equals(state)) {
            collapse();
            return true;
        }
        return false;
    }

    private class MraidWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debug("mraid onPageFinished: " + url);
            super.onPageFinished(view, url);
            // The progress bar is hidden on every page load, including pages loaded by expand.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            // Only the first load counts; pages loaded later by expand(url) do not reload the ad.
            if (!"loading".equals(state))
                return;
            if (listener != null)
                listener.onLoaded();
            // A host that does not start the page itself (the banner) still gets it started.
            if ("loading".equals(state))
                fireReadyEvent();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.debug("mraid onReceivedError: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (listener != null)
                listener.onLoadFailed(description);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {
            super.onReceivedError(view, request, e);
            // This form exists from API 23; the check keeps getDescription from running below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && listener != null) {
                String error = String.valueOf(e.getDescription());
                Logger.debug("mraid onReceivedError: " + error);
                listener.onLoadFailed(error);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("mraid shouldOverrideUrlLoading: " + url);
            if (url.startsWith("mraid://")) {
                handleCommand(url);
                return true;
            }
            // Any other navigation is a click: it is opened outside and reported.
            openUrl(url);
            if (listener != null)
                listener.onViewClicked(view);
            // Always true, so the web view never navigates by itself.
            return true;
        }
    }
}
