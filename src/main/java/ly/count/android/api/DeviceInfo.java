/*
 * Holds the Countly device id, a random UUID kept in its own preferences file and cached in a
 * static field by init, and builds the device metrics JSON. The metrics gather build constants,
 * display metrics, the network operator name, the default locale and the package version name, and
 * are URL-encoded so they can go straight into a request query.
 */
package ly.count.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device id and the metrics sent with each session begin.
 */
class DeviceInfo {
    private static final String PREFERENCES = "COUNTLY_DEVICE";
    private static final String DEVICE_ID_PREFERENCE = "DEVICE_ID";

    /**
     * Null until init runs, so getDeviceID returns null before then.
     */
    private static String deviceID_;

    /**
     * Reads the id this installation keeps for Countly, making one on the first run.
     */
    static synchronized void init(final Context context) {
        // Only the first call reads preferences; later calls keep the cached id whatever context
        // they pass.
        if (deviceID_ == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString(DEVICE_ID_PREFERENCE, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit stores the new id at once, so later runs read the same id until the app's
                // data is cleared.
                preferences.edit().putString(DEVICE_ID_PREFERENCE, id).commit();
            }
            deviceID_ = id;
        }
    }

    static synchronized String getDeviceID() {
        return deviceID_;
    }

    static String getOS() {
        return "Android";
    }

    static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    static String getDevice() {
        return Build.MODEL;
    }

    static String getResolution(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    static String getDensity(final Context context) {
        final int density = context.getResources().getDisplayMetrics().densityDpi;
        // Buckets by upper bounds of the standard densities (120, 160, 240, 320, 480 dpi): 240
        // gives HDPI, 300 gives XHDPI, anything above 480 gives XXXHDPI.
        if (density <= DisplayMetrics.DENSITY_LOW) {
            return "LDPI";
        } else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            return "MDPI";
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            return "HDPI";
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            return "XHDPI";
        } else if (density <= DisplayMetrics.DENSITY_XXHIGH) {
            return "XXHDPI";
        }
        return "XXXHDPI";
    }

    static String getCarrier(final Context context) {
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = manager != null ? manager.getNetworkOperatorName() : null;
        // Empty string both when there is no telephony service and when the operator name is null
        // or empty.
        return carrier == null || carrier.length() == 0 ? "" : carrier;
    }

    static String getLocale() {
        final Locale locale = Locale.getDefault();
        // Gives for example "en_US"; a locale with no country gives "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    static String getAppVersion(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // "1.0" is reported when the package cannot be found.
            return "1.0";
        }
    }

    /**
     * @return the URL-encoded JSON of the device metrics
     */
    static String getMetrics(final Context context) {
        // JSONObject.put throws only for a null key or a non-finite number, neither of which
        // occurs here, so the ignored exception is never expected.
        final JSONObject json = new JSONObject();
        try {
            json.put("_device", getDevice());
            json.put("_os", getOS());
            json.put("_os_version", getOSVersion());
            json.put("_carrier", getCarrier(context));
            json.put("_resolution", getResolution(context));
            json.put("_density", getDensity(context));
            json.put("_locale", getLocale());
            json.put("_app_version", getAppVersion(context));
        } catch (JSONException ignored) {
        }
        String result = json.toString();
        try {
            // URLEncoder escapes the JSON for the query string: {"_os":"Android"} becomes
            // %7B%22_os%22%3A%22Android%22%7D, and spaces become "+".
            result = URLEncoder.encode(result, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return result;
    }
}
