package ly.count.android.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Responsible for handling event queue for serialization needed at some later time for sending to the server.
 * Uses CountlyStore to store the data
 */
public class EventQueue {
    private final CountlyStore countlyStore_;

    /**
     * Constructs EventQueue object. CountlyStore object should be passed 
     * to it in order to store events in there
     * @param countlyStore CountlyStore object
     */
    EventQueue(CountlyStore countlyStore) {
        countlyStore_ = countlyStore;
    }

    /**
     * Returns the number of recorded events queued for sending.
     * @return number of events
     */
    int size() {
        return countlyStore_.events().length;
    }

    /**
     * Removes the queued events from the store and returns them as a JSON array
     * @return String with URL-encoded events JSON
     */
    String events() {
        List<Event> eventsList = countlyStore_.eventsList();
        JSONArray eventArray = new JSONArray();
        for(Event event : eventsList) {
            eventArray.put(event.toJSON());
        }
        String events = eventArray.toString();
        countlyStore_.removeEvents(eventsList);
        try {
            events = URLEncoder.encode(events, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return events;
    }

    /**
     * Records event with the specific key, count and summ provided
     * @param key name of the event
     * @param segmentation key-value pairs
     * @param count count to associate with the event
     * @param sum sum to associate with the event
     */
    void recordEvent(String key, Map<String, Object> segmentation, int count, double sum) {
        int timestamp = Countly.currentTimestamp();
        countlyStore_.addEvent(key, segmentation, timestamp, count, sum);
    }

    CountlyStore getCountlyStore() {
        return countlyStore_;
    }
}
