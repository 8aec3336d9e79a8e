/*
 * Hosts the live try-on screen, which works in two modes: in Products mode single product variants
 * are worn and edited through a bottom drawer, and in Looks mode whole looks are applied and
 * cycled by swiping. The current mode lives only in the shared property tree under
 * /Activities/TryItOn/ViewMode. Changes to that path, to the current look and to the shopping cart
 * arrive in onValueChanged, which refreshes the shortcut button, the look name and the cart badge.
 * Button handlers and swipes start other screens with request codes, and onActivityResult applies
 * their results after a short delay. The slide-down menu, bottom drawer, action bar and shortcut
 * button are switched together: opening the menu hides the other three, and closing it brings them
 * back.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.common.collect.ImmutableMap;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.broadcastreceivers.GcmIntentService;
import com.ellerix.makeupgeniusandroid.datamodels.CountryAppDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.DesignerModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.datamodels.ShoppingCartModel;
import com.ellerix.makeupgeniusandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartItem;
import com.ellerix.makeupgeniusandroid.userprofile.UserLook;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Acts as a PropertyTree.Subscriber for the paths registered in subscribeProperties and as a
 * listener for the bottom drawer's open state. It also registers itself with the application
 * object in both onCreate and onResume, so the application always points at the most recently
 * created or resumed instance.
 */
