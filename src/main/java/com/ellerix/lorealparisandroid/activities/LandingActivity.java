/*
 * Shows the landing screen: a logo and a two-page swipeable pager of image buttons, with image
 * URLs taken from the country app data model. The URLs are reloaded whenever the property tree
 * reports a data model refresh. Page one holds the try-product and looks buttons and page two
 * holds scan and browse. Try only swipes to page two. The other three finish this activity with a
 * result intent that carries the chosen TryItOnActivity initial view. Each button press and each
 * swipe back to page one records an analytics event, and the subscription taken in onCreate is
 * dropped in onDestroy.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CountryAppDataModel;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.PropertyTree;

import ly.count.android.api.Countly;

public class LandingActivity extends LiveActivity implements PropertyTree.Subscriber {

	/**
	 * Height-to-width ratio of one landing image; updateLandingImages makes the pager two such
	 * images tall at full screen width.
	 */
	private float landingImageAspectRatio = 0.3268229F;
	//~ Methods ======================================================================================

	@Override public void onBackPressed()
	{
	}

	//~ Methods ======================================================================================

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);
		// Must come after super.onCreate, because LiveActivity's onCreate sets the face paint
		// manager that setDisplayImage calls into.
		setDisplayImage(DisplayImage.SourceImage);
		logoImageView  = (NetworkImageView)findViewById(R.id.landingMakeupGeniusLogo);
		pager          = (ViewPager)findViewById(R.id.landingPager);

		// An adapter is installed at once so the pager works before any data arrives; the adapter
		// reads the URL fields only when each page is instantiated.
		pager.setAdapter(new PageAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

				@Override public void onPageSelected(int position)
				{
					// Position 0 is the first page, so this records the user swiping back from
					// page two.
					if (position == 0)
					{
						Countly.sharedInstance().recordEvent("Landing-SwipeBack", 1);
					}
				}
			});

		// Each refresh under this path calls onValueChanged, which reruns updateLandingImages.
		getPropertyTree().subscribe("/Application/DataModel/Refreshed", this);

		updateLandingImages();
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		// Unsubscribing stops the tree from calling back into a destroyed activity.
		getPropertyTree().unSubscribe(this);
	}

	//~ Methods ======================================================================================

	public void onLandingButtonPressed(View v)
	{
		// An unmatched view id falls to the default case, which still finishes with RESULT_OK and
		// an intent that has no initial view.
		Intent intent                        = new Intent();
		TryItOnActivity.InitialView _enum ;
		switch (v.getId())
		{
		case R.id.landingTryButton:
			// Try only moves to the second page and returns early, so no result is set and the
			// activity stays open.
			pager.setCurrentItem(1, true);
			Countly.sharedInstance().recordEvent("Landing-TouchTryProduct", 1);
			return;

		case R.id.landingLooksButton:
			_enum = TryItOnActivity.InitialView.Looks;
			EnumUtils.serialize(_enum).to(intent);
			Countly.sharedInstance().recordEvent("Landing-TouchTryLook", 1);
			break;

		case R.id.landingScanButton:
			_enum = TryItOnActivity.InitialView.Scan;
			EnumUtils.serialize(_enum).to(intent);
			Countly.sharedInstance().recordEvent("Landing-TouchScanProduct", 1);
			break;

		case R.id.landingBrowseButton:
			_enum = TryItOnActivity.InitialView.Products;
			EnumUtils.serialize(_enum).to(intent);
			Countly.sharedInstance().recordEvent("Landing-TouchBrowseCatalog", 1);
			break;

		default:
		}
		setResult(RESULT_OK, intent);
		finishInternalActivity();
	}

	//~ Methods ======================================================================================

	@Override public void onValueChanged(String propertyPath,
		Object         propertyValue)
	{
		updateLandingImages();
	}

	void updateLandingImages()
	{
		// The pager height is recomputed on every call, before the null check; for example, a 1080
		// px wide screen gives (int)(2 * 1080 * 0.3268229) = 705.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
		layoutParams.height = (int)(2 * size.x * landingImageAspectRatio);
		pager.setLayoutParams(layoutParams);
		CountryAppDataModel country_model = getDataModelManager().getCountryAppData();

		// With no country data, the URL fields keep their previous values (null at first) and the
		// existing pages are left as they are.
		if (country_model != null)
		{
			landingLogoImage    = country_model.landingLogoImage;
			landingProductImage = country_model.landingProductImage;
			landingLooksImage   = country_model.landingLooksImage;
			landingScanImage    = country_model.landingScanImage;
			landingBrowseImage  = country_model.landingBrowseImage;
			logoImageView.setImageUrl(landingLogoImage, CachedHttpDownloader.getImageLoader());
			// Replacing the adapter makes the pager instantiate its pages again, so the buttons
			// pick up the URLs just copied.
			pager.setAdapter(new PageAdapter());
		}
	}

	private String landingLogoImage;
	private String landingProductImage;
	private String landingLooksImage;
	private String landingScanImage;
	private String landingBrowseImage;
	private NetworkImageView logoImageView;
	private ViewPager pager;

	//~ Inner Classes ================================================================================

	class PageAdapter extends PagerAdapter {

		@Override public void destroyItem(ViewGroup container,
			int               position,
			Object            object)
		{
			container.removeView((View)object);
		}

		@Override public int getCount()
		{
			// Always two pages: position 0 is try/looks and any other position is scan/browse.
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container,
			int               position)
		{
			View view;

			if (position == 0)
			{
				// Inflated without a parent; container.addView below attaches it and destroyItem
				// removes it.
				view = getLayoutInflater().inflate(R.layout.view_landing_page1, null);
				AutoBgNetworkImageButton button =
					(AutoBgNetworkImageButton)view.findViewById(R.id.landingTryButton);
				button.setImageUrl(landingProductImage, CachedHttpDownloader.getImageLoader());

				button = (AutoBgNetworkImageButton)view.findViewById(R.id.landingLooksButton);
				button.setImageUrl(landingLooksImage, CachedHttpDownloader.getImageLoader());
			}
			else
			{
				view = getLayoutInflater().inflate(R.layout.view_landing_page2, null);
				AutoBgNetworkImageButton button =
					(AutoBgNetworkImageButton)view.findViewById(R.id.landingScanButton);
				button.setImageUrl(landingScanImage, CachedHttpDownloader.getImageLoader());

				button = (AutoBgNetworkImageButton)view.findViewById(R.id.landingBrowseButton);
				button.setImageUrl(landingBrowseImage, CachedHttpDownloader.getImageLoader());
			}

			container.addView(view);

			return view;
		}

		@Override public boolean isViewFromObject(View view,
			Object        object)
		{
			// instantiateItem returns the page view itself as the key object, so an identity
			// comparison is enough.
			return (view == object);
		}

	}

}
