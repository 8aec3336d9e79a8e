/*
 * Holds a handshake's triggerable campaigns together with their revision number.
 * newTriggerableCampaignsFromJson reads revision, which is 0 when missing, and builds one
 * TCampaign per element of the campaigns array in array order. toString lists the campaigns after
 * the revision.
 */
package com.fenbenor.primo.handshake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TriggerableCampaigns {

	private List<TCampaign> campaigns;
	private int revision;

	
	public static TriggerableCampaigns newTriggerableCampaignsFromJson(JSONObject triggerableCampaignsJObj) {
		TriggerableCampaigns triggerable;
		if (triggerableCampaignsJObj == null)
			triggerable = null;
		else {
			triggerable = new TriggerableCampaigns();
			triggerable.setRevision(triggerableCampaignsJObj.optInt(HandShake.REVISION_KEY));
			
			JSONArray campaignsJObj = triggerableCampaignsJObj.optJSONArray(HandShake.CAMPAIGNS_KEY);
			ArrayList<TCampaign> listCampaign;

			// With no campaigns array the list stays null, not empty. An element that is not an
			// object becomes a null TCampaign in the list, because optJSONObject and the TCampaign
			// factory both return null for it.
			if (campaignsJObj != null) {
				listCampaign = new ArrayList<TCampaign>(); 

				for (int i = 0; i < campaignsJObj.length(); ++i) {
					listCampaign.add(TCampaign.newTCampaignFromJson(campaignsJObj.optJSONObject(i)));
				}
				triggerable.setCampaigns(listCampaign);
			}
		}

		return triggerable;
	}

	@Override
	public String toString() {
		String result = "TriggerableCampaigns ";
		result += "\n.....revision=" + revision;
		if (campaigns != null)
			result += Arrays.toString(campaigns.toArray());
		return result;
	}

	public List<TCampaign> getCampaigns() {
		return campaigns;
	}

	public void setCampaigns(List<TCampaign> campaigns) {
		this.campaigns = campaigns;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}
}
