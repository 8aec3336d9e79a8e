/*
 * Sends Primo's messages to the Android log under one tag, filtered by a level bit mask and by
 * muted classes and packages. init copies the level and both mute sets from a LogConfig; until it
 * runs the level is zero and every message is dropped. Each log method tests its own bit first,
 * then, only when something is muted, finds the calling class from the stack and lets canLog
 * decide.
 */
package com.fenbenor.primo.utils;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;

/**
 * Primo's log. The level is a bit mask: 1 errors, 2 warnings, 4 debug, 8 verbose, 16 data dumps
 * (31 logs everything). Packages and classes can be muted.
 */
public class PrimoLog {

   public static final byte ERROR = 1;
   public static final byte WARNING = 2;
   public static final byte DEBUG = 4;
   public static final byte VERBOSE = 8;
   public static final byte DATA = 16;

   private static final String TAG = "Primo";

   /**
    * Fields are volatile so that log calls on any thread see what init last set.
    */
   private static volatile byte logLevel = 0;
   private static volatile HashSet<String> packagesToMute = null;
   private static volatile HashSet<Class<?>> classesToMute = null;

   /**
    * What Primo's log shows.
    */
   public interface LogConfig {
      byte getLogLevel();

      HashSet<String> getPackagesToMute();

      HashSet<Class<?>> getClassesToMute();
   }

   private PrimoLog() {
   }

   public static void init(Context context, LogConfig config) {
      logLevel = config.getLogLevel();
      packagesToMute = config.getPackagesToMute();
      classesToMute = config.getClassesToMute();
   }

   /**
    * @return whether a message of this level from this class is shown
    */
   public static boolean canLog(Class<?> clazz, byte level) {
      // Levels combine by bitwise AND: with a level of 6 (warnings plus debug) a WARNING or DEBUG
      // message passes, an ERROR one stops here.
      if ((logLevel & level) == 0) {
         return false;
      }
      if (clazz != null) {
         // Each volatile set is read once into a local, so the null check and the lookup use the
         // same set even if init replaces it in between.
         HashSet<Class<?>> classes = classesToMute;
         if (classes != null && classes.contains(clazz)) {
            return false;
         }
         HashSet<String> packages = packagesToMute;
         if (packages != null && clazz.getPackage() != null) {
            String name = clazz.getPackage().getName();
            for (String muted : packages) {
               // The appended dot makes a muted package cover its subpackages by whole name:
               // muting "a.b" mutes "a.b" and "a.b.c" but not "a.bc".
               if (name.equals(muted) || name.startsWith(muted + ".")) {
                  return false;
               }
            }
         }
      }
      return true;
   }

   /**
    * The class that called the log method, when muting needs it.
    */
   private static Class<?> caller() {
      // With nothing muted the stack walk is skipped and null is returned, so canLog checks only
      // the level.
      if ((classesToMute == null || classesToMute.isEmpty()) && (packagesToMute == null || packagesToMute.isEmpty())) {
         return null;
      }
      StackTraceElement[] stack = new Throwable().getStackTrace();
      for (StackTraceElement element : stack) {
         // The first frames belong to PrimoLog itself (caller and the log method), so the first
         // frame from another class is the one that logged.
         if (!element.getClassName().equals(PrimoLog.class.getName())) {
            try {
               // Passing false loads the caller class without running its static initializers.
               return Class.forName(element.getClassName(), false, PrimoLog.class.getClassLoader());
            } catch (ClassNotFoundException e) {
               return null;
            }
         }
      }
      return null;
   }

   public static void v(String message) {
      // The bit is tested before caller() so that a disabled level never pays for the stack walk.
      if ((logLevel & VERBOSE) != 0 && canLog(caller(), VERBOSE)) {
         Log.v(TAG, message);
      }
   }

   public static void d(String message) {
      if ((logLevel & DEBUG) != 0 && canLog(caller(), DEBUG)) {
         Log.d(TAG, message);
      }
   }

   public static void w(String message) {
      if ((logLevel & WARNING) != 0 && canLog(caller(), WARNING)) {
         Log.w(TAG, message);
      }
   }

   public static void w(String message, Throwable throwable) {
      if ((logLevel & WARNING) != 0 && canLog(caller(), WARNING)) {
         Log.w(TAG, message, throwable);
      }
   }

   public static void e(String message) {
      if ((logLevel & ERROR) != 0 && canLog(caller(), ERROR)) {
         Log.e(TAG, message);
      }
   }

   public static void e(String message, Throwable throwable) {
      if ((logLevel & ERROR) != 0 && canLog(caller(), ERROR)) {
         Log.e(TAG, message, throwable);
      }
   }
}