public class TryItOnActivity
        extends LiveActivity
        implements PropertyTree.Subscriber,
        BottomDrawerFragment.BottomDrawerStateChangedListener {
    private String TAG = "TryItOnActivity";

    /**
     * Request codes passed to startInternalActivityForResult; onActivityResult switches on them to
     * decide which extras to read from the returned intent and what to do with them.
     */
    private static final int       LOOKS_REQUEST_CODE          = 1;
    private static final int       SCAN_REQUEST_CODE           = 2;
    private static final int       PRODUCT_DETAIL_REQUEST_CODE = 3;
    private static final int       SPLASH_REQUEST_CODE         = 4;
    /**
     * Public, and handled in onActivityResult only by forwarding the whole result unchanged to the
     * bottom drawer.
     */
    public static final int        PRODUCT_PICKER_REQUEST_CODE = 5;

    /**
     * View references are looked up once in initView, and every handler below assumes initView has
     * run. Only onBottomDrawerStateChanged checks one of them (shortcutButton) for null.
     */
    private ImageButton                     menuButton;
    private Button                          shortcutButton;
    private LinearLayout                    menuButtonsLayout;
    private TextView                        lookNameTextView;
    private TextView                        designerNameTextView;
    /**
     * Fragment found by id in the layout; it holds the open or closed state, the current category
     * and the current variant that the handlers read, set and reset.
     */
    private BottomDrawerFragment            bottomDrawer;
    private View                            shoppingCartItemCountContainer;
    private TextView                        shoppingCartItemCount;

    public TryItOnActivity()
    {
    }

    /**
     * Sends the whole task to the background instead of finishing, so Back never destroys this
     * activity and it returns in the same state.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance is closed
        // via finishInternalActivity, and no theme, UI, subscription or deep-link handling is set
        // up for it.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
            finishInternalActivity();
        }
        else {
            // The theme is set before initializeUI inflates the layout, since a theme applied
            // after setContentView does not restyle views that already exist.
            super.setTheme(R.style.AppTheme_TitleBarOverlay);
            LOrealParisAndroidApplication.getInstance().setTryItOnActivity(this);
            // initializeUI runs before subscribeProperties, so initView applies the starting mode
            // by calling onViewModeChanged directly. setViewMode then writes Products after the
            // subscription is in place, so any notification that write raises comes back through
            // onValueChanged.
            initializeUI();
            subscribeProperties();
            setViewMode(ViewMode.Products);
            // Before the application is first initialized, the splash screen is started for a
            // result. Its SPLASH_REQUEST_CODE result can then open the looks or scan screen.
            if (!LOrealParisAndroidApplication.getInstance().isInitialized()) {
                // we haven't initialized yet (our first entrance)
                // Go to the splash activity to initialize properly
                startSplashActivity();
            }
            // Deep links are handled on every fresh creation, whether or not the splash was
            // started; onNewIntent does the same for intents delivered to an already running
            // instance.
            LOrealParisAndroidApplication.getInstance().getDeepLinkingHandler().handleDeepLinkingIntent(getIntent());
        }
    }

    /**
     * Registers for the six paths that onValueChanged dispatches on. onDestroy removes the
     * subscription, so the tree stops calling back into a destroyed activity.
     */
    protected void subscribeProperties()
    {
        PropertyTree propertyTree = getPropertyTree();
        propertyTree.subscribe("/Activities/TryItOn/ViewMode", this);
        propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookChanged", this);
        propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookVariantsChanged", this);
        propertyTree.subscribe("/Application/UserProfile/LooksManager/UserLookSaved", this);
        propertyTree.subscribe("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged", this);
        propertyTree.subscribe("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged", this);
    }

    /**
     * The splash result comes back under SPLASH_REQUEST_CODE and carries an InitialView that says
     * which screen to open next.
     */
    private void startSplashActivity()
    {
        Intent splashIntent = new Intent(this, SplashActivity.class);
        startInternalActivityForResult(splashIntent, SPLASH_REQUEST_CODE);
    }

    /**
     * The layout must be set before initView, because findViewById returns null until the content
     * view exists.
     */
    private void initializeUI()
    {
        setContentView(R.layout.activity_try_it_on);
        setDisplayImage(DisplayImage.FacePaintImage);
        initView();
    }

    /**
     * setIntent replaces the stored intent, so later getIntent calls see this one rather than the
     * intent the activity was created with.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        this.setIntent(intent);
        LOrealParisAndroidApplication.getInstance().getDeepLinkingHandler().handleDeepLinkingIntent(intent);
    }

    /**
     * Analytics are stopped on every pause and restarted in onResume, so the two calls stay paired
     * across the screen's visible lifetime.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        IMAnalytics.OnStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getPropertyTree().unSubscribe(this);
    }

    @Override
    protected void onResume()
    {
        // Checked before super.onResume so that the one-time camera skip is already in place when
        // the base class resumes.
        if (!LOrealParisAndroidApplication.getInstance().isInitialized())
        {
            // Not initialized yet: skip the camera startup this time
            skipCameraResumeOnce();
        }
        super.onResume();
        // The Facebook SDK is initialized lazily on resume and only once, guarded by its own
        // isInitialized check.
        if(!FacebookSdk.isInitialized())
        {
            FacebookSdk.sdkInitialize(this);
        }
        IMAnalytics.OnStart();
        // Sets a flag in the shared property tree each time the screen appears, then registers
        // this instance with the application object again.
        LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Activities/TryItOn/TryItOnViewControllerDidAppearKey", true);
        LOrealParisAndroidApplication.getInstance().setTryItOnActivity(this);
    }

    /**
     * First passes the result to the social network manager when one exists. This screen's own
     * request codes are then handled 500 ms later on the main thread through a Handler created
     * here. Each case reads data only under the result code it expects, except SPLASH_REQUEST_CODE
     * and PRODUCT_PICKER_REQUEST_CODE, which read or forward it regardless.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(getSocialNetworkManager() != null)
        {
            // social network activity result
            getSocialNetworkManager().onActivityResult(this, requestCode, resultCode, data);
        }

        // delay some time in case called from other activities.
        Handler handler = new Handler();
        // Captured so the Runnable reaches bottomDrawer through the same activity that received
        // the result.
        final TryItOnActivity activity = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (requestCode)
                {
                // The looks screen returns a look id. A matching look is applied, reported to
                // analytics and followed by a switch to Looks mode. The drawer is closed even when
                // the id matches no look.
                case LOOKS_REQUEST_CODE:
                    if (resultCode == RESULT_OK)
                    {
                        final String lookId = data.getStringExtra("SelectedLookId");
                        final LookModel look = getDataModelManager().getLookById(lookId);
                        if (look != null)
                        {
                            getLooksManager().applyLook(look);
                            IMAnalytics.TrackEvent(ImmutableMap.of("look_tried", look.identifier), LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
                            setViewMode(ViewMode.Looks);
                        }
                        activity.bottomDrawer.setOpen(false, false);
                    }
                    break;
                // Adds the scanned variant to the current look and points the drawer at its
                // category and variant. The drawer is then opened without animation so the added
                // product is in view, and a toast names the product and variant in upper case.
                case SCAN_REQUEST_CODE:
                    if (resultCode == RESULT_OK)
                    {
                        final String variantId = data.getStringExtra("ScannedVariant");
                        final ProductVariantModel variant = getDataModelManager().getProductVariantById(variantId);
                        if (variant != null)
                        {
                            getLooksManager().getCurrentLook().addProductVariant(variant);
                            activity.bottomDrawer.setCurrentCategory(variant.product.category);
                            activity.bottomDrawer.setCurrentVariant(variant);
                            CustomToast.show(activity, getResources().getString(R.string.try_it_on_product_scanned_toast, variant.product.name.toUpperCase(Locale.getDefault()), variant.name.toUpperCase(Locale.getDefault())));
                            IMAnalytics.TrackEvent(ImmutableMap.of("product_tried", variantId), LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
                        }
                        activity.bottomDrawer.setOpen(true, false);
                    }
                    break;
                // ProductDetailActivity signals a try with its own RESULT_CODE_TRY instead of
                // RESULT_OK; any other result code leaves the look and the drawer untouched.
                case PRODUCT_DETAIL_REQUEST_CODE:
                    if (resultCode == ProductDetailActivity.RESULT_CODE_TRY)
                    {
                        final String variantId = data.getStringExtra("SelectedVariant");
                        final ProductVariantModel variant = getDataModelManager().getProductVariantById(variantId);
                        if (variant != null)
                        {
                            getLooksManager().getCurrentLook().addProductVariant(variant);
                            activity.bottomDrawer.setCurrentCategory(variant.product.category);
                            activity.bottomDrawer.setCurrentVariant(variant);
                            IMAnalytics.TrackEvent(ImmutableMap.of("product_tried", variantId), LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
                        }
                        activity.bottomDrawer.setOpen(false, false);
                    }
                    break;

                // Reads the InitialView the splash reported. If a deep link is being handled, the
                // mode is reset to Products first. Looks and Scan open those screens, while
                // Products, Undefined and any other value stay here. An exception while reading
                // the result ends this case with no navigation.
                case SPLASH_REQUEST_CODE:
                    try {
                        InitialView initialView = EnumUtils.deserialize(InitialView.class).from(data);
                        // Reset the view mode while deep linking is being handled
                        if (LOrealParisAndroidApplication.getInstance().getDeepLinkingHandler().getIsHandlingDepLinking())
                        {
                            setViewMode(ViewMode.Products);
                        }
                        switch (initialView) {
                            case Looks:
                                startLooksActivity();
                                break;

                            case Scan:
                                startScanActivity();
                                break;

                            case Products:
                            default:
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    break;
                // The picker result is passed through as is; the drawer does its own
                // interpretation of the result and result codes.
                case PRODUCT_PICKER_REQUEST_CODE:
                    bottomDrawer.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        }, 500);
    }

    /**
     * The shortcut button is hidden while the drawer is open, which is the same rule
     * hideMenuButtons applies. Closing the drawer in Products mode while the current look has no
     * variants shows a hint toast.
     */
    @Override
    public void onBottomDrawerStateChanged(boolean opened)
    {
        if(shortcutButton != null) {
            shortcutButton.setVisibility(opened ? View.INVISIBLE : View.VISIBLE);
        }

        // Prompt the user to hit the Wearing button to select products
        if (getViewMode() == ViewMode.Products && !opened && !getLooksManager().getCurrentLook().hasVariants())
        {
            CustomToast.show(this, R.string.try_it_on_tap_to_create_new_look_message);
        }
    }

    /**
     * Returns early when the country's cart type shows an unsupported-cart alert. Otherwise each
     * variant of the current look is passed to addToCart with false as its second argument, and
     * only ids for which the call returns true go into the analytics event. Example: a look with
     * three variants where the second call returns false reports two ids.
     */
    public void onBuyButtonClick(View v)
    {
        Log.d(TAG, "onBuyButtonClick");
        ShoppingCartModel.ShoppingCartType cartType = this.getDataModelManager().getCountryAppData().shoppingCart.cartType;
        if(cartType.showAlertIfShoppingCartUnsupported(this))
        {
            return;
        }

        UserLook currentLook = getLooksManager().getCurrentLook();
        if(currentLook != null)
        {
            ArrayList<String> variantIds = new ArrayList<String>();

            for (ProductVariantModel productVariant : currentLook.getProductVariants()) {
                if (getShoppingCartManager().addToCart(productVariant.identifier, false)) {
                    variantIds.add(productVariant.identifier);
                }
            }
            // In Looks mode the event also carries the inner look's identifier; Products mode
            // reports only the variant ids.
            if (getViewMode() == ViewMode.Looks)
            {
                IMAnalytics.TrackEvent("Product-TouchBuy", ImmutableMap.of(
                        "Type", "Look",
                        "LookId", getLooksManager().getCurrentLook().getInnerLook().identifier,
                        "ProductIds", new JSONArray(variantIds))
                );
            }
            else
            {
                IMAnalytics.TrackEvent("Product-TouchBuy", ImmutableMap.of(
                        "Type", "Product",
                        "ProductIds", new JSONArray(variantIds))
                );
            }
            // The confirmation cannot be dismissed with Back or an outside tap. The positive
            // button opens the cart screen, and the negative one only closes the dialog because
            // its listener is null.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.confirm_check_out_text)
                    .setIcon(R.drawable.ic_launcher)

                            // Setup our command button
                    .setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startShoppingCartActivity();
                }
            }).setNegativeButton(getString(R.string.continue_shopping_text), null).create().show();
        }
    }

    /**
     * In Looks mode the inner look is liked through the social network manager, and the callback
     * stores it as a favourite and shows a toast. In Products mode the save-look screen opens
     * instead. In Looks mode with no inner look, nothing happens.
     */
    public void onSaveLikeButtonClick(View v)
    {
        Log.d(TAG, "onSaveLikeButtonClick");
        ViewMode viewMode = getViewMode();
        if (viewMode == ViewMode.Looks)
        {
            LookModel look = getLooksManager().getCurrentLook().getInnerLook();
            if (look != null) {
                IMAnalytics.TrackEvent("Product-TouchLike", ImmutableMap.of("LookId", getLooksManager().getCurrentLook().getInnerLook().identifier));
                // The callback reads the current look again when it runs, so it acts on whatever
                // look is current at that moment, not necessarily the one that was liked.
                getSocialNetworkManager().likeLook(this, look, new AbstractSocialNetworkManager.CompleteCallback() {
                    @Override
                    public void onAuthorizationChanged(boolean succeeded) {
                        getFavoritesManager().addFavoriteLook(getLooksManager().getCurrentLook().getInnerLook().identifier);
                        CustomToast.show(TryItOnActivity.this, getString(R.string.favorited_look_message));
                    }
                });
            }
        }
        else
        {
            IMAnalytics.TrackEvent("Product-TouchSave");
            startInternalActivity(new Intent(this, SaveLookActivity.class));
        }
    }

    public void onShareButtonClick(View v)
    {
        Log.d(TAG, "onShareButtonClick");
        IMAnalytics.TrackEvent("TIO-TouchShare");
        // Sharing goes through the capture screen, which is started without a result, so nothing
        // comes back to onActivityResult.
        startCaptureActivity();
    }

    public void onWearingButtonClick(View v)
    {
        Log.d(TAG, "onWearingButtonClick");
        // The drawer flips between open and closed, and onBottomDrawerStateChanged then updates
        // the shortcut button.
        bottomDrawer.toggleDrawerOpen();
    }

    /**
     * In Looks mode the product detail opens for the whole look. In Products mode it opens with
     * the ids from elleRixId() and preselects the drawer's current variant, passing an empty
     * string when the drawer has none. When that id list is null or empty, only the analytics
     * event is sent.
     */
    public void onInfoButtonClick(View v)
    {
        Log.d(TAG, "onInfoButtonClick");
        if(getViewMode() == ViewMode.Looks) {
            IMAnalytics.TrackEvent("Product-TouchInfoLook", ImmutableMap.of(
                    "LookId", getLooksManager().getCurrentLook().getInnerLook().identifier,
                    "ProductIds", new JSONArray(getLooksManager().getCurrentLook().lorealVariantIds()))
            );
            startProductDetailActivity();
        }
        else
        {
            List<String> variants = getLooksManager().getCurrentLook().elleRixId();
            IMAnalytics.TrackEvent("Product-TouchInfoProduct", ImmutableMap.of(
                    "ProductIds", new JSONArray(variants))
            );
            if(variants != null  &&  variants.size() > 0)
            {
                String[] variantIdArray = variants.toArray(new String[variants.size()]);
                ProductVariantModel selectedVariant = bottomDrawer.getCurrentVariant();
                startProductDetailActivity(variantIdArray, selectedVariant != null ? selectedVariant.identifier : "");
            }
        }
    }

    /**
     * Both modes ask for confirmation and replace the current look with a new empty one only on
     * yes. Products mode also clears the drawer's category and variant. Looks mode also switches
     * to Products, and that change reaches onViewModeChanged through onValueChanged.
     */
    public void onClearButtonClick(View v)
    {
        Log.d(TAG, "onClearButtonClick");
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.alert_warning_title));
        if(getViewMode() == ViewMode.Products)
        {
            alertBuilder.setMessage(getString(R.string.try_it_on_products_mode_clear_message))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The event is sent before newEmptyLook, so it still reports the variants
                        // that are about to be cleared.
                        IMAnalytics.TrackEvent("Product-TouchClear", ImmutableMap.of(
                                "ProductIds", new JSONArray(getLooksManager().getCurrentLook().lorealVariantIds()))
                        );
                        getLooksManager().newEmptyLook();
                        bottomDrawer.setCurrentCategory(null);
                        bottomDrawer.setCurrentVariant(null);
                    }
                })
                .setNegativeButton(getString(R.string.no), null);
        }
        else
        {
            alertBuilder.setMessage(getString(R.string.try_it_on_looks_mode_clear_message))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reported before the look is replaced, so the id is the one being
                        // cleared; getInnerLook is expected to be non-null in Looks mode here.
                        IMAnalytics.TrackEvent("Looks-TouchClear", ImmutableMap.of(
                                "LookId", getLooksManager().getCurrentLook().getInnerLook().identifier)
                        );
                        getLooksManager().newEmptyLook();
                        setViewMode(ViewMode.Products);
                    }
                })
                .setNegativeButton(getString(R.string.no), null);
        }

        alertBuilder.show();
    }

    /**
     * Dispatches on the exact path string and ignores any other path. The view-mode and saved-look
     * branches cast newVal to ViewMode and UserLook, so values written to those paths must have
     * those types.
     */
    @Override
    public void onValueChanged(String path, Object newVal)
    {
        if(path.equals("/Activities/TryItOn/ViewMode"))
        {
            ViewMode newViewMode = (ViewMode)newVal;
            onViewModeChanged(newViewMode);
        }
        else if(path.equals("/Application/UserProfile/LooksManager/CurrentLookChanged")
                || path.equals("/Application/UserProfile/LooksManager/CurrentLookVariantsChanged"))
        {
            onLookUpdated();
        }
        else if(path.equals("/Application/UserProfile/LooksManager/UserLookSaved")) {
            UserLook newLook = (UserLook) newVal;
            onUserLookSaved(newLook);
        }
        // update the shopping cart
        else if(path.equals("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged")
            ||  path.equals("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged")) {
            updateShoppingCartCount();
        }
    }

    /**
     * Toggles the menu based on its current translation, which is read through isMenuVisible.
     */
    public void onMenuButtonClick(View v)
    {
        if(isMenuVisible())
        {
            hideMenuButtons();
        }
        else
        {
            showMenuButtons();
        }
    }

    public void onProductsButtonClick(View v)
    {
        // Only onShortcutButtonClick passes true; the flag changes nothing but the analytics value
        // "1" or "0".
        doShowProducts(false /* fromShortcut? */);
    }

    public void onLooksButtonClick(View v)
    {
        doShowLooks(false /* fromShortcut? */);
    }

    public void onScanButtonClick(View v)
    {
        IMAnalytics.TrackEvent("TIO-TouchScan");
        doShowScan();
    }

    public void onLessonsButtonClick(View v)
    {
        IMAnalytics.TrackEvent("TIO-TouchLessons");
        doShowLessons();
    }

    public void onProfileButtonClick(View v)
    {
        IMAnalytics.TrackEvent("TIO-TouchProfile");
        doShowProfile();
    }

    public void onCalibrateButtonClick(View v)
    {
        IMAnalytics.TrackEvent("TIO-TouchCalibrate");
        startCalibrationActivity();
    }

    /**
     * Repeats the action of the current mode: Products opens the drawer and Looks opens the looks
     * list, with both reported as coming from the shortcut.
     */
    public void onShortcutButtonClick(View v)
    {
        switch (getViewMode()) {
            case Products:
                doShowProducts(true /* fromShortcut? */);
                break;

            case Looks:
                doShowLooks(true /* fromShortcut? */);
                break;
        }
    }

    /**
     * A dialog is shown only when toggleCamera returns true. Its positive button starts
     * calibration, and both buttons report the choice as Recalibrate "1" or "0".
     */
    public void onToggleCameraButtonClick(View v)
    {
        if(getCameraManager().toggleCamera())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.main_toggle_camera_fit_mask_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IMAnalytics.TrackEvent("TIO-TouchToggleCamera", ImmutableMap.of(
                            "Recalibrate", "1"
                    ));
                    startCalibrationActivity();
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IMAnalytics.TrackEvent("TIO-TouchToggleCamera", ImmutableMap.of(
                            "Recalibrate", "0"
                    ));
                }
            });

            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.main_camera_toggle_message)
                    .setIcon(R.drawable.ic_launcher);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void onCartButtonClick(View v)
    {
        IMAnalytics.TrackEvent("TIO-TouchCart");
        // The same unsupported-cart check as onBuyButtonClick runs before the cart screen opens.
        ShoppingCartModel.ShoppingCartType cartType = this.getDataModelManager().getCountryAppData().shoppingCart.cartType;
        if(cartType.showAlertIfShoppingCartUnsupported(this))
        {
            return;
        }
        startShoppingCartActivity();
    }

    public void onLookNameClick(View v)
    {
        // Tapping the look name behaves exactly like the info button.
        onInfoButtonClick(v);
    }

    private void onLookUpdated() {
        updateLookName();
    }

    /**
     * The event reads the variant ids of the current look from the looks manager, not from the
     * look passed in.
     */
    private void onUserLookSaved(UserLook look)
    {
        IMAnalytics.TrackEvent("Product-LookSaved", ImmutableMap.of(
                "ProductIds", new JSONArray(getLooksManager().getCurrentLook().lorealVariantIds()))
        );
        updateLookName();
    }

    /**
     * Hides the menu, sets the shortcut button's image and label for the new mode, and refreshes
     * the look name. Entering Products mode with a pro look as the current look replaces it with a
     * copy before any edits are made.
     */
    private void onViewModeChanged(ViewMode newViewMode)
    {
        hideMenuButtons();

        // Both ids start at zero and are filled by one of the two cases, which between them cover
        // every ViewMode value.
        int imageId = 0;
        int textId = 0;
        switch(newViewMode)
        {
        case Products:
        {
            imageId = R.drawable.try_it_on_products_shortcut_button;
            textId = R.string.products;
            // If the user starts adding things to a products look, it's no longer a recommended look, so create a copy
            if (getLooksManager().getCurrentLook().isProLook())
            {
                getLooksManager().createNewLookFromCurrentLook();
            }
            break;
        }
        case Looks:
            imageId = R.drawable.try_it_on_looks_shortcut_button;
            textId = R.string.looks;
            break;
        }
        shortcutButton.setBackgroundResource(imageId);
        shortcutButton.setText(textId);
        updateLookName();
    }

    /**
     * Closes the drawer with animation, except while the menu is open.
     */
    protected void onSwipeBottom() {
        Log.d(TAG, "onSwipeBottom");

        if(!isMenuVisible()) {
            bottomDrawer.setOpen(false /* open */, true /* anim */);
        }
    }

    /**
     * Left swipes move to the next look and right swipes to the previous one. Both work only in
     * Looks mode with the drawer and menu closed, so swipes aimed at those panels do not change
     * the look.
     */
    protected void onSwipeLeft() {
        Log.d(TAG, "onSwipeLeft");

        if(!bottomDrawer.isOpened()  &&  !isMenuVisible()  &&  getViewMode() == ViewMode.Looks)
        {
            selectNextLookWithOffset(1);
        }
    }

    protected void onSwipeRight() {
        Log.d(TAG, "onSwipeRight");

        if(!bottomDrawer.isOpened()  &&  !isMenuVisible()  &&  getViewMode() == ViewMode.Looks)
        {
            selectNextLookWithOffset(-1);
        }
    }

    /**
     * Closes the menu first, because showMenuButtons hides the drawer's view, and then opens the
     * drawer with animation.
     */
    protected void onSwipeTop() {
        Log.d(TAG, "onSwipeTop");

        hideMenuButtons();

        bottomDrawer.setOpen(true /* open */, true /* anim */);
    }

    /**
     * The property tree is the only store of the mode; subscribers, this activity included, react
     * to the write.
     */
    public void setViewMode(ViewMode viewMode)
    {
        getPropertyTree().set("/Activities/TryItOn/ViewMode", viewMode);
    }
    /**
     * Returns null until a mode has been written; initView treats that as Products.
     */
    public ViewMode getViewMode()      { return (ViewMode)getPropertyTree().get("/Activities/TryItOn/ViewMode"); }

    private void initView()
    {
        setupActionBar();

        TextView        runtimeEnvironmentTextView = (TextView)findViewById(R.id.runtimeEnvironmentTextView);
        // Outside Production the runtime environment's name is shown on screen; in Production the
        // label is removed from the layout with GONE.
        if(LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT
                == LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
            runtimeEnvironmentTextView.setVisibility(View.GONE);
        }
        else {
            runtimeEnvironmentTextView.setText(LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT.name());
        }

        menuButton = (ImageButton)findViewById(R.id.tryItOnMenuButton);
        shortcutButton = (Button)findViewById(R.id.tryItOnShortcutButton);
        menuButtonsLayout = (LinearLayout)findViewById(R.id.tryItOnMenuButtonsLayout);
        lookNameTextView = (TextView)findViewById(R.id.tryItOnLookName);
        designerNameTextView = (TextView)findViewById(R.id.tryItOnDesignerName);
        bottomDrawer = (BottomDrawerFragment) getFragmentManager().findFragmentById(R.id.bottomDrawer);
        // performanceStatistics is not declared in this class and is inherited. Outside
        // Development it is hidden and then set to null, so any other code that reads it must cope
        // with null.
        performanceStatistics = (PerformanceStatisticsFragment)getFragmentManager().findFragmentById(R.id.performanceStatistics);
        shoppingCartItemCountContainer = findViewById(R.id.tryItOnCartItemCountContainer);
        shoppingCartItemCount = (TextView)findViewById(R.id.tryItOnCartItemCount);

        if(LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT
                != LOrealParisAndroidConstants.RuntimeEnvironment.Development) {
            // Hide the performance statistics
            performanceStatistics.getView().setVisibility(View.GONE);
            performanceStatistics = null;
        }

        // With a single camera the toggle button is made INVISIBLE, which keeps its space in the
        // layout.
        if(getCameraManager().getNumberOfCameras() == 1)
        {
            findViewById(R.id.toggleCameraButton).setVisibility(View.INVISIBLE);
        }

        // set the initial values
        ViewMode viewMode = getViewMode();
        if(viewMode == null) {
            viewMode = ViewMode.Products;
        }
        // Called directly because this runs before subscribeProperties, so no tree notification
        // could reach the activity yet. A null mode defaults to Products.
        onViewModeChanged(viewMode);
        hideMenuButtons();
        updateShoppingCartCount();

        // Swipes are taken from the inherited liveImageView; the tap counter is attached to the
        // transparent overlay.
        initSwipeListener();
        initEasterEggListener();
    }

    // Easter egg: 10 taps on the transparent overlay, each within 2 seconds of the last,
    // display the app info activity
    private void initEasterEggListener()
    {
        // Active only outside Production. Timestamps are whole seconds (milliseconds divided by
        // 1000), so the window compares truncated values: taps at 100.9 s and 101.1 s become 100
        // and 101, differ by 1 and count. Taps at 100.1 s and 102.0 s differ by 2 and restart the
        // count at 1.
        if(LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production)
        {
            View overlay = findViewById(R.id.transparentOverlay);
            overlay.setOnTouchListener(new View.OnTouchListener() {
                // The counter and last-tap time belong to this listener instance and are reset to
                // zero after the tenth tap opens the info screen.
                int numberOfClicks = 0;
                long timeOfLastClick = 0;

                private void resetTimer() {
                    Date now = new Date();
                    timeOfLastClick = now.getTime() / 1000;
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        if (numberOfClicks == 0) {
                            numberOfClicks = 1;
                            resetTimer();
                        } else {
                            Date now = new Date();
                            Long longTime = now.getTime() / 1000;

                            // touched within 2 seconds of last click?  Add it to the counter
                            if (longTime - timeOfLastClick < 2) {
                                numberOfClicks++;
                                timeOfLastClick = longTime;
                            }
                            //otherwise reset the counter
                            else {
                                numberOfClicks = 1;
                                resetTimer();
                            }
                        }
                        if (numberOfClicks >= 10) {
                            // Display the app info activity
                            startInternalActivity(new Intent(TryItOnActivity.this, AppInfoActivity.class));
                            numberOfClicks = 0;
                            resetTimer();
                        }
                    }
                    // Returning false leaves the touch unconsumed, so the overlay counts taps
                    // without stopping other views from handling them.
                    return false;
                }

            });
        }
    }

    private void initSwipeListener()
    {
        // Each swipe direction is forwarded to the matching protected method of the activity,
        // where the drawer, menu and mode checks live.
        liveImageView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeTop() {
                TryItOnActivity.this.onSwipeTop();
            }

            @Override
            public void onSwipeRight() {
                TryItOnActivity.this.onSwipeRight();
            }

            @Override
            public void onSwipeLeft() {
                TryItOnActivity.this.onSwipeLeft();
            }

            @Override
            public void onSwipeBottom() {
                TryItOnActivity.this.onSwipeBottom();
            }

        });

    }

    private void setupActionBar() {
        // A custom layout replaces the home icon and title; it is inflated with a null parent and
        // then handed to the action bar.
        ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_try_it_on_action_bar, null);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
    }

    /**
     * The look name is upper-cased in the default locale, or replaced by a fixed empty-look string
     * when the look has no name. In Looks mode the designer line shows the inner look's designer,
     * falling back to the company name when there is no inner look, designer or name. The
     * formatted line is then upper-cased as a whole. In Products mode the designer line is
     * INVISIBLE, which keeps its space.
     */
    private void updateLookName()
    {
        ViewMode viewMode = getViewMode();
        UserLook currentLook = getLooksManager().getCurrentLook();
        String lookName;
        if(viewMode == ViewMode.Looks)
        {
            String designerName;
            if(currentLook.getName() != null) {
                lookName = currentLook.getName().toUpperCase(java.util.Locale.getDefault());
            } else {
                lookName = getResources().getString(R.string.try_it_on_empty_look_name);
            }


            if(currentLook.getInnerLook() != null)
            {
                DesignerModel designer = currentLook.getInnerLook().designer;
                if(designer != null  &&  designer.name != null)
                {
                    designerName = designer.name.toUpperCase(java.util.Locale.getDefault());
                }
                else
                {
                    // Fall back to the company name
                    designerName = getResources().getString(R.string.company_name);
                }
            }
            else
            {
                // Fall back to the company name
                designerName = getResources().getString(R.string.company_name);
            }

            String designerFullText = getResources().getString(R.string.try_it_on_designer_name, designerName);
            designerFullText = designerFullText.toUpperCase(Locale.getDefault());
            designerNameTextView.setText(designerFullText);
            designerNameTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            if(currentLook.getName() != null) {
                lookName = currentLook.getName().toUpperCase(java.util.Locale.getDefault());
            } else {
                lookName = getResources().getString(R.string.try_it_on_empty_look_name);
            }
            designerNameTextView.setVisibility(View.INVISIBLE);
        }

        lookNameTextView.setText(lookName);
    }

    /**
     * Does nothing when the data model has no looks. Otherwise it applies the look at the current
     * index plus the offset, wrapping at both ends.
     */
    private void selectNextLookWithOffset(int offset)
    {
        // Load the looks
        List<LookModel> looks = getDataModelManager().getLooks();

        if(! looks.isEmpty())
        {
            LookModel currentLook = getLooksManager().getCurrentLook().getInnerLook();
            // indexOf returns -1 when the current inner look is not in the list, and Math.min only
            // caps the index at the list size.
            int currentIndex = looks.indexOf(currentLook);
            currentIndex = Math.min(currentIndex, looks.size());

            // wrap around in both directions
            int selectedIndex = (looks.size() + currentIndex + offset) % looks.size();
            LookModel look = looks.get(selectedIndex);
            getLooksManager().applyLook(look);
        }
    }

    /**
     * Calibration is started without a result and hides the menu first, like the other start
     * methods; it is also reachable from the toggle-camera dialog.
     */
    public void startCalibrationActivity()
    {
        hideMenuButtons();
        Intent intent = new Intent(TryItOnActivity.this, CalibrationActivity.class);
        startInternalActivity(intent);
    }

    /**
     * The looks and scan screens are started for results, which onActivityResult handles after its
     * 500 ms delay.
     */
    public void startLooksActivity()
    {
        hideMenuButtons();
        Intent intent = new Intent(TryItOnActivity.this, LooksActivity.class);
        startInternalActivityForResult(intent, LOOKS_REQUEST_CODE);
    }

    public void startScanActivity()
    {
        hideMenuButtons();
        Intent intent = new Intent(TryItOnActivity.this, ScanActivity.class);
        startInternalActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    private void startLessonsActivity()
    {
        hideMenuButtons();

        Intent intent = new Intent(this, LessonsActivity.class);
        startInternalActivity(intent);
    }

    private void startProfileActivity()
    {
        hideMenuButtons();

        Intent intent = new Intent(TryItOnActivity.this, MyProfileActivity.class);
        startInternalActivity(intent);
    }

    /**
     * Opens the detail screen in Product mode with the given variant ids and the id to preselect.
     * A try there comes back as RESULT_CODE_TRY under PRODUCT_DETAIL_REQUEST_CODE.
     */
    public void startProductDetailActivity(String[] variants, String selectedVariant)
    {
        Intent intent = new Intent(TryItOnActivity.this, ProductDetailActivity.class);
        EnumUtils.serialize(ProductDetailActivity.ViewMode.Product).to(intent);
        intent.putExtra("Variants", variants);
        intent.putExtra("SelectedVariant", selectedVariant);
        startInternalActivityForResult(intent, PRODUCT_DETAIL_REQUEST_CODE);
    }

    /**
     * Single-variant form: the list and the preselected id are the same one identifier.
     */
    public void startProductDetailActivity(ProductVariantModel variant)
    {
        Intent intent = new Intent(TryItOnActivity.this, ProductDetailActivity.class);
        EnumUtils.serialize(ProductDetailActivity.ViewMode.Product).to(intent);
        intent.putExtra("Variants", new String[]{variant.identifier});
        intent.putExtra("SelectedVariant", variant.identifier);
        startInternalActivityForResult(intent, PRODUCT_DETAIL_REQUEST_CODE);
    }

    /**
     * Look mode passes no variant extras, leaving the detail screen to work from the current look.
     */
    public void startProductDetailActivity()
    {
        Intent intent = new Intent(TryItOnActivity.this, ProductDetailActivity.class);
        EnumUtils.serialize(ProductDetailActivity.ViewMode.Look).to(intent);
        startInternalActivityForResult(intent, PRODUCT_DETAIL_REQUEST_CODE);
    }

    private void startCaptureActivity()
    {
        hideMenuButtons();

        Intent intent = new Intent(this, CaptureActivity.class);
        startInternalActivity(intent);
    }

    /**
     * Logs and stops when the country data or its cart is missing. Otherwise one initial_checkout
     * event per cart item goes to the AppsFlyer engine before the screen for the cart type opens.
     * ERetail and ECommerce use plain startActivity, DirectLink uses startInternalActivity, the
     * unknown type only logs, and types without a case open nothing.
     */
    private void startShoppingCartActivity()
    {
        CountryAppDataModel appData = LOrealParisAndroidApplication.getInstance().getDataModelManager().getCountryAppData();
        if(appData == null)
        {
            Log.e(TAG, "onCartButtonClick appData is null");
        }
        else
        {
            ShoppingCartModel shoppingCart = appData.shoppingCart;
            if(shoppingCart != null)
            {
                // AppsFlyer in-app-events: start checkout (initial_checkout)
                List<ShoppingCartItem> shoppingCartItems = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager().getShoppingCart();
                for( ShoppingCartItem shoppingCartItem: shoppingCartItems )
                {
                    String variantId = shoppingCartItem.getProductVariantId();
                    IMAnalytics.TrackEvent(ImmutableMap.of("initial_checkout", variantId), LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
                }

                switch(shoppingCart.cartType)
                {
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
                }
            }
            else
            {
                Log.e(TAG, "onCartButtonClick shoppingCart is null");
            }
        }
    }

    /**
     * Visibility is read from the layout's translation, and exactly 0 means fully shown. While an
     * animation is running the value lies between the two ends, so it reads as hidden.
     */
    private boolean isMenuVisible() { return menuButtonsLayout.getTranslationY() == 0.f; }

    /**
     * Opening the menu hides the drawer's view, the action bar and the shortcut button, so only
     * the menu reacts to taps.
     */
    private void showMenuButtons()
    {
        // make the menu buttons appear
        animateMenuButtonsLayout(true /* show? */);
        menuButton.setImageResource(R.drawable.try_it_on_menu_close_button);
        // Hide the bottom drawer
        bottomDrawer.getView().setVisibility(View.INVISIBLE);
        // Hide the actionbar
        getActionBar().hide();
        // Hide the shortcut button
        shortcutButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Restores the drawer view and the action bar. The shortcut button follows the drawer's open
     * state, as in onBottomDrawerStateChanged.
     */
    private void hideMenuButtons()
    {
        // make the menu buttons disappear
        animateMenuButtonsLayout(false /* show? */);
        menuButton.setImageResource(R.drawable.try_it_on_menu_button);
        // Show the bottom drawer
        bottomDrawer.getView().setVisibility(View.VISIBLE);
        // Show the actionbar
        getActionBar().show();
        // Show the shortcut button
        shortcutButton.setVisibility(bottomDrawer.isOpened() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Animates only when the requested state differs from what isMenuVisible reports, starting
     * from the current translation. The hidden position is the menu button height times the child
     * count above the top; for example, five children at 60 px each give -300 px.
     */
    private void animateMenuButtonsLayout(boolean show)
    {
        float targetTranslationY;
        if(show == !isMenuVisible())
        {
            // Translate the layout down
            float menuButtonHeight = getResources().getDimension(R.dimen.try_it_on_menu_button_height);

            if(show) {
                // Slide all the buttons into view
                targetTranslationY = 0;
            } else {
                // Slide all the buttons out of view
                targetTranslationY = -(menuButtonHeight * menuButtonsLayout.getChildCount());
            }
            ObjectAnimator animator = ObjectAnimator.ofFloat(menuButtonsLayout, "translationY", menuButtonsLayout.getTranslationY(), targetTranslationY);
            animator.start();
        }
    }
    /**
     * Writes the mode only when it differs, then opens the drawer with animation in either case.
     */
    private void doShowProducts(boolean fromShortcut)
    {
        IMAnalytics.TrackEvent("TIO-TouchProducts", ImmutableMap.of(
                "Shortcut", fromShortcut ? "1" : "0"
        ));
        hideMenuButtons();
        ViewMode viewMode = getViewMode();
        if(viewMode != ViewMode.Products) {
            setViewMode(ViewMode.Products);
        }
        bottomDrawer.setOpen(true /* open */, true /* anim */);
    }

    private void doShowLooks(boolean fromShortcut)
    {
        // The Looks path only reports the event and opens the looks list; the mode changes later,
        // when a look is chosen and returned in onActivityResult.
        IMAnalytics.TrackEvent("TIO-TouchLooks", ImmutableMap.of(
                "Shortcut", fromShortcut ? "1" : "0"
        ));
        startLooksActivity();
    }

    private void doShowScan()
    {
        hideMenuButtons();
        startScanActivity();
    }

    private void doShowLessons()
    {
        hideMenuButtons();
        startLessonsActivity();
    }

    private void doShowProfile()
    {
        hideMenuButtons();
        startProfileActivity();
    }

    /**
     * Stored in the property tree at /Activities/TryItOn/ViewMode; onViewModeChanged and
     * onShortcutButtonClick each handle both values.
     */
    public enum ViewMode
    {
        Products,
        Looks,
    }

    /**
     * The badge shows the total item count, or is removed with GONE when the count is 0. Cart
     * types None and Unkown force the count to 0. If the country data or its cart is missing, the
     * badge is left as it was.
     */
    private void updateShoppingCartCount()
    {
        CountryAppDataModel appData = getDataModelManager().getCountryAppData();
        if(appData != null && appData.shoppingCart != null) {
            boolean noCart = appData.shoppingCart.cartType == ShoppingCartModel.ShoppingCartType.ShoppingCartTypeNone
                    || appData.shoppingCart.cartType == ShoppingCartModel.ShoppingCartType.ShoppingCartTypeUnkown;
            int itemCount = noCart ? 0 : getShoppingCartManager().getTotalItemsInCart();

            shoppingCartItemCount.setText(String.valueOf(itemCount));
            shoppingCartItemCountContainer.setVisibility(itemCount != 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * OK calls exitApp and Cancel does nothing. Outside taps are disabled, so one of the two
     * buttons must be chosen.
     */
    private void throwCheckCloseApplicationDialog(){

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        AlertDialog dialog = alertBuilder.setIcon(R.drawable.ic_launcher).setTitle(getString(R.string.shutdown_dialog_title)).setMessage(R.string.shutdown_question)
                .setPositiveButton(getString(R.string.alert_ok),new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitApp();
                    }
                }).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing when cancel.
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Waits one second on a Timer thread, then moves to the UI thread for the notification removal
     * and finish. System.exit(0) then ends the whole process.
     */
    private void exitApp(){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                GcmIntentService.removeNotification();
                                finish();
                                System.exit(0);
                            }
                        });
            }
        }, 1000);
    }

    /**
     * Read from the splash result intent through EnumUtils. Only Looks and Scan lead to another
     * screen; every other value keeps this screen as it is.
     */
    public enum InitialView
    {
        Undefined,
        Products,
        Looks,
        Scan,
    }
}
