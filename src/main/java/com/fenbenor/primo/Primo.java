/*
 * Works as the SDK's entry point: the static methods route to one lazily created instance through
 * getInstance, whose first call with a non-null context runs initialize to set up logging, check
 * the INTERNET permission, read preprod/demo flags from an assets properties file and build the
 * SessionManager. AppStateAnalyzer reports foreground and background through this class, which
 * opens and closes Session objects and hands them to SessionManager; the tracking and push calls
 * forward to SessionManager with the current session. Campaigns coming back from SessionManager go
 * into one reusable DisplayCampaign runnable posted on a Handler. That runnable either opens
 * CampaignWebViewActivity for a URL or builds an AlertDialog whose buttons all share one
 * CampaignButtonClickListener. The host must call onStartActivity and onStopActivity so that
 * currentActivity and startTime stay current and a dialog dismissed on stop is shown again on the
 * next start.
 */
package com.fenbenor.primo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenbenor.primo.appstate.AppStateAnalyzer;
import com.fenbenor.primo.appstate.AppStateListener;
import com.fenbenor.primo.campaign.CampaignListener;
import com.fenbenor.primo.campaign.CampaignWebViewActivity;
import com.fenbenor.primo.gcm.GcmListener;
import com.fenbenor.primo.gcm.GcmUtils;
import com.fenbenor.primo.handshake.Link;
import com.fenbenor.primo.handshake.PopupButton;
import com.fenbenor.primo.handshake.TCampaign;
import com.fenbenor.primo.session.Session;
import com.fenbenor.primo.session.SessionManager;
import com.fenbenor.primo.session.SessionState;
import com.fenbenor.primo.utils.DeviceInfo;
import com.fenbenor.primo.utils.PrimoLog;
import com.fenbenor.primo.visit.VisitReport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Entry point of the Primo SDK, used through its static methods.
 * 
 */
public class Primo implements AppStateListener, CampaignListener, CampaignWebViewActivity.TCampaignWebViewListener {

   // Used to read the Primo properties file from the assets folder.
   private static final String PRIMO_CONFIGURATION_FILENAME  = "primo.properties";
   /**
    * Keys read from primo.properties; values go through Boolean.valueOf, so only the text "true",
    * in any letter case, turns a flag on.
    */
   private static final String PRIMO_CONFIGURATION_PREPROD_KEY  = "use_preprod";
   private static final String PRIMO_CONFIGURATION_DEMO_KEY  = "use_demo";
   private static final String PRIMO_CONFIGURATION_DISABLE_HTTPS_KEY  = "disable_https";

   /**
    * Intent extra keys read by getPrimoPushNotification; only the presence of the "pri" key
    * decides whether an intent counts as a Primo push.
    */
   private static final String GCM_PRIMO_MESSAGE_KEY  = "data";
   private static final String GCM_PRIMO_PRI_KEY      = "pri";
   private static final String GCM_PRIMO_LID_KEY      = "lid";


   // Current Primo version.
   public static final String PRIMO_VERSION     = "2.1.1";
   /**
    * Cleared by initialize when the INTERNET permission is denied, and nothing sets it back; it
    * gates the campaign handling in activity start and stop.
    */
   private boolean            canUsePrimo       = true;

   /**
    * initialize sets this first, so later getInstance calls never run initialize again, whatever
    * the first run did.
    */
   private boolean            initialized       = false;
   /**
    * Null before the first foreground event and again after each background event, so
    * SessionManager calls made in those windows receive a null session.
    */
   private Session            currentSession    = null;

   /**
    * Stays null when initialize stops at the permission check; every track and push method tests
    * it before forwarding.
    */
   private SessionManager sessionManager = null;

