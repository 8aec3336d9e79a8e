// Stand-in for AppsFlyer's old static tracking API (not served: the served 4.8.13 no longer has
// it; an ad/attribution service whose server can't be had). It keeps the developer key and
// records each install and in-app event it is asked to send, in order, instead of sending them.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsFlyerLib {

    /** One tracking call as it would have been sent. */
    public static class Tracking {
        public final String appsFlyerKey;
        public final String packageName;
        /** null for the install (launch) tracking */
        public final String eventName;
        public final String eventKey;
        public final String eventValue;

        Tracking(String appsFlyerKey, String packageName, String eventName, String eventKey, String eventValue) {
            this.appsFlyerKey = appsFlyerKey;
            this.packageName = packageName;
            this.eventName = eventName;
            this.eventKey = eventKey;
            this.eventValue = eventValue;
        }

        public boolean isInstall() {
            return eventName == null && eventKey == null;
        }
    }

    private static String appsFlyerKey;
    private static final List<Tracking> sent = new ArrayList<Tracking>();

    public static synchronized void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    /**
     * Tracks the app's launch (install/open).
     * @throws IllegalStateException when no developer key was set
     */
    public static synchronized void sendTracking(Context context) {
        record(context, null, null, null);
    }

    /**
     * Tracks an in-app event; the old API takes the event as a name plus one key and value.
     * @throws IllegalStateException when no developer key was set
     */
    public static synchronized void sendTrackingWithEvent(Context context, String eventName, String eventKey, String eventValue) {
        record(context, eventName, eventKey, eventValue);
    }

    private static void record(Context context, String eventName, String eventKey, String eventValue) {
        if (appsFlyerKey == null || appsFlyerKey.length() == 0) {
            throw new IllegalStateException("AppsFlyer developer key is not set");
        }
        sent.add(new Tracking(appsFlyerKey, context.getPackageName(), eventName, eventKey, eventValue));
    }

    /**
     * @return what was tracked so far, oldest first
     */
    public static synchronized List<Tracking> getSentTrackings() {
        return Collections.unmodifiableList(new ArrayList<Tracking>(sent));
    }
}
