package ad.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ad.interstitial.AbstractAdView;
import ad.interstitial.AdViewBase;
import ad.model.AdCampaign;
import ad.util.AdUtils;

import app.shake.PermissionCallback;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class WebViewChromeClient extends WebChromeClient {
	/**
	 * Context used for permission checks; requests are made only when it is an Activity.
	 */
	public final Context activityContext;
	public final AdCampaign campaign;
	public final AdViewBase hostHolder;

	public WebViewChromeClient(final Context context, AdViewBase hostHolder) {
		this.activityContext = context;
		this.campaign = hostHolder!=null? hostHolder.getAdModel() : null;
		this.hostHolder = hostHolder;
	}


	public WebViewChromeClient(final Context context, AdCampaign campaign, AbstractAdView abstractAdView) {
		this.activityContext = context;
		this.campaign = campaign;
		this.hostHolder = abstractAdView;
	}

	private boolean canAskPermission() {
		// JS dialogs are shown only for playable campaigns. Otherwise they are cancelled and
		// reported as handled.
		return campaign!=null && campaign.isPlayable();
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// Returning true marks the message as handled. Messages with "Uncaught ReferenceError" get
		// only the first log line.
		if (consoleMessage != null && consoleMessage.message() != null) {
			Logger.debug("FROM JS Console :: " + consoleMessage.message());
			if (!consoleMessage.message().contains("Uncaught ReferenceError")) {
				Logger.debug("JS console " + consoleMessage.message() +
						(consoleMessage.sourceId() == null ? "" : " at " + consoleMessage.sourceId()) + ":" + consoleMessage.lineNumber());
			}
			return true;
		}
		return false;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		// If location is already permitted, it is granted right away. Otherwise the request is
		// made only on API 23+ with an Activity and a campaign that is null or has metrics
		// enabled; all other cases are refused. After a request, the origin gets an answer only
		// when hostHolder is set to receive the result.
		try {
			if (!AdUtils.checkPermission(activityContext, Manifest.permission.ACCESS_FINE_LOCATION, false)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if ((campaign == null || campaign.isMetricsEnabled())
							&& activityContext instanceof Activity) {
						if (hostHolder != null) {
							hostHolder.setCallback(new PermissionCallback() {
								@Override
								public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
									if (grantResults.length > 0
											&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
										callback.invoke(origin, true, false);
									} else {
										callback.invoke(origin, false, false);
									}
								}
							});
						}
						((Activity) activityContext).requestPermissions(
								new String[] {
										Manifest.permission.ACCESS_FINE_LOCATION
								}, 1001);
					} else {
						callback.invoke(origin, false, false);
					}
				} else {
					callback.invoke(origin, false, false);
				}
			} else {
				callback.invoke(origin, true, false);
			}
		} catch (Throwable t) {
			Logger.printStackTrace(t);
			callback.invoke(origin, false, false);
		}
		super.onGeolocationPermissionsShowPrompt(origin, callback);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		Logger.debug("JS alert" + message);
		if (canAskPermission()) {
			return super.onJsAlert(view, url, message, result);
		} else {
			result.cancel();
			return true;
		}
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		Logger.debug("JS confirm " + message);
		if (canAskPermission()) {
			return super.onJsConfirm(view, url, message, result);
		} else {
			result.cancel();
			return true;
		}
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		Logger.debug("JS prompt " + message);
		if (canAskPermission()) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		} else {
			result.cancel();
			return true;
		}
	}

	@Override
	public void onPermissionRequest(final PermissionRequest request) {
		try {
			// Only video and audio capture are mapped to Android permissions; other resource types
			// add to neither list.
			List<String> permissions = new ArrayList<>();
			List<String> granted = new ArrayList<>();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				String[] resources = request.getResources();
				for (String resource : resources) {
					if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equalsIgnoreCase(resource)) {
						if (AdUtils.checkPermission(activityContext, Manifest.permission.CAMERA, false)) {
							granted.add(resource);
						} else {
							permissions.add(Manifest.permission.CAMERA);
						}
					} else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equalsIgnoreCase(resource)) {
						if (AdUtils.checkPermission(activityContext, Manifest.permission.RECORD_AUDIO, false)) {
							granted.add(resource);
						} else {
							permissions.add(Manifest.permission.RECORD_AUDIO);
						}
					}
				}
				// If every mapped resource is already permitted, only those resources are granted
				// and no request is made.
				if (permissions.isEmpty() && !granted.isEmpty()) {
					request.grant(granted.toArray(new String[0]));
					return;
				}

				if (resources.length > 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Missing permissions are requested only on API 23+ with an Activity and a
						// campaign that is null or has metrics enabled. Otherwise the web request
						// is left unanswered here.
						if ((campaign == null || campaign.isMetricsEnabled())
								&& activityContext instanceof Activity) {
							if (hostHolder != null) {
								hostHolder.setCallback(new PermissionCallback() {
									@Override
									public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
										// Starts false for an empty result, so a cancelled dialog
										// denies. Every entry must be granted before the full
										// resource list is granted.
										boolean allowed = grantResults.length > 0;
										for (int result : grantResults) {
											allowed &= result == PackageManager.PERMISSION_GRANTED;
										}
										if (allowed) {
											request.grant(request.getResources());
										} else {
											request.deny();
										}
									}
								});
							}
							// Can be empty when only unmapped resource types were asked for.
							String[] permissionArray = new String[permissions.size()];
							permissionArray = permissions.toArray(permissionArray);
							((Activity) activityContext).requestPermissions(permissionArray, 1002);
						}
					}
				}
			}
		} catch (Throwable t) {
			Logger.printStackTrace(t);
			// Any exception falls back to the default WebChromeClient handling.
			super.onPermissionRequest(request);
		}
	}

}
