package com.ellerix.makeupgeniusandroid;

import android.content.Intent;

import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;

/**
 * How Messenger started the app. When Messenger opens the app to pick content (ACTION_PICK, the
 * reply and compose flows), picking is true and threadParams holds the thread's parameters read
 * by the Messenger SDK (null if the intent does not come from Messenger). Otherwise the app was
 * launched by the user: threadParams is null and picking is false.
 */
public class MesShareContext {
    public MessengerThreadParams threadParams;
    public boolean picking;

    public static MesShareContext fromIntent(Intent intent) {
        MesShareContext context = new MesShareContext();
        if (intent != null && Intent.ACTION_PICK.equals(intent.getAction())) {
            context.threadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);
            context.picking = true;
        }
        return context;
    }
}
