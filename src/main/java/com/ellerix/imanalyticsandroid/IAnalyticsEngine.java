/*
 * Contract an analytics backend implements so IMAnalytics can forward lifecycle, event and page
 * calls to it.
 */
package com.ellerix.imanalyticsandroid;

import java.util.Map;

public interface IAnalyticsEngine
{
	void OnStart();
	void OnStop();

	void TrackEvent(String event, Map<String, Object> params);
	void TrackTimedEvent(String event, Map<String, Object> params);

	void TrackPage(String page, Map<String, Object> params);
}
