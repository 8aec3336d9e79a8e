package com.fenbenor.primo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * What Primo knows about the device and the application, read once by {@link #retrieveInfo}, plus
 * the ids the server and GCM hand out and the last known location.
 */
public class DeviceInfo {

   private static final String PREFERENCES = "android_ps_device";
   private static final String DEVICE_ID_KEY = "device_id";
   private static final String PUBLIC_ID_KEY = "public_uuid";
   private static final String GCM_ID_KEY = "gcm_registration_id";

   private static SharedPreferences preferences = null;
   private static String deviceId = null;
   private static String primoId = null;
   private static boolean newDeviceId = false;
   private static String devicePublicId = null;
   private static String gcmRegistrationId = null;
   private static String packageName = "";
   private static String applicationVersion = "";
   private static Location location = null;

   private DeviceInfo() {
   }

   /**
    * Reads the device and application details. The device id is the Android id (or, without one, a
    * random id kept for this installation); when it differs from the id Primo kept from an earlier
    * run, {@link #hasNewDeviceId()} is true and {@link #getPrimoId()} gives the earlier one.
    */
   public static synchronized void retrieveInfo(Context context) {
      Context appContext = context.getApplicationContext();
      preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

      String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
      String storedId = preferences.getString(DEVICE_ID_KEY, null);
      if (androidId != null && androidId.length() > 0) {
         deviceId = androidId;
      } else if (storedId != null) {
         deviceId = storedId;
      } else {
         deviceId = UUID.randomUUID().toString();
      }
      newDeviceId = !deviceId.equals(storedId);
      primoId = storedId;
      if (newDeviceId) {
         preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply();
      }

      devicePublicId = preferences.getString(PUBLIC_ID_KEY, devicePublicId);
      gcmRegistrationId = preferences.getString(GCM_ID_KEY, gcmRegistrationId);

      packageName = appContext.getPackageName();
      try {
         String version = appContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
         applicationVersion = version != null ? version : "";
      } catch (PackageManager.NameNotFoundException e) {
         applicationVersion = "";
      }
   }

   public static synchronized boolean hasNewDeviceId() {
      return newDeviceId;
   }

   /**
    * @return the device id Primo kept from an earlier run, or null on the first run
    */
   public static synchronized String getPrimoId() {
      return primoId;
   }

   public static synchronized String getDeviceId() {
      return deviceId;
   }

   public static synchronized String getDevicePublicId() {
      return devicePublicId;
   }

   public static synchronized void setDevicePublicId(String publicId) {
      devicePublicId = publicId;
      if (preferences != null) {
         preferences.edit().putString(PUBLIC_ID_KEY, publicId).apply();
      }
   }

   public static synchronized String getGcmRegistrationId() {
      return gcmRegistrationId;
   }

   /**
    * A null id means the push registration was removed.
    */
   public static synchronized void setGcmRegistrationId(String registrationId) {
      gcmRegistrationId = registrationId;
      if (preferences != null) {
         if (registrationId == null) {
            preferences.edit().remove(GCM_ID_KEY).apply();
         } else {
            preferences.edit().putString(GCM_ID_KEY, registrationId).apply();
         }
      }
   }

   public static synchronized String getPackageName() {
      return packageName;
   }

   public static synchronized String getApplicationVersion() {
      return applicationVersion;
   }

   public static String getLanguageCode() {
      return Locale.getDefault().getLanguage();
   }

   public static String getCountryCode() {
      return Locale.getDefault().getCountry();
   }

   /**
    * @return manufacturer and model
    */
   public static String getDeviceDetails() {
      return Build.MANUFACTURER + " " + Build.MODEL;
   }

   public static String getAndroidVersion() {
      return Build.VERSION.RELEASE;
   }

   /**
    * @return the current offset from UTC in minutes
    */
   public static int getTimeZone() {
      return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
   }

   /**
    * @return the last known location, or null
    */
   public static synchronized Location getLocation() {
      return location;
   }

   public static synchronized void setLocation(Location newLocation) {
      location = newLocation;
   }

   /**
    * Asks for one location update, from the network or else the GPS provider, delivered to the
    * listener on the main thread. Without a location permission or provider nothing happens.
    */
   @SuppressWarnings("MissingPermission")
   public static void getLocation(Context context, LocationListener listener) {
      LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      if (manager == null) {
         return;
      }
      boolean fine = context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
      boolean coarse = fine || context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
      try {
         if (coarse && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());
         } else if (fine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper());
         } else {
            PrimoLog.v("No location provider available");
         }
      } catch (RuntimeException e) {
         PrimoLog.w("Unable to request a location", e);
      }
   }
}
