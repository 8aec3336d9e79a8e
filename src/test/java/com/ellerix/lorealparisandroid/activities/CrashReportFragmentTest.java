/*
 * Checks that CrashReportFragment lists uploaded and pending crash reports and opens an uploaded
 * one. A stub crash-report server listens on the port of CRASH_REPORT_UPLOAD_BASE_URL; the test
 * uploads one report through CrashReportUploader and creates a pending stacktrace file, then shows
 * the fragment and reads both lists. Clicking the uploaded entry must switch to
 * GeneralViewerFragment, whose WebView loads base URL plus report id, and a direct request to that
 * URL sent with the WebView's extra headers must return the report's stack trace.
 */
package com.ellerix.lorealparisandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealwebservicesupportandroid.CrashReportUploader;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.activities.GeneralViewerFragment;
import com.ellerix.stubservers.CrashReportServer;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportFragmentTest {

    private CrashReportServer server;

    @Before
    public void startServer() throws Exception {
        // The upload base is a setting read once; point it at a free loopback port unless already set.
        if (System.getProperty("crashreport.url") == null) {
            // The socket exists only to learn a free port number; it is closed so the stub server
            // can bind that port.
            ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            System.setProperty("crashreport.url", "http://127.0.0.1:" + socket.getLocalPort() + "/crashreports/");
            socket.close();
        }
        server = new CrashReportServer(LOrealParisAndroidConstants.WEB_SERVICES_ACCESS_KEY_ID, "com.ellerix.makeupgeniusandroid");
        // Uses the port of the constant upload URL, so the server listens where both the uploader
        // and the viewer connect.
        server.start(InetAddress.getByName("127.0.0.1"), LOrealParisAndroidConstants.CRASH_REPORT_UPLOAD_BASE_URL.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listsUploadedAndPendingReportsAndOpensAnUploadedOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CrashReportData report = new CrashReportData();
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: uploaded");
        new CrashReportUploader(activity, LOrealParisAndroidConstants.CRASH_REPORT_UPLOAD_BASE_URL.toString(),
                LOrealParisAndroidConstants.WEB_SERVICES_ACCESS_KEY_ID).send(report);
        // Takes the first id that the uploader lists for this activity; only one report has been
        // sent.
        String reportId = CrashReportUploader.getUploadedCrashReports(activity).iterator().next();
        // An empty file in filesDir; the pending list shows it by its file name.
        assertTrue(new File(activity.getFilesDir(), "pending.stacktrace").createNewFile());

        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.content_frame);
        activity.setContentView(frame);
        // commitNow runs the transaction at once, so the fragment's views exist for the lookups
        // below.
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, new CrashReportFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ListView uploaded = (ListView) activity.findViewById(R.id.crashReportUploadedListView);
        ListView pending = (ListView) activity.findViewById(R.id.crashReportToUploadListView);
        assertEquals(reportId, uploaded.getAdapter().getItem(0));
        assertEquals("pending.stacktrace", pending.getAdapter().getItem(0));

        // Clicks position 0 with a null view and id 0.
        uploaded.performItemClick(null, 0, 0);
        // Runs the transaction that the click commits, so the viewer fragment is in place before
        // it is looked up.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        GeneralViewerFragment viewer = (GeneralViewerFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        android.webkit.WebView webView = (android.webkit.WebView) viewer.getView().findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The viewer's URL is the upload base followed directly by the report id.
        assertEquals(LOrealParisAndroidConstants.CRASH_REPORT_UPLOAD_BASE_URL + reportId, url);

        // The stand-in checks the page's signed headers and answers the report.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : shadowOf(webView).getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // A 200 here shows that the server accepted the headers copied from the WebView.
        assertEquals(200, connection.getResponseCode());
        String body = CharStreams.toString(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        assertTrue(body, body.contains("java.lang.IllegalStateException: uploaded"));
    }
}
