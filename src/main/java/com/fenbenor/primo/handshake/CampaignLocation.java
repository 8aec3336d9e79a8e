/*
 * Holds four edge values of one campaign area as longs: east and west longitude, north and south
 * latitude. newCampaignLocationFromJson fills them from a JSON object, and toString prints them as
 * a block indented under a campaign's dump. A null object gives null. A missing or non-numeric
 * coordinate becomes 0 through optLong, so a location whose four edges are all 0 looks the same as
 * one parsed from an empty JSON object.
 */
package com.fenbenor.primo.handshake;

import org.json.JSONObject;

public class CampaignLocation {

	private long westLongitude;
	private long eastLongitude;
	private long northLatitude;
	private long southLatitude;

	/**
	 * TCampaign calls this once for each element of its locations array. optJSONObject gives null
	 * for an element that is not an object, so such an element becomes a null entry in the
	 * campaign's list.
	 */
	public static CampaignLocation newCampaignLocationFromJson(JSONObject locationsJObj) {

		CampaignLocation location;

		if (locationsJObj == null)
			location = null;
		else {
			location = new CampaignLocation();

			location.setEastLongitude(locationsJObj.optLong(HandShake.EAST_LONGITUDE_KEY));
			location.setNorthLatitude(locationsJObj.optLong(HandShake.NORTH_LATITUDE_KEY));
			location.setSouthLatitude(locationsJObj.optLong(HandShake.SOUTH_LATITUDE_KEY));
			// The value under WEST_LONGITUDE_KEY is kept in westLongitude; toString still labels it
			// westLatitude.
			location.setWestLongitude(locationsJObj.optLong(HandShake.WEST_LONGITUDE_KEY));
		}

		return location;
	}

	public long getWestLongitude() {
		return westLongitude;
	}

	public void setWestLongitude(long westLongitude) {
		this.westLongitude = westLongitude;
	}

	public long getEastLongitude() {
		return eastLongitude;
	}

	public void setEastLongitude(long eastLongitude) {
		this.eastLongitude = eastLongitude;
	}

	public long getNorthLatitude() {
		return northLatitude;
	}

	public void setNorthLatitude(long northLatitude) {
		this.northLatitude = northLatitude;
	}

	public long getSouthLatitude() {
		return southLatitude;
	}

	public void setSouthLatitude(long southLatitude) {
		this.southLatitude = southLatitude;
	}

	@Override
	public String toString() {
		String result = "\n..............";
		result += "Location ";
		result += "\n....................";
		result += "eastLongitude=" + eastLongitude;
		result += "\n....................";
		result += "northLatitude=" + northLatitude;
		result += "\n....................";
		result += "southLatitude=" + southLatitude;
		result += "\n....................";
		result += "westLatitude=" + westLongitude;

		return result;
	}
}
