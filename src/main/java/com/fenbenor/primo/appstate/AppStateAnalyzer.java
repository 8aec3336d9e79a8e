package com.fenbenor.primo.appstate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Works out foreground and background from the activities' onStart/onStop calls. The first
 * started activity brings the application to the foreground; when the last one stops, the
 * application goes to the background unless another activity starts within
 * {@link #BACKGROUND_DELAY_MS} (moving from one activity to the next is no background).
 * Foreground and background therefore always alternate.
 */
public class AppStateAnalyzer {

   static final long BACKGROUND_DELAY_MS = 1000;

   private static final String PREFERENCES = "android_ps_appstate";
   private static final String LAUNCH_NUMBER_KEY = "launch_number";

   private static final List<AppStateListener> listeners = new ArrayList<AppStateListener>();
   private static final Handler handler = new Handler(Looper.getMainLooper());

   private static int startedActivities = 0;
   private static boolean inForeground = false;
   private static boolean launched = false;
   private static int launchNumber = 0;

   private static final Runnable enterBackground = new Runnable() {
      @Override
      public void run() {
         if (startedActivities == 0 && inForeground) {
            inForeground = false;
            for (AppStateListener listener : new ArrayList<AppStateListener>(listeners)) {
               listener.onApplicationDidEnterBackground();
            }
         }
      }
   };

   private AppStateAnalyzer() {
   }

   public static void addAppStateListener(AppStateListener listener) {
      if (listener != null && !listeners.contains(listener)) {
         listeners.add(listener);
      }
   }

   public static void onStartActivity(Activity activity) {
      startedActivities++;
      handler.removeCallbacks(enterBackground);
      if (!inForeground) {
         inForeground = true;
         boolean awakeFromBackground = launched;
         if (!launched) {
            launched = true;
            launchNumber = nextLaunchNumber(activity);
         }
         for (AppStateListener listener : new ArrayList<AppStateListener>(listeners)) {
            listener.onApplicationDidEnterForeground(awakeFromBackground, launchNumber);
         }
      }
   }

   public static void onStopActivity(Activity activity) {
      if (startedActivities > 0) {
         startedActivities--;
      }
      if (startedActivities == 0 && inForeground) {
         handler.removeCallbacks(enterBackground);
         handler.postDelayed(enterBackground, BACKGROUND_DELAY_MS);
      }
   }

   /**
    * Counts this launch in the persisted launch counter.
    */
   private static int nextLaunchNumber(Context context) {
      SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      int number = preferences.getInt(LAUNCH_NUMBER_KEY, 0) + 1;
      preferences.edit().putInt(LAUNCH_NUMBER_KEY, number).apply();
      return number;
   }
}
