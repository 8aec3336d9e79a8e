/*
 * Adapts IAnalyticsEngine calls to AppsFlyerLib. The constructor registers the key and sends an
 * initial tracking call, only TrackEvent forwards data, and the other callbacks do nothing.
 */
package com.ellerix.appsflyeranalyticsengineandroid;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.ellerix.imanalyticsandroid.IAnalyticsEngine;

import java.util.Iterator;
import java.util.Map;

public class AppsFlyerAnalyticsEngine implements IAnalyticsEngine {

	private Context context;

	public AppsFlyerAnalyticsEngine(Context context, String appsflyer_key) {
		this.context = context;
		AppsFlyerLib.setAppsFlyerKey(appsflyer_key);
		AppsFlyerLib.sendTracking(this.context);
	}

	@Override
	public void TrackPage(String page, Map<String, Object> parameters) {
		return;
	}

	@Override
	public void TrackEvent(String event, Map<String, Object> parameters) {
		// With a null or empty map, key and value stay null and the event is still sent with no
		// parameter.
		String key = null;
		String value = null;
		if (parameters != null) {
			Iterator<String> it = parameters.keySet().iterator();
			// Only the first key in the map's iteration order is sent and the remaining entries
			// are dropped, so which pair goes out depends on the Map implementation.
			if (it.hasNext()) {
				key = it.next();
				value = parameters.get(key).toString();
			}
    	}
		AppsFlyerLib.sendTrackingWithEvent(context, event, key, value);
	}

	@Override
	public void TrackTimedEvent(String event, Map<String, Object> parameters) {
		return;
	}

	@Override
	public void OnStart() {
		return;
	}

	@Override
	public void OnStop() {
		return;
	}
}
