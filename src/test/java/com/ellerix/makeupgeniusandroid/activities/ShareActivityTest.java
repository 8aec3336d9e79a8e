/*
 * Tests capture and sharing in a program started for the US. The @Before method builds the capture
 * screen and drains the screens it started. Each test presses a choice-bar button, then
 * framesUntilNextScreen feeds camera frames while the looper's clock advances. share() builds the
 * share screen the capture screen started, presses Share and checks the ACTION_SEND inside the
 * chooser against the capture file. A picture reaches the share screen by itself; a movie records
 * until the movie bar's stop button is pressed.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Capture (picture or movie after the 3-2-1 countdown) and the share screen's chooser, in a started program (country US). */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    private LOrealParisAndroidApplication app;
    private CaptureActivity capture;

    @Before
    public void start() throws Exception {
        app = DeepLinkingHandlerTest.startWithCountryUS();
        capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // the start's own screens (calibration) are not what these tests follow
        while (shadowOf(capture).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** The choice bar's buttons: cancel, picture, movie. */
    private View choice(int index) {
        return ((ViewGroup) capture.findViewById(R.id.captureChoiceBar)).getChildAt(index);
    }

    /** Sends camera frames while the main looper's clock runs, until the capture screen starts the next one, for at most 10 s. */
    private Intent framesUntilNextScreen(long minimumMillis) throws Exception {
        Camera camera = app.getCameraManager().getCurrentCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // With minimumMillis 0 there is no deadline, and only a started screen ends the loop. A
        // positive value also returns once that much wall-clock time has passed, with null if
        // nothing started.
        long end = System.currentTimeMillis() + minimumMillis;
        // 200 rounds of 50 ms sleep and 100 ms looper time bound the wait to about 10 s of wall
        // clock and 20 s of looper time before the AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            Thread.sleep(50);
            // The real sleep gives background work time to run, and idleFor advances the main
            // looper's clock so that timed steps on the main thread fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(capture).getNextStartedActivity();
            if (next != null || (minimumMillis > 0 && System.currentTimeMillis() > end)) {
                return next;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Opens the share screen that the capture screen started, presses Share and returns the ACTION_SEND inside the chooser. */
    private Intent share(Intent shareScreen) {
        assertEquals(ShareActivity.class.getName(), shareScreen.getComponent().getClassName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareScreen).setup().get();
        share.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text and subject that the share screen puts on the send intent for this US start.
        assertEquals("#makeup us", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My look", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File copy = new File(stream.getPath());
        assertTrue(copy.length() > 0);
        // The shared file must be non-empty and as long as the recording manager's capture file,
        // so a partial copy fails.
        assertEquals(new File(app.getRecordingManager().getCapturePath()).length(), copy.length());
        return send;
    }

    @Test
    public void pictureIsTakenAndShared() throws Exception {
        choice(1).performClick();
        // Zero means no deadline: wait until the share screen starts.
        Intent next = framesUntilNextScreen(0);
        assertTrue(app.getRecordingManager().getCapturePath().endsWith("/image.jpg"));

        Intent send = share(next);
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith(".jpg"));
    }

    @Test
    public void movieIsRecordedUntilStopAndShared() throws Exception {
        choice(2).performClick();
        // the countdown, then a little more than a second of frames and microphone
        assertEquals(null, framesUntilNextScreen(4500));
        assertTrue(app.getRecordingManager().isRecording());
        ((ViewGroup) capture.findViewById(R.id.captureMovieBar)).getChildAt(1).performClick();
        // Pressing stop starts the share screen at once, with no more frames or idling needed.
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(app.getRecordingManager().getCapturePath().endsWith("/video.mp4"));

        Intent send = share(next);
        assertEquals("video/mp4", send.getType());
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith(".mp4"));
    }
}
