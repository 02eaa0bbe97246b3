/*
 * Builds the query strings, filled-in URLs and native-ad JSON that ad requests and tracking calls
 * send. Template URLs carry bracketed placeholders. Each narrower fill method first replaces its
 * own slots and then passes the string to fillRequestMacros. That method fills the slots shared by
 * all requests and ends by calling fillVastMacros. A consent flag read from AdManager on each call
 * decides whether device and personal values are sent or blanked. buildQueryString builds a
 * standalone parameter string instead of filling a template, and buildNativeAdJson builds the
 * native request body from the AdConfig's native settings.
 */
package ad.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import logging.Logger;
import app.model.OfferFeedback;
import app.model.PreferenceStore;
import app.model.ScoreRecord;
import app.session.SessionManager;
import ad.analytics.AdManager;
import ad.response.AdResponseParser;
import ad.tracking.VastParser2;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdConfig;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state of its own. Every method reads the AdManager, PreferenceStore and SessionManager
 * singletons at call time, so the same template can fill differently once consent or user details
 * change.
 */
public class AdRequestUtils {

    /**
     * Returns a numeric placement code. Native formats return 4 at once. Other formats get 0 or 6
     * from the ad activity's manifest orientation, and for orientations that don't fix one, the
     * device's current orientation decides.
     */
    public static int getOrientationType(Context context, AdConfig adConfig) {

        if (AdFormat.NATIVE == adConfig.adFormat) {
            return 4;
        }

        // 0 when the ad activity runs in landscape, 6 otherwise
        int orientationType = 0;

        try {
            // Only an Activity or Application context is inspected. Any other context type skips
            // the lookup and keeps 0 from the initializer.
            if ((context instanceof Activity) || (context instanceof Application)) {
                PackageManager manager = context.getPackageManager();
                // The activity is looked up by class name inside the caller's package. If it isn't
                // declared, getActivityInfo throws, the catch below logs it, and the method
                // returns the initial 0.
                ComponentName componentName = new ComponentName(context, "com.tellalin.sdk.TellalinAdActivity");
                ActivityInfo activityInfo = manager.getActivityInfo(componentName, 0);

                int orientationValue = activityInfo.screenOrientation;

                // Any fixed, sensor-driven, reverse or user landscape declaration gives 0,
                // whatever way the device is held at the moment.
                if ((orientationValue == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ||
                        (orientationValue == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) ||
                        (orientationValue == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) ||
                        (orientationValue == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)) {
                    orientationType = 0;
                } else {
                    // For user, nosensor and locked declarations, the live configuration decides.
                    // A locked activity with the device held in landscape gives 0, and the same
                    // activity held in portrait gives 6. Unspecified, portrait and every other
                    // manifest value also end at 6.
                    if (((orientationValue == ActivityInfo.SCREEN_ORIENTATION_USER) ||
                            (orientationValue == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) ||
                            (orientationValue == ActivityInfo.SCREEN_ORIENTATION_LOCKED)) &&
                            (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                        orientationType = 0;
                    } else {
                        orientationType = 6;
                    }
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }

        return orientationType;
    }

    /**
     * Returns the current local time as an ISO-8601 style string with milliseconds. The XXX offset
     * pattern (for example +05:30) is tried first. If that formatter throws, the Z pattern (for
     * example +0530) is tried next.
     */
    public static String getTimestamp() {
        try {
            String format = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            // The default zone sets both the printed clock time and the offset, so the result is
            // device-local time with its offset, not UTC.
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            return simpleDateFormat.format(new Date());
        } catch (Throwable t) {
            Logger.error("Could not replace time in proper format");
        }

        try {
            String format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            return simpleDateFormat.format(new Date());
        } catch (Throwable t) {
            Logger.error("Could not replace time in proper format");
        }


        // Reached only when both patterns throw, so callers can get an empty string and must
        // accept it.
        return "";
    }

    /**
     * Formats a millisecond duration as hours:minutes:seconds.millis, each field being what
     * remains after the larger unit is removed. For 3723456 ms: hours 1, minutes 62 - 60 = 2,
     * seconds 3723 - 3720 = 3, millis 3723456 - 3723000 = 456, giving "01:02:03.456". Hours above
     * 99 just print more digits.
     */
    public static String formatDuration(long duration) {
        if (duration > 0) {
            try {
                return String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d",
                        TimeUnit.MILLISECONDS.toHours(duration),
                        TimeUnit.MILLISECONDS.toMinutes(duration) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                        TimeUnit.MILLISECONDS.toSeconds(duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)),
                        TimeUnit.MILLISECONDS.toMillis(duration) -
                                TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(duration))
                );
            } catch (Throwable t) {
                Logger.printStackTrace(t);
            }
        }
        // Zero and negative durations come here and give "" rather than "00:00:00.000", as does a
        // formatting failure.
        return "";
    }

    /**
     * Fills the slots shared by every request URL, then runs fillVastMacros with a null parser so
     * that the parser-independent VAST macros are filled too. Callers must fill their own slots
     * before calling this, because any slot name known here is replaced. The consent flag is read
     * once at the top and holds for the whole call.
     */
    public static String fillRequestMacros(Context context, String url) {
        boolean isGDPRRestricted = AdManager.getInstance().getConsentInfo().isGDPRRestricted();
        String timestamp = Long.toString(DeviceInfo.getCurrentTime());
        String uuid_appid = PreferenceStore.getInstance().getAppUuid();
        String md5_token = "";
        try {
            // The token is the MD5 of app UUID, timestamp and app secret joined in that order. The
            // same timestamp string goes into [SDK_TIMESTAMP] so the pieces match. If hashing
            // throws, the token stays empty and filling continues.
            String hashKey = uuid_appid + timestamp + AdManager.getInstance().getAppSecret();
            md5_token = HashUtils.md5(hashKey);
            Logger.debug("md5_token id " + md5_token);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        // String.replace swaps every occurrence, so a macro written twice in a template is filled
        // in both places.
        String requestString = url
                .replace("[SDK_TIMESTAMP]", urlEncode(timestamp))
                .replace("[SDK_APP_ID]", urlEncode(AdManager.getInstance().getAppId()))
                .replace("[SDK_UD_ID]", urlEncode(uuid_appid))
                .replace("[SDK_TOKEN]", urlEncode(md5_token));

        // The network type is compared to "Wifi" ignoring case to yield 1 or 0.
        String wifiVal = DeviceInfo.getNetworkType(context);
        int isWifi = 0;
        if (wifiVal.equalsIgnoreCase("Wifi"))
            isWifi = 1;
        // Under GDPR restriction, the device and user-detail slots become empty strings. The
        // cached offer ids, the page value "1" and the empty asset, meta and source slots are
        // filled the same way in both cases.
        requestString = requestString
                .replace("[SDK_RESOLUTION]", isGDPRRestricted ? "" : urlEncode(Integer.toString(isWifi)))
                .replace("[SDK_CACHED_OFFER_IDS]", urlEncode(OfferStore.getOfferIds(context)))
                .replace("[SDK_ANDROID_ID]", isGDPRRestricted ? "" : "")
                .replace("[SDK_CONNECTION_TYPE]", isGDPRRestricted ? "" : urlEncode(DeviceInfo.getNetworkType(context)))
                .replace("[SDK_OPT_USER_ID]", isGDPRRestricted ? "" : urlEncode(PreferenceStore.getInstance().getThirdPartyUserId()))
                .replace("[SDK_PAGE]", "1")
                .replace("[SDK_MAC_ADDRESS]", isGDPRRestricted ? "" : "")
                .replace("[SDK_MOBILE_NO]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getMobileNumber()))
                .replace("[SDK_EMAIL_ADDRESS]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getEmailAddress()))
                .replace("[SDK_SCREEN_DENSITY_X]", isGDPRRestricted ? "" : urlEncode(DeviceInfo.getScreenXdpi(context)))
                .replace("[SDK_SCREEN_DENSITY_Y]", isGDPRRestricted ? "" : urlEncode(DeviceInfo.getScreenYdpi(context)))
                .replace("[SDK_SCREEN_DENSITY_CATEGORY]", isGDPRRestricted ? "" : urlEncode(DeviceInfo.getDensityBucket(context)))
                .replace("[SDK_MATURITY_RATING]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getMaturityRating()))
                .replace("[SDK_ASSET_VALUE]", "")
                .replace("[SDK_PUB_META]", "")
                .replace("[SDK_SOURCE]", "")
                .replace("[SDK_NAME]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getName()))
                .replace("[SDK_AGE]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getAge()))
                .replace("[SDK_SEX]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getSex()))
                .replace("[SDK_LOCATION]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getLocation()))
                .replace("[SDK_MARITAL_STATUS]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getMaritalStatus()))
                .replace("[SDK_BIRTHDAY]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getBirthday()))
                .replace("[SDK_FACEBOOK_ID]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getFacebookId()))
                .replace("[SDK_TWITTER_HANDLE]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getTwitterHandle()))
                .replace("[SDK_EDUCATION]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getEducationInformation()))
                .replace("[SDK_NATIONALITY]", isGDPRRestricted ? "" : urlEncode(AdManager.getInstance().getUserDetails().getNationality()));

        // With no current session, the slot is filled with an empty string so the macro text never
        // reaches the server.
        UUID sessionId = SessionManager.getSessionId();
        requestString = requestString.replace("[SDK_SESSION_ID]", urlEncode((sessionId != null) ? sessionId.toString() : ""));

        requestString = requestString.replace("[SDK_ENCODED_PUB_PARAMS]", urlEncode(AdManager.getInstance().getEncodedParams()));
        // The applicability and consent flags are always sent as "true" or "false", even when
        // every personal field is blanked.
        requestString = requestString.replace("[SDK_GDPR_APPLICABLE]", urlEncode(Boolean.toString(AdManager.getInstance().getConsentInfo().isGDPRApplicable())));
        requestString = requestString.replace("[SDK_GDPR_CONSENT]", urlEncode(Boolean.toString(AdManager.getInstance().getConsentInfo().isGDPRConsentAvailable())));

        requestString = fillVastMacros(isGDPRRestricted ? requestString.replaceFirst("\\bos_version=.*?(&|$)", "os_version=&")
                .replaceFirst("\\bapp_version=.*?(&|$)", "app_version=&")
                .replaceFirst("\\bapp_bundle_name=.*?(&|$)", "app_bundle_name=&")
                .replaceFirst("\\badvertisingID=.*?(&|$)", "advertisingID=&")
                .replaceFirst("\\blimitedTracking=.*?(&|$)", "limitedTracking=&")
                .replaceFirst("\\bdevice_type=.*?(&|$)", "device_type=&")
                .replaceFirst("\\bcarrier_name=.*?(&|$)", "carrier_name=&")
                .replaceFirst("\\bdevice_model=.*?(&|$)", "device_model=&")
                .replaceFirst("\\blanguage=.*?(&|$)", "language=&")
                .replaceFirst("\\bip=.*?(&|$)", "ip=&")
                .replaceFirst("\\bappName=.*?(&|$)", "appName=&")
                .replaceFirst("\\bua=.*?(&|$)", "ua=&")
                .replaceFirst("\\bapp_storeurl=.*?(&|$)", "app_storeurl=&") : requestString, context, null);

        return requestString;
    }

    /**
     * Fills the screen, placement, location and device-capability slots, appends two fixed
     * parameters, and then hands the string to fillRequestMacros for the shared slots. The screen
     * id is inserted whatever the consent state.
     */
    public static String fillScreenMacros(Context context, String url, AdConfig adConfig) {
        boolean isGDPRRestricted = AdManager.getInstance().getConsentInfo().isGDPRRestricted();
        String requestString = url.replace("[SDK_SCREEN_ID]", urlEncode(adConfig.screenId));


        // A non-zero width or height on the AdConfig wins and goes in as plain digits. Zero means
        // use the device screen size. Under GDPR restriction, both become empty even when
        // configured. For example, sWidth 320 gives "320", while sWidth 0 gives the encoded device
        // width.
        String widthVal = isGDPRRestricted ? "" : adConfig.sWidth == 0 ? urlEncode(DeviceInfo.getScreenWidth(context)) : "" + adConfig.sWidth;
        String heightVal = isGDPRRestricted ? "" : adConfig.sHeight == 0 ? urlEncode(DeviceInfo.getScreenHeight(context)) : "" + adConfig.sHeight;

        requestString = requestString.replace("[SDK_SCREEN_WIDTH]", widthVal)
                .replace("[SDK_SCREEN_HEIGHT]", heightVal)
                .replace("[SDK_INCENT]", "")
                .replace("[SDK_PRE_ROLL]", urlEncode("1"))
                .replace("[SDK_IGA_TYPE]", urlEncode(adConfig.igaType + ""));

        // The location fields start empty and stay empty when restricted or when no last known
        // location exists, so all three macros are always replaced.
        String latitude = "", longitude = "", address = "";
        if (!isGDPRRestricted) {
            Location location = DeviceInfo.fetchLastLocation(context);

            if (location != null) {
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
                address = DeviceInfo.getAddressJson(context, location);
            }
        }
        requestString = requestString
                .replace("[SDK_LAT]", urlEncode(latitude))
                .replace("[SDK_LON]", urlEncode(longitude))
                .replace("[SDK_ADDRESS]", urlEncode(address));

        // The camera-readiness check runs only on Android N and above. Older versions always send
        // "0".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            requestString = requestString.replace("[SDK_ARS]", urlEncode(DeviceInfo.isCameraReady(context) ? "1" : "0"));
        } else {
            requestString = requestString.replace("[SDK_ARS]", urlEncode("0"));
        }

        requestString = requestString.replace("[SDK_BATTERY_LEVEL]", urlEncode(DeviceInfo.getBatteryLevel(context)));

        // The placement slot carries getOrientationType's code as text, such as "4" for a native
        // ad.
        requestString = requestString.replace("[SDK_VIDEO_PLACEMENT_TYPE]", urlEncode(Integer.toString(getOrientationType(context, adConfig))));
        requestString = requestString.replace("[SDK_360_SUPPORTED]", urlEncode(Boolean.toString(AdResponseParser.isMdvrAvailable())));

        // These parameters are appended with a leading &, which relies on the template already
        // holding a query string. server_https is the platform's cleartext policy as "true" or
        // "false" and is added only from API 23 on.
        if (AdFormat.NATIVE != adConfig.adFormat) {
            requestString += "&ecs=1";
        }
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestString +="&server_https="+ NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        }

        // fillRequestMacros also runs fillVastMacros, so [PLAYERSIZE], [TIMESTAMP] and the other
        // VAST macros in this template are filled here too.
        requestString = fillRequestMacros(context, requestString);

        return requestString;
    }

    /**
     * Builds a standalone parameter string that starts with "token=" and has no leading ? or &.
     * Token, timestamp, udid and appId come first, then device, user, location and consent fields.
     * If Validator.checkConfig fails, it returns "" before reading any other value.
     */
    public static String buildQueryString(Context context, String appId, String appSecret) {
        boolean isGDPRRestricted = AdManager.getInstance().getConsentInfo().isGDPRRestricted();
        StringBuilder queryString = new StringBuilder();
        if (!Validator.checkConfig()) {
            Logger.warn("failed to prepare request string, invalid tellalin-config!");
            return "";
        }

        String timestamp = Long.toString(DeviceInfo.getCurrentTime());
        String uuid_appid = PreferenceStore.getInstance().getAppUuid();
        String md5_token = "";
        try {

            // Same token recipe as fillRequestMacros, but it uses the secret passed in rather than
            // the one AdManager holds.
            String hashKey = uuid_appid + timestamp + appSecret;

            md5_token = HashUtils.md5(hashKey);
            Logger.debug("md5_token id " + md5_token);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        HttpClient.appendParam(queryString, "token=", md5_token);
        HttpClient.appendParam(queryString, "&timestamp=", timestamp);
        HttpClient.appendParam(queryString, "&udid=", uuid_appid);
        HttpClient.appendParam(queryString, "&appId=", appId);
        // Under GDPR restriction, each device and user field here is passed to appendParam as an
        // empty string instead of its value.
        HttpClient.appendParam(queryString, "&os_version=", isGDPRRestricted ? "" : DeviceInfo.getOsVersion());
        HttpClient.appendParam(queryString, "&app_version=", isGDPRRestricted ? "" : DeviceInfo.getAppVersion(context));
        HttpClient.appendParam(queryString, "&device_id=", "");
        HttpClient.appendParam(queryString, "&app_bundle_name=", isGDPRRestricted ? "" : DeviceInfo.getAppPackageName(context));
        // The SDK version is passed in every consent state.
        HttpClient.appendParam(queryString, "&sdk_version=", TellalinAds.getSDKVersion());
        HttpClient.appendParam(queryString, "&advertisingID=", isGDPRRestricted ? "" : PreferenceStore.getInstance().getUserData());
        HttpClient.appendParam(queryString, "&limitedTracking=", isGDPRRestricted ? "" : Boolean.toString(PreferenceStore.getInstance().isInitialized()));
        HttpClient.appendParam(queryString, "&androidID=", "");
        HttpClient.appendParam(queryString, "&mac_address=", "");
        HttpClient.appendParam(queryString, "&device_type=", isGDPRRestricted ? "" : DeviceInfo.getDeviceType(context));
        HttpClient.appendParam(queryString, "&mobile_no=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getMobileNumber());
        HttpClient.appendParam(queryString, "&email_address=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getEmailAddress());
        HttpClient.appendParam(queryString, "&connection_type=", isGDPRRestricted ? "" : DeviceInfo.getNetworkType(context));
        HttpClient.appendParam(queryString, "&screen_density_x=", isGDPRRestricted ? "" : DeviceInfo.getScreenXdpi(context));
        HttpClient.appendParam(queryString, "&screen_density_y=", isGDPRRestricted ? "" : DeviceInfo.getScreenYdpi(context));
        HttpClient.appendParam(queryString, "&sheight=", isGDPRRestricted ? "" : DeviceInfo.getScreenHeight(context));
        HttpClient.appendParam(queryString, "&swidth=", isGDPRRestricted ? "" : DeviceInfo.getScreenWidth(context));
        HttpClient.appendParam(queryString, "&carrier_name=", isGDPRRestricted ? "" : DeviceInfo.getCarrierName(context));
        HttpClient.appendParam(queryString, "&screen_density_category=", isGDPRRestricted ? "" : DeviceInfo.getDensityBucket(context));
        HttpClient.appendParam(queryString, "&device_model=", isGDPRRestricted ? "" : DeviceInfo.getDeviceModel());
        HttpClient.appendParam(queryString, "&language=", isGDPRRestricted ? "" : DeviceInfo.getLanguage());
        HttpClient.appendParam(queryString, "&maturity_rating=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getMaturityRating());
        HttpClient.appendParam(queryString, "&opt_userid=", isGDPRRestricted ? "" : PreferenceStore.getInstance().getThirdPartyUserId());
        HttpClient.appendParam(queryString, "&name=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getName());
        HttpClient.appendParam(queryString, "&age=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getAge());
        HttpClient.appendParam(queryString, "&sex=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getSex());
        HttpClient.appendParam(queryString, "&location=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getLocation());
        HttpClient.appendParam(queryString, "&marital_status=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getMaritalStatus());
        HttpClient.appendParam(queryString, "&birthday=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getBirthday());
        HttpClient.appendParam(queryString, "&facebook_id=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getFacebookId());
        HttpClient.appendParam(queryString, "&twitter_handle=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getTwitterHandle());
        HttpClient.appendParam(queryString, "&education=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getEducationInformation());
        HttpClient.appendParam(queryString, "&nationality=", isGDPRRestricted ? "" : AdManager.getInstance().getUserDetails().getNationality());

        // Same location rule as fillScreenMacros: latitude, longitude and address stay empty when
        // restricted or when no last location exists.
        String latitude = "", longitude = "", address = "";
        if (!isGDPRRestricted) {
            Location location = DeviceInfo.fetchLastLocation(context);
            if (location != null) {
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
                address = DeviceInfo.getAddressJson(context, location);
            }
        }
        HttpClient.appendParam(queryString, "&lat=", latitude);
        HttpClient.appendParam(queryString, "&long=", longitude);
        HttpClient.appendParam(queryString, "&address=", address);

        // Unlike fillRequestMacros, a missing session leaves out the sessionId key altogether
        // rather than sending it empty.
        UUID sessionId = SessionManager.getSessionId();
        if (sessionId != null) {
            HttpClient.appendParam(queryString, "&sessionId=", sessionId.toString());
        }

        // The booleans become "true" or "false" by string concatenation and are appended whatever
        // the restriction.
        HttpClient.appendParam(queryString, "&gdpr_applicable=", AdManager.getInstance().getConsentInfo().isGDPRApplicable() + "");
        HttpClient.appendParam(queryString, "&gdpr_consent=", AdManager.getInstance().getConsentInfo().isGDPRConsentAvailable() + "");

        return queryString.toString();
    }

    /**
     * Fills the status and session-length slots, then the shared ones. A status that fails
     * Validator.isUsable becomes empty, and a time of 12.5f goes in as "12.5".
     */
    public static String fillSessionTimeMacros(Context context, String url, String status, float sessionTime) {
        String requestString = url.replace("[SDK_STAT]", Validator.isUsable(status) ? urlEncode(status) : "")
                .replace("[SDK_SESSION_TIME]", urlEncode(sessionTime + ""));

        requestString = fillRequestMacros(context, requestString);

        return requestString;
    }

    /**
     * The target URL and offer id are encoded, or become empty when unusable. [SDK_OFFER_ID] has
     * to be filled here, because fillRequestMacros never replaces it.
     */
    public static String fillUrlAndOfferMacros(Context context, String url, String target, String offerId) {
        String requestString = url.replace("[SDK_URL]", Validator.isUsable(target) ? urlEncode(target) : "")
                .replace("[SDK_OFFER_ID]", Validator.isUsable(offerId) ? urlEncode(offerId) : "");
        return fillRequestMacros(context, requestString);
    }

    /**
     * Puts the event array's JSON text into [SDK_NETWORK_EVENT_COUNT] and then fills the shared
     * slots. The debug line logs the text next to its URL-encoded form.
     */
    public static String fillNetworkEventMacros(Context context, String url, JSONArray networkEvents) {
        String requestString = url.replace("[SDK_NETWORK_EVENT_COUNT]", networkEvents.toString());
        Logger.debug("Checking array data " + networkEvents.toString() + " after encoding " + urlEncode(networkEvents.toString()));
        return fillRequestMacros(context, requestString);
    }

    /**
     * The score is turned to text with Double.toString before encoding, so 3 becomes "3.0" and
     * very small or large values use exponent form such as "1.0E-4".
     */
    public static String fillNetworkMacros(Context context, String url, ScoreRecord scoreRecord) {
        String requestString = url.replace("[SDK_VC]", urlEncode(Double.toString(scoreRecord.getScore())))
                .replace("[SDK_NETWORK_ID]", urlEncode(scoreRecord.getLabel()));
        return fillRequestMacros(context, requestString);
    }

    /**
     * Clears [SDK_OS_ID] to an empty string before the shared slots are filled.
     */
    public static String fillOsIdMacros(Context context, String url) {
        String requestString = url.replace("[SDK_OS_ID]", "");
        return fillRequestMacros(context, requestString);
    }

    /**
     * Encoded categories fill the slot, and an unusable value leaves it empty.
     */
    public static String fillCategoryMacros(Context context, String url, String categories) {
        String requestString = url.replace("[SDK_CATEGORIES]", Validator.isUsable(categories) ? urlEncode(categories) : "");
        return fillRequestMacros(context, requestString);
    }

    /**
     * Same status handling as fillSessionTimeMacros, without the session-time slot.
     */
    public static String fillStatMacro(Context context, String url, String status) {
        String requestString = url.replace("[SDK_STAT]", Validator.isUsable(status) ? urlEncode(status) : "");
        return fillRequestMacros(context, requestString);
    }

    /**
     * OfferFeedback fields are placed into the reused macro slots [SDK_SEX], [SDK_AGE],
     * [SDK_OFFER_ID], [SDK_REASON] and [SDK_WATCH_TIME]. These slots are filled before
     * fillRequestMacros runs, so the later user-detail replacements find nothing left to
     * overwrite.
     */
    public static String fillWatchTimeMacros(Context context, String url, OfferFeedback feedback) {
        // Each feedback field that fails Validator.isUsable becomes an empty value rather than
        // leaving the bracketed macro in the URL.
        String requestString = url.replace("[SDK_SEX]", Validator.isUsable(feedback.getGender()) ? urlEncode(feedback.getGender()) : "")
                .replace("[SDK_AGE]", Validator.isUsable(feedback.getAge()) ? urlEncode(feedback.getAge()) : "")
                .replace("[SDK_OFFER_ID]", Validator.isUsable(feedback.getOfferId()) ? urlEncode(feedback.getOfferId()) : "")
                .replace("[SDK_REASON]", Validator.isUsable(feedback.getReason()) ? urlEncode(feedback.getReason()) : "")
                .replace("[SDK_WATCH_TIME]", Validator.isUsable(feedback.getWatchTime()) ? urlEncode(feedback.getWatchTime()) : "");

        requestString = fillRequestMacros(context, requestString);
        return requestString;
    }

    /**
     * Trims surrounding whitespace and then URL-encodes as UTF-8, so " a b " becomes "a+b". A null
     * argument throws in trim, which is caught and logged, and "" is returned.
     */
    public static String urlEncode(String string) {
        String encodedString = "";
        try {
            encodedString = URLEncoder.encode(string.trim(), "UTF-8");
        } catch (Exception e) {
            Logger.error("Could not add  to request with value ", e);
        }
        return encodedString;
    }

    /**
     * Fills standard bracketed VAST macros. With a null parser, only the device, app and time
     * macros are filled, and parser-dependent ones such as [TRANSACTIONID] stay as they are. With
     * a parser, its fields supply the ad-specific values. Each replacement is guarded by contains,
     * so an absent macro triggers no lookup.
     */
    public static String fillVastMacros(String url, Context context, VastParser2 vastParser) {
        boolean isGDPRRestricted = AdManager.getInstance().getConsentInfo().isGDPRRestricted();
        if (url.contains("[BLOCKEDADCATEGORIES]"))
            url = url.replace("[BLOCKEDADCATEGORIES]", HttpClient.urlEncode(PreferenceStore.getInstance().getBlockedCategoryCodes()));
        if (vastParser != null && url.contains("[TRANSACTIONID]"))
            url = url.replace("[TRANSACTIONID]", HttpClient.urlEncode(vastParser.trackId));
        // [TIMESTAMP] takes getTimestamp's local ISO form, while [SDK_TIMESTAMP] holds
        // DeviceInfo.getCurrentTime as a number.
        if (url.contains("[TIMESTAMP]"))
            url = url.replace("[TIMESTAMP]", HttpClient.urlEncode(getTimestamp()));
        // The player size is the device screen as "width,height", encoded as one value.
        if (url.contains("[PLAYERSIZE]"))
            url = url.replace("[PLAYERSIZE]", HttpClient.urlEncode(DeviceInfo.getScreenWidth(context) + "," + DeviceInfo.getScreenHeight(context)));
        // A random whole number from 0 to 99999998 with no zero padding, so its length varies, for
        // example "4821" or "73015522".
        if (url.contains("[CACHEBUSTING]"))
            url = url.replace("[CACHEBUSTING]", Long.toString((long) (Math.random() * 99999999)));
        if (url.contains("[ADTYPE]"))
            url = url.replace("[ADTYPE]", "Video");
        // [IFA] is inserted without URL encoding; getUserData reads empty under GDPR restriction.
        if (url.contains("[IFA]"))
            url = url.replace("[IFA]", PreferenceStore.getInstance().getUserData());
        if (url.contains("[IFATYPE]"))
            url = url.replace("[IFATYPE]", "aaid");

        // With no parser, the client UA is a fixed string. With a parser, [CLIENTUA] is filled
        // further down from the parser's clientUa, so only one of the two branches applies on a
        // given call.
        if (vastParser == null && url.contains("[CLIENTUA]"))
            url = url.replace("[CLIENTUA]", HttpClient.urlEncode("TellalinAndroidPlayer/8.1.0 TellalinVastPlugin/8.1.0"));
        if (url.contains("[SERVERSIDE]"))
            url = url.replace("[SERVERSIDE]", "0");
        // The device UA is read from the http.agent system property.
        if (url.contains("[DEVICEUA]"))
            url = url.replace("[DEVICEUA]", HttpClient.urlEncode(System.getProperty("http.agent")));

        if (vastParser != null) {
            // The registry and the value are joined by a single space before encoding.
            if (url.contains("[UNIVERSALADID]"))
                url = url.replace("[UNIVERSALADID]", HttpClient.urlEncode(vastParser.universalAdIdRegistry + " " + vastParser.universalAdIdValue));
            if (url.contains("[SERVERUA]"))
                url = url.replace("[SERVERUA]", HttpClient.urlEncode(vastParser.serverUa));
            if (url.contains("[DEVICEIP]"))
                url = url.replace("[DEVICEIP]", HttpClient.urlEncode(vastParser.deviceIp));
            if (url.contains("[ADSERVINGID]"))
                url = url.replace("[ADSERVINGID]", HttpClient.urlEncode(vastParser.trackId));

            if (url.contains("[OMIDPARTNER]"))
                url = url.replace("[OMIDPARTNER]", HttpClient.urlEncode(vastParser.omidPartner));
            if (url.contains("[PLAYERCAPABILITIES]"))
                url = url.replace("[PLAYERCAPABILITIES]", HttpClient.urlEncode(vastParser.playerCapability));
            if (url.contains("[INVENTORYSTATE]"))
                url = url.replace("[INVENTORYSTATE]", HttpClient.urlEncode(vastParser.inventoryState));

            if (url.contains("[GDPRCONSENT]"))
                url = url.replace("[GDPRCONSENT]", HttpClient.urlEncode(vastParser.gdprConsent));
            if (url.contains("[VASTVERSIONS]"))
                url = url.replace("[VASTVERSIONS]", HttpClient.urlEncode(vastParser.vastVersions));
            if (url.contains("[APIFRAMEWORKS]"))
                url = url.replace("[APIFRAMEWORKS]", HttpClient.urlEncode(vastParser.apiFrameworks));

            if (url.contains("[VERIFICATIONVENDORS]"))
                url = url.replace("[VERIFICATIONVENDORS]", HttpClient.urlEncode(vastParser.verificationVendors));
            if (url.contains("[CLIENTUA]"))
                url = url.replace("[CLIENTUA]", HttpClient.urlEncode(vastParser.clientUa));
            if (url.contains("[EXTENSIONS]"))
                url = url.replace("[EXTENSIONS]", HttpClient.urlEncode(vastParser.supportedExtension));

            if (url.contains("[MEDIAMIME]"))
                url = url.replace("[MEDIAMIME]", HttpClient.urlEncode(vastParser.mimeType));

            if (url.contains("[CLICKTYPE]"))
                url = url.replace("[CLICKTYPE]", HttpClient.urlEncode(vastParser.clickType));

            // The regulation list is built from the parser's COPPA flag plus GDPR applicability,
            // so [REGULATIONS] becomes "", "COPPA", "GDPR" or "COPPA,GDPR" before encoding. The
            // comma is added only when COPPA is already present.
            StringBuilder regulation = new StringBuilder();
            if (vastParser.coppaEnabled) {
                regulation.append("COPPA");
            }

            if (url.contains("[REGULATIONS]")) {
                if (AdManager.getInstance().getConsentInfo().isGDPRApplicable()) {
                    if (regulation.length() > 0) regulation.append(",");
                    regulation.append("GDPR");
                }

                url = url.replace("[REGULATIONS]", HttpClient.urlEncode(regulation.toString()));
            }
        }

        // the macro is left in place when GDPR restricts location data
        if (url.contains("[LATLONG]") && !isGDPRRestricted) {
            String latitude = "", longitude = "";
            // With no location, both parts stay empty. The comma is added only after a non-empty
            // latitude, so the macro becomes "" rather than ",". With a fix it becomes, for
            // example, "12.97,77.59" before encoding.
            Location location = DeviceInfo.fetchLastLocation(context);
            if (location != null) {
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
            }
            StringBuilder latLong = new StringBuilder();

            latLong.append(latitude);
            if (latLong.length() > 0) latLong.append(",");
            latLong.append(longitude);

            url = url.replace("[LATLONG]", HttpClient.urlEncode(latLong.toString()));
        }

        // [APPBUNDLE] is filled whatever the consent state, even though app_bundle_name is cleared
        // from restricted request strings.
        if (url.contains("[APPBUNDLE]"))
            url = url.replace("[APPBUNDLE]", HttpClient.urlEncode(DeviceInfo.getAppPackageName(context)));

        // [LIMITADTRACKING] goes in unencoded as "true" or "false", and as empty under
        // restriction.
        if (url.contains("[LIMITADTRACKING]"))
            url = url.replace("[LIMITADTRACKING]", (
                    !isGDPRRestricted ? Boolean.toString(PreferenceStore.getInstance().isInitialized()) : ""));
        return url;
    }

    /**
     * Builds a {"native": {...}} request body: header fields from the native config, an assets
     * array with ids from 1 to 11, and two event trackers. The "native" key is put only after
     * everything else succeeds, so any exception returns an empty object, never null and never
     * half a request.
     */
    public static JSONObject buildNativeAdJson(AdConfig adConfig) {
        TellalinNativeAdConfig tellalinNativeAdConfig = adConfig.tellalinNativeAdConfig;
        JSONObject nativeCreatives = new JSONObject();
        try {
            JSONObject nativeRequest = new JSONObject();
            nativeRequest.put("ver", tellalinNativeAdConfig.version);
            nativeRequest.put("context", tellalinNativeAdConfig.context);
            nativeRequest.put("contextsubtype", tellalinNativeAdConfig.subContext);
            nativeRequest.put("plcmttype", tellalinNativeAdConfig.placementType);
            nativeRequest.put("plcmtcnt", tellalinNativeAdConfig.placementCount);
            nativeRequest.put("seq", tellalinNativeAdConfig.sequence);
            nativeRequest.put("aurlsupport", tellalinNativeAdConfig.aURLSupport);
            nativeRequest.put("durlsupport", tellalinNativeAdConfig.dURLSupport);
            nativeRequest.put("privacy", tellalinNativeAdConfig.privacy);
            // Each asset's id is its loop index, so ids stay fixed when optional assets are
            // skipped. With no main image and no video, the array holds nine assets with ids 1 and
            // 3 through 10.
            JSONArray nativeRequestAssets = new JSONArray();
            // asset ids 1..11, optional ones are skipped when not configured
            for (int i = 1; i < 12; i++) {
                JSONObject asset = new JSONObject();

                // A case that ends in continue skips the put below, dropping that asset. A case
                // that ends in break adds it.
                switch (i) {
                    case 1:
                        // The title asset is always sent and always required, with its length
                        // limit from the config.
                        asset.put("id", i);
                        asset.put("required", 1);

                        JSONObject titleRequestData = new JSONObject();
                        titleRequestData.put("len", tellalinNativeAdConfig.titleLength);

                        asset.put("title", titleRequestData);
                        break;
                    case 2:
                        // A mainImageRequired of -1 leaves the main image out. Any other value is
                        // passed as the asset's required flag.
                        if (adConfig.tellalinNativeAdConfig.mainImageRequired != -1) {
                            asset.put("id", i);
                            asset.put("required", tellalinNativeAdConfig.mainImageRequired);

                            JSONObject mainImageRequestData = new JSONObject();
                            mainImageRequestData.put("type", 3);
                            mainImageRequestData.put("hmin", tellalinNativeAdConfig.mainImageHeight);

                            mainImageRequestData.put("wmin", tellalinNativeAdConfig.mainImageWidth);

                            asset.put("img", mainImageRequestData);
                        } else
                            continue;

                        break;
                    case 3:
                        // Assets 3 to 10 are always sent as optional. Only the icon, sponsor,
                        // description and call-to-action entries carry sizes or lengths from the
                        // config.
                        asset.put("id", i);
                        asset.put("required", 0);

                        JSONObject iconRequestData = new JSONObject();
                        iconRequestData.put("type", 1);
                        iconRequestData.put("hmin", tellalinNativeAdConfig.iconImageHeight);

                        iconRequestData.put("wmin", tellalinNativeAdConfig.iconImageWidth);
                        asset.put("img", iconRequestData);
                        break;
                    case 4:
                        asset.put("id", i);
                        asset.put("required", 0);

                        JSONObject sponsorRequestData = new JSONObject();
                        sponsorRequestData.put("type", 1);
                        sponsorRequestData.put("len", tellalinNativeAdConfig.sponsoredLength);

                        asset.put("data", sponsorRequestData);
                        break;
                    case 5:
                        asset.put("id", i);
                        asset.put("required", 0);

                        JSONObject descriptionRequestData = new JSONObject();
                        descriptionRequestData.put("type", 2);
                        descriptionRequestData.put("len", tellalinNativeAdConfig.descriptionLength);

                        asset.put("data", descriptionRequestData);
                        break;
                    case 6:
                        asset.put("id", i);
                        asset.put("required", 0);

                        JSONObject priceRequestData = new JSONObject();
                        priceRequestData.put("type", 3);

                        asset.put("data", priceRequestData);
                        break;
                    case 7:
                        asset.put("id", i);
                        asset.put("required", 0);

                        JSONObject salePriceRequestData = new JSONObject();
                        salePriceRequestData.put("type", 4);

                        asset.put("data", salePriceRequestData);
                        break;
                    case 8:
                        asset.put("id", i);
                        asset.put("required", 0);

                        JSONObject ratingRequestData = new JSONObject();
                        ratingRequestData.put("type", 5);

                        asset.put("data", ratingRequestData);
                        break;
                    case 9:
                        asset.put("id", i);
                        asset.put("required", 0);

                        JSONObject urlRequestData = new JSONObject();
                        urlRequestData.put("type", 6);

                        asset.put("data", urlRequestData);
                        break;
                    case 10:
                        asset.put("id", i);
                        asset.put("required", 0);

                        JSONObject ctaRequestData = new JSONObject();
                        ctaRequestData.put("type", 12);
                        ctaRequestData.put("len", tellalinNativeAdConfig.ctaTextLength);

                        asset.put("data", ctaRequestData);
                        break;
                    case 11:
                        // Video follows the same -1 rule as the main image. Its durations come
                        // from the config, while the mime list and protocol list are fixed.
                        if (adConfig.tellalinNativeAdConfig.videoRequired != -1) {
                            asset.put("id", i);
                            asset.put("required", adConfig.tellalinNativeAdConfig.videoRequired);
                            JSONObject videoRequestData = new JSONObject();
                            videoRequestData.put("minduration", tellalinNativeAdConfig.minVideoDuration);
                            videoRequestData.put("maxduration", tellalinNativeAdConfig.maxVideoDuration);
                            JSONArray mimeList = new JSONArray();
                            mimeList.put("video/mp4");
                            videoRequestData.put("mimes", mimeList);
                            JSONArray protocolList = new JSONArray();
                            protocolList.put(2);
                            protocolList.put(3);
                            videoRequestData.put("protocols", protocolList);
                            asset.put("video", videoRequestData);
                        } else
                            continue;
                        break;
                    default:
                        continue;
                }
                nativeRequestAssets.put(asset);
            }
            nativeRequest.put("assets", nativeRequestAssets);

            // The tracker list is fixed whatever the config: one entry for event 1 and one for
            // event 2, each with the single method 1.
            JSONArray nativeRequestTrackers = new JSONArray();
            JSONObject trackerJsonStart = new JSONObject();
            trackerJsonStart.put("event", 1);
            JSONArray trackMethodStart = new JSONArray();
            trackMethodStart.put(1);
            trackerJsonStart.put("methods", trackMethodStart);
            nativeRequestTrackers.put(trackerJsonStart);
            JSONObject trackerJsonEnd = new JSONObject();
            trackerJsonEnd.put("event", 2);
            JSONArray trackMethodEnd = new JSONArray();
            trackMethodEnd.put(1);
            trackerJsonEnd.put("methods", trackMethodEnd);
            nativeRequestTrackers.put(trackerJsonEnd);
            nativeRequest.put("eventtrackers", nativeRequestTrackers);
            // The whole request sits under the single key "native" of the returned object.
            nativeCreatives.put("native", nativeRequest);
        } catch (Throwable t) {
            Logger.error("Failed to create native request param", t);
        }
        return nativeCreatives;
    }
}
