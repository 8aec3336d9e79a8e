/*
 * Lets the user choose a picture or a movie of the face-paint image and runs a three-second
 * countdown. It then either takes a snapshot or records video for up to 30 seconds, and on success
 * finishes and opens ShareActivity. The screen moves between the Selection, Countdown and
 * Capturing states through the present…UIState methods, and state tells onCancelButtonPressed and
 * onPause whether anything must be undone. One Handler, created per countdown, runs both the
 * countdown and recording-timer runnables, and removeCallbacks cancels them. Movie capture asks
 * once for the microphone permission; after a denial it goes ahead without asking again.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.RecordingManager;
import com.ellerix.miscutilsandroid.PermissionUtils;

import java.io.File;
import java.util.Locale;

public class CaptureActivity extends LiveActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
  /**
   * Selection shows the choice bar, Countdown the large number, and Capturing the movie bar with
   * the time left.
   */
  enum UIState
  {
    Selection, Capturing, Countdown
  }

  protected static final String TAG = CaptureActivity.class.getName();

  // Layout
  private UIState state;
  private LinearLayout captureChoiceBar;
  private RelativeLayout captureMovieBar;
  private TextView captureTimerTextView;
  private TextView countDownTextView;

  // State
  private boolean audioPermissionDenied;
  /**
   * Seconds still to count; decremented by countDownRunable and read by countDownCallback.
   */
  protected int countDown;
  private Handler handler;
  private Runnable countDownRunable;
  private Runnable captureDurationCallback;
  private long captureStartTime;

  /**
   * Called once per second by the handler. While countDown is above zero it only updates the
   * label; at zero it starts the chosen capture. Example: startCountDown posts at 1000, 2000 and
   * 3000 ms, giving 2, then 1, then 0, which triggers the capture.
   */
  private void countDownCallback()
  {
    if (countDown > 0)
    {
      countDownTextView.setText(String.valueOf(countDown));
      return;
    }
    countDownTextView.setVisibility(View.GONE);
    if (this.getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video)
    {
      presentCapturingUIState();
      captureStartTime = System.currentTimeMillis();

      captureDurationCallback = new Runnable()
      {
        @Override
        public void run()
        {
          long timeElapsed = System.currentTimeMillis() - captureStartTime;
          // The recording limit is 30 seconds; for example, 12,400 ms elapsed gives 30 - 12 = 18,
          // shown as "0:18".
          long timeLeftInSeconds = 30 - timeElapsed / 1000;
          if (timeLeftInSeconds > 0)
          {
            // Reposts itself each second until time runs out; removeCallbacks stops the chain
            // early.
            handler.postDelayed(captureDurationCallback, 1000);
            String timeLeft = String.format(Locale.US, "%01d:%02d", timeLeftInSeconds / 60, timeLeftInSeconds % 60);
            captureTimerTextView.setText(timeLeft);
          }
          else
          {
            Log.d(TAG, "CaptureActivity record timeup");
            captureMovieBar.setVisibility(View.INVISIBLE);
            // When time is up it behaves like the stop button: it stops and continues to sharing
            // when the file exists.
            stopRecordingAndContinue();
          }
        }
      };
      // Run once at once so the label reads "0:30" before the first second passes.
      captureDurationCallback.run();

      // Recording starts after captureStartTime is taken, so the measured duration includes the
      // few milliseconds spent on setup.
      getRecordingManager().startRecording();
    }
    else
    {
      // Take a snapshot off the main thread.
      (new AsyncTask<Void, Void, Void>()
      {
        // Set in the background thread and read in onPostExecute on the main thread.
        boolean succeeded = false;

        @Override
        protected Void doInBackground(Void... params)
        {
          // Success means takeSnapshot returned a non-null result.
          succeeded = null != getRecordingManager().takeSnapshot();
          if (succeeded)
            IMAnalytics.TrackEvent(
              "Share-Record",
              ImmutableMap.of(
                  "Result", "Success",
                  "Type", "Picture"));
          else
            IMAnalytics.TrackEvent(
                "Share-Record",
                ImmutableMap.of(
                    "Result", "Fail",
                    "Type", "Picture"));

          return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
          if (succeeded)
            startShareActivity();
          else
          {
            new AlertDialog.Builder(CaptureActivity.this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getString(R.string.alert_error_title))
                .setMessage(getString(R.string.capture_picture_fail_message))
                .setPositiveButton(getString(R.string.alert_ok), null)
                .show();
            // After the error the screen returns to Selection so the user can try again.
            presentSelectionUIState();
          }
        }
      }).execute();
    }
  }

  public void onCancelButtonPressed(View v)
  {
    // In Selection, cancel leaves the screen; in Countdown or Capturing it stops the timers and
    // any recording, logs a cancelled capture, and returns to Selection.
    if (state == UIState.Selection)
    {
      IMAnalytics.TrackEvent("Share-Cancel");
      finishInternalActivity();
    }
    else
    {
      stopRecording();
      IMAnalytics.TrackEvent(
          "Share-Record",
          ImmutableMap.of(
              "Result", "Canceled",
              "Type", getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Snapshot ? "Picture" : "Movie"
              ));

      presentSelectionUIState();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (!LOrealParisAndroidApplication.getInstance().isInitialized())
    {
      finishInternalActivity();
      return;
    }

    setContentView(R.layout.activity_capture);
    setKeepScreenOn();
    setDisplayImage(LiveActivity.DisplayImage.FacePaintImage);

    captureChoiceBar = (LinearLayout) findViewById(R.id.captureChoiceBar);
    captureMovieBar = (RelativeLayout) findViewById(R.id.captureMovieBar);
    captureTimerTextView = (TextView) findViewById(R.id.captureTimerTextView);
    countDownTextView = (TextView) findViewById(R.id.countdownTextView);
    presentSelectionUIState();
  }

  public void onMovieButtonPressed(View v)
  {
    // Asks only while the permission is missing and has not been denied in this activity instance;
    // the answer arrives in onRequestPermissionsResult, which starts the movie either way.
    if (!PermissionUtils.permissionGranted(this, Manifest.permission.RECORD_AUDIO) && !audioPermissionDenied)
      PermissionUtils.requestPermission(this, Manifest.permission.RECORD_AUDIO, LOrealParisAndroidApplication.MICROPHONE_PERMISSION_REQUEST_CODE);
    else
      startCaptureMovie();
  }

  @Override
  protected void onPause()
  {
    // A countdown or recording still running is stopped and the UI reset before super.onPause lets
    // the base class decide whether to pause the camera.
    stopRecording();
    if (state != UIState.Selection)
      presentSelectionUIState();
    super.onPause();
  }

  public void onPictureButtonPressed(View v)
  {
    getRecordingManager().setRecordingMode(RecordingManager.RecordingMode.Snapshot);
    captureChoiceBar.setVisibility(View.GONE);
    startCountDown();
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    String permissions[],
    int[] grantResults)
  {
    if (LOrealParisAndroidApplication.MICROPHONE_PERMISSION_REQUEST_CODE == requestCode)
    {
      // A denial is remembered so later movie presses skip the request; the movie capture starts
      // whatever the answer.
      if (!PermissionUtils.permissionGranted(Manifest.permission.RECORD_AUDIO, permissions, grantResults))
        audioPermissionDenied = true;

      startCaptureMovie();
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  public void onStopButtonPressed(View v)
  {
    stopRecordingAndContinue();
  }

  private void presentCapturingUIState()
  {
    state = UIState.Capturing;
    captureChoiceBar.setVisibility(View.GONE);
    captureMovieBar.setVisibility(View.VISIBLE);
    countDownTextView.setVisibility(View.GONE);
  }

  private void presentCountdownUIState()
  {
    state = UIState.Countdown;
    captureChoiceBar.setVisibility(View.GONE);
    captureMovieBar.setVisibility(View.GONE);
    countDownTextView.setVisibility(View.VISIBLE);
  }

  private void presentSelectionUIState()
  {
    state = UIState.Selection;
    captureChoiceBar.setVisibility(View.VISIBLE);
    captureMovieBar.setVisibility(View.GONE);
    countDownTextView.setVisibility(View.GONE);
  }

  private void removeCallbacks()
  {
    if (countDownRunable != null)
      handler.removeCallbacks(countDownRunable);
    if (captureDurationCallback != null)
      handler.removeCallbacks(captureDurationCallback);
  }

  private void startCaptureMovie()
  {
    getRecordingManager().setRecordingMode(RecordingManager.RecordingMode.Video);
    captureChoiceBar.setVisibility(View.GONE);
    startCountDown();
  }

  protected void startCountDown()
  {
    // The same runnable is posted three times, at 1, 2 and 3 seconds, and each run lowers
    // countDown by one.
    countDown = 3;
    // A fresh handler for each countdown; removeCallbacks touches handler only when a runnable
    // exists, and both are created after it.
    handler = new Handler();
    countDownRunable = new Runnable()
    {
      @Override
      public void run()
      {
        --countDown;
        countDownCallback();
      }
    };
    for (int i = 1; i <= countDown; i++)
      handler.postDelayed(countDownRunable, i * 1000);

    countDownTextView.setText(String.valueOf(countDown));
    presentCountdownUIState();
  }

  private void startShareActivity()
  {
    // Both calls mark an internal transition, so the camera keeps running into the share screen.
    this.finishInternalActivity();
    this.startInternalActivity(new Intent(this, ShareActivity.class));
  }

  /**
   * Always cancels pending timers first. Returns true only when a recording was running and its
   * file exists after stopping, and false without an error dialog when nothing was recording.
   */
  protected boolean stopRecording()
  {
    boolean recordingStopped = false;
    removeCallbacks();

    if (getRecordingManager().isRecording())
    {
      getRecordingManager().stopRecording();
      File videoFile = new File(this.getRecordingManager().getCapturePath());

      // A missing output file counts as a failed recording.
      recordingStopped = videoFile.exists();

      if (!recordingStopped)
      {
        IMAnalytics.TrackEvent(
            "Share-Record",
            ImmutableMap.of(
                "Result", "Fail",
                "Type", "Movie"));
        new AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(getString(R.string.alert_error_title))
            .setMessage(getString(R.string.capture_video_fail_message))
            .setPositiveButton(getString(R.string.alert_ok), null)
            .show();
      }
    }

    return recordingStopped;
  }

  private void stopRecordingAndContinue()
  {
    boolean recordingStopped = stopRecording();
    if (recordingStopped)
    {
      IMAnalytics.TrackEvent(
        "Share-Record",
        ImmutableMap.of(
            "Result", "Success",
            "Type", "Movie",
            "Duration", String.valueOf((float)((System.currentTimeMillis() - captureStartTime)/1000))));

      startShareActivity();
    }
    else
      presentSelectionUIState();
  }
}
