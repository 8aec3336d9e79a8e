/*
 * Shows one shopping cart entry as a row and lets the user change or remove it. After inflation,
 * onFinishInflate binds the child views and wires the buttons. setShoppingCartItem then stores the
 * item and fills the row from the product variant, looked up by id through the data model manager.
 * For country code "CN" the quantity stepper is hidden and a buy button opens the product's
 * checkout URL. For any other country the buy button is hidden, and the increment and decrement
 * buttons keep the count between 1 and 5. All listeners read shoppingCartItem when clicked, so an
 * item must be set before the row can respond.
 */
package com.ellerix.lorealparisandroid.activities;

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
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CategoryModel;
import com.ellerix.lorealparisandroid.datamodels.ProductModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.lorealparisandroid.userprofile.ShoppingCartItem;
import com.ellerix.lorealparisandroid.userprofile.ShoppingCartManager;

import java.util.Currency;
import java.util.Locale;

import ly.count.android.api.Countly;

import org.joda.money.CurrencyUnit;
import org.joda.money.Money;

/**
 * Must be inflated from a layout that contains every cart item id looked up below, or findViewById
 * returns null and the casts or listener calls fail.
 */
@SuppressWarnings("deprecation")
public class ShoppingCartItemView extends RelativeLayout
{
	// ================= instance data ===================
	
	TextView countTextView;
	
	/**
	 * Shows the variant thumbnail, loaded through the shared image loader of the cached
	 * downloader.
	 */
	ImageSpinnerControl thumbnailImageView;
	
	TextView categoryTextView;
	
	TextView productTextView;
	
	TextView variantTextView;
	
	TextView priceTextView;
	
	/**
	 * Null until setShoppingCartItem is called; updateViews, updateCount and every click listener
	 * dereference it.
	 */
	private ShoppingCartItem shoppingCartItem;
	
	// ================= Construction ===================
	
	public ShoppingCartItemView(Context context) 
	{
	    super(context);
	}

	public ShoppingCartItemView(Context context, AttributeSet attrs) 
	{
	    super(context, attrs);
	}

