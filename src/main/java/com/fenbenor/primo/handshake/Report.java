/*
 * Holds the reports settings of a configuration: an interval as a long, a min_items count and an
 * asap list of strings. newReportFromJson fills them from the reports object, using 0 for a
 * missing or non-numeric number.
 */
package com.fenbenor.primo.handshake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Report {
	private long interval;
	private int min_items;
	private List<String> asap;

	public static Report newReportFromJson(JSONObject reportJObj) {
		Report reports;

		if (reportJObj == null)
			reports = null;
		else {
			reports = new Report();

			reports.setInterval(reportJObj.optLong(HandShake.INTERVAL_KEY));
			reports.setMin_items(reportJObj.optInt(HandShake.MIN_ITEMS_KEY));
			
			JSONArray asapJObj = reportJObj.optJSONArray(HandShake.ASAP_KEY);
			ArrayList<String> list;

			// asap stays null when the array is absent. Each element is stored as its toString
			// form whatever its JSON type, so the number 5 becomes "5". An element whose read
			// fails is skipped after its stack trace is printed.
			if (asapJObj != null) {
				list = new ArrayList<String>();

				for (int i = 0; i < asapJObj.length(); ++i) {
					try {
						list.add(asapJObj.get(i).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reports.setAsap(list);
			}

		}
		return reports;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public int getMin_items() {
		return min_items;
	}

	public void setMin_items(int min_items) {
		this.min_items = min_items;
	}

	public List<String> getAsap() {
		return asap;
	}

	public void setAsap(List<String> asap) {
		this.asap = asap;
	}
	
	@Override
	public String toString() {
		String result = "Report";

		result += "\n..........interval=" + interval;
		result += "\n..........min_items=" + min_items;
		
		// Appended only when asap exists, so a Report without the array prints just interval and
		// min_items.
		if (asap != null)
			result += "\n..........asap=" + Arrays.toString(asap.toArray());
		
		return result;
	}
}
