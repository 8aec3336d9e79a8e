/*
 * Hosts the profile screen as three swipeable pages for looks, products and the account, kept in
 * step with action-bar tabs. The inner adapter builds one fragment and one tab per page in a fixed
 * order and listens in both directions. A swipe selects the tab at the same index, and selecting a
 * tab moves the pager to the page whose descriptor equals that tab's tag. The activity offers back
 * presses to the account fragment first so it can close its country list, and forwards activity
 * results to the social network manager.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.common.collect.ImmutableMap;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.userprofile.AbstractSocialNetworkManager;

import java.util.ArrayList;
import java.util.List;

public class MyProfileActivity extends LiveActivity {

  /**
   * Identifies a page by its type and title; equals compares both fields, which lets onTabSelected
   * match a tab's tag back to a page index.
   */
  protected final static class ProfilePage {
    public enum PageType {
      Account, MyLooks, MyProducts,
    }

    private String title;

    private PageType type;

    public ProfilePage(PageType type, String title) {
      this.type = type;
      this.title = title;
    }

    @Override
    public boolean equals(Object other) {
      if (other instanceof ProfilePage) {
        ProfilePage comp = (ProfilePage) other;
        if (type == comp.type && title.equals(comp.title)) {
          return true;
        }
      }
      return false;
    }

    public String getTitle() {
      return title;
    }

    public PageType getType() {
      return type;
    }
  }

  /**
   * Its constructor reads the activity's viewPager field, so onCreate assigns that field before
   * creating the adapter.
   */
  private final class MyProfilePageAdapter extends FragmentPagerAdapter implements
      ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private List<Fragment> fragments = new ArrayList<Fragment>();

    private List<ProfilePage> pages = new ArrayList<ProfilePage>();

    private ActionBar actionBar;

    private ViewPager pager;

    public MyProfilePageAdapter(FragmentManager fm) {
      super(fm);

      this.actionBar = getActionBar();

      this.pager = viewPager;
      // The adapter attaches itself to the pager before any pages exist; each addPage call then
      // notifies the pager of the new count.
      pager.setAdapter(this);
      pager.setOnPageChangeListener(this);

      setupPagesAndTabs();
    }

    /**
     * The page descriptor is always recorded. A fragment and a tab are added only when
     * createFragment returns one, and that tab carries the page as its tag for the reverse lookup.
     */
    private void addPage(ProfilePage page) {
      pages.add(page);

      Fragment frag = createFragment(page);

      if (frag != null) {
        fragments.add(frag);

        ActionBar.Tab tab = actionBar.newTab().setText(page.title);
        tab.setTag(page);
        tab.setTabListener(this);
        actionBar.addTab(tab);

        notifyDataSetChanged();
      }
    }

    @Override
    public int getCount() {
      return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
      // A position past the end returns null instead of throwing.
      return fragments.size() > position ? fragments.get(position) : null;
    }

    /**
     * These are analytics names, in the order setupPagesAndTabs adds the pages (0 looks, 1
     * products, 2 account); any other position gives an empty name.
     */
    public String getPageName(int position) {
      String name = "";

      switch (position) {
        case 0:
          name = "Looks";
          break;
        case 1:
          name = "Products";
          break;
        case 2:
          name = "Account";
          break;
      }

      return name;
    }

    /**
     * Resolves positions 0 to 2 to tab-title strings; any other position gives an empty title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
      int stringId = -1;

      switch (position) {
        case 0:
          stringId = R.string.myprofile_looks_tab;
          break;
        case 1:
          stringId = R.string.myprofile_products_tab;
          break;
        case 2:
          stringId = R.string.myprofile_account_tab;
          break;
      }

      String tabTitle = "";

      if (stringId != -1) {
        tabTitle = getResources().getString(stringId);
      }

      return tabTitle;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
      // This reports swipes only; tab taps go through onTabSelected and send no event.
      IMAnalytics.TrackEvent("Profile-TabChange", ImmutableMap.of(
              "Name", getPageName(position),
              "Swiped", "1"));

      // Selecting the tab can call back into onTabSelected, which sets the pager to the index it
      // is already showing.
      actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
      Object tag = tab.getTag();

      // A linear search that stops at the first page equal to the tab's tag.
      for (int i = 0; i < pages.size(); i++) {
        if (pages.get(i).equals(tag)) {
          pager.setCurrentItem(i);
          break;
        }
      }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Tab text and pager titles both come from getPageTitle, so the two match.
     */
    private void setupPagesAndTabs() {
      fragments.clear();

      addPage(new ProfilePage(ProfilePage.PageType.MyLooks, getPageTitle(0).toString()));
      addPage(new ProfilePage(ProfilePage.PageType.MyProducts, getPageTitle(1).toString()));
      addPage(new ProfilePage(ProfilePage.PageType.Account, getPageTitle(2).toString()));
    }
  }

  private ViewPager viewPager;

  private MyProfilePageAdapter adapter;

  /**
   * Maps each page type to a new fragment; an unmatched type yields null, and addPage then skips
   * the fragment and the tab.
   */
  private Fragment createFragment(ProfilePage page) {
    Fragment frag = null;

    switch (page.getType()) {
      case MyLooks:
        frag = new MyProfileLooksFragment();
        break;
      case MyProducts:
        frag = new MyProfileProductsFragment();
        break;
      case Account:
        frag = new MyProfileAccountFragment();
        break;
      default:
        break;
    }

    return frag;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Let the social network manager handle the login result
    getSocialNetworkManager().onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    int currentTab = viewPager.getCurrentItem();
    // Builds the tag FragmentPagerAdapter gives its fragments, using the pager id and the item id
    // of the current page, which by default is its position.
    Fragment fragment = getFragmentManager().findFragmentByTag(
        "android:switcher:" + viewPager.getId() + ":" + adapter.getItemId(currentTab));

    if ((fragment != null) && (fragment instanceof MyProfileAccountFragment)) {
      MyProfileAccountFragment accountFrag = (MyProfileAccountFragment) fragment;

      // The back press is consumed only when the account page is current and its country list was
      // actually open.
      if (accountFrag.hideCountryList()) {
        return;
      }
    }

    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!LOrealParisAndroidApplication.getInstance().isInitialized()) {
      // If the application is not initialized, the activity finishes without building its layout,
      // tabs or pager.
      finishInternalActivity();
    } else {
      setContentView(R.layout.activity_my_profile);

      setupActionBar(R.layout.layout_default_tabbed_action_bar);
      ActionBar bar = getActionBar();
      bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      bar.setDisplayShowHomeEnabled(true);

      viewPager = (ViewPager) findViewById(R.id.myProfilePager);

      adapter = new MyProfilePageAdapter(getFragmentManager());

      // Restore the social network login if no user name is known yet
      if (getPropertyTree().get("/Application/UserProfile/SocialNetworkManager/UserName") == null) {
        // Only a null user name triggers the restore; an empty string does not.
        refreshSocialNetworkLogin();
      }
    }
  }

  private void refreshSocialNetworkLogin() {
    AbstractSocialNetworkManager sMan =
        LOrealParisAndroidApplication.getInstance().getSocialNetworkManager();

    sMan.restoreUserProfile(this);
  }
}
