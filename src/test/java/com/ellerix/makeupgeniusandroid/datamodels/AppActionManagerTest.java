/*
 * Loads the start-up app action through the Application's AppActionManager into a Handler on the
 * main looper, then checks that shouldRunAppAction allows the action as many times as its
 * maxDisplay of 2 and refuses the next call.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.repositories.RepositoryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start-up app action as the Application's AppActionManager loads and rations it. */
@RunWith(RobolectricTestRunner.class)
public class AppActionManagerTest {

    @Test
    public void startupMessageIsShownAtMostMaxDisplayTimes() throws Exception {
        AppActionManager appActionManager = LOrealParisAndroidApplication.getInstance().getAppActionManager();
        final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
        appActionManager.getStartupAppAction(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied with Message.obtain because the looper recycles the
                // original once handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        });
        // At most 500 rounds of idling the looper and sleeping 10 ms, about 5 s, until the first
        // message arrives.
        for (int i = 0; i < 500 && messages.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(RepositoryManager.MESSAGE_GET_STARTUP_APP_ACTION_SUCCEEDED, messages.get(0).what);
        AppActionModel action = (AppActionModel) messages.get(0).obj;
        assertEquals(2, action.maxDisplay);
        // Each call counts as one showing: with maxDisplay 2 the first two pass and the third is
        // refused.
        assertTrue(appActionManager.shouldRunAppAction(action));
        assertTrue(appActionManager.shouldRunAppAction(action));
        assertFalse(appActionManager.shouldRunAppAction(action));
    }
}
