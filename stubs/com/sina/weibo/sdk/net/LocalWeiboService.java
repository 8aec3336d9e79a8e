// Stand-in for the Weibo service behind the Weibo Android SDK (not served; there is no Weibo
// here). It answers the SDK stand-in's calls on the device: one local user, access tokens it
// issued and has not revoked, and the statuses uploaded so far (text in shared preferences,
// picture as a PNG under files/weibo_standin/). Answers reach RequestListeners on the main thread.
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public final class LocalWeiboService {
    /** Lifetime of an issued token: 30 days. */
    static final long TOKEN_LIFETIME_SECONDS = 30L * 24L * 3600L;

    private static final String PREFERENCES_NAME = "weibo_standin_service";
    private static final String KEY_UID = "uid";
    private static final String KEY_NEXT_STATUS_ID = "next_status_id";
    private static final String KEY_STATUSES = "statuses";
    private static final String TOKEN_PREFIX = "token.";

    private LocalWeiboService() {
    }

    /** A request run here, answered through the listener. */
    public interface Call {
        String run() throws WeiboException;
    }

    /** Runs call and hands its answer, or its WeiboException, to listener on the main thread. */
    public static void answer(final Call call, final RequestListener listener) {
        String response = null;
        WeiboException error = null;
        try {
            response = call.run();
        } catch (WeiboException e) {
            error = e;
        }
        final String finalResponse = response;
        final WeiboException finalError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (finalError != null) {
                    listener.onWeiboException(finalError);
                } else {
                    listener.onComplete(finalResponse);
                }
            }
        });
    }

    /** Grants a new token for the local user: the bundle an authorisation completes with. */
    public static Bundle authorize(Context context, String appKey) {
        SharedPreferences pref = preferences(context);
        String token = UUID.randomUUID().toString().replace("-", "");
        String uid = localUid(context);
        long expiresTime = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L;
        pref.edit().putLong(TOKEN_PREFIX + token, expiresTime).commit();

        Bundle values = new Bundle();
        values.putString(Oauth2AccessToken.KEY_UID, uid);
        values.putString(Oauth2AccessToken.KEY_ACCESS_TOKEN, token);
        values.putString(Oauth2AccessToken.KEY_EXPIRES_IN, Long.toString(TOKEN_LIFETIME_SECONDS));
        return values;
    }

    /** users/show: the local user's JSON. */
    public static String showUser(Context context, Oauth2AccessToken accessToken, long uid) throws WeiboException {
        String localUid = checkToken(context, accessToken);
        if (!localUid.equals(Long.toString(uid))) {
            throw new WeiboException("20003: User does not exists");
        }
        try {
            return localUser(localUid).toString();
        } catch (JSONException e) {
            throw new WeiboException(e.getMessage(), e);
        }
    }

    /** statuses/upload: records the status and its picture, answers the new status's JSON. */
    public static String uploadStatus(Context context, Oauth2AccessToken accessToken, String text, Bitmap picture) throws WeiboException {
        String uid = checkToken(context, accessToken);
        if (text == null || text.length() == 0) {
            throw new WeiboException("10016: Miss required parameter (status)");
        }
        if (picture == null) {
            throw new WeiboException("10016: Miss required parameter (pic)");
        }
        SharedPreferences pref = preferences(context);
        long id = pref.getLong(KEY_NEXT_STATUS_ID, 1L);

        File directory = new File(context.getFilesDir(), "weibo_standin");
        File pictureFile = new File(directory, id + ".png");
        directory.mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(pictureFile);
            if (!picture.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new WeiboException("20012: Picture could not be encoded");
            }
        } catch (IOException e) {
            throw new WeiboException(e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }

        try {
            String createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
            // created_at comes first, as in the service's answers.
            String status = "{\"created_at\":" + JSONObject.quote(createdAt)
                    + ",\"id\":" + id
                    + ",\"idstr\":" + JSONObject.quote(Long.toString(id))
                    + ",\"text\":" + JSONObject.quote(text)
                    + ",\"original_pic\":" + JSONObject.quote(pictureFile.toURI().toString())
                    + ",\"user\":" + localUser(uid).toString() + "}";
            JSONArray statuses = getStatuses(context);
            statuses.put(new JSONObject(status));
            pref.edit().putLong(KEY_NEXT_STATUS_ID, id + 1).putString(KEY_STATUSES, statuses.toString()).commit();
            return status;
        } catch (JSONException e) {
            throw new WeiboException(e.getMessage(), e);
        }
    }

    /** account/end_session: revokes the token. */
    public static String revoke(Context context, Oauth2AccessToken accessToken) throws WeiboException {
        checkToken(context, accessToken);
        preferences(context).edit().remove(TOKEN_PREFIX + accessToken.getToken()).commit();
        return "{\"result\":\"true\"}";
    }

    /** The statuses uploaded so far, oldest first (each with created_at, id, text, original_pic, user). */
    public static JSONArray getStatuses(Context context) {
        try {
            return new JSONArray(preferences(context).getString(KEY_STATUSES, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The uid the token was issued for; a token never issued, revoked or expired is refused. */
    private static String checkToken(Context context, Oauth2AccessToken accessToken) throws WeiboException {
        if (accessToken == null || accessToken.getToken() == null) {
            throw new WeiboException("21332: invalid_access_token");
        }
        long expiresTime = preferences(context).getLong(TOKEN_PREFIX + accessToken.getToken(), 0L);
        if (expiresTime == 0L) {
            throw new WeiboException("21332: invalid_access_token");
        }
        if (System.currentTimeMillis() >= expiresTime) {
            throw new WeiboException("21327: expired_token");
        }
        return localUid(context);
    }

    private static String localUid(Context context) {
        SharedPreferences pref = preferences(context);
        String uid = pref.getString(KEY_UID, null);
        if (uid == null) {
            uid = Long.toString(1000000000L + new Random().nextInt(1000000000));
            pref.edit().putString(KEY_UID, uid).commit();
        }
        return uid;
    }

    private static JSONObject localUser(String uid) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("id", Long.parseLong(uid));
        user.put("idstr", uid);
        user.put("screen_name", "user" + uid);
        user.put("name", "user" + uid);
        user.put("avatar_large", "");
        return user;
    }

    private static SharedPreferences preferences(Context context) {
        Context application = context.getApplicationContext();
        return (application != null ? application : context).getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
