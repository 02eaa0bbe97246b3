/*
 * Shows an HTML ad inside a BaseWebView held by an InterstitialView. The constructor records the
 * close option, the ad type and the WebViewCallback. loadContent then builds the web view,
 * registers it with AdSessionManager, wraps the HTML, injects the session script and loads it. It
 * also adds the branding, skip, replay, close and feedback controls that the ad type allows. The
 * inner WebViewClient turns page finishes, load errors and link taps into WebViewCallback calls,
 * and close clears the page before reporting onClosed.
 */
package ad.player.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;

import ad.html.InterstitialView;
import ad.interstitial.AdViewBase;
import ad.util.AdUtils;
import ad.util.Labels;
import ad.util.Validator;
import ad.webview.BaseWebView;
import ad.webview.WebViewChromeClient;
import app.actions.ActionHandler;
import app.model.PreferenceStore;
import app.moat.AdSessionManager;
import app.shake.WebViewCallback;
import content.HtmlWrapper;
import logging.Logger;

import java.util.HashMap;

public class WebAdView extends InterstitialView {

	/**
	 * Kept after loadContent so loadHtmlContent can load the same wrapped page again.
	 */
	public boolean showCloseButton;
	public String baseUrl, htmlContent;

	/**
	 * Fills inherited fields that loadContent and the click handlers use later. The view fills its
	 * parent, centred.
	 */
	public WebAdView(Context context, boolean showClose, int type, WebViewCallback listener) {
		super(context);
		this.context = context;
		showCloseButton = showClose;
		adType = type;
		actionHandler = new ActionHandler(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(lp);
		this.listener = listener;
	}

	@Override
	public void destroyContent(BaseWebView sourceView) {
		Logger.log("destroyWebview");
		removeAllViews();
		if(sourceView!=null){
			sourceView.destroyWebView();
			adContent = null;
		}

	}

	@Override
	public void loadContent(String baseUrl, String htmlContent, AdViewBase adData) {

		this.baseUrl = baseUrl;

		campaign = adData.getAdModel();
		this.adData = adData;
		adContent = new BaseWebView(context);
		adContent.setTag("tellalin_tag_non_mraid_web_view");
		adContent.applySettings(context, campaign);
		
		adContent.setWebChromeClient(new WebViewChromeClient(context, adData));
		adContent.setWebViewClient(new AdWebViewClient());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		adContent.setLayoutParams(lp);
		// The web view is registered with the session before any HTML is loaded into it.
		AdSessionManager.getInstance().onWebViewEvent(campaign, this.adContent,this.adType);
		if(adData.createJsInterface()!=null)
			adContent.addJavascriptInterface(adData.createJsInterface(), "Android");
		
		// The frame is tried only for type 2 with a usable border image URL, since
		// addInterstitialFrame runs only then. If it returns false, the transparent branch is
		// taken.
		if ( 2 == adType && Validator.isUsable(PreferenceStore.getInstance().getBorderImageUrl()) &&
				addInterstitialFrame((RelativeLayout) this)) {
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			setFrameLayoutParams(lp);
			addView(adContent, lp);
		} else {
			setBackgroundColor(getResources().getColor(android.R.color.transparent));
			addView(adContent);
		}

		// Wrapping comes before script injection, and both finish before loadHtmlContent reads the
		// field.
		this.htmlContent = HtmlWrapper.wrap(htmlContent, "");
		this.htmlContent = AdSessionManager.getInstance().injectScript(campaign, this.htmlContent);
		loadHtmlContent();	
		showProgress();
		addBrandingButton(this);
		addSkipText(this);

		// For example, type 2 with close gets branding, skip text, close and feedback but no
		// replay. Type 1 gets branding, skip text, replay and a positioned close but no feedback.
		if(2!=adType)
			addReplayButton(this);

		if (showCloseButton) {
			// Types 4 and 5 never get a close button here, even when showCloseButton is set.
			if (5 != adType && 4 != adType) {
				addCloseButton(this);
				if (1 == adType)
					positionCloseButton();
			}
		}
		
		if (4 != adType && 1 != adType)
			addFeedbackLayout(this);
	}


	@Override
	public void close() {
		if(adContent!= null){
			adContent.clearView();
		}
		if(listener!=null)
			listener.onClosed();
	}

	public final void addCloseButton(View cardHolderView) {
		closeButton = new ImageView(context);
		closeButton.setId(1011);
		closeButton.setContentDescription(Labels.CLOSE_DESCRIPTION);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		updateCloseButton();
		((ViewGroup) cardHolderView).addView(closeButton);
		friendlyViews.put(closeButton, FriendlyObstructionPurpose.CLOSE_AD  );
	}

	/**
	 * With a frame, the close button is centred on the web view's top-right corner and the info
	 * button on its top-left corner; a right edge at 600 and a 60-wide button give x = 570.
	 * Without a frame, the button aligns to the parent's top-right with margins of 5. A missing
	 * web view returns before the params change.
	 */
	public final void positionCloseButton(){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, 30), AdUtils.dpToPx(context, 30));
		lp.setMargins(0, AdUtils.dpToPx(context, 5), AdUtils.dpToPx(context, 5), 0);
		if(backgroundLayout!=null) {
			if (adContent == null)
				return;
			closeButton.setX(adContent.getRight() - (closeButton.getWidth() / 2.0f));
			closeButton.setY(adContent.getTop() - (closeButton.getHeight() / 2.0f));
			if(feedbackView!=null){
				feedbackView.infoButton.setX( adContent.getLeft() - ( feedbackView.infoButton.getWidth() / 2.0f) );
				feedbackView.infoButton.setY(adContent.getTop() - ( feedbackView.infoButton.getHeight() / 2.0f));
			}
		}else {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		closeButton.setLayoutParams(lp);
	}

	@Override
	public HashMap<View, FriendlyObstructionPurpose>  getSubViews() {
		return friendlyViews;
	}

	public void loadHtmlContent(){
		Logger.log("setting webview content...");
		// Loads from a string, so relative links resolve against baseUrl.
		adContent.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "UTF-8", null);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Type 2 with a close button is re-placed on every draw, so the button follows the web
		// view's corner after layout changes.
		if(showCloseButton && adType == 2)
			positionCloseButton();
		super.onDraw(canvas);
	}

	private class AdWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			Logger.log("Intercepted res: "+url);
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.log("onPageFinished: "+url);
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
			// Page finish hides the progress bar and calls onClose.
			if(listener!=null)
				listener.onLoaded();
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.log("onReceivedError: "+description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			if(listener!=null)
				listener.onLoadFailed(description);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {
			super.onReceivedError(view, request, e);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(listener!=null){
					String error  = (String) e.getDescription();
					Logger.log("onReceivedError: "+error);
					listener.onLoadFailed(error);
				}
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			Logger.log("Intercepted request: "+request.getUrl()+", method: "+request.getMethod());
			return super.shouldInterceptRequest(view, request);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.log( "shouldOverrideUrlLoading: " + url );
			openUrl(url);
			if(listener!=null)
				listener.onViewClicked(view );

			return true;
		}
	}

}
