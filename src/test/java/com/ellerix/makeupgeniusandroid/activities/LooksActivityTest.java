/*
 * Checks the looks screen that try-it-on opens: its action bar tabs, the looks each tab's page
 * lists, what choosing a look does back in try-it-on, and how the tabs follow a catalogue refresh
 * or a recreated screen. Tests start the Application for US, build LooksActivity either from
 * try-it-on's request intent or bare, and select tabs through the action bar. shownGrid idles the
 * main looper and reads the grid at the pager's current item, and lookIds turns that grid's
 * adapter into its look identifiers in order.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.TestDevice;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Pro looks opened from try-it-on: one tab per catalogue look tab, and the chosen look is applied. */
@RunWith(RobolectricTestRunner.class)
public class LooksActivityTest {

    @Test
    public void tabsShowLooksByTypeAndChoosingOneAppliesIt() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        TryItOnActivity tryItOn = app.getTryItOnActivity();
        tryItOn.startLooksActivity();
        // The recorded request intent is what the looks screen is built from, and it is also what
        // the result is later matched against.
        ShadowActivity.IntentForResult request = shadowOf(tryItOn).getNextStartedActivityForResult();
        assertEquals(LooksActivity.class.getName(), request.intent.getComponent().getClassName());

        LooksActivity looks = Robolectric.buildActivity(LooksActivity.class, request.intent).setup().get();
        ActionBar actionBar = looks.getActionBar();
        assertEquals(5, actionBar.getTabCount());
        String[] tabs = {"ALL", "RED", "EVENING", "ANNA", "MARC"};
        String[] shown = {
                "[look-red-carpet, look-fresh-day, look-smoky-night, look-berry-chic]",
                "[look-red-carpet, look-berry-chic]",
                "[look-red-carpet, look-smoky-night]",
                "[look-red-carpet, look-fresh-day]",
                "[look-smoky-night, look-berry-chic]"};
        // After the loop grid still holds the last tab's grid, which is MARC's page, and the cell
        // and click checks below use it.
        GridView grid = null;
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], actionBar.getTabAt(i).getText().toString());
            actionBar.selectTab(actionBar.getTabAt(i));
            grid = shownGrid(looks);
            // The tab name is the failure message, so a mismatch says which tab showed the wrong
            // looks.
            assertEquals(tabs[i], shown[i], lookIds(grid).toString());
        }

        // A laid-out cell shows its look's name
        TextView name = (TextView)grid.getChildAt(0).findViewById(R.id.lookItemNameTextView);
        // The expected text is the look's name upper-cased with " /" after it, as the cell shows
        // it.
        assertEquals("SMOKY NIGHT /", name.getText().toString());
        // A positive height shows the cell was laid out and measured, not only bound to its data.
        assertTrue(name.getHeight() > 0);

        // Choosing Marc's first look returns it, and try-it-on applies it in Looks mode
        grid.performItemClick(null, 0, 0);
        assertTrue(looks.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(looks).getResultCode());
        // The result is not delivered by itself here; receiveResult passes the looks screen's
        // result code and intent to try-it-on, matched by the request intent.
        shadowOf(tryItOn).receiveResult(request.intent, shadowOf(looks).getResultCode(), shadowOf(looks).getResultIntent());
        // Idling for a second lets try-it-on apply the look before the current look and view mode
        // are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Smoky night", app.getLooksManager().getCurrentLook().getName());
        assertEquals(TryItOnActivity.ViewMode.Looks, tryItOn.getViewMode());
    }

    @Test
    public void aCatalogueRefreshRebuildsTheTabsAndTheirLooks() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        final LooksActivity looks = Robolectric.buildActivity(LooksActivity.class).setup().get();
        final ActionBar actionBar = looks.getActionBar();
        // Tab 2 of the US catalogue is EVENING, as the first test's tab names show.
        actionBar.selectTab(actionBar.getTabAt(2));
        assertEquals("[look-red-carpet, look-smoky-night]", lookIds(shownGrid(looks)).toString());

        // The Chinese catalogue has no evening tab, so Anna's looks move to the third page.
        app.getDataModelManager().refresh("CN");
        // The refresh has not finished when refresh returns, so the test waits up to 15000 ms for
        // the tab count to drop from five to four.
        TestDevice.waitFor(15000, new Callable<Boolean>() {
            public Boolean call() {
                return actionBar.getTabCount() == 4;
            }
        });
        // Tab 2 is selected again because the rebuilt tabs put ANNA at that index, and the grid
        // must show the rebuilt page's looks.
        actionBar.selectTab(actionBar.getTabAt(2));
        assertEquals("ANNA", actionBar.getTabAt(2).getText().toString());
        assertEquals("[look-red-carpet, look-fresh-day]", lookIds(shownGrid(looks)).toString());
    }

    @Test
    public void theFirstTabsLooksAreShownAgainWhenTheScreenIsMadeAgain() throws Exception {
        DeepLinkingHandlerTest.startWithCountryUS();
        ActivityController<LooksActivity> controller = Robolectric.buildActivity(LooksActivity.class).setup();

        // A configuration change makes the screen again, and the pager's fragments are restored.
        LooksActivity looks = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        // The expected ALL ids check that, after recreation, the grid found in the view tree is
        // the first tab's page with its looks filled in again.
        assertEquals("[look-red-carpet, look-fresh-day, look-smoky-night, look-berry-chic]",
                lookIds((GridView)looks.findViewById(R.id.looksPageGridView)).toString());
    }

    /** The grid of the pager's current page, once the pager has put that page's fragment on screen. */
    private static GridView shownGrid(LooksActivity looks) {
        // Selecting a tab switches the pager, and the page's fragment is put on screen by main
        // looper work, so idling comes first.
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager)looks.findViewById(R.id.looksPager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter)pager.getAdapter();
        return (GridView)adapter.getItem(pager.getCurrentItem()).getView().findViewById(R.id.looksPageGridView);
    }

    private static List<String> lookIds(GridView grid) {
        List<String> ids = Lists.newArrayList();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each item is cast to LookModel, and identifier is the id as written in the expected
            // strings.
            ids.add(((LookModel)grid.getAdapter().getItem(i)).identifier);
        }
        return ids;
    }
}
