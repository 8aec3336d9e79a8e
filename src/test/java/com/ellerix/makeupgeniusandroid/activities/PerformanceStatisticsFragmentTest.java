/*
 * Checks that the try-on screen shows its statistics panel when the runtime environment property
 * is Development, and that the maximum frame rate reads 30.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The try-on screen's statistics panel, which only Development builds show. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceStatisticsFragmentTest {

    @BeforeClass
    public static void developmentBuild() {
        // Runs once before any test in the class and ahead of the app start. The property stays
        // set for the rest of the JVM.
        System.setProperty("runtime.environment", "Development");
    }

    @Test
    public void panelShowsTheCameraLimitsInFramesPerSecond() throws Exception {
        DeepLinkingHandlerTest.startWithCountryUS();
        TryItOnActivity tryItOn = Robolectric.buildActivity(TryItOnActivity.class).setup().get();
        assertEquals(View.VISIBLE, tryItOn.findViewById(R.id.performanceStatistics).getVisibility());
        assertEquals("30", ((TextView)tryItOn.findViewById(R.id.maxFpsTextView)).getText().toString());
    }
}
