/*
 * Checks the app's start-up crash reporting built on HockeyApp's library. The test confirms that
 * the default uncaught-exception handler is HockeyApp's and that its listener auto-uploads and
 * uses logcat as the description. It then saves an exception so it shows as a pending stack trace,
 * and checks that a second onCreate uploads it to a local CrashReportServer. The server is started
 * once for the whole class, and its URL is put in the hockeyapp.url system property.
 */
package com.ellerix.makeupgeniusandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ellerix.miscutilsandroid.LogCatCollector;
import com.ellerix.stubservers.CrashReportServer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    private static CrashReportServer server;

    @BeforeClass
    public static void startHockeyAppStandIn() throws Exception {
        // a stand-in of the test's own, read before the app starts
        server = new CrashReportServer("", "");
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("hockeyapp.url", server.getHockeyAppUrl());
    }

    @Test
    public void crashManagerIsRegisteredAtStartWithTheLogcatListener() throws Exception {
        // the Application registered HockeyApp's crash handler with its own listener
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(String.valueOf(handler), handler instanceof ExceptionHandler);
        // The listener sits in a private field of the handler, so it is read by reflection.
        Field field = ExceptionHandler.class.getDeclaredField("mCrashManagerListener");
        field.setAccessible(true);
        CrashManagerListener listener = (CrashManagerListener) field.get(handler);
        assertNotNull(listener);
        assertTrue(listener.shouldAutoUploadCrashes());

        // its description is the collected logcat, or none where logcat can't be run
        String logcat;
        try {
            // Logcat is collected directly here only to decide which description result to expect.
            // A RuntimeException counts as logcat not being available.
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
        // The saved crash is confirmed before the restart, so the upload awaited below can only
        // come from it.
        assertEquals(1, CrashManager.hasStackTraces(new WeakReference<Context>(context)));

        // the next start uploads it to hockeyapp.url
        ((LOrealParisAndroidApplication) context).onCreate();
        // Waits up to 10 seconds, running the main looper, for the first crash the server
        // received. The lambda gives null until one arrives.
        String crash = TestDevice.waitFor(10000, () -> server.getHockeyAppCrashes().isEmpty() ? null : server.getHockeyAppCrashes().get(0));
        assertTrue(crash, crash.contains("java.lang.IllegalStateException: boom"));
    }
}
