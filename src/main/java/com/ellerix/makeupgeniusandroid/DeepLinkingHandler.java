/*
 * Turns a deep-link intent into a queue of UI steps and plays them back one at a time as
 * notifications arrive on a property tree path. handleDeepLinkingIntent reads the country from the
 * URI host, the action and product type from the path, and the ids from the parenthesised,
 * semicolon-separated list, then on a country match queues a calibration step followed by an apply
 * or show step. onValueChanged, fired through the subscription made in the constructor, runs and
 * removes the head of the queue on each notification. The ids, the queue and the handling flag are
 * the state these two paths share.
 */
package com.ellerix.makeupgeniusandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ellerix.makeupgeniusandroid.activities.TryItOnActivity;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.userprofile.UserLook;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DeepLinkingHandler implements PropertyTree.Subscriber {

    final static String TAG = "DeepLinkingHandler";


    // Actions
    static String APPLY_ACTION = "apply";
    static String SHOW_ACTION = "show";


    // Product type
    static String LOOK_TYPE = "look";
    static String VARIANT_TYPE = "variant";


    // Country code
    protected String country;

    // List of IDs in the deep linking URL
    ArrayList<String> ids;

    // Pending actions
    protected enum PendingActionType {
        /**
         * Each value is one queued step; onValueChanged maps them one-to-one onto the present and
         * apply methods below.
         */
        ApplyLook,
        ApplyProductVariants,
        ShowCalibrationViewController,
        ShowLooksViewController,
        ShowProductDetailViewController
    };

    // Is this code handling deep linking
    protected boolean isHandlingDeepLinking;
    // Pending Actions
    protected ArrayList<PendingActionType> pendingActions =  new ArrayList<PendingActionType>();

    /**
     * Subscribing here is what drives the queue: without a change on this path, queued steps never
     * run.
     */
    public DeepLinkingHandler() {
        // Subscribing to '/Activities/TryItOn/TryItOnViewControllerDidAppearKey' from state of LOrealParisAndroidApplication.
        LOrealParisAndroidApplication.getInstance().getPropertyTree().subscribe("/Activities/TryItOn/TryItOnViewControllerDidAppearKey", this);
    };

    //Property Tree callback
    public void onValueChanged(String path, Object newVal) {
        // Path and new value are ignored; any notification on the subscribed path counts as a go
        // signal, and each one runs at most one step.
        try {

            if (!pendingActions.isEmpty()) {
                // Only the head runs per notification, so the two steps queued for one link need
                // two separate notifications.
                PendingActionType action = pendingActions.get(0);

                switch (action) {
                case ApplyLook:
                        applyLook();
                        break;
                case ApplyProductVariants:
                        applyProductVariants();
                        break;
                case ShowCalibrationViewController:
                        presentCalibrationView();
                        break;
                case ShowLooksViewController:
                        presentLooksView();
                        break;
                case ShowProductDetailViewController:
                        presentProductDetailView();
                        break;
                }

                // Removal happens after the step returns; a step that throws never gets here, and
                // the catch below drops the whole queue instead.
                pendingActions.remove(0);
            }

        } catch (Exception e) {

            // Any failure in a step, such as applyLook on an empty id list, abandons the rest of
            // the link's plan rather than leaving later steps to run out of order.
            pendingActions.clear();
            e.printStackTrace();

        }

        // Done with actions
        if (pendingActions.isEmpty()) {
            // The flag is also cleared here when a matching link queued nothing (unknown action or
            // product type), since the queue is then already empty on the first notification.
            isHandlingDeepLinking = false;
        }
    }

    /**
     * Worked example: for a URI whose host is the current country code and whose path is
     * apply/variant/(111;222), the segments are [apply, variant, (111;222)], productType is
     * variant, ids become [111, 222], and the queue gains a calibration step then an
     * apply-variants step.
     */
    public void handleDeepLinkingIntent(Intent intent) {
        Log.i(TAG, "handleDeepLinkingIntent");

        try {
            Uri url = intent.getData();
            if (url != null) {
                country = url.getHost();

                List<String> components = url.getPathSegments();
                String action;
                String productType = null;

                // Getting size of the components of the URL
                switch (components.size()) {
                    // URL is store identity only. This is unexpected
                    case 0: {
                        // An empty path ends handling before ids or the flag change.
                        return;
                    }
                    // URL is store identity plus action only
                    case 1: {
                        // With only an action segment productType stays null, so apply and show
                        // below queue nothing.
                        break;
                    }
                    // URL is store identity plus action and product type
                    case 2:
                    // URL is store identity plus action, product type and product ids.
                    // This only gets the product type. Id stripping is done separately
                    case 3:
                    case 4: {
                        // Ids are not read from these segments but from tokenizing the whole URL
                        // below, so two, three and four segments are handled alike.
                        productType = components.get(1);
                        break;
                    }
                    // URL is not in the expected format. It is store identity plus more than 4 elements. Return
                    default: {
                        // More than four segments is rejected without any feedback to the user.
                        return;
                    }
                }

                action = components.get(0);
                // The delimiters are each of the single characters (, ; and ), so any of them
                // anywhere in the URL splits it, including one in the path before the id list.
                StringTokenizer st = new StringTokenizer(url.toString(),"(;)");
                ArrayList<String> tmpIds = new ArrayList<String>();
                while (st.hasMoreTokens()) {
                    tmpIds.add(st.nextToken());
                }
                // First token is the URL itself. So, removing it.
                tmpIds.remove(0);
                // ids is replaced for each accepted link, and steps still queued from an earlier
                // link will read these new ids; a URL with no delimiter yields one token, so ids
                // ends up empty.
                ids = tmpIds;

                // A URI without a host leaves country null and makes this call throw, which the
                // outer catch only logs; the flag is set before anything is queued, even if the
                // action turns out unknown.
                if (country.equals(LOrealParisAndroidApplication.getInstance().getCountryCode())) {
                    Log.i(TAG, "Deep link country matches current country");
                    isHandlingDeepLinking = true;
                    if (APPLY_ACTION.equals(action)) {
                        apply(productType);
                    } else if (SHOW_ACTION.equals(action)) {
                        show(productType);
                    }
                } else {
                    Log.i(TAG, "Deep link country does not match current country");
                    // The dialog uses the try-it-on activity as its context; when productType is
                    // neither look nor variant the message stays null and the dialog shows only a
                    // title and button.
                    Context context = LOrealParisAndroidApplication.getInstance().getTryItOnActivity();
                    String localizedString = null;
                    if (LOOK_TYPE.equals(productType)) {
                        localizedString = context.getString(R.string.deep_linking_look_doesnot_exist);
                    } else if (VARIANT_TYPE.equals(productType)) {
                        localizedString = context.getString(R.string.deep_linking_product_doesnot_exist);
                    }

                    new AlertDialog.Builder(context)
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle(R.string.alert_error_title)
                            .setMessage(localizedString)
                            .setPositiveButton(R.string.alert_ok, null)
                            .show();
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "Exception handleDeepLinkingIntent", e);
        }
    }

    /**
     * True from the moment a link with the current country is accepted until a notification finds
     * the queue empty.
     */
    public  boolean getIsHandlingDepLinking() {
        return isHandlingDeepLinking;
    }

    /**** Apply Method - begin *********/
    void apply(String productType) {
        // Anything other than look or variant, including a null type, queues nothing.
        if (LOOK_TYPE.equals(productType)) {
            calibrateAndScheduleApplyLook(); // Look
        } else if (VARIANT_TYPE.equals(productType)) {
            calibrateAndScheduleApplyProductVariants(); // Product
        }
    }

    /**** Show Methods -  begin *********/
    void show(String productType) {
        if (LOOK_TYPE.equals(productType)) {
            navigateToLookView(); // Look
        } else if (VARIANT_TYPE.equals(productType)) {
            navigateToProductDetailView(); // Product
        }
    }

    /**
     * Steps are appended to whatever is already queued, so a second link arriving before the queue
     * empties lines up behind the first.
     */
    void calibrateAndScheduleApplyLook() {
        Log.i(TAG, "calibrateAndScheduleApplyLook");
        pendingActions.add(PendingActionType.ShowCalibrationViewController);
        pendingActions.add(PendingActionType.ApplyLook);
    }

    void calibrateAndScheduleApplyProductVariants() {
        Log.i(TAG, "calibrateAndScheduleApplyProductVariants");
        pendingActions.add(PendingActionType.ShowCalibrationViewController);
        pendingActions.add(PendingActionType.ApplyProductVariants);
    }

    void navigateToLookView() {
        Log.i(TAG, "navigateToLookView");
        // Calibration is scheduled before showing the looks view
        pendingActions.add(PendingActionType.ShowCalibrationViewController);
        pendingActions.add(PendingActionType.ShowLooksViewController);
    }

    void navigateToProductDetailView() {
        Log.i(TAG, "navigateToProductDetailView");
        // Calibration is scheduled before showing the product detail view
        pendingActions.add(PendingActionType.ShowCalibrationViewController);
        pendingActions.add(PendingActionType.ShowProductDetailViewController);
    }

    void applyLook() {
        Log.i(TAG, "applyLook");

        // Looking up look by id.
        LookModel look = LOrealParisAndroidApplication.getInstance().getDataModelManager().getLookById(ids.get(0));

        // Only the first id is used for a look and extra ids are ignored; an empty list throws at
        // the lookup above, which the caller's catch turns into dropping the queue.
        if (look != null) {
            Log.i(TAG, "Found look");
            LOrealParisAndroidApplication.getInstance().getLooksManager().applyLook(look);
            LOrealParisAndroidApplication.getInstance().getTryItOnActivity().setViewMode(TryItOnActivity.ViewMode.Looks);
        } else {
            Log.w(TAG, "Look not found");

            Context context = LOrealParisAndroidApplication.getInstance().getTryItOnActivity();

            new AlertDialog.Builder(context)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.alert_error_title)
                    .setMessage(R.string.deep_linking_look_doesnot_exist)
                    .setPositiveButton(R.string.alert_ok, null)
                    .show();
        }
    }

    void applyProductVariants() {
        Log.i(TAG, "applyProductVariants");

        // Looking up product variants by scan code
        List<ProductVariantModel> variants = new ArrayList<ProductVariantModel>();

        // Each id is looked up as a scan code and unmatched ids are skipped, so [111, 999] with
        // only 111 known applies just that one variant.
        for (String id : ids) {
            ProductVariantModel variant = LOrealParisAndroidApplication.getInstance().getDataModelManager().getProductVariantByScanCode(id);

            if (variant != null) {
                // At least one variant found.
                variants.add(variant);
            }
        }

        if (!variants.isEmpty()) {
            Log.i(TAG, "Found " + variants.size() + " variants");
            UserLook currLook = LOrealParisAndroidApplication.getInstance().getLooksManager().getCurrentLook();
            // The found variants, in id order, are passed to the current look before the view
            // switches to products.
            currLook.setProductVariants(variants);

            LOrealParisAndroidApplication.getInstance().getTryItOnActivity().setViewMode(TryItOnActivity.ViewMode.Products);
        } else {
            Log.w(TAG, "No variants found");

            Context context = LOrealParisAndroidApplication.getInstance().getTryItOnActivity();
            new AlertDialog.Builder(context)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.alert_error_title)
                    .setMessage(R.string.deep_linking_product_doesnot_exist)
                    .setPositiveButton(R.string.alert_ok, null)
                    .show();
        }

    }

    void presentCalibrationView() {
        Log.i(TAG, "presentCalibrationView");
        // When the app is not initialized this step does nothing but is still removed from the
        // queue, so the next notification runs the apply or show step without calibration.
        if (LOrealParisAndroidApplication.getInstance().isInitialized()) {
            Log.i(TAG, "Showing calibration view");
            LOrealParisAndroidApplication.getInstance().getTryItOnActivity().startCalibrationActivity();
        } else {
            Log.i(TAG, "Not doing anything as app is not yet initialized");
        }
    }

    void presentLooksView() {
        Log.i(TAG, "presentLooksView");

        // The id list plays no part here, so a show-look link opens the looks view whatever ids it
        // carries.
        LOrealParisAndroidApplication.getInstance().getTryItOnActivity().startLooksActivity();
    }

    void presentProductDetailView() {
        Log.i(TAG, "presentProductDetailView");

        // Unlike the apply-variant path, which matches scan codes, this looks up only the first id
        // as a SKU; an empty id list skips the step silently.
        if (ids != null && !ids.isEmpty()) {
            // Looking up product variant by SKU
            ProductVariantModel variant = LOrealParisAndroidApplication.getInstance().getDataModelManager().getProductVariantBySku(ids.get(0));

            if (variant != null) {
                LOrealParisAndroidApplication.getInstance().getTryItOnActivity().startProductDetailActivity(variant);
            } else {

                Context context = LOrealParisAndroidApplication.getInstance().getTryItOnActivity();
                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(R.string.alert_error_title)
                        .setMessage(R.string.deep_linking_product_doesnot_exist)
                        .setPositiveButton(R.string.alert_ok, null)
                        .show();

            }
        }
    }
}
