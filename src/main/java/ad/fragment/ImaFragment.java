/*
 * Plays an IMA video ad inside a full-screen WebView; the fragment calls into the page with
 * JavaScript, and the page answers with bridge-scheme URLs. onCreateView reads the campaign,
 * config and network info from the arguments and builds the WebView. onViewCreated then installs
 * the clients, loads the shared HTML from AdAssetLoader and adds the close button. Each finished
 * page load calls prepareIMA, and the page's wrapperPrepared reply starts IMA with the campaign's
 * advertiser tag. Later adEvent URLs drive playback, tracker firing, and the final close with or
 * without a reward.
 */
package ad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ad.assets.IconBitmaps;
import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.html.AdAssetLoader;
import logging.Logger;
import ad.model.AdCampaign;
import ad.tracking.Tracker;
import ad.types.AdType;
import ad.event.VideoEvent;
import ad.util.Validator;
import ad.webview.BaseWebView;
import ad.webview.WebViewChromeClient;
import app.actions.ActionHandler;
import app.task.SendTrackerTask;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONObject;

public class ImaFragment extends Fragment {
    public Activity activity;
    public AdCampaign campaign;
    public AdConfig adConfig;
    public AdNetworkInfo networkInfo;

    public BaseWebView webView;
    /**
     * closeButtonEnabled gates addCloseButton; skipped is set by a skip event and decides at
     * allAdsCompleted whether the viewer is rewarded.
     */
    public boolean closeButtonEnabled = true, skipped = false;

