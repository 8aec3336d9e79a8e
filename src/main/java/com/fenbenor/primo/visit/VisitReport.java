package com.fenbenor.primo.visit;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Builds the report items queued in a session. Each carries "_type", the lower-cased name of its
 * {@link TypeReport}, and "date", the time it was made in seconds since the epoch.
 */
public class VisitReport {

   public enum TypeReport {
      DISPLAYED_CAMPAIGN, CLOSED_CAMPAIGN, PRESSED_BUTTON, EVENT, PAGE, GEOPOINT, REGISTERED_PUSH, RECEIVED_PUSH, LAUNCH
   }

   private VisitReport() {
   }

   private static JSONObject create(TypeReport type) {
      JSONObject json = new JSONObject();
      try {
         json.put("_type", type.toString().toLowerCase(Locale.ROOT));
         json.put("date", System.currentTimeMillis() / 1000);
      } catch (JSONException e) {
         // only fails for a null key or a non-finite number
      }
      return json;
   }

   /**
    * @param closed true for a closed campaign, false for a displayed one
    * @param scenarioId the scenario that triggered it, -1 for none
    */
   public static JSONObject createCampaignJSON(boolean closed, int id, int scenarioId) {
      JSONObject json = create(closed ? TypeReport.CLOSED_CAMPAIGN : TypeReport.DISPLAYED_CAMPAIGN);
      try {
         json.put("id", id);
         if (scenarioId != -1) {
            json.put("scenario_id", scenarioId);
         }
      } catch (JSONException e) {
      }
      return json;
   }

   public static JSONObject createCampaignPressedButtonJSON(int id) {
      JSONObject json = create(TypeReport.PRESSED_BUTTON);
      try {
         json.put("id", id);
      } catch (JSONException e) {
      }
      return json;
   }

   public static JSONObject createEventJSON(String name, JSONObject parameters) {
      return named(TypeReport.EVENT, name, parameters);
   }

   public static JSONObject createPageJSON(String name, JSONObject parameters) {
      return named(TypeReport.PAGE, name, parameters);
   }

   private static JSONObject named(TypeReport type, String name, JSONObject parameters) {
      JSONObject json = create(type);
      try {
         json.put("name", name);
         if (parameters != null) {
            json.put("parameters", parameters);
         }
      } catch (JSONException e) {
      }
      return json;
   }

   public static JSONObject createGeopointJSON(Location location) {
      JSONObject json = create(TypeReport.GEOPOINT);
      try {
         json.put("latitude", location.getLatitude());
         json.put("longitude", location.getLongitude());
         if (location.hasAccuracy()) {
            json.put("accuracy", location.getAccuracy());
         }
      } catch (JSONException e) {
      }
      return json;
   }

   public static JSONObject createGCMTokenJSON(String token) {
      JSONObject json = create(TypeReport.REGISTERED_PUSH);
      try {
         json.put("token", token);
      } catch (JSONException e) {
      }
      return json;
   }

   public static JSONObject createReceivedPush(String pri, String lid) {
      JSONObject json = create(TypeReport.RECEIVED_PUSH);
      try {
         json.put("pri", pri);
         json.put("lid", lid);
      } catch (JSONException e) {
      }
      return json;
   }
}
