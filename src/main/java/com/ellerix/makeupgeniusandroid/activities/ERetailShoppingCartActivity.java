/*
 * Hosts the e-retail cart page in a WebView run by the JS-binding base activity, which calls back
 * into this class through the JSinterceptor methods. The page uses them to change quantities,
 * re-add or remove items, show messages, close, or check out. These callbacks edit the shared
 * ShoppingCartManager directly, while the page's URL is built from the cart in onCreate. Checkout
 * clears the cart, opens the retailer URL in an outside app and sets the static isReopen flag, so
 * the next onResume reloads the page with a transfer=success marker.
 */
package com.ellerix.makeupgeniusandroid.activities;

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
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.broadcastreceivers.SimpleNetworkMonitor;
import com.ellerix.makeupgeniusandroid.datamodels.CountryAppDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartItem;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartManager;
import com.quarinix.jsbinding.JSinterceptor;
import com.quarinix.jsbinding.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity with WebView to host the e-retail shopping cart
 */
public class ERetailShoppingCartActivity extends MainActivity implements JSinterceptor {
    private static final String TAG = ERetailShoppingCartActivity.class.getSimpleName();

    private WebView webView;
    private ProgressBar progressBar;

    private ShoppingCartManager shoppingCartManager;
    private DataModelManager dataModelManager;

    /**
     * Static, so every instance of this activity shares it. It is set just before leaving for the
     * retailer, consumed by the next onResume, and cleared in onDestroy.
     */
    private static boolean isReopen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure that we have been initialized
        if(!LOrealParisAndroidApplication.getInstance().isInitialized()) {
            // This means that we are in a broken state
            finish();
            return;
        }

        // Set the content view
        setContentView(R.layout.activity_eretail_shopping_cart);

        // Get handles to our controls
        webView = (WebView) findViewById(R.id.eRetailWebView);
        progressBar = (ProgressBar) findViewById(R.id.eRetailSpinner);
        // Starts hidden; pageStartedLoading shows it once the base class reports that a load
        // began.
        progressBar.setVisibility(View.INVISIBLE);

