// Stand-in for the Weibo Android SDK (not served): an OAuth 2 access token (uid, token, absolute
// expiry in milliseconds), as the SDK's authorisation bundle carries it.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    public static final String KEY_UID = "uid";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    /** Lifetime in seconds, as a decimal string. */
    public static final String KEY_EXPIRES_IN = "expires_in";

    private String uid = "";
    private String token = "";
    private long expiresTime;

    public Oauth2AccessToken() {
    }

    /** The token of an authorisation bundle; a missing or malformed lifetime leaves expiry at 0. */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        accessToken.setUid(bundle.getString(KEY_UID, ""));
        accessToken.setToken(bundle.getString(KEY_ACCESS_TOKEN, ""));
        String expiresIn = bundle.getString(KEY_EXPIRES_IN, "");
        try {
            long seconds = Long.parseLong(expiresIn);
            accessToken.setExpiresTime(seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0);
        } catch (NumberFormatException e) {
            accessToken.setExpiresTime(0);
        }
        return accessToken;
    }

    /** A token is usable while it is non-empty and its expiry is set and still ahead. */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime != 0 && System.currentTimeMillis() < expiresTime;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
