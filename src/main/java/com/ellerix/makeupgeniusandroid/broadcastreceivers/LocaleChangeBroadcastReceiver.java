/*
 * Receives broadcasts and ignores them: onReceive has an empty body, so delivery has no effect.
 */
package com.ellerix.makeupgeniusandroid.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocaleChangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
