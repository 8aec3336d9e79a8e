/*
 * A tile that shows one worn item in either looks mode or products mode. Looks mode shows a given
 * variant's thumbnail with no controls. Products mode shows a category: the current look's variant
 * for it with info and delete buttons, or, if there is none, the category image with an add label
 * and the category name. Each mode setter stores its state and calls updateViews, which picks the
 * layout. Child views are found in onFinishInflate, so the setters work only after inflation.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CategoryModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;

import java.util.Locale;

public class CurrentlyWearingItemView extends RelativeLayout {
	private ImageSpinnerControl imageView;
	private ImageButton infoButton;
	private ImageButton deleteButton;
	private TextView addTextView;
	private TextView categoryNameTextView;
	private CategoryModel category;
	/**
	 * May be null; each click handler checks it first.
	 */
	private CurrentlyWearingItemViewListener listener;
	private boolean looksMode;
	/**
	 * In products mode, null means the current look has no variant in this category.
	 */
	private ProductVariantModel variant;
	/**
	 * A pixel offset from a dimension resource, used as the top and bottom margin around variant
	 * thumbnails.
	 */
	private int variantVerticalMargin;

	public CurrentlyWearingItemView(Context context) {
		super(context);
	}

	public CurrentlyWearingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CurrentlyWearingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		imageView = (ImageSpinnerControl) findViewById(R.id.currentlyWearingImageView);
		addTextView = (TextView) findViewById(R.id.currentlyWearingAddTextView);
		categoryNameTextView = (TextView) findViewById(R.id.currentlyWearingCategoryTextView);
		infoButton = (ImageButton) findViewById(R.id.currentlyWearingInfoButton);
		deleteButton = (ImageButton) findViewById(R.id.currentlyWearingDeleteButton);
		
		variantVerticalMargin = getResources().getDimensionPixelOffset(R.dimen.try_it_on_variants_list_vertical_margin);
		
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored in looks mode. In products mode the variant passed on may be null.
				if (!looksMode && listener != null) {
					listener.onCurrentlyWearingItemImageClick(category, variant);
				}
			}
		});
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCurrentlyWearingItemInfoClick(variant);
				}
			}			
		});
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCurrentlyWearingItemDeleteClick(variant);
				}
			}			
		});
	}
	
	public void setListener(CurrentlyWearingItemViewListener listener) {
		this.listener = listener;
	}
	
	public void setLooksMode(ProductVariantModel variant) {
		looksMode = true;
		this.variant = variant;
		// Cleared so a tile switched from products mode never reports its old category.
		this.category = null;
		updateViews();
	}
	
	public void setProductsMode(CategoryModel category) {
		looksMode = false;
		this.category = category;
		
		// Looked up on each bind, so rebinding after the look changes shows the current variant.
		this.variant = LOrealParisAndroidApplication.getInstance().getLooksManager().getCurrentLook().findProductVariantOfCategory(this.category);
		updateViews();
	}
	
	/**
	 * There are three branches: looks mode, where the variant must be non-null; products mode with
	 * a variant; and products mode without one, where the category must be non-null. Each branch
	 * sets the scale type, image, margins and the visibility of every overlay, so a reused tile
	 * keeps nothing from its previous binding.
	 */
	private void updateViews() {
		if (looksMode) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			imageView.setImageUrl(variant.thumbnail, CachedHttpDownloader.getImageLoader());
			RelativeLayout.LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
			layoutParams.setMargins(0, variantVerticalMargin, 0, variantVerticalMargin);
			addTextView.setVisibility(View.INVISIBLE);
			categoryNameTextView.setVisibility(View.INVISIBLE);
			infoButton.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
		} else if (variant != null) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			imageView.setImageUrl(variant.thumbnail, CachedHttpDownloader.getImageLoader());
			RelativeLayout.LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
			layoutParams.setMargins(0, variantVerticalMargin, 0, variantVerticalMargin);
			addTextView.setVisibility(View.INVISIBLE);
			categoryNameTextView.setVisibility(View.INVISIBLE);
			infoButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			// CENTER_CROP with zero margins lets the category image fill the tile, unlike the
			// inset variant thumbnails.
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			imageView.setImageUrl(category.thumbnail, CachedHttpDownloader.getImageLoader());
			RelativeLayout.LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			addTextView.setVisibility(View.VISIBLE);
			addTextView.setText(getResources().getString(R.string.product_category_item_add));
			categoryNameTextView.setVisibility(View.VISIBLE);
			// Uppercased with the device's default locale.
			categoryNameTextView.setText(category.name.toUpperCase(Locale.getDefault()));
			infoButton.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public CurrentlyWearingItemView view;
		
		public ViewHolder(View itemView) {
			super(itemView);
			// The root of the inflated item layout must be a CurrentlyWearingItemView for this
			// cast to succeed.
			this.view = (CurrentlyWearingItemView) itemView;
		}
	}

	public interface CurrentlyWearingItemViewListener {
		void onCurrentlyWearingItemImageClick(CategoryModel category, ProductVariantModel variant);
		void onCurrentlyWearingItemInfoClick(ProductVariantModel variant);
		void onCurrentlyWearingItemDeleteClick(ProductVariantModel variant);
	}
}
