/*
 * Runs a tracking session against a remote tracker service. All network work goes through a single
 * background HandlerThread, so steps posted as messages run one at a time in the order posted.
 * `newSession` queues a handshake, which sends only device and application fields that changed
 * since the last send and caches the returned configuration. Configuration and IDs go into
 * SharedPreferences; sessions, tags, seen campaigns and offline reports go into private files.
 * Tracking calls add reports, which are sent on a size and interval threshold or at once for
 * configured types. Page and event tags feed scenario matching that launches triggerable
 * campaigns, and push-notification link IDs are matched against the handshake's push links.
 */
package com.fenbenor.primo.session;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.fenbenor.primo.campaign.CampaignListener;
import com.fenbenor.primo.handshake.CampaignLocation;
import com.fenbenor.primo.handshake.HandShake;
import com.fenbenor.primo.handshake.Link;
import com.fenbenor.primo.handshake.PushLinks;
import com.fenbenor.primo.handshake.Scenario;
import com.fenbenor.primo.handshake.TCampaign;
import com.fenbenor.primo.handshake.TriggerableCampaigns;
import com.fenbenor.primo.utils.DeviceInfo;
import com.fenbenor.primo.utils.PrimoLog;
import com.fenbenor.primo.visit.VisitReport;
import com.fenbenor.primo.visit.VisitReport.TypeReport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager implements Handler.Callback {

	/**
	 * Sent as the tracker "id" in every handshake request.
	 */
	private static final int VERSION_TRACKER = 160;

	/**
	 * Preference keys that hold the last value of each field sent in a handshake; each is compared
	 * with the current value so only changed fields are sent again.
	 */
	private static final String OS_VERSION = "os_version";
	private static final String APP_VERSION = "app_version";
	private static final String COUNTRY = "country";
	private static final String MODEL = "model";
	private static final String TIMEZONE = "timezone";
	private static final String LANGUAGE = "language";
	private static final String STORE_IDENTIFIER = "store_identifier";
	private static final String UID = "uid";
	/**
	 * Only the presence of this key is checked, through `hasKey`. Until a handshake has succeeded
	 * once, every device and application field is sent.
	 */
	private static final String HANDSHAKE_SUCCESS_ONCE = "handshake success once";

	/**
	 * Stored endpoint parts, passed to the webservice in the constructor and before each handshake
	 * request; both are empty strings until first set.
	 */
	private static final String PROTOCOL_SAVE = "protocol_save";
	private static final String DOMAIN_SAVE = "domain_save";

	/**
	 * Names of files in the app's private storage, read and written as JSON text by the
	 * persistence helpers below.
	 */
	private static final String CURRENT_SESSION = "current_session";
	private static final String PREVIOUS_SESSIONS = "previous_sessions";
	private static final String PREVIOUS_TAGS = "previous_tags";
	private static final String SEEN_CAMPAIGN = "seen_campaigns";

	/**
	 * Name of the SharedPreferences file that holds every key used here.
	 */
	public static final String SHARED_PREFERENCES_SESSION = "android_ps_s";

	/**
	 * Message codes handled by `handleMessage` on the background thread.
	 */
	private static final int NEXT_SATE_MSG = 1;
	private static final int CANCEL_SESSION_MSG = 4;
	private static final int CHANGE_DEVICE_ID_MSG = 5;
	private static final int CREATE_REPORT_ASAP = 6;
	private static final int SAVE_CURRENT_SESSION_SIMPLE = 7;
	private static final int DO_REPORT_NOW = 8;
	private static final int CREATE_LIST_REPORT_ASAP = 9;
	private static final int SAVE_CURRENT_SESSION_CHECK_ASAP = 10;

	/**
	 * Only `SESSION_READY`, `START_TRACKING_SESSION` and `END_TRACKING_SESSION` lead to work in
	 * `processNextState`; the three waiting states are no-ops when processed.
	 */
	private enum State {
		WAITING_SESSION, SESSION_READY, START_TRACKING_SESSION, END_TRACKING_SESSION, WAITING_END_TRACKING_SESSION, WAITING_CAMPAIGN_RESULT_OR_END_TRACKING_SESSION
	}

	/**
	 * Replaced by the application context in the constructor, so receivers and file access do not
	 * hold an activity.
	 */
	private Context appContext = null;
	private final boolean usePrepod;
	private final boolean useDemo;

	/**
	 * Initial state; if a `NEXT_SATE_MSG` were processed before `newSession` or `closeSession`, it
	 * would start a handshake or end a closed session.
	 */
	private State state = State.START_TRACKING_SESSION;
	private Session currentSession = null;
	/**
	 * Receives campaigns and push links to display; when it is null, launches are logged and the
	 * state still changes.
	 */
	private CampaignListener campaignListener = null;
	private SessionWebservice webservice = null;
	private Handler backgroundHandler = null;
	private ConnectionChangedReceiver connectionChangedReceiver = null;
	private IntentFilter connectivityFilter = null;
	/**
	 * Set only by a handshake that returned no error; `isActive` needs it, so every tracking call
	 * is ignored until it is set.
	 */
	private boolean hadHandshakeSuccess = false;
	/**
	 * A push link ID and its pri that had no matching link yet; `startHandShake` replays them
	 * after a successful handshake, and only the latest pair is kept.
	 */
	private String pendingLink;
	private String pendingPri;

	/**
	 * Same as the full constructor, with no device ID change queued.
	 */
	public SessionManager(Context appContext, boolean usePrepod, boolean useDemo) {
		this(appContext, usePrepod, useDemo, null, null);
	}

	/**
	 * Starts the "primo-thread" looper and binds this object as its `Handler.Callback`, so every
	 * message posted to `backgroundHandler` runs `handleMessage` on that thread.
	 */
	public SessionManager(Context appContext, boolean usePrepod, boolean useDemo, String oldDevicePrimoId, String newDevicePrimoId) {
		this.usePrepod = usePrepod;
		this.useDemo = useDemo;

		HandlerThread handlerThread = new HandlerThread("primo-thread", 1);
		handlerThread.start();
		this.backgroundHandler = new Handler(handlerThread.getLooper(), this);
		// The webservice is built from the raw context passed in, before `appContext` is assigned,
		// using whatever protocol and domain were stored earlier; both are empty on a first run.
		this.webservice = new SessionWebservice(appContext, usePrepod, useDemo, getKey(appContext, PROTOCOL_SAVE), getKey(appContext, DOMAIN_SAVE));

		// The connectivity receiver is only prepared here; it is registered only when
		// `monitorConnectionChanged` is called.
		this.appContext = appContext.getApplicationContext();
		this.connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		this.connectionChangedReceiver = new ConnectionChangedReceiver();

		if (oldDevicePrimoId != null && newDevicePrimoId != null) {
			String[] ids = new String[]{oldDevicePrimoId, newDevicePrimoId};
			Message message = backgroundHandler.obtainMessage(CHANGE_DEVICE_ID_MSG, ids);
			backgroundHandler.sendMessage(message);
		}
	}

	/**
	 * `isActiveHandshake` also clears `hadHandshakeSuccess`, so from here until the queued
	 * handshake succeeds `isActive` returns false. Returns without doing anything while a stored
	 * sleep time has not passed.
	 */
	public void newSession(Session session) {
		if (!isActiveHandshake()) {
			return;
		}

		PrimoLog.v("New Primo session");

		// The session is stored and the state set on the caller's thread; the handshake itself
		// runs later on the background thread when `NEXT_SATE_MSG` is handled.
		this.currentSession = session;
		this.state = State.SESSION_READY;
		this.backgroundHandler.sendEmptyMessage(NEXT_SATE_MSG);
	}

	/**
	 * The argument is ignored; processing acts on `currentSession`, and `endTrackingSession` sends
	 * only when that session reports `isClosed()`.
	 */
	public void closeSession(Session session) {
		if (!isActive()) {
			return;
		}

		PrimoLog.v("Close Primo session");

		this.state = State.END_TRACKING_SESSION;
		this.backgroundHandler.sendEmptyMessage(NEXT_SATE_MSG);
	}

	/**
	 * Runs on the background thread, one message at a time. It returns true for every code,
	 * including codes with no case here, so none falls through to a default handler.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case NEXT_SATE_MSG:
			processNextState(state);
			break;

		case CANCEL_SESSION_MSG:
			currentSession = null;
			break;
		// Every path that reaches the network first persists the session, which also merges the
		// offline file's reports into it, so the request includes them.
		case CREATE_REPORT_ASAP:
			saveCurrentSession(false);
			sendReportASAP();
			break;
		case CREATE_LIST_REPORT_ASAP:
			saveCurrentSession(false);
			sendListReportASAP();
			break;
		case SAVE_CURRENT_SESSION_SIMPLE:
			saveCurrentSession(false);
			break;
		case SAVE_CURRENT_SESSION_CHECK_ASAP:
			saveCurrentSession(true);
			break;
		case DO_REPORT_NOW:
			saveCurrentSession(false);
			sendReport(false);
			break;
		}
		return true;
	}


	/**
	 * Handles a new report in one of three ways. With no session, the report is appended to the
	 * "offline" file, and `saveCurrentSession` merges it later. With a session, the report is
	 * added, then either a full send is posted when the size and interval thresholds are both met,
	 * or the report's type is matched against the "asap" list. When neither a threshold nor an
	 * asap list is configured, nothing is posted and the report waits in memory for the next save.
	 */
	private void createReport(Session session, TypeReport type, JSONObject jsonObject, boolean isLaunch) {
		if (isActive()) {
			PrimoLog.v("Creating report " + type + " | report=> " + jsonObject);
			boolean isAsap = false;

			if (session != null) {
				session.addReport(jsonObject);

				// Displays that come from a launch campaign are not added to the seen list here,
				// so only displays outside launch campaigns block a campaign from showing again.
				if (!isLaunch && type == TypeReport.DISPLAYED_CAMPAIGN) {
					addCampaignSeen(jsonObject.optInt("id"));
				}

				// Example: with `min_items` 5 and `interval` 60, the fifth report arrives 61 s
				// after `lastReport`. Since 61000 > 60 × 1000, a full send is queued and
				// `lastReport` is reset at once, so the reports that follow do not queue a second
				// send.
				if (session != null && session.min_items != -1 && session.getNbReports() >= session.min_items && session.interval != -1
						&& System.currentTimeMillis() - session.lastReport > session.interval * 1000) {
					PrimoLog.v("reports are above min items and reports are above minimum interval, sending now");
					session.lastReport = System.currentTimeMillis();
					this.backgroundHandler.sendEmptyMessage(DO_REPORT_NOW);
				}
				else if (session != null && session.asap != null) {
					for (int i = 0; i < session.asap.length(); i++) {
						try {
							// The enum name is lowercased for matching, so `DISPLAYED_CAMPAIGN`
							// must appear in the configuration as "displayed_campaign"; an entry
							// that is not a string is logged and skipped.
							if (type.toString().toLowerCase(Locale.ROOT).equals(session.asap.getString(i))) {
								PrimoLog.v("Report should be send asap, sending now");
								isAsap = true;
								break;
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (isAsap) {
						// Only one single asap report is in flight at a time. While one is
						// pending, later asap reports are persisted and picked up by `checkASAP`,
						// which batches them.
						if (session.getReportAsap() != null) {
							PrimoLog.v("Another asap is already on the way");
							this.backgroundHandler.sendEmptyMessage(SAVE_CURRENT_SESSION_CHECK_ASAP);
						}
						else {
							session.setReportAsap(jsonObject);
							PrimoLog.v("Report is asap, stored, waiting for sending");
							this.backgroundHandler.sendEmptyMessage(CREATE_REPORT_ASAP);
						}
					}
					else {
						PrimoLog.v("Report is not asap, storing now");
						this.backgroundHandler.sendEmptyMessage(SAVE_CURRENT_SESSION_SIMPLE);
					}
				}
			}
			else {
				// A JSON array rewritten whole on each call; it grows until a save with a live
				// session merges and clears it.
				JSONArray currentArray = readFileToJSONArray("offline");
				if (currentArray == null) {
					currentArray = new JSONArray();
				}
				currentArray.put(jsonObject);
				saveJSONArraytoFile("offline", currentArray);
				PrimoLog.v("Save offline report");
			}
		}
	}

	/**
	 * Collects every stored report whose "_type" field equals an entry of the asap list and queues
	 * a batch send of them. This matches the raw "_type" field without lowercasing, unlike
	 * `createReport`. It runs from `saveCurrentSession(true)` on the background thread.
	 */
	private void checkASAP(Session session) {
		if (isActive()) {
			PrimoLog.v("Check asap");

			List<JSONObject> asaplList = new ArrayList<JSONObject>();
			if (session != null && session.asap != null && session.getReports() != null && session.getReports().size() > 0) {
				for (JSONObject jsonObject : session.getReports()) {
					for (int i = 0; i < session.asap.length(); i++) {
						try {
							if (jsonObject.getString("_type").equals(session.asap.getString(i))) {
								PrimoLog.v("Report should be send asap, sending now");
								asaplList.add(jsonObject);
								break;
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			else {
				PrimoLog.v("No reports asap");
			}

			PrimoLog.v("ASAP list = " + asaplList);

			// A non-empty list means the loop above ran, which needs a non-null session, so
			// `session` can be used here.
			if (asaplList.size() > 0) {
				PrimoLog.v("Should send ASAP list" + asaplList.size());
				session.setReportsAsap(asaplList);
				this.backgroundHandler.sendEmptyMessage(CREATE_LIST_REPORT_ASAP);
			}
		}
	}

	/**
	 * Same lowercase-name matching as the asap check, against the "geolocation" array from the
	 * handshake configuration. It returns false when there is no session or no such array, and it
	 * does not check `isActive`.
	 */
	public boolean shouldGetLocation(Session session, TypeReport type) {
		PrimoLog.v("check ShouldGetLocation");
		boolean shouldGetLocation = false;
		if (session != null && session.geolocation != null) {
			for (int i = 0; i < session.geolocation.length(); i++) {
				try {
					if (type.toString().toLowerCase(Locale.ROOT).equals(session.geolocation.getString(i))) {
						PrimoLog.v("Should get location for this event= " + type.toString().toLowerCase());
						shouldGetLocation = true;
						break;
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return shouldGetLocation;
	}

	public void onGcmRegistrationTokenReceived(Session session, String registrationToken) {
		if (isActive()) {
			PrimoLog.v("GCM Token received =>" + registrationToken + " sending a report");
			// The token is stored either way; after a successful handshake, `startHandShake`
			// resends a stored token, so a token received while inactive is still reported later.
			DeviceInfo.setGcmRegistrationId(registrationToken);
			createReport(session, TypeReport.REGISTERED_PUSH, VisitReport.createGCMTokenJSON(registrationToken), false);
		}
		else {
			DeviceInfo.setGcmRegistrationId(registrationToken);

		}
	}

	public void onTrackEvent(Session session, String eventName, JSONObject extras) {
		if (isActive()) {
			// The location check uses `currentSession`, not the `session` argument. The location
			// request is asynchronous, so its GEOPOINT report arrives after this EVENT report.
			if (shouldGetLocation(currentSession, TypeReport.EVENT)) {
				onTrackLocation();
			}
			createReport(session, TypeReport.EVENT, VisitReport.createEventJSON(eventName, extras), false);
			// Records the event as an "e:"-prefixed tag and may launch a campaign whose scenario
			// is now complete.
			checkScenarios(TypeReport.EVENT, eventName);
		}
	}

	public void onTrackPage(Session session, String pageName, JSONObject extras) {
		if (isActive()) {
			if (shouldGetLocation(currentSession, TypeReport.PAGE)) {
				onTrackLocation();
			}
			createReport(session, TypeReport.PAGE, VisitReport.createPageJSON(pageName, extras), false);
			checkScenarios(TypeReport.PAGE, pageName);
		}
	}

	public void onTrackCampaignOrButton(Session session, int destinationId, int scenarioId, TypeReport type, boolean isLaunch) {
		if (isActive()) {
			JSONObject json = new JSONObject();
			// Types other than the three listed produce an empty JSON object, which is still
			// passed on as a report.
			switch (type) {
			case CLOSED_CAMPAIGN:
				json = (VisitReport.createCampaignJSON(true, destinationId, -1));
				break;
			case DISPLAYED_CAMPAIGN:
				json = (VisitReport.createCampaignJSON(false, destinationId, scenarioId));
				break;
			case PRESSED_BUTTON:
				json = (VisitReport.createCampaignPressedButtonJSON(destinationId));
				break;

			default:
				break;
			}

			createReport(session, type, json, isLaunch);
		}
	}

	/**
	 * Asks `DeviceInfo` for a fix; the result arrives in `locationListener`, not as a return
	 * value.
	 */
	public void onTrackLocation() {
		if (isActive()) {
			DeviceInfo.getLocation(appContext, locationListener);
		}
	}

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		// Stores the fix globally and, when a session exists, records it on the session, reports
		// it as a GEOPOINT and re-checks scenarios, since campaign location bounds may match now.
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				DeviceInfo.setLocation(location);
				PrimoLog.v("New location detected = " + location.getLatitude() + "/" + location.getLongitude());
				if (location != null && currentSession != null) {
					currentSession.currentLocation = location;
					createReport(currentSession, TypeReport.GEOPOINT, VisitReport.createGeopointJSON(location), false);
					checkExistingScenarios();
				}
			}
		}
	};

	/**
	 * Dispatches on the state captured when the message was handled; it is driven by
	 * `NEXT_SATE_MSG` posts from `newSession`, `closeSession` and the campaign launchers.
	 */
	private void processNextState(State processingState) {
		switch (processingState) {
		case SESSION_READY:
			if (currentSession != null) {
				startHandShake();
			}
			else {
				PrimoLog.e("The tracker is in an inconsistent state!");
			}
			break;
		case START_TRACKING_SESSION:
			// A session that is already closed is ended directly; otherwise a handshake is
			// attempted, even with no current session.
			if (currentSession != null && currentSession.isClosed()) {
				endTrackingSession();
			}
			else {
				startHandShake();
			}
			break;
		case END_TRACKING_SESSION:
			if (currentSession != null && currentSession.isClosed()) {
				endTrackingSession();

			}
			break;
		// The waiting states are only placeholders: `startCampaign` and `startPushLink` set one
		// and post a message that does nothing.
		case WAITING_CAMPAIGN_RESULT_OR_END_TRACKING_SESSION:
			break;
		case WAITING_END_TRACKING_SESSION:
			break;
		case WAITING_SESSION:
			break;
		}
	}

	/**
	 * Performs the handshake, and the rest of the session depends on its result. It builds the
	 * request from stored IDs, changed device fields and revisions, sends it, follows a domain
	 * redirect by recursion, and on success caches the configuration, campaigns, push links and
	 * sleep time. It then starts any launch campaign, replays a pending push link and flushes asap
	 * reports. Any exception posts `CANCEL_SESSION_MSG`, which drops the current session.
	 */
	private void startHandShake() {
		hadHandshakeSuccess = false;
		if (!isActiveHandshake()) {
			return;
		}
		// A current session file still on disk belongs to a session that was never cleaned up; it
		// is moved into the previous-sessions list so the next report includes it.
		checkPreviousSession();

		PrimoLog.v("Will do handshake.");
		// Stays `WAITING_SESSION` after the handshake; nothing here moves it on.
		this.state = State.WAITING_SESSION;
		try {
			JSONObject parameters = new JSONObject();
			// -1 means no value is stored yet. Stored IDs are strings from `optString`, parsed
			// with `Integer.valueOf`; a non-numeric value throws and ends in the catch that
			// cancels the session.
			long application_id = -1;
			long device_id = -1;
			int triggerable_campaigns_revision = -1;
			int push_links_revision = -1;

			if (!"".equals(getKey(appContext, "application_save"))) {
				application_id = Integer.valueOf(getKey(appContext, "application_save"));
			}
			if (!"".equals(getKey(appContext, "device_save"))) {
				device_id = Integer.valueOf(getKey(appContext, "device_save"));
			}
			if (!"".equals(getKey(appContext, "triggerable_campaigns_revision_save"))) {
				triggerable_campaigns_revision = Integer.valueOf(getKey(appContext, "triggerable_campaigns_revision_save"));
			}
			if (!"".equals(getKey(appContext, "push_links_revision_save"))) {
				push_links_revision = Integer.valueOf(getKey(appContext, "push_links_revision_save"));
			}

			JSONObject application = new JSONObject();
			JSONObject device = new JSONObject();
			JSONObject push_links = new JSONObject();
			JSONObject tracker = new JSONObject();
			JSONObject triggerable_campaigns = new JSONObject();

			if (application_id != -1) {
				application.put("id", application_id);
			}

			// Each field is sent on the first handshake or when it differs from the stored copy.
			// The copy is saved as soon as the field is added, before the server answers.
			if (!hasKey(appContext, HANDSHAKE_SUCCESS_ONCE) || !DeviceInfo.getPackageName().equals(getKey(appContext, STORE_IDENTIFIER))) {
				application.put("store_identifier", DeviceInfo.getPackageName());
				saveKeyToPref(appContext, STORE_IDENTIFIER, DeviceInfo.getPackageName());
			}
			if (!hasKey(appContext, HANDSHAKE_SUCCESS_ONCE) || !DeviceInfo.getApplicationVersion().equals(getKey(appContext, APP_VERSION))) {
				application.put("version", DeviceInfo.getApplicationVersion());
				saveKeyToPref(appContext, APP_VERSION, DeviceInfo.getApplicationVersion());
			}
			if (device_id != -1) {
				device.put("id", device_id);
			}
			if (!hasKey(appContext, HANDSHAKE_SUCCESS_ONCE) || !DeviceInfo.getLanguageCode().equals(getKey(appContext, LANGUAGE))) {
				device.put("language_code", DeviceInfo.getLanguageCode());
				saveKeyToPref(appContext, LANGUAGE, DeviceInfo.getLanguageCode());
			}

			if (!hasKey(appContext, HANDSHAKE_SUCCESS_ONCE) || !DeviceInfo.getDeviceDetails().equals(getKey(appContext, MODEL))) {
				device.put("model", DeviceInfo.getDeviceDetails());
				saveKeyToPref(appContext, MODEL, DeviceInfo.getDeviceDetails());
			}
			if (!hasKey(appContext, HANDSHAKE_SUCCESS_ONCE) || !DeviceInfo.getAndroidVersion().equals(getKey(appContext, OS_VERSION))) {
				device.put("os_version", DeviceInfo.getAndroidVersion());
				saveKeyToPref(appContext, OS_VERSION, DeviceInfo.getAndroidVersion());
			}
			if (!hasKey(appContext, HANDSHAKE_SUCCESS_ONCE) || !DeviceInfo.getCountryCode().equals(getKey(appContext, COUNTRY))) {
				device.put("country_code", DeviceInfo.getCountryCode());
				saveKeyToPref(appContext, COUNTRY, DeviceInfo.getCountryCode());
			}
			// The `||` short-circuits on the first handshake, so the empty stored timezone is
			// never parsed; after that the stored value is parsed as an integer for the
			// comparison.
			if (!hasKey(appContext, HANDSHAKE_SUCCESS_ONCE) || DeviceInfo.getTimeZone() != Integer.valueOf(getKey(appContext, TIMEZONE))) {
				device.put("timezone", DeviceInfo.getTimeZone());
				saveKeyToPref(appContext, TIMEZONE, DeviceInfo.getTimeZone() + "");
			}
			if (!hasKey(appContext, HANDSHAKE_SUCCESS_ONCE) || !DeviceInfo.getDeviceId().equals(getKey(appContext, UID))) {
				device.put("uid", DeviceInfo.getDeviceId());
				saveKeyToPref(appContext, UID, DeviceInfo.getDeviceId() + "");
			}
			tracker.put("id", VERSION_TRACKER);

			// Revisions are included only when a previous response stored one.
			if (push_links_revision != -1) {
				push_links.put("revision", push_links_revision);
				parameters.put("push_links", push_links);
			}
			if (triggerable_campaigns_revision != -1) {
				triggerable_campaigns.put("revision", triggerable_campaigns_revision);
				parameters.put("triggerable_campaigns", triggerable_campaigns);
			}
			parameters.put("application", application).put("device", device).put("tracker", tracker);

			// Used only when no domain is stored. The demo flag takes precedence over the preprod
			// flag.
			if ("".equals(getKey(appContext, DOMAIN_SAVE))) {
				if (useDemo) {
					saveKeyToPref(appContext, DOMAIN_SAVE, "demo-tracker.analytics.example");
				}
				else if (usePrepod) {
					saveKeyToPref(appContext, DOMAIN_SAVE, "preprod-tracker.analytics.example");
				}
				else {
					saveKeyToPref(appContext, DOMAIN_SAVE, "tracker.analytics.example");
				}
			}
			if ("".equals(getKey(appContext, PROTOCOL_SAVE))) {
				saveKeyToPref(appContext, PROTOCOL_SAVE, "https");
			}
			// The URL is refreshed from preferences right before the request, so defaults written
			// just above take effect.
			webservice.updateUrl(getKey(appContext, PROTOCOL_SAVE), getKey(appContext, DOMAIN_SAVE));

			// A response whose configuration names a domain different from the stored non-empty
			// one leads to the redirect branch below; otherwise it is treated as the final answer.
			JSONObject result = webservice.doHandshake(currentSession, parameters);
			// The server asked for another domain: store it and redo the handshake there
			if (result != null && result.has("configuration") && result.getJSONObject("configuration").has("domain") && !"".equals(getKey(appContext, "domain_save"))
					&& !getKey(appContext, DOMAIN_SAVE).equals(result.getJSONObject("configuration").getString("domain"))) {
				// The new endpoint and any returned IDs are stored, then the whole handshake
				// reruns. Recursion stops once the server's domain equals the stored one or the
				// response has no domain.
				if (result.getJSONObject("configuration").has("domain")) {
					saveKeyToPref(appContext, DOMAIN_SAVE, result.getJSONObject("configuration").getString("domain"));
				}
				if (result.getJSONObject("configuration").has("protocol")) {
					saveKeyToPref(appContext, PROTOCOL_SAVE, result.getJSONObject("configuration").getString("protocol"));
				}
				if (result.optJSONObject("device") != null && result.getJSONObject("device").has("id")) {
					saveKeyToPref(appContext, "device_save", result.getJSONObject("device").optString("id"));
				}
				if (result.optJSONObject("application") != null && result.getJSONObject("application").has("id")) {
					saveKeyToPref(appContext, "application_save", result.getJSONObject("application").optString("id"));
				}

				webservice.updateUrl(getKey(appContext, PROTOCOL_SAVE), getKey(appContext, DOMAIN_SAVE));
				// The recursive call resets `hadHandshakeSuccess` and rebuilds the request, so
				// changed-field detection runs again against the values saved in this pass.
				startHandShake();
			}
			else {
				// The cached asap and geolocation lists are loaded first, even for an error or
				// null result, so a response without them keeps the earlier configuration.
				if (currentSession != null) {
					currentSession.asap = readFileToJSONArray("asap_save");
					currentSession.geolocation = readFileToJSONArray("geolocation_save");
				}

				// An error response leaves the tracker inactive. A null result matches neither
				// branch and has the same effect.
				if (result != null && result.has("error")) {
					PrimoLog.d("Report was malformed, was removed. Error= " + result.optJSONObject("error").optString("message"));
					hadHandshakeSuccess = false;
				}
				else if (result != null && currentSession != null) {
					PrimoLog.d("Started handshake session with success! ");
					PrimoLog.v("Result Handshake =" + result);
					// From now on, only changed fields are sent in later handshakes.
					saveKeyToPref(appContext, HANDSHAKE_SUCCESS_ONCE, "true");
					currentSession.handShake = HandShake.newHandShakeFromJson(result);
					hadHandshakeSuccess = true;
					if (result.has("configuration")) {
						if (result.getJSONObject("configuration").has("reports") && result.getJSONObject("configuration").getJSONObject("reports").has("asap")) {
							currentSession.asap = result.getJSONObject("configuration").getJSONObject("reports").getJSONArray("asap");
						}

						if (result.getJSONObject("configuration").has("geolocation")) {
							currentSession.geolocation = result.getJSONObject("configuration").getJSONArray("geolocation");
						}
						if (result.getJSONObject("configuration").has("reports") && result.getJSONObject("configuration").getJSONObject("reports").has("interval")) {
							// Interval is in seconds (`createReport` multiplies it by 1000), and
							// both `interval` and `min_items` stay at their session defaults when
							// absent.
							currentSession.interval = result.getJSONObject("configuration").getJSONObject("reports").optInt("interval");
						}
						if (result.getJSONObject("configuration").has("reports") && result.getJSONObject("configuration").getJSONObject("reports").has("min_items")) {
							currentSession.min_items = result.getJSONObject("configuration").getJSONObject("reports").optInt("min_items");
						}

						if (result.getJSONObject("configuration").has("reports") && result.getJSONObject("configuration").getJSONObject("reports").has("asap")) {
							saveJSONArraytoFile("asap_save", result.getJSONObject("configuration").getJSONObject("reports").optJSONArray("asap"));
						}
						if (result.getJSONObject("configuration").has("geolocation")) {
							saveJSONArraytoFile("geolocation_save", result.getJSONObject("configuration").optJSONArray("geolocation"));
						}
						if (result.getJSONObject("configuration").has("domain")) {
							saveKeyToPref(appContext, DOMAIN_SAVE, result.getJSONObject("configuration").getString("domain"));
						}
						if (result.getJSONObject("configuration").has("protocol")) {
							saveKeyToPref(appContext, PROTOCOL_SAVE, result.getJSONObject("configuration").getString("protocol"));
						}
						saveJSONtoFile("configuration_save", result.getJSONObject("configuration"));
					}
					if (result.optJSONObject("device") != null && result.getJSONObject("device").has("id")) {
						saveKeyToPref(appContext, "device_save", result.getJSONObject("device").optString("id"));
					}
					if (result.optJSONObject("application") != null && result.getJSONObject("application").has("id")) {
						saveKeyToPref(appContext, "application_save", result.getJSONObject("application").optString("id"));
					}

					// Revisions are stored as strings and parsed back with `Integer.valueOf` in
					// the next handshake.
					if (result.has("triggerable_campaigns") && result.getJSONObject("triggerable_campaigns").has("revision")) {
						saveKeyToPref(appContext, "triggerable_campaigns_revision_save", result.getJSONObject("triggerable_campaigns").optString("revision"));
					}
					if (result.has("push_links") && result.getJSONObject("push_links").has("revision")) {
						saveKeyToPref(appContext, "push_links_revision_save", result.getJSONObject("push_links").optString("revision"));
					}
					// An empty campaign array clears the cache file, a non-empty one replaces it,
					// and a missing key means unchanged. In the last case, the cached campaigns
					// are put into the handshake built from this response.
					if (result.has("triggerable_campaigns") && result.getJSONObject("triggerable_campaigns").has("campaigns") && result.getJSONObject("triggerable_campaigns").getJSONArray("campaigns").length() == 0) {
						saveJSONtoFile("triggerable_campaigns_save", null);
					}
					else if (result.has("triggerable_campaigns") && result.getJSONObject("triggerable_campaigns").has("campaigns")
							&& result.getJSONObject("triggerable_campaigns").getJSONArray("campaigns").length() > 0) {
						saveJSONtoFile("triggerable_campaigns_save", result.getJSONObject("triggerable_campaigns"));
					}
					else {
						currentSession.handShake.setTriggerableCampaigns(TriggerableCampaigns.newTriggerableCampaignsFromJson(readFileToJSON("triggerable_campaigns_save")));
					}

					// Same three cases for push links, also kept as raw JSON in
					// `currentSession.pushLinks`.
					if (result.has("push_links") && result.getJSONObject("push_links").has("links") && result.getJSONObject("push_links").getJSONArray("links").length() == 0) {
						saveJSONtoFile("push_links_save", null);
						currentSession.pushLinks = null;
					}
					else if (result.has("push_links") && result.getJSONObject("push_links").has("links") && result.getJSONObject("push_links").getJSONArray("links").length() > 0) {
						currentSession.pushLinks = result.getJSONObject("push_links");
						saveJSONtoFile("push_links_save", result.getJSONObject("push_links"));
					}
					else {
						currentSession.handShake.setPushLinks(PushLinks.newPushLinksFromJson(readFileToJSON("push_links_save")));
						currentSession.pushLinks = readFileToJSON("push_links_save");

					}
					if (result.has("configuration") && result.getJSONObject("configuration").has("sleep")) {
						saveKeyToPref(appContext, "sleep_save", result.getJSONObject("configuration").optString("sleep"));
					}
					else {
						// Passing null removes the key, so `isActive` and `isActiveHandshake` fall
						// back to their no-sleep behaviour.
						saveKeyToPref(appContext, "sleep_save", null);
					}

					// The whole raw response is kept; it is written here and not read anywhere in
					// this class.
					saveJSONtoFile("handshake_save", result);

					// `hadHandshakeSuccess` is now true, so this is false only when the sleep time
					// just stored has not passed yet.
					if (isActive()) {
						PrimoLog.v("Handshake received and Primo is active");
						if (result.has("launch_campaign")) {
							// Scenario ID -1 and `isLaunch` true mark a launch campaign; it is
							// skipped if its ID is already in the seen list.
							startCampaign(TCampaign.newTCampaignFromJson(result.getJSONObject("launch_campaign")), -1, true);
						}

						// Replays a push that arrived before links were available;
						// `checkPushLinks` clears the pair on a match or keeps it for the next
						// handshake.
						if (pendingLink != null && pendingPri != null) {
							checkPushLinks(pendingLink, pendingPri);
						}
						webservice.updateUrl(getKey(appContext, PROTOCOL_SAVE), getKey(appContext, DOMAIN_SAVE));
						// Expired tags are pruned before any new tag can complete a scenario.
						checkTTL();
						// Queued, not run inline: it persists the session (merging offline
						// reports) and sends any asap reports already held.
						this.backgroundHandler.sendEmptyMessage(SAVE_CURRENT_SESSION_CHECK_ASAP);
						if (shouldGetLocation(currentSession, TypeReport.LAUNCH)) {
							onTrackLocation();
						}
						if (DeviceInfo.getGcmRegistrationId() != null) {
							onGcmRegistrationTokenReceived(currentSession, DeviceInfo.getGcmRegistrationId());
						}
					}
				}
			}
		}
		catch (JSONException e) {
			// Clearing `currentSession` is queued behind any messages already waiting, so those
			// still see the old session.
			PrimoLog.e("Errorthree", e);
			this.backgroundHandler.sendEmptyMessage(CANCEL_SESSION_MSG);
		} catch (Exception unknownError) {
			PrimoLog.e("Unknown error", unknownError);
			this.backgroundHandler.sendEmptyMessage(CANCEL_SESSION_MSG);
		}
	}

	/**
	 * Displays a triggerable or launch campaign once. A campaign ID in the seen list is ignored;
	 * otherwise the delay is converted from seconds to milliseconds (e.g. 3 becomes 3000, and -1
	 * becomes 0), and the listener gets the campaign to schedule and show. A campaign with neither
	 * URL nor popup is only logged.
	 */
	private void startCampaign(TCampaign campaign, int scenarioId, boolean isLaunch) {
		if (!isActive()) {
			return;
		}
		if (!alreadySeen(campaign.getId())) {
			int delay = 0;

			if (campaign.getDelay() != -1) {
				delay = campaign.getDelay() * 1000;
			}

			if (currentSession == null || campaign == null) {
				PrimoLog.e("Can't open campaign " + campaign.getId());
			}
			else {
				if (campaign != null && (campaign.getUrl() != null || campaign.getPopup() != null)) {
					PrimoLog.d("Launched campaign with success!");

					if (this.campaignListener != null) {
						this.campaignListener.onNewCampaign(campaign, scenarioId, delay, isLaunch);
					}

					// Processing this state does nothing, so the session state simply stays
					// waiting until `newSession` or `closeSession` sets another one.
					this.state = State.WAITING_CAMPAIGN_RESULT_OR_END_TRACKING_SESSION;
					this.backgroundHandler.sendEmptyMessage(NEXT_SATE_MSG);
				}
				else {
					PrimoLog.e("No url nor popup for this launch campaign.");
				}
			}
		}
	}

	/**
	 * `new Handler()` binds to the calling thread's Looper, so the runnable runs later on that
	 * same thread. A calling thread with no Looper makes the constructor throw.
	 */
	private void startPushLink(final Link link) {
		if (!isActive()) {
			return;
		}
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (link.getUrl() != null) {
					PrimoLog.d("Launched campaign with success!");

					if (SessionManager.this.campaignListener != null) {
						campaignListener.onNewPushLink(link);
					}

					// These fields belong to the enclosing `SessionManager`, written from
					// whichever thread runs this runnable.
					state = State.WAITING_CAMPAIGN_RESULT_OR_END_TRACKING_SESSION;
					backgroundHandler.sendEmptyMessage(NEXT_SATE_MSG);
				}
				else {
					PrimoLog.e("No url for this push link.");
				}
			}
		});
	}

	/**
	 * Sends the closed session as a final report together with all previous sessions. Both error
	 * and success clean the files and drop the session. Any other response moves the session into
	 * previous sessions to be resent later. A null response cleans nothing, so the current session
	 * file stays and `checkPreviousSession` picks it up at the next handshake.
	 */
	private void endTrackingSession() {
		if (!isActive()) {
			return;
		}
		// Persisting first makes sure the offline reports and the latest session state are on disk
		// if the request fails.
		saveCurrentSession(false);
		PrimoLog.v("Will end tracking session.");
		this.state = State.WAITING_SESSION;
		try {
			JSONObject jsonResult = this.webservice.doReport(currentSession, readFileToJSONArray(PREVIOUS_SESSIONS), getKey(appContext, "application_save"), getKey(appContext, "device_save"), true);
			if (jsonResult != null) {
				// A malformed report is discarded together with every previous session, since
				// keeping them would resend the same content.
				if (jsonResult.has("error")) {
					PrimoLog.d("Report was malformed, was removed. Error= " + jsonResult.optJSONObject("error").optString("message"));
					cleanCurrentSession();
					cleanPreviousSession();
					this.backgroundHandler.sendEmptyMessage(CANCEL_SESSION_MSG);
				}
				else if (jsonResult.has("visit") && jsonResult.getJSONObject("visit").has("id") && currentSession != null) {
					currentSession.sessionID = jsonResult.getJSONObject("visit").getString("id");
					PrimoLog.d("Ended tracking session (with visitID=" + jsonResult.getJSONObject("visit").getString("id") + ") with success!");
					cleanCurrentSession();
					cleanPreviousSession();
					this.backgroundHandler.sendEmptyMessage(CANCEL_SESSION_MSG);
				}
				else {
					// The unsent session is queued for resending, and the current file is cleared
					// so `checkPreviousSession` does not add it a second time.
					if (currentSession != null) {
						addToPreviousSession(currentSession.toJSON(true));
					}
					cleanCurrentSession();
					String errorMsg = jsonResult.optString("details", "?");
					PrimoLog.e("An error occurred while ending tracking session:\n=> " + errorMsg);
					PrimoLog.v("Can't end this session, aborting it.");
					this.backgroundHandler.sendEmptyMessage(CANCEL_SESSION_MSG);
				}
			}
		}
		catch (JSONException e) {
			// Unlike the other failure paths, a JSON error here does not cancel the session.
			PrimoLog.e("Error", e);
		} catch (Exception unknownError) {
			PrimoLog.e("Unknown error", unknownError);
			this.backgroundHandler.sendEmptyMessage(CANCEL_SESSION_MSG);
		}
	}

	/**
	 * Sends the single pending asap report. Error and success both remove it from the session and
	 * free the slot. Any other reply leaves it in the session as a normal report with the slot
	 * still taken, so later asap reports go through the batch path. An exception thrown during the
	 * request leaves `state` at OK.
	 */
	private void sendReportASAP() {
		if (!isActive()) {
			return;
		}
		PrimoLog.v("Will send a report asap");
		try {
			currentSession.state = SessionState.OK;
			JSONObject jsonResult = this.webservice.doReportASAP(currentSession, getKey(appContext, "application_save"), getKey(appContext, "device_save"));

			if (jsonResult != null) {
				if (jsonResult.has("error")) {
					PrimoLog.d("Report was malformed, was removed. Error= " + jsonResult.optJSONObject("error").optString("message"));
					currentSession.removeReport(currentSession.getReportAsap());
					currentSession.setReportAsap(null);
				}
				else if (jsonResult.has("visit") && jsonResult.getJSONObject("visit").has("id")) {
					currentSession.sessionID = jsonResult.getJSONObject("visit").getString("id");
					currentSession.removeReport(currentSession.getReportAsap());
					currentSession.setReportAsap(null);
					PrimoLog.d("report asap sent with success, visit id => " + jsonResult.getJSONObject("visit").getInt("id"));
				}
				else {
					String errorMsg = jsonResult.optString("details", "?");
					PrimoLog.e("An error occurred while report asap was sent =>" + errorMsg);
					PrimoLog.v("Couldn't send the report asap, storing it as normal report");
				}
			}
			// Set after the request finishes, whether or not it succeeded.
			currentSession.state = SessionState.CRASHED;
		} catch (Exception e) {
			PrimoLog.e("Error", e);
		}
	}

	/**
	 * Batch version of `sendReportASAP`, using the list set by `checkASAP`; the outcomes and the
	 * OK-then-CRASHED state changes are the same.
	 */
	private void sendListReportASAP() {
		if (!isActive()) {
			return;
		}
		PrimoLog.v("Will send a list report asap");
		try {
			currentSession.state = SessionState.OK;
			JSONObject jsonResult = this.webservice.doReportListASAP(currentSession, getKey(appContext, "application_save"), getKey(appContext, "device_save"));

			if (jsonResult != null) {
				if (jsonResult.has("error")) {
					PrimoLog.d("Report was malformed, was removed. Error= " + jsonResult.optJSONObject("error").optString("message"));
					currentSession.removeListReport(currentSession.getReportsAsap());
					currentSession.setReportsAsap(null);
				}
				else if (jsonResult.has("visit") && jsonResult.getJSONObject("visit").has("id")) {
					currentSession.sessionID = jsonResult.getJSONObject("visit").getString("id");
					currentSession.removeListReport(currentSession.getReportsAsap());
					currentSession.setReportsAsap(null);
					PrimoLog.d("report asap sent with success, visit id => " + jsonResult.getJSONObject("visit").getInt("id"));
				}
				else {
					String errorMsg = jsonResult.optString("details", "?");
					PrimoLog.e("An error occurred while report asap was sent =>" + errorMsg);
					PrimoLog.v("Couldn't send the report asap, storing it as normal report");
				}
			}
			currentSession.state = SessionState.CRASHED;
		} catch (Exception e) {
			PrimoLog.e("Error", e);
		}
	}

	/**
	 * Sends every report in the session plus all previous sessions. On error or success, the
	 * session's reports are removed and both files are reset. Any other reply keeps everything for
	 * a later attempt. `ended` is false when called from the threshold path.
	 */
	private void sendReport(boolean ended) {
		if (!isActive()) {
			return;
		}
		PrimoLog.v("Will send a report");
		try {
			currentSession.state = SessionState.OK;
			JSONObject jsonResult = this.webservice.doReport(currentSession, readFileToJSONArray(PREVIOUS_SESSIONS), getKey(appContext, "application_save"), getKey(appContext, "device_save"), ended);
			if (jsonResult != null) {
				if (jsonResult.has("error")) {
					PrimoLog.d("Report was malformed, was removed. Error= " + jsonResult.optJSONObject("error").optString("message"));
					// After this the session is empty in memory and the current session file holds
					// "null" until the next save.
					currentSession.removeReports();
					cleanCurrentSession();
					cleanPreviousSession();
				}
				else if (jsonResult.has("visit") && jsonResult.getJSONObject("visit").has("id")) {
					currentSession.sessionID = jsonResult.getJSONObject("visit").getString("id");
					PrimoLog.d("report sent with success, visit id => " + jsonResult.getJSONObject("visit").getInt("id"));
					currentSession.removeReports();
					cleanCurrentSession();
					cleanPreviousSession();
				}
				else {
					String errorMsg = jsonResult.optString("details", "?");
					PrimoLog.e("An error occurred while report was sent =>" + errorMsg);
					PrimoLog.v("Couldn't send the report, storing it as normal report");
				}
			}
			currentSession.state = SessionState.CRASHED;
		} catch (Exception e) {
			PrimoLog.e("Error", e);
		}
	}

	/**
	 * Only unregisters itself once the webservice reports a connection; apart from that
	 * unregistration it takes no action on connectivity changes.
	 */
	private class ConnectionChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			SessionManager sessionManager = SessionManager.this;
			if (sessionManager.webservice.hasConnection()) {
				try {
					sessionManager.appContext.unregisterReceiver(this);
				}
				catch (IllegalArgumentException exception) {
					PrimoLog.e("Unable to unregister broadcast receiver!", exception);
				}
			}
		}

	}

	/**
	 * Each call registers the same receiver again; the receiver removes itself on the first
	 * broadcast that finds a connection.
	 */
	private void monitorConnectionChanged() {
		this.appContext.registerReceiver(connectionChangedReceiver, connectivityFilter);
	}

	// Begin campaign specific code///////////////////////
	private void checkScenarios(TypeReport type, String name) {
		// Turns a page or event name into a tag ("p:home" or "e:buy" for names "home" and "buy").
		// The tag is stored only if some scenario pattern contains it, and only then are scenarios
		// evaluated.
		if (isActive()) {
			switch (type) {
			case PAGE:
				name = "p:" + name;
				break;
			case EVENT:
				name = "e:" + name;
				break;
			default:
				break;
			}
			PrimoLog.v("Add event = " + name);
			if (addTag(name)) {
				checkExistingScenarios();
			}
		}
	}

	/**
	 * Evaluates every scenario of each campaign not yet seen. For each campaign, the first
	 * scenario whose tags all match and whose location bounds all contain the device launches it,
	 * and the loop moves on to the next campaign, so one pass can launch several. Example: pattern
	 * "p:home & !e:buy" has its spaces removed and splits into "p:home" and "!e:buy"; it matches
	 * when "p:home" is stored and "e:buy" is not.
	 */
	private void checkExistingScenarios() {
		PrimoLog.v("Check existing scenari");
		if (!isActive() || !webservice.hasConnection()) {
			return;
		}
		JSONArray previous = readFileToJSONArray(PREVIOUS_TAGS);
		// Needs at least one stored tag and a session; the tags file is read again by each
		// `hasTag` call below.
		if (previous == null || previous.length() == 0 || !webservice.hasConnection() || currentSession == null) {
			return;
		}
		List<TCampaign> tCampaigns = currentSession.handShake.getTriggerableCampaigns().getCampaigns();
		if (tCampaigns != null && tCampaigns.size() > 0) {
			for (TCampaign campaign : tCampaigns) {
				if (!alreadySeen(campaign.getId())) {
					if (campaign.getScenarios() != null && campaign.getScenarios().size() > 0) {
						for (Scenario scenario : campaign.getScenarios()) {
							// A pattern is a list of tags joined by '&'; a '!' prefix means the tag must be absent
							String[] scenar = scenario.getPattern().replace(" ", "").split("&");
							boolean shouldLaunch = true;
							for (String pattern : scenar) {
								if (pattern.startsWith("!")) {
									if (hasTag(pattern.substring(1))) {
										shouldLaunch = false;
									}
								}
								else {
									if (!hasTag(pattern)) {
										shouldLaunch = false;
									}
								}
							}

							if (shouldLaunch && campaign.getLocations() != null && campaign.getLocations().size() > 0) {
								for (CampaignLocation location : campaign.getLocations()) {
									// The device must be strictly inside every listed box. With
									// north 10, south 0, east 10 and west 0, latitude 5 and
									// longitude 5 pass, but latitude 10 fails because the test
									// uses >=.
									if (DeviceInfo.getLocation().getLatitude() >= location.getNorthLatitude() || DeviceInfo.getLocation().getLatitude() <= location.getSouthLatitude()
											|| DeviceInfo.getLocation().getLongitude() >= location.getEastLongitude() || DeviceInfo.getLocation().getLongitude() <= location.getWestLongitude()) {
										shouldLaunch = false;
									}
								}
							}
							// The scenario's delay overwrites the campaign's own before
							// `startCampaign` converts it to milliseconds.
							if (shouldLaunch) {
								campaign.setDelay(scenario.getDelay());
								PrimoLog.v("Launch campaign after scenario is complete");
								startCampaign(campaign, scenario.getId(), false);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Moves every offline report into the session, resets the offline file and writes the session
	 * to disk. With `asap` true, it then checks for asap reports to batch. With no session it does
	 * nothing, so offline reports stay on disk.
	 */
	private void saveCurrentSession(boolean asap) {
		PrimoLog.v("Save current session");
		if (currentSession != null) {
			JSONArray array = readFileToJSONArray("offline");

			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					try {
						currentSession.addReport(array.getJSONObject(i));
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
			// The offline file is reset even when some entries failed to parse, so those entries
			// are dropped.
			saveJSONtoFile("offline", null);
			saveJSONtoFile(CURRENT_SESSION, currentSession.toJSON(true));
			if (asap) {
				checkASAP(currentSession);
			}
		}
	}

	/**
	 * Writes the text "null" rather than deleting the file; the readers treat it as no data.
	 */
	private void cleanCurrentSession() {
		PrimoLog.v("Clean current session");
		saveJSONtoFile(CURRENT_SESSION, null);
	}

	private void cleanPreviousSession() {
		PrimoLog.v("Clean previous sessions");
		saveJSONtoFile(PREVIOUS_SESSIONS, null);
	}

	private void checkPreviousSession() {
		PrimoLog.v("Check previous crash session");
		JSONObject previousSession = readFileToJSON(CURRENT_SESSION);
		if (previousSession != null) {
			addToPreviousSession(previousSession);
			cleanCurrentSession();
		}
	}

	/**
	 * Appends to the previous-sessions array on disk, which `doReport` sends as a whole and which
	 * is reset only after a send that gets an error or a visit ID back.
	 */
	private void addToPreviousSession(JSONObject object) {
		PrimoLog.v("Add current to previous sessions");
		JSONArray previous = readFileToJSONArray(PREVIOUS_SESSIONS);
		if (previous == null) {
			previous = new JSONArray();
		}
		previous.put(object);
		saveJSONArraytoFile(PREVIOUS_SESSIONS, previous);
	}

	/**
	 * Stores the tag with its time in milliseconds as {"t": tag, "d": time}. A tag already stored
	 * only gets a new time, so each tag appears once. Returns true whenever the tag belongs to a
	 * scenario, even when it was only refreshed, so scenarios are re-checked on repeats.
	 */
	private boolean addTag(String name) {
		PrimoLog.v("Add tag " + name);
		if (belongToScenario(name)) {
			JSONArray previous = readFileToJSONArray(PREVIOUS_TAGS);
			if (previous == null) {
				previous = new JSONArray();
			}
			boolean update = false;
			for (int i = 0; i < previous.length(); i++) {
				try {
					if (name.equals(previous.getJSONObject(i).optString("t"))) {
						previous.getJSONObject(i).remove("d");
						previous.getJSONObject(i).put("d", System.currentTimeMillis());
						update = true;
						break;
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!update) {
				try {
					previous.put(new JSONObject().put("t", name).put("d", System.currentTimeMillis()));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}

			saveJSONArraytoFile(PREVIOUS_TAGS, previous);
			return true;
		}
		else
			return false;
	}

	/**
	 * A plain substring test on the raw pattern: "p:home" also matches a pattern that contains
	 * "p:homepage". Returns false when the handshake has no campaigns.
	 */
	private boolean belongToScenario(String name) {
		PrimoLog.v("Check if " + name + " belong to existing scnenario");
		if (currentSession != null && currentSession.handShake != null && currentSession.handShake.getTriggerableCampaigns() != null
				&& currentSession.handShake.getTriggerableCampaigns().getCampaigns() != null && currentSession.handShake.getTriggerableCampaigns().getCampaigns().size() > 0) {
			for (TCampaign campaign : currentSession.handShake.getTriggerableCampaigns().getCampaigns()) {
				for (Scenario s : campaign.getScenarios()) {
					// Each campaign's scenario list is iterated directly, so it is expected to be
					// non-null here.
					if (s.getPattern().contains(name)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Keeps a stored tag only while it is younger than the TTL of a scenario that mentions it, and
	 * rewrites the file with the survivors. Tags no scenario mentions keep a TTL of -1 and are
	 * dropped. An empty or missing file, or no session, returns without writing.
	 */
	private void checkTTL() {
		PrimoLog.v("Check ttl");
		JSONArray previous = readFileToJSONArray(PREVIOUS_TAGS);
		JSONArray newPrevious = new JSONArray();
		if (previous == null || previous.length() == 0 || currentSession == null) {
			return;
		} else {
			for (int i = 0; i < previous.length(); i++) {
				JSONObject o = previous.optJSONObject(i);
				String tag = o.optString("t");
				Long d = o.optLong("d");
				// When several scenarios contain the tag, the last one iterated sets the TTL.
				long ttl = -1;
				for (TCampaign campaign : currentSession.handShake.getTriggerableCampaigns().getCampaigns()) {
					for (Scenario s : campaign.getScenarios()) {
						if (s.getPattern().contains(tag)) {
							ttl = s.getTtl();
						}
					}
				}
				// ttl is in minutes
				if (ttl != -1 && System.currentTimeMillis() - ttl * 60000 < d) {
					// Example: with a TTL of 30 minutes, a tag stored 10 minutes ago passes (now −
					// 1,800,000 ms is earlier than its time) and is kept; one stored 40 minutes
					// ago is dropped.
					newPrevious.put(o);
				}
			}
			saveJSONArraytoFile(PREVIOUS_TAGS, newPrevious);
		}
	}

	/**
	 * Appends without checking for duplicates; the code here never removes entries from this list.
	 */
	private void addCampaignSeen(int id) {
		PrimoLog.v("Add seen campaign " + id);
		JSONArray previous = readFileToJSONArray(SEEN_CAMPAIGN);
		if (previous == null) {
			previous = new JSONArray();
		}
		previous.put(id);
		saveJSONArraytoFile(SEEN_CAMPAIGN, previous);
	}

	/**
	 * Linear scan of the seen list; non-integer entries are logged and skipped.
	 */
	private boolean alreadySeen(int id) {
		PrimoLog.v("Check if campaign already seen " + id);
		JSONArray previous = readFileToJSONArray(SEEN_CAMPAIGN);
		if (previous != null) {
			for (int i = 0; i < previous.length(); i++) {
				try {
					if (previous.getInt(i) == id) {
						return true;
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Exact match on the stored "t" value, unlike the substring test in `belongToScenario`.
	 */
	private boolean hasTag(String name) {
		PrimoLog.v("Check if tag has been stored " + name);
		JSONArray previous = readFileToJSONArray(PREVIOUS_TAGS);
		if (previous != null) {
			for (int i = 0; i < previous.length(); i++) {
				try {
					if (name.equals(previous.getJSONObject(i).optString("t"))) {
						return true;
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	// End campaign specific code///////////////////////

	// Begin persistance code ///////////////////////

	private void saveJSONtoFile(String keyPersistance, JSONObject value) {
		// Overwrites the private file with the object's JSON text, or with "null" when the value
		// is null; a write failure is logged and the old content may be lost. Only non-null values
		// are logged, and only when data logging is on.
		FileOutputStream os;
		try {
			os = this.appContext.openFileOutput(keyPersistance, Context.MODE_PRIVATE);
			if (value != null) {
				os.write(value.toString().getBytes());
			}
			else {
				os.write("null".getBytes());
			}

			os.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			PrimoLog.w("Unable to save " + keyPersistance + " for backup", e);
		}
		if (PrimoLog.canLog(this.getClass(), PrimoLog.DATA)) {
			if (value != null) {
				PrimoLog.v("Saved " + keyPersistance + ":\n" + "   " + value.toString().replaceAll("\\],\\[", "],\n    ["));
			}
		}
	}

	/**
	 * Array counterpart of `saveJSONtoFile`, used for the offline, previous-sessions, tags, seen,
	 * asap and geolocation files.
	 */
	private void saveJSONArraytoFile(String keyPersistance, JSONArray value) {
		FileOutputStream os;
		try {
			os = this.appContext.openFileOutput(keyPersistance, Context.MODE_PRIVATE);
			if (value != null) {
				os.write(value.toString().getBytes());
			}
			else {
				os.write("null".getBytes());
			}
			os.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			PrimoLog.w("Unable to save " + keyPersistance + " for backup", e);
		}
		if (PrimoLog.canLog(this.getClass(), PrimoLog.DATA)) {
			PrimoLog.v("Saved " + keyPersistance + ":\n" + "   " + value.toString().replaceAll("\\],\\[", "],\n    ["));
		}
	}

	/**
	 * A null value removes the key rather than storing null. `apply` writes asynchronously on API
	 * 9 and later; older versions use the blocking `commit`.
	 */
	@SuppressLint("NewApi")
	private static void saveKeyToPref(Context context, String keyPersistance, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_SESSION, Context.MODE_PRIVATE).edit();
		if (value == null) {
			editor.remove(keyPersistance);
		}
		else {
			editor.putString(keyPersistance, value);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		}
		else {
			editor.commit();
		}
	}

	/**
	 * Reads the whole file in 1024-byte chunks and parses it. A missing file, text starting with
	 * "null", or a parse error each return null, so callers cannot tell a cleared file from a
	 * damaged one.
	 */
	private JSONObject readFileToJSON(String keyPersistance) {
		BufferedInputStream is = null;
		JSONObject file = null;
		try {
			FileInputStream input = appContext.openFileInput(keyPersistance);
			is = new BufferedInputStream(input);
			byte[] buffer = new byte[1024];
			StringBuilder sb = new StringBuilder();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int count;
			while ((count = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			sb.append(new String(bytes.toByteArray()));
			// Anything that starts with "null" counts as empty; this matches what `saveJSONtoFile`
			// writes for null.
			if (!sb.toString().equals("null") && !sb.toString().startsWith("null")) {
				file = new JSONObject(sb.toString());
			}
			else {
				PrimoLog.v("No data for " + keyPersistance);
			}
		}
		catch (FileNotFoundException fnfe) {
			PrimoLog.v("No saving for " + keyPersistance);
		}
		catch (Exception e) {
			PrimoLog.e("Couldn't restore " + keyPersistance + " " + e);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
				}
			}
		}
		return file;
	}

	/**
	 * Array counterpart of `readFileToJSON`, with the same null results for a missing, cleared or
	 * unparsable file.
	 */
	private JSONArray readFileToJSONArray(String keyPersistance) {
		BufferedInputStream is = null;
		JSONArray file = null;
		try {
			FileInputStream input = appContext.openFileInput(keyPersistance);
			is = new BufferedInputStream(input);
			byte[] buffer = new byte[1024];
			StringBuilder sb = new StringBuilder();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int count;
			while ((count = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			sb.append(new String(bytes.toByteArray()));
			if (!sb.toString().equals("null") && !sb.toString().startsWith("null")) {
				file = new JSONArray(sb.toString());
			}
			else {
				PrimoLog.v("No data for " + keyPersistance);
			}
		}
		catch (FileNotFoundException fnfe) {
			PrimoLog.v("No saving for " + keyPersistance);
		}
		catch (Exception e) {
			PrimoLog.e("Couldn't restore " + keyPersistance + " " + e);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
				}
			}
		}
		return file;
	}

	// End persistance code ///////////////////////

	// Begin Interface Campaign code /////////////////////////////

	public void setCampaignListener(CampaignListener listener) {
		// Replaces any previous listener; null stops launch notifications without stopping state
		// changes.
		this.campaignListener = listener;
	}

	/**
	 * Gates every tracking call. With no usable sleep value it returns `hadHandshakeSuccess`. With
	 * a stored value S, it also needs the current epoch time in seconds to exceed S, because
	 * `Date.getTime()` returns the parsed S unchanged.
	 */
	private boolean isActive() {
		String sessionRestart = getKey(appContext, "sleep_save");
		boolean active = false;
		if (sessionRestart != null && !"".equals(sessionRestart) && !"null".equals(sessionRestart)) {
			Date primoActive = new Date(Long.parseLong(sessionRestart));
			PrimoLog.v("Primo is" + (hadHandshakeSuccess && Calendar.getInstance().getTime().getTime() / 1000 > primoActive.getTime() ? " active" : " not active"));
			if (hadHandshakeSuccess && Calendar.getInstance().getTime().getTime() / 1000 > primoActive.getTime()) {
				active = true;
			}
		}
		else {
			active = hadHandshakeSuccess;
		}
		return active;
	}

	private boolean isActiveHandshake() {
		// Side effect: calling this marks the tracker inactive until the next handshake succeeds.
		hadHandshakeSuccess = false;
		String sessionRestart = getKey(appContext, "sleep_save");
		boolean active = false;

		// Same sleep test as `isActive`, without the handshake requirement: with a stored S it
		// returns true once the current seconds exceed S, and with no usable value it returns
		// true.
		if (sessionRestart != null && !"".equals(sessionRestart) && !"null".equals(sessionRestart)) {
			Date primoActive = new Date(Long.parseLong(sessionRestart));
			PrimoLog.v("Primo handshake is" + (Calendar.getInstance().getTime().getTime() / 1000 > primoActive.getTime() ? " active" : " not active"));
			if (Calendar.getInstance().getTime().getTime() / 1000 > primoActive.getTime()) {
				active = true;
			}
		}
		else {
			active = true;
		}

		return active;
	}

	/**
	 * Returns "" for a missing key, so callers compare against "" instead of checking for null.
	 */
	private String getKey(Context context, String keyPersistance) {
		SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_PREFERENCES_SESSION, Context.MODE_PRIVATE);
		return sharedpreferences.getString(keyPersistance, "");
	}

	/**
	 * Tests presence only; a stored empty string still counts.
	 */
	private boolean hasKey(Context context, String keyPersistance) {
		SharedPreferences sharedpreferences = context.getSharedPreferences(SHARED_PREFERENCES_SESSION, Context.MODE_PRIVATE);
		return sharedpreferences.contains(keyPersistance);
	}

	public void onPushNotificationRead(Session session, String pri, String lid) {
		if (isActive()) {
			PrimoLog.v("New push clicked => " + pri + " # " + lid + " sending a report");
			// `pri` must be numeric, since `Integer.valueOf` throws otherwise. Because `isLaunch`
			// is false, this display also adds `pri` to the seen-campaign list.
			createReport(session, TypeReport.DISPLAYED_CAMPAIGN, VisitReport.createCampaignJSON(false, Integer.valueOf(pri), -1), false);
			checkPushLinks(lid, pri);

		}
	}

	/**
	 * Only reports the receipt; link handling waits for the read callback.
	 */
	public void onPushNotificationReceived(Session session, String pri, String lid) {
		if (isActive()) {
			PrimoLog.v("New push received => " + pri + " # " + lid + " sending a report");
			createReport(session, TypeReport.RECEIVED_PUSH, VisitReport.createReceivedPush(pri, lid), false);

		}
	}

	/**
	 * Looks for a handshake push link whose lid ID, as text, equals `lid`; links with ID -1 never
	 * match. On a match it sets the link's pri, starts it and clears the pending pair. With no
	 * match or no links, the pair is kept for replay after the next successful handshake. While
	 * inactive, nothing is stored.
	 */
	private void checkPushLinks(String lid, String pri) {
		if (isActive()) {
			// `handShake` is dereferenced without a check, so a session reaching here is expected
			// to have completed a handshake.
			if (currentSession != null && currentSession.handShake.getPushLinks()!= null && currentSession.handShake.getPushLinks().getLinks() != null && currentSession.handShake.getPushLinks().getLinks().size() > 0) {
				List<Link> links = currentSession.handShake.getPushLinks().getLinks();
				boolean linkExist = false;
				if (links != null && links.size() > 0) {
					for (Link link : links) {
						if (link.getLidId() != -1 && lid.equals("" + link.getLidId())) {
							linkExist = true;
							pendingLink = null;
							pendingPri = null;
							link.setPridId(Integer.valueOf(pri));
							startPushLink(link);
							PrimoLog.v("Start push link" + link);
							break;
						}
					}
				}
				// The pending values overwrite any earlier pair, so only the most recent unmatched
				// push is retried.
				if (!linkExist) {
					pendingLink = lid;
					pendingPri = pri;
				}
				else {
					pendingLink = null;
					pendingPri = null;
				}
			}
			else {
				pendingLink = lid;
				pendingPri = pri;
			}
		}
	}
	// End Interface Campaign code /////////////////////////////
}
