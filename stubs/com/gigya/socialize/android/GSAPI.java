// Stand-in for the Gigya Android SDK (not served): GSAPI, a plain local sign-in. There is no Gigya
// service here: login signs in this device's local user for the requested provider (made once and
// kept in shared preferences, like the session), answers locally and calls the listeners on the
// main thread; logout ends the session. Only the members the app calls.
package com.gigya.socialize.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.event.GSSocializeEventListener;

import java.util.Random;
import java.util.UUID;

public class GSAPI {
    /** Error code of a request that lacks a required parameter. */
    static final int MISSING_REQUIRED_PARAMETER = 400002;

    private static final String PREFERENCES_NAME = "gigya_standin";
    private static GSAPI instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private String apiKey;
    private GSSession session;
    private GSSocializeEventListener socializeEventListener;

    public static synchronized GSAPI getInstance() {
        if (instance == null) {
            instance = new GSAPI();
        }
        return instance;
    }

    /** Binds the SDK to the application and restores a session kept from an earlier run. */
    public void initialize(Context context, String apiKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.apiKey = apiKey;
        SharedPreferences pref = preferences();
        String token = pref.getString("session.token", null);
        session = token != null
                ? new GSSession(token, pref.getString("session.secret", null), pref.getLong("session.expiration", 0))
                : null;
    }

    public void setSocializeEventListener(GSSocializeEventListener listener) {
        socializeEventListener = listener;
    }

    public GSSession getSession() {
        return session;
    }

    public void setSession(GSSession session) {
        this.session = session;
        if (context != null) {
            SharedPreferences.Editor editor = preferences().edit();
            if (session == null) {
                editor.remove("session.token").remove("session.secret").remove("session.expiration");
            } else {
                editor.putString("session.token", session.token)
                        .putString("session.secret", session.secret)
                        .putLong("session.expiration", session.expirationTime);
            }
            editor.commit();
        }
    }

    /**
     * Signs in the local user of params' "provider". The socialize event listener gets onLogin, then
     * listener (if any) gets the "socialize.login" response, both on the main thread. Without a
     * provider the listener gets an error response and nobody is signed in.
     */
    public void login(Activity activity, GSObject params, final GSResponseListener listener, final Object userContext) throws Exception {
        if (apiKey == null || context == null) {
            throw new IllegalStateException("GSAPI.initialize was not called");
        }
        final String provider = params != null ? params.getString("provider", null) : null;
        if (provider == null || provider.length() == 0) {
            final GSResponse response = new GSResponse("socialize.login", MISSING_REQUIRED_PARAMETER,
                    "Missing required parameter: provider", null);
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGSResponse("socialize.login", response, userContext);
                    }
                });
            }
            return;
        }

        final GSObject user = localUser(provider);
        setSession(new GSSession(UUID.randomUUID().toString(), UUID.randomUUID().toString(), 0));
        final GSObject data = new GSObject();
        data.put("UID", user.getString("UID", null));
        data.put("sessionToken", session.token);
        final GSResponse response = new GSResponse("socialize.login", 0, null, data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (socializeEventListener != null) {
                    socializeEventListener.onLogin(provider, user, userContext);
                }
                if (listener != null) {
                    listener.onGSResponse("socialize.login", response, userContext);
                }
            }
        });
    }

    /** Ends the session; the socialize event listener gets onLogout on the main thread. */
    public void logout() {
        setSession(null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (socializeEventListener != null) {
                    socializeEventListener.onLogout(null);
                }
            }
        });
    }

    /** This device's user for provider, made on its first sign-in and kept afterwards. */
    private GSObject localUser(String provider) {
        SharedPreferences pref = preferences();
        String uid = pref.getString("user.UID", null);
        String providerUid = pref.getString("user." + provider + ".UID", null);
        SharedPreferences.Editor editor = pref.edit();
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "");
            editor.putString("user.UID", uid);
        }
        if (providerUid == null) {
            providerUid = Long.toString(1000000000L + (new Random().nextLong() & 0x7fffffffffffL));
            editor.putString("user." + provider + ".UID", providerUid);
        }
        editor.commit();

        GSObject user = new GSObject();
        user.put("UID", uid);
        user.put("loginProvider", provider);
        user.put("loginProviderUID", providerUid);
        user.put("firstName", "Local");
        user.put("lastName", "User");
        return user;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
