// Stand-in for the Gigya Android SDK (not served): GSObject, the SDK's key/value bag for request
// parameters and user data. Only the members the app calls.
package com.gigya.socialize;

import java.util.LinkedHashMap;
import java.util.Map;

public class GSObject {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public GSObject() {
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    /** The value under key as a string, or defaultValue when the key is absent or null. */
    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