    /**
     * Any failure while reading the arguments is only logged and leaves the affected fields null.
     */
    public final void loadArguments() {
        try {
            campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
            adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
            networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    /**
     * Adds a transparent image button to the root view, which is cast to ViewGroup; a click closes
     * the ad without a reward.
     */
    public final void addCloseButton(View view) {
        //  Return if closeButton is not required
        if (!closeButtonEnabled) {
            return;
        }


        final ImageButton closeButton = new ImageButton(activity);
        closeButton.setId(1011);

        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeAd(false);
            }
        });
        closeButton.setImageBitmap(IconBitmaps.getCloseButtonIcon());
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((ViewGroup) view).addView(closeButton);
    }

    /**
     * Dispatches a decoded bridge command. adEvent passes its detail to handleVideoEvent,
     * wrapperPrepared starts IMA, and any other command is ignored.
     */
    public final void handleEvent(String event, String detail) {
        if ("adEvent".equalsIgnoreCase(event))
            handleVideoEvent(detail);
        else if ("wrapperPrepared".equalsIgnoreCase(event)) {
            try {
                // The advertiser value is used as the ad tag. Newlines are stripped, and
                // JSONObject.quote escapes the tag into a JavaScript string literal, so quotes
                // inside it cannot break the call. Any exception, for example from a null
                // advertiser, closes the ad.
                final String js = "initIMAWithTag(" + JSONObject.quote(campaign.getAdvertiser().replaceAll("\n", "")) + ", false)";
                runJavascript(js);

            } catch (Exception e) {
                Logger.logException(e);
                closeAd(false);
            }
        }
    }

    public final void closeAd(boolean sdkReward) {

        // Does nothing unless hosted by the ad activity; otherwise it fires close trackers and
        // reports the end as a non-error with the given reward flag.
        if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity))
            return;
        fireTrackers(VideoEvent.VIDEO_EVENT_CLOSE.getValue());
        ((TellalinAdActivity) getActivity()).onEnded(AdType.AD_TYPE_TELLALIN, false, sdkReward);
    }

    /**
     * Returns true for any bridge URL, known command or not, so the WebView never navigates to it.
     * The scheme prefix is 14 characters long. The bridge URL for adEvent?params=start gives
     * command adEvent and, after URL-decoding, detail start. Without a ?params= part the detail
     * stays null.
     */
    public final boolean handleBridgeUrl(String url) {
        if (Validator.isUsable(url) && url.startsWith("pokktbridge://")) {
            final String event = url.substring(14);
            String params = null;
            final String[] arr = event.split("\\?params=");

            String cmd = arr[0];
            try {
                if (arr.length > 1) {
                    params = URLDecoder.decode(arr[1], "UTF-8");
                }
                handleEvent(cmd, params);

            } catch (Throwable e) {
                Logger.logException(e);
            }
            return true;
        }
        return false;
    }

    public final void setupWebView() {
        webView.setWebChromeClient(new WebViewChromeClient(activity, campaign, null));

        // The client ties page load to IMA preparation and routes every navigation either to the
        // bridge or to the external browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                // Runs on every finished load and passes whether debug logging is enabled;
                // handleEvent handles the page's wrapperPrepared reply.
                runJavascript("prepareIMA(" + Logger.isDebugEnabled() + ");");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Logger.error("webView error: " + error);

            }

            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (!handleBridgeUrl(url)) {
                    Logger.info("opening link externally: " + url);
                    new ActionHandler(activity).openBrowser(url);
                }

                // Returning true keeps every URL out of this WebView: bridge URLs are consumed,
                // and other links open in the external browser.
                return true;
            }
        });
    }

    /**
     * Posts the script to the UI thread via Validator.runOnActivity. KitKat and later use
     * evaluateJavascript and ignore its result; older versions fall back to a javascript: URL.
     */
    public final void runJavascript(final String script) {
        Validator.runOnActivity(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                } else
                    webView.loadUrl("javascript:" + script);
            }
        }, activity);
    }

    /**
     * Matches event names exactly, case included. Quartile, midpoint, pause, resume, click and
     * complete events need no action here, and unknown names are only logged.
     */
    public final void handleVideoEvent(String evtValue) {
        Logger.info("handling video ad event: " + evtValue);
        switch (evtValue) {
            case "loaded":
                // The ad is told to play only after the page reports it loaded.
                runJavascript("playAd();");
                break;
            case "start":
                if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity))
                    return;
                ((TellalinAdActivity) getActivity()).onShown(AdType.AD_TYPE_TELLALIN);
                break;
            case "skip":
                // Set before the activity check, so a later allAdsCompleted still withholds the
                // reward even if this event could not fire skip trackers.
                skipped = true;
                if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity))
                    return;
                fireTrackers(VideoEvent.VIDEO_EVENT_SKIP.getValue());
                break;
            case "firstquartile":
            case "pause":
            case "click":
            case "complete":
            case "resume":
            case "thirdquartile":
            case "midpoint":
                break;
            case "allAdsCompleted":
                if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity))
                    return;
                // The end is reported with a reward only when no skip was seen. Rewarded configs
                // also fire gratification trackers and pass the campaign volume to the delegate's
                // adGratified.
                closeAd(!skipped);
                if (!skipped && adConfig.isRewarded) { // reward if ad is not skipped and is rewarded
                    fireTrackers(VideoEvent.VIDEO_EVENT_GRATIFICATION.getValue());
                    AdManager.getInstance().getDelegateHelperField().adGratified(adConfig, networkInfo, campaign.getVolume());
                }
                break;
            case "adError":
                if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity))
                    return;
                ((TellalinAdActivity) getActivity()).onFailed(AdType.AD_TYPE_TELLALIN);
                closeAd(false);
                break;
            default:
                Logger.debug("unhandled event triggered: " + evtValue);
                break;
        }
    }


    /**
     * Sends each tracker URL registered for the event, trimmed, through its own SendTrackerTask
     * along with the banner URL. Null trackers and unusable URLs are skipped. A missing map, a
     * missing key or an empty list fires nothing.
     */
    public final void fireTrackers(String event) {
        if (campaign.getTrackingEvents() == null || !campaign.getTrackingEvents().containsKey(event)) {
            Logger.info("no trackers found for " + event);
            return;
        }
        final List<Tracker> trackers = campaign.getTrackingEvents().get(event);
        if (trackers == null || trackers.isEmpty())
            return;
        for (final Tracker tracker : trackers) {
            if (tracker != null && Validator.isUsable(tracker.getUrl())) {
                final String url = tracker.getUrl().trim();
                new SendTrackerTask(activity.getApplicationContext(), url, campaign.getBannerUrl()).execute();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        loadArguments();

        // Both window flags are set before the WebView is created, making the window hardware
        // accelerated and fullscreen.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        webView = new BaseWebView(activity);
        webView.applySettings(activity, campaign);

        // Setup WebView Layout
        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webParams);
        webView.setBackgroundColor(Color.BLACK);

        return webView;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The WebView is torn down and the field cleared, so runJavascript callers find no
            // live view afterwards.
            webView.destroyWebView();
        }
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The clients are installed before loading, so the first onPageFinished already triggers
        // prepareIMA.
        setupWebView();

        // Load using webview
        if (Validator.isUsable(AdAssetLoader.imaHtml))
            webView.loadDataWithBaseURL(campaign.getBrand(), AdAssetLoader.imaHtml, "text/html", "UTF-8", null);
        else {
            Logger.debug("IMA_HTML_SOURCE not found");
            closeAd(false);
        }

        addCloseButton(view);

        fireTrackers(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK.getValue()); // fire trackers here.
    }
}
