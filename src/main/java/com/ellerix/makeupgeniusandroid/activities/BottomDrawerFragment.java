/*
 * Drives the bottom sliding drawer of the try-it-on screen. The drawer holds a horizontal list of
 * what the current look is wearing, an optional strip of product variants, and toolbars with buy,
 * save/like and share buttons. Shared state lives in the host activity's PropertyTree. The getters
 * read paths such as the current category, variant, look and view mode, and the setters write them
 * back. onValueChanged routes each subscribed path to a handler that refreshes the lists, toolbars
 * and drawer height. Item taps, variant picks and product-picker results all end in writes to that
 * tree, and subscriptions are made only after every view has been bound.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.userprofile.UserLook;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.MiscUtils;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;
import com.ellerix.miscutilsandroid.ViewUtils;
import com.ellerix.slidingdrawerandroid.IMSlidingDrawer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

import org.lucasr.twowayview.TwoWayLayoutManager;
import org.lucasr.twowayview.widget.ListLayoutManager;
import org.lucasr.twowayview.widget.TwoWayView;

/**
 * Receives tree changes as a PropertyTree.Subscriber, and receives taps on the currently-wearing
 * list items through the item-view listener methods overridden below.
 */
public class BottomDrawerFragment extends Fragment implements PropertyTree.Subscriber, CurrentlyWearingItemView.CurrentlyWearingItemViewListener {

	private static String TAG = "BottomDrawerFragment";
	
	private LinearLayout handleLayout;
	private TextView expandText;
	private LinearLayout bottomToolbarLayout;
	private TextView mainBuyButton;
	private TextView mainSaveLikeButton;
	private TextView mainShareButton;
	private TextView bottomSaveLikeButton;
	
	private ProductVariantHorizontalListFragment variantsScroller;
	private TwoWayView currentlyWearingScroller;
	/**
	 * The host activity, cast in onAttach; the drawer listeners null-check it before use.
	 */
	private BottomDrawerStateChangedListener stateChangedListener;
	/**
	 * Set in onCreate; every property-tree getter and setter here goes through it, so none of them
	 * can run before onCreate.
	 */
	private TryItOnActivity tryItOnActivity;
	private IMSlidingDrawer slidingDrawer;
	/**
	 * Registered with Reachability in setReachabilityHandler and removed again in onDestroyView.
	 */
	private Handler reachabilityHandler;

    public CategoryModel getCurrentCategory()
    {
        // Null when no category is selected, as after resetCurrentlyWearingAdapter clears it.
        return (CategoryModel) tryItOnActivity.getPropertyTree().get("/Activities/TryItOn/CurrentCategory");
    }

    private UserLook getCurrentLook()
    {
        // The current look is stored under the same path whose change triggers onLookChanged.
        return (UserLook) tryItOnActivity.getPropertyTree().get("/Application/UserProfile/LooksManager/CurrentLookChanged");
    }

    public ProductVariantModel getCurrentVariant()
    {
        return (ProductVariantModel) tryItOnActivity.getPropertyTree().get("/Activities/TryItOn/CurrentVariant");
    }

    private TryItOnActivity.ViewMode getViewMode() {
		return (TryItOnActivity.ViewMode) tryItOnActivity.getPropertyTree().get("/Activities/TryItOn/ViewMode");
	}

    /**
     * Decides whether the bottom toolbar and the main toolbar buttons are shown.
     */
    private boolean hasVariants() {
        return getCurrentLook().hasVariants();
    }

    public boolean isOpened()
    {
        return slidingDrawer.isOpened();
    }

	/**
	 * Products hides the variant strip and ProductsAndVariants shows it; see setViewState.
	 */
	public enum ViewState {
		Products,
		ProductsAndVariants
	}
	
