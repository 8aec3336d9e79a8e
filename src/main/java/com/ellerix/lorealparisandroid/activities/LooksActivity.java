/*
 * Lists looks in a swipeable pager with one page per enabled look tab of the country data,
 * mirrored by action-bar tabs. The inner adapter owns the page list, the cached page fragments and
 * the tab list, and rebuilds all three whenever the property tree reports a data model refresh.
 * Tab taps move the pager and pager swipes select the tab, and each page change is recorded as an
 * analytics event. A reachability handler, which holds the activity only weakly and is removed in
 * onDestroy, tells every page to redraw when the network comes back.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.common.collect.ImmutableMap;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CountryAppDataModel;
import com.ellerix.lorealparisandroid.datamodels.LookTabModel;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ly.count.android.api.Countly;

public class LooksActivity extends LiveActivity implements PropertyTree.Subscriber{
    /**
     * Intent extra key under which the page fragment returns the chosen look's identifier as the
     * activity result.
     */
    public static final String SELECTED_LOOK_ID = "SelectedLookId";

    private ViewPager pager;
    private LooksPagerAdapter adapter;
    
    private Handler reachabilityHandler;

    @Override
    public void onBackPressed() {
        Countly.sharedInstance().recordEvent("Looks-TouchClose", 1);

        super.onBackPressed();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_looks);
        setupActionBar(R.layout.layout_default_tabbed_action_bar);

        pager = (ViewPager)findViewById(R.id.looksPager);
    
        getPropertyTree().subscribe("/Application/DataModel/Refreshed", this);


        // The pager must be found before this, since the adapter's constructor attaches itself to
        // it, and the action bar must already be set up, since the adapter reads it when it is
        // built.
        adapter = new LooksPagerAdapter();
        adapter.setupPagesAndTabs();
    
        setReachabilityHandler();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops refresh callbacks from reaching an adapter whose views are gone.
        getPropertyTree().unSubscribe(this);
    
        Reachability.removeReachabilityHandler(reachabilityHandler);        
    }

    @Override
    public void onValueChanged(String key, Object val) {
        // this will cause all tabs to recreate which is fine.
        adapter.setupPagesAndTabs();
    }
    
    protected void setReachabilityHandler() {
        reachabilityHandler = new ReachabilityHandler(new WeakReference<>(this));
        Reachability.addReachabilityHandler(reachabilityHandler);
    }

    /**
     * Wraps one enabled look tab; the wrapper object itself is the tab's tag, and tab selection
     * matches it by identity.
     */
    protected static class Page {
        LookTabModel lookTab;

        public Page(LookTabModel lookTab) {
            this.lookTab = lookTab;
        }

        public LookTabModel getLookTab() { return lookTab; }
    }

    @Override
    protected void setupActionBar(int actionBarLayoutId) {
        super.setupActionBar(actionBarLayoutId);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            CountryAppDataModel countryAppDataModel = getDataModelManager().getCountryAppData();

            // Tabs appear only when the country data has more than one look tab, counted before
            // disabled tabs are left out; otherwise the bar stays in standard mode.
            if (countryAppDataModel != null && countryAppDataModel.looksTabs != null && countryAppDataModel.looksTabs.length > 1) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            } else {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }

            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private class LooksPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        private List<LooksPageFragment> looksFragments = new ArrayList<>();
        private List<Page> pages = new ArrayList<>();
        private ActionBar actionBar = getActionBar();
        /**
         * Added to every position to form item ids; FragmentPagerAdapter tags the fragments it
         * keeps by item id, so raising the base on each rebuild stops it from reusing fragments of
         * the old pages.
         */
        private long itemIdBase = 0;

        public LooksPagerAdapter() {
            super(getFragmentManager());
            pager.setAdapter(this);
            pager.setOnPageChangeListener(this);
        }

        private void addPage(Page page) {
            pages.add(page);
            // A null slot keeps looksFragments the same size as pages, so getItem can later fill
            // that slot with set.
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
        public long getItemId(int position) {
            return itemIdBase + position;
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager that no old item keeps its position, so notifyDataSetChanged drops
            // every page and asks for all of them again.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the cached fragment for the position; otherwise it builds one for that page
            // and stores it in the page's null slot.
            if (i < looksFragments.size() && looksFragments.get(i) != null) {
                return looksFragments.get(i);
            } else {
                // create a new fragment and add to our live collection of fragments.
                LooksPageFragment fragment = new LooksPageFragment();
                fragment.setPage(pages.get(i));
                looksFragments.set(i, fragment);
                return fragment;
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            Object pageObj = tab.getTag();
            // Finds the tapped tab's page by reference; with pages [A, B, C] and B's tab tapped,
            // the pager moves to item 1.
            for (int i = 0; i != pages.size(); ++i) {
                if (pages.get(i) == pageObj) {
                    pager.setCurrentItem(i);
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int i) {
            // In standard mode there are no tabs to select, so only the analytics event is sent.
            if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                actionBar.setSelectedNavigationItem(i);
            }
            
            Countly.sharedInstance().recordEvent("Looks-TabChange",
                    ImmutableMap.of("Name", pages.get(i).getLookTab().identifier), 1);
        }

        private void setupPagesAndTabs() {
            // Back to the first page while its tab still exists, so that no page is selected
            // before its tab is added again.
            pager.setCurrentItem(0, false);
            // clear old page and tab state
            itemIdBase += pages.size();
            // Starting from base 0 with three old pages, the base becomes 3, so the new first page
            // gets item id 3 where the old one had 0.
            pages.clear();
            looksFragments.clear();
            notifyDataSetChanged();
            actionBar.removeAllTabs();

            // populate new page and tab entries
            CountryAppDataModel dataModel = LOrealParisAndroidApplication.getInstance().getDataModelManager().getCountryAppData();
            // A missing data model or tab array leaves the pager empty with no tabs.
            if (dataModel != null && dataModel.looksTabs != null) {
                for (LookTabModel looksTab : dataModel.looksTabs) {
                    if (looksTab.enabled) {
                        addPage(new Page(looksTab));
                    }
                }
            }
        }
    }
    
    static class ReachabilityHandler extends Handler {
        private final WeakReference<LooksActivity> weakRef;
    
        public ReachabilityHandler(WeakReference<LooksActivity> weakRef) {
            this.weakRef = weakRef;
        }
    
        @Override
        public void handleMessage(Message msg) {
            // The activity may be gone by the time a message arrives, and then the message is
            // ignored.
            LooksActivity ref = weakRef.get();
        
            if (ref != null) {
                if (msg.what == Reachability.MESSAGE_STATE_CHANGED) {
                    // refresh all looks fragments
                    Reachability.State state = (Reachability.State)msg.obj;
                    if (Reachability.State.Connected.equals(state)) {
                        for (int i = 0; i < ref.adapter.getCount(); ++i) {
                            // getItem builds and caches a fragment for any page the pager never
                            // asked for; such a fragment has no grid yet, so its notify does
                            // nothing.
                            LooksPageFragment fragment = (LooksPageFragment)ref.adapter.getItem(i);
                            if (fragment != null) {
                                fragment.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }
}
