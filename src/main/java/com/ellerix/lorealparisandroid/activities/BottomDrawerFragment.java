/*
 * Runs the bottom sliding drawer of the try-it-on screen by reacting to values in the activity's
 * property tree. onCreate subscribes to six paths, and onValueChanged routes each change to a
 * handler that rebuilds the currently-wearing adapter, shows or hides the variants scroller and
 * toolbar, and resizes the drawer. User actions in the drawer (item clicks, variant picks, picker
 * results) write the current category and variant back into the tree, so their effects return
 * through those same handlers. The view fields are looked up in onViewCreated, and the handlers
 * that touch views depend on that having run. A reachability handler refreshes the scrollers when
 * the network reconnects.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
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

import com.appsflyer.AppsFlyerLib;
import com.google.common.collect.ImmutableMap;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CategoryModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.lorealparisandroid.userprofile.UserLook;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;
import com.ellerix.miscutilsandroid.ViewUtils;
import com.ellerix.slidingdrawerandroid.IMSlidingDrawer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

import ly.count.android.api.Countly;

import org.lucasr.twowayview.TwoWayLayoutManager;
import org.lucasr.twowayview.widget.ListLayoutManager;
import org.lucasr.twowayview.widget.TwoWayView;

/*
- Bottom drawer for the try-it-on page.
- Contains the following:
    - A handle row with the expand/collapse text
    - A bottom toolbar containing:
        - Buy button
        - Save/Like button
        - Share button
    - A variants scroller for the currently selected product.
    - The currently worn items scroller.
*/
public class BottomDrawerFragment extends Fragment implements PropertyTree.Subscriber, CurrentlyWearingItemView.CurrentlyWearingItemViewListener {

    private static String TAG = "BottomDrawerFragment";

    /**
     * The only request code this fragment starts an activity with and the only one
     * onActivityResult acts on.
     */
    private static final int PRODUCT_PICKER_REQUEST_CODE = 1;

    /**
     * The host activity, cast in onAttach; told by the drawer open and close listeners when the
     * drawer finishes moving.
     */
    private BottomDrawerStateChangedListener stateChangedListener;

    private IMSlidingDrawer slidingDrawer;

    private LinearLayout handleLayout;
    private TextView expandText;

    private LinearLayout bottomToolbarLayout;
    private TextView mainBuyButton;
    private TextView mainSaveLikeButton;
    private TextView mainShareButton;

    /**
     * Child fragment listing the variants of the current product; hidden in the Products view
     * state, and its visibility counts toward the drawer height.
     */
    private ProductVariantHorizontalListFragment variantsScroller;

    /**
     * Horizontal list of worn items; its adapter is replaced in resetCurrentlyWearingAdapter
     * according to the activity's view mode.
     */
    private TwoWayView currentlyWearingScroller;

    /**
     * Second save/like button, kept in step with mainSaveLikeButton in both label and enabled
     * state.
     */
    private TextView bottomSaveLikeButton;

    private TryItOnActivity tryItOnActivity;

    /**
     * Registered with Reachability in setReachabilityHandler and removed again in onDestroy.
     */
    private Handler reachabilityHandler;

    /**
     * Local drawer layout state, separate from the activity's ViewMode: Products hides the
     * variants scroller and ProductsAndVariants shows it.
     */
    public enum ViewState {
        Products,
        ProductsAndVariants
    };

    /**
     * Reset to Products on every adapter rebuild; set to ProductsAndVariants only when a non-null
     * current variant arrives.
     */
    private ViewState viewState = ViewState.Products;

    /**
     * These getters read the property tree on every call and cache nothing, so they see whatever
     * value any subscriber last set.
     */
    public CategoryModel getCurrentCategory() {
        return (CategoryModel) tryItOnActivity.getPropertyTree().get("/Activities/TryItOn/CurrentCategory");
    }

    private UserLook getCurrentLook() {
        // The current look is read from the same path whose change triggers onLookChanged.
        return (UserLook) tryItOnActivity.getPropertyTree().get("/Application/UserProfile/LooksManager/CurrentLookChanged");
    }