	/**
	 * Called by the drawer listeners at the end of the class once the drawer has opened or closed.
	 */
	public interface BottomDrawerStateChangedListener {
		public void onBottomDrawerStateChanged(boolean isOpened);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		final BottomDrawerFragment fragment = this;
		Handler handler = new Handler();
		// The result is handled 500 ms later on the thread that created this Handler.
		handler.postDelayed(new Runnable() {
	        @Override
	        public void run() 
	        {
	        	switch (requestCode)
	        	{
		        	case TryItOnActivity.PRODUCT_PICKER_REQUEST_CODE:
		        	{
		        		// Only product-picker results with RESULT_OK are used, so data is never
		        		// read for a cancelled result.
		        		if (resultCode == Activity.RESULT_OK) {
		        			String variantId = data.getStringExtra("SelectedVariantId");
		        			// An id the data model does not know yields null, and the result is
		        			// then dropped.
		        			ProductVariantModel variant = tryItOnActivity.getDataModelManager().getProductVariantById(variantId);
		        			
		        			if (variant != null) {
		        				// The variant is added to the look and made current, then the
		        				// drawer closes without animation.
		        				getCurrentLook().addProductVariant(variant);
		        				setCurrentVariant(variant);
		        				fragment.setOpen(false,false);	        			
		        				// The picker reports how the product was chosen; only a scan shows
		        				// a toast naming the product and variant in upper case.
		        				ProductPickerActivity.ResultSource resultSource = EnumUtils.deserialize(ProductPickerActivity.ResultSource.class).from(data);
		        				if ( resultSource == ProductPickerActivity.ResultSource.Scan ) {
		        					CustomToast.show( getActivity(), getResources().getString(R.string.try_it_on_product_scanned_toast
		        							, variant.product.name.toUpperCase(Locale.getDefault())
		        							, variant.name.toUpperCase(Locale.getDefault())) );
		        				}
		        			}
		        		}
		        	}
	        	}
	        }
	    }, 500);

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the listener fails here with a message naming the
			// activity.
			stateChangedListener = (BottomDrawerStateChangedListener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
				+ " must implement BottomDrawerStateChangedListener and BottomDrawerToolbarListener");
		}
		
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// The host must be a TryItOnActivity; any other host throws ClassCastException here.
		tryItOnActivity = (TryItOnActivity)getActivity();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.fragment_bottom_drawer, container, false);

		return view;		
	}

	private void onCurrentCategoryChanged() {
		Log.d(TAG,"onCurrentCategoryChanged");

    	// Re-scrolls the list only in Products mode, because in Looks mode the list holds the
    	// looks adapter rather than categories.
    	if ( getViewMode() == TryItOnActivity.ViewMode.Products ) {
    		scrollToSelectedCategory();
    	}

	}
	@Override
	public void onCurrentlyWearingItemDeleteClick(ProductVariantModel variant) {

		Log.d(TAG, "onCurrentlyWearingItemDeleteClick");
		// The variant leaves the look, its category stays selected and the current variant is
		// cleared, which onCurrentVariantChanged turns into the Products view state.
		IMAnalytics.TrackEvent("Product-Remove", ImmutableMap.of("ProductId", variant.identifier));
		getCurrentLook().removeProductVariant(variant);
		setCurrentCategory(variant.product.category);
		setCurrentVariant(null);
	}

	@Override
	public void onCurrentlyWearingItemImageClick( CategoryModel category, ProductVariantModel variant ) 
	{
		Log.d(TAG,"onCurrentlyWearingItemImageClick");

		// Taps are ignored outside Products mode.
		if ( getViewMode() == TryItOnActivity.ViewMode.Products ) {
			
			IMAnalytics.TrackEvent("Product-TouchCategory", ImmutableMap.of("CategoryId", category.identifier));

			// Link categories open another app: it is launched if installed, otherwise its store
			// page opens via a market URI, and storeLinkUrl opens when nothing handles that URI.
			if (category.type == CategoryModel.CategoryType.CategoryTypeLink)
			{
				if (MiscUtils.isAppInstalled(getActivity(),category.appLinkUrl))
				{
					Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(category.appLinkUrl);
					getActivity().startActivity(intent);
				}
				else
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + category.appLinkUrl));
						getActivity().startActivity(intent);
					}
					catch (ActivityNotFoundException anf)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(category.storeLinkUrl));
						getActivity().startActivity(intent);
					}
				}
			}
			else
			{

				// This is a reference comparison, so a second tap on the selected category opens
				// the product picker instead of selecting it again.
				if ( category == getCurrentCategory() ) {
					startProductPickerActivity(category);
				}
				else {
					// A new category is selected together with the tapped variant; when the item
					// carries no variant, the picker opens straight away.
					setCurrentCategory(category);
					setCurrentVariant(variant);
					if ( variant == null ) {
						startProductPickerActivity(category);
					}
				}

			}

		}
	}
	@Override
	public void onCurrentlyWearingItemInfoClick(ProductVariantModel variant) {
		Log.d(TAG,"onCurrentlyWearingItemInfoClick");
		IMAnalytics.TrackEvent("Product-Info", ImmutableMap.of("ProductId",variant.identifier));
		// Info taps open the product detail screen through the host activity.
		tryItOnActivity.startProductDetailActivity(variant);
	}
	
	/**
	 * Calls the adapter's public no-argument unSubscribe method by reflection. Null returns at
	 * once, and a missing method or a failing call is printed and ignored.
	 */
	private void unSubscribeAdapter(Object adapter) {
		if (adapter == null) {
			return;
		}
		try {
			Method unSubscribe = adapter.getClass().getMethod("unSubscribe");
			unSubscribe.invoke(adapter);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onCurrentVariantChanged() {
		Log.d(TAG,"onCurrentVariantChanged");
		ProductVariantModel variant = getCurrentVariant();
		// A non-null variant loads the strip and shows it, and null hides it. In both cases only
		// the current category's cell is redrawn, not the whole list.
		if (variant != null) {
			variantsScroller.setProductVariant(variant);
			setViewState(ViewState.ProductsAndVariants);
		}
		else {
			setViewState(ViewState.Products);
		}
		reloadCurrentlyWearingScroller(getCurrentCategory());
	}
	
	private void onDataModelRefreshed() {
		Log.d(TAG,"onDataModelRefreshed");		
		CategoryModel currentCategory = getCurrentCategory();
		if ( currentCategory != null ) {
			// Swaps in the refreshed model's instance of the same category id, so later reference
			// comparisons against it see the new data. The list is then rebuilt.
			currentCategory = tryItOnActivity.getDataModelManager().getCategoryById(currentCategory.identifier);
			setCurrentCategory(currentCategory);
		}
		resetCurrentlyWearingAdapter();
	}

	@Override
	public void onDestroyView() {

        // Releases the drawables of this fragment's view tree before the base class teardown runs.
        ViewUtils.unbindDrawables(getView());
		super.onDestroyView();
		
		LOrealParisAndroidApplication.getInstance().getPropertyTree().unSubscribe(this);
        // After removal, connectivity changes no longer reach this fragment.
        Reachability.removeReachabilityHandler(reachabilityHandler);

	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
        // Asks the VM for a collection after teardown; the VM may ignore the request.
        System.gc();
        
    }

	private void onFavoritesUpdated() {
		Log.d(TAG,"onFavoritesUpdated");
		updateFavoriteButtons();
	}

	private void onLookChanged() {
		Log.d(TAG,"onLookChanged");

		// A pro look forces Looks mode and refreshes the favorite state. Any other look forces
		// Products mode and resizes the drawer for its toolbar. Both branches then reload the
		// variant strip and rebuild the list.
		if (getCurrentLook().isProLook() ) {
			if (getViewMode() != TryItOnActivity.ViewMode.Looks) {
				tryItOnActivity.setViewMode(TryItOnActivity.ViewMode.Looks);
			}

			updateFavoriteButtons();
		}
		else {
			if ( getViewMode() != TryItOnActivity.ViewMode.Products ) {
				tryItOnActivity.setViewMode(TryItOnActivity.ViewMode.Products);
			}
			updateBottomToolbarVisibility();
			updateDrawerHeight();
		}

		reloadVariantsScroller();
		resetCurrentlyWearingAdapter();
	}
	
	@Override
	public void onValueChanged(String path, Object newVal) {
		// Each path must match a subscribe call in onViewCreated exactly; any other path is
		// ignored.
		if (path.equals("/Activities/TryItOn/ViewMode")) {
			onViewModeChanged();
		}
		else if (path.equals("/Activities/TryItOn/CurrentCategory")) {
			onCurrentCategoryChanged();
		}
		else if (path.equals("/Activities/TryItOn/CurrentVariant")) {
			onCurrentVariantChanged();
		}
		else if (path.equals("/Application/DataModel/Refreshed")) {
			onDataModelRefreshed();
		}
		else if (path.equals("/Application/UserProfile/LooksManager/CurrentLookChanged")) {
			onLookChanged();
		}
		else if (path.equals("/Application/UserProfile/FavoritesManager/FavoriteLooksChanged"))
		{
			onFavoritesUpdated();
		}
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
				
		super.onViewCreated(view, savedInstanceState);
			
		// Every update method uses these view fields, so they are bound before the subscriptions
		// below.
		slidingDrawer = (IMSlidingDrawer)getView().findViewById(R.id.slidingDrawer);
		slidingDrawer.setOnDrawerOpenListener(drawerOpenedListener);
		slidingDrawer.setOnDrawerCloseListener(drawerClosedListener);
		
		handleLayout = (LinearLayout) getView().findViewById(R.id.bottomDrawerHandleLayout);
		bottomToolbarLayout  = (LinearLayout) getView().findViewById(R.id.bottomDrawerBottomToolbarLayout);

		expandText = (TextView) getView().findViewById(R.id.expandText);

		mainBuyButton = (TextView) getView().findViewById(R.id.bottomDrawerMainBuyButton);
		mainSaveLikeButton = (TextView) getView().findViewById(R.id.bottomDrawerMainSaveButton);
		mainShareButton = (TextView) getView().findViewById(R.id.bottomDrawerMainShareButton);

		bottomSaveLikeButton = (TextView) getView().findViewById(R.id.bottomDrawerBottomSaveButton);
		
		// getChildFragmentManager exists from API 17 on, so the nested lookup is only tried there.
		if (Build.VERSION.SDK_INT >= 17)
		{
			variantsScroller = (ProductVariantHorizontalListFragment) getChildFragmentManager().findFragmentById(R.id.bottomDrawerVariantsList);
			if (variantsScroller == null)
			{
				// Fall back to the activity's fragment manager
				variantsScroller = (ProductVariantHorizontalListFragment) getFragmentManager().findFragmentById(R.id.bottomDrawerVariantsList);
			}
		}
		else
		{
			variantsScroller = (ProductVariantHorizontalListFragment) getFragmentManager().findFragmentById(R.id.bottomDrawerVariantsList);
		}
		// The same dimension resource is passed for both sizes; picks in the strip arrive at
		// variantsScrollerVariantSelectedCallback.
		variantsScroller.init(R.dimen.try_it_on_variants_list_height, R.dimen.try_it_on_variants_list_height, variantsScrollerVariantSelectedCallback);

		currentlyWearingScroller = (TwoWayView)getView().findViewById(R.id.bottomDrawerProductsList);
		currentlyWearingScroller.setLayoutManager(new ListLayoutManager(getActivity(), TwoWayLayoutManager.Orientation.HORIZONTAL));
		
		PropertyTree propertyTree = tryItOnActivity.getPropertyTree(); 
		// Subscribed only after all views are bound, because the change handlers use them.
		propertyTree.subscribe("/Activities/TryItOn/ViewMode", this);
		propertyTree.subscribe("/Activities/TryItOn/CurrentCategory", this);
		propertyTree.subscribe("/Activities/TryItOn/CurrentVariant", this);
        propertyTree.subscribe("/Application/DataModel/Refreshed", this);
        propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookChanged", this);
        propertyTree.subscribe("/Application/UserProfile/FavoritesManager/FavoriteLooksChanged", this);
        
        setReachabilityHandler();

		// Sets the save/like labels and enabled state for the initial view mode.
		updateToolbarButtons();
	}

	private void onViewModeChanged() {
		Log.d(TAG,"onViewModeChanged");
		// A mode switch rebuilds the list adapter and relabels the save/like buttons.
		resetCurrentlyWearingAdapter();
		updateToolbarButtons();
	}

	private void reloadCurrentlyWearingScroller( CategoryModel category ) 
	{
		// Only the products adapter is indexed by category, so the cast below runs in Products
		// mode only. A category absent from the adapter (index -1) is skipped.
		if ( getViewMode() == TryItOnActivity.ViewMode.Products ) {	
			
			if ( category != null ) {
				CurrentlyWearingProductsModeAdapter currentlyWearingAdapter = (CurrentlyWearingProductsModeAdapter) currentlyWearingScroller.getAdapter();
				if ( currentlyWearingAdapter != null ) {
					if ( category != null ) {
						int categoryPosition = currentlyWearingAdapter.getIndexOfItem(category);
						if ( categoryPosition != -1 ) {
							currentlyWearingAdapter.notifyItemChanged(categoryPosition);
						}
					}
				}
			}

		}
	}

	private void reloadVariantsScroller() {
		Log.d(TAG,"reloadVariantsScroller");
		// Without a current variant, the strip keeps whatever it showed last.
		if (getCurrentVariant() != null) {
			variantsScroller.setProductVariant(getCurrentVariant());
		}
	}

	private void resetCurrentlyWearingAdapter() {

		// A fresh layout manager replaces the old one, and the old adapter is unsubscribed before
		// a new adapter is installed.
		currentlyWearingScroller.setLayoutManager(new ListLayoutManager(getActivity(),TwoWayLayoutManager.Orientation.HORIZONTAL));
		unSubscribeAdapter(currentlyWearingScroller.getAdapter());
		// Every rebuild starts with the variant strip hidden.
		setViewState(ViewState.Products);

		// Products mode clears category and variant, opens the drawer with animation and installs
		// the products adapter. Looks mode clears only the category and sets the main toolbar from
		// the drawer's current state.
		switch ( getViewMode() ) {
			case Products: {
				setCurrentCategory(null);
				setCurrentVariant(null);
				setOpen(true,true);
				currentlyWearingScroller.setAdapter( new CurrentlyWearingProductsModeAdapter(getActivity(), this) );
				updateFavoriteButtons();

				break;
			}
			case Looks: {
				setCurrentCategory(null);
				currentlyWearingScroller.setAdapter( new CurrentlyWearingLooksModeAdapter(getActivity()) );
				updateMainToolbarVisibility(slidingDrawer.isOpened());

				break;
			}
		}
        
	}

	public void scrollToSelectedCategory()
	{
		// Only the products adapter is scrolled; the looks adapter is left as it is.
		RecyclerView.Adapter<?> adapter = currentlyWearingScroller.getAdapter();

		if ( adapter instanceof CurrentlyWearingProductsModeAdapter ) {
			CurrentlyWearingProductsModeAdapter productsAdapter = (CurrentlyWearingProductsModeAdapter)adapter;
			
			int position = productsAdapter.getIndexOfItem(getCurrentCategory());
			ListLayoutManager layoutManager = (ListLayoutManager)currentlyWearingScroller.getLayoutManager();
			View view = layoutManager.findViewByPosition(position);
			if (view != null)
			{
				// Centers a laid-out item. For example, x 500, scroller width 1000 and item width
				// 200 give 500 - 800/2 = 100, so the list moves 100 px and the item's left edge
				// lands at 400.
				int scrollTo = (int)(view.getX() - (currentlyWearingScroller.getWidth() - view.getWidth()) / 2);
				currentlyWearingScroller.smoothScrollBy(scrollTo,0);
			}
			else
			{
				// For an item not laid out, each item is treated as being as wide as the scroller
				// is tall. With height 100 and width 1000, position 5 gives 550 > 500, so it
				// scrolls, while position 2 gives 250 and stays put.
				if ((position + 0.5f) * currentlyWearingScroller.getHeight() > (float)currentlyWearingScroller.getWidth() / 2.0f)
				{
					// With the numbers above, the offset is (1000-100)/2 = 450, which places item
					// 5 in the middle. maxScroll for 20 items is 20*100-1000 = 1000, so 450 is
					// kept; the offset is clamped to between 0 and maxScroll.
					int scrollTo = (currentlyWearingScroller.getWidth() - currentlyWearingScroller.getHeight()) / 2;
					
					int maxScroll = adapter.getItemCount() * currentlyWearingScroller.getHeight() - currentlyWearingScroller.getWidth();

					scrollTo = Math.max(0, Math.min(scrollTo, maxScroll));
					layoutManager.scrollToPositionWithOffset(position, scrollTo);
				}
			}
		}
		
	}

    public void setCurrentCategory(CategoryModel category) {
    	Log.d(TAG, "setCurrentCategory");
    	// onCurrentCategoryChanged handles this path.
    	tryItOnActivity.getPropertyTree().set("/Activities/TryItOn/CurrentCategory", category);
    }

	public void setCurrentVariant(ProductVariantModel variant) {
		Log.d(TAG, "setCurrentVariant");
		// onCurrentVariantChanged handles this path, and null means no variant is selected.
		tryItOnActivity.getPropertyTree().set("/Activities/TryItOn/CurrentVariant", variant);
	}


    public void setOpen(boolean open, boolean animated) {
		// Does nothing when the drawer is already in the requested state. Otherwise it sets the
		// +/- label and the height before moving the drawer.
		if (slidingDrawer.isOpened() != open) {
			updateWearingButtonText(open);
			updateDrawerHeight();
			if (open) {
				// Passing true hides the main buttons while the drawer is open;
				// drawerClosedListener shows them again on close.
				updateMainToolbarVisibility(true);
				if (animated) {
					slidingDrawer.animateOpen();
				}
				else {
					slidingDrawer.open();
				}
			}
			else {
				if (animated) {
					slidingDrawer.animateClose();
				}
				else {
					slidingDrawer.close();
				}
			}
		}
	}

	protected void setReachabilityHandler() {
		
		// The fragment is held only weakly, so the registered handler does not by itself keep it
		// reachable.
		final WeakReference<BottomDrawerFragment> weakRef = new WeakReference<BottomDrawerFragment>(this);
        
		// Refreshes the lists once the network connection comes back
		reachabilityHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
            	// Messages are ignored until the application is initialized, once the fragment has
            	// been collected, and for other message types.
            	if (LOrealParisAndroidApplication.getInstance().isInitialized()) {
            		BottomDrawerFragment ref = weakRef.get();
            		if (ref != null && msg.what == Reachability.MESSAGE_STATE_CHANGED) {
            			Reachability.State state = (Reachability.State)msg.obj;
            			// On reconnect the list redraws. In Products mode the variant strip also
            			// redraws when it is shown and a variant is set.
            			if (Reachability.State.Connected.equals(state)) {
							switch ( ref.getViewMode() ) {
								case Products: {
									ref.currentlyWearingScroller.getAdapter().notifyDataSetChanged();
									if (ref.viewState == ViewState.ProductsAndVariants) {
										if (ref.getCurrentVariant() != null) {
											ref.variantsScroller.notifyDataSetChanged();
										}
									}
									break;
								}
								case Looks: {
									ref.currentlyWearingScroller.getAdapter().notifyDataSetChanged();
									break;
								}
							}

                    	}
            		}
            	}
            }
        };        
        Reachability.addReachabilityHandler(reachabilityHandler);
	}
	
	public void setViewState(ViewState newViewState) {
		Log.d(TAG,"setViewState");

		// The reachability handler reads this field to decide whether the strip needs a redraw.
		viewState = newViewState;

		if ( viewState == ViewState.Products ) {
			variantsScroller.getView().setVisibility(View.GONE);
		}
		else {
			variantsScroller.getView().setVisibility(View.VISIBLE);
		}

		// Toolbar visibility is updated first so that updateDrawerHeight sums the new
		// visibilities.
		updateBottomToolbarVisibility();
		updateDrawerHeight();

		slidingDrawer.invalidate();
		slidingDrawer.requestLayout();
	}

	private void startProductPickerActivity( CategoryModel category )
	{
        Intent intent = new Intent(tryItOnActivity, ProductPickerActivity.class);
        // The picker opens on this category; its result is handled in onActivityResult under
        // PRODUCT_PICKER_REQUEST_CODE.
        intent.putExtra("CategoryId", category.identifier );
        tryItOnActivity.startInternalActivityForResult(intent, TryItOnActivity.PRODUCT_PICKER_REQUEST_CODE);
	}

	public void toggleDrawerOpen()
	{
		Log.d(TAG, "toggleDrawerOpen");
		// Toggling is always animated.
		setOpen(!slidingDrawer.isOpened(),true);
	}

	private void updateBottomToolbarVisibility() {
		// The bottom toolbar is shown only while the current look has variants.
		if ( hasVariants() ) {
			bottomToolbarLayout.setVisibility(View.VISIBLE);
		}
		else {
			bottomToolbarLayout.setVisibility(View.GONE);
		}
	}

	private void updateDrawerHeight() {

		// Sums the declared heights from layout params, not measured sizes. For example, handle 60
		// plus list 200 plus a visible toolbar 80 plus a visible strip 120 gives 460.
		int slidingDrawerHeight = handleLayout.getLayoutParams().height + currentlyWearingScroller.getLayoutParams().height;
		if ( bottomToolbarLayout.getVisibility() == View.VISIBLE ) {
			slidingDrawerHeight += bottomToolbarLayout.getLayoutParams().height;
		}
		if ( variantsScroller.getView().getVisibility() == View.VISIBLE ) {
			slidingDrawerHeight += variantsScroller.getView().getLayoutParams().height;
		}

		slidingDrawer.getLayoutParams().height = slidingDrawerHeight;
		
		slidingDrawer.invalidate();
		slidingDrawer.requestLayout();

	}

	private void updateFavoriteButtons() {
		
		boolean enabled = true;
		// In Products mode the buttons stay enabled. In Looks mode they are enabled only when the
		// inner look has an identifier and is not already a favorite.
		if (getViewMode() == TryItOnActivity.ViewMode.Looks)
		{
			if (getCurrentLook() != null && getCurrentLook().getInnerLook() != null && getCurrentLook().getInnerLook().identifier != null)
				enabled = !tryItOnActivity.getFavoritesManager().isFavoriteLook(getCurrentLook().getInnerLook().identifier);
			else
				enabled = false;
		}
		mainSaveLikeButton.setEnabled(enabled);
		bottomSaveLikeButton.setEnabled(enabled);
		
	}
		
	private void updateMainToolbarVisibility(boolean isDrawerOpened) 
	{
		// All three buttons share one state: visible only when the look has variants and the
		// drawer is closed. INVISIBLE keeps the space they take in the layout.
		int state = ((hasVariants())& !isDrawerOpened ? View.VISIBLE : View.INVISIBLE);
		mainBuyButton.setVisibility(state);
		mainSaveLikeButton.setVisibility(state);
		mainShareButton.setVisibility(state);
	}

	private void updateToolbarButtons() {

		// Looks mode labels the buttons like; Products mode labels them save.
		int textId = (getViewMode() == TryItOnActivity.ViewMode.Looks ? R.string.like : R.string.save);
		mainSaveLikeButton.setText(textId);
		bottomSaveLikeButton.setText(textId);
		
		updateFavoriteButtons();

	}

	private void updateWearingButtonText(boolean isDrawerOpened) {

		if ( isDrawerOpened ) {
			// Shows - while the drawer is open and + while it is closed.
			expandText.setText("-");
		}
		else {
			expandText.setText("+");
		}

	}
	
	private IMSlidingDrawer.OnDrawerCloseListener drawerClosedListener = new IMSlidingDrawer.OnDrawerCloseListener() {

		@Override
		public void onDrawerClosed() {
			// Closing reveals the main buttons, when the look has variants, before the host is
			// told.
			updateMainToolbarVisibility(false);
			
			if (stateChangedListener != null) { 
				stateChangedListener.onBottomDrawerStateChanged(false);
			}
		}
		
	};
	
	private IMSlidingDrawer.OnDrawerOpenListener drawerOpenedListener = new IMSlidingDrawer.OnDrawerOpenListener() {

		@Override
		public void onDrawerOpened() {	
			// Opening only notifies the host.
			if (stateChangedListener != null) { 
				stateChangedListener.onBottomDrawerStateChanged(true);
			}
		}
		
	};


	
	private ProductVariantHorizontalListFragment.OnVariantSelectedCallback variantsScrollerVariantSelectedCallback = new ProductVariantHorizontalListFragment.OnVariantSelectedCallback() {
		public void onVariantSelected(ProductVariantModel variant) {

			// A picked variant is added to the current look, made current and reported to two
			// analytics events.
			IMAnalytics.TrackEvent("Product-ChangeColor", ImmutableMap.of("ProductId", variant.identifier));
			getCurrentLook().addProductVariant(variant);
			setCurrentVariant(variant);
            com.ellerix.imanalyticsandroid.IMAnalytics.TrackEvent(ImmutableMap.of("product_tried", variant.identifier),
                    LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
		}				
	};

	/**
	 * Starts as Products, matching the hidden strip, and setViewState keeps it in step with the
	 * strip's visibility.
	 */
	private ViewState viewState = ViewState.Products;

}
