/*
 * Keeps one process-wide list of analytics engines and fans each lifecycle, event, timed-event and
 * page call out to them in registration order. Every overload funnels into a three-argument form
 * that either broadcasts to all engines or, given an engine, forwards to that one only if it is
 * registered. Calls made before any registration, or after UnRegisterAllEngines, reach no engine.
 */
package com.ellerix.imanalyticsandroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IMAnalytics
{
	/**
	 * Shared, unsynchronized static list; duplicates are allowed, so an engine registered twice
	 * receives each broadcast twice, and UnRegisterEngine removes only its first entry.
	 */
	private static List<IAnalyticsEngine> engines = new ArrayList<IAnalyticsEngine>();

	public static void RegisterEngine(IAnalyticsEngine engine)
	{
		engines.add(engine);
	}

	public static void UnRegisterEngine(IAnalyticsEngine engine)
	{
		engines.remove(engine);
	}

	public static void UnRegisterAllEngines()
	{
		engines.clear();
	}

	public static void OnStart()
	{
		// Registering or unregistering from inside an engine callback during this loop changes the
		// list while it is being iterated, which ArrayList reports with
		// ConcurrentModificationException.
		for(IAnalyticsEngine oneEngine : engines)
        {
        	oneEngine.OnStart();
        }
	}

	public static void OnStop()
	{
		for(IAnalyticsEngine oneEngine : engines)
        {
        	oneEngine.OnStop();
        }
	}
	
	public static void TrackEvent(String event)
	{
		TrackEvent(event, null, null);
	}

	public static void TrackEvent(String event, IAnalyticsEngine engine)
	{
		TrackEvent(event, null, engine);
	}

	public static void TrackEvent(Map<String, Object> params)
	{
		TrackEvent(null, params, null);
	}

	public static void TrackEvent(Map<String, Object> params, IAnalyticsEngine engine)
	{
		TrackEvent(null, params, engine);
	}

	public static void TrackEvent(String event, Map<String, Object> params)
	{
		TrackEvent(event, params, null);
	}

	public static void TrackEvent(String event, Map<String, Object> params, IAnalyticsEngine engine)
	{
		if(engine != null)
        {
        	// The target is found by equals, not identity; an engine that was never registered
        	// gets nothing and no error is raised.
        	int i = engines.indexOf(engine);
        	
        	if(i >= 0)
        		engines.get(i).TrackEvent(event, params);
        }
        else
        {
        	for(IAnalyticsEngine oneEngine : engines)
        	{
        		oneEngine.TrackEvent(event, params);
        	}
        }
	}
	
	public static void TrackPage(String page, Map<String, Object> params)
	{
		TrackPage(page, params, null);
	}
	
	public static void TrackPage(String page, Map<String, Object> params, IAnalyticsEngine engine)
	{
		if(engine != null)
        {
        	int i = engines.indexOf(engine);
        	
        	if(i >= 0)
        		engines.get(i).TrackPage(page, params);
        }
        else
        {
        	for(IAnalyticsEngine oneEngine : engines)
        	{
        		oneEngine.TrackPage(page, params);
        	}
        }
	}

	public static void TrackTimedEvent(String event, Map<String, Object> params)
	{
		TrackTimedEvent(event, params, null);
	}

	public static void TrackTimedEvent(String event, Map<String, Object> params, IAnalyticsEngine engine)
	{
		if(engine != null)
		{
			int i = engines.indexOf(engine);

			if(i >= 0)
				engines.get(i).TrackTimedEvent(event, params);
		}
		else
		{
			for(IAnalyticsEngine oneEngine : engines)
			{
				oneEngine.TrackTimedEvent(event, params);
			}
		}
	}
}
