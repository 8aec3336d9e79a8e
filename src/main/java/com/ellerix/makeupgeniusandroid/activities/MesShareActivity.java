package com.ellerix.makeupgeniusandroid.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.RecordingManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *  The MesShareActivity provides the UI for the preview of a captured Video or Image.
 *
 *  The preview (image or video) is shown in the center, with buttons for:
 *
 *  Delete
 *  Send - action for the Messenger App share target
 *  Play, no button visible in image mode
 *  Save - saves the image or video to the gallery
 *
 *  User will need to dismiss the Activity by clicking the Messenger Button within the Messenger Button UI
**/
public class MesShareActivity extends CameraActivity implements MediaPlayer.OnPreparedListener {
    private static final String TAG = "MesShareActivity";

    private VideoView shareVideoView;
    private ImageView shareImageView;

    private static final String mediaSubFolder = "MakeupGeniusMessenger";

    /**
     * -------------------------------------------------------------------------
     * @brief Activity life cycle methods
     * -------------------------------------------------------------------------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the application is not initialized, close before inflating the layout. The return
        // keeps the rest of onCreate from touching views that were never looked up.
        if (!LOrealParisAndroidApplication.getInstance().isInitialized()) {
            finishInternalActivity();
            return;
        }

        setContentView(R.layout.activity_mes_share);
        ImageButton videoPlaybackButton = (ImageButton) findViewById(R.id.mesShareVideoPlaybackButton);
        shareImageView = (ImageView) findViewById(R.id.mesShareImageView);
        shareVideoView = (VideoView) findViewById(R.id.mesShareVideoView);

        //
        // Set up Our Button ClickListener. This is Applicable regardless of the content type
        //
        View shareSendButton = findViewById(R.id.messenger_send_button);
        // The send button applies in both image and video mode. It reports RESULT_OK to the caller
        // and closes this activity.
        shareSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onMessengerButtonClick(v);
            }
        });
        //
        // What are we supposed to show (image or video)? Depends on the recording mode
        //
        if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
            // The listener is registered before the path is set, so onPrepared can rewind the
            // player once the video is ready.
            shareVideoView.setOnPreparedListener(this);
            shareVideoView.setVideoPath(getRecordingManager().getCapturePath());
            presentVideoShareUIState();
        } else {
            // Image mode shows the last snapshot bitmap. The playback button is set to GONE so it
            // takes no layout space.
            shareImageView.setImageBitmap(getRecordingManager().getLastSnapshot());
            videoPlaybackButton.setVisibility(View.GONE);
            presentImageShareUIState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics start and stop are paired with resume and pause, so each visible period is one
        // session.
        IMAnalytics.OnStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        IMAnalytics.OnStop();
    }

    /**
     * -------------------------------------------------------------------------
     * @brief common methods
     * -------------------------------------------------------------------------
     */

    @Override
    public void onPrepared(MediaPlayer mp) {
        // rewind the player to the first frame when preparing to play
        shareVideoView.seekTo(0);
    }

    public void onCancelButtonClick(View v) {
        Log.i(TAG, "onCancelButtonClick");

        IMAnalytics.TrackEvent("Share-Delete");

        //
        // Send a RESULT_CANCELED result back to the calling activity
        //
        setResult(RESULT_CANCELED);
        // The result is set before finishing so the calling activity receives it.
        finishInternalActivity();
    }

    public void onMessengerButtonClick(View v) {
        Log.i(TAG, "onMessengerButtonClick");

        //
        // Send a RESULT_OK result back to the calling activity
        //
        setResult(RESULT_OK);
        finishInternalActivity();
    }

    public void onVideoPlaybackButtonClick(View v) {
        Log.i(TAG, "onVideoPlaybackButtonClick");

        IMAnalytics.TrackEvent("Share-Play");
        // play the captured video in the MesVideoPlaybackActivity
        Intent intent = new Intent(this, MesVideoPlaybackActivity.class);
        startInternalActivity(intent);
    }