    public ProductVariantModel getCurrentVariant() {
        return (ProductVariantModel) tryItOnActivity.getPropertyTree().get("/Activities/TryItOn/CurrentVariant");
    }

    private TryItOnActivity.ViewMode getViewMode() {
        return (TryItOnActivity.ViewMode)tryItOnActivity.getPropertyTree().get("/Activities/TryItOn/ViewMode");
    }

    /**
     * Drives the visibility of both toolbars; relies on a current look being set in the tree.
     */
    private boolean hasVariants() {
        return getCurrentLook().hasVariants();
    }

    public boolean isOpened() {
        return slidingDrawer.isOpened();
    }

    /**
     * The picker result is handled 500 ms later on a Handler created here, so it uses the look and
     * view state as they are at that moment. data is only read when the result is RESULT_OK.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (requestCode) {
                    case PRODUCT_PICKER_REQUEST_CODE:
                        if (resultCode == Activity.RESULT_OK) {
                            final String variantId = data.getStringExtra("SelectedVariantId");
                            // An id that matches no variant gives null, and the whole result is
                            // then ignored.
                            ProductVariantModel variant = tryItOnActivity.getDataModelManager().getProductVariantById(variantId);
                            if (variant != null) {
                                // Adding the variant to the look and making it current shows the
                                // variants scroller through onCurrentVariantChanged; the drawer is
                                // then closed without animation.
                                getCurrentLook().addProductVariant(variant);
                                setCurrentVariant(variant);

                                setOpen(false, false);

                                // get returned data
                                ProductPickerActivity.ResultSource resultSource = (ProductPickerActivity.ResultSource)EnumUtils.deserialize(ProductPickerActivity.ResultSource.class).from(data);
                                // The toast appears only for scanned results, naming the product
                                // and variant upper-cased in the default locale.
                                if (resultSource == ProductPickerActivity.ResultSource.Scan) {
                                    CustomToast.show(getActivity(), getResources().getString(R.string.try_it_on_product_scanned_toast, variant.product.name.toUpperCase(Locale.getDefault()), variant.name.toUpperCase(Locale.getDefault())));
                                }
                            }
                        }
                        break;
                }
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            stateChangedListener = (BottomDrawerStateChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BottomDrawerStateChangedListener and BottomDrawerToolbarListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a TryItOnActivity; any other activity makes this cast throw.
        tryItOnActivity = (TryItOnActivity)getActivity();

        PropertyTree propertyTree = tryItOnActivity.getPropertyTree();
        // Each subscribed path comes back through onValueChanged. These subscriptions happen
        // before the view exists.
        propertyTree.subscribe("/Activities/TryItOn/ViewMode", this);
        propertyTree.subscribe("/Activities/TryItOn/CurrentCategory", this);
        propertyTree.subscribe("/Activities/TryItOn/CurrentVariant", this);
        propertyTree.subscribe("/Application/DataModel/Refreshed", this);
        propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookChanged", this);
        propertyTree.subscribe("/Application/UserProfile/FavoritesManager/FavoriteLooksChanged", this);
        // The handler made here lives until onDestroy removes it from Reachability.
        setReachabilityHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_drawer, container, false);
        return view;
    }

    private void onCurrentCategoryChanged() {
        Log.d(TAG, "onCurrentCategoryChanged");
        // The category scroll only applies to the products adapter, which is installed only in
        // Products mode.
        if (getViewMode() == TryItOnActivity.ViewMode.Products) {
            scrollToSelectedCategory();
        }
    }

    /**
     * Removes the variant from the look, makes its product's category current, then clears the
     * current variant. The category is set first so that the variant-cleared handler hides the
     * variants scroller and refreshes that category's cell in the list.
     */
    @Override
    public void onCurrentlyWearingItemDeleteClick(ProductVariantModel variant) {
        Log.d(TAG, "onCurrentlyWearingItemDeleteClick");
        Countly.sharedInstance().recordEvent("Product-Remove", ImmutableMap.of("ProductId", variant.identifier), 1);

        getCurrentLook().removeProductVariant(variant);
        setCurrentCategory(variant.product.category);
        setCurrentVariant(null);
    }

