/*
 * Holds one push link: a url, an action string and a numeric id. It is built from one element of
 * the links array by newLinkFromJson and printed by toString under PushLinks.
 */
package com.fenbenor.primo.handshake;

import org.json.JSONObject;

public class Link {
	private String url;
	/**
	 * The -1 start value survives only on Links made without the factory. newLinkFromJson always
	 * calls setLidId, and optInt gives 0 when id is missing.
	 */
	private int lidId = -1;
	private String action;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getLidId() {
		return lidId;
	}

	public void setLidId(int lidId) {
		this.lidId = lidId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public String toString() {
		String result = "\n.....";
		result += "Link ";
		result += "\n..........";
		result += "id=" + lidId;
		result += "\n..........";
		result += "action=" + action;
		result += "\n..........";
		result += "url=" + url;

		return result;
	}

	public static Link newLinkFromJson(JSONObject linkJObj) {
		Link link;

		if (linkJObj == null)
			link = null;
		else {
			link = new Link();
			link.setUrl(linkJObj.optString(HandShake.URL_KEY));
			link.setAction(linkJObj.optString(HandShake.ACTION_KEY));
			link.setLidId(linkJObj.optInt(HandShake.ID_KEY));
		}
		return link;
	}

	/**
	 * Starts at -1, and newLinkFromJson never sets it, so a parsed link keeps -1 until setPridId
	 * is called.
	 */
	private int pridId = -1;

	public int getPridId() {
		return pridId;
	}

	public void setPridId(int pridId) {
		this.pridId = pridId;
	}

}
