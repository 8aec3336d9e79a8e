/*
 * Models one campaign, used both as the handshake's launch campaign and as each entry of
 * TriggerableCampaigns. newTCampaignFromJson reads id, url and delay and builds the optional
 * Popup. It then converts the scenarios and locations arrays, element by element, into Scenario
 * and CampaignLocation lists. isLink is never read from JSON and stays false unless setLink is
 * called. toString appends the popup, location and scenario dumps when they exist.
 */
package com.fenbenor.primo.handshake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TCampaign {
	private int id;
	private List<Scenario> scenarios;
	private List<CampaignLocation> locations;
	private String url;

	/**
	 * -1 makes toString skip the delay line. The factory always overwrites it, though, with 0 when
	 * delay is missing, so a parsed campaign prints its delay unless the JSON itself gave -1.
	 */
	private int delay = -1;
	private Popup popup;

	// specify when the campaign is a push link
	private boolean isLink = false;

	public static TCampaign newTCampaignFromJson(JSONObject tcJObj) {
		TCampaign tCampaign;

		if (tcJObj == null)
			tCampaign = null;
		else {
			tCampaign = new TCampaign();
			tCampaign.setId(tcJObj.optInt(HandShake.ID_KEY));
			tCampaign.setUrl(tcJObj.optString(HandShake.URL_KEY));
			tCampaign.setDelay(tcJObj.optInt(HandShake.DELAY_KEY));
			// A missing or non-object popup value leaves popup null, and toString then skips it.
			tCampaign.setPopup(Popup.newPopupFromJson(tcJObj.optJSONObject(HandShake.POPUP_KEY)));

			JSONArray sceanriosJObj = tcJObj.optJSONArray(HandShake.SCENARIOS_KEY);
			ArrayList<Scenario> listSceanarios;

			// An absent array leaves scenarios or locations null rather than empty. Non-object
			// elements become null entries, and element order follows the JSON.
			if (sceanriosJObj != null) {
				listSceanarios = new ArrayList<Scenario>();

				for (int i = 0; i < sceanriosJObj.length(); ++i) {
					listSceanarios.add(Scenario.newScenarioFromJson(sceanriosJObj.optJSONObject(i)));
				}
				tCampaign.setScenarios(listSceanarios);
			}

			JSONArray locationsJObj = tcJObj.optJSONArray(HandShake.LOCATIONS_KEY);
			ArrayList<CampaignLocation> listLocations;

			if (locationsJObj != null) {
				listLocations = new ArrayList<CampaignLocation>();

				for (int i = 0; i < locationsJObj.length(); ++i) {
					listLocations.add(CampaignLocation.newCampaignLocationFromJson(locationsJObj.optJSONObject(i)));
				}
				tCampaign.setLocations(listLocations);
			}
		}
		return tCampaign;
	}

	public List<CampaignLocation> getLocations() {
		return locations;
	}

	public void setLocations(List<CampaignLocation> locations) {
		this.locations = locations;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<Scenario> getScenarios() {
		return scenarios;
	}

	public void setScenarios(List<Scenario> scenarios) {
		this.scenarios = scenarios;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		String result = "\n.....";
		result += "TCampaign ";
		result += "\n..........";
		result += "id=" + id;
		// The factory always sets url through optString, so this check only matters for campaigns
		// built by hand.
		if (url != null) {
			result += "\n..........";
			result += "url=" + url;
		}

		if (delay != -1) {
			result += "\n..........";
			result += "delay=" + delay;
		}

		if (popup != null)
			result += popup;

		if (locations != null)
			result += Arrays.toString(locations.toArray());

		if (scenarios != null)
			result += Arrays.toString(scenarios.toArray());

		return result;
	}

	public Popup getPopup() {
		return popup;
	}

	public void setPopup(Popup popup) {
		this.popup = popup;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public boolean isLink() {
		return isLink;
	}

	public void setLink(boolean isLink) {
		this.isLink = isLink;
	}

}
