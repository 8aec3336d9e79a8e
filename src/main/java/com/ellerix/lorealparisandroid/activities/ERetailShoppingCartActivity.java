/*
 * Hosts the retailer's cart page in a WebView through the jsbinding MainActivity base and answers
 * that page's callbacks as its JSinterceptor. launchCartWebView builds a ';'-joined SKU:QTY list
 * from the shared cart and passes the URL to the inherited init. The bridge methods then change
 * that same ShoppingCartManager, record Countly events, and drive dialogs, the spinner and
 * finish(). goToRetailer sets the static isReopen flag before leaving for an external app, so the
 * next onResume reloads the cart with a transfer marker, and onDestroy clears the flag.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.broadcastreceivers.SimpleNetworkMonitor;
import com.ellerix.lorealparisandroid.datamodels.CountryAppDataModel;
import com.ellerix.lorealparisandroid.datamodels.DataModelManager;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.lorealparisandroid.userprofile.ShoppingCartItem;
import com.ellerix.lorealparisandroid.userprofile.ShoppingCartManager;
import com.quarinix.jsbinding.JSinterceptor;
import com.quarinix.jsbinding.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

import ly.count.android.api.Countly;

public class ERetailShoppingCartActivity extends MainActivity implements JSinterceptor {
    private static final String TAG = ERetailShoppingCartActivity.class.getSimpleName();

    /**
     * Static, so it outlives a single instance; goToRetailer is the only place that sets it and
     * onDestroy resets it.
     */
    private static boolean isReopen = false;
    private WebView webView;
    private ProgressBar progressBar;
    private ShoppingCartManager shoppingCartManager;
    private DataModelManager dataModelManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eretail_shopping_cart);

        webView = (WebView) findViewById(R.id.eRetailWebView);
        progressBar = (ProgressBar) findViewById(R.id.eRetailSpinner);
        // Starts hidden; pageStartedLoading and pageFailedToLoading toggle it from then on.
        progressBar.setVisibility(View.INVISIBLE);

        dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        shoppingCartManager = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager();

        launchCartWebView(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isReopen = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, but the flag is normally false then, so only a
        // return from the retailer triggers the reload.
        if (isReopen)
            launchCartWebView(true);
    }

    private void launchCartWebView(boolean isReload) {
        CountryAppDataModel appData = dataModelManager.getCountryAppData();
        // Without country data or a cart URL there is nothing to load, so the activity closes
        // itself at once.
        if (appData == null || appData.shoppingCart == null || appData.shoppingCart.url == null) {
            finish();
            return;
        }
        ArrayList<String> skus = Lists.newArrayList();
        for (ShoppingCartItem item : shoppingCartManager.getShoppingCart()) {
            ProductVariantModel variant = dataModelManager.getProductVariantById(item.getProductVariantId());
            if (variant != null) {
                // SKU:QTY
                String sku = String.format(Locale.US, "%s:%d", variant.sku, item.getCount());
                skus.add(sku);
            }
        }
        String urlBase = appData.shoppingCart.url;
        // No "cart=" key is added here: items "A1" x2 and "B7" x1 give just "A1:2;B7:1" appended
        // to the base URL.
        String query = String.format("%s", TextUtils.join(";", skus));
        String urlStr = urlBase + query;
        // On a reload the marker follows the SKU list directly, e.g.
        // "...A1:2;B7:1&transfer=success", so the base must already hold an open query for '&' to
        // act as a separator.
        if (isReload)
            urlStr += "&transfer=success";
        Log.d(TAG, "Loading URL: " + urlStr);
        // The web view, URL, this class's name and this activity as interceptor all go to the
        // inherited init.
        init(webView, urlStr, this.getClass().getName(), this);
    }

    // region JavaScript Bridge
    @Override
    public void addQuantity(ArrayList<String> args, Activity activity) {
        // Raises the count of the cart item matching args[0] by one, capped at 5: a count of 4
        // becomes 5, while a count of 5 stays. SKUs missing from the catalogue or the cart are
        // ignored, and then no event is recorded.
        Log.i(TAG, "addQuantity: " + args.toString());
        // SKU
        String sku = args.get(0);
        ProductVariantModel pv = LOrealParisAndroidApplication.getInstance().getDataModelManager().getProductVariantBySku(sku);
        if (pv != null) {
            ShoppingCartItem item = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager().findShoppingCartItem(pv.identifier);
            if (item != null && item.getCount() < 5) {
                item.incrementCount();
                Countly.sharedInstance().recordEvent( "Cart-TouchIncrement", ImmutableMap.of( "ProductId", item.getProductVariantId(), "Count", item.getCount() ), 1 );
            }
        }
    }

    @Override
    public void cartBag(ArrayList<String> args, Activity activity, WebView webView) {
        Log.i(TAG, "cartBag: " + args.toString());

        DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        ShoppingCartManager shoppingCartManager = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager();

        // The first argument holds a comma-delimited list of SKUs.
        String[] skus = args.get(0).split(",");
        // Each SKU is trimmed and blanks skipped, so "A1, B7," yields A1 and B7 only; SKUs the
        // catalogue does not know are ignored.
        for (String sku : skus) {
            sku = sku.trim();
            if (sku.isEmpty())
                continue;
            ProductVariantModel pv = dataModelManager.getProductVariantBySku(sku);
            if (pv != null) {
                Countly.sharedInstance().recordEvent( "Cart-TouchReAddToCart", ImmutableMap.of( "ProductId", pv.identifier ), 1 );
                shoppingCartManager.addToCart(pv.identifier, false);
            }
        }
    }

    @Override
    public void checkNetwork(Activity activity) {
        // GONE rather than INVISIBLE, so the spinner stops taking layout space.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        // Offline, the alert's OK button also closes the cart.
        if (!hasInternetConnection()) {
            showNoConnectivityAlertView(true);
        }
    }

    @Override
    public void closeView(Activity activity) {
        Countly.sharedInstance().recordEvent( "Cart-Close", ImmutableMap.of( "Reason", "ClosePressed" ), 1 );
        finish();
    }

    @Override
    public void goToRetailer(ArrayList<String> args, Activity activity, WebView webView) {
        Countly.sharedInstance().recordEvent( "Cart-TouchCheckout", 1 );

        DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        ShoppingCartManager shoppingCartManager = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager();

        // The cart is emptied before the try block, so it stays empty even when short arguments
        // make the code below throw.
        shoppingCartManager.clearCart();

        try {
            // args[4], when present and not blank, lists comma-separated SKUs that are put back
            // into the cart; unlike cartBag, entries are not trimmed before lookup.
            if (args.size() > 4 && !args.get(4).trim().equals("")) {
                String[] skus = args.get(4).split(",");
                for (String sku : skus) {
                    ProductVariantModel pv = dataModelManager.getProductVariantBySku(sku);
                    if (pv != null) {
                        Countly.sharedInstance().recordEvent( "Cart-OutOfStockProducts", ImmutableMap.of( "ProductId", pv.identifier ), 1 );
                        shoppingCartManager.addToCart(pv.identifier, false);
                    }
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = args.get(0) + "://" + args.get(2);
            intent.setData(Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector leaves the intent to be resolved only by its action,
            // data and BROWSABLE category.
            intent.setComponent(null);
            intent.setSelector(null);
            isReopen = true; // Reload the cart page when the user returns.
            // If no app can handle the URL, startActivity throws and the exception is only
            // printed, with isReopen already true.
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeItemFromCart(ArrayList<String> args, final Activity activity, final WebView webView) {
        Log.i(TAG, "removeItemFromCart: " + args.toString());
        // SKU
        final String sku = args.get(0);

        // Final copies let the dialog listeners use the web view and managers after this method
        // has returned.
        final WebView localWebView = webView;
        final DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        final ShoppingCartManager shoppingCartManager = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager();

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(R.string.shopping_cart_confirm_remove_item)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The SKU is looked up again on confirmation. The page gets
                        // deleteCallBack('sku') even when the SKU is unknown, while Cancel calls
                        // deleteCallBack() with no argument.
                        ProductVariantModel pv = dataModelManager.getProductVariantBySku(sku);
                        if (pv != null) {
                            shoppingCartManager.removeFromCart(pv.identifier, true);
                            Countly.sharedInstance().recordEvent( "Cart-TouchRemove", ImmutableMap.of( "ProductId", pv.identifier ), 1 );
                        }

                        String confirmationUrl = String.format("javascript:multiCart.deleteCallBack('%s')", sku);
                        localWebView.loadUrl(confirmationUrl);
                    }
                })
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        localWebView.loadUrl("javascript:multiCart.deleteCallBack()");
                    }
                })
                .show();
    }

    @Override
    public void removeQuantity(ArrayList<String> args, Activity activity) {
        // Lowers the count by one but never below 1: a count of 2 becomes 1, while a count of 1
        // stays; unknown SKUs or items change nothing.
        Log.i(TAG, "removeQuantity: " + args.toString());
        // SKU
        String sku = args.get(0);
        ProductVariantModel pv = LOrealParisAndroidApplication.getInstance().getDataModelManager().getProductVariantBySku(sku);
        if (pv != null) {
            ShoppingCartItem item = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager().findShoppingCartItem(pv.identifier);
            if (item != null && item.getCount() > 1) {
                item.decrementCount();
                Countly.sharedInstance().recordEvent( "Cart-TouchDecrement", ImmutableMap.of( "ProductId", item.getProductVariantId(), "Count", item.getCount() ), 1 );
            }
        }
    }

    @Override
    public void showAlert(ArrayList<String> args, Activity activity) {
        // Offline, the page's message is replaced by the connectivity alert, which closes the
        // activity on OK; online, args[0] is shown with a plain OK button.
        if (!hasInternetConnection()) {
            showNoConnectivityAlertView(true);
        } else {
            String message = args.get(0);
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_ok, null)
                    .show();
        }
    }

    @Override
    public void pageFailedToLoading(Activity activity) {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void pageStartedLoading(Activity activity) {
        progressBar.setVisibility(View.VISIBLE);
    }
    //endregion

    private void showNoConnectivityAlertView(final boolean exit) {
        // With exit true, OK records a Cart-Close event with reason "No Internet" and finishes;
        // with false it only dismisses. Every call in this class passes true.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.alert_error_title)
                .setMessage(R.string.shopping_cart_no_connectivity)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (exit) {
                            Countly.sharedInstance().recordEvent( "Cart-Close", ImmutableMap.of( "Reason", "No Internet" ), 1 );
                            finish();
                        }
                    }
                })
                .show();
    }

    private boolean hasInternetConnection() {
        return SimpleNetworkMonitor.isNetworkConnected();
    }
}
