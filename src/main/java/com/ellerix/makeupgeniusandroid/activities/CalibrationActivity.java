/*
 * Shows the live camera image behind two overlays with circular holes and lets the user start a
 * face calibration, then reacts to the calibration messages. onCreate sets up the overlays, reads
 * from the launching intent whether cancelling is allowed, and registers a handler with the face
 * paint manager. onDestroy dismisses any open dialog, recycles the overlays and unregisters that
 * handler. The handler holds the activity only weakly. It shows a spinner that cannot be cancelled
 * when calibration starts, and logs the result and shows a toast on success or failure. On success
 * it also finishes the activity about one second later from a background thread.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.miscutilsandroid.TransparentHoleView;

import java.lang.ref.WeakReference;

public class CalibrationActivity extends LiveActivity
{
  /**
   * Intent extra key read in onCreate, defaulting to true when absent; when false, back presses
   * are ignored so the screen cannot be left without calibrating.
   */
  public static final String ALLOW_CANCEL_NAME = "AllowBack";

  private static final String TAG = CalibrationActivity.class.getName();

  // Activity layout
  private TransparentHoleView blackOverlay;
  private TransparentHoleView whiteOverlay;

  // State
  private Handler calibrationHandler;
  private boolean allowCancel;

  /**
   * Sends one analytics event per calibration outcome; "Recalibration" is reported as "1" whenever
   * cancelling is allowed, so allowCancel doubles as the recalibration marker.
   */
  private void logCalibrationResult(Boolean success)
  {
    IMAnalytics.TrackEvent(
        "Calibration-Calibrate",
        ImmutableMap.of(
        "Success", success ? "1" : "0",
        "Recalibration", allowCancel ? "1" : "0"));
  }

  @Override
  public void onBackPressed()
  {
    Log.d(TAG, "CalibrationActivity onBackPressed");
    // When cancelling is not allowed the back press is swallowed and no event is logged.
    if (allowCancel) {
      IMAnalytics.TrackEvent("Calibration-TouchClose");
      super.onBackPressed();
    }
  }

  public void onCalibrateClick(View v)
  {
    // Only asks the manager to start; progress and result arrive later as messages to
    // calibrationHandler.
    getFacePaintManager().calibrate();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Finishing here before any setup leaves the overlay and handler fields null, which is why
    // onDestroy checks them.
    if (!LOrealParisAndroidApplication.getInstance().isInitialized()) {
      this.finishInternalActivity();
      return;
    }

    this.setContentView(R.layout.activity_calibration);
    setDisplayImage(LiveActivity.DisplayImage.SourceImage);
    setupActionBar(R.layout.layout_camera_toggle_action_bar);

    whiteOverlay = (TransparentHoleView) this.findViewById(R.id.whiteOverlay);
    blackOverlay = (TransparentHoleView) this.findViewById(R.id.blackOverlay);

    // With a single camera there is nothing to toggle, so the button is hidden but still takes its
    // place in the layout.
    if (getCameraManager().getNumberOfCameras() == 1)
      this.findViewById(R.id.toggleCameraButton).setVisibility(View.INVISIBLE);

    whiteOverlay.holeIsCircle = true;
    blackOverlay.holeIsCircle = true;
    blackOverlay.drawColor = Color.BLACK;

    // The black hole is slightly larger than the white one in both directions (on a 1000 px wide
    // view, 900 px against 850 px), so the two hole edges do not coincide.
    blackOverlay.holeWidthAsPercentageOfViewWidth = 0.9f;
    whiteOverlay.holeWidthAsPercentageOfViewWidth = 0.85f;
    blackOverlay.holeHeightAsPercentageOfViewHeight = 0.72f;
    whiteOverlay.holeHeightAsPercentageOfViewHeight = 0.69f;

    TextView activityTitleTextView = (TextView) findViewById(R.id.activityTitleTextView);
    activityTitleTextView.setTextColor(Color.WHITE);

    Intent intent = getIntent();
    allowCancel = intent.getBooleanExtra(ALLOW_CANCEL_NAME, true);

    // The weak reference keeps the manager, which outlives this screen, from holding the activity
    // alive; the handler must still be removed in onDestroy.
    calibrationHandler = new MyHandler(new WeakReference<>(this));
    getFacePaintManager().addCalibrationHandler(calibrationHandler);
  }

  @Override
  protected void onDestroy()
  {
    // calibrationHandler is null when onCreate returned early; a dialog still on screen is
    // dismissed before the window goes away.
    ProgressDialog progressDialog = calibrationHandler != null ? ((MyHandler) calibrationHandler).progressDialog : null;
    if (progressDialog != null && progressDialog.isShowing())
      progressDialog.dismiss();
    super.onDestroy();
    if (blackOverlay != null) blackOverlay.recycle();
    if (whiteOverlay != null) whiteOverlay.recycle();
    System.gc();
    Log.d(TAG, "CalibrationActivity onDestroy");
    getFacePaintManager().removeCalibrationHandler(calibrationHandler);
  }

  public void onToggleCameraClick(View v)
  {
    getCameraManager().toggleCamera();
    String camera = "Back camera";
    // The label is read after the toggle, so it reports the camera that is now active.
    if (getCameraManager().getCurrentCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT) camera = "Front camera";
    IMAnalytics.TrackEvent(
        "Calibration-TouchToggleCamera",
        ImmutableMap.of(
            "Camera", camera,
            "Recalibration", allowCancel ? "1" : "0"));
  }

  /**
   * Static, so it carries no hidden reference to the activity; only weakRef reaches it.
   */
  static class MyHandler extends Handler
  {
    WeakReference<CalibrationActivity> weakRef;
    /**
     * Created on the started message and dismissed on the succeeded or failed message, so those
     * two cases depend on a started message having arrived first.
     */
    private ProgressDialog progressDialog;

    public MyHandler(WeakReference<CalibrationActivity> weakRef)
    {
      this.weakRef = weakRef;
    }

    public void handleMessage(Message msg)
    {
      // Messages that arrive after the activity has been collected are dropped.
      final CalibrationActivity ref = weakRef.get();
      if (ref != null) {
        switch (msg.what) {
          case FacePaintManager.MESSAGE_CALIBRATION_STARTED: // calibration started
            progressDialog = new ProgressDialog(ref);
            progressDialog.setMessage(ref.getResources().getString(R.string.cal_progress_message));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            break;
          case FacePaintManager.MESSAGE_CALIBRATION_SUCCEEDED: // calibration succeeded
            ref.logCalibrationResult(true);
            progressDialog.dismiss();
            CustomToast.show(ref, R.string.cal_calibration_succeeded);
            // Waits 1000 ms off the main thread so the success toast stays visible, then cancels
            // the toast and finishes the activity; any exception is only printed.
            new Thread()
            {
              public void run()
              {
                try
                {
                  sleep(1000);
                  CustomToast.toast.cancel();
                  ref.finishInternalActivity();
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                }
              }
            }.start();
            
            break;
          case FacePaintManager.MESSAGE_CALIBRATION_FAILED: // calibration failed
            ref.logCalibrationResult(false);
            progressDialog.dismiss();
            CustomToast.show(ref, R.string.cal_calibration_failed);
            break;
        }
      }
    }
  }
}
