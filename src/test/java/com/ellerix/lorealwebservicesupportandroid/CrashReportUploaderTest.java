/*
 * Sends one crash report through CrashReportUploader to a local CrashReportServer and checks three
 * results. The server holds the stack trace, the uploader has recorded exactly one report id, and
 * its crash-report folder is empty afterwards. The server is started on loopback before each test
 * and stopped after it. The uploader gets its base URL from that server and the same key id the
 * server was given.
 */
package com.ellerix.lorealwebservicesupportandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ellerix.stubservers.CrashReportServer;

import java.net.InetAddress;
import java.util.Set;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportUploaderTest {

    private Context context;
    private CrashReportServer server;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new CrashReportServer("key-id", context.getPackageName());
        // Port 0 asks the system for any free port, so runs don't collide on a fixed one.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sendStoresUploadsAndRemembersTheReportId() throws Exception {
        CrashReportData report = new CrashReportData();
        report.put(ReportField.STACK_TRACE, "java.lang.RuntimeException: boom");

        new CrashReportUploader(context, server.getBaseUrl(), "key-id").send(report);

        // The ids are read through a static call on the context, not from the uploader instance,
        // so they show what the send left recorded.
        Set<String> ids = CrashReportUploader.getUploadedCrashReports(context);
        assertEquals(1, ids.size());
        String uploaded = server.getReport(ids.iterator().next());
        assertTrue(uploaded, uploaded.contains("java.lang.RuntimeException: boom"));
        // An empty folder shows that the report stored for upload was removed once it was sent.
        assertEquals(0, CrashReportUploader.getCrashReportFolder(context).list().length);
    }
}
