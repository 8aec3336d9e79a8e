/*
 * Calls AppStateAnalyzer's static start and stop hooks directly, using two built activities and a
 * main looper advanced in five-second steps. It checks that the listener sees exactly four calls
 * that alternate between foreground and background. Switching from one activity to the next must
 * produce no background call, and a return after a background must report awake with the same
 * launch number.
 */
package com.fenbenor.primo.appstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStateAnalyzerTest {

    @Test
    public void foregroundAndBackgroundAlternateAcrossActivityChanges() {
        final List<String> calls = new ArrayList<String>();
        // The listener records each call as text, so the test can compare whole calls as strings.
        AppStateAnalyzer.addAppStateListener(new AppStateListener() {
            @Override
            public void onApplicationDidEnterForeground(boolean awakeFromBackground, int launchNumber) {
                calls.add("foreground " + awakeFromBackground + " " + launchNumber);
            }

            @Override
            public void onApplicationDidEnterBackground() {
                calls.add("background");
            }
        });
        // Only built, not started: the lifecycle hooks below are the calls made by hand.
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();

        AppStateAnalyzer.onStartActivity(first);
        // moving from one screen to the next is no background
        AppStateAnalyzer.onStopActivity(first);
        AppStateAnalyzer.onStartActivity(second);
        // Time passes while the second activity is started, and the count of four asserted below
        // proves that no background call came from it.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        AppStateAnalyzer.onStopActivity(second);
        // Advancing time after the last stop lets the background call arrive before the next
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        AppStateAnalyzer.onStartActivity(first);
        AppStateAnalyzer.onStopActivity(first);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);

        // the process may have come to the foreground before (other tests), so the first call is not checked for "awake"
        assertEquals(4, calls.size());
        assertTrue(calls.get(0).startsWith("foreground"));
        assertEquals("background", calls.get(1));
        // The launch number is the last word of call 0; for example, "foreground false 1" gives
        // "1", so the return must read "foreground true 1".
        assertEquals("foreground true " + calls.get(0).substring(calls.get(0).lastIndexOf(' ') + 1), calls.get(2));
        assertEquals("background", calls.get(3));
    }
}
