/*
 * A grid cell that shows a variant's thumbnail, its product's name and a "new" watermark, and
 * forwards taps on its info button to a listener. The owning adapter sets the listener once and
 * calls setProduct on each bind, which redraws the cell.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.ProductModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;

public class ProductPickerItemView extends RelativeLayout
{	
	private ImageSpinnerControl thumbnailImageView;
	private TextView productNameTextView;
	private ImageView newWatermarkImageView;

	private ProductModel product;
	private ProductVariantModel variant;
	
	private ProductPickerItemViewListener listener;

	public ProductPickerItemView(Context context)
	{
		super(context);
	}

	public ProductPickerItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ProductPickerItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		thumbnailImageView = (ImageSpinnerControl)findViewById(R.id.productItemThumbnailImageView);
		productNameTextView = (TextView)findViewById(R.id.productItemNameTextView);
		newWatermarkImageView = (ImageView)findViewById(R.id.newWatermarkImageView);
		
		findViewById(R.id.productItemInfoButton).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes the view itself, so the listener reads whichever variant is currently
				// bound to a recycled cell.
				if (listener != null) listener.onProductPickerItemInfoClicked(ProductPickerItemView.this);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Passing the width spec as the height keeps the cell square, with its height following
		// the column width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	public void setProductPickerItemViewListener(ProductPickerItemViewListener listener)
	{
		this.listener = listener;
	}

	public void setProduct(ProductModel product, ProductVariantModel variant)
	{
		this.product = product;
		setVariant(variant);
	}
	
	@Override
	public void setSelected(boolean selected)
	{
		if(selected)
		{
			setBackgroundResource(R.drawable.product_item_selector);
		}
		else
		{
			setBackgroundResource(R.drawable.view_with_gray_border);
		}
	}
	
	public ProductModel getProduct()
	{
		return this.product;
	}
	
	public void setVariant(ProductVariantModel variant)
	{
		this.variant = variant;
		updateViews();
	}

	public ProductVariantModel getVariant()
	{
		return variant;
	}

	private void updateViews()
	{
		if(variant != null)
		{
			// The image is reset before the new URL is set, so a recycled cell drops the previous
			// thumbnail; a null variant leaves the image as it was.
			thumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			// An empty variant thumbnail falls back to its product's thumbnail.
			String s = Strings.isNullOrEmpty(variant.thumbnail) ? variant.product.thumbnail : variant.thumbnail;
			
			thumbnailImageView.setImageUrl(s, CachedHttpDownloader.getImageLoader());
		}
		
		// Update the product name and the new watermark
		if(product != null)
		{
			productNameTextView.setText(product.name);
			// Hidden with INVISIBLE rather than GONE, so the cell's layout keeps the watermark's
			// space; a null product blanks the name but leaves the watermark unchanged.
			newWatermarkImageView.setVisibility(LOrealParisAndroidApplication.getInstance().getMakeupRecorder().isNewProduct(product) ? View.VISIBLE : View.INVISIBLE);
		}
		else
		{
			productNameTextView.setText("");
		}
	}

	public interface ProductPickerItemViewListener
	{
		public void onProductPickerItemInfoClicked(ProductPickerItemView productItem);
	}
}
