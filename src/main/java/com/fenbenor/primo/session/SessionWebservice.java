package com.fenbenor.primo.session;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenbenor.primo.utils.PrimoLog;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Primo's HTTP client. Every call POSTs a JSON body to {@code <base>/handshake} or
 * {@code <base>/report} and returns the JSON the server answers (error answers included), or null
 * when the server could not be reached or answered no JSON. The base is
 * {@code <protocol>://<domain>} as the handshake configures it, unless the setting
 * {@code primo.url} (a Java system property, e.g. {@code http://127.0.0.1:8091}) points every call
 * at one server.
 */
public class SessionWebservice {

   public static final String URL_SETTING = "primo.url";

   private static final String HANDSHAKE_PATH = "/handshake";
   private static final String REPORT_PATH = "/report";
   private static final int TIMEOUT_MS = 30000;

   private final Context context;
   private final boolean usePreprod;
   private final boolean useDemo;
   private String baseUrl;

   public SessionWebservice(Context context, boolean usePreprod, boolean useDemo, String protocol, String domain) {
      this.context = context.getApplicationContext();
      this.usePreprod = usePreprod;
      this.useDemo = useDemo;
      updateUrl(protocol, domain);
   }

   /**
    * Sets the server to talk to; an empty domain or protocol leaves the base unset until the next
    * call (the setting, when given, wins).
    */
   public void updateUrl(String protocol, String domain) {
      String setting = System.getProperty(URL_SETTING);
      if (setting != null && setting.length() > 0) {
         baseUrl = setting.endsWith("/") ? setting.substring(0, setting.length() - 1) : setting;
      } else if (protocol != null && protocol.length() > 0 && domain != null && domain.length() > 0) {
         baseUrl = protocol + "://" + domain;
      } else {
         baseUrl = null;
      }
      PrimoLog.v("Primo server: " + baseUrl + (usePreprod ? " (preprod)" : "") + (useDemo ? " (demo)" : ""));
   }

   public JSONObject doHandshake(Session session, JSONObject params) {
      return post(HANDSHAKE_PATH, params);
   }

   /**
    * Sends the whole report queue of the session with the sessions left from earlier runs.
    * @param ended whether the session is over
    */
   public JSONObject doReport(Session session, JSONArray previousSessions, String applicationId, String deviceId, boolean ended) {
      try {
         JSONObject body = reportBody(session.toJSON(true), applicationId, deviceId);
         if (previousSessions != null) {
            body.put("previous_sessions", previousSessions);
         }
         body.put("ended", ended);
         return post(REPORT_PATH, body);
      } catch (JSONException e) {
         PrimoLog.e("Unable to build the report", e);
         return null;
      }
   }

   /**
    * Sends the session with only its single asap report.
    */
   public JSONObject doReportASAP(Session session, String applicationId, String deviceId) {
      JSONArray reports = new JSONArray();
      if (session.getReportAsap() != null) {
         reports.put(session.getReportAsap());
      }
      return sendPartial(session, reports, applicationId, deviceId);
   }

   /**
    * Sends the session with only its list of asap reports.
    */
   public JSONObject doReportListASAP(Session session, String applicationId, String deviceId) {
      JSONArray reports = new JSONArray();
      List<JSONObject> list = session.getReportsAsap();
      if (list != null) {
         for (JSONObject report : list) {
            reports.put(report);
         }
      }
      return sendPartial(session, reports, applicationId, deviceId);
   }

   private JSONObject sendPartial(Session session, JSONArray reports, String applicationId, String deviceId) {
      try {
         JSONObject sessionJson = session.toJSON(false);
         sessionJson.put("reports", reports);
         JSONObject body = reportBody(sessionJson, applicationId, deviceId);
         body.put("ended", false);
         return post(REPORT_PATH, body);
      } catch (JSONException e) {
         PrimoLog.e("Unable to build the report", e);
         return null;
      }
   }

   private static JSONObject reportBody(JSONObject session, String applicationId, String deviceId) throws JSONException {
      JSONObject body = new JSONObject();
      if (applicationId != null && applicationId.length() > 0) {
         body.put("application", new JSONObject().put("id", applicationId));
      }
      if (deviceId != null && deviceId.length() > 0) {
         body.put("device", new JSONObject().put("id", deviceId));
      }
      body.put("session", session);
      return body;
   }

   public boolean hasConnection() {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager == null) {
         return false;
      }
      NetworkInfo info = manager.getActiveNetworkInfo();
      return info != null && info.isConnected();
   }

   private JSONObject post(String path, JSONObject body) {
      if (baseUrl == null) {
         PrimoLog.w("No Primo server configured");
         return null;
      }
      if (!hasConnection()) {
         PrimoLog.v("No connection, not sending " + path);
         return null;
      }
      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
         connection.setConnectTimeout(TIMEOUT_MS);
         connection.setReadTimeout(TIMEOUT_MS);
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
         connection.setRequestProperty("Accept", "application/json");
         byte[] bytes = body.toString().getBytes("UTF-8");
         connection.setFixedLengthStreamingMode(bytes.length);
         OutputStream out = connection.getOutputStream();
         out.write(bytes);
         out.close();

         int code = connection.getResponseCode();
         InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
         String answer = in != null ? new String(ByteStreams.toByteArray(in), "UTF-8") : "";
         PrimoLog.v("POST " + path + " -> " + code + " " + answer);
         return answer.length() > 0 ? new JSONObject(answer) : null;
      } catch (IOException e) {
         PrimoLog.w("Unable to reach the Primo server", e);
         return null;
      } catch (JSONException e) {
         PrimoLog.w("The Primo server answered no JSON", e);
         return null;
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }
}
