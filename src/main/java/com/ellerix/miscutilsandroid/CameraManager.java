package com.ellerix.miscutilsandroid;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Wraps android.hardware.Camera. Opens the camera facing a given direction, picks a preview size of
 * at most CameraSettings.maxResolutionInPixels and the fps range nearest CameraSettings.frameRate,
 * previews into an off-screen SurfaceTexture (nothing shows the raw preview) and hands each
 * preview frame to the NewFrameCallback through a set of reused callback buffers. A camera error
 * releases the camera and is reported to the ErrorCallback.
 */
public class CameraManager implements Camera.PreviewCallback, Camera.ErrorCallback {

    private static final String TAG = "CameraManager";

    private static final int NUM_CALLBACK_BUFFERS = 3;

    /** Arbitrary GL texture name for the off-screen preview target; it is never drawn. */
    private static final int PREVIEW_TEXTURE_NAME = 10;

    public enum CameraDirection {
        Front,
        Back
    }

    public static class CameraSettings {
        /** Largest preview width x height to choose; 0 means no limit. */
        public int maxResolutionInPixels;
        /** Wanted frames per second. */
        public int frameRate;

        public CameraSettings() {
        }
    }

    /**
     * What the current camera can do: its highest frame rate (in the camera API's unit,
     * frames per second x 1000) and its largest preview size.
     */
    public static class CameraCapabilities {
        public int maxFrameRate;
        public int maxResolutionW;
        public int maxResolutionH;
    }

    public interface NewFrameCallback {
        void onNewFrame(byte[] data, Camera.Size previewSize, int previewFormat);
    }

    public interface ErrorCallback {
        void onFatalError();
    }

    private final NewFrameCallback newFrameCallback;
    private final ErrorCallback errorCallback;
    private final CameraSettings settings;

    private Camera camera;
    private int currentCameraId = -1;
    private Camera.CameraInfo currentCameraInfo;
    private CameraCapabilities cameraCapabilities;
    private SurfaceTexture previewTexture;
    private Camera.Size previewSize;
    private int previewFormat;

    public CameraManager(NewFrameCallback newFrameCallback, ErrorCallback errorCallback, CameraSettings settings) {
        this.newFrameCallback = newFrameCallback;
        this.errorCallback = errorCallback;
        this.settings = settings;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public boolean hasCameraFacingDirection(int facing) {
        return findCameraId(facing) >= 0;
    }

    /**
     * Opens the first camera with the given facing (Camera.CameraInfo.CAMERA_FACING_*) and starts
     * its preview. Throws when there is no such camera or it cannot be opened.
     */
    public synchronized void startPreviewing(int facing) throws Exception {
        int cameraId = findCameraId(facing);
        if (cameraId < 0) {
            throw new Exception("No camera facing " + facing);
        }

        stopCamera();
        openCamera(cameraId);
    }

    public synchronized Camera.CameraInfo getCurrentCameraInfo() {
        return currentCameraInfo;
    }

    /**
     * Direction of the chosen camera, or null before one is chosen.
     */
    public synchronized CameraDirection getCurrentCameraDirection() {
        if (currentCameraInfo == null) return null;
        return currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraDirection.Front : CameraDirection.Back;
    }

    public synchronized Camera getCurrentCamera() {
        return camera;
    }

    public synchronized CameraCapabilities getCameraCapabilities() {
        return cameraCapabilities;
    }

    /**
     * Switches to a camera facing the other way. Returns true when the camera did change, false
     * when there is no other camera or none is chosen yet. If the camera was paused the new one
     * stays paused until resume. A camera that fails to open is a fatal error.
     */
    public synchronized boolean toggleCamera() {
        if (currentCameraInfo == null) return false;

        int otherFacing = currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        int otherId = findCameraId(otherFacing);
        if (otherId < 0 || otherId == currentCameraId) return false;

        boolean wasOpen = camera != null;
        stopCamera();

        if (wasOpen) {
            try {
                openCamera(otherId);
            } catch (Exception e) {
                Log.e(TAG, "Failed to open camera " + otherId, e);
                errorCallback.onFatalError();
            }
        } else {
            selectCamera(otherId);
        }

        return true;
    }

    public synchronized void startAutoFocus(Camera.AutoFocusCallback callback) {
        if (camera == null) return;

        try {
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            Log.w(TAG, "autoFocus failed", e);
        }
    }

    /**
     * Stops the preview and releases the camera, keeping which camera was chosen.
     */
    public synchronized void pause() {
        stopCamera();
    }

    /**
     * Reopens the chosen camera after pause. Does nothing when no camera is chosen yet or the
     * camera is already open.
     */
    public synchronized void resume() throws Exception {
        if (camera != null || currentCameraId < 0) return;

        openCamera(currentCameraId);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size;
        int format;
        synchronized (this) {
            if (cam != camera || data == null) return;
            size = previewSize;
            format = previewFormat;
        }

        try {
            newFrameCallback.onNewFrame(data, size, format);
        } finally {
            // Hand the buffer back so the camera can fill it again.
            synchronized (this) {
                if (cam == camera) {
                    cam.addCallbackBuffer(data);
                }
            }
        }
    }

    @Override
    public void onError(int error, Camera cam) {
        Log.e(TAG, "Camera error " + error);

        synchronized (this) {
            if (cam != camera) return;
            stopCamera();
        }

        errorCallback.onFatalError();
    }

    private int findCameraId(int facing) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        return -1;
    }

