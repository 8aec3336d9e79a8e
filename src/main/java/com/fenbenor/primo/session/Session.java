package com.fenbenor.primo.session;

import android.location.Location;

import com.fenbenor.primo.handshake.HandShake;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One foreground session: its metadata, the configuration the handshake gave it and the queue of
 * reports waiting to be sent. It counts as crashed until it is closed normally.
 */
public class Session {

   public boolean has_crashed = true;
   public SessionState state = SessionState.CRASHED;

   /** Report types to send at once (lower-cased TypeReport names), or null. */
   public JSONArray asap = null;
   /** Report types for which the location is fetched, or null. */
   public JSONArray geolocation = null;
   /** Seconds between two sends of the queue, -1 when disabled. */
   public int interval = -1;
   /** Reports the queue must hold before it is sent, -1 when disabled. */
   public int min_items = -1;
   /** When the queue was last sent, in ms. */
   public long lastReport = 0;

   public Location currentLocation = null;
   public HandShake handShake = null;
   public JSONObject pushLinks = null;
   /** The visit id the server gave this session. */
   public String sessionID = null;

   private final int launchNumber;
   private final long startDate;
   private long endDate = -1;
   private final boolean hasStartLocation;
   private final double latitude;
   private final double longitude;

   private final List<JSONObject> reports = new ArrayList<JSONObject>();
   private JSONObject reportAsap = null;
   private List<JSONObject> reportsAsap = null;

   public Session(int launchNumber) {
      this.launchNumber = launchNumber;
      this.startDate = System.currentTimeMillis();
      this.lastReport = this.startDate;
      this.hasStartLocation = false;
      this.latitude = 0;
      this.longitude = 0;
   }

   public Session(int launchNumber, double latitude, double longitude) {
      this.launchNumber = launchNumber;
      this.startDate = System.currentTimeMillis();
      this.lastReport = this.startDate;
      this.hasStartLocation = true;
      this.latitude = latitude;
      this.longitude = longitude;
   }

   public synchronized void close() {
      if (endDate == -1) {
         endDate = System.currentTimeMillis();
      }
   }

   public synchronized boolean isClosed() {
      return endDate != -1;
   }

   public synchronized void addReport(JSONObject report) {
      if (report != null) {
         reports.add(report);
      }
   }

   public synchronized int getNbReports() {
      return reports.size();
   }

   /**
    * @return a copy of the queued reports
    */
   public synchronized List<JSONObject> getReports() {
      return new ArrayList<JSONObject>(reports);
   }

   public synchronized void removeReport(JSONObject report) {
      reports.remove(report);
   }

   public synchronized void removeListReport(List<JSONObject> list) {
      if (list != null) {
         reports.removeAll(list);
      }
   }

   public synchronized void removeReports() {
      reports.clear();
   }

   public synchronized JSONObject getReportAsap() {
      return reportAsap;
   }

   public synchronized void setReportAsap(JSONObject reportAsap) {
      this.reportAsap = reportAsap;
   }

   public synchronized List<JSONObject> getReportsAsap() {
      return reportsAsap;
   }

   public synchronized void setReportsAsap(List<JSONObject> reportsAsap) {
      this.reportsAsap = reportsAsap;
   }

   /**
    * @param withReports whether the queued reports are included
    * @return the session as saved to file and sent in reports; dates in seconds since the epoch
    */
   public synchronized JSONObject toJSON(boolean withReports) {
      JSONObject json = new JSONObject();
      try {
         if (sessionID != null) {
            json.put("id", sessionID);
         }
         json.put("launch_number", launchNumber);
         json.put("start_date", startDate / 1000);
         if (endDate != -1) {
            json.put("end_date", endDate / 1000);
         }
         json.put("has_crashed", has_crashed);
         json.put("state", state.toString().toLowerCase(Locale.ROOT));
         if (hasStartLocation) {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
         }
         if (withReports) {
            JSONArray array = new JSONArray();
            for (JSONObject report : reports) {
               array.put(report);
            }
            json.put("reports", array);
         }
      } catch (JSONException e) {
         // only fails for a non-finite coordinate
      }
      return json;
   }
}
