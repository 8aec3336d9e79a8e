/*
 * Hosts the live try-on screen: the camera image with virtual makeup, a bottom drawer for choosing
 * products, a slide-down menu, and buttons that open the looks, scan, product detail, capture,
 * calibration, profile, lessons and shopping-cart screens. Screen state is kept in a shared
 * PropertyTree. The view mode lives at /Activities/TryItOn/ViewMode, and subscriptions to look and
 * shopping-cart paths let onValueChanged refresh the shortcut button, the look name and the cart
 * badge. Child screens are started with request codes, and their results are applied in
 * onActivityResult after a short delay, mostly by changing the current look and the drawer's
 * selection. Most user actions also record analytics events, and the subscriptions are dropped in
 * onDestroy.
 */
package com.ellerix.lorealparisandroid.activities;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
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

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.common.collect.ImmutableMap;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.broadcastreceivers.GcmIntentService;
import com.ellerix.lorealparisandroid.datamodels.CountryAppDataModel;
import com.ellerix.lorealparisandroid.datamodels.DesignerModel;
import com.ellerix.lorealparisandroid.datamodels.LookModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.lorealparisandroid.datamodels.ShoppingCartModel;
import com.ellerix.lorealparisandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.lorealparisandroid.userprofile.ShoppingCartItem;
import com.ellerix.lorealparisandroid.userprofile.UserLook;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ly.count.android.api.Countly;

import org.json.JSONArray;

public class TryItOnActivity extends LiveActivity implements PropertyTree.Subscriber, BottomDrawerFragment.BottomDrawerStateChangedListener {
    /**
     * Chooses the shortcut button, the look-name layout, the swipe behaviour and the analytics
     * events the screen uses; in this class Looks is set only after a look comes back from the
     * looks screen, and every other switch goes to Products.
     */
    public enum ViewMode {
        Products,
        Looks
    }

    /**
     * Read from the splash screen's result to decide what follows it: Looks starts the looks
     * screen, Scan starts the scanner, and Products opens nothing more.
     */
    public enum InitialView {
        Products,
        Looks,
        Scan
    }

    private String TAG = "TryItOnActivity";
    /**
     * Each request code ties one startInternalActivityForResult call to its branch in
     * onActivityResult, so the values must stay distinct.
     */
    private static final int LOOKS_REQUEST_CODE = 1;
    private static final int SCAN_REQUEST_CODE = 2;
    private static final int PRODUCT_DETAIL_REQUEST_CODE = 3;
    private static final int SPLASH_REQUEST_CODE = 4;

    /**
     * These view references are looked up once in initView and stay null until then, so nothing
     * that uses them may run before the layout is inflated.
     */
    private ImageButton menuButton;
    private LinearLayout menuButtonsLayout;
    private Button shortcutButton;
    private TextView lookNameTextView;
    private TextView designerNameTextView;
    private BottomDrawerFragment bottomDrawer;
    private View shoppingCartItemCountContainer;
    private TextView shoppingCartItemCount;

    @Override
    public void onBackPressed() {
        // Send the task to the background instead of finishing this activity
        moveTaskToBack(true);
    }

    /**
     * Order matters here: the theme is applied before initializeUI inflates the layout, the views
     * exist before the subscriptions are registered, and the mode is then forced to Products. If
     * the application has not finished initializing, the splash screen is started for a result
     * that later picks the first screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setTheme(R.style.AppTheme_TitleBarOverlay);

        initializeUI();

        subscribeProperties();

        setViewMode(ViewMode.Products);

        if(!LOrealParisAndroidApplication.getInstance().isInitialized())
            startSplashActivity();
    }

    /**
     * Every path registered here must have a branch in onValueChanged. The tree holds this
     * activity as a subscriber until onDestroy removes it.
     */
    protected void subscribeProperties() {
        PropertyTree propertyTree = getPropertyTree();
        propertyTree.subscribe("/Activities/TryItOn/ViewMode", this);
        propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookChanged", this);
        propertyTree.subscribe("/Application/UserProfile/LooksManager/CurrentLookVariantsChanged", this);
        propertyTree.subscribe("/Application/UserProfile/LooksManager/UserLookSaved", this);

        propertyTree.subscribe("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged", this);
        propertyTree.subscribe("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged", this);
    }

    /**
     * Its result is handled in the SPLASH_REQUEST_CODE branch of onActivityResult, which reads an
     * InitialView from the returned intent.
     */
    private void startSplashActivity() {
        Intent splashIntent = new Intent(this, SplashActivity.class);
        startInternalActivityForResult(splashIntent, SPLASH_REQUEST_CODE);
    }

