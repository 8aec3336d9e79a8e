/*
 * Shows the last capture, either a still image or a recorded video depending on the recording
 * manager's mode. The user can replay a video with a running m:ss timer, or share the capture.
 * Sharing copies the capture to a timestamped file in external cache and sends it through the
 * system chooser with the country app data's share text. The present methods switch visibility
 * between the image, stopped-video and playing-video layouts. The playing layout starts a
 * Handler-driven count-up, which the stopped layout cancels, and onPause stops video playback.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.RecordingManager;
import com.ellerix.makeupgeniusandroid.datamodels.CountryAppDataModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ShareActivity extends CameraActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private Handler handler;
    private Runnable playbackCountUpCallback;

    private View movieBar;
    private TextView playbackTimerTextView;
    private ImageButton replayButton;
    private ImageButton shareButton;
    private ImageView shareImageView;
    private VideoView shareVideoView;
    private Button stopButton;

    /**
     * Builds the name from the capture type and the current second in the pattern yyyyMMdd_HHmmss,
     * with Locale.US so the digits stay ASCII. Two shares in the same second produce the same
     * path, which onShareButtonPressed deletes before copying.
     */
    private File getExternalCacheFilename() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file;
        if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
            file = new File(getExternalCacheDir(), "VID_" + timeStamp + ".mp4");
        } else {
            file = new File(getExternalCacheDir(), "IMG_" + timeStamp + ".jpg");
        }
        return file;
    }

    /**
     * While a video plays, the first press only stops it and resets the bar; otherwise the
     * activity closes.
     */
    public void onCancelButtonPressed(View v) {
        if (shareVideoView.isPlaying()) {
            shareVideoView.pause();
            presentVideoShareUIState();
        } else {
            finishInternalActivity();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        presentMovieBarStoppedState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LOrealParisAndroidApplication.getInstance().isInitialized()){
            finishInternalActivity();
            return;
        }

        setContentView(R.layout.activity_share);
        setupActionBar(R.layout.layout_share_action_bar);

        handler = new Handler();
        movieBar = findViewById(R.id.movieBar);
        playbackTimerTextView = (TextView) findViewById(R.id.playbackTimerTextView);
        replayButton = (ImageButton) findViewById(R.id.replayButton);

        shareButton = (ImageButton) findViewById(R.id.shareButton);

        shareImageView = (ImageView) findViewById(R.id.shareImageView);
        shareVideoView = (VideoView) findViewById(R.id.shareVideoView);
        stopButton = (Button) findViewById(R.id.stopButton);

        // Video mode registers this activity as completion and prepared listener, so the end of
        // playback returns the bar to its stopped layout; image mode shows the last snapshot and
        // hides replay.
        if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
            shareVideoView.setOnCompletionListener(this);
            shareVideoView.setOnPreparedListener(this);
            shareVideoView.setVideoPath(getRecordingManager().getCapturePath());
            presentVideoShareUIState();
        } else {
            shareImageView.setImageBitmap(getRecordingManager().getLastSnapshot());
            replayButton.setVisibility(View.GONE);
            presentImageShareUIState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
            // The view argument is unused, so null is passed to stop playback when the activity
            // leaves the foreground.
            onStopButtonPressed(null);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Rewinds to the start once the video is ready.
        shareVideoView.seekTo(0);
    }

    public void onReplayButtonPressed(View v) {
        presentMovieBarPlayingState();
        shareVideoView.start();
    }

    public void onShareButtonPressed(View v) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.setType(getRecordingManager().getMediaMimeType());

        // Copy the captured media to external cache storage so that it can be shared.

        File tmpFile = getExternalCacheFilename();

        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        File capturedMedia = new File(getRecordingManager().getCapturePath());
        boolean exists = capturedMedia.exists();

        try {
            // If the capture file is missing, nothing is shared and no message is shown.
            if (exists) {
                Files.copy(capturedMedia, tmpFile);
                // The URI points at the cache copy, not at the original capture path.
                Uri uri = Uri.fromFile(tmpFile);

                CountryAppDataModel countryAppDataModel = LOrealParisAndroidApplication.getInstance().getDataModelManager().getCountryAppData();
                shareIntent.putExtra(Intent.EXTRA_TITLE, countryAppDataModel.shareMessage);
                shareIntent.putExtra(Intent.EXTRA_TEXT, countryAppDataModel.shareMessage);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, countryAppDataModel.shareSubject);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));

                // AppsFlyer tracking.
                Map<String, Object> data = ImmutableMap.of((getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) ? "share_vid" : "share_pic", "AndroidShare");
                // The event key records whether a video or a picture was shared.
                IMAnalytics.TrackEvent(data, LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
            }
        } catch (Exception e) {
            // A failed copy or share is logged and reported to the user; the chooser is not shown.
            e.printStackTrace();
            CustomToast.show(this, R.string.share_fail_message);
        }
    }

    public void onStopButtonPressed(View v) {
        // Pauses rather than stops, so replay starts again from the rewind done by
        // presentVideoShareUIState.
        shareVideoView.pause();
        presentVideoShareUIState();
    }

    public void presentImageShareUIState() {
        shareImageView.setVisibility(View.VISIBLE);
        shareVideoView.setVisibility(View.GONE);
        movieBar.setVisibility(View.GONE);
    }

    /**
     * Share is hidden while playing and returns with replay in the stopped layout.
     */
    public void presentMovieBarPlayingState() {
        replayButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        playbackTimerTextView.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.GONE);
        startPlaybackCountUp();
    }

    public void presentMovieBarStoppedState() {
        replayButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        playbackTimerTextView.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
        stopPlaybackCountUp();
    }

    /**
     * Rewinds to the first frame and ends in the stopped layout, which also cancels any running
     * timer.
     */
    public void presentVideoShareUIState() {
        movieBar.setVisibility(View.VISIBLE);
        shareVideoView.setVisibility(View.VISIBLE);
        shareImageView.setVisibility(View.GONE);
        shareVideoView.seekTo(0);
        presentMovieBarStoppedState();
    }

    private void startPlaybackCountUp() {
        // Any earlier timer is cancelled first, so only one runnable is posting at a time.
        stopPlaybackCountUp();

        playbackCountUpCallback = new Runnable() {
            // Seconds elapsed; each new runnable starts again from 0.
            int currentTime = 0;

            @Override
            public void run() {
                // Re-posts itself one second ahead before updating the text; stopPlaybackCountUp
                // removes the pending post.
                handler.postDelayed(playbackCountUpCallback, 1000);
                // For example, 75 seconds gives "1:15" and 5 seconds gives "0:05".
                String timeLeft = String.format(Locale.US, "%01d:%02d", currentTime / 60, currentTime % 60);
                playbackTimerTextView.setText(timeLeft);
                currentTime++;
            }
        };

        // Run once immediately so "0:00" appears without waiting a second.
        playbackCountUpCallback.run();
    }

    private void stopPlaybackCountUp() {
        if (playbackCountUpCallback != null) {
            handler.removeCallbacks(playbackCountUpCallback);
            // Cleared so a later stop does nothing and the next start builds a fresh counter.
            playbackCountUpCallback = null;
        }
    }
}