    public void onSaveButtonClick(View v) {
        Log.i(TAG, "onSaveButtonClick");

        //
        // Save the media to the gallery. We don't enable/disable the button after a successful save, rather save again and pop a message to the user.
        //
        AsyncTask<Void, Void, Void> bgTask=new AsyncTask<Void, Void, Void>() {
            // This is written in doInBackground and read in onPostExecute on the UI thread.
            // AsyncTask runs onPostExecute only after doInBackground returns.
            boolean succeed;

            @Override
            protected Void doInBackground(Void... params) {
                succeed = saveMediaToGallery();
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Every tap saves again. A fresh timestamped file is requested each time, and each
                // save gets its own toast.
                CustomToast.show(MesShareActivity.this, succeed? getResources().getString(R.string.mes_share_save_success) : getResources().getString(R.string.mes_share_save_fail));
                // The Type is read from the recording mode at post-execute time, not at the time
                // of the tap.
                IMAnalytics.TrackEvent("Share-Save", ImmutableMap.<String, Object>of("Type", (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) ? "Video" : "Photo", "Success", succeed));
                // The event key is share_vid or share_pic depending on mode, with the value
                // "FacebookMessenger". It goes to the engine returned by
                // getAppsFlyerAnalyticsEngine.
                IMAnalytics.TrackEvent(ImmutableMap.<String, Object>of(
                        (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) ? "share_vid" : "share_pic", "FacebookMessenger"), LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
            }
        };

        bgTask.execute();
    }

    public File getGalleryFilename() {
        //
        // Build a timestamped gallery file name; returns null if external storage is not writable.
        //
        String state = Environment.getExternalStorageState();

        boolean generateFilename = false;
        // Only MEDIA_MOUNTED allows writing. Read-only and every other state leave the result
        // null.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Read / Write
            generateFilename = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Unable to write
            generateFilename = false;
        } else {
            // Unable to Read or Write
            generateFilename = false;
        }

        File mediaFile = null;
        if (generateFilename) {
            // The timestamp has one-second resolution. Two saves within the same second produce
            // the same name, and Files.copy replaces the earlier file.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File mediaStorageDir;

            //
            // Get Our Directory for Our Captured Media
            //
            if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), mediaSubFolder);
            } else {
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), mediaSubFolder);
            }

            //
            // Create the Directory and/or File
            //
            if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
                // The extension is fixed by mode (.mp4 or .jpg), not taken from the captured file.
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            } else {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            }

            // mkdirs also creates missing parent folders. If the folder neither exists nor can be
            // created, the result is null.
            if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
                // directory exists or is successfully created
            } else {
                // Unable to create the directory, so the Media cannot be saved
                mediaFile = null;
            }
        }

        return mediaFile;
    }

    private boolean saveMediaToGallery() {
        //
        // Get the destination file in the gallery
        //
        File mediaFile = getGalleryFilename();

        //
        // Copy the captured media and let the media scanner pick it up
        //
        File capturedMedia = new File(getRecordingManager().getCapturePath());
        boolean ret = false;
        // If the capture file is missing, the result is false and nothing is written to the
        // gallery.
        if (capturedMedia.exists()) {
            try {
                Files.copy(capturedMedia, mediaFile);
                // The scan broadcast asks the media scanner to index the copy so gallery apps list
                // it.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(mediaFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);

                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * -------------------------------------------------------------------------
     * @brief State
     * -------------------------------------------------------------------------
     */

    /**
     * @brief Just show the image Preview.
     */
    public void presentImageShareUIState() {
        shareImageView.setVisibility(View.VISIBLE);
        shareVideoView.setVisibility(View.GONE);
    }

    /**
     * @brief Just show the movie Preview.
     */
    public void presentVideoShareUIState() {
        //
        // Set the UI
        //
        shareVideoView.setVisibility(View.VISIBLE);
        shareImageView.setVisibility(View.GONE);
        //
        // Seek to the first frame, so we present a Preview screen.
        //
        shareVideoView.seekTo(0);
    }
}