    private void selectCamera(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        currentCameraId = cameraId;
        currentCameraInfo = info;
    }

    private void openCamera(int cameraId) throws IOException {
        selectCamera(cameraId);

        Camera cam = Camera.open(cameraId);
        try {
            Camera.Parameters params = cam.getParameters();
            cameraCapabilities = readCapabilities(params);

            Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            int[] fpsRange = chooseFpsRange(params.getSupportedPreviewFpsRange());
            if (fpsRange != null) {
                params.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                        fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
            params.setPreviewFormat(ImageFormat.NV21);
            cam.setParameters(params);

            params = cam.getParameters();
            previewSize = params.getPreviewSize();
            previewFormat = params.getPreviewFormat();

            int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
            if (bitsPerPixel <= 0) bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
            int bufferSize = previewSize.width * previewSize.height * bitsPerPixel / 8;
            for (int i = 0; i < NUM_CALLBACK_BUFFERS; i++) {
                cam.addCallbackBuffer(new byte[bufferSize]);
            }

            if (previewTexture == null) {
                previewTexture = new SurfaceTexture(PREVIEW_TEXTURE_NAME);
            }
            cam.setPreviewTexture(previewTexture);
            cam.setErrorCallback(this);
            cam.setPreviewCallbackWithBuffer(this);
            cam.startPreview();
        } catch (IOException e) {
            cam.release();
            throw e;
        } catch (RuntimeException e) {
            cam.release();
            throw e;
        }

        camera = cam;
        Log.d(TAG, "Camera " + cameraId + " previewing at " + previewSize.width + "x" + previewSize.height);
    }

    private void stopCamera() {
        if (camera == null) return;

        camera.setPreviewCallbackWithBuffer(null);
        camera.setErrorCallback(null);
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "stopPreview failed", e);
        }
        camera.release();
        camera = null;
    }

    /**
     * The largest size within maxResolutionInPixels, or the smallest size when none fits.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) return null;

        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            int pixels = size.width * size.height;
            if (smallest == null || pixels < smallest.width * smallest.height) smallest = size;
            if (settings.maxResolutionInPixels > 0 && pixels > settings.maxResolutionInPixels) continue;
            if (best == null || pixels > best.width * best.height) best = size;
        }
        return best != null ? best : smallest;
    }

    /**
     * The range holding the wanted rate with the lowest maximum (then the highest minimum, for a
     * steady rate); when no range holds it, the one with the highest maximum.
     */
    private int[] chooseFpsRange(List<int[]> ranges) {
        if (ranges == null || ranges.isEmpty()) return null;

        int wanted = settings.frameRate * 1000;
        int[] best = null;
        int[] fastest = null;
        for (int[] range : ranges) {
            int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            if (fastest == null || max > fastest[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]) fastest = range;
            if (wanted < min || wanted > max) continue;
            if (best == null
                    || max < best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
                    || (max == best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] && min > best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])) {
                best = range;
            }
        }
        return best != null ? best : fastest;
    }

    private static CameraCapabilities readCapabilities(Camera.Parameters params) {
        CameraCapabilities caps = new CameraCapabilities();

        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                caps.maxFrameRate = Math.max(caps.maxFrameRate, range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
        }

        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.width * size.height > caps.maxResolutionW * caps.maxResolutionH) {
                    caps.maxResolutionW = size.width;
                    caps.maxResolutionH = size.height;
                }
            }
        }
        return caps;
    }
}
