/*
 * Runs the calibration screen and the face paint renderer against camera frames, checking that
 * frames get drawn, that calibration closes the screen with its success toast, that back is
 * refused when cancel is not allowed, and that catalogue and look changes reach the renderer.
 * setUp starts the shared Application for US and calls foregroundInit only once the property tree
 * reports a refreshed data model, so every test begins with a loaded catalogue. sendCameraFrame
 * pushes a grey NV21 frame through the camera shadow, and the tests poll for up to ten seconds
 * rather than asserting at once. renderer() reads the manager's private facePaint field by
 * reflection so its counts can be queried directly.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.facepaintsdk.IFacePaint;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.TestDevice;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The face paint screens over the Application's own camera and renderer: the app is initialised as
 * SplashActivity does it (country set, backgroundInit, then foregroundInit), with a Robolectric
 * back and front camera.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveFacePaintTest {

    /**
     * Set in setUp from the process-wide instance, so its camera, managers and property tree are
     * the ones every activity a test builds uses.
     */
    private LOrealParisAndroidApplication app;

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();

        app = LOrealParisAndroidApplication.getInstance();
        app.setCountryCode("US");
        app.backgroundInit();
        // foregroundInit must wait until the property /Application/DataModel/Refreshed reads TRUE;
        // the poll is bounded at 10000 ms.
        TestDevice.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.TRUE.equals(app.getPropertyTree().get("/Application/DataModel/Refreshed"));
            }
        });
        app.foregroundInit();
    }

    private IFacePaint renderer() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the manager's field is renamed, which
        // fails every test that calls this.
        Field field = FacePaintManager.class.getDeclaredField("facePaint");
        field.setAccessible(true);
        return (IFacePaint) field.get(app.getFacePaintManager());
    }

    /** One NV21 preview frame from the camera the Application opened. */
    private Camera.Size sendCameraFrame() {
        Camera camera = app.getCameraManager().getCurrentCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by a half-size interleaved chroma plane, so a
        // frame is width*height*3/2 bytes; a 640x480 preview gives 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Filling every byte with 128 gives a mid-grey frame with neutral chroma.
        java.util.Arrays.fill(nv21, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
        return size;
    }

    private static Bitmap shownImage(CalibrationActivity activity) {
        ImageView live = (ImageView) activity.findViewById(R.id.liveImageView);
        // Null until the ImageView holds a BitmapDrawable, which is what the wait below polls for.
        return live.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) live.getDrawable()).getBitmap() : null;
    }

    @Test
    public void cameraFramesAreDrawnAsFacePaintFrames() throws Exception {
        final CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class).setup().get();

        // The front camera is chosen; its 270 degree frames come out turned a quarter
        Camera.Size size = sendCameraFrame();
        TestDevice.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return shownImage(activity) != null;
            }
        });

        // With a quarter turn the shown bitmap's width equals the preview height and its height
        // equals the preview width, so a 640x480 preview is expected to show a 480x640 image.
        assertEquals(size.height, shownImage(activity).getWidth());
        assertEquals(size.width, shownImage(activity).getHeight());
    }

    @Test
    public void calibrateShowsTheSuccessMessageAndClosesTheScreen() throws Exception {
        final CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class,
                new Intent(app, CalibrationActivity.class).putExtra(CalibrationActivity.ALLOW_CANCEL_NAME, false)).setup().get();

        activity.findViewById(R.id.calibrateButton).performClick();
        sendCameraFrame();
        TestDevice.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });

        // getLatestToast returns the most recent toast, and its view is cast to TextView to read
        // the message.
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        assertEquals(app.getString(R.string.cal_calibration_succeeded), ((TextView) toast.getView()).getText().toString());
    }

    @Test
    public void backIsRefusedUnlessAllowBack() throws Exception {
        // With ALLOW_CANCEL_NAME set to false, back must not finish the screen; the second screen,
        // built with no extra, shows that back is allowed by default.
        CalibrationActivity refusing = Robolectric.buildActivity(CalibrationActivity.class,
                new Intent(app, CalibrationActivity.class).putExtra(CalibrationActivity.ALLOW_CANCEL_NAME, false)).setup().get();
        refusing.onBackPressed();
        assertFalse(refusing.isFinishing());

        CalibrationActivity allowing = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        allowing.onBackPressed();
        assertTrue(allowing.isFinishing());
    }

    @Test
    public void catalogueRefreshAndLookChangeReachTheRenderer() throws Exception {
        final IFacePaint renderer = renderer();

        // The refresh in setUp sent the catalogue's products and the downloaded region/texture folders
        assertTrue(renderer.GetProductCount() > 0);
        assertTrue(renderer.GetRegionAssetCount() > 0);
        assertTrue(renderer.GetTextureAssetCount() > 0);
        // No look has been applied yet, so the renderer holds no look products; this is the
        // baseline the wait below compares against.
        assertEquals(0, renderer.GetLookProductCount());

        LookModel look = app.getDataModelManager().getLooks().get(0);
        app.getLooksManager().applyLook(look);
        TestDevice.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return renderer.GetLookProductCount() > 0;
            }
        });
    }

    @Test
    public void aVariantWithoutRenderParametersLeavesTheLooksOtherProductsOn() throws Exception {
        final IFacePaint renderer = renderer();
        LookModel look = app.getDataModelManager().getLooks().get(0);
        // Every variant except the first is expected on the renderer, so a look with n variants
        // must end with n - 1 look products, and the look needs at least two variants for this to
        // test anything.
        final int others = look.productVariants.length - 1;
        assertTrue(others > 0);
        // This changes the look object inside the list returned by getLooks(), not a copy made
        // here.
        look.productVariants[0].renderParameters = null;

        app.getLooksManager().applyLook(look);
        TestDevice.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for exactly others, not just for more than zero, checks both that the
                // other variants arrive and that the cleared one is left out.
                return renderer.GetLookProductCount() == others;
            }
        });
    }
}
