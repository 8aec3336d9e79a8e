/*
 * Tests PropertyTree's subscriptions: a subscriber to one key hears each set of that key, repeated
 * values included. It hears nothing of other keys or of setNoUpdate, which still changes the
 * stored value, and nothing once unsubscribed.
 */
package com.ellerix.miscutilsandroid;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PropertyTreeTest {

    private static final String REFRESHED = "/Application/DataModel/Refreshed";

    @Test
    public void subscriberIsToldOfEverySetOfItsKeyOnlyUntilUnsubscribed() {
        PropertyTree tree = new PropertyTree();
        final List<String> told = new ArrayList<String>();
        PropertyTree.Subscriber subscriber = new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String key, Object val) {
                told.add(key + "=" + val);
            }
        };
        tree.subscribe(REFRESHED, subscriber);

        tree.set(REFRESHED, true);
        // Setting the same value again still notifies, so notices follow sets, not changes.
        tree.set(REFRESHED, true);
        tree.set("/Application/DataModel/RefreshFailed", true);
        // setNoUpdate stores false without notifying, as the size of 2 and get returning false
        // show.
        tree.setNoUpdate(REFRESHED, false);

        assertEquals(2, told.size());
        assertEquals(REFRESHED + "=true", told.get(0));
        assertEquals(false, tree.get(REFRESHED));

        tree.unSubscribe(subscriber);
        // After unSubscribe a set reaches no one, so told stays at 2.
        tree.set(REFRESHED, true);
        assertEquals(2, told.size());
    }
}
