/*
 * Holds one popup button: an id, display text, a type, and an action with a url.
 * newPopupButtonFromJson copies each field with the org.json opt getters. A missing key gives 0
 * for the id and the library default for the strings, never null. toString prints every field, one
 * level deeper than the Popup line.
 */
package com.fenbenor.primo.handshake;

import org.json.JSONObject;

public class PopupButton {
	/**
	 * Known type values. The factory copies type as it comes and checks it against none of these,
	 * so an unknown type is kept.
	 */
	public static final String CONFIRM_TYPE = "confirm";
	public static final String DISMISS_TYPE = "dismiss";
	public static final String DEFAULT_TYPE = "default";
	
	/**
	 * Known action values, also stored unchecked by the factory. url is read whatever the action
	 * is.
	 */
	public static final String EXTERNAL_ACTION = "external";
	public static final String WEBVIEW_ACTION = "webview";
	public static final String INTERNAL_ACTION = "internal";
	public static final String CLOSE_ACTION = "close";
	
	
	private int id;
	private String action;
	private String text;
	private String type;
	private String url;
	
	public static PopupButton newPopupButtonFromJson(JSONObject popupButtonJObj) {
		PopupButton popupButton;

		if (popupButtonJObj == null)
			popupButton = null;
		else {
			popupButton = new PopupButton();

			popupButton.setAction(popupButtonJObj.optString(HandShake.ACTION_KEY));
			popupButton.setText(popupButtonJObj.optString(HandShake.TEXT_KEY));
			popupButton.setType(popupButtonJObj.optString(HandShake.TYPE_KEY));
			popupButton.setUrl(popupButtonJObj.optString(HandShake.URL_KEY));
			popupButton.setId(popupButtonJObj.optInt(HandShake.ID_KEY));
		}

		return popupButton;
	}
	
	
	
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}


	@Override
	public String toString() {
		String result = "\n...............";
		result += "PopupButton ";
		
		result += "\n....................";
		result += "id=" + id;
		
		result += "\n....................";
		result += "text=" + text;
		
		result += "\n....................";
		result += "action=" + action;
		
		result += "\n....................";
		result += "type=" + type;
		
		result += "\n....................";
		result += "url=" + url;
		
		return result;
	}
	
}
