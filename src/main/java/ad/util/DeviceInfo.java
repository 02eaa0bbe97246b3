// Device facts read from the Android APIs: network, screen, location, battery, carrier and app.
package ad.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

import ad.html.AdCallback;
import logging.Logger;

/**
 * Stateless helpers except the location fields below, which are shared static state. Only
 * startLocationUpdates and stopLocationUpdates synchronize on the class.
 */
public final class DeviceInfo {

    /** Minimum time and distance between location updates. */
    public static final long LOCATION_UPDATE_MS = 60 * 1000;
    public static final float LOCATION_UPDATE_METERS = 50f;

    /** Listener registered by startLocationUpdates; null when no updates are active. */
    private static LocationListener locationListener;

    /** Receiver of the updates; may be null (the updates then only refresh the last location). */
    private static AdCallback locationCallback;

    /** Most recent location reported to the listener. */
    private static Location lastLocation;

    private DeviceInfo() {
    }

    /** True when a network is connected (or connecting). */
    public static boolean isNetworkConnected(Context context) {
        // This counts a connecting network as connected, unlike getNetworkType and
        // getConnectionType, which require isConnected.
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnectedOrConnecting();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, and callers read
            // null as offline.
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Throwable t) {
            Logger.error("Could not read the network state", t);
            return null;
        }
    }

    /** True when the external storage is mounted read-write. */
    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Connection type: "Wifi", "2G", "3G", "4G", "5G", "Ethernet", or "" when unknown or offline.
     * Never null.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "Wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return "Ethernet";
        }
        // Other transports, such as Bluetooth or VPN, yield "" rather than a mobile generation.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN (calls over Wi-Fi) is counted as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Subtypes not listed above, including unknown ones, give "".
            default:
                return "";
        }
    }

    /** Network state in MRAID terms: "wifi", "cell", "offline" or "unknown". */
    public static String getConnectionType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that is only connecting reports "offline" here.
        if (info == null || !info.isConnected()) {
            return "offline";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "cell";
        }
        // Ethernet lands here as "unknown", while getNetworkType names it "Ethernet".
        return "unknown";
    }

    /** True when the app holds the given permission. */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        try {
            // Any failure of the check counts as not granted.
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Epoch milliseconds. */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    private static DisplayMetrics getMetrics(Context context) {
        // Without a context the system metrics are used, which do not reflect the app's resource
        // configuration.
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    /** Physical pixels per inch along x. */
    public static String getScreenXdpi(Context context) {
        return String.valueOf(getMetrics(context).xdpi);
    }

    /** Physical pixels per inch along y. */
    public static String getScreenYdpi(Context context) {
        return String.valueOf(getMetrics(context).ydpi);
    }

    /** Density bucket name: ldpi, mdpi, hdpi, xhdpi, xxhdpi or xxxhdpi. */
    public static String getDensityBucket(Context context) {
        int dpi = getMetrics(context).densityDpi;
        // Each bucket takes densities up to and including its constant. For example, 320 gives
        // xhdpi, 400 gives xxhdpi, and anything above DENSITY_XXHIGH gives xxxhdpi.
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /** Screen width in pixels. */
    public static String getScreenWidth(Context context) {
        return String.valueOf(getMetrics(context).widthPixels);
    }

    /** Screen height in pixels. */
    public static String getScreenHeight(Context context) {
        return String.valueOf(getMetrics(context).heightPixels);
    }

    /** Screen size in pixels as "<width>X<height>". */
    public static String getScreenResolution() {
        // This always uses the system metrics, so it needs no context.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels + "X" + metrics.heightPixels;
    }

    /** True when a location permission is granted and a location provider is enabled. */
    public static boolean canUseLocation(Context context) {
        // Either the fine or the coarse permission is enough.
        if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return false;
        }
        try {
            // context is non-null here because hasPermission returns false for a null context.
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (Throwable t) {
            return false;
        }
    }

    /** True while updates started by startLocationUpdates are running. */
    public static boolean hasActiveLocation() {
        return locationListener != null;
    }

    /**
     * Latest known location: the last update received, else the newest last-known fix of the
     * enabled providers. Null without permission or fix.
     */
    public static Location fetchLastLocation(Context context) {
        // When location can't be used, the cached update is returned as is. It may be stale or
        // null.
        if (context == null || !canUseLocation(context)) {
            return lastLocation;
        }
        Location best = lastLocation;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked. The newest fix by time wins, and lastLocation
            // competes too, so a fresher update beats older cached fixes.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            Logger.warn("Location permission missing: " + e.getMessage());
        } catch (Throwable t) {
            Logger.error("Could not read the last location", t);
        }
        return best;
    }

    /**
     * Starts location updates on the main looper; each update is kept as the last location and
     * handed to the callback (which may be null). A running listener is kept; only the callback
     * is replaced.
     */
    public static synchronized void startLocationUpdates(Context context, AdCallback callback) {
        // The callback is replaced even when the method returns early below, so a second call
        // redirects a running listener to the new callback.
        locationCallback = callback;
        if (locationListener != null || !canUseLocation(context)) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The network provider is preferred. GPS is used only when network is disabled, and
            // canUseLocation has ensured that at least one of them was enabled.
            String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    lastLocation = location;
                    // The callback is read once into a local, so a concurrent stop that clears it
                    // can't make the call hit null.
                    AdCallback cb = locationCallback;
                    if (cb != null) {
                        cb.onLocationChanged(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Updates are delivered on the main looper, so the calling thread needs no looper of
            // its own.
            lm.requestLocationUpdates(provider, LOCATION_UPDATE_MS, LOCATION_UPDATE_METERS, listener, Looper.getMainLooper());
            // The listener is stored only after the request succeeds, so a failed start leaves
            // hasActiveLocation false and a later call tries again.
            locationListener = listener;
        } catch (SecurityException e) {
            Logger.warn("Location permission missing: " + e.getMessage());
        } catch (Throwable t) {
            Logger.error("Could not start location updates", t);
        }
    }

    /** Stops the updates started by startLocationUpdates. */
    public static synchronized void stopLocationUpdates(Context context) {
        // The callback is cleared before the early return, so stop always silences delivery.
        // lastLocation is kept.
        locationCallback = null;
        if (locationListener == null) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(locationListener);
        } catch (Throwable t) {
            Logger.error("Could not stop location updates", t);
        }
        // The listener is cleared even if removeUpdates failed, so the next start registers a
        // fresh one.
        locationListener = null;
    }

    /** Address of the location as JSON (country, countryCode, state, city, postalCode, addressLine); "" when unknown. */
    public static String getAddressJson(Context context, Location location) {
        if (context == null || location == null || !Geocoder.isPresent()) {
            return "";
        }
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // Geocoder lookups are synchronous and may use the network, so avoid calling this on
            // the main thread.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address address = addresses.get(0);
            JSONObject json = new JSONObject();
            json.put("country", address.getCountryName());
            json.put("countryCode", address.getCountryCode());
            json.put("state", address.getAdminArea());
            json.put("city", address.getLocality());
            json.put("postalCode", address.getPostalCode());
            // JSONObject.put with a null value removes the key, so fields the address lacks are
            // left out of the JSON.
            json.put("addressLine", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null);
            return json.toString();
        } catch (Throwable t) {
            Logger.error("Could not resolve the address", t);
            return "";
        }
    }

    /** True when the device has a camera and the app holds the CAMERA permission (AR ads). */
    public static boolean isCameraReady(Context context) {
        if (context == null) {
            return false;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && hasPermission(context, Manifest.permission.CAMERA);
    }

    /** Battery charge in percent, or "" when unknown. */
    public static String getBatteryLevel(Context context) {
        if (context == null) {
            return "";
        }
        try {
            // A null receiver only reads the sticky battery broadcast, so nothing is registered
            // and nothing has to be unregistered.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return "";
            }
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level < 0 || scale <= 0) {
                return "";
            }
            // Integer division truncates. For example, level 45 and scale 50 give "90", and level
            // 1 and scale 3 give "33".
            return String.valueOf(level * 100 / scale);
        } catch (Throwable t) {
            Logger.error("Could not read the battery level", t);
            return "";
        }
    }

    /** Android release, e.g. "14". */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The host app's versionName, or "". */
    public static String getAppVersion(Context context) {
        try {
            // A null context throws inside the try and yields "".
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Throwable t) {
            return "";
        }
    }

    /** The host app's package name, or "". */
    public static String getAppPackageName(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    /** "TABLET" for large or xlarge screens, else "PHONE". */
    public static String getDeviceType(Context context) {
        if (context == null) {
            return "PHONE";
        }
        // The mask keeps only the size bits, so both LARGE and XLARGE count as a tablet.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "TABLET" : "PHONE";
    }

    /** Name of the network operator, or "". */
    public static String getCarrierName(Context context) {
        try {
            // A null context throws inside the try and yields "".
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm == null ? null : tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Throwable t) {
            return "";
        }
    }

    /** Manufacturer and model, e.g. "Google Pixel 7". */
    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Two-letter ISO language code of the default locale, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
