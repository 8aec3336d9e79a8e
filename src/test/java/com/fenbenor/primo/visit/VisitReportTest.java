/*
 * Checks that VisitReport's JSON builders write "_type" as the lower-cased TypeReport name, both
 * on the default locale and on a Turkish one.
 */
package com.fenbenor.primo.visit;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VisitReportTest {

    /** The session manager matches stored reports' "_type" against the lower-cased type names. */
    @Test
    public void typeIsTheLowerCasedTypeReportName() throws Exception {
        // The flag true builds a closed-campaign report; false builds a displayed-campaign report.
        assertEquals(VisitReport.TypeReport.CLOSED_CAMPAIGN.toString().toLowerCase(), VisitReport.createCampaignJSON(true, 3, -1).getString("_type"));
        assertEquals("displayed_campaign", VisitReport.createCampaignJSON(false, 3, 2).getString("_type"));
        assertEquals("received_push", VisitReport.createReceivedPush("5", "6").getString("_type"));
    }

    @Test
    @Config(qualifiers = "tr")
    public void typeIsTheSameOnATurkishDevice() throws Exception {
        // Under Turkish rules, lower-casing "I" gives a dotless i, so locale-dependent
        // lower-casing would not produce "displayed_campaign".
        assertEquals("displayed_campaign", VisitReport.createCampaignJSON(false, 3, 2).getString("_type"));
    }
}
