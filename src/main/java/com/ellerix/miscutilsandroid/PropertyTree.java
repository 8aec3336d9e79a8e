package com.ellerix.miscutilsandroid;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * In-process key/value event tree. Keys are slash paths such as
 * "/Application/DataModel/Refreshed". Every set of a key notifies the subscribers of that key,
 * even when the value is equal to the stored one, always on the main thread: at once when set there,
 * otherwise posted to the main looper (the value is stored at once), because subscribers update views.
 */
public class PropertyTree {

    public interface Subscriber {
        void onValueChanged(String key, Object val);
    }

    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, List<Subscriber>> subscribers = new HashMap<String, List<Subscriber>>();

    public PropertyTree() {
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    /**
     * Stores the value and tells each subscriber of the key. The subscriber list is copied first,
     * so a subscriber may subscribe or unsubscribe from inside its callback.
     */
    public void set(final String key, final Object val) {
        final List<Subscriber> toNotify;
        synchronized (this) {
            values.put(key, val);
            List<Subscriber> list = subscribers.get(key);
            toNotify = (list == null) ? null : new ArrayList<Subscriber>(list);
        }

        if (toNotify == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            for (Subscriber subscriber : toNotify) {
                subscriber.onValueChanged(key, val);
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A subscriber that left the key before the post ran is not told.
                    for (Subscriber subscriber : toNotify) {
                        if (isSubscribed(key, subscriber)) {
                            subscriber.onValueChanged(key, val);
                        }
                    }
                }
            });
        }
    }

    private synchronized boolean isSubscribed(String key, Subscriber subscriber) {
        List<Subscriber> list = subscribers.get(key);
        return list != null && list.contains(subscriber);
    }

    /**
     * Stores the value without telling anyone.
     */
    public synchronized void setNoUpdate(String key, Object val) {
        values.put(key, val);
    }

    /**
     * A subscriber is added once per key; subscribing again to the same key does nothing.
     */
    public synchronized void subscribe(String key, Subscriber subscriber) {
        List<Subscriber> list = subscribers.get(key);
        if (list == null) {
            list = new ArrayList<Subscriber>();
            subscribers.put(key, list);
        }
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    /**
     * Removes the subscriber from every key it watches.
     */
    public synchronized void unSubscribe(Subscriber subscriber) {
        Iterator<Map.Entry<String, List<Subscriber>>> it = subscribers.entrySet().iterator();
        while (it.hasNext()) {
            List<Subscriber> list = it.next().getValue();
            list.remove(subscriber);
            if (list.isEmpty()) {
                it.remove();
            }
        }
    }
}
