/*
 * Runs the Messenger flavour of the app end to end under Robolectric: start-up through the splash
 * and calibration screens, the look shown on the main screen, snapshot and video capture, the
 * preview's save and send, and a reply launched from a Messenger thread. messengerFlavour sets a
 * system property before any test so the flavour is chosen when the app first reads it. start then
 * builds MesMainActivity and answers each screen it starts for a result by hand. Capture flows use
 * framesUntilNextScreen, which feeds camera frames and advances the main looper until the activity
 * starts its next screen, and save presses the preview's Save button and reads the toast it shows.
 * MessengerVersions is a content provider registered under Messenger's platform authority that
 * reports one protocol version, so the send button finds Messenger installed.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.TestDevice;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.facebook.messenger.MessengerUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Messenger flavour: start-up without a country picker, the initial look, snapshot and video, preview, gallery and the send to Messenger. */
@RunWith(RobolectricTestRunner.class)
public class MesMainActivityTest {

    /**
     * Set in start before each test: the shared Application and the main screen built from a
     * launch with no extras.
     */
    private LOrealParisAndroidApplication app;
    private MesMainActivity main;

    /** The flavour is read once, when the constants are first used: before the Application starts. */
    @BeforeClass
    public static void messengerFlavour() {
        // A system property set in @BeforeClass stays set for the rest of the JVM; nothing in this
        // class clears it.
        System.setProperty("app.flavor", "MakeupGeniusForMessenger");
    }