   /**
    * Last activity passed to onStartActivity; it serves as the context for dialogs and intents and
    * is not cleared on stop.
    */
   private Activity                   currentActivity           = null;
   /**
    * One runnable shared by all campaigns, created on first need; a newer campaign overwrites the
    * fields of a pending one rather than queuing a second.
    */
   private DisplayCampaign            displayCampaign           = null;
   private CampaignButtonClickListener campaignButtonClickListener = null;
   /**
    * The no-argument Handler binds to the Looper of the thread that first loads the singleton
    * holder, and every campaign runnable runs there.
    */
   private Handler                    handler                   = new Handler();
   /**
    * Uptime in milliseconds at the last activity start; delays of launch campaigns are measured
    * from it.
    */
   private long                       startTime                 = 0;
   private ArrayList<Tag>             trackedPages              = new ArrayList<Tag>();
   /**
    * Set when onStop dismissed a visible campaign dialog, so the next activity start posts the
    * campaign again; a button click clears it.
    */
   private boolean                    showDialogOnStart         = false;

   private GcmListener gcmListener = null;


   /**
    * A Primo singleton.
    */
   private static class PrimoSingleton {
      /**
       * Holder idiom: the instance is built when PrimoSingleton is first used, under the JVM's
       * class initialization lock.
       */
      private static final Primo INSTANCE = new Primo();
   }

   private Primo() {
      this.initialized = false;
   }

   /**
    * Return the public id of this device.
    * 
    * @return An id that identify this device
    */
   public static String getDevicePublicId() {
      return DeviceInfo.getDevicePublicId();
   }

   /**
    * Call this method in your <code>Activity</code>'s onStart method.
    * 
    * @param activity
    */
   public static void onStartActivity(Activity activity) {
      // The activity also serves as the context for initialize on the first call.
      getInstance(activity).internalOnStartActivity(activity);
   }


   /**
    * Call this method in your <code>Activity</code>'s onStop method.
    * 
    * @param activity
    */
   public static void onStopActivity(Activity activity) {
      getInstance(activity).internalOnStopActivity(activity);
   }


   /**
    * Call this method when a GCM registration id is received.
    * 
    * @param context
    * @param registrationId
    */
   public static void setGcmRegistrationId(Context context, String registrationId) {
      getInstance(context).internalSetGcmRegistrationId(registrationId);
   }

   /**
    * Call this method in a <code>BroadcastReceiver</code>'s onReceive method, or
    * wherever you want to track Push notification read.
    * 
    * @param context
    * @param pri
    * @param lid
    */
   public static void onPushNotificationRead(Context context, String pri, String lid) {
      getInstance(context).onPushNotificationRead(pri, lid);
   }

   /**
    * Call this method in a <code>BroadcastReceiver</code>'s onReceive method, or
    * wherever you want to track Push notification receipt.
    * 
    * @param context
    * @param pri
    * @param lid
    */
   public static void onPushNotificationReceived(Context context, String pri, String lid) {
      getInstance(context).onPushNotificationReceived(pri, lid);
   }


   /**
    * <i>Static method helper</i> : returns true if this <code>Intent</code> contains data received as a Primo push notification.
    * 
    * @param intent
    * @return
    */
   public static boolean isPrimoPushNotification(Intent intent) {
      // Only checks that the key exists, so the pri value itself may still be null.
      return intent.hasExtra(GCM_PRIMO_PRI_KEY);
   }

   /**
    * <i>Static method helper</i> : returns a {@link PrimoPushNotification} object if this <code>Intent</code>
    * contains data received as a Primo push notification, otherwise returns null.
    * 
    * @param intent
    * @return
    */
   public static PrimoPushNotification getPrimoPushNotification(Intent intent) {
      // Stays null for non-Primo intents; message and lid are null when those extras are absent.
      PrimoPushNotification notif = null;
      if (isPrimoPushNotification(intent)) {
         notif = new PrimoPushNotification();
         notif.setMessage(intent.getStringExtra(GCM_PRIMO_MESSAGE_KEY));
         notif.setPri(intent.getStringExtra(GCM_PRIMO_PRI_KEY));
         notif.setLid(intent.getStringExtra(GCM_PRIMO_LID_KEY));
      }
      return notif;
   }

   /**
    * Call this method if your application uses Google Cloud Messaging. Passing a null sender id
    * removes the GCM registration.
    * 
    * @param context
    * @param senderId
    *           the GCM sender id for this application.
    * @param notificationIconId
    *           the id of the drawable to display as an Icon.
    * @param gcmListener
    */
   public static void enablePushWithSenderId(Context context, String senderId, int notificationIconId, GcmListener gcmListener) {
      getInstance(context).internalEnablePushWithSenderId(context, senderId, notificationIconId, gcmListener);
   }