	public ShoppingCartItemView(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);
	}
		
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// Children are looked up here rather than in the constructors because they exist only once
		// inflation has finished.
		thumbnailImageView = (ImageSpinnerControl)findViewById(R.id.cartItemImageview);
		categoryTextView = (TextView)findViewById(R.id.cartItemCategoryTextView);
		productTextView = (TextView)findViewById(R.id.cartItemProductTextView);
		variantTextView = (TextView)findViewById(R.id.cartItemVariantTextView);
		priceTextView = (TextView)findViewById(R.id.cartItemPriceTextView);
		countTextView = (TextView)findViewById(R.id.cartItemCountTextView);
		
		View deleteButton = findViewById(R.id.cartItemDeleteButton);
		deleteButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The analytics event is recorded before removal, keyed by the variant id, while
				// the item is still referenced.
				Countly.sharedInstance().recordEvent("Cart-TouchRemove", ImmutableMap.of("ProductId", shoppingCartItem.getProductVariantId()), 1);
				
				ShoppingCartManager shoppingCartManager = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager();
				// Removal goes through the shared cart manager by variant id; this view does not
				// hide or clear itself here.
				shoppingCartManager.removeFromCart(shoppingCartItem.getProductVariantId(), true);
			}
		});
		
		// The layout editor has no running application or country code, so button wiring is
		// skipped in edit mode.
		if(!isInEditMode())
		{
			String countryCode = LOrealParisAndroidApplication.getInstance().getCountryCode();
			// In China, purchase happens through an external checkout page instead of a quantity
			// stepper.
			if(countryCode.equals("CN"))
			{
				View cartItemStepperLayout = findViewById(R.id.cartItemStepperLayout);
				cartItemStepperLayout.setVisibility(View.GONE);
				Button buyButton = (Button)findViewById(R.id.buyButton);
				buyButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The variant is looked up again at click time instead of reusing what
						// updateViews displayed.
						ProductVariantModel productVariantModel = LOrealParisAndroidApplication.getInstance().getDataModelManager().getProductVariantById(shoppingCartItem.getProductVariantId());
						ProductModel productModel = productVariantModel.product;
						String url = productModel.checkoutUrl;
						// A null or empty checkout URL makes the tap do nothing, and no event is
						// recorded.
						if(!Strings.isNullOrEmpty(url))
						{
							// Launch an implicit intent with the URI as the data
							Countly.sharedInstance().recordEvent("Cart-TouchBuy", ImmutableMap.of("ProductId", shoppingCartItem.getProductVariantId(), "Url", url), 1);
							// ACTION_VIEW with the URL lets the system choose which installed app
							// handles the address.
							Intent intent = new Intent(Intent.ACTION_VIEW, 
									Uri.parse(url));
							getContext().startActivity(intent);
						}
					}
				});
			}
			else
			{
				View buyButton = findViewById(R.id.buyButton);
				buyButton.setVisibility(View.GONE);
				View decrementButton = findViewById(R.id.cartItemDecrementButton);
				decrementButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// The lower bound is 1: at count 1 the tap is ignored, so an entry leaves
						// the cart only through the delete button.
						if(shoppingCartItem.getCount() > 1)
						{
							shoppingCartItem.decrementCount();
							// The logged count is read after the change, so going from 3 to 2
							// records Count 2.
							Countly.sharedInstance().recordEvent("Cart-TouchDecrement", ImmutableMap.of("ProductId", shoppingCartItem.getProductVariantId(), "Count", shoppingCartItem.getCount()), 1);
							// Only the count text is refreshed; the new count is set on the item
							// object and no cart manager call is made here.
							updateCount();
						}
					}
				});
				
				View incrementButton = findViewById(R.id.cartItemIncrementButton);
				incrementButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// The upper bound is 5: going from 4 to 5 is accepted, and a tap at 5 is
						// ignored.
						if(shoppingCartItem.getCount() < 5)
						{
							shoppingCartItem.incrementCount();
							Countly.sharedInstance().recordEvent("Cart-TouchIncrement", ImmutableMap.of("ProductId", shoppingCartItem.getProductVariantId(), "Count", shoppingCartItem.getCount()), 1);
							updateCount();
						}
					}
				});
			}
		}
	}
	
	// ============= Dependency injection ==============
	
	public void setShoppingCartItem(ShoppingCartItem item)
	{
		// updateViews runs at once, so this must be called after inflation, when the child view
		// fields are bound.
		shoppingCartItem = item;
		updateViews();
	}
	
	public ShoppingCartItem getShoppingCartItem()
	{
		return shoppingCartItem;
	}
	
	// ============== Internals ===================
	
	private void updateViews()
	{
		// A variant id with no matching model hides the whole row instead of showing stale or
		// empty data.
		ProductVariantModel productVariantModel = productVariantModel();
		if(productVariantModel != null)
		{
			// Visibility is reset because the same view may have been hidden for an earlier item.
			setVisibility(View.VISIBLE);
			ProductModel product = productVariantModel.product;
			CategoryModel category = product.category;
			
			thumbnailImageView.setImageUrl(productVariantModel.thumbnail, CachedHttpDownloader.getImageLoader());
			categoryTextView.setText(category.name);
			productTextView.setText(product.name);
			variantTextView.setText(productVariantModel.name);
			
			// Price is stored in minor units. For example, currency EUR with price 1999 gives
			// 19.99; Money prints "EUR 19.99", and the code is replaced by the default-locale
			// symbol, such as "€ 19.99".
			Money price = Money.ofMinor(CurrencyUnit.of(productVariantModel.currencyCode), productVariantModel.price);
			String currencySymbol = price.toString().replace(price.getCurrencyUnit().getCode(), Currency.getInstance(productVariantModel.currencyCode).getSymbol(Locale.getDefault() ));
			priceTextView.setText(currencySymbol);
	
			countTextView.setText(Integer.toString(shoppingCartItem.getCount()));
		}
		else
		{
			setVisibility(View.GONE);
		}
	}
	
	/**
	 * Refreshes only the quantity label, so the stepper buttons avoid re-binding the image and
	 * texts.
	 */
	private void updateCount()
	{
		countTextView.setText(Integer.toString(shoppingCartItem.getCount()));
	}
	
	/**
	 * Can return null when the data model has no such variant; updateViews treats that as a hidden
	 * row.
	 */
	private ProductVariantModel productVariantModel()
	{
		return LOrealParisAndroidApplication.getInstance().getDataModelManager().getProductVariantById(shoppingCartItem.getProductVariantId());
	}
}
