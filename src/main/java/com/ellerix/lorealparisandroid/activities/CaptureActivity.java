/*
 * Capture screen with three UI states: Selection (picture or movie choice), a three-second
 * Countdown, and Capturing for movies. After the countdown a picture is taken on a background task
 * and a movie is recorded with an on-screen timer capped at 30 seconds; stop, timeout or cancel
 * end the recording. A successful capture finishes this screen and opens ShareActivity, and a
 * failure shows an error dialog and returns to Selection. One Handler, created per countdown, runs
 * both the countdown ticks and the movie timer, and removeCallbacks clears both.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.RecordingManager;

import java.io.File;
import java.util.Locale;

import ly.count.android.api.Countly;

public class CaptureActivity extends LiveActivity {

    protected static final String TAG = CaptureActivity.class.getName();

    private LinearLayout captureChoiceBar;
    private RelativeLayout captureMovieBar;
    private TextView captureTimerTextView;
    private TextView countDownTextView;

    /**
     * Set when movie recording starts; used both by the countdown timer and for the logged
     * duration.
     */
    private long captureStartTime;
    private Handler handler;
    private Runnable countDownRunable;
    private Runnable captureDurationCallback;

    enum UIState {Countdown, Capturing, Selection}

    protected int countDown;

    private UIState state;

    /**
     * Runs after each tick has decremented countDown: from 3 it shows 2 and 1, and at 0 it hides
     * the counter and starts the chosen capture.
     */
    private void countDownCallback() {
        if (this.countDown > 0) {
            countDownTextView.setText(String.valueOf(this.countDown));
        } else {
            countDownTextView.setVisibility(View.GONE);
            if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
                presentCapturingUIState();

                captureStartTime = System.currentTimeMillis();
                captureDurationCallback = new Runnable() {
                    @Override
                    public void run() {
                        // Example: 12 s elapsed gives 30 - 12 = 18 s left, shown as "0:18"; at 30
                        // s or more the recording stops.
                        long timeElapsedInSeconds = (System.currentTimeMillis() - captureStartTime) / 1000;
                        // stop recording after 30 seconds
                        final int MAX_TIME = 30;
                        long timeLeftInSeconds = MAX_TIME - timeElapsedInSeconds;
                        if (timeLeftInSeconds > 0) {
                            // Reposts itself every second until time runs out, so removing it from
                            // the handler stops the timer.
                            handler.postDelayed(captureDurationCallback, 1000);
                            // Minutes with at least one digit and seconds with two: 30 shows
                            // "0:30", 5 shows "0:05".
                            String timeLeft = String.format(Locale.US, "%01d:%02d", timeLeftInSeconds / 60, timeLeftInSeconds % 60);
                            captureTimerTextView.setText(timeLeft);
                        } else {
                            Log.d(TAG, "CaptureActivity record timeup");
                            captureMovieBar.setVisibility(View.INVISIBLE);
                            stopRecordingAndContinue();
                        }
                    }
                };
                // Runs once at once so "0:30" is shown and the first repost is queued before
                // recording begins.
                captureDurationCallback.run();
                getRecordingManager().startRecording();
            } else {
                // The snapshot is taken off the main thread; the result is acted on in
                // onPostExecute, which runs on the UI thread.
                new AsyncTask<Void, Void, Void>() {
                    boolean succeeded = false;
                    @Override
                    protected Void doInBackground(Void... params) {
                        // A snapshot counts as successful when takeSnapshot returns non-null.
                        succeeded = getRecordingManager().takeSnapshot() != null;
                        if (succeeded) {
                            Countly.sharedInstance().recordEvent("Share-Record", ImmutableMap.of("Result", "Success", "Type", "Picture"), 1);
                        }
                        else {
                            Countly.sharedInstance().recordEvent("Share-Record", ImmutableMap.of("Result", "Fail", "Type", "Picture"), 1);
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void v) {
                        if (succeeded) {
                            startShareActivity();
                        }
                        else {
                            new AlertDialog.Builder(CaptureActivity.this)
                                    .setIcon(R.drawable.ic_launcher)
                                    .setTitle(getString(R.string.alert_error_title))
                                    .setMessage(getString(R.string.capture_picture_fail_message))
                                    .setPositiveButton(getString(R.string.alert_ok), null)
                                    .show();
                            // After a failed picture the user is returned to the choice screen.
                            presentSelectionUIState();
                        }
                    }
                }.execute();

            }
        }
    }

    /**
     * In Selection this leaves the screen; during Countdown or Capturing it cancels pending ticks
     * and any recording, logs a cancel, and returns to Selection.
     */
    public void onCancelButtonPressed(View v) {
        if (state == UIState.Selection) {
            Countly.sharedInstance().recordEvent("Share-Cancel", 1);
            finishInternalActivity();
        }
        else {
            stopRecording();
            Countly.sharedInstance().recordEvent("Share-Record", ImmutableMap.of("Result", "Canceled", "Type", getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Snapshot ? "Picture" : "Movie"), 1);
            presentSelectionUIState();
        }        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //screen stays on while capturing

        setDisplayImage(LiveActivity.DisplayImage.FacePaintImage);

        captureChoiceBar = (LinearLayout) findViewById(R.id.captureChoiceBar);
        captureMovieBar = (RelativeLayout) findViewById(R.id.captureMovieBar);
        captureTimerTextView = (TextView) findViewById(R.id.captureTimerTextView);
        countDownTextView = (TextView) findViewById(R.id.countdownTextView);

        // The screen always opens on the picture/movie choice.
        presentSelectionUIState();
    }

    public void onMovieButtonPressed(View v) {
        getRecordingManager().setRecordingMode(RecordingManager.RecordingMode.Video);
        captureChoiceBar.setVisibility(View.GONE);
        startCountDown();
    }

    @Override
    protected void onPause() {
        // Removes pending countdown and timer callbacks and stops an active recording before the
        // activity pauses.
        stopRecording();

        // A countdown interrupted by leaving the app restarts from the selection screen.
        if (state == UIState.Countdown) {
            // if we are in countdown and then move to home should get back to selection screen
            presentSelectionUIState();
        }

        super.onPause();
    }

    public void onPictureButtonPressed(View v) {
        getRecordingManager().setRecordingMode(RecordingManager.RecordingMode.Snapshot);
        captureChoiceBar.setVisibility(View.GONE);
        startCountDown();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onStopButtonPressed(View v) {
        stopRecordingAndContinue();
    }

    private void presentCapturingUIState() {
        state = UIState.Capturing;
        captureChoiceBar.setVisibility(View.GONE);
        captureMovieBar.setVisibility(View.VISIBLE);
        countDownTextView.setVisibility(View.GONE);
    }

    private void presentCountdownUIState() {
        state = UIState.Countdown;
        captureChoiceBar.setVisibility(View.GONE);
        captureMovieBar.setVisibility(View.GONE);
        countDownTextView.setVisibility(View.VISIBLE);
    }

    private void presentSelectionUIState() {
        state = UIState.Selection;
        captureChoiceBar.setVisibility(View.VISIBLE);
        captureMovieBar.setVisibility(View.GONE);
        countDownTextView.setVisibility(View.GONE);
    }

    /**
     * Both runnables are created only after handler is set in startCountDown, so the null checks
     * also keep handler from being used while still null.
     */
    private void removeCallbacks() {
        if (countDownRunable != null)
            handler.removeCallbacks(countDownRunable);

        if (captureDurationCallback != null)
            handler.removeCallbacks(captureDurationCallback);
    }

    /**
     * Posts the same runnable at 1, 2 and 3 seconds instead of chaining, giving three ticks that
     * bring countDown from 3 to 0.
     */
    protected void startCountDown() {
        countDown = 3;
        handler = new Handler();
        countDownRunable = new Runnable() {
            public void run() {
                countDown--;
                countDownCallback();
            }
        };

        for (int i = 1; i <= countDown; i++) {
            handler.postDelayed(countDownRunable, i * 1000);
        }

        // Shows "3" immediately, before the first tick at one second.
        countDownTextView.setText(String.valueOf(countDown));
        presentCountdownUIState();
    }

    /**
     * Finishes this screen first so that going back from sharing does not return to the capture
     * screen.
     */
    private void startShareActivity() {
        finishInternalActivity();
        startInternalActivity(new Intent(this, ShareActivity.class));
    }

    /**
     * Returns true only when a recording was running and its capture file exists after stopping;
     * with no recording in progress (snapshot mode or countdown) it only clears callbacks and
     * returns false.
     */
    protected boolean stopRecording() {
        boolean succeeded = false;
        
        removeCallbacks();
        if (getRecordingManager().isRecording()) {
            getRecordingManager().stopRecording();
            // A missing file after stopping is treated as a failed movie and reported with a
            // dialog.
            if (new File(getRecordingManager().getCapturePath()).exists()) {
                succeeded = true;
            }
            else {
                Countly.sharedInstance().recordEvent("Share-Record", ImmutableMap.of("Result", "Fail", "Type", "Movie"), 1);
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(getString(R.string.alert_error_title))
                        .setMessage(getString(R.string.capture_video_fail_message))
                        .setPositiveButton(getString(R.string.alert_ok), null)
                        .show();
        
            }
        }

        return succeeded;
    }

    private void stopRecordingAndContinue() {
        if (stopRecording()) {
            // The division is done in integer milliseconds before widening, so 12345 ms is logged
            // as "12.0".
            float videoDuration = (System.currentTimeMillis() - captureStartTime) / 1000;
            Countly.sharedInstance().recordEvent("Share-Record", ImmutableMap.of("Result", "Success", "Type", "Movie", "Duration", String.valueOf(videoDuration)), 1);
            startShareActivity();
        }
        else {
            // On failure the error dialog, if any, was already shown by stopRecording.
            presentSelectionUIState();
        }
    }
}
