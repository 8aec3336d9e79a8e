/*
 * Displays the details of a list of product variants, either the products of the current look
 * (Look mode) or variants passed by id in the intent (Product mode). refreshData reads the intent
 * into viewMode, variants and currentVariant, and refreshProductUI and refreshVariantUI render
 * that state. Paging the thumbnail pager, picking in the horizontal variant list, property-tree
 * notifications and reconnection messages all update currentVariant or redraw from it. The like,
 * buy and try buttons act on currentVariant; try returns its id to the caller as the activity
 * result.
 */
package com.ellerix.makeupgeniusandroid.activities;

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

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CountryAppDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.datamodels.ShoppingCartModel;
import com.ellerix.makeupgeniusandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartItem;
import com.ellerix.makeupgeniusandroid.userprofile.UserLook;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductDetailActivity extends LiveActivity
    implements ProductVariantHorizontalListFragment.OnVariantSelectedCallback, ViewPager.OnPageChangeListener, PropertyTree.Subscriber
{

    // ========================================================================================================
	// Public constants
	// ========================================================================================================

	public static final int RESULT_CODE_TRY = 1;
	
	/**
	 * Intent extra key for a String array of variant ids, read only in Product mode.
	 */
	public static final String VARIANTS_NAME = "Variants";
	/**
	 * Intent extra key for the id of the initially selected variant. onTryButtonPressed reuses it
	 * for the result extra.
	 */
	public static final String SELECTED_VARIANT_NAME = "SelectedVariant";

    // ========================================================================================================
    // Private constants
    // ========================================================================================================

	public enum ViewMode
	{
		Look,
		Product,
	}
	
	/**
	 * Log tag built from the fully qualified class name.
	 */
	static final String TAG = ProductDetailActivity.class.getName();
	
    // ========================================================================================================
    // Controls
    // ========================================================================================================

    ScrollView parentScrollView;
    Button likeButton;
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
    
    // ========================================================================================================
    // Variables
    // ========================================================================================================

    ViewMode viewMode;
    UserLook userLook;
    List<ProductVariantModel> variants;
    ProductVariantModel currentVariant;
    ProductThumbnailsPagerAdapter productThumbnailsPagerAdapter;

    // ========================================================================================================
    // Private member variables
    // ========================================================================================================

    private Handler reachabilityHandler;

    // ========================================================================================================
    // LifeCycle
    // ========================================================================================================
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If the application is not initialized, the activity closes before any layout or state is
        // built.
        if(!LOrealParisAndroidApplication.getInstance().isInitialized()) {        	
        	finishInternalActivity();
        } 
        else {
            setContentView(R.layout.activity_product_detail);
    
            setDisplayImage(DisplayImage.SourceImage);
    
            //action bar
            setupActionBar(R.layout.layout_default_action_bar);
            
            // When refreshData fails (no ids, or no variants), the caller gets RESULT_CANCELED and
            // none of the UI setup below runs.
            if(!refreshData()) 
            {    	
            	setResult(RESULT_CANCELED);
            	finishInternalActivity();
            }
            else
            {
		        //get UI refs
		        parentScrollView = (ScrollView)findViewById(R.id.parentScrollView);
		        lookThumbnailImageView = (ImageSpinnerControl)findViewById(R.id.lookThumbnailImageView);
		        productThumbnailsViewPagerContainer = (FrameLayout)findViewById(R.id.productThumbnailsViewPagerContainer);
                productThumbnailsViewPager = (ViewPager)findViewById(R.id.productThumbnailsViewPager);
		        productNameTextView = (TextView)findViewById(R.id.productName);
		        variantNameTextView = (TextView)findViewById(R.id.variantName);
		        // The variant list is a fragment, so it is looked up through the fragment manager
		        // rather than findViewById.
		        variantThumbnailHorizontalList = (ProductVariantHorizontalListFragment)getFragmentManager().findFragmentById(R.id.variantThumbnailHorizontalList);
		        productDescriptionTextView = (TextView)findViewById(R.id.productDescription);
		        designerInfoLayout = (LinearLayout)findViewById(R.id.designerInfoLayout);
		        designerThumbnailImageView = (ImageSpinnerControl)findViewById(R.id.designerThumbnailImageView);
		        designerNameTextView = (TextView)findViewById(R.id.designerName);
		        designerDescriptionTextView = (TextView)findViewById(R.id.designerDescription);
		        buyButton = (Button)findViewById(R.id.buyButton);
		        tryButton = (Button)findViewById(R.id.tryButton);
		        likeButton = (Button)findViewById(R.id.likeButton);
		        
		        //render the view pager container with a software layer
		        productThumbnailsViewPagerContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);  
    
                // initialize the horizontal list fragment
                variantThumbnailHorizontalList.init(R.dimen.product_detail_variant_thumbnail_size, R.dimen.product_detail_variant_thumbnail_size, this);
    
                // detect page flips
                productThumbnailsViewPager.setOnPageChangeListener(this);
    
		        //view mode
                lookThumbnailImageView.setVisibility(viewMode == ViewMode.Look ? View.VISIBLE : View.GONE);
                // Look mode shows the look thumbnail and designer block. Product mode shows only
                // the try button.
                designerInfoLayout.setVisibility(viewMode == ViewMode.Look ? View.VISIBLE : View.GONE);
                tryButton.setVisibility((viewMode == ViewMode.Product) ? View.VISIBLE : View.GONE);
	            
	            //fix interruption between horizontal and vertical scrolling
	            fixParentScrollViewInterruptChildScrollView();
	           
		        //initial refresh
		        refreshProductUI();     

				//listen for data model refreshes and favorite changes
				getPropertyTree().subscribe("/Application/DataModel/Refreshed", this);
				// These subscriptions are made after the first refresh, and both keys are handled
				// in onValueChanged.
				getPropertyTree().subscribe("/Application/UserProfile/FavoritesManager/FavoriteVariantsChanged", this);

	            // The handler is registered last, once every view it touches has been assigned.
	            setReachabilityHandler();
            }
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity from every key it subscribed to in onCreate.
		getPropertyTree().unSubscribe(this);
        Reachability.removeReachabilityHandler(reachabilityHandler);
	}

	@Override
    protected void onPause() {
        super.onPause();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		//connect to social
		getSocialNetworkManager().onActivityResult(this, requestCode, resultCode, data);		
	}
    
    // ========================================================================================================
    // Serialization
    // ========================================================================================================
    
    private boolean refreshData()
	{
		//basic
		Intent intent = getIntent();
		// The view mode comes from the launching intent and decides below where the variants are
		// loaded from.
		viewMode = EnumUtils.deserialize(ViewMode.class).from(intent);
		
		//variants
		switch(viewMode)
		{
			case Product:
				// A missing or empty id array makes the whole load fail, so the activity closes.
				String[] variantsIds = intent.getStringArrayExtra(VARIANTS_NAME);
                if (variantsIds != null && variantsIds.length != 0) {
                    variants = getDataModelManager().getProductVariantsById(Lists.newArrayList(variantsIds));
                    userLook = null;
                } else {
                    return false;
                }
                break;
			case Look:
                // Look mode copies the current look's variants into a new list. onVariantSelected
                // replaces entries in that copy, not in the look's own collection.
                userLook = getLooksManager().getCurrentLook();
                variants = Lists.newArrayList(userLook.getProductVariants());
				break;
		}
		
		// Ids that resolve to no variants, or a look with none, also count as failure.
		if (variants.isEmpty()) {
            return false;
        }

        //currentVariant
        String modelId = intent.getStringExtra(SELECTED_VARIANT_NAME);
        // A selected id that is absent or not in the list falls back to the first variant. For
        // example, with variants [A, B] and an id resolving to C, currentVariant becomes A.
        currentVariant = getDataModelManager().getProductVariantById(modelId);

        if (!variants.contains(currentVariant)) {
            currentVariant = variants.get(0);
        }

		return true;
	}
    
    // ========================================================================================================
    // Private member functions
    // ========================================================================================================
    
    private void refreshFavorite() {
    	// The like button stays enabled only while the variant is not yet a favorite. Liking it
    	// fires FavoriteVariantsChanged, which disables it through onValueChanged.
    	likeButton.setEnabled(!getFavoritesManager().isFavoriteVariant(currentVariant.identifier));
    }
    
    /**
     * Redraws everything: variant fields, look and designer info in Look mode, and a fresh pager
     * adapter. It is used on first display and after a data-model refresh.
     */
    private void refreshProductUI()
    {
        // update UI
        refreshVariantUI();

        //update view mode
        if(viewMode == ViewMode.Look)
        {
			setActionBarTitle(userLook.getName()); 	

			// set look info
			lookThumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			lookThumbnailImageView.setImageUrl(userLook.getInnerLook().thumbnail, CachedHttpDownloader.getImageLoader());
	        
	        // set designer info
			designerThumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			designerThumbnailImageView.setImageUrl(userLook.getInnerLook().designer.thumbnail, CachedHttpDownloader.getImageLoader());
	        designerNameTextView.setText(userLook.getInnerLook().designer.name);
	        designerDescriptionTextView.setText(Html.fromHtml(userLook.getInnerLook().designer.about));
        }
        
        // setup the page views
        productThumbnailsPagerAdapter = new ProductThumbnailsPagerAdapter(this, variants);
        productThumbnailsViewPager.setAdapter(productThumbnailsPagerAdapter);
        productThumbnailsViewPager.setCurrentItem(variants.indexOf(currentVariant));
    }

    /**
     * Redraws only the fields that depend on currentVariant. It is called on page flips and list
     * selections without rebuilding the pager.
     */
    private void refreshVariantUI()
    {
    	//update view mode
        if(viewMode == ViewMode.Product)
        {
        	// Only Product mode titles the action bar with the product name; Look mode keeps the
        	// look name set in refreshProductUI.
        	setActionBarTitle(currentVariant.product.name);
        }

        // set product name
        productNameTextView.setText(currentVariant.product.name);
        
    	// set variant name
    	variantNameTextView.setText(currentVariant.name.toUpperCase(Locale.getDefault()));

        // update the variant thumbnail list
        variantThumbnailHorizontalList.setProductVariant(currentVariant);
        
        // set product variant description
        productDescriptionTextView.setText(Html.fromHtml(currentVariant.product.description));

        // The like state must be re-read on every variant change because it is tracked per
        // variant.
        refreshFavorite();
    }
    
    /**
     * Lets the horizontal variant list scroll sideways inside the vertical scroll view. A touch on
     * the list asks its ancestors not to intercept, so the scroll view cannot steal the gesture. A
     * touch handled by the scroll view clears that request again. Both listeners return false, so
     * normal touch dispatch continues.
     */
    private void fixParentScrollViewInterruptChildScrollView()
    {
        final View childScrollView = findViewById(R.id.productVariantsHorizontalListView);	
    	
        childScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    	 
    	parentScrollView.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent me) {
        		childScrollView.getParent().requestDisallowInterceptTouchEvent(false);
        		return false;
        	}
        });
    }
    
    protected void setReachabilityHandler() {
        // A weak reference keeps the registered handler from holding the activity in memory. A
        // message arriving after the activity has been collected is ignored.
        final WeakReference<ProductDetailActivity> weakRef = new WeakReference<ProductDetailActivity>(this);
        // The no-argument Handler binds to the looper of the thread running onCreate, so messages
        // are handled on the UI thread where views may be touched.
        reachabilityHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ProductDetailActivity ref = weakRef.get();
                if(ref != null)
                {
                    // reachability change message
                    if(msg.what == Reachability.MESSAGE_STATE_CHANGED) {
                        Reachability.State state = (Reachability.State)msg.obj;
                        if(Reachability.State.Connected.equals(state)) {
                            if(ref.viewMode == ViewMode.Look)
                            {
                                // reload look and designer images
                                ref.lookThumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
                                ref.lookThumbnailImageView.setImageUrl(ref.userLook.getInnerLook().thumbnail, CachedHttpDownloader.getImageLoader());

	                            ref.designerThumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
	                            ref.designerThumbnailImageView.setImageUrl(ref.userLook.getInnerLook().designer.thumbnail, CachedHttpDownloader.getImageLoader());
                            }

                            // reset the adapter to reload the product thumbnails
                            int currList = ref.productThumbnailsViewPager.getCurrentItem();
                            ref.productThumbnailsViewPager.setAdapter(ref.productThumbnailsPagerAdapter);
                            ref.productThumbnailsViewPager.setCurrentItem(currList);

                            // refresh the horizontal list
                            ref.variantThumbnailHorizontalList.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        Reachability.addReachabilityHandler(reachabilityHandler);
    }

    private void startShoppingCartActivity()
    {
        // A missing country data model or cart model only logs an error, and nothing is tracked or
        // opened.
        CountryAppDataModel appData = LOrealParisAndroidApplication.getInstance().getDataModelManager().getCountryAppData();
        if(appData == null) {
            Log.e(TAG, "onCartButtonClick appData is null");
            return;
        }

        ShoppingCartModel shoppingCart = appData.shoppingCart;
        if(shoppingCart == null) {
            Log.e(TAG, "onCartButtonClick shoppingCart is null");
            return;
        }

        // track the checkout of every item in the cart
        for(ShoppingCartItem item : LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager().getShoppingCart()) {
            IMAnalytics.TrackEvent(ImmutableMap.of("initial_checkout", item.getProductVariantId()),
                    LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
        }

        // The cart type picks the screen. ERetail and ECommerce start normally, DirectLink goes
        // through startInternalActivity, and an unknown type only logs.
        switch(shoppingCart.cartType) {
            case ShoppingCartTypeUnkown:
                Log.e(TAG, "onCartButtonClick ShoppingCartTypeUnkown");
                break;
            case ShoppingCartTypeERetail:
                startActivity(new Intent(this, ERetailShoppingCartActivity.class));
                break;
            case ShoppingCartTypeECommerce:
                startActivity(new Intent(this, ECommerceShoppingCartActivity.class));
                break;
            case ShoppingCartTypeDirectLink:
                startInternalActivity(new Intent(this, ShoppingCartActivity.class));
                break;
            default:
                break;
        }
    }

    // ========================================================================================================
    // Public UI support functions
    // ========================================================================================================
	
	public void onLikeButtonPressed(View v)
	{
		Log.d(TAG, "onLikeButtonPressed");
		
		// The favorite is added inside the callback, using currentVariant as it is when the
		// callback runs, not when the button was pressed.
		IMAnalytics.TrackEvent("ProductInfo-TouchLike", ImmutableMap.of("ProductId", currentVariant.identifier));
		getSocialNetworkManager().likeProduct(this, currentVariant, new AbstractSocialNetworkManager.CompleteCallback() {
            @Override
            public void onAuthorizationChanged(boolean activated) {
                getUserProfileManager().getFavoritesManager().addFavoriteVariant(currentVariant.identifier);
                CustomToast.show(ProductDetailActivity.this, getString(R.string.favorited_product_message));
            }
        });
	}
	
	public void onBuyButtonPressed(View v)
	{
		Log.d(TAG, "onBuyButtonPressed");
		
		//check shopping cart type
		ShoppingCartModel.ShoppingCartType cartType = getDataModelManager().getCountryAppData().shoppingCart.cartType;
		// If the cart type is unsupported, an alert is shown and nothing is added.
		if(cartType.showAlertIfShoppingCartUnsupported(this)) return;
		// The analytics event is sent only when addToCart reports success, but the checkout dialog
		// appears either way.
		if (getShoppingCartManager().addToCart(currentVariant.identifier, false)) {
			IMAnalytics.TrackEvent("ProductInfo-TouchBuy", ImmutableMap.of("ProductId", currentVariant.identifier));
		}
		// confirm with the user the shopping cart just loads up with the new added item
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.confirm_check_out_text)
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// "Yes" goes to the cart screen. "Continue shopping" has no listener and
						// only dismisses the dialog. setCancelable(false) blocks dismissal by the
						// back key.
						startShoppingCartActivity();
					}
				})
				.setNegativeButton(getString(R.string.continue_shopping_text), null)
				.create().show();

	}
    
    public void onTryButtonPressed(View v)
    {
    	Log.d(TAG, "onTryButtonPressed");
    	
    	IMAnalytics.TrackEvent("ProductInfo-TouchTry", ImmutableMap.of("ProductId", currentVariant.identifier));
    	
    	// The chosen variant id is passed back so the caller can apply it.
    	Intent intent = new Intent();  
        intent.putExtra(SELECTED_VARIANT_NAME, currentVariant.identifier);
        
        setResult(RESULT_CODE_TRY, intent);
        finishInternalActivity();
    }

	// ========================================================================================================
	// Subscriber
	// ========================================================================================================

	@Override
	public void onValueChanged(String key, Object newVal) {
		// A data-model refresh re-reads the intent and rebuilds the screen, or closes with
		// RESULT_CANCELED if the variants can no longer be loaded.
		if(key.equals("/Application/DataModel/Refreshed")) {
			if(!refreshData()) {
				setResult(RESULT_CANCELED);
				finishInternalActivity();
			} else {
				refreshProductUI();
			}
		} else if(key.equals("/Application/UserProfile/FavoritesManager/FavoriteVariantsChanged")) {
			// A favorites change only needs the like button updated.
			refreshFavorite();
		}
	}
	
    @Override
    public void onVariantSelected(ProductVariantModel variant) {
    	// The list offers other shades of the same product. The slot whose product is the same
    	// object as the picked variant's product (reference comparison) is replaced in both lists
    	// and in the pager page. Only the first match is used; a variant with no matching product
    	// changes nothing. The pager stays on its current page.
    	if(variant != null) {
	    	for(int i = 0; i < variants.size(); ++i) {
	    		if(variant.product == variants.get(i).product) {
	    			currentVariant = variant;
	    			variants.set(i, variant);
	    			productThumbnailsPagerAdapter.setVariant(i, variant);
	    			refreshVariantUI();
	    			break;
	    		}
	    	}
    	}
    }

    // ========================================================================================================
    // OnPageChangeListener
    // ========================================================================================================

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Positions beyond the list are ignored, so the pager index and variants stay in step.
        if(position < variants.size()) {
            currentVariant = variants.get(position);
            refreshVariantUI();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // ========================================================================================================
    // Adapters
    // ========================================================================================================

    protected class ProductThumbnailsPagerAdapter extends PagerAdapter {

        /**
         * This is the adapter's own copy of the variant list, index-aligned with variantViews.
         * Every page view is built up front rather than on demand.
         */
        List<ProductVariantModel> variants;
        ArrayList<ProductVariantItemView> variantViews;

        public ProductThumbnailsPagerAdapter(Activity activity, List<ProductVariantModel> variants) {
            super();

            // The size is only a capacity hint; the list starts empty and refreshViews fills it.
            this.variantViews = new ArrayList<ProductVariantItemView>(variants.size());
            this.variants = Lists.newArrayList(variants);

            // refreshViews appends one view per variant, and getCount is the number of views, so
            // here it equals variants.size(). Each further call to refreshViews appends another
            // full set.
            refreshViews();
        }

        @Override
        public int getCount() {
            return variantViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is its own view.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pre-built view is attached and rebound to the variant at that position, so a
            // slot changed by setVariant shows its new variant.
            container.addView(variantViews.get(position));
            variantViews.get(position).setVariant(variants.get(position));
            return variantViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is detached but kept in variantViews for when the page is instantiated
            // again.
            container.removeView(variantViews.get(position));
        }

        /**
         * Updates the data and the page view together, so a visible page changes without
         * rebuilding the adapter.
         */
        public void setVariant(int index, ProductVariantModel variant) {
            variants.set(index, variant);
            variantViews.get(index).setVariant(variant);
        }

        public void refreshViews() {
            for(ProductVariantModel variant : variants) {
                // Views are inflated with no parent because the pager attaches them later in
                // instantiateItem.
                ProductVariantItemView view = (ProductVariantItemView) getLayoutInflater().inflate(R.layout.view_product_variant_item, null, false);

                // getDimension returns pixels as a float, and the cast truncates, so 120.7 becomes
                // 120.
                int productThumbnailSize = (int)getResources().getDimension(R.dimen.product_detail_product_thumbnail_size);
                view.setDimensions(productThumbnailSize, productThumbnailSize);
                view.setDisplayThumbnail(true);
                view.setDrawSquareImage(true);
                view.setVariant(variant);

                variantViews.add(view);
            }
        }
    }

}
