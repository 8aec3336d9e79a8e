package com.ellerix.factoricsanalyticsengineandroid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ellerix.imanalyticsandroid.IAnalyticsEngine;
import com.fenbenor.primo.Primo;
import com.fenbenor.primo.gcm.GcmListener;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards the IAnalyticsEngine calls to the Factorics (Primo) library. OnStart, OnStop and
 * TrackTimedEvent accept calls but do nothing: the library follows the activities itself through
 * the application's lifecycle callbacks.
 */
public class FactoricsAnalyticsEngine implements IAnalyticsEngine
{
	private Context context;
	private Application application;
	
	public FactoricsAnalyticsEngine(Application _application, final String GCMSenderId, final int iconId, final GcmListener gcmListener)
	{
		this.application = _application;
		
		this.context = application.getApplicationContext();
		
		// Each new engine instance calls init again with its own sender id, icon and listener.
		// Primo has to be first used on the main thread, and the engine may be built on a worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() { Primo.enablePushWithSenderId(application, GCMSenderId, iconId, gcmListener); }
		});
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityStarted(Activity activity) { Primo.onStartActivity(activity); }
			@Override public void onActivityStopped(Activity activity) { Primo.onStopActivity(activity); }
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
			@Override public void onActivityResumed(Activity activity) { }
			@Override public void onActivityPaused(Activity activity) { }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
			@Override public void onActivityDestroyed(Activity activity) { }
		});
	}
	
	@Override
	public void OnStart()
	{
	    
	}
	
	@Override
	public void OnStop()
	{
	    
	}
	
	@Override
	public void TrackEvent(String eventName, Map<String, Object> eventParams)
	{
		try
		{
			// A null map is passed on as null params, not as an empty JSON object.
			JSONObject params = null;

			if(eventParams != null)
			{
				Iterator<String> iter = eventParams.keySet().iterator();

				params = new JSONObject();

				while (iter.hasNext())
				{
					String key = iter.next();
					Object value = eventParams.get(key);
					// put throws JSONException on a null key or a non-finite number. The whole
					// event is then dropped and only the stack trace is printed.
					params.put(key, value);
				}
			}

			Primo.trackEvent(context, eventName, params);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void TrackTimedEvent(String eventName, Map<String, Object> eventParams)
	{
	    
	}
	
	@Override
	public void TrackPage(String page, Map<String, Object> eventParams)
	{
		try
		{
			JSONObject params = null;
			
			if(eventParams != null)
			{
				Iterator<String> iter = eventParams.keySet().iterator();

				params = new JSONObject();

				while (iter.hasNext())
				{
					String key = iter.next();
					Object value = eventParams.get(key);
					params.put(key, value);
				}
			}
			
			// Params are converted the same way as in TrackEvent, with the same null and failure
			// behaviour.
			Primo.trackPage(context, page, params);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
