package com.ellerix.makeupgeniusandroid.activities;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;

import java.util.Locale;

/**
 *  The MesVideoPlaybackActivity provides the UI for the playback of a captured video.
 *
**/
public class MesVideoPlaybackActivity extends CameraActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = MesVideoPlaybackActivity.class.getName();

    private VideoView shareVideoView;
    private ImageButton stopButton;
    private TextView playbackTimerTextView;
    private View movieBar;

    /**
     * This is in milliseconds and starts at 0. onPause saves it and onResume seeks back to it.
     */
    private int pausePosition;

    /**
     * True while the on-screen timer should keep polling the player.
     */
    private volatile boolean timerActive;

    @Override
    public void onCompletion(MediaPlayer mp) {
        IMAnalytics.TrackEvent("Replay-PlaybackFinished");
        // Both reaching the end and pressing stop close this activity.
        presentMovieBarStoppedState();
    }

    /*
    *  Activity Overrides
    */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LOrealParisAndroidApplication.getInstance().isInitialized()) {
            finishInternalActivity();
            return;
        }

        setContentView(R.layout.activity_mes_video_playback);
        movieBar = findViewById(R.id.mesVideoPlaybackMovieBar);
        playbackTimerTextView = (TextView)findViewById(R.id.mesVideoPlaybackTimerTextView);
        shareVideoView = (VideoView)findViewById(R.id.mesVideoPlaybackVideoView);
        stopButton = (ImageButton)findViewById(R.id.mesVideoPlaybackStopButton);

        shareVideoView.setOnCompletionListener(this);
        shareVideoView.setOnPreparedListener(this);
        shareVideoView.setVideoPath(getRecordingManager().getCapturePath());

        presentVideoShareUIState();
    }

    @Override
    protected void onResume() {
        // resume playback from the position saved in onPause
        super.onResume();
        try {
            // The view is null when onCreate returned early because the application was not
            // initialized.
            if(shareVideoView != null) {
                shareVideoView.seekTo(pausePosition);
                shareVideoView.start();
                presentMovieBarPlayingState();
            }
        } catch(Exception e) {
            // Player errors on resume or pause are only logged, so the lifecycle call still
            // completes.
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onPause() {
        // remember the playback position and pause
        super.onPause();
        timerActive = false;
        try {
            if(shareVideoView != null) {
                pausePosition = shareVideoView.getCurrentPosition();
                shareVideoView.pause();
            }
        } catch(Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * -------------------------------------------------------------------------
     * @brief Buttons
     * -------------------------------------------------------------------------
     */

    @Override
    public void onPrepared(MediaPlayer mp) {
        // rewind the player to the first frame when preparing to play
        shareVideoView.seekTo(0);
        // The timer task starts before playback begins. Its first readings are taken at position
        // 0.
        presentMovieBarPlayingState();
        shareVideoView.start();
    }

    public void onStopButtonPressed(View v) {
        IMAnalytics.TrackEvent("Replay-TouchStop");

        shareVideoView.pause();
        presentMovieBarStoppedState();
    }

    /**
     * -------------------------------------------------------------------------
     * @brief Playback State
     * -------------------------------------------------------------------------
     */

    /**
     * @brief Just show the stop button and the timer as we play.
     */
    public void presentMovieBarPlayingState() {
        stopButton.setVisibility(View.VISIBLE);
        playbackTimerTextView.setVisibility(View.VISIBLE);

        timerActive = true;
        AsyncTask<Void, Integer, Void> bgUpdate=new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Whole seconds, truncated. A duration of 12,700 ms gives 12.
                int totalSeconds = shareVideoView.getDuration()/1000;
                int progressSeconds;

                // This polls with no delay until the position reaches the total, or until the
                // screen pauses or stops. It always publishes at least once.
                do {
                    progressSeconds = shareVideoView.getCurrentPosition()/1000;
                    publishProgress(progressSeconds, totalSeconds);
                } while(progressSeconds < totalSeconds && timerActive);

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // The minute field is always 0, and elapsed seconds are taken mod 60. For example,
                // 12 s of a 30 s clip shows "0:12 / 0:30".
                String timeLeft = String.format(Locale.US, "0:%02d / 0:%02d", values[0] % 60, values[1]);
                playbackTimerTextView.setText(timeLeft);
            }
        };

        bgUpdate.execute();
    }

    /**
     * -------------------------------------------------------------------------
     * @brief State
     * -------------------------------------------------------------------------
     */

    /**
     * @brief Just show the movie bar and the movie Preview.
     */
    public void presentVideoShareUIState() {
        //
        // Set the UI
        //
        movieBar.setVisibility(View.VISIBLE);
        shareVideoView.setVisibility(View.VISIBLE);
        //
        // Seek to the first frame, so we present a Preview screen.
        //
        shareVideoView.seekTo(0);
    }

    /**
     * @brief Playback stopped: close this activity.
     */
    public void presentMovieBarStoppedState() {
        timerActive = false;
        finishInternalActivity();
    }
}
