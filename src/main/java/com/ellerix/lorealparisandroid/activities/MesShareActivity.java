/*
 * Shows the last capture for sharing: in video mode the captured file is loaded into a VideoView,
 * otherwise the last snapshot bitmap is shown and the playback button is hidden. The recording
 * manager from the base activity supplies both the mode and the capture path, and every choice
 * here branches on that mode. Cancel and send each end the screen with a result code for the
 * caller, and playback opens the replay screen. Save copies the captured file into the public
 * Movies or Pictures folder on a worker thread, then reports the outcome to the user and to the
 * Countly, Facebook and AppsFlyer analytics libraries.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Activity;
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

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.RecordingManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ly.count.android.api.Countly;

public class MesShareActivity extends CameraActivity implements MediaPlayer.OnPreparedListener
{
    // -----------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------
    private static final String TAG = "MesShareActivity";
    // -----------------------------------------------------------------
    // Members
    // -----------------------------------------------------------------
    private VideoView shareVideoView;
    private ImageView shareImageView;
    /**
     * Subfolder created under the shared Movies or Pictures directory so that saved media are
     * grouped together.
     */
    private static final String mediaSubFolder = "MakeupGeniusMessenger";
    // -----------------------------------------------------------------
    // Members
    // -----------------------------------------------------------------
    @SuppressWarnings("FieldCanBeLocal")
    private AppEventsLogger fbLogger;
    // -----------------------------------------------------------------
    // Events
    // -----------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mes_share);
        fbLogger = AppEventsLogger.newLogger(this, LOrealParisAndroidConstants.FACEBOOK_APP_ID);
        ImageButton videoPlaybackButton = (ImageButton)findViewById(R.id.mesShareVideoPlaybackButton);
        shareImageView = (ImageView)findViewById(R.id.mesShareImageView);
        shareVideoView = (VideoView)findViewById(R.id.mesShareVideoView);
        View shareSendButton = findViewById(R.id.messenger_send_button);
        shareSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMessengerButtonClick(v);
            }
        });
        // setup the share views
        if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video)
        {
            // The listener is set before the path so that onPrepared can seek to the first frame
            // once the player is ready.
            shareVideoView.setOnPreparedListener(this);
            shareVideoView.setVideoPath(getRecordingManager().getCapturePath());
            presentVideoShareUIState();
        }
        else
        {
            shareImageView.setImageBitmap(getRecordingManager().getLastSnapshot());
            // Playback only makes sense for video, so in photo mode the button is removed from the
            // layout.
            videoPlaybackButton.setVisibility(View.GONE);
            presentImageShareUIState();
        }
    }
    protected void onResume()
    {
        super.onResume();
        // activateApp in onResume and deactivateApp in onPause let the Facebook logger track when
        // this screen is in the foreground.
        AppEventsLogger.activateApp(this, LOrealParisAndroidConstants.FACEBOOK_APP_ID);
    }
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this, LOrealParisAndroidConstants.FACEBOOK_APP_ID);
    }
    public void onPrepared (MediaPlayer mp)
    {
        // Seeking to 0 without starting playback shows the first frame as a still preview.
        shareVideoView.seekTo(0);
    }
    public void onCancelButtonClick(View v)
    {
        Log.i(TAG, "onCancelButtonClick");
        Countly.sharedInstance().recordEvent("Share-Delete", 1);
	// RESULT_CANCELED tells the caller the capture was discarded, while the send button returns
	// RESULT_OK instead.
	setResult(Activity.RESULT_CANCELED);
        finishInternalActivity();
    }
    public void onMessengerButtonClick(View v)
    {
        Log.i(TAG, "onMessengerButtonClick");
	setResult(Activity.RESULT_OK);
        finishInternalActivity();
    }
    public void onVideoPlaybackButtonClick(View v)
    {
        Log.i(TAG, "onVideoPlaybackButtonClick");
        Countly.sharedInstance().recordEvent("Share-Play", 1);
        // The replay screen reads the same capture path from the recording manager, so the intent
        // carries no extras.
        startInternalActivity(new Intent(this, MesVideoPlaybackActivity.class));
    }
    public void onSaveButtonClick(View v)
    {
        Log.i(TAG, "onSaveButtonClick");
        // save to gallery
        AsyncTask<Void, Void, Void> bgTask = new AsyncTask<Void, Void, Void>() {
            // Written on the worker thread and read in onPostExecute; AsyncTask makes the
            // background result visible on the UI thread.
            boolean succeed = false;
            @Override
            protected Void doInBackground(Void... params) {
                succeed = saveMediaToGallery();
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                // Runs on the UI thread after the copy, and the toast and all three analytics
                // events report the same success flag and media type.
                CustomToast.show(MesShareActivity.this, succeed ? getResources().getString(R.string.mes_share_save_success) : getResources().getString(R.string.mes_share_save_fail));
                Countly.sharedInstance().recordEvent("Share-Save",
                        ImmutableMap.of(
                                "Type",
                                getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video ? "Video" : "Photo",
                                "Success",
                                succeed
                        ),
                        1);
                Bundle pFacebook = new Bundle();
                pFacebook.putString("Type",
                        getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video ? "Video" : "Photo");
                pFacebook.putString(
                        "Success", succeed ? "true" : "false");
                fbLogger.logEvent("Share-Save", pFacebook);
                // The AppsFlyer event name is share_vid in video mode and share_pic otherwise.
                AppsFlyerLib.sendTrackingWithEvent(
                        MesShareActivity.this,
                        getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video  ? "share_vid" : "share_pic",
                        "FacebookMessenger"
                );
            }
        };
        bgTask.execute((Void) null);
    }
    public File getGalleryFilename()
    {
        File mediaFile = null;
        // Only MEDIA_MOUNTED counts as writable, so read-only and every other state leave the
        // result null.
        String externalStorageState = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable;
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
            // We can only read the media
            mExternalStorageAvailable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }
        if (mExternalStorageAvailable)
        {
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaStorageDir;
        // Video mode yields Movies/<subfolder>/VID_<timestamp>.mp4, and photo mode yields
        // Pictures/<subfolder>/IMG_<timestamp>.jpg.
        if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video)
        {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), mediaSubFolder);
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        }
        else
        {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), mediaSubFolder);
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }
        if (!mediaStorageDir.exists())
        {
            // If the folder is missing and cannot be created, the name is dropped and null is
            // returned.
            if (!mediaStorageDir.mkdirs())
            {
                mediaFile = null;
            }
        }
        }
        return mediaFile;
    }
    private boolean saveMediaToGallery()
    {
        boolean ret = false;
        // This is null when storage is not writable or the folder could not be made.
        File mediaFile = getGalleryFilename();
        File capturedMedia = new File(getRecordingManager().getCapturePath());
        // If the capture file no longer exists, nothing is copied and false is returned.
        if (capturedMedia.exists())
        {
            // Any exception from the copy or the broadcast is caught, printed and reported as
            // failure by leaving ret false.
            try
            {
                Files.copy(capturedMedia, mediaFile);
                // The media scanner broadcast asks the system to index the new file so that it
                // shows up in gallery apps.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(mediaFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
                ret = true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return ret;
    }
    public void presentImageShareUIState()
    {
        shareImageView.setVisibility(View.VISIBLE);
        shareVideoView.setVisibility(View.GONE);
    }
    public void presentVideoShareUIState()
    {
        shareVideoView.setVisibility(View.VISIBLE);
        shareImageView.setVisibility(View.GONE);
        // Rewinding shows the first frame again each time the video view is brought forward.
        shareVideoView.seekTo(0);
    }
}
