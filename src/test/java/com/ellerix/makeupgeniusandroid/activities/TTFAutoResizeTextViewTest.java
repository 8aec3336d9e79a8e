/*
 * Checks that TTFAutoResizeTextView shrinks its text to fit a fixed 200 x 60 px frame: one short
 * word keeps the 40 px size set on it, while three lines fall below it. A plain Application is
 * configured, so none of the app's start-up runs.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TTFAutoResizeTextViewTest {

    @Test
    public void longerTextInAViewOfFixedSizeIsMadeSmallerToFit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TTFAutoResizeTextView view = new TTFAutoResizeTextView(activity);
        // Pixels, so the assertions compare like with like, as getTextSize returns pixels.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setText("Red");
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new ViewGroup.LayoutParams(200, 60));
        activity.setContentView(root);
        // Idling runs layout, where the view fits its text to its size.
        ShadowLooper.idleMainLooper();
        assertEquals(40f, view.getTextSize(), 0.01f);

        // Three lines at 40 px cannot fit in 60 px of height, so the view has to shrink the text.
        view.setText("Red carpet\nevening\nlook");
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(view.getTextSize()), view.getTextSize() < 40f);
    }
}
