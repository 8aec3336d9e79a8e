/*
 * Lists the items in the shopping cart, shows the checkout button only when the cart has items,
 * and shows a total built from catalog variant prices. It subscribes to two property tree paths in
 * onCreate and unsubscribes in onDestroy. A cart change rebuilds the list adapter, button and
 * total, while an item-count change only recomputes the total. Checkout opens a fixed web cart
 * page in a viewer chosen by the system.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.DataModelManager;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.lorealparisandroid.userprofile.ShoppingCartItem;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

import ly.count.android.api.Countly;

import org.joda.money.CurrencyUnit;
import org.joda.money.Money;

public class ShoppingCartActivity extends LiveActivity implements PropertyTree.Subscriber
{
    /**
     * Backed by the list getShoppingCart returns when the adapter is built, which is why cart
     * changes create a new adapter.
     */
    class ShoppingCartAdapter extends ArrayAdapter<ShoppingCartItem>
    {
        ShoppingCartAdapter(Context context)
        {
            super(context,
                    R.layout.view_shopping_cart_item,
                    R.id.cartItemVariantTextView,
                    getShoppingCartManager().getShoppingCart()
            );
        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The cast relies on the root of view_shopping_cart_item being a ShoppingCartItemView;
            // super handles reuse of convertView.
            ShoppingCartItemView view = (ShoppingCartItemView) super.getView(
                    position,
                    convertView,
                    parent
            );

            // Binds the item after super has set the text of cartItemVariantTextView.
            view.setShoppingCartItem(getItem(position));

            return view;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Recorded before super, which closes the screen.
        Countly.sharedInstance().recordEvent("Cart-Close", 1);
        super.onBackPressed();
    }

    public void onCheckoutButtonPressed(View view)
    {
        Countly.sharedInstance().recordEvent("Cart-TouchCheckout",1);
        // Opens a fixed external web cart page with ACTION_VIEW.
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://h5.m.taobao.com/awp/base/cart.htm"));
        startActivity(intent);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);
        setupActionBar(R.layout.layout_default_action_bar);

        ListView listView = (ListView) findViewById(R.id.shoppingCartListView);
        listView.setAdapter(new ShoppingCartAdapter(this));
        // The empty-view text is shown whenever the adapter has no items.
        listView.setEmptyView(findViewById(R.id.shoppingCartEmptyTextView));

        // Initial state is computed before subscribing; later updates come through onValueChanged.
        updateCheckoutButton();
        updateTotal();

        PropertyTree propertyTree = getPropertyTree();
        propertyTree.subscribe("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged",
                               this
        );
        propertyTree.subscribe("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged",
                this
        );
    }

    /* (non-Javadoc)
     * @see com.ellerix.lorealparisandroid.activities.LiveActivity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unsubscribes from both paths after super.onDestroy.
        getPropertyTree().unSubscribe(this);
    }

    private void onShoppingCartChanged()
    {
        ListView listView = (ListView) findViewById(R.id.shoppingCartListView);
        // A fresh adapter picks up whatever list getShoppingCart returns now.
        listView.setAdapter(new ShoppingCartAdapter(this));

        updateCheckoutButton();
        updateTotal();
    }

    @Override
    public void onValueChanged(String path, Object newVal)
    {
        // Paths must match the subscribed strings exactly; any other path is ignored.
        if (path.equals("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged"))
        {
            onShoppingCartChanged();
        }
        else if (path.equals("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged"))
        {
            // A count change leaves the rows as they are and recomputes only the total.
            updateTotal();
        }
    }

    private void updateCheckoutButton()
    {
        // Hidden when the cart is empty, shown otherwise.
        if (getShoppingCartManager().getShoppingCart().isEmpty())
        {
            findViewById(R.id.shoppingCartCheckoutButton).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.shoppingCartCheckoutButton).setVisibility(View.VISIBLE);
        }
    }

    private void updateTotal()
    {
        View totalsLayout = findViewById(R.id.shoppingCartTotalLayout);
        TextView totalsTextView = (TextView) findViewById(R.id.shoppingCartTotal);
        List<ShoppingCartItem> items = getShoppingCartManager().getShoppingCart();

        // An empty cart hides the whole totals area.
        if (items.isEmpty())
        {
            totalsLayout.setVisibility(View.GONE);
        }
        else
        {
            List<Money> prices = Lists.newArrayList();
            DataModelManager dataModelManager = getDataModelManager();

            for (ShoppingCartItem item : items)
            {
                // Items whose variant is not in the catalog are skipped, so the total covers only
                // known variants.
                ProductVariantModel productVariant = dataModelManager.getProductVariantById(item.getProductVariantId());

                if (productVariant != null)
                {
                    Money price = Money.ofMinor(CurrencyUnit.of(productVariant.currencyCode),
                                                productVariant.price
                                               );

                    price = price.multipliedBy(item.getCount());
                    prices.add(price);
                }
            }

            // If no item matched a catalog variant, the totals area is hidden as for an empty
            // cart.
            if (prices.isEmpty())
            {
                totalsLayout.setVisibility(View.GONE);
            }
            else
            {
                totalsLayout.setVisibility(View.VISIBLE);

                // Money.total expects every price in one currency; Joda-Money throws when the
                // currencies differ.
                Money totalPrice = Money.total(prices);

                // Show the currency symbol instead of the ISO currency code
                String strPrice = totalPrice.toString();
                // Joda-Money prints "USD 59.97", so replacing the code with the default-locale
                // symbol gives, for example, "$ 59.97", keeping the space.
                strPrice = strPrice.replace(totalPrice.getCurrencyUnit().getCode(),
                        Currency.getInstance(totalPrice.getCurrencyUnit().getCode()).getSymbol(Locale.getDefault()));

                totalsTextView.setText(strPrice);
            }
        }
    }
}
