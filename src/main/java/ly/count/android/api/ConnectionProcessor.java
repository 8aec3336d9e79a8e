package ly.count.android.api;

import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends the queued requests of a CountlyStore to the server, oldest first, each as
 * GET serverURL/i?query. A request leaves the store only once the server has answered
 * {"result":"Success"}; on any failure the rest stay queued for the next tick.
 */
public class ConnectionProcessor implements Runnable {
    private static final int CONNECT_TIMEOUT_IN_MILLISECONDS = 30000;
    private static final int READ_TIMEOUT_IN_MILLISECONDS = 30000;

    private final CountlyStore store_;
    private final String serverURL_;

    ConnectionProcessor(final String serverURL, final CountlyStore store) {
        serverURL_ = serverURL;
        store_ = store;
    }

    /**
     * Escapes the characters that may not stand in a URL query (the query strings already hold
     * their parameters URL-encoded, so existing %XX escapes are kept).
     */
    static String escapeQuery(final String query) {
        final StringBuilder builder = new StringBuilder();
        for (char c : query.toCharArray()) {
            if (c <= ' ' || c >= 127 || "<>\"{}|\\^`#".indexOf(c) >= 0) {
                try {
                    for (byte b : String.valueOf(c).getBytes("UTF-8")) {
                        builder.append(String.format("%%%02X", b & 0xff));
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    builder.append(c);
                }
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    @Override
    public void run() {
        while (true) {
            final String[] storedEvents = store_.connections();
            if (storedEvents == null || storedEvents.length == 0) {
                break;
            }
            // the query already holds app_key and device_id
            final String eventData = storedEvents[0];
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(serverURL_ + "/i?" + escapeQuery(eventData)).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_IN_MILLISECONDS);
                conn.setReadTimeout(READ_TIMEOUT_IN_MILLISECONDS);
                conn.setUseCaches(false);
                final int responseCode = conn.getResponseCode();
                final boolean responseOk = responseCode >= 200 && responseCode < 300;
                String body = "";
                if (responseOk) {
                    body = new String(ByteStreams.toByteArray(conn.getInputStream()), "UTF-8");
                }
                if (responseOk && "Success".equals(new JSONObject(body).optString("result"))) {
                    if (Countly.sharedInstance().isLoggingEnabled()) {
                        Log.d(Countly.TAG, "ok ->" + eventData);
                    }
                    store_.removeConnection(eventData);
                } else {
                    if (Countly.sharedInstance().isLoggingEnabled()) {
                        Log.w(Countly.TAG, "HTTP error response code was " + responseCode + " from submitting event data: " + eventData);
                    }
                    break;
                }
            } catch (Exception e) {
                if (Countly.sharedInstance().isLoggingEnabled()) {
                    Log.w(Countly.TAG, "Got exception while trying to submit event data: " + eventData, e);
                }
                break;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
