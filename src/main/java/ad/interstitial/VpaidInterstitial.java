/*
 * Shows a VPAID creative in an AdLayout web view and reports its lifecycle to a PlayerCallback.
 * createView builds the layout and exposes VpaidJsListener to page scripts as "Android"; showCard
 * fires the play tracker, injects the session script into the tag built from the logo URL, loads
 * it and calls onAdShown. startSkipTimer reveals the skip button after the skip offset, and skip,
 * accepted feedback, the page's close call and onCardClose all end in closeAd.
 */
package ad.interstitial;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tellalin.sdk.AdConfig;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.model.AdCampaign;
import ad.player.controls.AdLayout;
import ad.player.controls.FeedbackOverlay;
import ad.util.AdUtils;
import ad.util.Validator;
import app.moat.AdSessionManager;
import logging.Logger;
import ad.event.VideoEvent;

public class VpaidInterstitial extends AbstractAdView {

	/**
	 * Created by createView; the other methods dereference it, so createView must run first.
	 */
	public AdLayout vpaidView;
	/**
	 * Set by startSkipTimer; cancelSkipTimer cancels and clears it.
	 */
	public CountDownTimer skipTimer;
	public PlayerCallback listener;

	public VpaidInterstitial(Context context, PlayerCallback listener, AdCampaign adModel, AdNetworkInfo ad, AdConfig config) {
		super(context, adModel, ad, config);
		this.listener = listener;
		trackingEvents = adModel.getTrackingEvents();
	}

	/**
	 * closeInterstitial closes as ended but not aborted; gratifyInterstitial reports the reward at
	 * once, when the config is rewarded and a gratification tracker exists, without closing the
	 * ad.
	 */
	public class VpaidJsListener {

		@SuppressWarnings("unused")
		public VpaidJsListener(Context mContext) {
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void closeInterstitial() {
			Logger.info(" VPAIDActivity Closed");
			closeAd(false, true);

		}
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void gratifyInterstitial() {
			Logger.info(" VPAIDActivity gratify");
			if (getConfig().isRewarded) {
				Logger.info("Interstitial is incentivised!");
				if (Validator.hasTrackers(VideoEvent.VIDEO_EVENT_GRATIFICATION, adModel)) {
					Logger.info("finally, Interstitial vc is " + adModel.getVolume() + "! notify user...");
					fireTrackingEvent(VideoEvent.VIDEO_EVENT_GRATIFICATION);
					AdManager.getInstance().getDelegateHelperField().adGratified(config, tracker, adModel.getVolume());
				} else {
					Logger.info("Not gratifying to user as there is no tracker. vc is " + adModel.getVolume());
				}
			} else {
				Logger.info("Interstitial is not incentivised!");
			}
		}

	}

	@Override
	public void showCard() {
		fireTrackingEvent(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK);

		String baseUrl = adModel.getLogoUrl(context);
		String finalAdTag = AdSessionManager.getInstance().injectScript(adModel, baseUrl);


		// With a usable brand, the brand becomes the base URL and the injected tag the page data;
		// otherwise the tag loads with no base URL.
		if(AdUtils.isValidString(adModel.getBrand()))
			loadHtmlWithBase(adModel.getBrand(), finalAdTag);
		else
			loadHtml(finalAdTag);

		listener.onAdShown();
	}



	public void updateVpaidLayout() {
		// Stops any pending skip countdown before setting the info button's visibility.
		cancelSkipTimer();
		if (shouldShowFeedbackIcon()) {
			bindFeedbackListener();
			vpaidView.feedbackLayout.setElementVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
		} else {
			vpaidView.feedbackLayout.setElementVisibility("tellalin_tag_trigger_info_button", View.GONE);
		}
	}

	public void bindFeedbackListener() {
		// An accepted report closes the ad as neither aborted nor ended; resetting the form
		// re-runs the info-button click.
		vpaidView.feedbackLayout.setupFeedbackListener(new FeedbackOverlay.FeedbackListener() {
			@Override
			public void onInfoVisibilityChanged(boolean isOpen) {
			}

			@Override
			public void onReportSubmitted(String gender, String age, String reason) {
				String adId = "0";
				try {
					if(vpaidView.feedbackLayout.feedbackView.submitFeedback(context, gender, age, reason, adModel, adId)){
						closeAd(false, false);
					}
				} catch (Throwable t) {
					Logger.printStackTrace(t);
				}
			}

			@Override
			public void onFeedbackReset() {
				onViewClick(vpaidView.feedbackLayout.infoButton);
			}
		});
	}

