package com.ellerix.makeupgeniusandroid;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Test support: the device that the program starts on, set up as a phone has it, and waiting on it. */
public final class TestDevice {

    private TestDevice() {
    }

    /**
     * The manifest's permissions granted at install and the camera and location that the start asks the user for,
     * a back and a front camera, and no Google advertising-id service for Facebook's SDK to bind.
     */
    public static void prepare() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(app);
        shadow.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadow.grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadow.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    /**
     * Runs the main looper, with short sleeps for the program's own threads, until the condition gives a value other
     * than null or false, and returns that value; fails the test after the given time.
     */
    public static <T> T waitFor(long millis, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(10);
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}
