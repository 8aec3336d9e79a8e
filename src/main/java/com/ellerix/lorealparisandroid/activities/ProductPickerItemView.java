/*
 * Shows one product tile in the picker grid: a thumbnail taken from the chosen variant and the
 * product name, plus an info button whose clicks go to a registered listener. The child views are
 * looked up once when inflation finishes, so the picker's adapter inflates the tile, sets the
 * listener and then calls setProduct on each bind. Every setter that changes the product or
 * variant redraws the tile at once through updateViews.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.ProductModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;

public class ProductPickerItemView extends RelativeLayout {

	public interface ProductPickerItemViewListener {
		
		void onProductPickerItemInfoClicked(ProductPickerItemView item);
	}
	
	private ProductPickerItemViewListener listener;
	private ProductModel product;
	private ProductVariantModel variant;
	private ImageSpinnerControl thumbnailImageView;
	private TextView productNameTextView;
	
	public ProductPickerItemView(Context context) {
		super(context);
	}
	
	public ProductPickerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProductPickerItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
	    super.onFinishInflate();
	    
	    // These lookups must run before any setProduct or setVariant call, since updateViews
	    // writes straight into these fields.
	    thumbnailImageView = (ImageSpinnerControl) findViewById(R.id.productItemThumbnailImageView);
	    productNameTextView = (TextView) findViewById(R.id.productItemNameTextView);
	    findViewById(R.id.productItemInfoButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clicks that arrive before a listener is registered are ignored.
				if (listener != null) {
					listener.onProductPickerItemInfoClicked(ProductPickerItemView.this);
				}
			}
	    });
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec as both dimensions makes the tile square, its height following
		// the grid column width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
	
	public void setProductPickerItemViewListener(ProductPickerItemViewListener listener) {
		this.listener = listener;
	}

	public void setProduct(ProductModel product, ProductVariantModel variant) {
		// The product is stored before setVariant so that updateViews sees both the new product
		// and the new variant in one pass.
		this.product = product;
		setVariant(variant);
	}
	
	public void setSelected(boolean selected) {
		if (selected) {
			setBackgroundResource(R.drawable.product_item_selector);
		} else {
			setBackgroundResource(R.layout.view_with_gray_border);
		}
	}
	
	public ProductModel getProduct() {
		return this.product;
	}
	
	public void setVariant(ProductVariantModel variant) {
		this.variant = variant;
		updateViews();
	}
	
	public ProductVariantModel getVariant() {
		return variant;
	}
	
	/**
	 * Private methods
	 */
	
	private void updateViews() {
		
		// Set the thumbnail image
		if (variant != null) {
			// This runs only when there is a variant; with none, the thumbnail keeps its previous
			// image, which on a recycled tile belongs to another product.
			thumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			thumbnailImageView.setImageUrl(variant.thumbnail, CachedHttpDownloader.getImageLoader());
		}
		
		// Set the product name
		if (product != null) {	
			productNameTextView.setText(product.name);
		} else {
			productNameTextView.setText("");
		}
	}
}