    /** The device's Messenger as its SDK finds it: the package and its protocol-version provider. */
    public static class MessengerVersions extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its uri or selection, returns a single-row cursor whose one
            // column, version, holds PROTOCOL_VERSION_20150314.
            MatrixCursor cursor = new MatrixCursor(new String[] {"version"});
            cursor.addRow(new Object[] {MessengerUtils.PROTOCOL_VERSION_20150314});
            return cursor;
        }
        /**
         * The type and write methods do nothing and return null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void start() throws Exception {
        TestDevice.prepare();
        // Storage is reported mounted so the save can write; saveFailsWithoutWritableStorage
        // changes it to read-only afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = LOrealParisAndroidApplication.getInstance();
        main = Robolectric.buildActivity(MesMainActivity.class).setup().get();
        // A plain launch must first start MesSplashActivity for a result, with no country picker
        // before it.
        ShadowActivity.IntentForResult splashRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MesSplashActivity.class.getName(), splashRequest.intent.getComponent().getClassName());
        MesSplashActivity splash = Robolectric.buildActivity(MesSplashActivity.class, splashRequest.intent).setup().get();
        ShadowActivity.IntentForResult calibration = null;
        // Polls at most 300 times with 100 ms sleeps, about 30 s of real time, idling the main
        // looper each round; if the splash never asks for calibration, calibration stays null and
        // the assertion after the loop throws NullPointerException.
        for (int i = 0; i < 300 && calibration == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            calibration = shadowOf(splash).getNextStartedActivityForResult();
        }
        assertEquals(CalibrationActivity.class.getName(), calibration.intent.getComponent().getClassName());
        // Answering calibration with RESULT_OK must finish the splash, and the main screen then
        // receives the splash's OK the same way.
        shadowOf(splash).receiveResult(calibration.intent, Activity.RESULT_OK, null);
        assertTrue(splash.isFinishing());
        shadowOf(main).receiveResult(splashRequest.intent, Activity.RESULT_OK, null);
        // the live screen's own calibration request on resume is not what these tests follow
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue;
        }
    }

    private LookModel currentLook() {
        return app.getLooksManager().getCurrentLook().getInnerLook();
    }

    /** Sends a camera frame every pauseMillis while the main looper's clock runs, until the screen starts another, at most 200 frames. */
    private Intent framesUntilNextScreen(Activity activity, long pauseMillis) throws Exception {
        Camera camera = app.getCameraManager().getCurrentCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Each round sends one zero-filled frame of the preview size, sleeps pauseMillis of real
        // time, then advances the looper clock 100 ms; at 100 ms pauses, 200 rounds give up to 20
        // s of frames.
        for (int i = 0; i < 200; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            Thread.sleep(pauseMillis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only the first screen started is returned, and it is taken off the shadow's queue.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("timed out");
    }

    private static View withText(View view, String text) {
        // Only a Button whose text equals the given text matches; the search is depth-first and
        // returns the first match or null, so a missing button makes the caller throw
        // NullPointerException.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        // The instanceof test in the loop condition stops at leaf views before any cast is made.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the capture button and returns the preview screen it starts once a camera frame came. */
    private Intent snapshotPreview() throws Exception {
        main.findViewById(R.id.mesMainCaptureButton).performClick();
        // Frames every 50 ms give the snapshot an image before the preview screen is expected to
        // start.
        Intent preview = framesUntilNextScreen(main, 50);
        assertEquals(MesShareActivity.class.getName(), preview.getComponent().getClassName());
        return preview;
    }

    /** Presses Save and returns the message it shows when the save is done. */
    private String save(MesShareActivity share) throws Exception {
        // Clearing earlier toasts lets the loop below wait for the one this save shows.
        ShadowToast.reset();
        withText(share.getWindow().getDecorView(), "Save").performClick();
        // At most 100 rounds of 20 ms, about 2 s, idling the main looper until a toast appears.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void startUpTakesUSWithoutPickerAndAppliesALook() {
        assertEquals("US", app.getCountryCode());
        assertTrue(app.isInitialized());
        assertTrue(app.getDataModelManager().getLooks().contains(currentLook()));
        // The main screen shows the current look's name upper-cased.
        assertEquals(app.getLooksManager().getCurrentLook().getName().toUpperCase(), ((TextView) main.findViewById(R.id.mesMainLookName)).getText().toString());
    }

    @Test
    public void snapshotIsPreviewedSavedAndSentToMessenger() throws Exception {
        Intent preview = snapshotPreview();
        MesShareActivity share = Robolectric.buildActivity(MesShareActivity.class, preview).setup().get();
        assertEquals(View.VISIBLE, share.findViewById(R.id.mesShareImageView).getVisibility());

        assertEquals(app.getString(R.string.mes_share_save_success), save(share));
        // The first broadcast is expected to carry the saved file's uri.
        Uri saved = shadowOf(app).getBroadcastIntents().get(0).getData();
        assertTrue(saved.getPath().startsWith(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MakeupGeniusMessenger").getPath()));
        // The saved file must have the same length as the capture file, showing the capture was
        // copied whole.
        assertEquals(new File(app.getRecordingManager().getCapturePath()).length(), new File(saved.getPath()).length());

        // Messenger is made to look installed: a package under its name, and next a provider at
        // its platform authority that answers version queries.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = MessengerUtils.PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(messenger);
        Robolectric.setupContentProvider(MessengerVersions.class, "com.facebook.orca.provider.MessengerPlatformProvider");
        share.findViewById(R.id.messenger_send_button).performClick();
        assertTrue(share.isFinishing());
        // The share screen's result code is passed to the main screen by hand, which is then
        // expected to start the ACTION_SEND to Messenger.
        shadowOf(main).receiveResult(preview, shadowOf(share).getResultCode(), null);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(MessengerUtils.PACKAGE_NAME, send.getPackage());
        assertEquals("image/*", send.getType());
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith(".jpg"));
        // The SDK adds the look's metadata only with a Facebook application id, which the manifest does not name
        assertFalse(send.hasExtra(MessengerUtils.EXTRA_METADATA));
    }

    @Test
    public void saveFailsWithoutWritableStorage() throws Exception {
        // Read-only external storage must make save report failure and send no broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        MesShareActivity share = Robolectric.buildActivity(MesShareActivity.class, snapshotPreview()).setup().get();
        assertEquals(app.getString(R.string.mes_share_save_fail), save(share));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void replyFromAMessengerThreadAppliesItsLookAndReturnsTheCapture() throws Exception {
        // a look other than the one shown now, which a launch without a thread would keep
        LookModel named = app.getDataModelManager().getLooks().get(0);
        // Looks 0 and 1 are taken to be different, so the catalogue needs at least two looks for
        // this check.
        if (named.equals(currentLook())) {
            named = app.getDataModelManager().getLooks().get(1);
        }
        Bundle extras = new Bundle();
        extras.putString(MessengerUtils.EXTRA_THREAD_TOKEN_KEY, "thread-1");
        // The metadata is JSON with Version 1 and the chosen LookId; the reply must apply that
        // look and hand the same string back unchanged.
        extras.putString(MessengerUtils.EXTRA_METADATA, "{\"Version\":1,\"LookId\":\"" + named.identifier + "\"}");
        extras.putBoolean(MessengerUtils.EXTRA_IS_REPLY, true);
        Bundle appLink = new Bundle();
        appLink.putBundle("extras", extras);
        // The extras bundle is nested under al_applink_data, and the thread category marks the
        // launch as coming from a Messenger thread.
        Intent pick = new Intent(Intent.ACTION_PICK).addCategory(MessengerUtils.ORCA_THREAD_CATEGORY_20150314).putExtra("al_applink_data", appLink);
        MesMainActivity reply = Robolectric.buildActivity(MesMainActivity.class, pick).setup().get();
        assertEquals(named, currentLook());
        assertEquals(View.VISIBLE, reply.findViewById(R.id.mesMainFriendShare).getVisibility());

        reply.findViewById(R.id.mesMainCaptureButton).performClick();
        Intent preview = framesUntilNextScreen(reply, 50);
        // In reply mode an OK from the preview must finish the main screen with a result that
        // carries the thread token, the metadata and the image type.
        shadowOf(reply).receiveResult(preview, Activity.RESULT_OK, null);
        assertTrue(reply.isFinishing());
        Intent result = shadowOf(reply).getResultIntent();
        assertEquals("thread-1", result.getStringExtra(MessengerUtils.EXTRA_THREAD_TOKEN_KEY));
        assertEquals("{\"Version\":1,\"LookId\":\"" + named.identifier + "\"}", result.getStringExtra(MessengerUtils.EXTRA_METADATA));
        assertEquals("image/*", result.getType());
    }

    @Test
    public void longPressRecordsAVideoOfAtMost15Seconds() throws Exception {
        // Real time is measured from before the long press, since the 15 s limit is checked
        // against the wall clock below.
        long start = System.currentTimeMillis();
        // The long press starts recording and nothing here releases it, so only the time limit can
        // stop the recording.
        main.findViewById(R.id.mesMainCaptureButton).performLongClick();
        assertTrue(app.getRecordingManager().isRecording());
        TextView timer = (TextView) main.findViewById(R.id.mesMainRecordingTimer);
        // The timer shows elapsed time and the limit as m:ss, starting at 0:00 of 0:15.
        assertEquals("0:00 / 0:15", timer.getText().toString());

        // the finger stays down: the 15 s limit stops the recording and opens the preview
        Intent preview = framesUntilNextScreen(main, 100);
        // At least 15000 ms of real time must have passed; 200 rounds with 100 ms sleeps allow up
        // to 20 s, enough to reach the limit.
        assertTrue(System.currentTimeMillis() - start >= 15000);
        assertFalse(app.getRecordingManager().isRecording());
        assertEquals(MesShareActivity.class.getName(), preview.getComponent().getClassName());
        File video = new File(app.getRecordingManager().getCapturePath());
        // The capture path must name video.mp4, and the file must not be empty.
        assertTrue(video.getName().equals("video.mp4") && video.length() > 0);

        MesShareActivity share = Robolectric.buildActivity(MesShareActivity.class, preview).setup().get();
        // A video preview must show both the video view and its playback button, and pressing the
        // button starts MesVideoPlaybackActivity.
        assertEquals(View.VISIBLE, share.findViewById(R.id.mesShareVideoView).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.mesShareVideoPlaybackButton).getVisibility());
        share.findViewById(R.id.mesShareVideoPlaybackButton).performClick();
        assertEquals(MesVideoPlaybackActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }
}
