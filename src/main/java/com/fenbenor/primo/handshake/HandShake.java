/*
 * Root of the parsed handshake. newHandShakeFromJson reads the device and application ids itself.
 * It hands the configuration, launch_campaign, push_links and triggerable_campaigns objects to the
 * Configuration, TCampaign, PushLinks and TriggerableCampaigns factories, and those build Report,
 * Popup, PopupButton, Scenario, CampaignLocation and Link in turn. Each factory accepts a possibly
 * null JSONObject and returns null for it, so any section may be absent. The class also holds the
 * key names those factories read, along with further names ending in _SAVE or _SAVE_PREF.
 */
package com.fenbenor.primo.handshake;

import com.fenbenor.primo.utils.DeviceInfo;

import org.json.JSONObject;

/**
 * Modèle d'un handshake
 * 
 */
public class HandShake {
	private String applicationId;
	private String deviceId;
	/**
	 * Set only from the device object's public_uuid. toString does not print it.
	 */
	private String devicePublicId;
	private Configuration configuration;
	private TCampaign launchCampaign;
	private PushLinks pushLinks;
	private TriggerableCampaigns triggerableCampaigns;

	public final static String APPLICATION_SAVE_PREF = "application_save";

	public final static String APPLICATION_KEY = "application";

	public final static String REVISION_KEY = "revision";
	public final static String STORE_IDENTIFIER_KEY = "store_identifier";
	public final static String DEVICE_KEY = "device";
	public final static String DELAY_KEY = "delay";
	public final static String CAMPAIGNS_KEY = "campaigns";
	public final static String TRACKER_KEY = "tracker";


	public final static String URL_KEY = "url";

	public final static String ACTION_KEY = "action";

	public final static String TTL_KEY = "ttl";

	public final static String TEXT_KEY = "text";

	public final static String TITLE_KEY = "title";

	public final static String SCENARIOS_KEY = "scenarios";

	public final static String LAUNCH_CAMPAIGN_KEY = "launch_campaign";
	public final static String TRIGGERABLE_CAMPAIGNS_KEY = "triggerable_campaigns";
	
	public final static String CONFIGURATION_SAVE = "configuration_save";
	public final static String CONFIGURATION_KEY = "configuration";

	
	public final static String PUSH_LINKS_SAVE = "push_links_save";
	public final static String PUSH_LINKS_KEY = "push_links";

	public final static String PUSH_LINKS_REVISION_SAVE_PREF = "push_links_revision_save";
	
	public final static String TRIGGERABLE_CAMPAIGNS_REVISION_SAVE_PREF = "triggerable_campaigns_revision_save";
	public final static String TRIGGERABLE_CAMPAIGNS_SAVE = "triggerable_campaigns_save";

	
	public final static String LOCATIONS_KEY = "locations";

	public final static String EAST_LONGITUDE_KEY = "east_longitude";
	public final static String NORTH_LATITUDE_KEY = "north_latitude";
	public final static String SOUTH_LATITUDE_KEY = "south_latitude";
	/**
	 * Read into CampaignLocation.westLongitude.
	 */
	public final static String WEST_LONGITUDE_KEY = "west_longitude";
	
	public final static String LINKS_KEY = "links";

	public final static String PATTERN_KEY = "pattern";
	/**
	 * Used for the device, application, link, scenario, popup button and campaign objects alike.
	 */
	public final static String ID_KEY = "id";
	public final static String DOMAIN_KEY = "domain";
	public final static String GEOLOCATION_KEY = "geolocation";

	
	public static final String HANDSHAKE_SAVE = "handshake_save";

	// device
	public final static String DEVICE_SAVE_PREF = "device_save";

	public final static String PUBLIC_UUID = "public_uuid";
	
	// geolocation
	public final static String GEOLOCATION_SAVE = "geolocation_save";
	public final static String VERSION_KEY = "version";

	public final static String TYPE_KEY = "type";
	public final static String MODEL_KEY = "model";
	public final static String UID_KEY = "uid";
	
	public final static String PROTOCOL_KEY = "protocol";
	public final static String REPORT_KEY = "reports";
	public final static String MIN_ITEMS_KEY = "min_items";
	public final static String INTERVAL_KEY = "interval";

	public final static String ASAP_KEY = "asap";
	
	public final static String ASAP_SAVE = "asap_save";

	
	public final static String POPUP_KEY = "popup";
	
