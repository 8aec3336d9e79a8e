/*
 * Reads camera frames, decodes retail barcodes (UPC-A, UPC-E, EAN-13, EAN-8) on a background task,
 * looks up the matching product variant and returns its identifier as the activity result. A
 * volatile processing flag lets only one frame be decoded at a time, and frames that arrive
 * meanwhile are dropped. onCreate stops the face paint manager and switches to the back camera.
 * onDestroy restores the original camera direction and restarts the face paint manager. An
 * auto-focus loop runs from onResume until onPause.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.common.collect.ImmutableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ellerix.facepaintsdk.FacePaintFrame;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import ly.count.android.api.Countly;

public class ScanActivity extends LiveActivity
{
    /**
     * Extra key under which the scanned variant identifier is put in the result intent.
     */
    public static final String SCANNED_VARIANT_NAME = "ScannedVariant";

    /**
     * Read by doAutoFocus to decide whether to keep focusing; set in startAutoFocus and cleared in
     * stopAutoFocus.
     */
    boolean autoFocusing;
    /**
     * Focus retries are posted here, and stopAutoFocus removes every pending post on it at once.
     */
    Handler handler = new Handler();
    private Map<DecodeHintType,Object> hints;
    /**
     * Pixel buffer reused across frames and reallocated only when the frame size changes; a
     * 640x480 frame, for example, needs 307200 ints. Only one decode runs at a time because of
     * processing, so tasks do not use it at the same moment.
     */
    private int[] imgIntArray;

    /**
     * Camera direction when the activity was created, restored in onDestroy.
     */
    CameraManager.CameraDirection originalDirection;

    private MultiFormatReader multiFormatReader;

    private String TAG = ScanActivity.class.getName();

    /**
     * True while a frame is being decoded, and left true after a successful scan. It is volatile
     * because it is reset in onPostExecute and read by whichever thread delivers frames.
     */
    volatile boolean processing;

    private void doAutoFocus()
    {
        // Focus runs as a loop. Each focus callback schedules the next attempt 2000 ms later.
        // Clearing autoFocusing ends the loop, and stopAutoFocus also drops any scheduled run.
        if (autoFocusing == true)
        {
            // The callback fires whether or not focus succeeded, so the loop keeps retrying either
            // way.
            getCameraManager().startAutoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera)
                {
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run()
                                {
                                    doAutoFocus();
                                }
                            },
                            2000
                    );
                }
            });
        }
    }

    private void initZxing()
    {
        // Limiting POSSIBLE_FORMATS to four retail symbologies keeps the reader from trying other
        // formats on every frame.
        hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
                EnumSet.of(
                        BarcodeFormat.UPC_A,
                        BarcodeFormat.UPC_E,
                        BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8
                )
        );
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Stopped before super.onCreate, and started again only in onDestroy.
        getFacePaintManager().stop();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        setDisplayImage(DisplayImage.SourceImage);
        setupActionBar(R.layout.layout_camera_toggle_action_bar);

        initZxing();

        CameraManager cameraManager = getCameraManager();
        originalDirection = cameraManager.getCurrentCameraDirection();

        // Scanning uses the back camera, so a different starting direction is toggled once here.
        if (originalDirection != CameraManager.CameraDirection.Back)
        {
            cameraManager.toggleCamera();
        }

        int numberOfCameras = cameraManager.getNumberOfCameras();

        // With a single camera there is nothing to switch to; INVISIBLE hides the button but keeps
        // its space in the layout.
        if (numberOfCameras == 1)
        {
            View toggleCameraButton = findViewById(R.id.toggleCameraButton);
            toggleCameraButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        // super.onDestroy runs first, then the camera is restored and the face paint manager
        // restarted.
        super.onDestroy();

        CameraManager cameraManager = getCameraManager();

        if (originalDirection != cameraManager.getCurrentCameraDirection())
        {   // Toggle back to the original camera direction
            cameraManager.toggleCamera();
        }

        getFacePaintManager().start();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Clears the flag and any scheduled retry, so no focus attempt runs while the activity is
        // paused.
        stopAutoFocus();
    }

    @Override
    protected void onReceivedFacePaintFrame(FacePaintFrame facePaintFrame)
    {
        super.onReceivedFacePaintFrame(facePaintFrame);

        // Frames that arrive while a decode is pending or a scan has succeeded are skipped.
        if (processing == true)
        {
            return;
        }

        processing = true;

        // Takes a reference on the frame so its image stays usable in the background task; it is
        // paired with the release after the pixels are copied.
        facePaintFrame.ref();

        new AsyncTask<Void,Void,String>()
        {
            @Override
            protected String doInBackground(Void... voids)
            {
                Bitmap img = facePaintFrame.image;
                Result rawResult = null;
                String variantIdentifier = null;
                int w = img.getWidth();
                int h = img.getHeight();
                int imgLen = w * h;

                // Reallocates on first use or on a size change, such as after switching cameras.
                if (imgIntArray == null || imgIntArray.length != imgLen)
                {
                    imgIntArray = new int[imgLen];
                }

                // Copies the pixels as ARGB ints with stride w, one row after another, into the
                // shared buffer.
                img.getPixels(imgIntArray, 0, w, 0, 0, w, h);
                // Released as soon as the pixels are copied, before the slower decode.
                facePaintFrame.release();

                LuminanceSource source = new RGBLuminanceSource(w, h, imgIntArray);

                if (source != null)
                {
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    try
                    {
                        // Uses the hints set in initZxing. A ReaderException means no barcode was
                        // found in this frame, which leaves rawResult null.
                        rawResult = multiFormatReader.decodeWithState(bitmap);
                    }
                    catch (ReaderException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Reset after every attempt so no reader state carries over to the next
                        // frame.
                        multiFormatReader.reset();
                    }
                }

                if (rawResult != null)
                {
                    String result = rawResult.getText();
                    Log.i(TAG, result);

                    // Handle both 12-digit UPC and 13-digit EAN scan results
                    if (result.length() == 12)
                    {
                        // A 12-digit UPC-A such as 012345678905 becomes 0012345678905, so catalog
                        // lookups always use a 13-digit key.
                        result = "0" + result;
                    }

                    ProductVariantModel productVariantModel = getDataModelManager().getProductVariantByScanCode(result);

                    // Records the scanned code and whether it was in the catalog, as "1" or "0".
                    Countly.sharedInstance().recordEvent("Scan-ScannedProduct",
                            ImmutableMap.of("ProductId",result,"InCatalog", productVariantModel != null ? "1" : "0"),
                            1);

                    if (productVariantModel != null)
                    {
                        variantIdentifier = productVariantModel.identifier;
                    }
                    else
                    {
                        final String finalResult = result;
                        // doInBackground runs on a worker thread, so the toast is posted to the UI
                        // thread.
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        String message = getString(R.string.scan_product_not_found_message);

                                        // Outside production, the scanned code is appended to the
                                        // message.
                                        if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT
                                                != LOrealParisAndroidConstants.RuntimeEnvironment.Production)
                                        {
                                            message += " - " + finalResult;
                                        }

                                        CustomToast.show(ScanActivity.this, message);
                                    }
                                }
                        );
                    }
                }

                // Null when nothing decoded or the code is not in the catalog.
                return variantIdentifier;
            }

            @Override
            protected void onPostExecute(String variantIdentifier)
            {
                // On success the identifier is returned and the activity finishes. processing
                // stays true, so no further frame is decoded while it closes.
                if (variantIdentifier != null)
                {
                    Intent intent = new Intent();
                    intent.putExtra(SCANNED_VARIANT_NAME,variantIdentifier);
                    setResult(RESULT_OK,intent);
                    finishInternalActivity();
                }
                else
                {
                    // On failure the flag is cleared so the next frame is decoded.
                    processing = false;
                }
            }
        }.execute();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        startAutoFocus();
    }

    /**
     * Switches cameras on button press; the button is hidden in onCreate when only one camera
     * exists.
     */
    public void onToggleCameraClick(View view)
    {
        CameraManager cameraManager = getCameraManager();
        cameraManager.toggleCamera();
    }

    private void startAutoFocus()
    {
        autoFocusing = true;
        // Must run after the flag is set, because doAutoFocus does nothing while autoFocusing is
        // false.
        doAutoFocus();
    }

    private void stopAutoFocus()
    {
        autoFocusing = false;
        // Passing null removes every pending focus retry on this handler.
        handler.removeCallbacksAndMessages(null);
    }
}
