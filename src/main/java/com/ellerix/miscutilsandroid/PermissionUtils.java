/*
 * Thin wrappers over the support library's ContextCompat and ActivityCompat for checking,
 * requesting and reading back runtime permissions. The single-permission request wraps its
 * argument in a one-element array and goes through the array form, so both deliver their answer to
 * the activity's onRequestPermissionsResult under the given requestCode.
 */
package com.ellerix.miscutilsandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime-permission helpers.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean permissionGranted(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, including a denial, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the answer for one permission out of onRequestPermissionsResult's arrays. A permission
     * that is not in the answer counts as refused.
     */
    public static boolean permissionGranted(String permission, String[] permissions, int[] grantResults) {
        if (permissions == null || grantResults == null) return false;

        // The loop stops at the shorter array, so arrays of different lengths are never read out
        // of bounds. If a permission appears more than once, the first match decides.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        requestPermissions(activity, new String[] { permission }, requestCode);
    }
}
