/*
 * Runs a Primo session end to end against a local PrimoServer stub. The server URL setting, a
 * launch campaign and a report configuration are set first; then an analytics engine and a started
 * activity drive the handshake, the campaign popup and the reports. The test checks the popup's
 * message and that three /report requests arrive. It also checks that the second and third
 * requests share a session id and that the first request reports that campaign 7 was displayed.
 */
package com.fenbenor.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.ellerix.factoricsanalyticsengineandroid.FactoricsAnalyticsEngine;
import com.ellerix.makeupgeniusandroid.TestDevice;
import com.ellerix.stubservers.PrimoServer;
import com.fenbenor.primo.session.SessionWebservice;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrimoSessionTest {
    /**
     * Created inside the test and stopped in tearDown; it stays null if the test fails before
     * creating it.
     */
    private PrimoServer server;

    @After
    public void tearDown() {
        // Cleared so that a later test in the same JVM does not see this test's server URL.
        System.clearProperty(SessionWebservice.URL_SETTING);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void activityStartAndStopRunHandshakeReportAndShowTheLaunchCampaign() throws Exception {
        // Port 0 asks for a free port, as the StubServers listener does; getUrl gives the
        // resulting address.
        server = new PrimoServer(0);
        // Set before the engine is created below, since the settings are read when the app code
        // first loads them.
        System.setProperty(SessionWebservice.URL_SETTING, server.getUrl());
        // Campaign id 7 is what the first report must name at the end, and its text "New shades"
        // is the dialog message asserted below.
        server.setLaunchCampaign(new JSONObject()
                .put("id", 7)
                .put("popup", new JSONObject().put("title", "Hello").put("text", "New shades")
                        .put("buttons", new JSONArray().put(new JSONObject().put("id", 70).put("text", "See").put("type", "confirm").put("action", "close").put("url", "x")))));
        // the campaign display and events are reported at once, the rest when the session ends
        server.setConfiguration(new JSONObject().put("reports", new JSONObject().put("asap", new JSONArray().put("displayed_campaign").put("event"))));
        // Grants the permission on Robolectric's shadow application so permission checks in the
        // code under test pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");

        // the app's Primo engine follows the activities through the application's lifecycle callbacks
        FactoricsAnalyticsEngine engine = new FactoricsAnalyticsEngine(RuntimeEnvironment.getApplication(), null, 0, null);
        // Runs whatever the engine's constructor posted to the main looper before the activity is
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Waits up to 10000 ms for the handshake; a null result fails the test.
        assertNotNull(server.awaitRequest("/handshake", 10000));
        // the handshake is answered on Primo's thread; the campaign is then posted to the main thread
        long end = System.currentTimeMillis() + 10000;
        // Work posted from another thread runs only when the test idles the paused main looper, so
        // the loop sleeps, idles and polls for at most 10 seconds.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("New shades", shadowOf(dialog).getMessage().toString());

        // Taken before the event and the stop below, so this is the report sent at once for the
        // campaign display; its body is checked at the end.
        PrimoServer.Request report = server.awaitRequest("/report", 10000);
        // An "event" report is one of the "asap" types configured above, so it is sent in a second
        // report.
        engine.TrackEvent("second", null);
        controller.stop();
        // Stopping the activity ends the session; idling for two seconds lets the resulting posted
        // work run and send the third report.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // the reports after the first carry the visit id that the first was given, the one session's only id
        List<PrimoServer.Request> sent = TestDevice.waitFor(10000, () -> {
            List<PrimoServer.Request> list = server.getRequests().stream().filter(r -> r.path.equals("/report")).collect(Collectors.toList());
            // Gives null until exactly three /report requests have been recorded, and the list
            // once they have.
            return list.size() == 3 ? list : null;
        });
        // Compares the ids of the second and third reports, which are sent after the first report
        // received its id.
        assertEquals(sent.get(1).body.getJSONObject("session").getString("id"), sent.get(2).body.getJSONObject("session").getString("id"));
        assertNotNull(report);
        JSONArray reports = report.body.getJSONObject("session").getJSONArray("reports");
        boolean displayed = false;
        for (int i = 0; i < reports.length(); i++) {
            JSONObject item = reports.getJSONObject(i);
            // The |= keeps the flag true once a displayed_campaign item for campaign 7 has been
            // seen.
            displayed |= "displayed_campaign".equals(item.getString("_type")) && item.getInt("id") == 7;
        }
        // The whole request body is the failure message, so a failing run shows what was actually
        // sent.
        assertTrue(report.body.toString(), displayed);
    }
}
