/*
 * Shows a two-page landing pager. Its buttons either scroll to the second page or close the
 * activity with a result naming the initial try-on view to open. Image URLs come from the country
 * app data and are copied into fields by updateLandingImages. PageAdapter reads those fields
 * whenever it creates a page, so a fresh adapter is set after each copy. A property-tree
 * subscription to the data-model refresh key reruns that update. The UI is built only when the
 * application reports it is initialized; otherwise the activity finishes at once.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CountryAppDataModel;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.PropertyTree;

public class LandingActivity extends LiveActivity implements PropertyTree.Subscriber {

    /**
     * Multiplied by twice the screen width to set the pager height in updateLandingImages.
     */
    private float landingImageAspectRatio = 0.3268229f;
    private ViewPager pager;
    private NetworkImageView logoImageView;

    /**
     * Image URLs copied from the country data; null until updateLandingImages finds data, and read
     * by the adapter only when pages are created.
     */
    private String landingLogoImage;
    private String landingProductImage;
    private String landingLooksImage;
    private String landingScanImage;
    private String landingBrowseImage;

    @Override
    public void onBackPressed() {
        // catch back button
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without initialization no layout is set and no subscription is made, so none of the
        // setup below may run.
        if (!LOrealParisAndroidApplication.getInstance().isInitialized()) {
            finishInternalActivity();
        } else {
            setContentView(R.layout.activity_landing);
            // Must follow super.onCreate, which fetches the face-paint manager that
            // setDisplayImage configures.
            setDisplayImage(DisplayImage.SourceImage);
            logoImageView = (NetworkImageView) findViewById(R.id.landingMakeupGeniusLogo);
            pager = (ViewPager) findViewById(R.id.landingPager);
            // An adapter is set even before URLs are known; updateLandingImages replaces it once
            // data is present.
            pager.setAdapter(new PageAdapter());

            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Selecting page 0 can only follow leaving page 1, so it is logged as a swipe
                    // back.
                    if (position == 0) {
                        IMAnalytics.TrackEvent("Landing-SwipeBack");
                    }
                }
            });

            // Any value posted under this key triggers onValueChanged until onDestroy
            // unsubscribes.
            this.getPropertyTree().subscribe("/Application/DataModel/Refreshed", this);

            updateLandingImages();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.getPropertyTree().unSubscribe(this);
    }

    public void onLandingButtonPressed(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            // The try button only smooth-scrolls the pager to its second page; returning keeps the
            // activity open and skips the result below.
            case R.id.landingTryButton:
                pager.setCurrentItem(1, true);
                IMAnalytics.TrackEvent("Landing-TouchTryProduct");
                return; // click does not need to pass it along so return

            case R.id.landingLooksButton:
                EnumUtils.serialize(TryItOnActivity.InitialView.Looks).to(intent);
                IMAnalytics.TrackEvent("Landing-TouchTryLook");
                break;

            case R.id.landingScanButton:
                EnumUtils.serialize(TryItOnActivity.InitialView.Scan).to(intent);
                IMAnalytics.TrackEvent("Landing-TouchScanProduct");
                break;

            case R.id.landingBrowseButton:
                EnumUtils.serialize(TryItOnActivity.InitialView.Products).to(intent);
                IMAnalytics.TrackEvent("Landing-TouchBrowseCatalog");
                break;

            default:
                break;
        }
        // Reached by the three other buttons and by any unlisted id; an unlisted id still finishes
        // with RESULT_OK, but its intent holds no initial view.
        setResult(RESULT_OK, intent);
        finishInternalActivity();
    }

    @Override
    public void onValueChanged(String key, Object val) {
        updateLandingImages();
    }

    void updateLandingImages() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        // Example: a 1080-pixel-wide display gives 1080 * 2 * 0.3268229 = 705.9, truncated to a
        // height of 705.
        params.height = (int) (size.x * 2 * landingImageAspectRatio);
        pager.setLayoutParams(params);

        CountryAppDataModel appData = getDataModelManager().getCountryAppData();
        // With no country data the URL fields keep their previous values and the current adapter
        // stays in place.
        if (appData != null) {
            landingLogoImage = appData.landingLogoImage;
            landingProductImage = appData.landingProductImage;
            landingLooksImage = appData.landingLooksImage;
            landingScanImage = appData.landingScanImage;
            landingBrowseImage = appData.landingBrowseImage;

            logoImageView.setImageUrl(landingLogoImage, CachedHttpDownloader.getImageLoader());

            // Existing pages keep the images they were built with, so a new adapter is needed to
            // rerun instantiateItem with the new URLs.
            pager.setAdapter(new PageAdapter());
        }
    }

    /**
     * Builds two fixed pages, each holding two image buttons whose URLs are read from the activity
     * fields when the page is created.
     */
    class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page;

            if (position == 0) {
                // Inflated with no parent and then added to the container below, as the
                // PagerAdapter contract requires before the page is returned.
                page = getLayoutInflater().inflate(R.layout.view_landing_page1, null);
                AutoBgNetworkImageButton tryButton = (AutoBgNetworkImageButton) page.findViewById(R.id.landingTryButton);
                tryButton.setImageUrl(landingProductImage, CachedHttpDownloader.getImageLoader());
                AutoBgNetworkImageButton looksButton = (AutoBgNetworkImageButton) page.findViewById(R.id.landingLooksButton);
                looksButton.setImageUrl(landingLooksImage, CachedHttpDownloader.getImageLoader());
            } else {
                page = getLayoutInflater().inflate(R.layout.view_landing_page2, null);
                AutoBgNetworkImageButton scanButton = (AutoBgNetworkImageButton) page.findViewById(R.id.landingScanButton);
                scanButton.setImageUrl(landingScanImage, CachedHttpDownloader.getImageLoader());
                AutoBgNetworkImageButton browseButton = (AutoBgNetworkImageButton) page.findViewById(R.id.landingBrowseButton);
                browseButton.setImageUrl(landingBrowseImage, CachedHttpDownloader.getImageLoader());
            }

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned by instantiateItem, so an identity
            // comparison matches it.
            return view == object;
        }
    }
}
