/*
 * Static helpers that read the package manager and display resources of the given Context: whether
 * a package is installed, screen size and density labels, the signing-certificate hashes of a
 * package, and the current orientation. Nothing is cached, so each call reflects the Context as it
 * is at that moment.
 */
package com.ellerix.miscutilsandroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Device and package information helpers.
 */
public final class MiscUtils {

    private MiscUtils() {
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // A null name is answered at once, without asking the package manager.
        if (packageName == null) return false;

        try {
            // Flag 0 asks for no extra details; only whether the lookup succeeds matters, and
            // NameNotFoundException means the package is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Screen size in pixels, e.g. "1080 x 1920".
     */
    public static String getScreenSizeString(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + " x " + metrics.heightPixels;
    }

    /**
     * Density bucket and dots per inch, e.g. "xxhdpi (480 dpi)".
     */
    public static String getScreenDensityString(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;

        String bucket;
        // The checks go through ascending density constants with <=, so a dpi lands in the first
        // bucket whose ceiling is at or above it: 400 dpi is above DENSITY_XHIGH (320) and at most
        // DENSITY_XXHIGH (480), so it gives "xxhdpi". Anything above DENSITY_XXHIGH falls to
        // "xxxhdpi".
        if (dpi <= DisplayMetrics.DENSITY_LOW) bucket = "ldpi";
        else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) bucket = "mdpi";
        else if (dpi <= DisplayMetrics.DENSITY_TV) bucket = "tvdpi";
        else if (dpi <= DisplayMetrics.DENSITY_HIGH) bucket = "hdpi";
        else if (dpi <= DisplayMetrics.DENSITY_XHIGH) bucket = "xhdpi";
        else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) bucket = "xxhdpi";
        else bucket = "xxxhdpi";

        return bucket + " (" + dpi + " dpi)";
    }

    /**
     * The Base64 SHA-1 hash of each signing certificate of the package (the form Facebook asks
     * for). Empty when the package is unknown.
     */
    @SuppressWarnings("deprecation")
    public static List<String> getKeyHashes(Context context, String packageName) {
        List<String> hashes = new ArrayList<String>();
        try {
            // GET_SIGNATURES is the deprecated flag that fills info.signatures, which is why the
            // method suppresses deprecation warnings.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // The name "SHA" selects SHA-1. A new digest for each certificate keeps each
                    // hash covering exactly one certificate.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    // NO_WRAP keeps each hash on a single line with no trailing newline.
                    hashes.add(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Unknown package: no hashes.
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required algorithm on every Java platform, so its absence is raised as an
            // error rather than returned as an empty list.
            throw new IllegalStateException(e);
        }
        return hashes;
    }

    /**
     * Configuration.ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT. When the configuration does not
     * say, the longer screen side decides (a square screen counts as portrait).
     */
    public static int getScreenOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Any other value, such as ORIENTATION_UNDEFINED, falls through to comparing the screen
        // sides.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
            return orientation;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1920 x 1080 display gives landscape. The strict comparison is what sends equal sides
        // to portrait.
        return metrics.widthPixels > metrics.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }
}
