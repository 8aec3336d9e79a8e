/*
 * Feeds downscaled camera frames to a shared barcode and image scanner, and when a scanned code
 * matches a catalog product variant, returns that variant's identifier to the caller and finishes.
 * onCreate forces the back camera, reuses or creates the scanner kept on the application object,
 * and calls initPrimoScan. Init and sync results arrive later in the delegate, which sets
 * primoscanAvailable. A frame is submitted only while that flag is set and the processing counter
 * is zero. Recognition callbacks pass codes to onBarcodeAvailable, which looks up the variant and
 * lowers the counter whenever a scan ends without leaving. onDestroy restores the camera direction
 * and detaches the delegate.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.raldabex.core.Raldabex;
import com.raldabex.core.BarcodeUtils;
import com.raldabex.core.PrimoScan;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.ellerix.facepaintsdk.FacePaintFrame;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.CameraManager;

import java.io.File;
import java.lang.reflect.Field;

public class ScanActivity extends LiveActivity {
    /**
     * Extra key under which applyVariantAndLeave returns the scanned variant's identifier with
     * RESULT_OK.
     */
    public final static String SCANNED_VARIANT_NAME = "ScannedVariant";

    /**
     * Camera direction at creation; onCreate switches to the back camera, and onDestroy toggles
     * back if the current direction differs from this.
     */
    CameraManager.CameraDirection originalDirection;
    /**
     * Constructed with the activity, so the autofocus retries it posts run on the UI thread;
     * stopAutoFocus clears every message it holds.
     */
    Handler handler = new Handler();
    /**
     * True between onResume and onPause; doAutoFocus checks it, so a retry that runs after
     * focusing is stopped does nothing.
     */
    boolean autoFocusing;

    /**
     * Subdirectory of the app cache directory passed to the scanner's init.
     */
    private final static String PRIMO_SYNC_PATH = "PRIMO_SYNC";
    /**
     * Gate for frame submission: false from the start of initPrimoScan until init, sync or the key
     * check succeeds, and volatile so its writes are visible to whichever thread reads it next.
     */
    volatile boolean primoscanAvailable = false;
    /**
     * Scanner shared through the application object; it is set to null after a failed init or
     * sync, which stops frame submission.
     */
    private PrimoScan primoscan;
    /**
     * Sync spinner created by showInitProgressDialog and dismissed by onSyncComplete, so every
     * startSync call here is preceded by showing it.
     */
    private ProgressDialog progressDialog;
    private String TAG = ScanActivity.class.getName();
    /**
     * Outstanding steps for the current recognition: onReceivedFacePaintFrame sets it to 2 after
     * submitting a frame, and each callback or dialog button lowers it by one. New frames are sent
     * only at 0. A scan that ends in applyVariantAndLeave leaves it above zero, so nothing more is
     * sent while the activity finishes.
     */
    private int processing = 0;

    /**
     * Receives init, sync and recognition results from the scanner; initPrimoScan registers it and
     * onDestroy removes it.
     */
    private final Raldabex.RaldabexDelegate raldabexDelegate = new Raldabex.RaldabexDelegate() {
        @Override
        public void onInitComplete(Raldabex raldabex, Raldabex.RALDABEX_ERROR_CODE error) {

            // Check whether primo scan is initialized.
            if ("INITIALIZED".equals(getPrimoScanState())) {
                // After a successful init the scanner syncs first, with the blocking spinner up
                // until onSyncComplete. After an init error the scanner still reports the
                // initialized state, so scanning is allowed without a sync.
                if (error == Raldabex.RALDABEX_ERROR_CODE.RALDABEX_ERROR_NONE) {
                    showInitProgressDialog();
                    primoscan.startSync();
                } else {
                    primoscanAvailable = true;
                }
            } else {
                // Any other state, including null when the state cannot be read, drops the
                // scanner, so frames stop being submitted.
                primoscan = null;
                showErrorMessage(getString(R.string.primoscan_initialize_fail_message) + " Error:" + error.name());
            }
        }

        @Override
        public void onSyncComplete(Raldabex raldabex, Raldabex.RALDABEX_ERROR_CODE error) {
            // Dismissed before the outcome is checked, so the spinner never stays up after a
            // failed sync.
            progressDialog.dismiss();

            // Check whether primo scan is initialized.
            String primoScanState = getPrimoScanState();
            if ("SYNCED".equals(primoScanState)) {
                primoscanAvailable = true;
            } else if ("INITIALIZED".equals(primoScanState)) {
                primoscanAvailable = true;
            } else {
                primoscan = null;
                showErrorMessage(getString(R.string.primoscan_initialize_fail_message) + " Error:" + error.name());
            }
        }

        @Override
        public void onRecognisedBarcode(Raldabex raldabex, Bitmap bitmap, BarcodeUtils.BarcodeResult[] barcodeResults, Exception e) {
            if (e == null) {
                // Only the first barcode result is used; a null or empty array passes null, which
                // onBarcodeAvailable treats as nothing found and counts down.
                onBarcodeAvailable((barcodeResults != null) && (barcodeResults.length > 0) ? barcodeResults[0].data : null);
            } else {
                // The counter drops only when the user closes the error dialog, so no new frame is
                // submitted while it is shown.
                showErrorMessage(getString(R.string.primoscan_execute_error_message) + ": " + e.getMessage(), new Runnable() {
                    @Override
                    public void run() {
                        processing--;
                    }
                });
            }
        }

        @Override
        public void onRecognisedBarcode(Raldabex raldabex, String imageFile, BarcodeUtils.BarcodeResult[] barcodeResults, Exception e) {
            // The file-based callbacks do no work here and only count down.
            processing--;
        }

        @Override
        public void onRecognisedImage(Raldabex raldabex, Bitmap bitmap, String imageName, Exception e) {
            if (e == null) {
                if (!Strings.isNullOrEmpty(imageName)) {
                    // The name is split on '-' and the second token is taken as the code, e.g.
                    // "x-123456789012-y" gives "123456789012"; a name with no '-' just counts
                    // down.
                    String[] tokens = imageName.split("-");
                    if (tokens.length > 1) {
                        onBarcodeAvailable(tokens[1]);
                    } else {
                        processing--;
                    }
                } else {
                    processing--;
                }
            } else {
                showErrorMessage(getString(R.string.primoscan_execute_error_message) + ": " + e.getMessage(), new Runnable() {
                    @Override
                    public void run() {
                        processing--;
                    }
                });
            }
        }

        @Override
        public void onRecognisedImage(Raldabex raldabex, String imageFile, String imageName, Exception e) {
            processing--;
        }
    };

    /**
     * Re-arms autofocus 2000 ms after each focus completes. stopAutoFocus clears the flag and drops
     * an already posted retry.
     */
    private void doAutoFocus() {
        // If a focus callback arrives after stopAutoFocus, it still posts a retry, but that retry
        // returns here without focusing because the flag is false.
        if (autoFocusing) {
            getCameraManager().startAutoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           doAutoFocus();
                        }
                    }, 2000);
                }
            });
        }
    }

    /**
     * Moves the scanner toward a usable state from wherever it currently stands. Availability is
     * cleared first and set again only on a path that confirms the scanner can recognise. The
     * delegate is attached before init so the asynchronous result reaches onInitComplete.
     */
    private void initPrimoScan() {
        primoscanAvailable = false;

        IMAnalytics.TrackPage("Scan-InitPrimoScan", null, LOrealParisAndroidApplication.getInstance().getFactoricsAnalyticsEngine());
        primoscan.setCallback(raldabexDelegate);
        String primoScanState = getPrimoScanState();
        if ("NOT_INITIALIZED".equals(primoScanState)) {
            File directory = new File(getCacheDir(), PRIMO_SYNC_PATH);
            Raldabex.RALDABEX_ERROR_CODE returnCode = primoscan.init("YOUR_PRIMOSCAN_APP_ID", "YOUR_PRIMOSCAN_APP_SECRET", directory, false);
            // Init is expected to return PENDING and report completion through onInitComplete; any
            // other code is shown as an error, and the scanner stays unavailable.
            if (returnCode != Raldabex.RALDABEX_ERROR_CODE.RALDABEX_ERROR_PENDING) {
                showErrorMessage(getString(R.string.primoscan_initialize_fail_message) + " Error:" + returnCode.name());
            }
        } else if ("INITIALIZED".equals(primoScanState)) {
            // When offline, an already initialized scanner is used without syncing.
            if (LOrealParisAndroidApplication.getInstance().getReachability().isReachable()) {
                showInitProgressDialog();
                primoscan.startSync();
            } else {
                primoscanAvailable = true;
            }
        } else if ("SYNCED".equals(primoScanState)) {
            // A synced scanner still needs a valid key before scanning is enabled.
            if (primoscan.checkKey()) {
                primoscanAvailable = true;
            } else {
                showErrorMessage(getString(R.string.primoscan_invalid_license_message));
            }
        } else {
            showErrorMessage(getString(R.string.primoscan_initialize_fail_message));
        }

        // Resumed on every path, including error paths; onReceivedFacePaintFrame checks isPaused
        // as well as availability.
        primoscan.resume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the application is not set up, the activity closes at once; onDestroy repeats the
        // check so it skips the camera and scanner in that case.
        if (!LOrealParisAndroidApplication.getInstance().isInitialized()){
            finishInternalActivity();
            return;
        }

        // Face painting is stopped while scanning and started again in onDestroy.
        getFacePaintManager().stop();
        setContentView(R.layout.activity_scan);
        setDisplayImage(DisplayImage.SourceImage);
        setupActionBar(R.layout.layout_camera_toggle_action_bar);

        // Before doing anything reposition the camera then remove the button if there is only one.

        originalDirection = getCameraManager().getCurrentCameraDirection();
        // Scanning uses the back camera; the starting direction is kept so onDestroy can restore
        // it.
        if (originalDirection != CameraManager.CameraDirection.Back) {
            getCameraManager().toggleCamera();
        }

        // With only one camera there is nothing to toggle to, so the button is hidden.
        if (getCameraManager().getNumberOfCameras() == 1) {
            findViewById(R.id.toggleCameraButton).setVisibility(View.INVISIBLE);
        }

        // The scanner lives on the application object, so later instances of this activity reuse
        // it, and initPrimoScan continues from whatever state it has reached.
        primoscan = LOrealParisAndroidApplication.getInstance().getPrimoscan();
        if (primoscan == null) {
            primoscan =  new PrimoScan(LOrealParisAndroidApplication.getInstance());
            LOrealParisAndroidApplication.getInstance().setPrimoscan(primoscan);
        }
        initPrimoScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (LOrealParisAndroidApplication.getInstance().isInitialized()) {
            if (originalDirection != getCameraManager().getCurrentCameraDirection()) {
                getCameraManager().toggleCamera();
            }
            getFacePaintManager().start();

            if (primoscan != null) {
                // Pausing and clearing the delegate stop the shared scanner from calling back into
                // this finished activity.
                primoscan.pause();
                primoscan.setCallback(null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping here drops queued autofocus retries; onResume starts them again.
        stopAutoFocus();
    }

    @Override
    protected void onReceivedFacePaintFrame(FacePaintFrame facePaintFrame) {
        Bitmap bmp;

        super.onReceivedFacePaintFrame(facePaintFrame);

        // A frame is sent only when the scanner is usable, nothing is in flight, and the scanner
        // is neither paused nor dropped.
        if (primoscanAvailable && (processing == 0) && (primoscan != null) && !primoscan.isPaused()) {
            // The frame is held with ref while it is scaled and submitted, then released.
            facePaintFrame.ref();

            Bitmap img = facePaintFrame.image;

            // e.g. 640x480 gives ratio 1.333 and a 320x240 bitmap; 480x640 gives ratio 0.75 and a
            // 240x320 bitmap.
            double ratio = (double) img.getWidth() / img.getHeight();
            int w, h;

            // The longer side becomes 320 pixels; a square frame takes the else branch and becomes
            // 320x320.
            if (img.getWidth() > img.getHeight()) {
                w = 320;
                h = (int) (w / ratio);
            } else {
                h = 320;
                w = (int) (ratio * h);
            }

            bmp = Bitmap.createScaledBitmap(img, w, h, true);

            if (bmp != null) {
                // The counter is set only if scaling produced a bitmap, so a failed scale leaves
                // it at 0 and the next frame is tried.
                primoscan.recogniseImageAsync(bmp, 3);
                processing = 2;
            }

            facePaintFrame.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        startAutoFocus();
    }

    public void onToggleCameraClick(View v) {
        getCameraManager().toggleCamera();
    }

    private void startAutoFocus() {
        autoFocusing = true;
        doAutoFocus();
    }

    private void stopAutoFocus() {
        autoFocusing = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Empty codes and codes with the ignored prefix just count down. Any other code is normalised
     * and looked up. A match either asks before replacing the current look's variant of the same
     * category or is applied at once.
     */
    void onBarcodeAvailable(String code) {
        if (!Strings.isNullOrEmpty(code)) {
            Log.i(TAG, code);
            if (code.startsWith("factorics_")) {
                Log.i(TAG, "Barcode containing factorics prefix found. Ignoring");
                processing--;
            } else {
                // A 12-digit code gets a leading zero to reach 13 digits before lookup, e.g.
                // "012345678905" becomes "0012345678905"; codes of other lengths are used as they
                // are.
                if (code.length() == 12) {
                    code = "0" + code;
                }
                final String finalBarcode = code;
                ProductVariantModel variant = getDataModelManager().getProductVariantByScanCode(code);
                // The event records the normalised code and whether it matched a catalog variant.
                IMAnalytics.TrackEvent("Scan-ScannedProduct", ImmutableMap.of("ProductId", code, "InCatalog", variant != null ? "1" : "0"));
                if (variant != null) {
                    CategoryModel category = variant.product.category;
                    // The dialog appears only when the current look already holds a variant of the
                    // scanned product's category; answering No counts down so scanning resumes.
                    ProductVariantModel currentProductVariant = getLooksManager().getCurrentLook().findProductVariantOfCategory(category);
                    if (currentProductVariant != null) {
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.ic_launcher)
                                .setTitle(getString(R.string.app_name))
                                .setMessage(String.format(getString(R.string.scan_replace_variant_message), category.name))
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        processing--;
                                    }
                                })
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        applyVariantAndLeave(variant);
                                    }
                                }).show();
                    } else {
                        applyVariantAndLeave(variant);
                    }
                } else {
                    // For an unmatched code, the toast and the counter decrement both run on the
                    // UI thread; non-production builds append the code to the message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = getString(R.string.scan_product_not_found_message);
                            if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
                                message += " - " + finalBarcode;
                            }
                            CustomToast.show(ScanActivity.this, message);
                            processing--;
                        }
                    });
                }
            }
        } else {
            processing--;
        }
    }

    /**
     * Hands the variant identifier back under SCANNED_VARIANT_NAME and closes this activity
     * without lowering the counter.
     */
    private void applyVariantAndLeave(ProductVariantModel variant) {
        Intent intent = new Intent();
        intent.putExtra(ScanActivity.SCANNED_VARIANT_NAME, variant.identifier);
        setResult(RESULT_OK, intent);
        finishInternalActivity();
    }

    void showErrorMessage(final String errorMsg) {
        showErrorMessage(errorMsg, null);
    }

    /**
     * The OK button runs action if one is given; callers pass the counter decrement so scanning
     * resumes only after the user dismisses the alert.
     */
    void showErrorMessage(final String errorMsg, final Runnable action) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getString(R.string.alert_error_title))
                .setMessage(errorMsg).setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                    action.run();
                }
            }
        }).show();
    }

    /**
     * Non-cancelable, so the user cannot dismiss the spinner before the sync result arrives.
     */
    private void showInitProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.primoscan_syncing_data_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    // Reads the scanner's private state field via reflection.
    @Nullable
    private String getPrimoScanState() {
        // Returns the state's toString, or null when the field cannot be read or holds null, since
        // every exception is caught; callers call equals on constant strings, so null matches no
        // state.
        String primoScanState = null;
        try {
            Field stateFeild = Raldabex.class.getDeclaredField("mState");
            stateFeild.setAccessible(true);
            // Reads from the current scanner; if it has been set to null, the read throws and the
            // state comes back null.
            Object stateObject = stateFeild.get(primoscan);
            primoScanState = stateObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return primoScanState;
    }
}
