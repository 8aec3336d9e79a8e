// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm, not served: the service is
// retired and play-services-gcm is not to be had). register() hands out a registration id of this
// installation for the sender (kept in SharedPreferences, so it is stable until unregister());
// deliverMessage() plays the part of the GCM connection: it broadcasts a downstream message as the
// com.google.android.c2dm.intent.RECEIVE intent that the app's receivers handle.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final String MESSAGE_TYPE_EXTRA = "message_type";
    private static final String PREFERENCES = "gcm_stand_in";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Registers this installation for messages from the given senders. Blocking, like the real call.
     * @return the registration id
     * @throws IOException ERROR_MAIN_THREAD on the main thread, ERROR_SERVICE_NOT_AVAILABLE without a sender
     */
    public String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException(ERROR_MAIN_THREAD);
        }
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
            throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
        }
        String key = "registration_id:" + join(senderIds);
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(key, null);
        if (id == null) {
            id = "APA91b" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(key, id).commit();
        }
        return id;
    }

    /**
     * Forgets every registration id of this installation.
     */
    public void unregister() throws IOException {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * @return the message type of a received GCM intent; plain messages carry none
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !RECEIVE_ACTION.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(MESSAGE_TYPE_EXTRA);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Delivers a downstream message to the app, as the GCM connection does: an ordered broadcast of
     * RECEIVE_ACTION to the app's package with the message data as extras.
     * @param messageType null for a plain message, or MESSAGE_TYPE_DELETED / MESSAGE_TYPE_SEND_ERROR
     */
    public static void deliverMessage(Context context, String messageType, Bundle data) {
        Intent intent = new Intent(RECEIVE_ACTION);
        intent.setPackage(context.getPackageName());
        if (data != null) {
            intent.putExtras(data);
        }
        if (messageType != null) {
            intent.putExtra(MESSAGE_TYPE_EXTRA, messageType);
        }
        context.sendOrderedBroadcast(intent, null);
    }

    private static String join(String[] values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
