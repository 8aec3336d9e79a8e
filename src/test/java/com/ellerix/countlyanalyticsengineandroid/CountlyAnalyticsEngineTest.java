/*
 * Checks that a CountlyAnalyticsEngine registered with IMAnalytics turns a start, one event and a
 * stop into three requests to a local stub analytics server. A new server on port 0 is created for
 * each test, and tearDown unregisters every engine before stopping it. The requests arrive as
 * begin_session, then end_session, then the event batch, and each must carry the app key, the
 * country code and the session id of the first request.
 */
package com.ellerix.countlyanalyticsengineandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.stubservers.CountlyServer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CountlyAnalyticsEngineTest {
    private CountlyServer server;

    @Before
    public void setUp() throws Exception {
        server = new CountlyServer(0);
    }

    @After
    public void tearDown() {
        IMAnalytics.UnRegisterAllEngines();
        server.stop();
    }

    @Test
    public void sessionAndEventReachTheServerWithTheCountryCode() throws Exception {
        CountlyAnalyticsEngine engine = new CountlyAnalyticsEngine(RuntimeEnvironment.getApplication(), server.getUrl(), "APPKEY");
        // Set before the engine is registered and before any session starts.
        engine.SetCountryCode("FR");
        IMAnalytics.RegisterEngine(engine);

        IMAnalytics.OnStart();
        IMAnalytics.TrackEvent("TryItOn-TouchLook", Collections.<String, Object>singletonMap("look", "Nude"));
        IMAnalytics.OnStop();

        // Waits for three requests, with 10000 as the time limit.
        List<Map<String, String>> requests = server.awaitRequests(3, 10000);
        assertEquals(3, requests.size());
        assertEquals("1", requests.get(0).get("begin_session"));
        assertTrue(requests.get(0).get("metrics").contains("_os"));
        assertEquals("1", requests.get(1).get("end_session"));
        // The events parameter is a JSON array; its first element has the key and segmentation
        // form written by Event.toJSON.
        JSONObject event = new JSONArray(requests.get(2).get("events")).getJSONObject(0);
        assertEquals("TryItOn-TouchLook", event.getString("key"));
        assertEquals("Nude", event.getJSONObject("segmentation").getString("look"));
        // The first request's session id is the reference that all three requests, including that
        // first one, must match.
        String session = requests.get(0).get("session_id");
        for (Map<String, String> request : requests) {
            assertEquals("APPKEY", request.get("app_key"));
            assertEquals("FR", request.get("country_code"));
            assertEquals(session, request.get("session_id"));
        }
    }
}
