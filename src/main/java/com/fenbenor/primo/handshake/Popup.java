/*
 * Describes a campaign's popup: a title, a text and an ordered list of PopupButtons.
 * newPopupFromJson builds it from the campaign's popup object, and toString prints it nested under
 * the TCampaign dump.
 */
package com.fenbenor.primo.handshake;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Popup {
	private String title;
	private String text;
	private ArrayList<PopupButton> buttons;



	public static Popup newPopupFromJson(JSONObject popupJObj) {
		Popup popup;

		if (popupJObj == null)
			popup = null;
		else {
			popup = new Popup();

			popup.setTitle(popupJObj.optString(HandShake.TITLE_KEY));
			popup.setText(popupJObj.optString(HandShake.TEXT_KEY));

			JSONArray buttonsJObj = popupJObj.optJSONArray(HandShake.BUTTONS_KEY);
			ArrayList<PopupButton> listButtons;

			// buttons stays null when the array is missing, and list order matches JSON order. An
			// element that is not an object becomes a null entry, because optJSONObject and
			// newPopupButtonFromJson both return null for it.
			if (buttonsJObj != null) {
				listButtons = new ArrayList<PopupButton>();

				for (int i = 0; i < buttonsJObj.length(); ++i) {
					listButtons.add(PopupButton.newPopupButtonFromJson(buttonsJObj.optJSONObject(i)));
				}
				popup.setButtons(listButtons);
			}
		}

		return popup;
	}

	public ArrayList<PopupButton> getButtons() {
		return buttons;
	}

	public void setButtons(ArrayList<PopupButton> buttons) {
		this.buttons = buttons;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}



	@Override
	public String toString() {
		String result = "";

		result += "\n..........";
		result += "Popup ";
		// After the factory, text and title are never null because optString supplies a default.
		// These checks only skip fields on Popups built by hand.
		if (text != null) {
			result += "\n...............";
			result += "text=" + text;
		}

		if (title != null) {
			result += "\n...............";
			result += "title=" + title;
		}

		if (buttons != null)
			result += Arrays.toString(buttons.toArray());
		
		return result;
	}
}
