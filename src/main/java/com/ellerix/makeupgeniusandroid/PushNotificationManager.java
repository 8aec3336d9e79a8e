package com.ellerix.makeupgeniusandroid;

import android.util.Log;

import com.fenbenor.primo.Primo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device's GCM registration id for the app's current country with the push service
 * (Primo). The id comes from the GCM callback and register() is asked for at start and after a
 * country change, in either order: a register() that comes before the id is kept and done once the
 * id arrives.
 */
public class PushNotificationManager
{
    private static final String TAG = "PushNotificationManager";
    private static final String REGISTER_EVENT = "PushNotification-Register";

    private String googleRegistrationId = null;
    private boolean registrationPending = false;

    public synchronized void setGoogleRegistrationId(String googleRegistrationId)
    {
        this.googleRegistrationId = googleRegistrationId;
        if (registrationPending && googleRegistrationId != null)
        {
            registrationPending = false;
            doRegister();
        }
    }

    public synchronized void register()
    {
        if (googleRegistrationId == null)
        {
            registrationPending = true;
        }
        else
        {
            doRegister();
        }
    }

    /**
     * Hands the id to the push service again and tags it with the current country and locale.
     */
    private void doRegister()
    {
        LOrealParisAndroidApplication application = LOrealParisAndroidApplication.getInstance();
        Primo.setGcmRegistrationId(application, googleRegistrationId);
        try
        {
            JSONObject params = new JSONObject();
            params.put("country_code", application.getCountryCode());
            params.put("locale", Locale.getDefault().toString());
            Primo.trackEvent(application, REGISTER_EVENT, params);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Unable to register for push notifications", e);
        }
    }
}
