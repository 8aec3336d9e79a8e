/*
 * Shows the shopping cart in a WebView by encoding each cart entry as SKU:QTY and loading the
 * country's configured cart URL with that list as a query. onCreate wires the views and the two
 * application-wide managers before calling launchCartWebView, which needs all of them. The
 * WebViewClient only toggles the spinner on page start, finish and load error.
 */
package com.ellerix.lorealparisandroid.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.common.collect.Lists;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CountryAppDataModel;
import com.ellerix.lorealparisandroid.datamodels.DataModelManager;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.lorealparisandroid.userprofile.ShoppingCartItem;
import com.ellerix.lorealparisandroid.userprofile.ShoppingCartManager;

import java.util.ArrayList;
import java.util.Locale;

public class ECommerceShoppingCartActivity extends BaseActivity {

    WebView webView;
    ShoppingCartManager shoppingCartManager;
    DataModelManager dataModelManager;
    ProgressBar progressBar;

    /**
     * onReceivedError hides the spinner as well, so a failed load does not leave it spinning.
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
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecommerce_shopping_cart);
        setupActionBar(R.layout.layout_default_action_bar);

        webView = (WebView) findViewById(R.id.ecommerceWebView);
        webView.setWebViewClient(webClient);
        progressBar = (ProgressBar) findViewById(R.id.ecommerceSpinner);
        dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        shoppingCartManager = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager();

        launchCartWebView();
    }

    private void launchCartWebView() {
        CountryAppDataModel appData = dataModelManager.getCountryAppData();
        ArrayList<String> skus = Lists.newArrayList();
        for(ShoppingCartItem item : shoppingCartManager.getShoppingCart()) {
            ProductVariantModel variant = dataModelManager.getProductVariantById(item.getProductVariantId());
            // Cart entries whose variant id no longer resolves are left out of the URL instead of
            // failing the load.
            if (variant != null) {
                // SKU:QTY
                String sku = String.format(Locale.US, "%s:%d", variant.sku, item.getCount());
                skus.add(sku);
            }
        }
        String urlBase = appData.shoppingCart.url;
        // Entries are joined with ';', so variant "A1" x2 and "B7" x1 give "cart=A1:2;B7:1", and
        // an empty cart gives "cart=". The base URL is used as-is with no separator added, so it
        // must already end where the query begins.
        String query = String.format(Locale.US, "cart=%s", TextUtils.join(";", skus));
        String urlStr = urlBase + query;
        webView.loadUrl(urlStr);
    }
}
