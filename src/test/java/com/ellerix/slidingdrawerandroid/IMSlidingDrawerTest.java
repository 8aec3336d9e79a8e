/*
 * Builds the sliding drawer from an attribute set that names its handle and content children by
 * id, measures and lays it out at 300×280, and checks the closed layout: handle at the bottom,
 * content hidden. It then animates the drawer open by advancing the main looper, checks the open
 * layout, and closes it without animation. The listeners record each event in one list, so their
 * firing order is checked along with their firing.
 */
package com.ellerix.slidingdrawerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IMSlidingDrawerTest {

    @Test
    public void animatedOpenMovesHandleToTopThenTellsListener() {
        Application context = RuntimeEnvironment.getApplication();
        // The handle and content attributes name the ids that the two children are given below, so
        // the ids set on the views must match these.
        IMSlidingDrawer drawer = new IMSlidingDrawer(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.handle, "@android:id/button1")
                .addAttribute(android.R.attr.content, "@android:id/content")
                .build());
        View handle = new View(context);
        handle.setId(android.R.id.button1);
        drawer.addView(handle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
        View content = new View(context);
        content.setId(android.R.id.content);
        drawer.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Called directly because no inflater runs here; it comes after both children are added so
        // both ids are already present.
        drawer.onFinishInflate();
        final List<String> events = new ArrayList<String>();
        drawer.setOnDrawerOpenListener(new IMSlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                events.add("opened");
            }
        });
        drawer.setOnDrawerCloseListener(new IMSlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                events.add("closed");
            }
        });
        drawer.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 300, 280);
        // Closed, the 40-pixel handle sits at the bottom of the 280-pixel drawer: 280 - 40 = 240.
        assertEquals(240, handle.getTop());
        assertEquals(View.GONE, content.getVisibility());

        drawer.animateOpen();
        // animateOpen only starts the animation; the drawer counts as open once the looper has run
        // its steps.
        assertFalse(drawer.isOpened());
        // Robolectric's main looper is paused, so the animation's posted steps run only as the
        // test advances its clock, here by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(drawer.isOpened());
        assertEquals(0, handle.getTop());
        // Content starts right below the open handle, at the handle's height of 40.
        assertEquals(40, content.getTop());
        assertEquals(View.VISIBLE, content.getVisibility());
        drawer.close();
        // No idling follows close(), so the close listener must fire at once, after the "opened"
        // recorded during the animation.
        assertEquals("[opened, closed]", events.toString());
    }
}