	public final static String VISIT_KEY = "visit";
	
	
	public final static String SLEEP_KEY = "sleep";
	public final static String SLEEP_SAVE = "sleep_save";
	
	
	public final static String OS_VERSION_KEY = "os_version";
	public final static String LANGUAGE_CODE_KEY = "language_code";
	public final static String TIMEZONE_KEY = "timezone";
	public final static String COUNTRY_CODE_KEY = "country_code";
	
	public final static String BUTTONS_KEY = "buttons";

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public TCampaign getLaunchCampaign() {
		return launchCampaign;
	}

	public void setLaunchCampaign(TCampaign launchCampaign) {
		this.launchCampaign = launchCampaign;
	}

	public PushLinks getPushLinks() {
		return pushLinks;
	}

	public void setPushLinks(PushLinks pushLinks) {
		this.pushLinks = pushLinks;
	}

	public TriggerableCampaigns getTriggerableCampaigns() {
		return triggerableCampaigns;
	}

	public void setTriggerableCampaigns(TriggerableCampaigns triggerableCampaigns) {
		this.triggerableCampaigns = triggerableCampaigns;
	}

	@Override
	public String toString() {
		String result = "Handshake ";

		result += "\napplicationId=" + applicationId;
		result += "\ndeviceId=" + deviceId;
		result += "\n" + configuration;
		result += "\n" + launchCampaign;
		result += "\n" + triggerableCampaigns;
		result += "\n" + pushLinks;

		// Strips every square bracket from the whole text. This removes the brackets that
		// Arrays.toString and ArrayList.toString put around nested lists: a geolocation list
		// printed as "[fr, de]" comes out as "fr, de". Brackets inside any string value are
		// removed as well.
		return result.replace("[", "").replace("]", "");
	}

	/**
	 * Returns null for a null object. Otherwise it always returns a HandShake, and the field for
	 * each absent section stays null.
	 */
	public static HandShake newHandShakeFromJson(JSONObject jObj) {
		HandShake handShake;

		if (jObj == null)
			handShake = null;
		else {
			handShake = new HandShake();

			// device
			if (jObj.optJSONObject(HandShake.DEVICE_KEY) != null) {
				handShake.setDeviceId(jObj.optJSONObject(HandShake.DEVICE_KEY).optString(HandShake.ID_KEY));
			}

			// Besides storing public_uuid on this object, this pushes the same value to
			// DeviceInfo. Parsing any handshake that has a device object therefore updates
			// DeviceInfo each time; a handshake without one leaves it untouched.
			if (jObj.optJSONObject(HandShake.DEVICE_KEY) != null) {
				handShake.setDevicePublicId(jObj.optJSONObject(HandShake.DEVICE_KEY).optString(HandShake.PUBLIC_UUID));
				DeviceInfo.setDevicePublicId(jObj.optJSONObject(HandShake.DEVICE_KEY).optString(HandShake.PUBLIC_UUID));
			}

			// Application
			if (jObj.optJSONObject(HandShake.APPLICATION_KEY) != null)
				handShake.setApplicationId(jObj.optJSONObject(HandShake.APPLICATION_KEY).optString(HandShake.ID_KEY));

			// configuration
			if (jObj.has(HandShake.CONFIGURATION_KEY))
				handShake.setConfiguration(Configuration.newConfigurationFromJson(jObj.optJSONObject(HandShake.CONFIGURATION_KEY)));

			// launch campaign
			if (jObj.has(HandShake.LAUNCH_CAMPAIGN_KEY))
				handShake.setLaunchCampaign(TCampaign.newTCampaignFromJson(jObj.optJSONObject(HandShake.LAUNCH_CAMPAIGN_KEY)));

			// push link
			if (jObj.has(HandShake.PUSH_LINKS_KEY))
				handShake.setPushLinks(PushLinks.newPushLinksFromJson(jObj.optJSONObject(HandShake.PUSH_LINKS_KEY)));

			// triggerable campaign
			if (jObj.has(HandShake.TRIGGERABLE_CAMPAIGNS_KEY))
				handShake.setTriggerableCampaigns(TriggerableCampaigns.newTriggerableCampaignsFromJson(jObj.optJSONObject(HandShake.TRIGGERABLE_CAMPAIGNS_KEY)));
		}

		return handShake;
	}

	public String getDevicePublicId() {
		return devicePublicId;
	}

	public void setDevicePublicId(String devicePublicId) {
		this.devicePublicId = devicePublicId;
	}
}
