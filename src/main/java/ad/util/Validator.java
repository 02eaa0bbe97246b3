/*
 * Static checks run before ad work: app credentials, connectivity, permissions, string and URL
 * validity, and tracker presence, plus a helper that posts work to an activity's UI thread. Each
 * check returns a boolean and logs when it fails. checkConfig also stores the current screen as
 * the third-party user id, and checkInternet shows a toast.
 */
package ad.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ad.analytics.AdManager;
import ad.model.AdCampaign;
import ad.tracking.Tracker;
import app.model.PreferenceStore;
import logging.Logger;
import ad.event.VideoEvent;

public class Validator {


    public static void runOnActivity(Runnable l, Activity act) {
        if (act != null) {
            // With a null activity the runnable is never run; only a warning is logged.
            act.runOnUiThread(l);
        } else {
            Logger.warn("activity not found!");
        }
    }

    public static boolean checkConfig() {
        // check credentials
        if (!isUsable(AdManager.getInstance().getAppId())) {
            Logger.warn("Provide a valid Application Id!");
            return false;
        } else if (!isUsable(AdManager.getInstance().getAppSecret())) {
            Logger.warn("Provide a valid Security Key!");
            return false;
        }

        // A side effect that does not affect the result; true is returned whether or not a screen
        // is set.
        if (AdUtils.isValidString(AdManager.getInstance().getCurrentScreen())) {
            if (AdManager.getInstance().getContext() != null) {
                PreferenceStore.getInstance().setThirdPartyUserId(AdManager.getInstance().getCurrentScreen());
            }
        }

        return true;
    }

    public static boolean checkInternet(Context context) {
        if (!DeviceInfo.isNetworkConnected(context)) {
            // A toast is shown on every failed check.
            ToastUtils.show(context, "Problem connecting to the internet. Please Check your Internet connection.");
            Logger.warn("no internet connection: Problem connecting to the internet. Please Check your Internet connection.");
            return false;
        }

        return true;
    }

    /**
     * null, "" and " NULL " are rejected, but "   " is accepted, because only the exact empty
     * string and a trimmed "null" fail.
     */
    public static boolean isUsable(String s) {
        if (s == null) {
            return false;
        }

        if (s.isEmpty()) {
            return false;
        }

        if ("null".equalsIgnoreCase(s.trim())) {
            return false;
        }

        return true;
    }

    public static boolean hasTrackers(VideoEvent state, AdCampaign ad) {
        Map<String, List<Tracker>> trackers = ad.getTrackingEvents();
        List<Tracker> trackerList = trackers.get(state.getValue());
        // A missing key and an empty list both count as no trackers.
        return trackerList != null && !trackerList.isEmpty();
    }

    public static boolean checkPermissions(Context context) {

        Logger.info("checking permissions...");

        // INTERNET is checked first, so only the first missing permission is logged.
        if (!AdUtils.checkPermission(context, Manifest.permission.INTERNET, true)) {
            Logger.error("missing permission: " + Manifest.permission.INTERNET);
        } else if (!AdUtils.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE, true)) {
            Logger.error("missing permission: " + Manifest.permission.ACCESS_NETWORK_STATE);
        } else {
            return true;
        }

        return false;
    }

    public static boolean isValidUrl(String url) {
        // Both checks must pass: URLUtil rejects null and empty input, and the lowercased text
        // must match Patterns.WEB_URL in full.
        if (URLUtil.isValidUrl(url)) {
            Pattern p = Patterns.WEB_URL;
            Matcher m = p.matcher(url.toLowerCase());
            return m.matches();
        }

        return false;


    }

}
