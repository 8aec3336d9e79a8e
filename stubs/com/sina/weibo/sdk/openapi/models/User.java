// Stand-in for the Weibo Android SDK (not served): a user as the users API answers it.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String idstr;
    public String screen_name;
    public String avatar_large;

    /** The user of a JSON answer, or null when the text is not a JSON object. */
    public static User parse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            User user = new User();
            user.idstr = json.optString("idstr", "");
            user.screen_name = json.optString("screen_name", "");
            user.avatar_large = json.optString("avatar_large", "");
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}
