/*
 * Sends analytics to Facebook App Events. The constructor initialises the SDK if needed and
 * creates a logger bound to the app id. TrackEvent copies every map entry into a Bundle as strings
 * and logs it, and OnStart/OnStop activate and deactivate the app using the stored context and id.
 */
package com.ellerix.facebookanalyticsengineandroid;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.ellerix.imanalyticsandroid.IAnalyticsEngine;

import java.util.Iterator;
import java.util.Map;

public class FacebookAnalyticsEngine implements IAnalyticsEngine {
	private Context context;
	private String facebookAppId;
	private AppEventsLogger fbLogger;

	public FacebookAnalyticsEngine(Context context, String facebookAppId) {
		this.context = context;
		this.facebookAppId = facebookAppId;
		// Initialisation happens before newLogger below and is skipped when the SDK was already
		// initialised elsewhere.
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(this.context);
		}
		fbLogger = AppEventsLogger.newLogger(this.context, this.facebookAppId);
	}

	@Override
	public void TrackPage(String page, Map<String, Object> parameters) {
		return;
	}

	@Override
	public void TrackEvent(String event, Map<String, Object> parameters) {
		// Values are stored via toString, so {"count": 3} becomes the string "3"; a null map logs
		// the event with an empty Bundle.
		Bundle fbCustomEvents = new Bundle();
		String key = null;
		String value = null;
		if (parameters != null) {
			for (Iterator iterator = parameters.keySet().iterator(); iterator.hasNext();) {
				key = (String) iterator.next();
				value = parameters.get(key).toString();
				fbCustomEvents.putString(key, value);
			}
		}
		fbLogger.logEvent(event, fbCustomEvents);
	}

	@Override
	public void TrackTimedEvent(String event, Map<String, Object> parameters) {
		return;
	}

	@Override
	public void OnStart() {
		// Facebook app activation
		AppEventsLogger.activateApp(context, facebookAppId);
	}

	@Override
	public void OnStop() {
		// Facebook app deactivation
		AppEventsLogger.deactivateApp(context, facebookAppId);
	}

	/**
	 * Only OnStart and OnStop see the new context; fbLogger was built from the constructor's
	 * context and is not rebuilt here.
	 */
	public void setContext(Context context) {
		this.context = context;
	}
}
