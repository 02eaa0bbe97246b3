/*
 * Runs a VPAID ad in a WebView owned by a VpaidInterstitial, with open measurement sessions driven
 * by page events. The page sends bridge-scheme URLs, which handleBridgeUrl decodes into
 * handleBridgeEvent calls. The fragment answers by running JavaScript such as playAd,
 * initOMIDSession, pauseAd and resumeAd. When the player is ready and the campaign lists
 * verification vendors, the WebView is registered and the page starts OMID; playback then begins
 * on wrapper ready or failed, or at once without vendors. The closed flag lets onEnded through
 * once and keeps onDestroy from closing a reported player.
 */
package ad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ad.config.AdNetworkInfo;
import ad.interstitial.PlayerCallback;
import ad.interstitial.VpaidInterstitial;
import logging.Logger;
import ad.model.AdCampaign;
import ad.player.controls.AdLayout;
import ad.types.AdType;
import ad.util.AdUtils;
import ad.util.Validator;
import ad.webview.WebViewChromeClient;

import app.moat.AdSessionManager;

import ads.om.VerificationVendor;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class VpaidFragment extends Fragment implements PlayerCallback {
    public VpaidInterstitial player;
    public boolean closed;
    public AdLayout vpaidView;

    /**
     * Builds the OMID session payload from the campaign's verification vendors; it returns null
     * when there are none or when building throws. Vendors that are null or lack a usable resource
     * URL are skipped, so the array can end up empty. putOpt leaves out a null vendor key or null
     * parameters.
     */
    public final JSONObject createOmidData() {
        AdCampaign ad = player.getAdModel();

        if (ad.getCompanions() == null || ad.getCompanions().size() < 1) {
            return null;
        }
        JSONObject iabData = new JSONObject();

        try {
            iabData.put("omid_sdk_version", "1.3.23-iab3116");
            iabData.put("partner_name", "Tellalin");
            iabData.put("partner_version", "8.1.0");

            JSONArray vendors = new JSONArray();
            for (VerificationVendor vendor : ad.getCompanions()) {

                if (vendor == null)
                    continue;
                JSONObject vendorData = new JSONObject();

                if (!Validator.isUsable(vendor.getResourceUrl()))
                    continue;

                vendorData.putOpt("vendorKey", vendor.getVendor());
                vendorData.putOpt("javascriptResourceUrl", vendor.getResourceUrl());
                vendorData.putOpt("verificationParameters", vendor.getVerificationParameters());


                vendors.put(vendorData);
            }
            iabData.put("vendors", vendors);



        } catch (Throwable e) {
            Logger.logException(e);
            return null;
        }

        return iabData;
    }

    /**
     * Runs the script on the UI thread against the interstitial's WebView and skips a missing or
     * destroyed one, so pauseAd or resumeAd after teardown are dropped.
     */
    public final void runJavascript(final String script) {
        Validator.runOnActivity(new Runnable() {
            @Override
            public void run() {
                // ignore operation on a missing or destroyed webview
                if (vpaidView.getWebViewVPAID() == null || vpaidView.getWebViewVPAID().destroyed) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    vpaidView.getWebViewVPAID().evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                } else
                    vpaidView.getWebViewVPAID().loadUrl("javascript:" + script);
            }
        }, getActivity());
    }

    /**
     * vjsPlayerReady either plays at once or starts the OMID handshake. omWrapperReady starts the
     * session and plays, while omWrapperFailed plays without a session. adStarted updates the
     * layout and adSkipped closes the ad. Other commands are ignored, and detail is unused.
     */
    public final void handleBridgeEvent(String event, String detail, WebView webView) {
        if ("vjsPlayerReady".equalsIgnoreCase(event)) {
            // Start ADSession
            JSONObject metaData = createOmidData();
            if (metaData == null) {
                runJavascript("playAd()");
                return;
            }

            // The WebView and the layout's sub views are registered with the session manager
            // before the page is given the vendor payload.
            AdSessionManager.getInstance().registerWebView(player.getAdModel(), webView, vpaidView.getSubViews());
            runJavascript("initOMIDSession(" + metaData.toString() + ")");

        } else if ("omWrapperReady".equalsIgnoreCase(event)) {
            AdSessionManager.getInstance().startSession(player.getAdModel());
            runJavascript("playAd()");

        } else if ("omWrapperFailed".equalsIgnoreCase(event)) {
            runJavascript("playAd()");

        } else if ("adStarted".equalsIgnoreCase(event)) {
            player.updateVpaidLayout();

        } else if ("adSkipped".equalsIgnoreCase(event))
            player.closeAd(false, false);

    }

    @Override
    public void onPlaybackState(boolean closed, boolean sdkReward) {
        if (getActivity() == null) return;
        // The field this.closed, not the parameter, guards against a second report. The parameter
        // named closed fills the onEnded slot that the other fragments use for their error flag.
        if (this.closed) return;

        ((TellalinAdActivity) getActivity()).onEnded(AdType.AD_TYPE_TELLALIN, closed, sdkReward);
        this.closed = true;
    }

    /**
     * Cuts off the 14-character scheme prefix, splits the rest at ?params= and URL-decodes the
     * parameter part. For example, the bridge URL for adSkipped with no params part gives command
     * adSkipped and a null detail. Errors are logged, and the URL is still consumed.
     */
    public final boolean handleBridgeUrl(String url, WebView webView) {
        if (Validator.isUsable(url) && url.startsWith("pokktbridge://")) {

            final String event = url.substring(14);
            String params = null;
            final String[] arr = event.split("\\?params=");

            String cmd = arr[0];

            try {
                if (arr.length > 1) {
                    params = URLDecoder.decode(arr[1], "UTF-8");
                }
                handleBridgeEvent(cmd, params, webView);
            } catch (Throwable e) {
                Logger.logException(e);
            }
            return true;
        }
        return false;
    }

    public void release() {
        player.onCardClose();
    }

    public final void setupWebView() {
        vpaidView.getWebViewVPAID().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                player.hideProgress(false);
            }

            // Invalid URLs are left to the WebView and bridge URLs are consumed. Any other
            // navigation goes to the player as an ad click and never loads here.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Logger.info("Handle VPAID click url" + url);
                if (!AdUtils.isValidString(url)) {
                    return false;
                }
                if (handleBridgeUrl(url, webView)) {
                    return true;
                }
                player.onAdClicked(url);
                return true;
            }
        });

        vpaidView.getWebViewVPAID().setWebChromeClient(new WebViewChromeClient(getActivity(), player));

    }

    @Override
    public void onPlaybackFailed() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // initialize AdModel with Bundle parameters
        AdCampaign campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");

        AdConfig adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        AdNetworkInfo networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");

        player = new VpaidInterstitial(activity, this, campaign, networkInfo, adConfig);
        vpaidView = (AdLayout) player.createView();

        // The new WebView is reported to the session manager right after creation, before any
        // bridge event can arrive.
        AdSessionManager.getInstance().onWebViewEvent(campaign, vpaidView.getWebViewVPAID(), 6);
        return vpaidView;
    }

    @Override
    public void onDestroy() {
        if (vpaidView.getWebViewVPAID() != null) vpaidView.getWebViewVPAID().destroyWebView();
        // The WebView is destroyed first; the player is closed only if no outcome was reported.
        if (!closed) player.onCardClose();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The ad is paused in the page; onResume resumes it.
        runJavascript("pauseAd()");
    }

    @Override
    public void onResume() {
        super.onResume();
        runJavascript("resumeAd()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The clients are set before the card is shown and the skip timer started.
        setupWebView();

        // Start OM Session
        AdSessionManager.getInstance().onTrackingEvent(player.getAdModel(), 6);



        player.showCard();
        player.startSkipTimer();
    }

    @Override
    public void onAdShown() {
        if (getActivity() == null) return;
        ((TellalinAdActivity) getActivity()).onShown(AdType.AD_TYPE_TELLALIN);

    }
}
