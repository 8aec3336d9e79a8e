/*
 * Decides whether a startup app action may be shown by counting each request for it in private
 * shared preferences, keyed by the action's identifier. Fetching the startup action is handed to
 * the repository manager together with a handler. The counts are stored as one JSON object that
 * maps each identifier to a count kept as a decimal string, so they persist across launches.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.repositories.RepositoryManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AppActionManager
{
	private static final String prefsName = "AppActionManager";
	private RepositoryManager repositoryManager;
	
	public AppActionManager(RepositoryManager repositoryManager)
	{
		this.repositoryManager = repositoryManager;
	}
	
	/**
	 * Returns nothing itself, so any result must reach the caller through the given handler.
	 */
	public void getStartupAppAction(Handler handler)
	{
		this.repositoryManager.getStartupAppAction(handler);
	}
	
	/**
	 * Each call for a valid action counts as a display, even when it returns false. Example: with
	 * maxDisplay 2 and a stored count of 2, the count becomes 3, 3 > 2, so it returns false. A
	 * maxDisplay of 0 means no limit. An Unknown verb or a null identifier returns false without
	 * touching preferences.
	 */
	public boolean shouldRunAppAction(AppActionModel appAction)
	{
		boolean shouldRun = false;
		if (appAction.verb != AppActionModel.Verb.Unknown && appAction.identifier != null)
		{
			// Load the per-action display counts.
			int displayCount = 1;
			SharedPreferences preferences = LOrealParisAndroidApplication.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);			
			String appActionDisplays = preferences.getString("AppActionDisplays", null);
			Gson gson = new Gson();
			Map<String, String> appActionDisplayMap = null;
			if (appActionDisplays != null)
			{
				// The anonymous TypeToken subclass keeps the generic type, so Gson builds a
				// HashMap of String to String.
				Type appActionDisplaysType = new TypeToken<HashMap<String, String>>(){}.getType();
				appActionDisplayMap = gson.fromJson(appActionDisplays, appActionDisplaysType);
			}
			else
			{
				appActionDisplayMap = new HashMap<String, String>();	
			}
			
			if (appActionDisplayMap.containsKey(appAction.identifier))
			{
				// it's in there so let's update
				String displayCountString = appActionDisplayMap.get(appAction.identifier);
				// Throws NumberFormatException if the stored value is not a decimal integer.
				displayCount = Integer.parseInt(displayCountString) + 1;
			}
			
			// Update the count.
			appActionDisplayMap.put(appAction.identifier, Integer.toString(displayCount));
			
			// Serialize.
			appActionDisplays = gson.toJson(appActionDisplayMap);
			// apply() writes to disk asynchronously, but later reads of these preferences see the
			// new value at once.
			preferences.edit().putString("AppActionDisplays", appActionDisplays).apply();
			
			// Determine if we should run app action.
			if (appAction.maxDisplay == 0 || displayCount <= appAction.maxDisplay)
			{
				shouldRun = true;
			}
		}
		
		return shouldRun;
	}
}
