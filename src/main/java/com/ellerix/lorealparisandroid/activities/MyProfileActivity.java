/*
 * Hosts three profile pages, for looks, products and the account, in a ViewPager kept in step with
 * action bar tabs. The inner adapter builds one fragment and one tab per page when it is
 * constructed. It listens to both the tabs and the pager, so a tap on a tab moves the pager and a
 * swipe selects the tab, with analytics recorded on changes. Back presses go first to the account
 * page, so it can close its country list.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.common.collect.ImmutableMap;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.ArrayList;
import java.util.List;

import ly.count.android.api.Countly;

public class MyProfileActivity extends LiveActivity
{
	/**
	 * Identifies a page by type and title; onTabSelected matches a tab's tag against these with
	 * equals.
	 */
	protected static final class ProfilePage
	{
		private PageType type;
		private String title;

		public ProfilePage(final PageType type, final String title)
		{
			this.type = type;
			this.title = title;
		}

		public boolean equals(final Object other)
		{
			if (other instanceof ProfilePage)
			{
				ProfilePage comp = (ProfilePage) other;
				if (type == comp.type && title.equals(comp.title))
					return true;
			}

			return false;
		}

		public String getTitle()
		{
			return title;
		}

		public PageType getType()
		{
			return type;
		}

		public static enum PageType
		{
			Account, MyLooks, MyProducts
		}
	}

	boolean selectByTab = true;
	private MyProfilePageAdapter adapter;
	private ViewPager viewPager;

	/**
	 * Maps each page type to a new fragment; any other value yields null, and addPage then creates
	 * no tab.
	 */
	private Fragment createFragment (final ProfilePage page)
	{
		Fragment frag = null;
		switch (page.getType())
		{
			case MyLooks :
				frag = new MyProfileLooksFragment();
				break;
			case MyProducts :
				frag = new MyProfileProductsFragment();
				break;
			case Account :
				frag = new MyProfileAccountFragment();
				break;
			default :
				break;
		}

		return frag;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is also forwarded to the social network manager, after the superclass has
		// seen it.
		getSocialNetworkManager().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// If the visible page is the account fragment and its country list was open, the press
		// only closes that list.
		final int currentTab = viewPager.getCurrentItem();
		Fragment fragment = adapter.getItem(currentTab);
		if (fragment != null && fragment instanceof MyProfileAccountFragment)
		{
			MyProfileAccountFragment accountFrag = (MyProfileAccountFragment) fragment;
			if (accountFrag.hideCountryList())
				return;
		}

		super.onBackPressed();

	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);

		setupActionBar(R.layout.layout_default_tabbed_action_bar);
		ActionBar bar = getActionBar();
		// Tab navigation mode is set before the adapter is created, because the adapter's
		// constructor adds the tabs.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setDisplayShowHomeEnabled(true);

		// viewPager must be assigned before the adapter is built: the constructor reads it,
		// attaches itself and registers as the page listener.
		viewPager = (ViewPager) findViewById(R.id.myProfilePager);
		adapter = new MyProfilePageAdapter(getFragmentManager());

		PropertyTree propertyTree = getPropertyTree();
		Object name = propertyTree.get("/Application/UserProfile/SocialNetworkManager/UserName");
		// Restores the social login only when no user name is stored at all; an empty string
		// counts as present here.
		if (name == null)
		{
			refreshSocialNetworkLogin();
		}
	}

	private void refreshSocialNetworkLogin()
	{
		LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
		AbstractSocialNetworkManager sMan = app.getSocialNetworkManager();
		sMan.restoreUserProfile(this);
	}

	private final class MyProfilePageAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener
	{
		/**
		 * With the three page types used here, addPage grows both lists together, so a position
		 * indexes both.
		 */
		private List<Fragment> fragments = new ArrayList<Fragment>();
		private List<ProfilePage> pages = new ArrayList<ProfilePage>();
		private ActionBar actionBar;
		private ViewPager pager;

		public MyProfilePageAdapter(final FragmentManager fm)
		{
			super(fm);
			actionBar = getActionBar();
			pager = viewPager;
			pager.setAdapter(this);
			pager.setOnPageChangeListener(this);
			setupPagesAndTabs();
		}

		private void addPage(final ProfilePage page)
		{
			pages.add(page);
			Fragment frag = createFragment(page);
			if (frag != null)
			{
				fragments.add(frag);
				ActionBar.Tab tab = actionBar.newTab().setText(page.title);
				tab.setTag(page);
				tab.setTabListener(this);
				actionBar.addTab(tab);
				notifyDataSetChanged();
			}
		}

		public int getCount()
		{
			return fragments.size();
		}

		public Fragment getItem(int position)
		{
			// Returns the stored instance, or null for a position past the end.
			return fragments.size() > position ? fragments.get(position) : null;
		}

		/**
		 * English page names for analytics events; a position outside 0 to 2 gives an empty
		 * string.
		 */
		public String getPageName(int position)
		{
			String s = "";
			switch (position)
			{
				case 0 :
					s = "Looks";
					break;
				case 1 :
					s = "Products";
					break;
				case 2 :
					s = "Account";
					break;
			}
			return s;
		}

		@Override
		public CharSequence getPageTitle (int position)
		{
			// Localized tab titles in the same order as the pages; -1 marks an unknown position,
			// which gives an empty title.
			int stringId = -1;
			switch (position)
			{
				case 0 :
					stringId = R.string.myprofile_looks_tab;
					break;

				case 1 :
					stringId = R.string.myprofile_products_tab;
					break;

				case 2 :
					stringId = R.string.myprofile_account_tab;
					break;
			}

			String tabTitle = "";
			if (stringId != -1)
				tabTitle = getResources().getString(stringId);

			return tabTitle;
		}

		@Override
		public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageScrollStateChanged (int state)
		{
		}

		@Override
		public void onPageSelected (int position)
		{
			// selectByTab flips here and in onTabSelected. When one change passes through both
			// handlers, only one of them sees it true, so one event is recorded, and Swiped tells
			// which handler recorded it.
			selectByTab = !selectByTab;
			if (selectByTab)
				Countly.sharedInstance()
						.recordEvent("Profile-TabChange", ImmutableMap.of("Name", getPageName(position), "Swiped", "1"), 1);
			// Keeps the tab bar in step with a swipe.
			actionBar.setSelectedNavigationItem(position);
		}

		@Override
		public void onTabReselected (ActionBar.Tab tab, FragmentTransaction ft)
		{
		}

		@Override
		public void onTabSelected (ActionBar.Tab tab, FragmentTransaction ft)
		{
			// Finds the page whose ProfilePage equals the tab's tag and moves the pager to that
			// index.
			Object tag = tab.getTag();
			for (int i = 0; i < pages.size(); i++)
			{
				if (pages.get(i).equals(tag))
				{
					selectByTab = !selectByTab;
					if (selectByTab)
					{
						Countly.sharedInstance().recordEvent("Profile-TabChange", ImmutableMap.of("Name", getPageName(i),
								"Swiped", "0"), 1);
					}
					pager.setCurrentItem(i);
					break;
				}
			}
		}

		@Override
		public void onTabUnselected (ActionBar.Tab tab, FragmentTransaction ft)
		{
		}

		private void setupPagesAndTabs()
		{
			// Clear first
			fragments.clear();

			// Recreate fragments and tabs
			addPage(new ProfilePage(ProfilePage.PageType.MyLooks, getPageTitle(0).toString()));
			// Titles come from getPageTitle, so each tab shows the localized string for its
			// position.
			addPage(new ProfilePage(ProfilePage.PageType.MyProducts, getPageTitle(1).toString()));
			addPage(new ProfilePage(ProfilePage.PageType.Account, getPageTitle(2).toString()));
		}
	}
}