   @Override
   public void onApplicationDidEnterForeground(boolean awakeFromBackground, int launchNumber) {
      PrimoLog.v("\n===============================================================================\n" + //
            "onApplicationDidEnterForeground - awakeFromBackground: " + awakeFromBackground + " - launchNumber: " + launchNumber + "\n" + //
            "===============================================================================");

      // Sessions carry coordinates only when DeviceInfo has a location; the previous
      // currentSession is replaced without being closed here.
      Location location = DeviceInfo.getLocation();
      if (location == null) {
         currentSession = new Session(launchNumber);
      } else {
         currentSession = new Session(launchNumber, location.getLatitude(), location.getLongitude());
      }

      sessionManager.newSession(currentSession);
   }


   @Override
   public void onApplicationDidEnterBackground() {
      PrimoLog.v("\n===============================\n" + //
            "onApplicationDidEnterBackground\n" + //
            "===============================");

      // A session reaching background ends normally: CRASHED_WITH_LOW_MEMORY becomes
      // OK_WITH_LOW_MEMORY, and every other state becomes OK, before the session is closed and
      // handed to closeSession.
      this.currentSession.has_crashed = false;
      if (this.currentSession.state == SessionState.CRASHED_WITH_LOW_MEMORY) {
         this.currentSession.state = SessionState.OK_WITH_LOW_MEMORY;
      } else {
         this.currentSession.state = SessionState.OK;
      }

      currentSession.close();
      sessionManager.closeSession(currentSession);

      // Cancels a campaign posted but not yet run, so it does not show after the app has left the
      // foreground.
      if (displayCampaign != null) {
         handler.removeCallbacks(displayCampaign);
      }

      // Cleared so that calls until the next foreground event forward a null session.
      currentSession = null;
   }


   @Override
   public void onNewCampaign(TCampaign campaign, int scenarioId, int delay, boolean isLaunch) {
      PrimoLog.v("campaign: " + campaign);

      // URL campaigns are dropped while the web view activity is in front; popup campaigns pass,
      // and run() then skips the dialog on that activity.
      if (campaign.getUrl() != null && CampaignWebViewActivity.class.equals(currentActivity.getClass())) {
         PrimoLog.v("A campaign is already displayed, ignoring this one.");
      } else {

         if (this.displayCampaign == null) {
            this.displayCampaign = new DisplayCampaign();
         }
         displayCampaign.setCampaign(campaign, scenarioId, isLaunch);

         // Removes any earlier post of the same runnable, so only the newest campaign runs, and
         // only once.
         if (displayCampaign != null) {
            handler.removeCallbacks(displayCampaign);
         }

         // Launch campaigns count the delay from the last activity start, others from now; e.g.
         // startTime 10000 and delay 3000 give uptime 13000, which runs at once if that time has
         // already passed.
         handler.postAtTime(displayCampaign, (isLaunch ? startTime + delay : SystemClock.uptimeMillis() + delay));
      }
   }

   @Override
   public void onNewPushLink(Link link) {
      PrimoLog.v("link: " + link);

      if (link.getUrl() != null && CampaignWebViewActivity.class.equals(currentActivity.getClass())) {
         PrimoLog.v("A campaign is already displayed, ignoring this one.");
      } else {

         if (this.displayCampaign == null) {
            this.displayCampaign = new DisplayCampaign();
         }
         TCampaign campaign = new TCampaign();
         campaign.setUrl(link.getUrl());
         campaign.setId(link.getPridId());
         campaign.setLink(true);
         int delay = 0;
         boolean isLaunch = false;
         displayCampaign.setCampaign(campaign, -1, isLaunch);

         if (displayCampaign != null) {
            handler.removeCallbacks(displayCampaign);
         }

         handler.postAtTime(displayCampaign, (isLaunch ? startTime + delay : SystemClock.uptimeMillis() + delay));
      }
   }

