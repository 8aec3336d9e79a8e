/*
 * Displays one cart row and handles its buttons. onFinishInflate caches the child views and
 * attaches click listeners. setShoppingCartItem binds an item and fills the labels from the
 * variant model looked up by id. When the country code is "CN", the count stepper is hidden and a
 * buy button opens the product's checkout URL. Otherwise the buy button is hidden and the stepper
 * keeps the count between 1 and 5. The listeners read the item field at click time, so a recycled
 * row acts on whichever item was bound last, and an item must be bound before any click.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartItem;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartManager;

import java.util.Currency;
import java.util.Locale;

import org.joda.money.CurrencyUnit;
import org.joda.money.Money;

public class ShoppingCartItemView extends RelativeLayout {

    /**
     * Stays null until setShoppingCartItem is called; every click handler and update method
     * dereferences it.
     */
    private ShoppingCartItem shoppingCartItem;

    ImageSpinnerControl thumbnailImageView;
    TextView categoryTextView;
    TextView productTextView;
    TextView variantTextView;
    TextView priceTextView;
    TextView countTextView;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbnailImageView = (ImageSpinnerControl) findViewById(R.id.cartItemImageview);
        categoryTextView = (TextView) findViewById(R.id.cartItemCategoryTextView);
        productTextView = (TextView) findViewById(R.id.cartItemProductTextView);
        variantTextView = (TextView) findViewById(R.id.cartItemVariantTextView);
        priceTextView = (TextView) findViewById(R.id.cartItemPriceTextView);
        countTextView = (TextView) findViewById(R.id.cartItemCountTextView);

        // Removes the item by its variant id through the application-wide cart manager rather than
        // touching the adapter directly.
        findViewById(R.id.cartItemDeleteButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                IMAnalytics.TrackEvent("Cart-TouchRemove",
                        ImmutableMap.of("ProductId", shoppingCartItem.getProductVariantId()));

                ShoppingCartManager shoppingCartManager = LOrealParisAndroidApplication.getInstance().
                        getUserProfileManager().
                        getShoppingCartManager();
                shoppingCartManager.removeFromCart(shoppingCartItem.getProductVariantId(), true);
            }
        });

        // In the layout editor's preview, the application singleton is not touched, so neither the
        // buy button nor the stepper is wired up.
        if (!isInEditMode()) {
            if (LOrealParisAndroidApplication.getInstance().getCountryCode().equals("CN")) {
                findViewById(R.id.cartItemStepperLayout).setVisibility(View.GONE);
                Button buyButton = (Button)findViewById(R.id.buyButton);
                buyButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ProductVariantModel variant =
                                LOrealParisAndroidApplication.getInstance().getDataModelManager().
                                        getProductVariantById(shoppingCartItem.getProductVariantId());
                        // The checkout link belongs to the product, not the variant, so every
                        // variant of one product opens the same page.
                        ProductModel product = variant.product;

                        String url = product.checkoutUrl;
                        // With a null or empty URL, the tap does nothing and no event is tracked.
                        if (!Strings.isNullOrEmpty(url)) {
                            IMAnalytics.TrackEvent("Cart-TouchBuy",
                                    ImmutableMap.of("ProductId", shoppingCartItem.getProductVariantId(),
                                            "Url", url));

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            getContext().startActivity(intent);
                        }
                    }
                });
            } else {
                findViewById(R.id.buyButton).setVisibility(View.GONE);

                findViewById(R.id.cartItemDecrementButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The count never drops below 1 from this button. For example, at count 1
                        // a tap changes nothing, and taking the item out is left to the delete
                        // button.
                        if (shoppingCartItem.getCount() > 1) {
                            shoppingCartItem.decrementCount();
                            IMAnalytics.TrackEvent("Cart-TouchDecrement",
                                    ImmutableMap.of("ProductId", shoppingCartItem.getProductVariantId(),
                                            "Count", shoppingCartItem.getCount()));
                            // Only the count label is refreshed; the unit price shown is
                            // unchanged.
                            updateCount();
                        }
                    }
                });

                findViewById(R.id.cartItemIncrementButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The count is capped at 5. For example, at count 5 a tap changes nothing
                        // and no event is sent.
                        if (shoppingCartItem.getCount() < 5) {
                            shoppingCartItem.incrementCount();
                            IMAnalytics.TrackEvent("Cart-TouchIncrement",
                                    ImmutableMap.of("ProductId", shoppingCartItem.getProductVariantId(),
                                            "Count", shoppingCartItem.getCount()));
                            updateCount();
                        }
                    }
                });
            }
        }

    }

    /**
     * Called by the adapter's getView each time a row is bound or reused, so all labels are
     * rewritten on every call.
     */
    public void setShoppingCartItem(ShoppingCartItem shoppingCartItem) {
        this.shoppingCartItem = shoppingCartItem;
        updateViews();
    }

    public ShoppingCartItem getShoppingCartItem() {
        return this.shoppingCartItem;
    }

    public ShoppingCartItemView(Context context) {
        super(context);
    }

    public ShoppingCartItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShoppingCartItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fills every label from the variant, its product and that product's category.
     */
    private void updateViews() {
        ProductVariantModel variant = productVariantModel();
        if (variant != null) {
            // a recycled view may have been hidden for an earlier item
            this.setVisibility(View.VISIBLE);
            ProductModel product = variant.product;
            CategoryModel category = product.category;
            thumbnailImageView.setImageUrl(variant.thumbnail, CachedHttpDownloader.getImageLoader());
            categoryTextView.setText(category.name);
            productTextView.setText(product.name);
            variantTextView.setText(variant.name);
            // ofMinor scales by the currency's number of decimal places, so 1250 in JPY is 1250
            // yen while 1250 in USD is 12.50. The ISO code in the resulting string is then
            // replaced by the default locale's symbol.
            Money currentPrice = Money.ofMinor(CurrencyUnit.of(variant.currencyCode), variant.price);
            String strPrice = currentPrice.toString().replace(currentPrice.getCurrencyUnit().getCode(),
                    Currency.getInstance(variant.currencyCode).
                            getSymbol(Locale.getDefault()));
            priceTextView.setText(strPrice);

            countTextView.setText(Integer.toString(shoppingCartItem.getCount()));
        } else {
            // A row whose variant id cannot be resolved collapses, matching updateTotal, which
            // skips the same items.
            this.setVisibility(View.GONE);
        }
    }

    private void updateCount() {
        countTextView.setText(Integer.toString(shoppingCartItem.getCount()));
    }


    /**
     * Looks the variant up again on each call and may return null when the id is unknown.
     */
    private ProductVariantModel productVariantModel() {
        return LOrealParisAndroidApplication.getInstance().getDataModelManager().
                getProductVariantById(shoppingCartItem.getProductVariantId());
    }

}
