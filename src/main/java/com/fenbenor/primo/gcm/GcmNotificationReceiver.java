package com.fenbenor.primo.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenbenor.primo.Primo;

/*
* This class is used to handle clicks on push notifications.
* */
public class GcmNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is "pri##lid" as set in GcmIntentService.sendNotification. An empty lid
		// leaves split with one element, which is then read as a null lid.
		String[] priAndlid = intent.getAction().split("##");

		if(priAndlid != null && priAndlid.length > 0) {
			if (priAndlid.length == 1) {
				Primo.onPushNotificationRead(context, priAndlid[0], null);
			}
			else {
				Primo.onPushNotificationRead(context, priAndlid[0], priAndlid[1]);
			}
		}

		// NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP reuses the
		// launcher activity if it is already in the task.
		PackageManager packageManager = context.getPackageManager();
		// Create a new intent which will launch our main activity.
		Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName()).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(launchIntent);
	}

}