   @Override
   public void onCampaignWebViewActivityClosed() {
      // Reports CLOSED_CAMPAIGN for the last set campaign with its own isLaunch; the guards drop
      // the report if the app has already gone to background or nothing was ever shown.
      if (currentSession != null && sessionManager != null && displayCampaign != null && displayCampaign.campaign != null) {
         PrimoLog.v("WebCampaignClosed");
         sessionManager.onTrackCampaignOrButton(currentSession, displayCampaign.campaign.getId(), -1, VisitReport.TypeReport.CLOSED_CAMPAIGN, displayCampaign.isLaunch);
      }
   }


   /**
    * Initialize Primo.
    * 
    * @param context
    */
   private void initialize(Context context) {

      initialized = true;

      // Logging is configured before the permission check so the warnings below reach the log.
      PrimoLog.init(context, new PrimoLog.LogConfig() {

         @Override
         public byte getLogLevel() {
            return 31;
         }

         @Override
         public HashSet<String> getPackagesToMute() {
            // Here you can define packages you don't want to display the logs.
            return null;
         }


         @Override
         public HashSet<Class<?>> getClassesToMute() {
            // Here you can add classes you don't want to display the logs.
            return null;
         }
      });

      // With the permission denied, nothing below runs: no properties, no app-state listener, no
      // SessionManager.
      if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
         canUsePrimo = false;
         PrimoLog.w("\n======================  WARNING  ======================\n" + //
               "==  Don't have access to internet! Can't use Primo.  ==\n" + //
               "=======================================================");
      }