        // Get the managers we need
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
        // Only true after goToRetailer launched an outside app; clearing the flag first means one
        // reload per checkout.
        if ( isReopen) {
            isReopen = false;
            launchCartWebView(true);

        }
    }

    // region Launching the WebView
    private void launchCartWebView(boolean isReload) {
        // Get the country app data
        CountryAppDataModel countryAppDataModel = dataModelManager.getCountryAppData();
        // Without a configured cart URL there is nothing to load, so the activity closes instead.
        if (countryAppDataModel == null || countryAppDataModel.shoppingCart == null || countryAppDataModel.shoppingCart.url == null)
        {
            finish();
            return;
        }

        // Grab a list of the shopping cart SKUs
        ArrayList<String> skus = Lists.newArrayList();
        for(ShoppingCartItem item : shoppingCartManager.getShoppingCart()) {
            ProductVariantModel productVariantModel = dataModelManager.getProductVariantById(item.getProductVariantId());
            if(productVariantModel!=null) {
                String sku = String.format(Locale.US, "%s:%d", productVariantModel.sku, item.getCount());
                skus.add(sku);
            }
        }

        // Build a custom URL
        String url = countryAppDataModel.shoppingCart.url;
        // Unlike the e-commerce cart, no parameter name is added here. The joined list, such as
        // ABC:2;XYZ:1, follows the configured URL directly, so that URL must supply whatever
        // prefix the page expects.
        String queryUrl = String.format("%s", TextUtils.join(";", skus));
        String fullUrl = url + queryUrl ;
        // A reload after checkout appends &transfer=success, e.g. ABC:2&transfer=success, marking
        // the load as the return from the retailer.
        if (isReload)
            fullUrl += "&transfer=success";
        Log.d(TAG, "Loading URL: " + fullUrl);
        // Hands the URL, this activity's class name and this activity as the JSinterceptor to the
        // base class's init, which loads the page.
        init(webView, fullUrl, ERetailShoppingCartActivity.this.getClass().getName(), this);
    }

    @Override
    public void pageStartedLoading(Activity activity) {
        // Activate the spinner
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void checkNetwork(Activity activity) {
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // When offline, the alert's OK button also closes the cart screen.
        if(!hasInternetConnection()) {
            showNoConnectivityAlertView(true);
        }
    }
    // endregion

    // region JSinterception functions
    @Override
    public void addQuantity(ArrayList<String> stringArrayList, Activity activity) {
        Log.i(TAG, "addQuantity: " + stringArrayList.toString());

        // The page sends the SKU as the first argument; unknown SKUs, or SKUs with no cart item,
        // are ignored.
        String sku = stringArrayList.get(0);
        ProductVariantModel pv = LOrealParisAndroidApplication.getInstance().getDataModelManager().getProductVariantBySku(sku);

        if ( pv != null) {
            ShoppingCartItem scitem = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager().findShoppingCartItem(pv.identifier);
            // Quantity is capped at 5: a count of 4 becomes 5, while a count of 5 stays put and no
            // analytics event is sent.
            if ( scitem != null && scitem.getCount() < 5)
            {
                scitem.incrementCount();
                IMAnalytics.TrackEvent("Cart-TouchIncrement", ImmutableMap.of("ProductId", scitem.getProductVariantId(), "Count", scitem.getCount()));
            }
        }
    }

    @Override
    public void cartBag(ArrayList<String> stringArrayList, Activity activity, WebView webView) {
        Log.i(TAG, "cartBag: " + stringArrayList.toString());

        final DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        final ShoppingCartManager shoppingCartManager = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager();

        String aSKUlist = stringArrayList.get(0);
        // The first argument is one comma-separated SKU list. Entries are trimmed and blanks
        // skipped, so "A1, ,B2," re-adds A1 and B2 only, and unknown SKUs are dropped.
        String [] skus = aSKUlist.split(",");
        for (String sku : skus )
        {
            sku = sku.trim();
            if (sku.isEmpty())
                continue;
            final ProductVariantModel pv = dataModelManager.getProductVariantBySku(sku);
            if ( pv != null) {
                IMAnalytics.TrackEvent("Cart-TouchReAddToCart", ImmutableMap.of("ProductId", pv.identifier));
                shoppingCartManager.addToCart(pv.identifier, false);
            }
        }

    }

    @Override
    public void closeView(Activity activity) {
        IMAnalytics.TrackEvent("Cart-Close", ImmutableMap.of("Reason", "ClosePressed"));
        finish();
    }

    @Override
    public void goToRetailer(ArrayList<String> stringArrayList, Activity activity, WebView webView) {
        IMAnalytics.TrackEvent("Cart-TouchCheckout");

        final DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        final ShoppingCartManager shoppingCartManager = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager();
        // The cart is emptied before the out-of-stock SKUs are put back, so after checkout it
        // holds only the SKUs the page listed in element 4.
        shoppingCartManager.clearCart();

        try
        {
            // Element 4, when present and non-blank, is a comma-separated out-of-stock SKU list.
            // Unlike cartBag, its entries are not trimmed before lookup.
            if (stringArrayList.size() <= 4 || stringArrayList.get(4).trim().equals("")) {
                // do nothing
            }
            else {
                String sOOS = stringArrayList.get(4);
                String sSKUs[] = sOOS.split(",");
                for (String sku : sSKUs) {
                    final ProductVariantModel pv = dataModelManager.getProductVariantBySku(sku);
                    if (pv != null) {
                        IMAnalytics.TrackEvent("Cart-OutOfStockProducts", ImmutableMap.of("ProductId", pv.identifier));
                        shoppingCartManager.addToCart(pv.identifier, false);
                    }
                }
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            String url = stringArrayList.get(0) + "://" + stringArrayList.get(2);
            i.setData(Uri.parse(url));
            // Set before startActivity so that coming back from the outside app triggers the
            // reload in onResume.
            isReopen = true;
            startActivity(i);
        }
        catch ( Exception e )
        {
            // Any failure, such as too few arguments or no app able to open the URL, is only
            // logged, and the cart has already been cleared by then.
            e.printStackTrace();
        }
    }

    @Override
    public void removeItemFromCart(ArrayList<String> stringArrayList, Activity activity, final WebView webView) {
        Log.i(TAG, "removeItemFromCart: " + stringArrayList.toString());

        final String sku = stringArrayList.get(0);
        // Kept as a local so the dialog listeners, which run later, can call back into the page.
        final WebView localWebView = webView;
        final DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        final ShoppingCartManager shoppingCartManager = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager();

        // Show an alert
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(R.string.shopping_cart_confirm_remove_item)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remove the item from the cart
                        ProductVariantModel pv = dataModelManager.getProductVariantBySku(sku);
                        if ( pv != null) {
                            shoppingCartManager.removeFromCart(pv.identifier, true);
                            IMAnalytics.TrackEvent("Cart-TouchRemove", ImmutableMap.of("ProductId", pv.identifier));
                        }

                        // The SKU is escaped before being placed inside the single-quoted
                        // JavaScript literal.
                        String confirmationUrl = String.format("javascript:multiCart.deleteCallBack('%s')", escapeJsString(sku));
                        localWebView.loadUrl( confirmationUrl);
                    }
                })
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tell the page the removal was declined
                        localWebView.loadUrl( "javascript:multiCart.deleteCallBack()");
                    }
                }) .show();

    }

    @Override
    public void removeQuantity(ArrayList<String> stringArrayList, Activity activity) {
        Log.i(TAG, "removeQuantity: " + stringArrayList.toString());

        String sku = stringArrayList.get(0);
        ProductVariantModel pv = LOrealParisAndroidApplication.getInstance().getDataModelManager().getProductVariantBySku(sku);

        if ( pv != null) {
            ShoppingCartItem scitem = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager().findShoppingCartItem(pv.identifier);
            if ( scitem != null) {
                // The count never drops below 1 here: 2 becomes 1 and 1 stays 1, so removing a
                // line goes through removeItemFromCart.
                if (scitem.getCount() > 1)
                {
                    scitem.decrementCount();
                    IMAnalytics.TrackEvent("Cart-TouchDecrement", ImmutableMap.of("ProductId", scitem.getProductVariantId(), "Count", scitem.getCount()));
                }
            }
        }
    }

    @Override
    public void showAlert(ArrayList<String> stringArrayList, Activity activity) {
        // Show the no-connectivity alert instead of the page's message when offline
        if(!hasInternetConnection()) {
            showNoConnectivityAlertView(true);
        } else {
            // The page supplies the message text as its first argument; the OK button has no
            // listener and only dismisses the dialog.
            String message = stringArrayList.get(0);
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
        // Turn off the spinner
        progressBar.setVisibility(View.INVISIBLE);
    }
    // endregion


    private void showNoConnectivityAlertView(final boolean exit) {
        // With exit true, confirming also records a No Internet close and finishes the activity;
        // every call in this class passes true.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.alert_error_title)
                .setMessage(R.string.shopping_cart_no_connectivity)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(exit) {
                            IMAnalytics.TrackEvent("Cart-Close", ImmutableMap.of("Reason", "No Internet"));
                            finish();
                        }
                    }
                }).show();
    }

    private boolean hasInternetConnection() {
        return SimpleNetworkMonitor.isNetworkConnected();
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