    /**
     * The layout and the face-paint display image are set before initView, because findViewById
     * only finds views once the layout has been inflated.
     */
    private void initializeUI() {
        setContentView(R.layout.activity_try_it_on);
        setDisplayImage(DisplayImage.FacePaintImage);

        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this, LOrealParisAndroidConstants.FACEBOOK_APP_ID);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes this activity from every path it subscribed to, so the tree stops calling back
        // into a destroyed screen.
        getPropertyTree().unSubscribe(this);
    }

    /**
     * The Facebook SDK is initialized lazily on the first resume, before activateApp needs it;
     * onPause makes the matching deactivateApp call.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(this);

        AppEventsLogger.activateApp(this, LOrealParisAndroidConstants.FACEBOOK_APP_ID);
    }

    /**
     * Every result goes to the social network manager first, whatever its request code. This
     * screen's own codes are then handled 500 ms later by a Handler created on the main thread, so
     * the Runnable also runs on that thread.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);

        if(getSocialNetworkManager() != null)
            getSocialNetworkManager().onActivityResult(this, requestCode, resultCode, data);

        final TryItOnActivity activity = this;

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                String itemId;
                switch (requestCode) {
                    // Intent extras are read only when the result code signals success, so a
                    // cancelled child screen, whose data intent may be null, is skipped.
                    case LOOKS_REQUEST_CODE:
                        if (resultCode == RESULT_OK) {
                            // An unknown look id skips applying the look and the tracking event,
                            // but the mode still switches to Looks and the drawer still closes.
                            String lookId = data.getStringExtra("SelectedLookId");
                            LookModel look = getDataModelManager().getLookById(lookId);

                            if (look != null) {
                                getLooksManager().applyLook(look);

                                AppsFlyerLib.sendTrackingWithEvent(activity, "look_tried", look.identifier);
                            }

                            setViewMode(ViewMode.Looks);
                            activity.bottomDrawer.setOpen(false, false);
                        }

                        break;
                    case SCAN_REQUEST_CODE:
                        if (resultCode == RESULT_OK) {
                            // A scanned variant is added to the current look and selected in the
                            // drawer under its product's category. The drawer opens even when the
                            // id matches no variant.
                            itemId = data.getStringExtra("ScannedVariant");
                            ProductVariantModel variant = getDataModelManager().getProductVariantById(itemId);

                            if (variant != null) {
                                getLooksManager().getCurrentLook().addProductVariant(variant);

                                activity.bottomDrawer.setCurrentCategory(variant.product.category);
                                activity.bottomDrawer.setCurrentVariant(variant);

                                // The toast shows the product and variant names in upper case,
                                // using the default locale.
                                CustomToast.show(activity, getResources().getString(R.string.try_it_on_product_scanned_toast,
                                        variant.product.name.toUpperCase(Locale.getDefault()),
                                        variant.name.toUpperCase(Locale.getDefault())));

                                AppsFlyerLib.sendTrackingWithEvent(activity, "product_tried", itemId);
                            }

                            activity.bottomDrawer.setOpen(true, false);
                        }

                        break;
                    case PRODUCT_DETAIL_REQUEST_CODE:
                        // Only the detail screen's try result is acted on, and every other result
                        // code leaves the look untouched. Unlike a scan, this path closes the
                        // drawer afterwards.
                        if (resultCode == ProductDetailActivity.RESULT_CODE_TRY) {
                            itemId = data.getStringExtra("SelectedVariant");
                            ProductVariantModel variant = getDataModelManager().getProductVariantById(itemId);

                            if (variant != null) {
                                getLooksManager().getCurrentLook().addProductVariant(variant);

                                activity.bottomDrawer.setCurrentCategory(variant.product.category);
                                activity.bottomDrawer.setCurrentVariant(variant);

                                AppsFlyerLib.sendTrackingWithEvent(activity, "product_tried", itemId);
                            }

                            activity.bottomDrawer.setOpen(false, false);
                        }

                        break;
                    case SPLASH_REQUEST_CODE:
                        try {
                            // The mode is reset to Products before the Looks or Scan choice opens
                            // its screen on top. Any exception thrown while reading or acting on
                            // the choice is caught, and the result is then ignored.
                            InitialView initialView = EnumUtils.deserialize(InitialView.class).from(data);

                            setViewMode(ViewMode.Products);

                            switch (initialView) {
                                case Looks:
                                    startLooksActivity();

                                    break;
                                case Scan:
                                    startScanActivity();

                                    break;
                            }
                        } catch(Exception e) {
                        }

                        break;
                    default:
                        break;
                }
            }
        }, 500);
    }

    /**
     * Keeps the shortcut button hidden while the drawer is open. Closing the drawer in Products
     * mode while the current look has no variants shows a hint about creating a new look.
     */
    @Override
    public void onBottomDrawerStateChanged(boolean opened) {
        if(shortcutButton != null)
            shortcutButton.setVisibility(opened ? View.INVISIBLE : View.VISIBLE);

        if((getViewMode() == ViewMode.Products && !opened) && !getLooksManager().getCurrentLook().hasVariants())
            CustomToast.show(this, R.string.try_it_on_tap_to_create_new_look_message);
    }

    /**
     * Stops at once when the country's cart type returns true from its unsupported-cart check.
     * Otherwise every variant of the current look is offered to the cart, an analytics event is
     * recorded (with the look id in Looks mode), and a dialog that can't be dismissed by back or
     * an outside tap offers checkout or more shopping.
     */
    public void onBuyButtonClick(View v) {
        Log.d(TAG, "onBuyButtonClick");

        ShoppingCartModel.ShoppingCartType cartType = getDataModelManager().getCountryAppData().shoppingCart.cartType;

        if(cartType.showAlertIfShoppingCartUnsupported(this))
            return;

        UserLook currentLook = getLooksManager().getCurrentLook();

        if(currentLook != null) {
            final ArrayList<String> variantIds = new ArrayList<>();
            for(final ProductVariantModel productVariant : currentLook.getProductVariants()) {
                // addToCart reports whether the variant went into the cart. Refused ids are left
                // out of the analytics list, so the event lists only the variants actually added.
                if(getShoppingCartManager().addToCart(productVariant.identifier, false)) {
                    variantIds.add(productVariant.identifier);
                }
            }

            if(getViewMode() == ViewMode.Looks)
                Countly.sharedInstance().recordEvent("Product-TouchBuy", ImmutableMap.of(
                                "Type", "Look",
                                "LookId", getLooksManager().getCurrentLook().getInnerLook().identifier,
                                "ProductIds", new JSONArray(variantIds)
                        ),
                        1
                );
            else
                Countly.sharedInstance().recordEvent("Product-TouchBuy", ImmutableMap.of(
                                "Type", "Product",
                                "ProductIds", new JSONArray(variantIds)
                        ),
                        1
                );

            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.confirm_check_out_text)
                    .setIcon(R.drawable.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startShoppingCartActivity();
                        }
                    })
                    .setNegativeButton(getString(R.string.continue_shopping_text), null)
                    .create().show();
        }
    }

    /**
     * In Looks mode the current predefined look is liked through the social network manager, and
     * its callback adds the look to favorites and shows a toast. With no inner look nothing
     * happens. In Products mode the save screen opens instead.
     */
    public void onSaveLikeButtonClick(View v) {
        Log.d(TAG, "onSaveLikeButtonClick");

        ViewMode viewMode = getViewMode();
        if(viewMode == ViewMode.Looks) {
            LookModel look = getLooksManager().getCurrentLook().getInnerLook();

            if(look != null) {
                Countly.sharedInstance().recordEvent("Product-TouchLike", ImmutableMap.of(
                        "LookId", getLooksManager().getCurrentLook().getInnerLook().identifier), 1
                );

                getSocialNetworkManager().likeLook(this, look, new AbstractSocialNetworkManager.CompleteCallback() {
                    @Override
                    public void onAuthorizationChanged(boolean logged) {
                        getFavoritesManager().addFavoriteLook(getLooksManager().getCurrentLook().getInnerLook().identifier);
                        CustomToast.show(TryItOnActivity.this, getString(R.string.favorited_look_message));
                    }
                });
            }
        } else {
            Countly.sharedInstance().recordEvent("Product-TouchSave", 1);

            startInternalActivity(new Intent(this, SaveLookActivity.class));
        }
    }

    /**
     * Sharing goes through the capture screen, which is opened with the menu hidden.
     */
    public void onShareButtonClick(View v) {
        Log.d(TAG, "onShareButtonClick");

        Countly.sharedInstance().recordEvent("TIO-TouchShare", 1);

        startCaptureActivity();
    }

    public void onWearingButtonClick(View v) {
        Log.d(TAG, "onWearingButtonClick");

        // Show / hide the bottom drawer
        bottomDrawer.toggleDrawerOpen();
    }

    /**
     * In Looks mode the detail screen opens in Look mode, with no variant extras. In Products mode
     * it gets the current look's variant ids together with the drawer's selected variant.
     */
    public void onInfoButtonClick(View v) {
        Log.d(TAG, "onInfoButtonClick");

        if(getViewMode() == ViewMode.Looks) {
            Countly.sharedInstance().recordEvent("Product-TouchInfoLook", ImmutableMap.of(
                        "LookId", getLooksManager().getCurrentLook().getInnerLook().identifier,
                        "ProductIds", new JSONArray(getLooksManager().getCurrentLook().lorealVariantIds())
                    ),
                    1
            );

            startProductDetailActivity();
        } else {
            List<String> variants = getLooksManager().getCurrentLook().elleRixId();

            Countly.sharedInstance().recordEvent("Product-TouchInfoProduct", ImmutableMap.of(
                        "ProductIds", new JSONArray(variants)
                    ),
                    1
            );

            // A null or empty variant list opens nothing, though the event above is already
            // recorded. With no drawer selection, an empty string is passed as the selected
            // variant.
            if(variants != null && variants.size() > 0) {
                final String[] variantIdArray = variants.toArray(new String[variants.size()]);
                ProductVariantModel selectedVariant = bottomDrawer.getCurrentVariant();

                startProductDetailActivity(variantIdArray, selectedVariant != null ? selectedVariant.identifier : "");
            }
        }
    }

    /**
     * Shows one of two confirmation messages depending on the mode, and the matching yes-button
     * records a mode-specific analytics event before clearing.
     */
    public void onClearButtonClick(View v) {
        Log.d(TAG, "onClearButtonClick");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.alert_warning_title));

        if(getViewMode() == ViewMode.Products)
            alertBuilder.setMessage(getString(R.string.try_it_on_products_mode_clear_message))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Countly.sharedInstance().recordEvent("Product-TouchClear", ImmutableMap.of(
                                        "ProductIds", new JSONArray(getLooksManager().getCurrentLook().lorealVariantIds())
                                    ),
                                    1
                            );

                            // A new empty look replaces the current one, and the drawer's category
                            // and variant are cleared so it no longer shows a selection from the
                            // old look.
                            getLooksManager().newEmptyLook();
                            bottomDrawer.setCurrentCategory(null);
                            bottomDrawer.setCurrentVariant(null);
                        }
                    }).setNegativeButton(getString(R.string.no), null);
        else
            alertBuilder.setMessage(getString(R.string.try_it_on_looks_mode_clear_message))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Countly.sharedInstance().recordEvent("Looks-TouchClear", ImmutableMap.of(
                                    "LookId", getLooksManager().getCurrentLook().getInnerLook().identifier),
                                    1
                            );

                            // Clearing a predefined look also returns the screen to Products mode,
                            // where the empty look can be built product by product.
                            getLooksManager().newEmptyLook();

                            setViewMode(ViewMode.Products);
                        }
                    }).setNegativeButton(getString(R.string.no), null);

        alertBuilder.show();
    }

    /**
     * The type of newVal depends on the path: the view-mode path carries a ViewMode and
     * UserLookSaved carries a UserLook. The other look and cart paths ignore the value and just
     * refresh the look name or the cart badge.
     */
    @Override
    public void onValueChanged(String path, Object newVal) {
        if (path.equals("/Activities/TryItOn/ViewMode")) {
            ViewMode newViewMode = (ViewMode)newVal;

            onViewModeChanged(newViewMode);
        } else if (path.equals("/Application/UserProfile/LooksManager/CurrentLookChanged") ||
                   path.equals("/Application/UserProfile/LooksManager/CurrentLookVariantsChanged")) {
            onLookUpdated();
        } else if (path.equals("/Application/UserProfile/LooksManager/UserLookSaved")) {
            UserLook newLook = (UserLook)newVal;

            onUserLookSaved(newLook);
        } else if (path.equals("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged") ||
                   path.equals("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged")) {
            updateShoppingCartCount();
        }
    }

    /**
     * The menu state comes from the layout's translation, as read by isMenuVisible.
     */
    public void onMenuButtonClick(View v) {
        if(isMenuVisible())
            hideMenuButtons();
        else
            showMenuButtons();
    }

    /**
     * The false argument marks the tap as coming from the menu, so the analytics event records
     * Shortcut as 0; the shortcut button passes true.
     */
    public void onProductsButtonClick(View v) {
        doShowProducts(false);
    }

    public void onLooksButtonClick(View v) {
        doShowLooks(false);
    }

    public void onScanButtonClick(View v) {
        Countly.sharedInstance().recordEvent("TIO-TouchScan", 1);

        doShowScan();
    }

    public void onLessonsButtonClick(View v) {
        Countly.sharedInstance().recordEvent("TIO-TouchLessons", 1);

        doShowLessons();
    }

    public void onProfileButtonClick(View v) {
        Countly.sharedInstance().recordEvent("TIO-TouchProfile", 1);

        doShowProfile();
    }

    public void onCalibrateButtonClick(View v) {
        Countly.sharedInstance().recordEvent("TIO-TouchCalibrate", 1);

        startCalibrationActivity();
    }

    /**
     * Re-enters the current mode's main action and tags the event as coming from the shortcut:
     * Products opens the drawer, and Looks starts the looks screen.
     */
    public void onShortcutButtonClick(View v) {
        switch(getViewMode()) {
            case Products:
                doShowProducts(true);
                break;
            case Looks:
                doShowLooks(true);
                break;
        }
    }

    /**
     * toggleCamera switches cameras and returns whether recalibration is suggested. Only then does
     * a dialog offer the calibration screen, and each of its buttons records the choice as
     * Recalibrate 1 or 0.
     */
    public void onToggleCameraButtonClick(View v) {
        final boolean recalibrateSuggest = getCameraManager().toggleCamera();

        if(recalibrateSuggest) {
            // Display an alert letting the user know what happened
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setPositiveButton(R.string.main_toggle_camera_fit_mask_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Countly.sharedInstance().recordEvent("TIO-TouchToggleCamera", ImmutableMap.of(
                            "Recalibrate", "1"),
                            1
                    );

                    startCalibrationActivity();
                }
            });

            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Countly.sharedInstance().recordEvent("TIO-TouchToggleCamera", ImmutableMap.of(
                            "Recalibrate", "0"),
                            1
                    );
                }
            });

            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.main_camera_toggle_message)
                    .setIcon(R.drawable.ic_launcher);

            final AlertDialog dialog = builder.create();

            dialog.show();
        }

        String camera = "Back camera";
        if(getCameraManager().getCurrentCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            camera = "Front camera";

        HashMap<String, String> segmentation = new HashMap<>();
        segmentation.put("Camera", camera);
    }

    /**
     * The same unsupported-cart check as the buy button runs first, and a true result means the
     * cart screen is not opened.
     */
    public void onCartButtonClick(View v) {
        Countly.sharedInstance().recordEvent("TIO-TouchCart", 1);

        ShoppingCartModel.ShoppingCartType cartType = getDataModelManager().getCountryAppData().shoppingCart.cartType;

        if(cartType.showAlertIfShoppingCartUnsupported(this))
            return;

        startShoppingCartActivity();
    }

    /**
     * Tapping the look name behaves exactly like the info button.
     */
    public void onLookNameClick(View v) {
        onInfoButtonClick(v);
    }

    private void onLookUpdated() {
        updateLookName();
    }

    /**
     * Records the saved look's variant ids, read from the current look, then refreshes the
     * displayed name, which saving may have changed.
     */
    private void onUserLookSaved(UserLook look) {
        Countly.sharedInstance().recordEvent("Product-LookSaved", ImmutableMap.of(
                    "ProductIds", new JSONArray(getLooksManager().getCurrentLook().lorealVariantIds())
                ),
                1
        );

        updateLookName();
    }

    /**
     * Runs on every view-mode change and once from initView. It hides the menu, swaps the shortcut
     * button's image and label, and refreshes the look name. Entering Products mode while a pro
     * look is current asks the looks manager to create a new look from it.
     */
    private void onViewModeChanged(ViewMode newViewMode) {
        hideMenuButtons();

        // Both ids start at 0, and the switch sets real resources for each ViewMode constant
        // before they are applied to the button.
        int imageId = 0, textId = 0;
        switch(newViewMode) {
            case Products:
                imageId = R.drawable.try_it_on_products_shortcut_button;
                textId = R.string.products;

                if (getLooksManager().getCurrentLook().isProLook())
                    getLooksManager().createNewLookFromCurrentLook();

                break;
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
     * Swiping down closes the drawer only while the menu is hidden.
     */
    protected void onSwipeBottom() {
        Log.d(TAG, "onSwipeBottom");

        // Hide bottom drawer
        if(isMenuVisible() == false)
            bottomDrawer.setOpen(false, true);
    }

    /**
     * Swipes change looks only in Looks mode, with the drawer closed and the menu hidden. Left
     * moves to the next look in the list and right to the previous one, wrapping at either end.
     */
    protected void onSwipeLeft() {
        Log.d(TAG, "onSwipeLeft");

        if(bottomDrawer.isOpened() == false && isMenuVisible() == false) {
            if(getViewMode() == ViewMode.Looks)
                selectNextLookWithOffset(1);
        }
    }

    protected void onSwipeRight() {
        Log.d(TAG, "onSwipeRight");

        if(bottomDrawer.isOpened() == false && isMenuVisible() == false) {
            if (getViewMode() == ViewMode.Looks)
                selectNextLookWithOffset(-1);
        }
    }

    /**
     * Swiping up is always honoured. The menu is hidden first, because hideMenuButtons makes the
     * drawer view visible again before it opens.
     */
    protected void onSwipeTop() {
        Log.d(TAG, "onSwipeTop");

        // Display bottom drawer
        hideMenuButtons();
        bottomDrawer.setOpen(true, true);
    }

    /**
     * The mode is stored in the shared property tree, and its subscribers, including this
     * activity, react to the change.
     */
    public void setViewMode(ViewMode viewMode) {
        getPropertyTree().set("/Activities/TryItOn/ViewMode", viewMode);
    }

    /**
     * Returns null until a mode has been stored, which initView allows for.
     */
    public ViewMode getViewMode() {
        return (ViewMode)getPropertyTree().get("/Activities/TryItOn/ViewMode");
    }

    /**
     * Must run after setContentView. The performance statistics fragment is kept only in the
     * Development environment; elsewhere its view is hidden and the field is set to null, so code
     * that uses it must allow for null. The toggle-camera button is hidden on devices with one
     * camera.
     */
    private void initView() {
        setupActionBar();

        menuButton = (ImageButton) findViewById(R.id.tryItOnMenuButton);
        shortcutButton = (Button) findViewById(R.id.tryItOnShortcutButton);
        menuButtonsLayout = (LinearLayout) findViewById(R.id.tryItOnMenuButtonsLayout);
        lookNameTextView = (TextView) findViewById(R.id.tryItOnLookName);
        designerNameTextView = (TextView) findViewById(R.id.tryItOnDesignerName);

        bottomDrawer = (BottomDrawerFragment)getFragmentManager().findFragmentById(R.id.bottomDrawer);
        performanceStatistics = (PerformanceStatisticsFragment)getFragmentManager().findFragmentById(R.id.performanceStatistics);

        shoppingCartItemCountContainer = findViewById(R.id.tryItOnCartItemCountContainer);
        shoppingCartItemCount = (TextView) findViewById(R.id.tryItOnCartItemCount);

        if(LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Development) {
            performanceStatistics.getView().setVisibility(View.GONE);

            performanceStatistics = null;
        }

        if(getCameraManager().getNumberOfCameras() == 1)
            findViewById(R.id.toggleCameraButton).setVisibility(View.INVISIBLE);

        // A stored mode of null, as before the first setViewMode, is treated as Products for the
        // first onViewModeChanged call.
        ViewMode viewMode = getViewMode();
        if(viewMode == null)
            viewMode = ViewMode.Products;

        onViewModeChanged(viewMode);

        hideMenuButtons();

        updateShoppingCartCount();

        initSwipeListener();
        initEasterEggListener();
    }

    /**
     * Outside Production, ten quick taps on the transparent overlay open the app info screen. Only
     * ACTION_DOWN events count, and the counter and the last-tap time are fields of the anonymous
     * listener, so they carry over from one touch to the next.
     */
    private void initEasterEggListener() {

        if(LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
            View v = findViewById(R.id.transparentOverlay);
            v.setOnTouchListener(new View.OnTouchListener() {
                int numberOfClicks = 0;
                long timeOfLastClick = 0;

                private void resetTimer() {
                    Date dt = new Date();
                    // Stores the time in whole seconds, truncated, so later comparisons work on
                    // second ticks and not on milliseconds.
                    timeOfLastClick = (dt.getTime() / 1000);
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (numberOfClicks == 0) {
                            numberOfClicks = 1;
                            resetTimer();
                        } else {
                            // Count the tap only if it follows the previous one within 2 seconds
                            Date dt = new Date();
                            Long longTime = dt.getTime() / 1000;

                            // Because both times are truncated, taps at 10.9 s and 12.1 s are 1.2
                            // s apart yet give 10 and 12, a difference of 2, so the count restarts
                            // at 1.
                            if (longTime - timeOfLastClick < 2) {
                                numberOfClicks++;
                                timeOfLastClick = longTime;
                            } else {
                                numberOfClicks = 1;
                                resetTimer();
                            }

                        }

                        // Reaching ten taps opens the info screen and resets the counter, so a
                        // further ten taps are needed to open it again.
                        if (numberOfClicks >= 10) {

                            startInternalActivity(new Intent(TryItOnActivity.this, AppInfoActivity.class));

                            // Reset counter
                            numberOfClicks = 0;
                            resetTimer();
                        }
                    }
                    // Returning false leaves the event unconsumed, so the overlay does not take
                    // over touches meant for other handlers.
                    return false;
                }
            });
        }
    }

    /**
     * Gestures detected on the live camera image are forwarded to this activity's swipe methods,
     * which apply the mode, drawer and menu checks.
     */
    private void initSwipeListener() {
        liveImageView.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeTop() {
                TryItOnActivity.this.onSwipeTop();
            }
            public void onSwipeRight() {
                TryItOnActivity.this.onSwipeRight();
            }
            public void onSwipeLeft() {
                TryItOnActivity.this.onSwipeLeft();
            }
            public void onSwipeBottom() {
                TryItOnActivity.this.onSwipeBottom();
            }
        });
    }

    /**
     * Replaces the action bar's home icon and title with a custom layout. The layout is inflated
     * without a parent, because setCustomView attaches it.
     */
    private void setupActionBar() {
        ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_try_it_on_action_bar, null);

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
    }

    /**
     * Both modes show the look name in upper case for the default locale, or the empty-look string
     * when there is no name. Only Looks mode shows the designer line. It uses the inner look's
     * designer name, or the company name when that is missing, and the formatted text is
     * upper-cased as a whole. In Products mode the line is made invisible, so it still keeps its
     * space in the layout.
     */
    private void updateLookName() {
        ViewMode viewMode = getViewMode();
        UserLook currentLook = getLooksManager().getCurrentLook();
        String lookName;
        if(viewMode == ViewMode.Looks) {
            if(currentLook.getName() != null)
                lookName = currentLook.getName().toUpperCase(Locale.getDefault());
            else
                lookName = getResources().getString(R.string.try_it_on_empty_look_name);

            String designerName;
            if(currentLook.getInnerLook() != null) {
                DesignerModel designer = currentLook.getInnerLook().designer;
                if (designer != null && designer.name != null)
                    designerName = designer.name.toUpperCase(Locale.getDefault());
                else
                    designerName = getResources().getString(R.string.company_name);
            }
            else {
                designerName = getResources().getString(R.string.company_name);
            }

            String designerFullText = getResources().getString(R.string.try_it_on_designer_name, designerName).toUpperCase(Locale.getDefault());

            designerNameTextView.setText(designerFullText);
            designerNameTextView.setVisibility(View.VISIBLE);
        } else {
            if(currentLook.getName() != null)
                lookName = currentLook.getName().toUpperCase(Locale.getDefault());
            else
                lookName = getResources().getString(R.string.try_it_on_empty_look_name);

            designerNameTextView.setVisibility(View.INVISIBLE);
        }

        lookNameTextView.setText(lookName);
    }

    /**
     * Steps through the data model's look list and wraps around. With 5 looks, the current look at
     * index 4 and offset 1, the index becomes (5 + 4 + 1) % 5 = 0; at index 0 with offset -1 it
     * becomes (5 + 0 - 1) % 5 = 4. Adding the size keeps the sum from going negative before the
     * remainder. A current look missing from the list gives -1, and offset 1 then lands on index
     * 0. An empty list changes nothing.
     */
    private void selectNextLookWithOffset(int offset) {
        // change look
        List<LookModel> looks = getDataModelManager().getLooks();

        if(looks.isEmpty() == false) {
            int idx = looks.indexOf(getLooksManager().getCurrentLook().getInnerLook());
            idx = Math.min(idx, looks.size());

            idx = (looks.size() + idx + offset) % looks.size();

            getLooksManager().applyLook(looks.get(idx));
        }
    }

    /**
     * Each start helper hides the menu first, so it is closed when the user comes back to this
     * screen.
     */
    private void startCalibrationActivity() {
        hideMenuButtons();

        startInternalActivity(new Intent(this, CalibrationActivity.class));
    }

    /**
     * The looks and scan screens are started for a result, and their choice is applied in the
     * delayed handler in onActivityResult.
     */
    private void startLooksActivity() {
        hideMenuButtons();

        Intent intent = new Intent(this, LooksActivity.class);

        startInternalActivityForResult(intent, LOOKS_REQUEST_CODE);
    }

    private void startScanActivity() {
        hideMenuButtons();

        startInternalActivityForResult(new Intent(this, ScanActivity.class), SCAN_REQUEST_CODE);
    }

    private void startLessonsActivity() {
        hideMenuButtons();

        Intent intent = new Intent(this, LessonsActivity.class);

        startInternalActivity(intent);
    }

    private void startProfileActivity() {
        hideMenuButtons();

        Intent intent = new Intent(this, MyProfileActivity.class);

        startInternalActivity(intent);
    }

    /**
     * Opens product detail in Product mode for a set of variant ids, with one of them preselected.
     * The mode is written into the intent through EnumUtils for the detail screen to read, and a
     * try result comes back through PRODUCT_DETAIL_REQUEST_CODE.
     */
    public void startProductDetailActivity(String[] variants, String selectedVariant) {
        Intent intent = new Intent(this, ProductDetailActivity.class);
        EnumUtils.serialize(ProductDetailActivity.ViewMode.Product).to(intent);

        intent.putExtra("Variants", variants);
        intent.putExtra("SelectedVariant", selectedVariant);

        startInternalActivityForResult(intent, PRODUCT_DETAIL_REQUEST_CODE);
    }

    /**
     * Single-variant form: the one id serves both as the variant list and as the selection, so
     * variant must not be null.
     */
    public void startProductDetailActivity(ProductVariantModel variant) {
        Intent intent = new Intent(this, ProductDetailActivity.class);
        EnumUtils.serialize(ProductDetailActivity.ViewMode.Product).to(intent);

        final String[] variants = new String[1];
        variants[0] = variant.identifier;

        intent.putExtra("Variants", variants);
        intent.putExtra("SelectedVariant", variant.identifier);

        startInternalActivityForResult(intent, PRODUCT_DETAIL_REQUEST_CODE);
    }

    /**
     * Look-mode form with no variant extras, as used by the info button in Looks mode.
     */
    public void startProductDetailActivity() {
        Intent intent = new Intent(this, ProductDetailActivity.class);
        EnumUtils.serialize(ProductDetailActivity.ViewMode.Look).to(intent);

        startInternalActivityForResult(intent, PRODUCT_DETAIL_REQUEST_CODE);
    }

    private void startCaptureActivity() {
        hideMenuButtons();

        Intent intent = new Intent(this, CaptureActivity.class);

        startInternalActivity(intent);
    }

    /**
     * Chooses the cart screen from the country data's cart type, and only logs an error when the
     * country data or its cart model is missing. Before the screen opens, one initial_checkout
     * tracking event is sent for each item already in the cart. The unknown type only logs, and a
     * type with no case here, such as ShoppingCartTypeNone, starts nothing.
     */
    private void startShoppingCartActivity() {
        CountryAppDataModel appData = LOrealParisAndroidApplication.getInstance().getDataModelManager().getCountryAppData();
        if (appData == null) {
            Log.e(TAG, "onCartButtonClick appData is null");
        } else {
            ShoppingCartModel shoppingCart = appData.shoppingCart;
            if (shoppingCart == null) {
                Log.e(TAG, "onCartButtonClick shoppingCart is null");
            } else {
                for (final ShoppingCartItem item : LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager().getShoppingCart()) {
                    AppsFlyerLib.sendTrackingWithEvent(this, "initial_checkout", item.getProductVariantId());
                }

                switch (shoppingCart.cartType) {
                    case ShoppingCartTypeUnkown: {
                        Log.e(TAG, "onCartButtonClick ShoppingCartTypeUnkown");
                        break;
                    }

                    case ShoppingCartTypeERetail: {
                        startInternalActivity(new Intent(this, ERetailShoppingCartActivity.class));
                        break;
                    }

                    case ShoppingCartTypeECommerce: {
                        startInternalActivity(new Intent(this, ECommerceShoppingCartActivity.class));
                        break;
                    }

                    case ShoppingCartTypeDirectLink: {
                        startInternalActivity(new Intent(this, ShoppingCartActivity.class));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu counts as visible only when its translation is exactly zero. Any value in the
     * middle of an animation counts as hidden.
     */
    private boolean isMenuVisible() {
        return menuButtonsLayout.getTranslationY() == 0.0f;
    }

    /**
     * While the menu is open, the drawer, the action bar and the shortcut button are hidden,
     * leaving the menu as the only control layer.
     */
    private void showMenuButtons() {
        animateMenuButtonsLayout(true);

        menuButton.setImageResource(R.drawable.try_it_on_menu_close_button);

        bottomDrawer.getView().setVisibility(View.INVISIBLE);

        getActionBar().hide();
        shortcutButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Puts back what showMenuButtons hid. The shortcut button is shown only while the drawer is
     * closed, which matches the rule in onBottomDrawerStateChanged.
     */
    private void hideMenuButtons() {
        animateMenuButtonsLayout(false);

        menuButton.setImageResource(R.drawable.try_it_on_menu_button);

        bottomDrawer.getView().setVisibility(View.VISIBLE);

        getActionBar().show();
        shortcutButton.setVisibility(bottomDrawer.isOpened() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The hidden position is the button height times the number of children. For example, a 48 px
     * height and 5 buttons give -240. The animation starts from the current translation, so a
     * change of direction mid-animation starts from where the layout is.
     */
    private void animateMenuButtonsLayout(boolean show) {
        // Already in the requested state
        if(show == isMenuVisible())
            return;

        float menuButtonHeight = getResources().getDimension(R.dimen.try_it_on_menu_button_height);
        float translationY = show ? 0 : -menuButtonHeight * menuButtonsLayout.getChildCount();
        ObjectAnimator animator = ObjectAnimator.ofFloat(menuButtonsLayout, "translationY", menuButtonsLayout.getTranslationY(), translationY);

        animator.start();
    }

    /**
     * The mode is set only when it differs, so no needless change goes through the property tree.
     * The drawer then opens in either case.
     */
    private void doShowProducts(boolean fromShortcut) {
        Countly.sharedInstance().recordEvent("TIO-TouchProducts", ImmutableMap.of("Shortcut", fromShortcut ? "1" : "0"), 1);

        hideMenuButtons();

        ViewMode viewMode = getViewMode();
        if (viewMode != ViewMode.Products) {
            setViewMode(ViewMode.Products);
        }

        // Show bottom drawer
        bottomDrawer.setOpen(true, true);
    }

    /**
     * Always leaves this screen for the looks screen; Looks mode itself is set only after a look
     * is picked there.
     */
    private void doShowLooks(boolean fromShortcut) {
        Countly.sharedInstance().recordEvent("TIO-TouchLooks", ImmutableMap.of("Shortcut", fromShortcut ? "1" : "0"), 1);

        startLooksActivity();
    }

    private void doShowScan() {
        hideMenuButtons();

        startScanActivity();
    }

    private void doShowLessons() {
        hideMenuButtons();

        startLessonsActivity();
    }

    private void doShowProfile() {
        hideMenuButtons();

        startProfileActivity();
    }

    /**
     * The badge shows 0, and its container is hidden, when the cart type is none or unknown or the
     * cart is empty. Without country data or a cart model, the badge is left as it is.
     */
    private void updateShoppingCartCount() {
        CountryAppDataModel appData = getDataModelManager().getCountryAppData();
        if(appData != null && appData.shoppingCart != null) {
            boolean noCart = appData.shoppingCart.cartType == ShoppingCartModel.ShoppingCartType.ShoppingCartTypeNone
                    || appData.shoppingCart.cartType == ShoppingCartModel.ShoppingCartType.ShoppingCartTypeUnkown;

            int count = noCart ? 0 : getShoppingCartManager().getTotalItemsInCart();

            shoppingCartItemCount.setText(String.valueOf(count));
            shoppingCartItemCountContainer.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Asks for confirmation before exiting the app. Outside taps don't dismiss the dialog, and the
     * cancel button only closes it.
     */
    private void throwCheckCloseApplicationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getString(R.string.shutdown_dialog_title))
                .setMessage(R.string.shutdown_question)
                .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        exitApp();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Waits one second on a Timer thread, then returns to the UI thread to remove the notification
     * and finish this activity. System.exit(0) then ends the whole process, not just this screen.
     */
    private void exitApp() {
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        GcmIntentService.removeNotification();

                        TryItOnActivity.this.finish();

                        System.exit(0);
                    }
                });
            }

        }, 1000);
    }
}
