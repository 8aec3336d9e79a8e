package ly.count.android.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One custom event as queued in CountlyStore and sent in the "events" parameter.
 */
public class Event {
    public String key;
    public Map<String, Object> segmentation;
    public int count;
    public double sum;
    public int timestamp;

    /**
     * @return the JSON object the server expects for this event
     */
    JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("count", count);
            json.put("sum", sum);
            json.put("timestamp", timestamp);
            if (segmentation != null) {
                json.put("segmentation", new JSONObject(segmentation));
            }
        } catch (JSONException e) {
            if (Countly.sharedInstance().isLoggingEnabled()) {
                android.util.Log.w(Countly.TAG, "Got exception converting an Event to JSON", e);
            }
        }
        return json;
    }

    /**
     * @return the event read back from its JSON form, or null if the JSON has no key
     */
    static Event fromJSON(final JSONObject json) {
        Event event = new Event();
        event.key = json.optString("key", null);
        if (event.key == null || event.key.length() == 0) {
            return null;
        }
        event.count = json.optInt("count");
        event.sum = json.optDouble("sum", 0);
        event.timestamp = json.optInt("timestamp");
        JSONObject segmentation = json.optJSONObject("segmentation");
        if (segmentation != null) {
            event.segmentation = new HashMap<String, Object>();
            Iterator<String> keys = segmentation.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                event.segmentation.put(k, segmentation.opt(k));
            }
        }
        return event;
    }
}
