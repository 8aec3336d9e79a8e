package com.ellerix.factoricsanalyticsengineandroid;

import android.app.Application;
import android.content.Context;

import com.ellerix.imanalyticsandroid.IAnalyticsEngine;
import com.fenbenor.factorics.Factorics;
import com.fenbenor.factorics.gcm.GcmListener;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards the IAnalyticsEngine calls to the Factorics library. OnStart, OnStop and
 * TrackTimedEvent accept calls but do nothing.
 */
public class FactoricsAnalyticsEngine implements IAnalyticsEngine
{
	private Context context;
	private Application application;
	
	public FactoricsAnalyticsEngine(Application _application, String GCMSenderId, int iconId, GcmListener gcmListener)
	{
		this.application = _application;
		
		this.context = application.getApplicationContext();
		
		// Each new engine instance calls init again with its own sender id, icon and listener.
		Factorics.init(application, GCMSenderId, iconId, gcmListener);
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

			Factorics.trackEvent(context, eventName, params);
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
			Factorics.trackPage(context, page, params);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
