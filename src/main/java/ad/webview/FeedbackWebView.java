package ad.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ad.model.AdCampaign;
import ad.util.Validator;

import app.actions.ActionHandler;
import app.model.OfferFeedback;
import app.model.PreferenceStore;
import app.task.FeedbackTask;

import logging.Logger;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * WebView used to display feedback report form
 *
 */
public class FeedbackWebView extends BaseWebView {

	public OnReportSubmitListener submitListener;
	/**
	 * Set to true on a page load error, and reset to false each time a URL is intercepted.
	 */
	public boolean closed;

	public FeedbackWebView(Context context) {
		super(context);
	}

	/**
	 * Customize the WebView settings and load feedback HTML
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void applySettings(final Context context, AdCampaign campaign) {
		// Replaces the clients set up by the base class and then loads the stored feedback page,
		// if its path is usable.
		super.applySettings(context, campaign);

		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				showLoadError();
			}

			@TargetApi(android.os.Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				showLoadError();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.debug("shouldOverrideUrlLoading: " + url);
				//set the local variable to false
				closed = false;
				try {
					if (url.startsWith("feedback://")) {
						String[] response = url.substring(11).split("\\?");


						if ("submit".equalsIgnoreCase(response[0])) {
							String data = URLDecoder.decode(response[1].substring(7),"UTF-8");
							JSONObject jsonObject = new JSONObject(data);
							submitListener.onSubmit(jsonObject.optString("gender"),
									jsonObject.optString("age"),
									jsonObject.optString("reason"));
						} else if ("close".equalsIgnoreCase(response[0])) {
							submitListener.onClose();
						}
					} else {
						// Any other URL is decoded and opened in the external browser. Returning
						// true keeps this WebView from loading it.
						url = URLDecoder.decode(url,"UTF-8");
						new ActionHandler(context).openBrowser(url);
					}
					return true;

				} catch (Throwable e) {
					Logger.printStackTrace(e);
				}
				// Reached only when parsing or handling threw, for example a submit URL with no
				// '?'. The WebView then loads the URL itself.
				return false;
			}
		});

		setWebChromeClient(new WebChromeClient());

		if (Validator.isUsable(PreferenceStore.getInstance().getFeedbackHtmlPath())) {
			loadUrl(PreferenceStore.getInstance().getFeedbackHtmlPath());
		} else {
			Logger.error("Could not get Feedback URL");
		}
	}

	/**
	 * Submit the feedback form
	 *
	 * @param gender Gender of the user
	 * @param age    Age group  of the user
	 * @param reason Reason for the report
	 * @return True if the feedback is submitted successfully
	 */
	public boolean submitFeedback(Context context, String gender, String age, String reason, AdCampaign config, String event) {

		String offerId = "";
		// The offer id is the campaign's banner URL. A null context or campaign, or an unusable
		// value, returns false and sends nothing. A true result means the task was queued, not
		// that it was delivered.
		if ((context != null) && (config != null)) {
			offerId = config.getBannerUrl();
		}

		if(!Validator.isUsable(offerId)) {
				Logger.error("Failed to find offer id for submit feedback");
				return false;
		}

		final OfferFeedback offerFeedback = new OfferFeedback();
		offerFeedback.setAge(age);
		offerFeedback.setGender(gender);
		offerFeedback.setReason(reason);
		offerFeedback.setOfferId(offerId);
		offerFeedback.setWatchTime(event);

		new FeedbackTask(context, offerFeedback).runSerial();

		return true;
	}

	public final void showLoadError() {
		closed = true;
		Logger.error("Could not load feedback html");
	}

	/**
	 * Set the feedback submit listener
	 */
	public void setOnReportSubmitListener(OnReportSubmitListener listener) {
		this.submitListener = listener;
	}


	/**
	 * Listener for feedback report use cases
	 */
	public interface OnReportSubmitListener {
		void onSubmit(String gender, String age, String reason);

		void onClose();
	}

}
