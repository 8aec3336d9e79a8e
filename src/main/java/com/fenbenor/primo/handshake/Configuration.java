/*
 * Parses a handshake's configuration section into protocol and domain strings, a list of
 * geolocation strings, and a nested Report built by Report.newReportFromJson. A null input gives
 * null. A present object always gives a Configuration, even if every key is missing: the strings
 * then take optString's default instead of null, and geolocation stays null when its array is
 * absent.
 */
package com.fenbenor.primo.handshake;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {
	private String domain;
	private ArrayList<String> geolocation;
	private String protocol;
	private Report reports;

	public static Configuration newConfigurationFromJson(JSONObject configJObj) {
		Configuration configuration;

		if (configJObj == null)
			configuration = null;
		else {
			configuration = new Configuration();

			configuration.setProtocol(configJObj.optString(HandShake.PROTOCOL_KEY));

			configuration.setDomain(configJObj.optString(HandShake.DOMAIN_KEY));

			// Only a real JSON array is copied. A missing key or a non-array value leaves
			// geolocation null, not an empty list.
			JSONArray geolocJObj = configJObj.optJSONArray(HandShake.GEOLOCATION_KEY);
			ArrayList<String> list;

			if (geolocJObj != null) {
				list = new ArrayList<String>();

				for (int i = 0; i < geolocJObj.length(); ++i) {
					try {
						// Every element is stored as its toString form whatever its JSON type, so
						// the number 3 becomes "3". If a read fails, the stack trace is printed
						// and only that element is skipped.
						list.add(geolocJObj.get(i).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				configuration.setGeolocation(list);
			}

			// A missing or non-object reports value reaches the Report factory as null, so reports
			// ends up null.
			JSONObject reportsJObj = configJObj.optJSONObject(HandShake.REPORT_KEY);

			configuration.setReports(Report.newReportFromJson(reportsJObj));
		}
		return configuration;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public ArrayList<String> getGeolocation() {
		return geolocation;
	}

	public void setGeolocation(ArrayList<String> geolocation) {
		this.geolocation = geolocation;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public Report getReports() {
		return reports;
	}

	public void setReports(Report reports) {
		this.reports = reports;
	}

	@Override
	public String toString() {
		String result = "Configuration ";

		result += "\n.....domain=" + domain;
		result += "\n.....protocol=" + protocol;
		result += "\n....." + geolocation;
		result += "\n....." + reports;

		return result;
	}
}
