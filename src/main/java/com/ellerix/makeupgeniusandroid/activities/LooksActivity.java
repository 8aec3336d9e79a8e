/*
 * Hosts the looks screen, a ViewPager with one page fragment for each enabled look tab in the
 * country data model, mirrored by action-bar tabs. onCreate sets up the action bar before the
 * pager adapter, because the adapter reads the pager and the action bar when it is constructed.
 * Pages and tabs are rebuilt from scratch whenever the data model publishes a refresh. When the
 * network becomes connected, each page fragment is told to redraw its grid. The adapter is both
 * tab listener and page-change listener, which keeps tab selection and page swipes in step.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.common.collect.ImmutableMap;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CountryAppDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookTabModel;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LooksActivity extends LiveActivity implements PropertyTree.Subscriber {

    public static final String SELECTED_LOOK_ID = "SelectedLookId";
    private ViewPager pager;
    private LooksPagerAdapter adapter;

    private Handler reachabilityHandler;

    @Override
    public void onBackPressed() {
        IMAnalytics.TrackEvent("Looks-TouchClose");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOrealParisAndroidApplication application = LOrealParisAndroidApplication.getInstance();

        // Without an initialized application the screen closes at once and nothing else is set up,
        // so adapter and handler stay null.
        if (!application.isInitialized()) {
            finishInternalActivity();
            return;
        }

        setContentView(R.layout.activity_looks);
        setupActionBar(R.layout.layout_default_tabbed_action_bar);

        pager = (ViewPager) findViewById(R.id.looksPager);

        // The subscription makes onValueChanged rebuild the pages on each refresh; onDestroy
        // removes it.
        getPropertyTree().subscribe("/Application/DataModel/Refreshed", this);

        // Must come after setContentView, findViewById and setupActionBar, because the adapter's
        // constructor and field initializers use pager and getActionBar().
        adapter = new LooksPagerAdapter();
        adapter.setupPagesAndTabs();

        setReachabilityHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPropertyTree().unSubscribe(this);

        Reachability.removeReachabilityHandler(reachabilityHandler);
    }

    /**
     * Ignores the path and value and rebuilds everything, since this class subscribes to the
     * refresh path alone.
     */
    @Override
    public void onValueChanged(String s, Object o) {
        adapter.setupPagesAndTabs();
    }

    protected void setReachabilityHandler() {
        // The handler holds the activity weakly, so its registration does not keep a destroyed
        // activity alive; onDestroy unregisters it.
        reachabilityHandler = new ReachabilityHandler(new WeakReference<LooksActivity>(this));

        // Get notified whenever network availability changes
        Reachability.addReachabilityHandler(reachabilityHandler);
    }

    /**
     * Wraps one look tab. The adapter also stores it as the action-bar tab's tag and matches tabs
     * to pages by identity with it.
     */
    protected static class Page {
        LookTabModel lookTab;

        public Page(LookTabModel look) {
            lookTab = look;
        }

        public LookTabModel getLookTab() {
            return lookTab;
        }
    }

    static class ReachabilityHandler extends Handler {
        private final WeakReference<LooksActivity> weakRef;

        public ReachabilityHandler(WeakReference<LooksActivity> weakRef) {
            this.weakRef = weakRef;
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, messages are dropped.
            LooksActivity ref = weakRef.get();

            if (ref != null) {
                switch (msg.what) {
                    case Reachability.MESSAGE_STATE_CHANGED:
                        Reachability.State state = (Reachability.State)msg.obj;

                        if (Reachability.State.Connected.equals(state)) {
                            LooksPagerAdapter adapter = ref.adapter;

                            // getItem returns the cached fragment or creates one.
                            // notifyDataSetChanged does nothing for a fragment whose grid has not
                            // been built.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                LooksPageFragment page = (LooksPageFragment) adapter.getItem(i);
                                if (page != null) {
                                    page.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected void setupActionBar(int customViewResId) {
        super.setupActionBar(customViewResId);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            CountryAppDataModel cadm = getDataModelManager().getCountryAppData();
            // Tabs mode is used only when the data lists more than one tab, disabled entries
            // included; one tab or none gives a plain action bar.
            if (cadm.looksTabs != null && cadm.looksTabs.length > 1) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            } else {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }

            // Show the home icon
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private class LooksPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

        /**
         * Parallel to pages: index i holds the fragment for page i, or null until getItem creates
         * it.
         */
        private List<LooksPageFragment> looksFragments = new ArrayList<>();
        private List<Page> pages = new ArrayList<>();
        private ActionBar actionBar = getActionBar();
        /**
         * Raised on each rebuild and folded into item ids, so fragments from an earlier set of
         * pages are not matched again.
         */
        private int generation;

        public LooksPagerAdapter() {
            super(getFragmentManager());
            pager.setAdapter(this);
            pager.setOnPageChangeListener(this);
        }

        private void addPage(Page page) {
            pages.add(page);
            // The null placeholder keeps looksFragments the same length as pages, which the set()
            // call in getItem needs.
            looksFragments.add(null);
            notifyDataSetChanged();

            ActionBar.Tab tab = actionBar.newTab().setText(page.getLookTab().displayName);
            tab.setTag(page);
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;

            if (position < looksFragments.size() && looksFragments.get(position) != null) {
                f = looksFragments.get(position);
            } else {
                LooksPageFragment lvf = new LooksPageFragment();
                lvf.setPage(pages.get(position));
                looksFragments.set(position, lvf);
                f = lvf;
            }

            return f;
        }

        @Override
        public long getItemId(int position) {
            // Generation goes in the high 32 bits and position in the low ones, so generation 2
            // and position 1 give 0x0000000200000001. FragmentPagerAdapter tags its fragments from
            // this id, so after a rebuild a page gets a new fragment rather than the one it had
            // before.
            return ((long) generation << 32) | position;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-create every page on each
            // notifyDataSetChanged, and setupPagesAndTabs relies on that.
            return POSITION_NONE;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Object obj = tab.getTag();

            for (int i = 0; i < pages.size(); i++) {
                Object page = pages.get(i);
                // Identity match against the Page that addPage set as the tab's tag.
                if (page == obj) {
                    pager.setCurrentItem(i);
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only tabs mode has a tab to select. The same position indexes both pages and tabs
            // because addPage adds them in the same order.
            if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                actionBar.setSelectedNavigationItem(position);
            }
            IMAnalytics.TrackEvent("Looks-TabChange", ImmutableMap.of("Name", pages.get(position).getLookTab().identifier));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        private void setupPagesAndTabs() {
            // Back to the first page while its tab still exists, so that no page is selected
            // before its tab is added again.
            pager.setCurrentItem(0, false);
            generation++;
            // Clearing both lists and notifying makes the pager drop every old page before the
            // tabs are rebuilt from current data.
            pages.clear();
            looksFragments.clear();
            notifyDataSetChanged();

            actionBar.removeAllTabs();

            LOrealParisAndroidApplication application = LOrealParisAndroidApplication.getInstance();
            CountryAppDataModel cadm = application.getDataModelManager().getCountryAppData();

            if (cadm != null && cadm.looksTabs != null) {
                for (LookTabModel lookTab : cadm.looksTabs) {
                    // Disabled tabs get neither a page nor an action-bar tab.
                    if (lookTab.enabled) {
                        Page page = new Page(lookTab);
                        addPage(page);
                    }
                }
            }
        }
    }
}
