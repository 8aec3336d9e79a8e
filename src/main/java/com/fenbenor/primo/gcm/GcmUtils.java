package com.fenbenor.primo.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenbenor.primo.utils.PrimoLog;

/**
 * Keeps the GCM registration id in private preferences, keyed to the sender id and app version
 * code. Also holds the notification icon override.
 */
public class GcmUtils {
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_SENDER_ID = "senderId";
	private static final String GCM_PREFERENCES_NAME = "PrimoGcmPreferences";

	/**
	 * 0 means no override, and GcmIntentService then uses the application icon.
	 */
	private static int notificationIconId = 0;

	/**
	 * Checks the device for Google Play Services APK. Returns false if it is not available.
	 */
	public static boolean checkPlayServices(Context context) {
		boolean isPlayServiceVerificationOk = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			PrimoLog.v("This device is not supported.");
			isPlayServiceVerificationOk = false;
		}
		return isPlayServiceVerificationOk;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
	 * 
	 * @param context application's context.
	 * @param regId registration ID
	 */
	public static void storeRegistrationId(Context context, String regId, String senderId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		// The version is saved so that getRegistrationId can discard the id after an app update.
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.putString(PROPERTY_SENDER_ID, senderId);
		// commit writes synchronously, so all three values are persisted together before
		// returning.
		editor.commit();
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * 
	 * @return registration ID, or null if there is no valid existing registration ID.
	 */
	public static String getRegistrationId(Context context, String senderId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, null);
		// An empty stored id is treated the same as a missing one.
		if (registrationId == null || registrationId.length() == 0) {
			PrimoLog.v("Registration id not found.");
			registrationId = null;
		} else {
			final String registeredSenderId = prefs.getString(PROPERTY_SENDER_ID, null);
			// A missing stored sender id also invalidates the registration, as does a different
			// one.
			if (registeredSenderId == null || !registeredSenderId.equals(senderId)) {
				// Sender id has changed since the last registration, so this is stale.
				PrimoLog.v("Sender id changed. Ignore previous registration id.");
				registrationId = null;
			} else {
				// Check if app was updated; if so, the stored registration id is ignored.
				int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
				int currentVersion = getAppVersion(context);

				if (registeredVersion != currentVersion) {
					PrimoLog.v("App version changed. Ignore previous registration id.");
					registrationId = null;
				}
			}
		}
		return registrationId;
	}

	private static SharedPreferences getGcmPreferences(Context context) {
		return context.getSharedPreferences(GCM_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// Stays 0 if the package cannot be found. An id stored under that failure then matches
		// only while the lookup keeps failing.
		int appVersion = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			PrimoLog.e("Unable to get the app version!", e);
		}
		return appVersion;
	}

	public static void setNotificationIconId(int id) {
		notificationIconId = id;
	}
	public static int getNotificationIconId() {
		return notificationIconId;
	}

}
