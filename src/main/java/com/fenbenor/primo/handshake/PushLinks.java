/*
 * Groups a handshake's push links with a revision number. newPushLinksFromJson reads revision,
 * which defaults to 0, and turns each element of the links array into a Link in array order.
 */
package com.fenbenor.primo.handshake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushLinks {
	private List<Link> links;
	private int revision;

	public static PushLinks newPushLinksFromJson(JSONObject pushLinkJObj) {
		PushLinks pushLinks;

		if (pushLinkJObj == null)
			pushLinks = null;
		else {
			pushLinks = new PushLinks();
			pushLinks.setRevision(pushLinkJObj.optInt(HandShake.REVISION_KEY));

			JSONArray linksJObj = pushLinkJObj.optJSONArray(HandShake.LINKS_KEY);
			ArrayList<Link> listLinks;

			// Without a links array the list stays null, not empty. A non-object element becomes a
			// null entry, which Arrays.toString prints as "null".
			if (linksJObj != null) {
				listLinks = new ArrayList<Link>();

				for (int i = 0; i < linksJObj.length(); ++i) {
					listLinks.add(Link.newLinkFromJson(linksJObj.optJSONObject(i)));
				}
				pushLinks.setLinks(listLinks);
			}

		}
		return pushLinks;
	}

	public List<Link> getLinks() {
		return links;
	}

	public void setLinks(List<Link> links) {
		this.links = links;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	@Override
	public String toString() {
		String result = "PushLinks ";

		result += "\n.....revision=" + revision;
		if (links != null)
			result += Arrays.toString(links.toArray());
		
		return result;
	}
}