	/**
	 * Hides the skip button and shows it again once the skip offset has passed.
	 * A skip offset of 0 falls back to the default skip time when skipping is
	 * allowed; -1 disables skipping.
	 */
	public void startSkipTimer() {
		vpaidView.getTellalinSkipButton().setVisibility(View.GONE);
		// Example: offset 0 with skipping allowed and default 5 becomes 5, giving a 5000 ms
		// countdown; offset -1 becomes 0, and 0 without an allowed default stays 0, both leaving
		// the button hidden. The new offset is written back to the model.
		if (adModel.getSkipOffset() != -1) {
			
			if (adModel.getSkipOffset() == 0) {
				if(viewConfig.getShouldAllowSkip() && viewConfig.getDefaultSkipTime() > 0){
					adModel.setSkipOffset(viewConfig.getDefaultSkipTime());
					Logger.debug("video skip time is set to default skip time: " + adModel.getSkipOffset());
				}
				else{
					Logger.debug("Skip is disabled");
				}
			} else {

				Logger.debug("video skip time is set to skip time: " + adModel.getSkipOffset());
			}
		} 
		else {
			adModel.setSkipOffset(0);
			Logger.debug("Skip is disabled");
		}

		if (adModel.getSkipOffset() <= 0) return;

		// Ticks do nothing; only onFinish shows the button and routes its clicks through
		// onViewClick with the skip tag.
		skipTimer = new CountDownTimer(adModel.getSkipOffset() * 1000, 1000) {

			@Override
			public void onTick(long millis) {
			}

			@Override
			public void onFinish() {

				vpaidView.getTellalinSkipButton().setVisibility(View.VISIBLE);
				vpaidView.getTellalinSkipButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.debug("vpaid skip requested!");
						onViewClick(v);
					}
				});

			}
		};
		skipTimer.start();
	}

	public void cancelSkipTimer() {
		// Does nothing when no countdown exists, so it can be called repeatedly.
		if (skipTimer != null) {
			skipTimer.cancel();
			skipTimer = null;
		}
	}

	@Override
	public void onTimerTick(long millisUntilFinished) {
	}

	@Override
	public void onTimerFinished() {
	}

	@Override
	public void onAdPaused() {
	}

	public void onAdClicked(String clickUrl) {
		handleClickUrl(clickUrl);
		AdManager.getInstance().getDelegateHelperField().adClicked(getConfig(), tracker);
	}

	@Override
	public void onCardClose() {
		closeAd(true, false);
	}

	@Override
	public void onViewClick(View view) {
		String tag = (String) view.getTag();
		// The skip tag closes as neither aborted nor ended, the info tag toggles feedback, and
		// other tags are ignored.
		switch (tag) {
			case "tellalin_tag_skip_button":
				closeAd(false, false);
				break;
			case "tellalin_tag_trigger_info_button":
				vpaidView.feedbackLayout.onInfoButtonClick(view);
				break;
		}
	}

	@Override
	public void resumeOnFocus(boolean hasFocus) {

	}

	public void closeAd(final boolean aborted, final boolean ended) {
		// The teardown is posted to the main looper one second later, so calls from JavaScript
		// bridge threads touch views on the UI thread; the web view is destroyed last, after the
		// close tracker fires.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				cancelSkipTimer();
				vpaidView.feedbackLayout.reset(context);
				AdSessionManager.getInstance().release(adModel, 6);
				listener.onPlaybackState(aborted, ended);
				fireTrackingEvent(VideoEvent.VIDEO_EVENT_CLOSE);
				if (vpaidView.getWebViewVPAID() != null)
					vpaidView.getWebViewVPAID().destroyWebView();
			}
		}, 1000);
	}

	public void hideProgress(boolean fabricated) {
		vpaidView.getProgressBar().setVisibility(View.GONE);
	}

	public void loadHtml(String mediaHtml) {
		try {
			vpaidView.getWebViewVPAID().loadData(mediaHtml, "text/html", "UTF-8");
		} catch (Throwable t) {
			Logger.printStackTrace(t);
		}
	}

	public void loadHtmlWithBase(String mediaHtml, String dataFile) {
		try {
			// The first argument is the base URL and the second the page data; the history URL is
			// empty.
			vpaidView.getWebViewVPAID().loadDataWithBaseURL(mediaHtml, dataFile, "text/html", "UTF-8", "");
		} catch (Throwable t) {
			Logger.printStackTrace(t);
		}
	}

	@Override
	public AdViewBase.Listener createJsInterface() {
		// Returns null; the JavaScript bridge is attached directly in createView.
		return null;
	}

	@Override
	public View createView() {
		vpaidView = new AdLayout(context, adModel);
		vpaidView.getWebViewVPAID().addJavascriptInterface(new VpaidJsListener(context), "Android");
		return vpaidView;
	}
}
