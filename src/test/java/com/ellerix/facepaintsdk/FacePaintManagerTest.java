/*
 * Drives FacePaintManagerInternal with small synthetic NV21 camera frames under Robolectric and
 * checks what it posts to Handlers on the main looper. setUp copies the face tracking model from
 * the app assets into the cache directory, passes its path to setTrackingModel and starts the
 * manager; tearDown destroys it. A frame goes in through processVideoSample and comes out as
 * MESSAGE_FRAME_AVAILABLE carrying a FacePaintFrame, which the test releases to return it to the
 * frame pool. Other tests cover throttling, calibration messages, masks and passing product, look
 * and region asset data to the renderer.
 */
package com.ellerix.facepaintsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FacePaintManagerTest {

    /**
     * An 8x4 frame has 32 luma bytes, which keeps each pixel easy to locate after rotation.
     */
    private static final int W = 8;
    private static final int H = 4;

    private FacePaintManagerInternal manager;
    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied with Message.obtain because the looper recycles the original once
            // handleMessage returns.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        // The tracking model comes from the app's assets, as the Application extracts it
        Application app = RuntimeEnvironment.getApplication();
        File model = new File(app.getCacheDir(), "FaceTracker.imbin");
        InputStream in = app.getAssets().open("Models/FaceTracker.imbin");
        OutputStream out = new FileOutputStream(model);
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns no more data.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();

        manager = new FacePaintManagerInternal("licence string");
        manager.setTrackingModel(model.getAbsolutePath());
        manager.start();
    }

    @After
    public void tearDown() {
        manager.destroy();
    }

    /** An 8x4 black NV21 frame with one white pixel at (1, 0). */
    private void processCameraFrame() {
        // NV21 is a full-size Y plane followed by an interleaved VU plane at half resolution: 32 +
        // 16 = 48 bytes here.
        byte[] nv21 = new byte[W * H * 3 / 2];
        // Luma 16 is video-range black and 128 is neutral chroma, so the frame is black and
        // without colour.
        java.util.Arrays.fill(nv21, 0, W * H, (byte) 16);
        java.util.Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        // Index 1 of the Y plane is column 1 of row 0; 235 is video-range white.
        nv21[1] = (byte) 235;
        // Camera.Size is an inner class, so it needs a Camera, which Robolectric creates here
        // without opening a device.
        Camera.Size size = Shadow.newInstanceOf(Camera.class).new Size(W, H);
        // The output checks in the first test treat 90 as the rotation in degrees and true as a
        // request to mirror.
        manager.processVideoSample(nv21, size, ImageFormat.NV21, 90, true);
    }

    /**
     * Stops early once enough messages have arrived, and otherwise returns after about 5 seconds
     * without failing; callers assert the count themselves.
     */
    private void awaitMessages(int count) throws InterruptedException {
        for (int i = 0; i < 500 && messages.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cameraFrameComesOutRotatedMirroredAndGoesBackToThePool() throws Exception {
        manager.addFrameAvailableHandler(handler);

        processCameraFrame();
        awaitMessages(1);

        assertEquals(FacePaintManager.MESSAGE_FRAME_AVAILABLE, messages.get(0).what);
        FacePaintFrame frame = (FacePaintFrame) messages.get(0).obj;
        assertTrue(frame.facePaintSucceeded);
        // 90 degrees turns 8x4 into 4x8; the mirror then moves the white pixel from (3, 1) to (0, 1)
        assertEquals(H, frame.image.getWidth());
        assertEquals(W, frame.image.getHeight());
        // Rotating 90 degrees moves the white pixel to (3, 1), and only mirroring then moves it to
        // (0, 1), so this pair of checks shows both steps ran in that order.
        assertTrue(Color.red(frame.image.getPixel(0, 1)) > 200);
        assertTrue(Color.red(frame.image.getPixel(3, 1)) < 50);
        // The manager reports the rotated width, 4, not the camera's 8.
        assertEquals(H, manager.getImageWidth());

        frame.release();
        // After release, the next FacePaintFrame.get hands back the same instance rather than a
        // new one.
        assertSame(frame, FacePaintFrame.get());
    }

    @Test
    public void throttledInputTurnedOffAndOnAgainStillProcessesFrames() throws Exception {
        manager.addFrameAvailableHandler(handler);
        // On, off and on again must leave the manager processing; exactly one frame message is
        // expected.
        manager.setThrottleInput(true);
        manager.setThrottleInput(false);
        manager.setThrottleInput(true);

        processCameraFrame();
        awaitMessages(1);

        assertEquals(1, messages.size());
        ((FacePaintFrame) messages.get(0).obj).release();
    }

    @Test
    public void calibrationReportsStartedThenSucceeded() throws Exception {
        manager.addCalibrationHandler(handler);

        // Calibration is requested before the frame; STARTED then SUCCEEDED must follow once a
        // frame has been processed.
        manager.calibrate();
        processCameraFrame();
        awaitMessages(2);

        assertEquals(2, messages.size());
        assertEquals(FacePaintManager.MESSAGE_CALIBRATION_STARTED, messages.get(0).what);
        assertEquals(FacePaintManager.MESSAGE_CALIBRATION_SUCCEEDED, messages.get(1).what);
    }

    @Test
    public void maskWithABackgroundImageCanBeSetBeforeTheFirstFrame() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File mask = new File(cache, "mask.xml");
        // Empty mask.xml and mask.png files are enough here; the test passes if setFacePaintMask
        // accepts them before any frame has been processed.
        assertTrue(mask.createNewFile());
        assertTrue(new File(cache, "mask.png").createNewFile());

        manager.setFacePaintMask(mask);
    }

    @Test
    public void productsLookAndAssetFoldersReachTheRenderer() throws Exception {
        File regions = new File(RuntimeEnvironment.getApplication().getCacheDir(), "regions");
        // A region folder holding one .imbin file and a pngs subfolder with one PNG.
        assertTrue(new File(regions, "pngs").mkdirs());
        assertTrue(new File(regions, "lips.imbin").createNewFile());
        assertTrue(new File(regions, "pngs/lips.png").createNewFile());

        // Two product definitions, of which the look below refers to one, LIP_V1 on region LIPS.
        manager.addProductDefinitions("{\"products\":[{\"ID\":\"LIP_V1\"},{\"ID\":\"EYE_V2\"}]}");
        manager.applyLookToModel("{\"productRegionPairs\":[{\"productName\":\"\",\"regionID\":\"LIPS\",\"productID\":\"LIP_V1\"}],"
                + "\"structuretype\":\"makeuplook\",\"lookName\":\"\"}");
        manager.addRegionAssets(regions.getAbsolutePath());

        assertNotNull(manager.facePaint);
        // Expected counts: both products, the single product in the look, and two region assets
        // from the folder.
        assertEquals(2, manager.facePaint.GetProductCount());
        assertEquals(1, manager.facePaint.GetLookProductCount());
        assertEquals(2, manager.facePaint.GetRegionAssetCount());
    }
}