    @Override
    public void onCurrentlyWearingItemImageClick(CategoryModel category, ProductVariantModel variant) {
        Log.d(TAG, "onCurrentlyWearingItemImageClick");
        if (getViewMode() == TryItOnActivity.ViewMode.Products) {
            Countly.sharedInstance().recordEvent("Product-TouchCategory", ImmutableMap.of("CategoryId", category.identifier), 1);

            if (category == getCurrentCategory()) {
                startProductPickerActivity(category);
            } else {
                setCurrentCategory(category);
                setCurrentVariant(variant);
                if (variant == null) {
                    startProductPickerActivity(category);
                }
            }
        }
    }

    @Override
    public void onCurrentlyWearingItemInfoClick(ProductVariantModel variant) {
        Log.d(TAG, "onCurrentlyWearingItemInfoClick");
        Countly.sharedInstance().recordEvent("Product-Info", ImmutableMap.of("ProductId", variant.identifier), 1);

        tryItOnActivity.startProductDetailActivity(variant);
    }

    /**
     * Calls a public no-argument unSubscribe method by reflection, so any adapter type can be
     * detached. If the method is missing or the call throws, the stack trace is printed and
     * nothing else happens. A null adapter, as on the first rebuild, is skipped.
     */
    private void unSubscribeAdapter(Object adapter) {
        if (adapter != null) {
            try {
                Method unSubscribe = adapter.getClass().getMethod("unSubscribe");
                unSubscribe.invoke(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-null variant is passed to the variants scroller and shown; null hides the scroller.
     * Either way, the current category's cell is redrawn so its worn state updates.
     */
    private void onCurrentVariantChanged() {
        Log.d(TAG, "onCurrentVariantChanged");
        ProductVariantModel variant = getCurrentVariant();
        if (variant != null) {
            variantsScroller.setProductVariant(variant);
            setViewState(ViewState.ProductsAndVariants);
        } else {
            setViewState(ViewState.Products);
        }

        reloadCurrentlyWearingScroller(getCurrentCategory());
    }

    private void onDataModelRefreshed() {
        Log.d(TAG, "onDataModelRefreshed");
        // The current category is looked up again by identifier in the refreshed data model before
        // the currently-wearing adapter is rebuilt.
        CategoryModel currentCategory = getCurrentCategory();
        if (currentCategory != null) {
            currentCategory = tryItOnActivity.getDataModelManager().getCategoryById(currentCategory.identifier);
            setCurrentCategory(currentCategory);
        }
        resetCurrentlyWearingAdapter();
    }

    @Override
    public void onDestroyView() {
        // Unbind existing drawables from the ui
        ViewUtils.unbindDrawables(getView());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this subscriber from the application-level property tree and takes the
        // reachability handler out of Reachability's registry.
        LOrealParisAndroidApplication.getInstance().getPropertyTree().unSubscribe(this);
        Reachability.removeReachabilityHandler(reachabilityHandler);

        System.gc();
    }

    private void onFavoritesUpdated() {
        Log.d(TAG, "onFavoritesUpdated");
        updateFavoriteButtons();
    }

    /**
     * A pro look forces Looks mode and anything else forces Products mode. setViewMode is called
     * only when the mode differs. In both cases the variants scroller is reloaded and the list
     * adapter rebuilt afterwards.
     */
    private void onLookChanged() {
        Log.d(TAG, "onLookChanged");
        if (getCurrentLook().isProLook()) {
            if (getViewMode() != TryItOnActivity.ViewMode.Looks) {
                tryItOnActivity.setViewMode(TryItOnActivity.ViewMode.Looks);
            }
            updateFavoriteButtons();
        } else {
            if (getViewMode() != TryItOnActivity.ViewMode.Products) {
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
        if (path.equals("/Activities/TryItOn/ViewMode")) {
            onViewModeChanged();
        } else if (path.equals("/Activities/TryItOn/CurrentCategory")) {
            onCurrentCategoryChanged();
        } else if (path.equals("/Activities/TryItOn/CurrentVariant")) {
            onCurrentVariantChanged();
        } else if (path.equals("/Application/DataModel/Refreshed")) {
            onDataModelRefreshed();
        } else if (path.equals("/Application/UserProfile/LooksManager/CurrentLookChanged")) {
            onLookChanged();
        } else if (path.equals("/Application/UserProfile/FavoritesManager/FavoriteLooksChanged")) {
            onFavoritesUpdated();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        slidingDrawer = (IMSlidingDrawer)getView().findViewById(R.id.slidingDrawer);
        slidingDrawer.setOnDrawerOpenListener(drawerOpenedListener);
        slidingDrawer.setOnDrawerCloseListener(drawerClosedListener);

        handleLayout = (LinearLayout)getView().findViewById(R.id.bottomDrawerHandleLayout);
        bottomToolbarLayout = (LinearLayout)getView().findViewById(R.id.bottomDrawerBottomToolbarLayout);

        expandText = (TextView)getView().findViewById(R.id.expandText);

        mainBuyButton = (TextView)getView().findViewById(R.id.bottomDrawerMainBuyButton);
        mainSaveLikeButton = (TextView)getView().findViewById(R.id.bottomDrawerMainSaveButton);
        mainShareButton = (TextView)getView().findViewById(R.id.bottomDrawerMainShareButton);
        bottomSaveLikeButton = (TextView)getView().findViewById(R.id.bottomDrawerBottomSaveButton);

        // getChildFragmentManager exists on android.app.Fragment only from API 17 onward. From
        // that level the child manager is tried first and the outer fragment manager is the
        // fallback; older versions only use the outer manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            variantsScroller = (ProductVariantHorizontalListFragment) getChildFragmentManager().findFragmentById(R.id.bottomDrawerVariantsList);
            if (variantsScroller == null) {
                variantsScroller = (ProductVariantHorizontalListFragment) getFragmentManager().findFragmentById(R.id.bottomDrawerVariantsList);
            }
        } else {
            variantsScroller = (ProductVariantHorizontalListFragment) getFragmentManager().findFragmentById(R.id.bottomDrawerVariantsList);
        }
        // The same height resource is given for both sizes, along with the callback that handles a
        // tapped variant.
        variantsScroller.init(R.dimen.try_it_on_variants_list_height, R.dimen.try_it_on_variants_list_height, variantsScrollerVariantSelectedCallback);

        currentlyWearingScroller = (TwoWayView)getView().findViewById(R.id.bottomDrawerProductsList);
        ListLayoutManager layoutManager = new ListLayoutManager(getActivity(),
                TwoWayLayoutManager.Orientation.HORIZONTAL);
        currentlyWearingScroller.setLayoutManager(layoutManager);

        // Button labels and their enabled state need the views found above, so they are set here
        // rather than in onCreate.
        updateToolbarButtons();
    }

    /**
     * A mode change swaps the list adapter and relabels the save/like buttons, because Looks and
     * Products use different adapters and labels.
     */
    private void onViewModeChanged() {
        Log.d(TAG, "onViewModeChanged");
        resetCurrentlyWearingAdapter();
        updateToolbarButtons();
    }

    private void reloadCurrentlyWearingScroller(CategoryModel category) {
        // Acts only in Products mode with a category set. The cast relies on the products adapter
        // being installed in that mode. A category that is not in the list (index -1) is skipped,
        // and otherwise only that one cell is rebinding.
        if (getViewMode() == TryItOnActivity.ViewMode.Products && category != null) {
            CurrentlyWearingProductsModeAdapter adapter = (CurrentlyWearingProductsModeAdapter)currentlyWearingScroller.getAdapter();
            if (adapter != null && category != null) {
                int categoryPosition = adapter.getIndexOfItem(category);
                if (categoryPosition != -1)
                    adapter.notifyItemChanged(categoryPosition);
            }
        }
    }

    /**
     * Only pushes a current variant into the scroller; it never hides it. Hiding is done by
     * setViewState.
     */
    private void reloadVariantsScroller() {
        Log.d(TAG, "reloadVariantsScroller");
        if (getCurrentVariant() != null) {
            variantsScroller.setProductVariant(getCurrentVariant());
        }
    }

    /**
     * A new layout manager on every rebuild resets the scroll position. The old adapter is
     * unsubscribed before it is replaced.
     */
    private void resetCurrentlyWearingAdapter() {
        ListLayoutManager layoutManager = new ListLayoutManager(getActivity(),
                TwoWayLayoutManager.Orientation.HORIZONTAL);
        currentlyWearingScroller.setLayoutManager(layoutManager);
        unSubscribeAdapter(currentlyWearingScroller.getAdapter());
        // Rebuilding always starts from the Products view state, so the variants scroller is
        // hidden until a variant is chosen.
        setViewState(ViewState.Products);
        switch (getViewMode()) {
            case Looks:
                // With the category cleared first, reloadCurrentlyWearingScroller returns early
                // whenever it runs for the cleared variant, so the outgoing adapter is never asked
                // to redraw a cell.
                setCurrentCategory(null);
                currentlyWearingScroller.setAdapter(new CurrentlyWearingLooksModeAdapter(getActivity()));
                updateMainToolbarVisibility(slidingDrawer.isOpened());
                break;
            case Products:
                setCurrentCategory(null);
                setCurrentVariant(null);
                // Products mode always reopens the drawer with animation before the products
                // adapter is installed.
                setOpen(true, true);
                currentlyWearingScroller.setAdapter(new CurrentlyWearingProductsModeAdapter(getActivity(), this));
                updateFavoriteButtons();
                break;
        }
    }

    /**
     * Only the products adapter is scrolled. When the category's view is on screen, it is centred.
     * Example: a width of 1000 with a 200-wide item at x 700 gives 700 - (1000 - 200) / 2 = 300,
     * which brings the item to x 400 and its centre to 500.
     */
    public void scrollToSelectedCategory() {
        RecyclerView.Adapter<?> adapter = currentlyWearingScroller.getAdapter();
        if (adapter instanceof CurrentlyWearingProductsModeAdapter) {
            int position = ((CurrentlyWearingProductsModeAdapter) adapter).getIndexOfItem(getCurrentCategory());
            ListLayoutManager layoutManager = (ListLayoutManager) currentlyWearingScroller.getLayoutManager();
            View view = layoutManager.findViewByPosition(position);
            if (view != null) {
                // the view is already within the visible window
                int scrollTo = (int) (view.getX() - (currentlyWearingScroller.getWidth() - view.getWidth()) / 2);
                currentlyWearingScroller.smoothScrollBy(scrollTo, 0);
            } else {
                // the view is not in the visible window. Scroll as close to it as possible
                float childLeftPoint = position + 0.5f;
                if (childLeftPoint * currentlyWearingScroller.getHeight() > currentlyWearingScroller.getWidth() / 2.0f) {
                    // The offset that centres the item is clamped to between 0 and the total
                    // content width minus the visible width. Example: height 200, width 1000, 10
                    // items, position 6 gives a centre of 1300 > 500 and an offset of 400, within
                    // the limit of 1000. Content narrower than the view clamps the offset to 0.
                    int scrollTo = (currentlyWearingScroller.getWidth() - currentlyWearingScroller.getHeight()) / 2;
                    scrollTo = Math.max(0, Math.min(scrollTo, adapter.getItemCount() * currentlyWearingScroller.getHeight() - currentlyWearingScroller.getWidth()));
                    layoutManager.scrollToPositionWithOffset(position, scrollTo);
                }
            }
        }
    }

    /**
     * Both setters only write to the tree. The resulting UI updates reach this fragment, and any
     * other subscriber, through onValueChanged.
     */
    public void setCurrentCategory(CategoryModel category) {
        Log.d(TAG, "setCurrentCategory");
        tryItOnActivity.getPropertyTree().set("/Activities/TryItOn/CurrentCategory", category);
    }

    public void setCurrentVariant(ProductVariantModel variant) {
        Log.d(TAG, "setCurrentVariant");
        tryItOnActivity.getPropertyTree().set("/Activities/TryItOn/CurrentVariant", variant);
    }

    /**
     * Does nothing when the drawer is already in the requested state. The handle text and height
     * are updated before the drawer moves. Opening hides the main toolbar buttons because
     * updateMainToolbarVisibility(true) gives INVISIBLE. The close listener shows them again once
     * closing has finished.
     */
    public void setOpen(boolean open, boolean animated) {
        if (slidingDrawer.isOpened() != open) {
            updateWearingButtonText(open);
            updateDrawerHeight();
            if (open) {
                updateMainToolbarVisibility(open);
                if (animated) {
                    slidingDrawer.animateOpen();
                } else {
                    slidingDrawer.open();
                }
            } else {
                if (animated) {
                    slidingDrawer.animateClose();
                } else {
                    slidingDrawer.close();
                }
            }
        }
    }

    /**
     * After the drawer closes, the main buttons are shown if the look has variants, and then the
     * host is told.
     */
    private IMSlidingDrawer.OnDrawerCloseListener drawerClosedListener = new IMSlidingDrawer.OnDrawerCloseListener() {
        @Override
        public void onDrawerClosed() {
            updateMainToolbarVisibility(false);

            if (stateChangedListener != null) {
                stateChangedListener.onBottomDrawerStateChanged(false);
            }
        }
    };

    /**
     * Only tells the host; the main buttons were already hidden by setOpen.
     */
    private IMSlidingDrawer.OnDrawerOpenListener drawerOpenedListener = new IMSlidingDrawer.OnDrawerOpenListener() {

        @Override
        public void onDrawerOpened() {

            if (stateChangedListener != null) {
                stateChangedListener.onBottomDrawerStateChanged(true);
            }
        }
    };

    /**
     * A tapped variant is added to the look and made current, which shows it through
     * onCurrentVariantChanged. An analytics event and an attribution event are recorded for it.
     */
    private ProductVariantHorizontalListFragment.OnVariantSelectedCallback variantsScrollerVariantSelectedCallback = new ProductVariantHorizontalListFragment.OnVariantSelectedCallback() {
        @Override
        public void onVariantSelected(ProductVariantModel variant) {
            Countly.sharedInstance().recordEvent("Product-ChangeColor", ImmutableMap.of("ProductId", variant.identifier), 1);
            getCurrentLook().addProductVariant(variant);
            setCurrentVariant(variant);

            AppsFlyerLib.sendTrackingWithEvent(getActivity(), "product_tried", variant.identifier);
        }
    };

    protected void setReachabilityHandler() {

        // Reachability holds the handler, so the handler holds the fragment only weakly. Once the
        // fragment has been collected, messages are ignored.
        final WeakReference<BottomDrawerFragment> weakRef = new WeakReference<BottomDrawerFragment>(this);
        // A Handler built with no arguments is bound to the looper of the thread that creates it,
        // here the one that runs onCreate.
        reachabilityHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                BottomDrawerFragment ref = weakRef.get();
                // 543 is the reachability state change message
                if (ref != null && msg.what == 543) {
                    Reachability.State networkState = (Reachability.State) msg.obj;
                    // Only the Connected state triggers a refresh. Products mode also refreshes
                    // the variants list, but only while it is shown and a variant is current.
                    if (Reachability.State.Connected.equals(networkState)) {
                        switch (ref.getViewMode()) {
                            case Looks:
                                ref.currentlyWearingScroller.getAdapter().notifyDataSetChanged();
                                break;
                            case Products:
                                ref.currentlyWearingScroller.getAdapter().notifyDataSetChanged();
                                if (ref.viewState == ViewState.ProductsAndVariants && ref.getCurrentVariant() != null) {
                                    ref.variantsScroller.notifyDataSetChanged();
                                }
                                break;
                        }
                    }
                }
            }
        };
        Reachability.addReachabilityHandler(reachabilityHandler);
    }

    /**
     * The variants view has its visibility changed first, because updateDrawerHeight reads that
     * visibility when it sums the drawer's parts.
     */
    public void setViewState(ViewState newViewState) {
        Log.d(TAG, "setViewState");
        viewState = newViewState;

        if (viewState == ViewState.Products) {
            // hide the variants view
            variantsScroller.getView().setVisibility(View.GONE);
        } else {
            // show the variants view
            variantsScroller.getView().setVisibility(View.VISIBLE);
        }

        updateBottomToolbarVisibility();
        updateDrawerHeight();

        slidingDrawer.invalidate();
        slidingDrawer.requestLayout();
    }

    /**
     * Started from the fragment, so the result comes back to this fragment's onActivityResult
     * under PRODUCT_PICKER_REQUEST_CODE.
     */
    private void startProductPickerActivity(CategoryModel category) {
        Intent intent = new Intent(getActivity(), ProductPickerActivity.class);
        intent.putExtra("CategoryId", category.identifier);
        startActivityForResult(intent, PRODUCT_PICKER_REQUEST_CODE);
    }

    public void toggleDrawerOpen() {
        Log.d(TAG, "toggleDrawerOpen");
        setOpen(!slidingDrawer.isOpened(), true);
    }

    /**
     * The bottom toolbar takes no space (GONE) when the current look has no variants.
     */
    private void updateBottomToolbarVisibility() {
        if (hasVariants()) {
            bottomToolbarLayout.setVisibility(View.VISIBLE);
        } else {
            bottomToolbarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds up the fixed layout-param heights of the handle and the list, plus the toolbar and the
     * variants view when each is VISIBLE. Example: 50 + 200 + 60 + 120 = 430. Those heights must
     * be fixed pixel sizes; MATCH_PARENT (-1) or WRAP_CONTENT (-2) would throw the sum off.
     */
    private void updateDrawerHeight() {
        int slidingDrawerHeight = handleLayout.getLayoutParams().height + currentlyWearingScroller.getLayoutParams().height;

        if (bottomToolbarLayout.getVisibility() == View.VISIBLE) {
            slidingDrawerHeight = slidingDrawerHeight + bottomToolbarLayout.getLayoutParams().height;
        }

        if (variantsScroller.getView().getVisibility() == View.VISIBLE) {
            slidingDrawerHeight = slidingDrawerHeight + variantsScroller.getView().getLayoutParams().height;
        }

        slidingDrawer.getLayoutParams().height = slidingDrawerHeight;

        slidingDrawer.invalidate();
        slidingDrawer.requestLayout();
    }

    private void updateFavoriteButtons() {
        boolean enabled = true;
        // The buttons are disabled only in Looks mode once the current look's inner look is
        // already a favorite. Products mode always enables them.
        if (getViewMode() == TryItOnActivity.ViewMode.Looks) {
            if (tryItOnActivity.getFavoritesManager().isFavoriteLook(getCurrentLook().getInnerLook().identifier)) {
                enabled = false;
            }
        }

        mainSaveLikeButton.setEnabled(enabled);
        bottomSaveLikeButton.setEnabled(enabled);
    }

    private void updateMainToolbarVisibility(boolean open) {
        // INVISIBLE rather than GONE keeps the buttons' space. They show only when the look has
        // variants and the drawer is closed.
        int visibility = View.INVISIBLE;
        if (hasVariants() && !open) {
            visibility = View.VISIBLE;
        }
        mainBuyButton.setVisibility(visibility);
        mainSaveLikeButton.setVisibility(visibility);
        mainShareButton.setVisibility(visibility);
    }

    private void updateToolbarButtons() {
        int textId;
        // Both buttons share one label, "like" in Looks mode and "save" otherwise. The enabled
        // state also depends on the mode, so it is refreshed after the labels.
        if (getViewMode() == TryItOnActivity.ViewMode.Looks) {
            textId = R.string.like;
        } else {
            textId = R.string.save;
        }
        mainSaveLikeButton.setText(textId);
        bottomSaveLikeButton.setText(textId);
        updateFavoriteButtons();
    }

    private void updateWearingButtonText(boolean open) {
        // The handle shows "-" when the drawer is open and "+" when it is closed.
        if (open) {
            expandText.setText("-");
        } else {
            expandText.setText("+");
        }
    }

    /**
     * Implemented by the host activity; called with true after the drawer opens and false after it
     * closes.
     */
    public interface BottomDrawerStateChangedListener {
        public void onBottomDrawerStateChanged(boolean opened);
    }
}
