/*
 * Tests CameraManager on Robolectric's ShadowCamera, which is given a back camera with id 0 and a
 * front camera with id 1 before each test. The manager is built with a frame callback that keeps
 * the last frame's data and size, an error callback that counts fatal errors, and settings capping
 * the preview at 640 * 480 pixels and 30 frames per second. One test opens by facing direction and
 * toggles; the other feeds a preview frame through the shadow camera and checks its callback and
 * buffer.
 */
package com.ellerix.miscutilsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraManagerTest {

    /**
     * These ids must match the ones registered through addCamera, since the tests compare them
     * with ShadowCamera.getLastOpenedCameraId().
     */
    private static final int BACK_ID = 0;
    private static final int FRONT_ID = 1;

    private byte[] frameData;
    private Camera.Size frameSize;
    private int fatalErrors;

    private CameraManager cameraManager;

    @Before
    public void setUp() {
        // The shadow camera registry is static, so it is cleared first to leave ids 0 and 1 as the
        // only cameras.
        ShadowCamera.clearCameraInfo();
        addCamera(BACK_ID, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(FRONT_ID, Camera.CameraInfo.CAMERA_FACING_FRONT);

        CameraManager.CameraSettings settings = new CameraManager.CameraSettings();
        // 640 * 480 = 307200 pixels; the frame test checks the chosen preview size stays at or
        // below it.
        settings.maxResolutionInPixels = 640 * 480;
        settings.frameRate = 30;
        cameraManager = new CameraManager(new CameraManager.NewFrameCallback() {
            @Override
            public void onNewFrame(byte[] data, Camera.Size previewSize, int previewFormat) {
                frameData = data;
                frameSize = previewSize;
            }
        }, new CameraManager.ErrorCallback() {
            @Override
            public void onFatalError() {
                fatalErrors++;
            }
        }, settings);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void opensTheCameraFacingTheAskedDirectionAndToggleSwitchesIt() throws Exception {
        cameraManager.startPreviewing(Camera.CameraInfo.CAMERA_FACING_FRONT);

        assertEquals(FRONT_ID, ShadowCamera.getLastOpenedCameraId());
        assertEquals(CameraManager.CameraDirection.Front, cameraManager.getCurrentCameraDirection());
        Camera front = cameraManager.getCurrentCamera();

        // toggleCamera returns true here: it releases the front camera and starts the back one
        // previewing.
        assertTrue(cameraManager.toggleCamera());

        assertEquals(BACK_ID, ShadowCamera.getLastOpenedCameraId());
        assertEquals(CameraManager.CameraDirection.Back, cameraManager.getCurrentCameraDirection());
        assertTrue(shadowOf(front).isReleased());
        assertTrue(shadowOf(cameraManager.getCurrentCamera()).isPreviewing());
    }

    @Test
    public void eachPreviewFrameGoesToTheCallbackAndItsBufferBackToTheCamera() throws Exception {
        cameraManager.startPreviewing(Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera camera = cameraManager.getCurrentCamera();
        byte[] data = new byte[16];

        // Delivers data as if the camera had filled it during preview.
        shadowOf(camera).invokePreviewCallback(data);

        assertSame(data, frameData);
        assertTrue(frameSize.width * frameSize.height <= 640 * 480);
        // The same array is handed back through addCallbackBuffer, so the camera can fill it with
        // a later frame.
        assertTrue(shadowOf(camera).getAddedCallbackBuffers().contains(data));
        assertEquals(0, fatalErrors);
    }
}
