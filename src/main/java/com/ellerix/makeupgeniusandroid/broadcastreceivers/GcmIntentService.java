package com.ellerix.makeupgeniusandroid.broadcastreceivers;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;

/**
 * The app's push notification service. Push messages themselves are shown by the Primo SDK
 * (com.fenbenor.primo.gcm.GcmIntentService); this service removes the app's push notifications,
 * e.g. before the app quits.
 */
public class GcmIntentService extends IntentService
{
    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    /**
     * Removes every push notification the app shows (the SDK gives each one its own id).
     */
    public static void removeNotification()
    {
        Context context = LOrealParisAndroidApplication.getInstance();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        removeNotification();
    }
}
