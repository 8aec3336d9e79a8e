/*
 * Plays the captured video and closes itself when playback ends or the stop button is pressed.
 * Once the player is prepared it rewinds and starts, and each entry into the playing state starts
 * a background task that polls the position and shows elapsed and total seconds. The volatile
 * timerActive flag, shared with that task, is set on entering the playing state and cleared on
 * pause and stop, which ends the polling loop. onPause stores the position, and onResume seeks
 * back to it and plays again.
 */
package com.ellerix.lorealparisandroid.activities;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.ellerix.lorealparisandroid.R;

import java.util.Locale;

import ly.count.android.api.Countly;

public class MesVideoPlaybackActivity extends CameraActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
    // -----------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------
    private static final String TAG = MesVideoPlaybackActivity.class.getName();
    // -----------------------------------------------------------------
    // Members
    // -----------------------------------------------------------------
    private TextView playbackTimerTextView;
    private ImageButton stopButton;
    private VideoView shareVideoView;
    private View movieBar;

    /**
     * Position in milliseconds, saved in onPause and restored in onResume; it stays 0 until the
     * first pause.
     */
    private int pausePosition;

    /**
     * True while the on-screen timer should keep polling the player.
     */
    private volatile boolean timerActive;

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Countly.sharedInstance().recordEvent("Replay-PlaybackFinished", 1);
        // Reaching the end closes the screen through the stopped state.
        presentMovieBarStoppedState();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mes_video_playback);
        movieBar = findViewById(R.id.mesVideoPlaybackMovieBar);
        playbackTimerTextView = (TextView)findViewById(R.id.mesVideoPlaybackTimerTextView);
        shareVideoView = (VideoView)findViewById(R.id.mesVideoPlaybackVideoView);
        // setup the share views
        stopButton = (ImageButton)findViewById(R.id.mesVideoPlaybackStopButton);
        shareVideoView.setOnCompletionListener(this);
        shareVideoView.setOnPreparedListener(this);
        shareVideoView.setVideoPath(getRecordingManager().getCapturePath());
        presentVideoShareUIState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try
        {
            if (shareVideoView != null) {
                // Resuming from the saved position continues where onPause left off, and the
                // try/catch logs any player error instead of letting it escape.
                shareVideoView.seekTo(pausePosition);
                shareVideoView.start();
                presentMovieBarPlayingState();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before pausing so that the polling task stops at its next check.
        timerActive = false;
        try
        {
            if (shareVideoView != null) {
                pausePosition = shareVideoView.getCurrentPosition();
                shareVideoView.pause();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }
    public void onPrepared(MediaPlayer mp)
    {
        // A prepared video always starts from the beginning.
        shareVideoView.seekTo(0);
        presentMovieBarPlayingState();
        shareVideoView.start();
    }
    public void onStopButtonPressed(View v)
    {
        Countly.sharedInstance().recordEvent("Replay-TouchStop", 1);
        shareVideoView.pause();
        presentMovieBarStoppedState();
    }
    public void presentMovieBarPlayingState()
    {
        stopButton.setVisibility(View.VISIBLE);
        playbackTimerTextView.setVisibility(View.VISIBLE);
        // Each call launches its own polling task, so the flag is set first to keep the new loop
        // running.
        timerActive = true;
        new AsyncTask<Void, Integer, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // Both values are whole seconds, so for example 15500 ms gives 15.
                int duration = shareVideoView.getDuration() / 1000;
                int current = 0;
                // do-while guarantees at least one timer update. The loop ends once the position
                // in whole seconds reaches the duration, or when the screen pauses or stops.
                do
                {
                    current = shareVideoView.getCurrentPosition() / 1000;
                    publishProgress(current, duration);
                } while (current < duration && timerActive);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer ... values)
            {
                // For current 7 and duration 15, this shows 0:07 / 0:15.
                String timeLeft =  String.format(Locale.US, "0:%02d / 0:%02d",values[0] % 60, values[1]);
                playbackTimerTextView.setText(timeLeft);
            }
        }.execute();
    }
    public void presentVideoShareUIState()
    {
        movieBar.setVisibility(View.VISIBLE);
        shareVideoView.setVisibility(View.VISIBLE);
        shareVideoView.seekTo(0);
    }

    public void presentMovieBarStoppedState()
    {
        // Stopping ends the polling loop and then finishes the activity, returning to the screen
        // that started it.
        timerActive = false;
        finishInternalActivity();
    }
}
