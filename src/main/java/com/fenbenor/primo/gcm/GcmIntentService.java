/*
 * Routes each incoming GCM intent by its message type. Send errors and deletions go to the app's
 * GcmListener. Primo pushes may become a notification, and other messages go to the listener. For
 * a Primo push the listener decides first. When it returns false, or there is no listener, a
 * notification is posted only if the message is non-null and a registration id is still held, and
 * Primo is told the push was received. Tapping the notification broadcasts to
 * GcmNotificationReceiver with pri and lid packed into the action. After the routing, the wake
 * lock taken by the broadcast receiver is released.
 */
package com.fenbenor.primo.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenbenor.primo.Primo;
import com.fenbenor.primo.utils.DeviceInfo;
import com.fenbenor.primo.utils.PrimoLog;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;

	/**
	 * The name labels the IntentService worker thread, which handles intents one at a time off the
	 * UI thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if(PrimoLog.canLog(getClass(), PrimoLog.DATA)) {
			PrimoLog.v("A push message has been received. Intent: " + intent + ". Extras: " + extras);
		}
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// Types other than the three tested below match no branch, so such intents are only
		// released.
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			// May be null, so each branch checks it before calling.
			GcmListener gcmListener = Primo.getGcmListener(this);
			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				if(gcmListener != null) {
					gcmListener.onSendErrorMessageReceived(intent);
				}
			}
			else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				if(gcmListener != null) {
					gcmListener.onDeleteMessageReceived(intent);
				}
			}
			else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Separates Primo pushes from the app's own messages.
				boolean isPrimoMessage = Primo.isPrimoPushNotification(intent);
				if(isPrimoMessage) {
					Primo.PrimoPushNotification primoPushNotification = Primo.getPrimoPushNotification(intent);
					String lid = primoPushNotification.getLid();
					String pri = primoPushNotification.getPri();
					String message = primoPushNotification.getMessage();
					if(gcmListener != null) {
						// true means the app handled the push itself, so no notification is posted
						// and nothing is reported to Primo.
						boolean messageHandled = gcmListener.onPrimoMessageReceived(intent, message, pri, lid);
						// In case the message hasn't been handled by the GcmListener, display a notification with it.
						if(!messageHandled){
							// A null registration id means the GCM token was removed, so the push
							// is dropped.
							if(DeviceInfo.getGcmRegistrationId() != null){
								sendNotification(message, pri, lid);
								// Reported only when message is not null, as sendNotification
								// shows nothing otherwise.
								if(message != null) {
									Primo.onPushNotificationReceived(getApplicationContext(), pri, lid);
									PrimoLog.v("The GCM listener has not handled the push message, displaying a notification.");
								}
							}
							else{
								PrimoLog.v("The GCM token was removed, no notification.");
							}
						}
					}
					else if(message != null) {
						if(DeviceInfo.getGcmRegistrationId() != null){
							sendNotification(message, pri, lid);
							Primo.onPushNotificationReceived(getApplicationContext(), pri, lid);
							PrimoLog.v("There is no GCM listener, displaying a notification.");
						}
						else{
							PrimoLog.v("The GCM token was removed, no notification.");
						}
					}
				}
				else if(gcmListener != null) {
					// Without a listener, non-Primo messages are dropped.
					gcmListener.onMessageReceived(intent);
				}
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String message, String pri, String lid) {
		if(message == null) return;

		final NotificationManager notificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		int iconId;
		String applicationLabel;

		PackageManager packageManager = getPackageManager();

		//Here we create the intent which will launch our launcher activity.
		final Intent intent = new Intent(this, GcmNotificationReceiver.class);
		// GcmNotificationReceiver splits the action on "##" to recover pri and lid; for example,
		// pri "a" and lid "b" give "a##b". The action takes part in intent matching, so each pri
		// and lid pair gets its own PendingIntent even with request code 0.
		intent.setAction(pri + "##" + lid);
		final PendingIntent contentIntent =
				PendingIntent.getBroadcast(this, 0, intent, 0);

		//retrieve the icon of the application which is what we want as the small icon in the notification.
		try {
			// The application icon and label fill the notification. If the lookup fails, the icon
			// id becomes 0 and the title null.
			final ApplicationInfo ai = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			iconId = ai.icon;
			try {
				applicationLabel = getResources().getString(ai.labelRes);
			}catch(final Resources.NotFoundException nfe){
				// Fall back to the name attribute.
				applicationLabel = ai.name;
			}
		} catch (final PackageManager.NameNotFoundException e) {
			iconId = 0;
			applicationLabel = null;
			PrimoLog.e("Unable to retrieve application info", e);
		}
		// Override notification small icon with the one programmatically set, if any.
		int smallIconId = GcmUtils.getNotificationIconId();
		// A registered icon id above 0 wins. The default of 0 falls back to ai.icon.
		smallIconId = smallIconId > 0 ? smallIconId : iconId;

		// Build notification.
		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(smallIconId)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), iconId))
		.setAutoCancel(true)
		.setContentTitle(applicationLabel)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		.setContentText(message)
		.setContentIntent(contentIntent);

		// The id is the current time in seconds, so two notifications posted within the same
		// second share an id and the later one replaces the earlier.
		notificationManager.notify((int) (System.currentTimeMillis()/1000), mBuilder.build());
	}
}
