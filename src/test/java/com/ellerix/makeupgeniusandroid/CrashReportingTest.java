package com.ellerix.makeupgeniusandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ellerix.miscutilsandroid.LogCatCollector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    @Test
    public void crashManagerIsRegisteredAtStartWithTheLogcatListener() throws Exception {
        // the Application registered HockeyApp's crash handler with its own listener
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(String.valueOf(handler), handler instanceof ExceptionHandler);
        Field field = ExceptionHandler.class.getDeclaredField("mCrashManagerListener");
        field.setAccessible(true);
        CrashManagerListener listener = (CrashManagerListener) field.get(handler);
        assertNotNull(listener);
        assertTrue(listener.shouldAutoUploadCrashes());

        // its description is the collected logcat, or none where logcat can't be run
        String logcat;
        try {
            logcat = LogCatCollector.collectLogCat(null);
        } catch (RuntimeException e) {
            logcat = null;
        }
        String description = listener.getDescription();
        if (logcat == null) {
            assertNull(description);
        } else {
            assertNotNull(description);
        }

        // a crash saved through the handler's path is found by CrashManager for upload
        Context context = RuntimeEnvironment.getApplication();
        ExceptionHandler.saveException(new IllegalStateException("boom"), Thread.currentThread(), listener);
        assertEquals(1, CrashManager.hasStackTraces(new WeakReference<Context>(context)));
    }
}
