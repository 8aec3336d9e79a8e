/*
 * Keeps Countly's queued request query strings and event JSON strings in SharedPreferences, each
 * list stored as one string with entries joined by ":::". Every change reads the whole list, edits
 * it and writes it back with commit, and the methods are synchronized so that concurrent changes
 * on one instance do not lose each other's entries. Events go in through Event.toJSON and come
 * back through Event.fromJSON.
 */
package ly.count.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the queued requests and events in SharedPreferences, so that they survive a restart
 * until they reach the server.
 */
public class CountlyStore {
    private static final String PREFERENCES = "COUNTLY_STORE";
    private static final String DELIMITER = ":::";
    private static final String CONNECTIONS_PREFERENCE = "CONNECTIONS";
    private static final String EVENTS_PREFERENCE = "EVENTS";

    private final SharedPreferences preferences_;

    CountlyStore(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("must provide valid context");
        }
        preferences_ = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return the queued request query strings, oldest first
     */
    public synchronized String[] connections() {
        final String joined = preferences_.getString(CONNECTIONS_PREFERENCE, "");
        // An empty stored string means an empty queue; splitting it would yield one empty entry,
        // hence the check. A stored "a:::b" gives ["a", "b"].
        return joined.length() == 0 ? new String[0] : joined.split(DELIMITER);
    }

    /**
     * @return the queued events as their JSON strings
     */
    public synchronized String[] events() {
        final String joined = preferences_.getString(EVENTS_PREFERENCE, "");
        return joined.length() == 0 ? new String[0] : joined.split(DELIMITER);
    }

    /**
     * @return the queued events, oldest first
     */
    public synchronized List<Event> eventsList() {
        final List<Event> events = new ArrayList<Event>();
        for (String s : events()) {
            try {
                // Entries that fail to parse, or parse to null, are left out of the list but stay
                // in storage.
                Event event = Event.fromJSON(new JSONObject(s));
                if (event != null) {
                    events.add(event);
                }
            } catch (JSONException ignored) {
                // a damaged entry is dropped
            }
        }
        return events;
    }

    public synchronized boolean isEmptyConnections() {
        return preferences_.getString(CONNECTIONS_PREFERENCE, "").length() == 0;
    }

    public synchronized void addConnection(final String str) {
        // Null and empty strings are never queued.
        if (str != null && str.length() > 0) {
            final List<String> connections = new ArrayList<String>(Arrays.asList(connections()));
            connections.add(str);
            // commit writes before returning, so the request is on disk once the method is done.
            preferences_.edit().putString(CONNECTIONS_PREFERENCE, join(connections)).commit();
        }
    }

    public synchronized void removeConnection(final String str) {
        if (str != null && str.length() > 0) {
            final List<String> connections = new ArrayList<String>(Arrays.asList(connections()));
            // List.remove drops only the first equal entry, so of two identical queued requests
            // one stays; when nothing matches nothing is written.
            if (connections.remove(str)) {
                preferences_.edit().putString(CONNECTIONS_PREFERENCE, join(connections)).commit();
            }
        }
    }

    public synchronized void addEvent(final String key, final Map<String, Object> segmentation, final int timestamp, final int count, final double sum) {
        final Event event = new Event();
        event.key = key;
        event.segmentation = segmentation;
        event.timestamp = timestamp;
        event.count = count;
        event.sum = sum;
        final List<String> events = new ArrayList<String>(Arrays.asList(events()));
        // escape repeated colons (only possible inside JSON strings) so the delimiter never appears
        events.add(event.toJSON().toString().replace("::", ":\\u003a"));
        preferences_.edit().putString(EVENTS_PREFERENCE, join(events)).commit();
    }

    /**
     * Removes the given events (compared by their JSON form) from the queue.
     */
    public synchronized void removeEvents(final Collection<Event> eventsToRemove) {
        if (eventsToRemove != null && eventsToRemove.size() > 0) {
            final List<String> remove = new ArrayList<String>();
            for (Event e : eventsToRemove) {
                // Matching is by the toJSON string, so a given event removes a stored one only if
                // both serialize identically; each match consumes one entry of this list, so two
                // equal stored events need two given ones to both go.
                remove.add(e.toJSON().toString());
            }
            final List<String> kept = new ArrayList<String>();
            for (String s : events()) {
                try {
                    Event event = Event.fromJSON(new JSONObject(s));
                    if (event != null && remove.remove(event.toJSON().toString())) {
                        continue;
                    }
                } catch (JSONException ignored) {
                    // Unparseable entries are dropped from storage here as well, not kept.
                    continue;
                }
                kept.add(s);
            }
            preferences_.edit().putString(EVENTS_PREFERENCE, join(kept)).commit();
        }
    }

    private static String join(final Collection<String> collection) {
        final StringBuilder builder = new StringBuilder();
        for (String s : collection) {
            // The delimiter goes only between entries, so a single entry is stored as is.
            if (builder.length() > 0) {
                builder.append(DELIMITER);
            }
            builder.append(s);
        }
        return builder.toString();
    }
}
