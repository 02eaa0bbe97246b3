package ad.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ad.model.AdCampaign;

import logging.Logger;

import java.io.Serializable;

/**
 * Base WebView for all other web views to extend from
 *
 */
public class BaseWebView extends WebView implements Serializable {

	private static final long serialVersionUID = 14L;


	/**
	 * Set once by destroyWebView and never cleared, so a destroyed view is not reset again.
	 */
	public boolean destroyed = false;

	public BaseWebView(Context context) {
		super(context);
	}

	/**
	 * Resets the WebView once; later calls do nothing
	 */
	public void destroyWebView() {
		// Repeat calls return here, so clearView runs at most once through this path.
		if (destroyed) {
			return;
		} else {
			Logger.debug("destroyTellalinWebView");
			destroyed = true;
			clearView();
		}
	}

	/**
	 * Customize the WebView settings
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void applySettings(Context context, AdCampaign campaign) {

		// Any failure in this block is logged, and the settings after the block are still applied.
		// With a null campaign, the campaign-driven settings keep the WebView defaults.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Remote content debugging is turned on only for debuggable builds.
				boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
				if (isDebuggable) {
					setWebContentsDebuggingEnabled(true);
				}
			}

			if (campaign != null) {
				setScrollContainer(campaign.isFullscreen());
				setVerticalScrollBarEnabled(campaign.isFullscreen());
				setHorizontalScrollBarEnabled(campaign.isFullscreen());
				getSettings().setBuiltInZoomControls(campaign.isSkippable());
				getSettings().setSupportZoom(campaign.isSkippable());
				getSettings().setJavaScriptCanOpenWindowsAutomatically(campaign.isPlayable());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					getSettings().setMediaPlaybackRequiresUserGesture(campaign.isLooping());
				}
			}

			//Disable zoom controls
			getSettings().setDisplayZoomControls(false);

		} catch (Throwable e) {
			Logger.printStackTrace(e);
		}

		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setFocusableInTouchMode(true);
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taking focus on touch down or up lets page inputs receive keys. Returning false
				// leaves the touch to the WebView's own handling.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP: {

						if (!v.hasFocus()) {
							v.requestFocus();
						}
					}
					break;
				}
				return false;
			}
		});
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setSaveFormData(true);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSettings().setAllowContentAccess(true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getSettings().setAllowFileAccessFromFileURLs(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		// 0 is fully transparent ARGB, so the host layout shows through.
		setBackgroundColor(0);

		getSettings().setAppCacheEnabled(true);
		getSettings().setDatabaseEnabled(true);
		getSettings().setDatabasePath(context.getCacheDir().getAbsolutePath());
		getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
		getSettings().setGeolocationEnabled(true);
		getSettings().setGeolocationDatabasePath(context.getCacheDir().getAbsolutePath());

		// CookieSyncManager is used only below API 27 (O_MR1).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			CookieSyncManager.createInstance(context);
			CookieSyncManager.getInstance().startSync();
		}
	}

	@Override
	public void clearView() {
		// Default clients are installed before loading the blank page, so earlier clients get no
		// callbacks for it.
		setWebChromeClient(new WebChromeClient());
		setWebViewClient(new WebViewClient());
		loadUrl("about:blank");

	}
}
