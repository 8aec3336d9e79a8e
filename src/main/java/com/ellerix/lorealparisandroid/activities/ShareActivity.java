/*
 * Shows the last capture from the recording manager, either as a video in a VideoView or as a
 * snapshot image, and shares it through the system chooser. The recording mode read in onCreate
 * decides which views appear. The video UI moves between a stopped state (replay and share shown)
 * and a playing state (stop button and a count-up timer). The timer is a Runnable that re-posts
 * itself every second on a Handler and is cancelled whenever playback stops or the activity is
 * destroyed. Sharing copies the capture into a timestamped file in the external cache directory
 * and attaches that file.
 */
package com.ellerix.lorealparisandroid.activities;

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

import com.appsflyer.AppsFlyerLib;
import com.google.common.io.Files;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.RecordingManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShareActivity extends CameraActivity
    implements MediaPlayer.OnCompletionListener,
               MediaPlayer.OnPreparedListener
{
    /**
     * Created in onCreate; runs the playback timer callback.
     */
    private Handler handler;
    private View movieBar;
    /**
     * The running timer callback, or null when no timer runs; stopPlaybackCountUp uses it to
     * remove the pending post.
     */
    private Runnable playbackCountUpCallback;
    private TextView playbackTimerTextView;
    private ImageButton replayButton;
    private ImageButton shareButton;
    private ImageView shareImageView;
    private VideoView shareVideoView;
    private Button stopButton;

    private File getExternalCacheFilename()
    {
        // The timestamp has one-second resolution, so two shares in the same second map to the
        // same file, which onShareButtonPressed deletes before copying.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file;

        // The extension follows the recording mode: VID_*.mp4 for video and IMG_*.jpg otherwise.
        if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video)
        {
            file = new File(getExternalCacheDir(),"VID_" + timeStamp + ".mp4");
        }
        else
        {
            file = new File(getExternalCacheDir(),"IMG_" + timeStamp + ".jpg");
        }

        return file;
    }

    public void onCancelButtonPressed(View view)
    {
        // While playing, cancel stops playback and returns to the stopped video UI; otherwise it
        // leaves the screen.
        if (shareVideoView.isPlaying())
        {
            shareVideoView.pause();
            presentVideoShareUIState();
        }
        else
        {
            finishInternalActivity();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // When playback ends, the replay and share buttons come back and the timer stops.
        presentMovieBarStoppedState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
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

        if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video)
        {
            // Listeners are registered before the path is set, so onPrepared receives the
            // preparation of this file.
            shareVideoView.setOnCompletionListener(this);
            shareVideoView.setOnPreparedListener(this);
            shareVideoView.setVideoPath(getRecordingManager().getCapturePath());
            presentVideoShareUIState();
        }
        else
        {
            // In image mode the snapshot is shown and replay hidden, since there is nothing to
            // play.
            shareImageView.setImageBitmap(getRecordingManager().getLastSnapshot());
            replayButton.setVisibility(View.GONE);
            presentImageShareUIState();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the timer before teardown so the handler holds no pending callback.
        stopPlaybackCountUp();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Seeks to the start once the media is prepared.
        shareVideoView.seekTo(0);
    }

    public void onReplayButtonPressed(View view)
    {
        // The UI switches before start so the timer begins at 0:00 together with playback.
        presentMovieBarPlayingState();
        shareVideoView.start();
    }

    public void onShareButtonPressed(View view)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType(getRecordingManager().getMediaMimeType());

        File tmpFile = getExternalCacheFilename();

        // Any file left with the same name is removed before the copy.
        if (tmpFile.exists())
        {
            tmpFile.delete();
        }

        File capturedMedia = new File(getRecordingManager().getCapturePath());
        boolean exists = capturedMedia.exists();

        try
        {
            // If the capture file is missing, nothing happens: no chooser and no toast.
            if (exists)
            {
                // The capture is copied to the cache file and the copy is shared.
                Files.copy(capturedMedia,tmpFile);

                Uri uri = Uri.fromFile(tmpFile);
                shareIntent.putExtra(Intent.EXTRA_TITLE,getString(R.string.share_share_subject));
                String shareBody = getString(R.string.share_share_body);
                // Fills the share body's format placeholder with the app URL.
                shareBody = String.format(shareBody, LOrealParisAndroidConstants.APP_URL);
                shareIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.share_share_subject));
                shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
                startActivity(Intent.createChooser(shareIntent,getString(R.string.share_chooser_title)));
                // Tracking event named share_vid or share_pic according to the mode.
                AppsFlyerLib.sendTrackingWithEvent(
                        this,
                        getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video ? "share_vid" : "share_pic",
                        "AndroidShare");
            }
        }
        catch (Exception e)
        {
            // Failures in copying or starting the chooser are logged and reported to the user. The
            // screen stays as it was.
            e.printStackTrace();
            CustomToast.show(this, R.string.share_fail_message);
        }
    }

    public void onStopButtonPressed(View view)
    {
        // Pauses rather than stops, then rewinds through presentVideoShareUIState.
        shareVideoView.pause();
        presentVideoShareUIState();
    }

    public void presentImageShareUIState()
    {
        shareImageView.setVisibility(View.VISIBLE);
        shareVideoView.setVisibility(View.GONE);
        movieBar.setVisibility(View.GONE);
    }

    public void presentMovieBarPlayingState()
    {
        replayButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        playbackTimerTextView.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.GONE);
        startPlaybackCountUp();
    }

    public void presentMovieBarStoppedState()
    {
        replayButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        playbackTimerTextView.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
        stopPlaybackCountUp();
    }

    public void presentVideoShareUIState()
    {
        movieBar.setVisibility(View.VISIBLE);
        shareVideoView.setVisibility(View.VISIBLE);
        shareImageView.setVisibility(View.GONE);
        // Rewinding here makes the next replay start from the beginning after stop or cancel.
        shareVideoView.seekTo(0);
        presentMovieBarStoppedState();
    }

    private void startPlaybackCountUp()
    {
        // Cancels any earlier timer so only one callback is ever posted.
        stopPlaybackCountUp();

        playbackCountUpCallback = new Runnable() {
            // Each new runnable has its own counter, so every playback counts from zero.
            int currentTime = 0;

            @Override
            public void run()
            {
                // Re-posts before updating the text; the field is read each time, so
                // removeCallbacks in stopPlaybackCountUp finds the pending post.
                handler.postDelayed(playbackCountUpCallback,1000);
                // Minutes unpadded, seconds two digits: currentTime 75 gives 75/60=1 and 75%60=15,
                // shown as "1:15".
                String timeLeft = String.format(Locale.US,"%01d:%02d",currentTime / 60,currentTime % 60);
                playbackTimerTextView.setText(timeLeft);
                currentTime++;
            }
        };

        // The first run happens at once, showing 0:00 without a one-second wait.
        playbackCountUpCallback.run();
    }

    private void stopPlaybackCountUp()
    {
        if (playbackCountUpCallback != null)
        {
            handler.removeCallbacks(playbackCountUpCallback);
            // Nulling the field makes a later stop a no-op.
            playbackCountUpCallback = null;
        }
    }
}
