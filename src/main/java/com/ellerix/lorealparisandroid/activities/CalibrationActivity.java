/*
 * Calibration screen for the face-paint pipeline: it shows the live source image behind two
 * circular overlays and asks the face paint manager to calibrate when the user taps. The outcome
 * comes back as messages to a Handler that is registered in onStart and removed in onStop, so
 * results only arrive while the screen is visible. Message 1 shows a spinner, 2 logs success and
 * closes the screen after a second, and 3 logs failure and shows a toast. Leaving with the back
 * button is allowed only when the launching intent permits cancelling.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.miscutilsandroid.TransparentHoleView;

import java.lang.ref.WeakReference;

import ly.count.android.api.Countly;

public class CalibrationActivity extends LiveActivity {

    private TransparentHoleView blackOverlay;
    private TransparentHoleView whiteOverlay;
    private boolean allowCancel;

    /**
     * Intent extra key read in onCreate; when the extra is absent, cancelling is allowed.
     */
    public static final String ALLOW_CANCEL_NAME = "AllowBack";

    private static final String TAG = CalibrationActivity.class.getName();

    /**
     * Always a MyHandler created in onCreate; onDestroy casts it back to reach the progress
     * dialog.
     */
    private Handler calibrationHandler;

    /**
     * Records one analytics event whose flags are "1"/"0": Success from the argument,
     * Recalibration from allowCancel (so a cancellable launch counts as a recalibration).
     */
    private void logCalibrationResult(Boolean success) {
        Countly.sharedInstance().recordEvent("Calibration-Calibrate",
                ImmutableMap.of("Success", success ? "1" : "0", "Recalibration", allowCancel ? "1" : "0"), 1);
    }

    @Override
    public void onBackPressed() {

        Log.d(TAG, "CalibrationActivity onBackPressed");

        // Calibration screen can only be left with the back button when cancelling is allowed.
        if (allowCancel) {
            Countly.sharedInstance().recordEvent("Calibration-TouchClose", 1);
            super.onBackPressed();
        }

    }

    /**
     * Only starts calibration; progress and result are reported later through calibrationHandler
     * messages 1 to 3.
     */
    public void onCalibrateClick(View v) {

        getFacePaintManager().calibrate();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration);

        setDisplayImage(LiveActivity.DisplayImage.SourceImage);

        setupActionBar(R.layout.layout_camera_toggle_action_bar);

        whiteOverlay = (TransparentHoleView) this.findViewById(R.id.whiteOverlay);
        blackOverlay = (TransparentHoleView) this.findViewById(R.id.blackOverlay);


        // With a single camera there is nothing to switch to, so the toggle button is hidden but
        // keeps its layout space.
        if (getCameraManager().getNumberOfCameras() == 1) {
            View toggleButton = findViewById(R.id.toggleCameraButton);
            toggleButton.setVisibility(View.INVISIBLE);
        }

        // Both holes are circular; the white overlay's hole is slightly smaller than the black
        // one's in both width (0.85 vs 0.9) and height (0.69 vs 0.72).
        whiteOverlay.holeIsCircle = true;
        blackOverlay.holeIsCircle = true;
        blackOverlay.drawColor = 0xff000000;
        blackOverlay.holeWidthAsPercentageOfViewWidth = 0.9f;
        whiteOverlay.holeWidthAsPercentageOfViewWidth = 0.85f;
        blackOverlay.holeHeightAsPercentageOfViewHeight = 0.72f;
        whiteOverlay.holeHeightAsPercentageOfViewHeight = 0.69f;

        ((TextView) findViewById(R.id.activityTitleTextView)).setTextColor(Color.WHITE);

        Intent intent = getIntent();
        // Defaults to true, so only an explicit false extra blocks the back button.
        allowCancel = intent.getBooleanExtra(ALLOW_CANCEL_NAME, true);

        // The handler holds the activity only weakly, so queued messages do not keep a finished
        // activity alive.
        calibrationHandler = new MyHandler(new WeakReference<CalibrationActivity>(this));

    }

    @Override
    protected void onDestroy() {
        // The dialog belongs to this activity's window, so it is dismissed before destruction; it
        // is null if calibration never started.
        ProgressDialog progressDialog = ((MyHandler) calibrationHandler).progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        // The overlays are recycled after super.onDestroy, once the view hierarchy is being torn
        // down.
        blackOverlay.recycle();
        whiteOverlay.recycle();
        System.gc();
        Log.d(TAG, "CalibrationActivity onDestroy");
    }


    @Override
    protected void onStart() {

        super.onStart();

        Log.d(TAG, "CalibrationActivity onStart");

        // Paired with removal in onStop; calibration messages are only delivered between these two
        // calls.
        getFacePaintManager().addCalibrationHandler(calibrationHandler);

    }

    @Override
    protected void onStop() {

        super.onStop();

        Log.d(TAG, "CalibrationActivity onStop");

        getFacePaintManager().removeCalibrationHandler(calibrationHandler);

    }

    /**
     * The camera is toggled first, so the logged value names the camera that is active after the
     * switch.
     */
    public void onToggleCameraClick(View v) {

        getCameraManager().toggleCamera();

        String camera = "Back camera";

        if (getCameraManager().getCurrentCameraInfo().facing == CameraInfo.CAMERA_FACING_FRONT) {
            camera = "Front camera";
        }

        Countly.sharedInstance().recordEvent("Calibration-TouchToggleCamera",
                ImmutableMap.of("Camera", camera, "Recalibration", allowCancel ? "1" : "0"), 1);

    }


 

    /**
     * Turns calibration status codes in msg.what into UI: 1 started, 2 succeeded, 3 failed; other
     * codes are ignored.
     */
    static class MyHandler extends Handler {

        WeakReference<CalibrationActivity> weakRef;

        /**
         * Created on message 1 and dismissed on 2 or 3, which expect message 1 to have come first.
         */
        private ProgressDialog progressDialog;

        public MyHandler(WeakReference<CalibrationActivity> weakRef) {
            super();
            this.weakRef = weakRef;

        }

        @Override
        public void handleMessage(Message msg) {

            // If the activity has already been collected, the message is dropped without effect.
            final CalibrationActivity ref = weakRef.get();

            if (ref != null) {

                switch (msg.what) {

                    case 1: // started calibration

                        progressDialog = new ProgressDialog(ref);
                        progressDialog.setMessage(ref.getResources().getString(R.string.cal_progress_message));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // Not cancelable, so the spinner stays until a result message dismisses
                        // it.
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        break;

                    case 2: // calibration succeeded

                        ref.logCalibrationResult(true);

                        progressDialog.dismiss();

                        CustomToast.show(ref, R.string.cal_calibration_succeeded);

                        // The wait runs on its own thread so the handler is not blocked; after one
                        // second the success toast is cancelled and the screen is finished.
                        new Thread() {
                            @Override
                            public void run() {

                                try {
                                    Thread.sleep(1000);
                                    CustomToast.toast.cancel();
                                    ref.finishInternalActivity();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }.start();


                        break;

                    case 3: // calibration failed

                        ref.logCalibrationResult(false);

                        progressDialog.dismiss();

                        CustomToast.show(ref, R.string.cal_calibration_failed);

                        break;

                    default:
                        break;


                }

            }

        }

    }

}
