/*
 * Shows the user's shopping cart as a list, with a checkout button and a total price that are
 * hidden while the cart is empty. onCreate binds the list to the cart manager's items, runs both
 * update methods once, then subscribes to two property-tree paths. onValueChanged rebuilds the
 * whole list on a cart change but only recomputes the total on an item-count change. If the
 * application is not initialized, the activity finishes without building any views, and onDestroy
 * still unsubscribes in either case.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartItem;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.joda.money.CurrencyUnit;
import org.joda.money.Money;

public class ShoppingCartActivity extends LiveActivity implements PropertyTree.Subscriber {

    @Override
    public void onBackPressed() {
        IMAnalytics.TrackEvent("Cart-Close");
        super.onBackPressed();
    }

    /** Called when the user touches the checkout button */
    public void onCheckoutButtonPressed(View view) {

        IMAnalytics.TrackEvent("Cart-TouchCheckout");

        // Opens a fixed external cart page in whichever app handles the view intent; nothing from
        // the local cart is passed along.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://h5.m.taobao.com/awp/base/cart.htm"));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The update methods below look up views from this layout, so they must not run when setup
        // is skipped.
        if (!LOrealParisAndroidApplication.getInstance().isInitialized()) {
            finishInternalActivity();
        } else {
            setContentView(R.layout.activity_shopping_cart);

            setupActionBar(R.layout.layout_default_action_bar);

            final ListView shoppingListView = (ListView) findViewById(R.id.shoppingCartListView);
            final ListAdapter adapter = new ShoppingCartAdapter(this);
            shoppingListView.setAdapter(adapter);
            // The empty-state text takes the list's place whenever the adapter holds no items.
            shoppingListView.setEmptyView(findViewById(R.id.shoppingCartEmptyTextView));

            // These run before subscribing, so the first screen reflects the cart as it is now.
            updateCheckoutButton();
            updateTotal();

            PropertyTree propertyTree = getPropertyTree();
            propertyTree.subscribe("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged",
                    this);
            propertyTree.subscribe("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged",
                    this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PropertyTree propertyTree = getPropertyTree();
        propertyTree.unSubscribe(this);
    }

    private void onShoppingCartChanged() {
        final ListView shoppingCartListView = (ListView) findViewById(R.id.shoppingCartListView);
        // A fresh adapter is built rather than the old one being reused, so rows are rebound to
        // whatever list the manager returns now.
        final ListAdapter listAdapter = new ShoppingCartAdapter(this);
        shoppingCartListView.setAdapter(listAdapter);
        updateCheckoutButton();
        updateTotal();
    }

    @Override
    public void onValueChanged(String path, Object newVal) {
        // A count change only affects the total, because the row view already updates its own
        // count label when its stepper is pressed.
        if (path.equals("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged")) {

            onShoppingCartChanged();

        } else if (path.equals("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged")) {

            updateTotal();
        }
    }

    private void updateCheckoutButton() {
        List<ShoppingCartItem> items = getShoppingCartManager().getShoppingCart();
        if (items.isEmpty()) {
            findViewById(R.id.shoppingCartCheckoutButton).setVisibility(View.GONE);
        } else {
            findViewById(R.id.shoppingCartCheckoutButton).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each item's variant is looked up by id, and items with no known variant are skipped. The
     * price in minor units is turned into Money and multiplied by the count, then everything is
     * summed. For example, price 1999 in USD with count 2 gives USD 39.98, which shows as "$
     * 39.98" in a US locale. Money.total rejects a mix of currencies with an exception.
     */
    private void updateTotal() {
        View totalsLayout = findViewById(R.id.shoppingCartTotalLayout);
        TextView totalTextView = (TextView) findViewById(R.id.shoppingCartTotal);
        List<ShoppingCartItem> items = getShoppingCartManager().getShoppingCart();
        if (items.isEmpty()) {
            totalsLayout.setVisibility(View.GONE);
        } else {
            List<Money> variantCosts = Lists.newArrayList();
            DataModelManager dataModelManager = getDataModelManager();
            for (ShoppingCartItem item : items) {
                ProductVariantModel variant = dataModelManager.getProductVariantById(item.getProductVariantId());
                if (variant != null) {
                    Money currentPrice = Money.ofMinor(CurrencyUnit.of(variant.currencyCode), variant.price);
                    currentPrice = currentPrice.multipliedBy(item.getCount());
                    variantCosts.add(currentPrice);
                }
            }
            // The cart may hold items even though none of them resolved to a variant; the total
            // stays hidden in that case too.
            if (variantCosts.isEmpty()) {
                totalsLayout.setVisibility(View.GONE);
            } else {
                totalsLayout.setVisibility(View.VISIBLE);
                final Money totalPrice = Money.total(variantCosts);
                String strPrice = totalPrice.toString().replace(totalPrice.getCurrencyUnit().getCode(),
                        Currency.getInstance(totalPrice.getCurrencyUnit().getCode()).
                                getSymbol(Locale.getDefault()));
                totalTextView.setText(strPrice);
            }
        }
    }

    /**
     * The text-view id lets ArrayAdapter build its rows. The items come straight from the cart
     * manager at construction time.
     */
    class ShoppingCartAdapter extends ArrayAdapter<ShoppingCartItem> {

        ShoppingCartAdapter(Context context) {
            super(context, R.layout.view_shopping_cart_item, R.id.cartItemVariantTextView,
                  getShoppingCartManager().getShoppingCart());
        }

        /**
         * The cast assumes the row layout's root is a ShoppingCartItemView. The parent fills the
         * variant text view with the item's toString, and setShoppingCartItem then overwrites all
         * fields.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ShoppingCartItemView view =
                    (ShoppingCartItemView)super.getView(position, convertView, parent);
            view.setShoppingCartItem(getItem(position));

            return view;
        }
    }

}
