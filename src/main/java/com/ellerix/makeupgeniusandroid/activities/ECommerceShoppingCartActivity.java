/*
 * Shows the user's shopping cart in a WebView by encoding each resolvable cart item as a
 * SKU-and-count pair in a query string appended to the country's configured cart URL. onCreate
 * closes the activity at once if the application singleton is not initialized. Otherwise it wires
 * the views and managers, and only then calls launchCartWebView, which reads both managers. The
 * WebViewClient shares the progressBar field with the activity, showing it while a page loads and
 * hiding it when loading finishes or fails.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.common.collect.Lists;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CountryAppDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartItem;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity to host e-commerce shopping cart
 */
public class ECommerceShoppingCartActivity extends BaseActivity {

    WebView webView;
    ProgressBar progressBar;

    ShoppingCartManager shoppingCartManager;
    DataModelManager dataModelManager;

    /**
     * Drives the spinner from page lifecycle events. It reads progressBar, which is assigned just
     * after this client is attached; that is fine because nothing loads until launchCartWebView
     * runs at the end of onCreate.
     */
    WebViewClient webClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hiding the spinner on error as well keeps a failed load from leaving it visible.
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure that we have been initialized
        if(!LOrealParisAndroidApplication.getInstance().isInitialized())
        {
            // This means that we are in a broken state
            finish();
            return;
        }

        // Set the content view
        setContentView(R.layout.activity_ecommerce_shopping_cart);
        setupActionBar(R.layout.layout_default_action_bar);

        // Get handles to our controls
        webView = (WebView)findViewById(R.id.ecommerceWebView);
        webView.setWebViewClient(webClient);
        progressBar = (ProgressBar)findViewById(R.id.ecommerceSpinner);

        dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        shoppingCartManager = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager();

        launchCartWebView();
    }

    private void launchCartWebView() {
        // Get the country app data
        CountryAppDataModel countryAppDataModel = dataModelManager.getCountryAppData();

        // Grab a list of the shopping cart SKUs
        ArrayList<String> skus = Lists.newArrayList();
        // Cart items whose variant id no longer resolves to a product variant are dropped without
        // notice, so the page can list fewer lines than the stored cart.
        for(ShoppingCartItem item : shoppingCartManager.getShoppingCart()) {
            ProductVariantModel productVariantModel = dataModelManager.getProductVariantById(item.getProductVariantId());
            // If we find a valid product variant, use the SKU
            if(productVariantModel!=null) {
                // Each entry is sku:count; for example, variant sku ABC with count 2 gives ABC:2.
                // Locale.US keeps the count in ASCII digits.
                String sku = String.format(Locale.US, "%s:%d", productVariantModel.sku, item.getCount());
                skus.add(sku);
            }
        }

        // Build a custom URL
        String url = countryAppDataModel.shoppingCart.url;
        // Entries are joined with semicolons, so ABC:2 and XYZ:1 give cart=ABC:2;XYZ:1, and an
        // empty cart gives just cart=.
        String queryUrl = String.format(Locale.US, "cart=%s", TextUtils.join(";", skus));
        // No separator is inserted, so the configured URL has to end exactly where the cart
        // parameter can follow.
        String fullUrl = url+queryUrl;

        // Load the web view
        webView.loadUrl(fullUrl);
    }
}
