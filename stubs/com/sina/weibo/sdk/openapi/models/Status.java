// Stand-in for the Weibo Android SDK (not served): a status as the statuses API answers it.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {
    public String id;

    /** The status of a JSON answer, or null when the text is not a JSON object. */
    public static Status parse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            Status status = new Status();
            status.id = json.optString("idstr", json.optString("id", ""));
            return status;
        } catch (JSONException e) {
            return null;
        }
    }
}