      if (canUsePrimo) {

         boolean   usePreprod = false;
         boolean   useDemo   = false;
         Properties properties = null;

         // A missing or unreadable file leaves properties null and both flags false; the finally
         // block closes the stream even when load throws.
         try {
            properties = new Properties();
            InputStream propertiesStream = context.getAssets().open(PRIMO_CONFIGURATION_FILENAME);
            try {
               properties.load(propertiesStream);
            } finally {
               propertiesStream.close();
            }
         } catch (Exception e) {
            properties = null;
         }

         if (properties != null) {
            try {
               String usePreprodValue = properties.getProperty(PRIMO_CONFIGURATION_PREPROD_KEY);
               if (usePreprodValue != null) {
                  usePreprod = Boolean.valueOf(usePreprodValue);
               }
            } catch (Exception e) {
            }

            try {
               String useDemoValue = properties.getProperty(PRIMO_CONFIGURATION_DEMO_KEY);
               if (useDemoValue != null) {
                  useDemo = Boolean.valueOf(useDemoValue);
               }
            } catch (Exception e) {
            }

            try {
               // The value is parsed but not used.
               String disableHttpsValue = properties.getProperty(PRIMO_CONFIGURATION_DISABLE_HTTPS_KEY);
               if (disableHttpsValue != null) {
                  Boolean.valueOf(disableHttpsValue);
               }
            } catch (Exception e) {
            }

         }

         // Registers for foreground/background events, which start and end sessions; those events
         // come from the onStartActivity/onStopActivity calls.
         AppStateAnalyzer.addAppStateListener(this);

         DeviceInfo.retrieveInfo(context);

         // When DeviceInfo reports a new device id and a primo id exists, both ids go to
         // SessionManager; otherwise the plain constructor is used.
         if (DeviceInfo.hasNewDeviceId() == true && DeviceInfo.getPrimoId() != null) {
            sessionManager = new SessionManager(context, usePreprod, useDemo, DeviceInfo.getDeviceId(), DeviceInfo.getPrimoId());
         } else {
            sessionManager = new SessionManager(context, usePreprod, useDemo);
         }
         // Campaigns and push links found by SessionManager come back to onNewCampaign and
         // onNewPushLink.
         sessionManager.setCampaignListener(this);

         try {
            // Only checks that the web view activity is declared in the manifest; a missing
            // declaration logs a warning and initialization goes on.
            context.getPackageManager().getActivityInfo(new ComponentName(context, CampaignWebViewActivity.class), 0);
         } catch (PackageManager.NameNotFoundException e) {
            PrimoLog.w("\n" + //
                  "=============\n" + //
                  "== WARNING ==\n" + //
                  "=============\n" + //
                  "You have not declared the activity \"" + CampaignWebViewActivity.class.getName() + "\" in your Manifest file.\n" + //
                  "You won't be able to display some campaigns.");

         }
      }

   }


   private void displayCampaign(String actionType, String actionUrl) {
      // A null URL does nothing for any action type, "close" included. "internal" opens
      // CampaignWebViewActivity with the URL under the "campaignUrlKey" extra; "external" and
      // "webview" both hand the URL to the system with ACTION_VIEW; "close" reports
      // CLOSED_CAMPAIGN with isLaunch false.
      if (actionUrl != null) {
         if ("internal".equals(actionType)) {
            try {
               Intent campaignWebView = new Intent(currentActivity, CampaignWebViewActivity.class);
               campaignWebView.putExtra("campaignUrlKey", actionUrl);
               currentActivity.startActivity(campaignWebView);
               // Registers this instance so closing the web view reaches
               // onCampaignWebViewActivityClosed.
               CampaignWebViewActivity.setCampaignWebViewListener(this);
            } catch (Exception e) {
               PrimoLog.w("Unable to open url \"" + actionUrl + "\" internally", e);
            }
         } else if ("external".equals(actionType)) {
            try {
               Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
               currentActivity.startActivity(browserIntent);
            } catch (Exception e) {
               PrimoLog.w("Unable to open url \"" + actionUrl + "\"", e);
            }
         } else if ("webview".equals(actionType)) {
            try {
               Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
               currentActivity.startActivity(browserIntent);
            } catch (Exception e) {
               PrimoLog.w("Unable to open url \"" + actionUrl + "\"", e);
            }
         } else if ("close".equals(actionType)) {
            sessionManager.onTrackCampaignOrButton(currentSession, displayCampaign.campaign.getId(), -1, VisitReport.TypeReport.CLOSED_CAMPAIGN, false);
         } else {
            PrimoLog.e("Unable to recognize PopupButton type\"" + actionType + "\"");
         }
      }
   }


   /**
    * When a Activity is started.
    * 
    * @param activity
    */
   private void internalOnStartActivity(Activity activity) {
      // The start steps, including the AppStateAnalyzer notice, run only while the SDK is usable.
      if (canUsePrimo == true) {

         this.currentActivity = activity;
         // Reset at every activity start, not only the first, so launch delays count from the most
         // recent start.
         startTime = SystemClock.uptimeMillis();

         AppStateAnalyzer.onStartActivity(activity);

         if (showDialogOnStart) {
            showDialogOnStart = false;
            // Posts the campaign whose dialog onStop dismissed; run() builds a new dialog because
            // the old reference was set to null.
            handler.post(displayCampaign);
         }

      }
   }


   /**
    * When an Activity is stopped.
    * 
    * @param activity
    */
   private void internalOnStopActivity(Activity activity) {
      if (canUsePrimo && displayCampaign != null) {
         // A visible dialog is dismissed when its activity stops and flagged for reshowing; when
         // no dialog is held, because none was shown or it was clicked, nothing is reshown.
         Dialog dialog = displayCampaign.getDialog();
         if (dialog != null) {
            dialog.dismiss();
            displayCampaign.setDialog(null);
            showDialogOnStart = true;
         }
      }
      // Called whether or not the SDK is usable, unlike the start path.
      AppStateAnalyzer.onStopActivity(activity);
   }

   /**
    * When the GCM registration id is set.
    * 
    * @param registrationId
    */
   private void internalSetGcmRegistrationId(String registrationId) {
      if (sessionManager != null) {
         // A null id, sent by internalEnablePushWithSenderId for a null sender, is passed on as it
         // is.
         sessionManager.onGcmRegistrationTokenReceived(currentSession, registrationId);
      }
   }

   /**
    * When a notification is read.
    * 
    * @param pri
    * @param lid
    */
   private void onPushNotificationRead(String pri, String lid) {
      trackPushRead(pri, lid);
   }

   /**
    * When a notification is received.
    * 
    * @param pri
    * @param lid
    */
   private void onPushNotificationReceived(String pri, String lid) {
      trackPushReceived(pri, lid);
   }

   /**
    * Track an event
    * 
    * @param context
    * @param pageId
    * @param parameters
    */
   public static void trackEvent(Context context, String pageId, JSONObject parameters) {
      // getInstance may initialize here; the event is dropped silently when no SessionManager
      // exists.
      Primo instance = getInstance(context);
      instance.trackEvent(pageId, parameters);
   }

   /**
    * Track an event.
    * 
    * @param pageId
    * @param parameters
    */
   private void trackEvent(String pageId, JSONObject parameters) {
      if (sessionManager != null) {
         sessionManager.onTrackEvent(currentSession, pageId, parameters);
      }
   }

   /**
    * Track a page view
    * 
    * @param context
    * @param pageId
    * @param parameters
    */
   public static void trackPage(Context context, String pageId, JSONObject parameters) {
      // Same path as trackEvent, forwarded to onTrackPage with the current session, which may be
      // null.
      Primo instance = getInstance(context);
      instance.trackPage(pageId, parameters);
   }

   /**
    * Track a page view
    * 
    * @param pageId
    * @param parameters
    */
   private void trackPage(String pageId, JSONObject parameters) {
      if (sessionManager != null) {
         sessionManager.onTrackPage(currentSession, pageId, parameters);
      }
   }

   private void trackPushRead(String pri, String lid) {
      if (sessionManager != null) {
         sessionManager.onPushNotificationRead(currentSession, pri, lid);
      }
   }


   private void trackPushReceived(String pri, String lid) {
      if (sessionManager != null) {
         sessionManager.onPushNotificationReceived(currentSession, pri, lid);
      }
   }


   private void internalEnablePushWithSenderId(Context context, String senderId, int notificationIconId, GcmListener gcmListener) {

      // The application context is used for Play Services checks, id storage and background
      // registration.
      final Context appContext = context.getApplicationContext();

      if (senderId != null) {

         if (GcmUtils.checkPlayServices(appContext)) {

            this.gcmListener = gcmListener;
            GcmUtils.setNotificationIconId(notificationIconId);

            // Check if the emitter already has an identifier.
            String registrationId = GcmUtils.getRegistrationId(appContext, senderId);

            // No stored id, whether null or empty, starts a background registration; a stored id
            // is reused at once.
            if (registrationId == null || registrationId.length() == 0) {
               registerGcmInBackground(appContext, senderId, gcmListener);
            } else {
               // With a listener, the listener hears the id first and SessionManager after;
               // without one, the id reaches SessionManager only when PrimoLog allows DEBUG output
               // for this class.
               if (gcmListener != null) {
                  gcmListener.onGcmRegistrationIdReceived(registrationId);
                  setGcmRegistrationId(context, registrationId);
               } else if (PrimoLog.canLog(Primo.class, PrimoLog.DEBUG)) {
                  setGcmRegistrationId(context, registrationId);
                  PrimoLog.v("GCM Registration Id: " + registrationId);
               }
            }
         } else {
            PrimoLog.w("No valid Google Play Services APK found.");
         }
      } else {
         // A null sender id sends a null registration id to SessionManager.
         setGcmRegistrationId(context, null);
         PrimoLog.v("GCM Registration removed");
      }
   }



   private void registerGcmInBackground(final Context context, final String senderId, final GcmListener gcmListener) {

      // Registration runs off the main thread; the id is stored through GcmUtils there, and
      // onPostExecute, on the main thread, forwards it to SessionManager and then to the listener,
      // catching listener exceptions. An IOException yields null, and then nothing is forwarded.
      new AsyncTask<Void, Void, String>() {

         @Override
         protected String doInBackground(Void... params) {
            String msg = null;
            try {
               GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
               msg = gcm.register(senderId);
               PrimoLog.v("GCM token = " + msg);
               GcmUtils.storeRegistrationId(context, msg, senderId);
            } catch (IOException ex) {
               PrimoLog.e("Unable to register to GCM", ex);
            }
            return msg;
         }

         @Override
         protected void onPostExecute(String registrationId) {
            if (registrationId != null) {
               setGcmRegistrationId(context, registrationId);
               if (gcmListener != null) {
                  try {
                     gcmListener.onGcmRegistrationIdReceived(registrationId);
                  } catch (Exception e) {
                     PrimoLog.e("Error", e);
                  }
               } else if (PrimoLog.canLog(Primo.class, PrimoLog.DEBUG)) {
                  PrimoLog.v("GCM Registration Id: " + registrationId);
               }
            }
         }
      }.execute(null, null, null);

   }



   /**
    * Will return the {@link GcmListener} that was set with {@link Primo#enablePushWithSenderId(Context, String, int, GcmListener)}.
    * 
    * @return
    */
   public static GcmListener getGcmListener(Context context) {
      // Returns null until enablePushWithSenderId has stored a listener with Play Services
      // available.
      Primo instance = getInstance(context);
      return instance.gcmListener;
   }


   /**
    * A Primo instance.
    * 
    * @return Primo instance.
    */
   private static Primo getInstance(Context context) {
      Primo instance = PrimoSingleton.INSTANCE;
      // Initialization happens once, on the first call with a non-null context; a null context
      // returns the instance as it is, possibly uninitialized.
      if (instance.initialized == false && context != null) {
         instance.initialize(context);
      }
      return instance;
   }


   private class Tag {
      String pageId;
      String[] parameters;


      public Tag(String pageId, String[] parameters) {
         this.pageId = pageId;
         this.parameters = parameters;

      }
   }


   /**
    * One listener serves the positive, neutral and negative buttons of every campaign dialog;
    * run() fills the button fields while building the dialog.
    */
   private class CampaignButtonClickListener implements DialogInterface.OnClickListener {

      private PopupButton positiveButton = null;
      private PopupButton neutralButton  = null;
      private PopupButton negativeButton = null;

      /**
       * Reset by run() for each new dialog; the first click sets it, and later clicks on the same
       * dialog do nothing.
       */
      public boolean alreadyClicked = false;

      @Override
      public void onClick(DialogInterface dialog, int which) {
         if (!alreadyClicked) {
            alreadyClicked = true;
            // Clearing these stops onStop from dismissing an already closed dialog and from
            // reshowing it.
            showDialogOnStart = false;
            displayCampaign.setDialog(null);

            int id = -1;
            PopupButton clickedButton = null;

            if (which == DialogInterface.BUTTON_POSITIVE) {
               PrimoLog.d("Positive button clicked");
               clickedButton = positiveButton;
               id = positiveButton.getId();
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
               PrimoLog.d("Neutral button clicked");
               clickedButton = neutralButton;
               id = neutralButton.getId();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
               PrimoLog.d("Negative button clicked");
               // The fallback "OK" button has no PopupButton behind it.
               if (negativeButton != null) {
                  clickedButton = negativeButton;
                  id = negativeButton.getId();
               }
            }

            // Only buttons backed by a PopupButton are reported, as PRESSED_BUTTON with the
            // button's id, and then run their action through displayCampaign.
            if (clickedButton != null) {
               sessionManager.onTrackCampaignOrButton(currentSession, id, -1, VisitReport.TypeReport.PRESSED_BUTTON, false);
               String actionType = clickedButton.getAction();
               String actionUrl = clickedButton.getUrl();
               displayCampaign(actionType, actionUrl);
            }
         }
      }

   }


   /**
    * Runnable posted on the handler; run() shows whichever campaign setCampaign stored last.
    */
   private class DisplayCampaign implements Runnable {

      private TCampaign campaign = null;
      private Dialog   dialog   = null;
      private boolean  isLaunch   = false;
      private int      scenarioId = -1;


      @Override
      public void run() {
         if (campaign != null) {

            // A campaign with neither URL nor popup is neither shown nor reported.
            if (campaign.getUrl() == null && campaign.getPopup() == null) {
               PrimoLog.v("No url nor Popup for this campaign.");
            } else {

               PrimoLog.v("Will display campaign: " + campaign);

               // Push links are not reported as displayed campaigns.
               if (!campaign.isLink()) {
                  sessionManager.onTrackCampaignOrButton(currentSession, campaign.getId(), scenarioId, VisitReport.TypeReport.DISPLAYED_CAMPAIGN, isLaunch);
               }

               // A URL counts only when it is not null, not the text "null" and not empty;
               // otherwise the popup is used.
               if (campaign.getUrl() != null && !"null".equals(campaign.getUrl()) && !"".equals(campaign.getUrl())) {
                  PrimoLog.v("Campaign is url: " + campaign.getUrl());
                  displayCampaign("internal", campaign.getUrl());
               } else {
                  PrimoLog.v("Campaign is popup: " + campaign.getPopup());
                  if (campaignButtonClickListener == null) {
                     campaignButtonClickListener = new CampaignButtonClickListener();
                  }
                  // Re-arms the shared listener so the first click on this new dialog is handled.
                  campaignButtonClickListener.alreadyClicked = false;

                  try {
                     // A new dialog is built only when none is held and the web view activity is
                     // not in front.
                     if (dialog == null && !CampaignWebViewActivity.class.equals(currentActivity.getClass())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity).setTitle(campaign.getPopup().getTitle()).setMessage(campaign.getPopup().getText()).setCancelable(false);

                        ArrayList<PopupButton> buttons = campaign.getPopup().getButtons();
                        boolean buttonAdded = false;

                        // "confirm" maps to the positive button, "dismiss" to the negative,
                        // "default" to the neutral; reaching "default" ends the loop, so any
                        // button after it is ignored, and a repeated type replaces the earlier
                        // button of that slot.
                        for (PopupButton button : buttons) {
                           if ("confirm".equals(button.getType())) {
                              campaignButtonClickListener.positiveButton = button;
                              builder.setPositiveButton(button.getText(), campaignButtonClickListener);
                              buttonAdded = true;
                           } else if ("dismiss".equals(button.getType())) {
                              campaignButtonClickListener.negativeButton = button;
                              builder.setNegativeButton(button.getText(), campaignButtonClickListener);
                              buttonAdded = true;
                           } else if ("default".equals(button.getType())) {
                              campaignButtonClickListener.neutralButton = button;
                              builder.setNeutralButton(button.getText(), campaignButtonClickListener);
                              buttonAdded = true;
                              break;
                           } else {
                              PrimoLog.v("Ignoring button:\n   " + button + "\n   => Unknown type.");
                           }
                        }

                        if (buttonAdded == false) {
                           // The dialog cannot be cancelled, so without a recognized button an
                           // "OK" button is added to let the user close it.
                           builder.setNegativeButton("OK", campaignButtonClickListener);
                        }


                        PrimoLog.v("Showing dialog");
                        // Keeping the shown dialog lets onStop dismiss it and stops a second run
                        // from stacking another.
                        this.dialog = builder.show();
                     } else {
                        PrimoLog.v("A campaign is already displayed, ignoring this one.");

                     }
                  } catch (Exception e) {
                     PrimoLog.w("Unable to display campaign dialog", e);
                  }
               }
            }
         }
      }

      /**
       * Replaces the campaign data but leaves the dialog alone, so a dialog still showing blocks
       * the new popup.
       */
      public void setCampaign(TCampaign campaign, int scenarioId, boolean isLaunch) {
         this.campaign = campaign;
         this.isLaunch = isLaunch;
         this.scenarioId = scenarioId;
      }

      public Dialog getDialog() {
         return dialog;
      }

      public void setDialog(Dialog dialog) {
         this.dialog = dialog;
      }

   }


   /**
    * <i>Utils class</i> : use it when you receive a Push notification on your
    * <code>Activity</code>. Following an example to illustrate how to use it :<br/>
    * <br/>
    * 
    * <pre>
    * @Override
    * protected void onNewIntent(Intent intent) {
    * 
    *          super.onNewIntent(intent);
    * 
    *          if (Primo.isPrimoPushNotification(intent)) {
    *                 PrimoPushNotification pushNotification = Primo.getPrimoPushNotification(intent);
    *                 Primo.onPushNotificationRead(context, pushNotification.getPri(), pushNotification.getLid());
    *                 
    *                 // Do your business.
    *          }
    *          
    * }
    *         </pre>
    * 
    */
   public static class PrimoPushNotification {

      /**
       * Filled from the pri, lid and data extras by getPrimoPushNotification.
       */
      private String pri     = null;
      private String lid     = null;
      private String message = null;
      
      public String getPri() {
         return pri;
      }
      public void setPri(String pri) {
         this.pri = pri;
      }
      public String getLid() {
         return lid;
      }
      public void setLid(String lid) {
         this.lid = lid;
      }
      public String getMessage() {
         return message;
      }
      public void setMessage(String message) {
         this.message = message;
      }
      
   }


}
