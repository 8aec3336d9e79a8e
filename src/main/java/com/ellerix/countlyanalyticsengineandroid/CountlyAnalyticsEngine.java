/*
 * Forwards analytics calls to the shared Countly instance. The constructor initialises it with
 * server and key and enables logging, TrackEvent records each event, and OnStart/OnStop pass
 * lifecycle calls through, while page and timed tracking do nothing.
 */
package com.ellerix.countlyanalyticsengineandroid;

import android.content.Context;

import com.ellerix.imanalyticsandroid.IAnalyticsEngine;

import java.util.Map;

import ly.count.android.api.Countly;

public class CountlyAnalyticsEngine implements IAnalyticsEngine {
	
	public CountlyAnalyticsEngine(Context context, String countlyApiServer, String countlyAPIKey) {
		Countly.sharedInstance().init(context, countlyApiServer, countlyAPIKey);
		Countly.sharedInstance().setLoggingEnabled(true);
	}
	
	/**
	 * Acts on the shared instance, so the code applies to all Countly calls in the process, not
	 * just this engine's.
	 */
	public void SetCountryCode(String countryCode) {
		Countly.sharedInstance().setCountryCode(countryCode);
	}
	
    @Override
    public void TrackPage(String page, Map<String, Object> parameters) {
		return;
    }

    @Override
    public void TrackEvent(String event, Map<String, Object> parameters) {
    	// The third argument is the count: each call records one occurrence, with the map passed
    	// as is.
    	Countly.sharedInstance().recordEvent(event, parameters, 1);
    }
    
    @Override
    public void TrackTimedEvent(String event, Map<String, Object> parameters) {
    	return;
    }

    @Override
    public void OnStart()
    {
       Countly.sharedInstance().onStart();
    }

    @Override
    public void OnStop()
    {
        Countly.sharedInstance().onStop();
    }
}
