/*
 * Holds one campaign scenario: an id, a pattern string, a delay and a ttl. newScenarioFromJson
 * copies the four keys with the org.json opt getters, and toString prints them indented below the
 * campaign.
 */
package com.fenbenor.primo.handshake;

import org.json.JSONObject;

public class Scenario {
	private String pattern;
	private int id;
	private int delay;
	private long ttl;

	public static Scenario newScenarioFromJson(JSONObject scenarioJObj) {
		Scenario scenario;

		if (scenarioJObj == null)
			scenario = null;
		else {
			scenario = new Scenario();

			// pattern falls back to optString's default. ttl is read as a long and delay as an
			// int, and a missing or non-numeric value for either becomes 0.
			scenario.setPattern(scenarioJObj.optString(HandShake.PATTERN_KEY));
			scenario.setId(scenarioJObj.optInt(HandShake.ID_KEY));
			scenario.setTtl(scenarioJObj.optLong(HandShake.TTL_KEY));
			scenario.setDelay(scenarioJObj.optInt(HandShake.DELAY_KEY));
		}

		return scenario;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	@Override
	public String toString() {
		String result = "\n...............";
		result += "Scenario ";

		result += "\n....................";
		result += "id=" + id;

		result += "\n....................";
		result += "ttl=" + ttl;
		
		result += "\n....................";
		result += "pattern=" + pattern;

		result += "\n....................";
		result += "delay=" + delay;

		return result;
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}
}
