/*
 * Places an overlay view and an AboutBanner in one layout, waits until the banner fills its text
 * with a line starting "URL: ", then taps the overlay ten times. The banner's text colour must
 * still be transparent before each tap and black after the tenth.
 */
package com.ellerix.lorealparisandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ellerix.lorealparisandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AboutBannerTest {

    @Test
    public void tenTapsOnTheOverlayRevealTheBanner() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View overlay = new View(activity);
        // The test relies on taps on the view with this id reaching the banner.
        overlay.setId(R.id.transparentOverlay);
        AboutBanner banner = new AboutBanner(activity);
        root.addView(overlay);
        root.addView(banner);
        activity.setContentView(root);

        // Called by hand because a view built in code is never inflated, so Android would not call
        // it.
        banner.onFinishInflate();
        // Up to 50 checks 100 ms apart, idling the main looper each time so posted work can fill
        // the text.
        for (int i = 0; i < 50 && banner.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(banner.getText().toString(), banner.getText().toString().startsWith("URL: "));

        for (int tap = 1; tap <= 10; tap++) {
            // Checked before each tap, so any of the first nine taps that turned the banner black
            // would fail here.
            assertEquals(Color.TRANSPARENT, banner.getCurrentTextColor());
            // A bare ACTION_DOWN at (0, 0), with down and event times both 0.
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        assertEquals(Color.BLACK, banner.getCurrentTextColor());
    }
}
