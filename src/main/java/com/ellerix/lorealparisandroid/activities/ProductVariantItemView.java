/*
 * Draws one product variant as a round or square image thumbnail, a swatch image, or a flat colour
 * circle, and shows an outline while the variant is selected. The child views are looked up in
 * onFinishInflate, so the view has to come from layout inflation before setVariant or setSelected
 * is called. setDisplayThumbnail and setDrawSquareImage have to be set before setVariant, because
 * it reads them to decide which children are shown. Outside production, setVariant also installs a
 * long-press that opens a variant info screen.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.common.base.Strings;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.EnumUtils;

public class ProductVariantItemView extends RelativeLayout
{
	//==============================================================================================
	// Private Data
	//==============================================================================================

    private ImageSpinnerControl thumbnailCircleImageView;
    private ImageSpinnerControl thumbnailSquareImageView;
    private CircularView thumbnailCircleColorView;
    private ImageView shadow, outline;
	private ProductVariantModel variant;
	/**
	 * Both flags start false, so without the setters a circular swatch or colour circle is drawn.
	 */
	private boolean displayThumbnail, drawSquareImage;

	//==============================================================================================
	// Constructor / Destructor
	//==============================================================================================

    public ProductVariantItemView(Context context)
    {
        super(context);
    }

    public ProductVariantItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProductVariantItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
    	super(context, attrs, defStyleAttr);
    }

    //==============================================================================================
    // Public Methods
    //==============================================================================================

    public ProductVariantModel getVariant() {
        return this.variant;
    }

    //==============================================================================================
    // Protected Methods
    //==============================================================================================

    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	this.thumbnailCircleImageView = (ImageSpinnerControl)this.findViewById(R.id.productVariantItemCircleImageView);
        this.thumbnailSquareImageView = (ImageSpinnerControl)this.findViewById(R.id.productVariantItemSquareImageView);
        this.thumbnailCircleColorView = (CircularView)this.findViewById(R.id.productVariantItemColorView);
        this.shadow = (ImageView)this.findViewById(R.id.shadow);
        this.outline = (ImageView)this.findViewById(R.id.outline);
    }

    /**
     * Applies the same size to every direct child rather than to this layout itself, and creates
     * layout params for any child that has none.
     */
    public void setDimensions(int width, int height) {
		for(int i=0; i<this.getChildCount(); ++i) {
			View child = this.getChildAt(i);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)child.getLayoutParams();
			if(layoutParams == null) {
				layoutParams = new RelativeLayout.LayoutParams(width, height);
			}
			layoutParams.width = width;
			layoutParams.height = height;
			child.setLayoutParams(layoutParams);
		}
    }
    
    public void setDisplayThumbnail(boolean displayThumbnail) {
		this.displayThumbnail = displayThumbnail;
	}

	public void setDrawSquareImage(boolean drawSquareImage) {
		this.drawSquareImage = drawSquareImage;
	}

	@Override
	public void setSelected(boolean selected) {
		// Only toggles the outline and does not call the base class, so View's own selected state
		// is left unchanged.
		this.outline.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void setVariant(ProductVariantModel variant) {
        this.variant = variant;
		// The square image is shown alone, while the circle image is shown together with its
		// shadow.
		this.thumbnailSquareImageView.setVisibility(this.drawSquareImage ? View.VISIBLE : View.GONE);
		this.thumbnailCircleImageView.setVisibility(this.drawSquareImage ? View.GONE : View.VISIBLE);
		this.shadow.setVisibility(this.drawSquareImage ? View.GONE : View.VISIBLE);
		if(this.displayThumbnail) {
			this.thumbnailCircleColorView.setVisibility(View.INVISIBLE);
			// Falls back to the product's thumbnail when the variant's own thumbnail is null or
			// empty.
			String thumbnailPath = Strings.isNullOrEmpty(this.variant.thumbnail) ? this.variant.product.thumbnail : this.variant.thumbnail;
			ImageSpinnerControl thumbnailImageView = this.drawSquareImage ? this.thumbnailSquareImageView : this.thumbnailCircleImageView;
			thumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			thumbnailImageView.setImageUrl(thumbnailPath, CachedHttpDownloader.getImageLoader());
		}
		else if(Strings.isNullOrEmpty(variant.swatchThumbnail)) {
			this.thumbnailCircleImageView.setVisibility(View.GONE);
			this.thumbnailSquareImageView.setVisibility(View.GONE);
			this.thumbnailCircleColorView.setVisibility(View.VISIBLE);
			int color;
			try {
				// The stored colour has no '#', e.g. "FF0000" becomes "#FF0000", which is red; a
				// null value becomes "#null", parseColor throws, and the colour falls back to
				// opaque black.
				color = Color.parseColor("#"+variant.variantColor);
			} catch (IllegalArgumentException e) {
				color = 0xff000000;
			}
			this.thumbnailCircleColorView.setColor(color);
		}
		else {
			this.thumbnailCircleColorView.setVisibility(View.GONE);
			ImageSpinnerControl thumbnailImageView = this.drawSquareImage ? this.thumbnailSquareImageView : this.thumbnailCircleImageView;
			thumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			thumbnailImageView.setImageUrl(this.variant.swatchThumbnail, CachedHttpDownloader.getImageLoader());
		}
		
		// The listener is replaced on each setVariant. It reads getVariant at click time, so it
		// reports the variant currently shown, and it needs the context to be a CameraActivity.
		if(LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
			this.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					Intent intent = new Intent(ProductVariantItemView.this.getContext(), AppInfoActivity.class);
					EnumUtils.serialize(AppInfoActivity.AvailableViews.VariantInfo).to(intent);
					intent.putExtra("variantId", ProductVariantItemView.this.getVariant().identifier);
					((CameraActivity)ProductVariantItemView.this.getContext()).startInternalActivity(intent);
					return true;
				}
			});
		}
	}
}
