/*
 * Receives campaigns, each with an index, a count and a Primo flag, and also push links.
 */
package com.fenbenor.primo.campaign;

import com.fenbenor.primo.handshake.Link;
import com.fenbenor.primo.handshake.TCampaign;

public interface CampaignListener {
	void onNewCampaign(TCampaign campaign, int index, int count, boolean isPrimoCampaign);
	void onNewPushLink(Link pushLink);
}
