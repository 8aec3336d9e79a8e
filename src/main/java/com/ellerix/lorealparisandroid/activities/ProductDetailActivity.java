/*
 * Shows the variants of either the current look or a list of variant IDs passed in the intent,
 * with the view mode taken from the intent. A thumbnail pager and a horizontal variant list both
 * drive currentVariant, and refreshVariantUI redraws the text for it. Data-model refreshes,
 * favorite changes and network reconnection arrive through the property tree and a reachability
 * handler, which onDestroy unregisters. The activity finishes with RESULT_CODE_TRY and the chosen
 * variant ID, or with RESULT_CANCELED when no variants can be loaded.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CountryAppDataModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.lorealparisandroid.datamodels.ShoppingCartModel;
import com.ellerix.lorealparisandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.lorealparisandroid.userprofile.ShoppingCartItem;
import com.ellerix.lorealparisandroid.userprofile.UserLook;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ly.count.android.api.Countly;

public class ProductDetailActivity extends LiveActivity implements ProductVariantHorizontalListFragment.OnVariantSelectedCallback, ViewPager.OnPageChangeListener, PropertyTree.Subscriber
{

	static final String TAG = ProductDetailActivity.class.getName();

	public enum ViewMode
	{
		Look,
		Product
	}

	/**
	 * Intent extra holding a String array of variant IDs; it is read only in Product mode.
	 */
	public static final String VARIANTS_NAME = "Variants";
	/**
	 * Used both for the incoming preselected variant ID and for the outgoing result of the try
	 * button.
	 */
	public static final String SELECTED_VARIANT_NAME = "SelectedVariant";

	public static final int RESULT_CODE_TRY = 1;

	ViewMode viewMode;
	UserLook userLook;
	/**
	 * Page order of the thumbnail pager matches this list, so pager positions index into it
	 * directly.
	 */
	List<ProductVariantModel> variants;
	ProductVariantModel currentVariant;

	ScrollView parentScrollView;
	ImageSpinnerControl lookThumbnailImageView;
	FrameLayout productThumbnailsViewPagerContainer;
	ViewPager productThumbnailsViewPager;
	TextView productNameTextView;
	TextView variantNameTextView;
	ProductVariantHorizontalListFragment variantThumbnailHorizontalList;
	TextView productDescriptionTextView;

	LinearLayout designerInfoLayout;
	ImageSpinnerControl designerThumbnailImageView;
	TextView designerNameTextView;
	TextView designerDescriptionTextView;

	Button buyButton;
	Button tryButton;
	Button likeButton;

	/**
	 * Rebuilt on every refreshProductUI call and reattached by the reachability handler.
	 */
	ProductThumbnailsPagerAdapter productThumbnailsPagerAdapter;

	private Handler reachabilityHandler;

	
	/** Necessary to solve a problem with touch and gestures where the child scrollView (the horizontal thumbnails view pager)
	 * cannot be scrolled until the touch point starts over it because the parent scroll view keeps interrupting it. So tell
	 * our parent scroll view to suppress interrupts if the touch point is over the child scroll view. */
	private void fixParentScrollViewInterruptChildScrollView() {
		final View childScrollView = findViewById(R.id.productVariantsHorizontalListView);
		// Returning false lets the child still handle the touch; the listener only stops its
		// parent from stealing the gesture.
		childScrollView.setOnTouchListener(new View.OnTouchListener() {  
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		parentScrollView.setOnTouchListener(new View.OnTouchListener() {  
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the parent re-enables interception, so vertical scrolling works
				// again outside the child.
				childScrollView.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the social network manager after the base class has handled it.
		getSocialNetworkManager().onActivityResult(this, requestCode, resultCode, data);
	}

	public void onBuyButtonPressed(View sender)
	{
		Log.d(TAG, "onBuyButtonPressed");
		ShoppingCartModel shoppingCart = getDataModelManager().getCountryAppData().shoppingCart;
		ShoppingCartModel.ShoppingCartType shoppingCartType = shoppingCart.cartType;
		// The add-and-confirm flow runs only when this call returns false.
		if (!shoppingCartType.showAlertIfShoppingCartUnsupported(this))
		{
            // The analytics event is recorded only when addToCart returns true, but the
            // confirmation dialog below is shown either way.
            if (getShoppingCartManager().addToCart(currentVariant.identifier, false)) {
                Countly.sharedInstance().recordEvent("ProductInfo-TouchBuy", ImmutableMap.of("ProductId",
                        currentVariant.identifier), 1);
            }

			// The dialog cannot be dismissed by back or by tapping outside. Yes opens the cart
			// screen; the negative button has no listener and only closes the dialog.
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.confirm_check_out_text).setIcon(R.drawable.ic_launcher).setCancelable(false)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							startShoppingCartActivity();
						}
					}).setNegativeButton(getString(R.string.continue_shopping_text), null).create().show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		setDisplayImage(DisplayImage.SourceImage);
		setupActionBar(R.layout.layout_default_action_bar);
		// Data must load before any view is bound. If it fails, the activity finishes at once and
		// none of the view fields are set.
		if (!refreshData())
		{
			setResult(RESULT_CANCELED);
			finishInternalActivity();
		}
		else
		{
			parentScrollView = (ScrollView) findViewById(R.id.parentScrollView);
			lookThumbnailImageView = (ImageSpinnerControl) findViewById(R.id.lookThumbnailImageView);
			productThumbnailsViewPagerContainer = (FrameLayout) findViewById(R.id.productThumbnailsViewPagerContainer);
			productThumbnailsViewPager = (ViewPager) findViewById(R.id.productThumbnailsViewPager);
			productNameTextView = (TextView) findViewById(R.id.productName);
			variantNameTextView = (TextView) findViewById(R.id.variantName);
			variantThumbnailHorizontalList = (ProductVariantHorizontalListFragment) getFragmentManager().findFragmentById(R.id.variantThumbnailHorizontalList);
			productDescriptionTextView = (TextView) findViewById(R.id.productDescription);

			designerInfoLayout = (LinearLayout) findViewById(R.id.designerInfoLayout);
			designerThumbnailImageView = (ImageSpinnerControl) findViewById(R.id.designerThumbnailImageView);
			designerNameTextView = (TextView) findViewById(R.id.designerName);
			designerDescriptionTextView = (TextView) findViewById(R.id.designerDescription);

			buyButton = (Button) findViewById(R.id.buyButton);
			tryButton = (Button) findViewById(R.id.tryButton);
			likeButton = (Button) findViewById(R.id.likeButton);

			productThumbnailsViewPagerContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// Passing this makes onVariantSelected receive taps from the horizontal list.
			variantThumbnailHorizontalList.init(R.dimen.product_detail_variant_thumbnail_size, R.dimen.product_detail_variant_thumbnail_size, this);
			productThumbnailsViewPager.setOnPageChangeListener(this);
			// The look thumbnail and designer section appear only in Look mode; the try button
			// appears only in Product mode.
			lookThumbnailImageView.setVisibility(viewMode == ViewMode.Look ? View.VISIBLE : View.GONE);
			designerInfoLayout.setVisibility(viewMode == ViewMode.Look ? View.VISIBLE : View.GONE);
			tryButton.setVisibility(viewMode == ViewMode.Product ? View.VISIBLE : View.GONE);
			fixParentScrollViewInterruptChildScrollView();
			refreshProductUI();
			
			// Both paths are handled in onValueChanged.
			getPropertyTree().subscribe("/Application/DataModel/Refreshed", this);
			getPropertyTree().subscribe("/Application/UserProfile/FavoritesManager/FavoriteVariantsChanged", this);

			setReachabilityHandler();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getPropertyTree().unSubscribe(this);
		Reachability.removeReachabilityHandler(reachabilityHandler);
	}
	
	public void onLikeButtonPressed(View sender)
	{
		Log.d(TAG, "onLikeButtonPressed");
		Countly.sharedInstance().recordEvent("ProductInfo-TouchLike", ImmutableMap.of("ProductId",
				currentVariant.identifier), 1);
		// The favorite is added and the toast is shown inside the completion callback, which does
		// not read its success flag.
		getSocialNetworkManager().likeProduct(this, currentVariant, new AbstractSocialNetworkManager.CompleteCallback()
		{
			@Override
			public void onAuthorizationChanged(boolean success)
			{
				getUserProfileManager().getFavoritesManager().addFavoriteVariant(currentVariant.identifier);
				CustomToast.show(ProductDetailActivity.this, getString(R.string.favorited_product_message));
			}
		});
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// Positions past the end of the list are ignored, so get never goes out of range.
		if (position < variants.size())
		{
			currentVariant = variants.get(position);
			refreshVariantUI();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	public void onTryButtonPressed(View sender)
	{
		Log.d(TAG, "onTryButtonPressed");
		Countly.sharedInstance().recordEvent("ProductInfo-TouchTry", ImmutableMap.of("ProductId",
				currentVariant.identifier), 1);
		Intent resultIntent = new Intent();
		resultIntent.putExtra(SELECTED_VARIANT_NAME, currentVariant.identifier);
		setResult(RESULT_CODE_TRY, resultIntent);
		// The caller gets the variant ID through SELECTED_VARIANT_NAME.
		finishInternalActivity();
	}


	@Override
	public void onValueChanged(String valName, Object newVal)
	{	
		if (valName.equals("/Application/DataModel/Refreshed"))
		{
			// A data-model refresh reloads the variants from the same intent; if that now fails,
			// the activity closes.
			if (!refreshData())
			{
				setResult(RESULT_CANCELED);
				finishInternalActivity();
			}
			else
			{
				refreshProductUI();
			}
		}
		else if (valName.equals("/Application/UserProfile/FavoritesManager/FavoriteVariantsChanged")) {
			refreshFavorite();
		}
	}

	@Override
	public void onVariantSelected(ProductVariantModel selectedVariant)
	{
		if (selectedVariant != null)
		{
			for (int i = 0; i < variants.size(); i++)
			{
				// Matching compares product references, so the chosen variant replaces whichever
				// entry belongs to the same product object. For example, with [A1 of P, B1 of Q],
				// selecting A2 of P replaces index 0 and updates pager page 0. If no product
				// matches, nothing changes.
				if (selectedVariant.product == variants.get(i).product)
				{
					currentVariant = selectedVariant;
					variants.set(i, selectedVariant);
					productThumbnailsPagerAdapter.setVariant(i, selectedVariant);
					refreshVariantUI();
					break;
				}
			}
		}
	}

	private boolean refreshData()
	{
		boolean succuess = true;
		Intent intent = getIntent();
		// The mode is read from the intent again on every call, not only in onCreate.
		viewMode = (ViewMode) EnumUtils.deserialize(ViewMode.class).from(intent);
		switch (viewMode)
		{
		case Look:
			userLook = getLooksManager().getCurrentLook();
			// The list is copied so that later replacements by onVariantSelected do not touch the
			// look's own list.
			variants = Lists.newArrayList(userLook.getProductVariants());
			break;
		case Product:
			String[] variantIds = intent.getStringArrayExtra(VARIANTS_NAME);
			// A missing or empty ID array fails the load and leaves the current variants
			// unchanged.
			if (variantIds != null && variantIds.length != 0)
			{
				variants = getDataModelManager().getProductVariantsById(Lists.newArrayList(variantIds));
				userLook = null;
			}
			else
			{
				succuess = false;
			}
			break;
		}
		if (succuess)
		{
			// An empty variant list also counts as failure, whether it came from the look or from
			// an ID lookup.
			if (variants.isEmpty())
			{
				succuess = false;
			}
			else
			{
				// If the preselected ID is missing or not in the list, the first variant is used,
				// so currentVariant always belongs to variants on success.
				currentVariant = getDataModelManager().getProductVariantById(intent.getStringExtra(SELECTED_VARIANT_NAME));
				if (!variants.contains(currentVariant))
				{
					currentVariant = variants.get(0);
				}
			}
		}
		return succuess;
	}

	/**
	 * Updates the UI to reflect whether or not the current variant is a favorite.
	 */
	private void refreshFavorite() {
		// The like button is disabled once the variant is already a favorite.
		likeButton.setEnabled(!getFavoritesManager().isFavoriteVariant(this.currentVariant.identifier));
	}

	private void refreshProductUI()
	{
		refreshVariantUI();
		// refreshVariantUI runs first, so in Look mode the look name written here takes over the
		// action bar title.
		if (viewMode == ViewMode.Look)
		{
			setActionBarTitle(userLook.getName());
			// Clear views to avoid drawing last thumbnail first
			lookThumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			lookThumbnailImageView.setImageUrl(userLook.getInnerLook().thumbnail, CachedHttpDownloader.getImageLoader());
			designerThumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			designerThumbnailImageView.setImageUrl(userLook.getInnerLook().designer.thumbnail, CachedHttpDownloader.getImageLoader());
			designerNameTextView.setText(userLook.getInnerLook().designer.name);
			designerDescriptionTextView.setText(Html.fromHtml(userLook.getInnerLook().designer.about));
		}
		// A fresh adapter is built from the current variants. The page is set from indexOf, which
		// is valid because refreshData guarantees the variant is in the list.
		productThumbnailsPagerAdapter = new ProductThumbnailsPagerAdapter(this, variants);
		productThumbnailsViewPager.setAdapter(productThumbnailsPagerAdapter);
		productThumbnailsViewPager.setCurrentItem(variants.indexOf(currentVariant));
	}

	private void refreshVariantUI()
	{
		if (viewMode == ViewMode.Product)
		{
			setActionBarTitle(currentVariant.product.name);
		}
		productNameTextView.setText(currentVariant.product.name);
		// Upper-cased using the device's default locale.
		variantNameTextView.setText(currentVariant.name.toUpperCase(Locale.getDefault()));
		variantThumbnailHorizontalList.setProductVariant(currentVariant);
		productDescriptionTextView.setText(Html.fromHtml(currentVariant.product.description));
		refreshFavorite();
	}

	protected void setReachabilityHandler()
	{
		final WeakReference<ProductDetailActivity> weakRef = new WeakReference<ProductDetailActivity>(this);
		reachabilityHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The handler acts only while the weak reference still resolves to an activity and
				// the message is a state change.
				ProductDetailActivity ref = weakRef.get();
				// 543 is the reachability dispatch event
				if ((ref != null) && msg.what == Reachability.MESSAGE_STATE_CHANGED)
				{
					final Reachability.State state = (Reachability.State) msg.obj;
					// On reconnection, images are requested again. Resetting the same adapter
					// rebuilds the pager pages, and the saved item keeps the user on the same
					// page.
					if (Reachability.State.Connected.equals(state))
					{
						if (viewMode == ViewMode.Look)
						{
							lookThumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
							lookThumbnailImageView.setImageUrl(userLook.getInnerLook().thumbnail, CachedHttpDownloader.getImageLoader());

							designerThumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
							designerThumbnailImageView.setImageUrl(userLook.getInnerLook().designer.thumbnail, CachedHttpDownloader.getImageLoader());
						}
						int currItem = productThumbnailsViewPager.getCurrentItem();
						productThumbnailsViewPager.setAdapter(productThumbnailsPagerAdapter);
						productThumbnailsViewPager.setCurrentItem(currItem);
						// The horizontal list is also redrawn so that its thumbnails can load.
						variantThumbnailHorizontalList.notifyDataSetChanged();
					}
				}
			}
		};
		Reachability.addReachabilityHandler(reachabilityHandler);
	}

	private void startShoppingCartActivity()
	{
		CountryAppDataModel appData = LOrealParisAndroidApplication.getInstance().getDataModelManager().getCountryAppData();
		// With no app data or cart configured, this only logs an error and opens nothing.
		if (appData == null)
		{
			Log.e(TAG, "onCartButtonClick appData is null");
		}
		else
		{
			ShoppingCartModel shoppingCart = appData.shoppingCart;
			if (shoppingCart == null)
			{
				Log.e(TAG, "onCartButtonClick shoppingCart is null");
			}
			else
			{
				// One checkout tracking event is sent per cart item before the cart screen is
				// chosen.
				for (ShoppingCartItem cartItem : LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager().getShoppingCart()) {
		            AppsFlyerLib.sendTrackingWithEvent(this,"initial_checkout",cartItem.getProductVariantId());				 
				}

				
				// The cart type selects the screen to open; the unknown type only logs an error.
				switch (shoppingCart.cartType)
				{
				case ShoppingCartTypeUnkown:
					Log.e(TAG, "onCartButtonClick ShoppingCartTypeUnkown");
					break;
				case ShoppingCartTypeERetail:
					startInternalActivity(new Intent(this, ERetailShoppingCartActivity.class));
					break;
				case ShoppingCartTypeECommerce:
					startInternalActivity(new Intent(this, ECommerceShoppingCartActivity.class));
					break;
				case ShoppingCartTypeDirectLink:
					startInternalActivity(new Intent(this, ShoppingCartActivity.class));
					break;
				}
			}
		}
	}
	

	/**
	 * Builds one item view per variant up front and reuses those views as pages come and go, so
	 * page count equals the number of variants at construction.
	 */
	protected class ProductThumbnailsPagerAdapter extends PagerAdapter
	{
		ArrayList<ProductVariantItemView> variantViews;
		List<ProductVariantModel> variants;

		public ProductThumbnailsPagerAdapter(Activity activity, List<ProductVariantModel> variants)
		{
			variantViews = new ArrayList<ProductVariantItemView>(variants.size());
			// The adapter keeps its own copy of the list; setVariant is the only way it changes
			// afterwards.
			this.variants = Lists.newArrayList(variants);
			refreshViews();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// The view is removed from the pager but kept in variantViews, so it can be added back
			// later.
			container.removeView(variantViews.get(position));
		}

		@Override
		public int getCount()
		{
			return variantViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			container.addView(variantViews.get(position));
			// The variant is set again on each attach so the page shows the adapter's current
			// entry for that position.
			variantViews.get(position).setVariant(variants.get(position));
			return variantViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Each page's key object is its view itself.
			return view == object;
		}

		public void refreshViews()
		{
			// Appends one configured view per variant; the constructor is the only caller shown.
			for (ProductVariantModel variant : variants)
			{
				ProductVariantItemView variantItemView = (ProductVariantItemView) getLayoutInflater().inflate(R.layout.view_product_variant_item, null, false);
				// The dimension resource is converted to pixels and truncated to an int, then used
				// as both width and height.
				int imageSize = (int) getResources().getDimension(R.dimen.product_detail_product_thumbnail_size);
				variantItemView.setDimensions(imageSize, imageSize);
				variantItemView.setDisplayThumbnail(true);
				variantItemView.setDrawSquareImage(true);
				variantItemView.setVariant(variant);
				variantViews.add(variantItemView);
			}
		}

		public void setVariant(int index, ProductVariantModel variant)
		{
			// Updates the view and the adapter's own variants list entry.
			variants.set(index, variant);
			variantViews.get(index).setVariant(variant);
		}
	}
}
