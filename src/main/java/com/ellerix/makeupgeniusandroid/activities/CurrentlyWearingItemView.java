/*
 * A single cell of the "currently wearing" strip with three display states: a look's variant
 * (image only), a category that has a worn variant (image plus info and delete buttons), and an
 * empty category (category image, verb and upper-cased name, plus a watermark when the recorder
 * marks the category as new). The child views are found in onFinishInflate, so setLooksMode or
 * setProductsMode must only be called after inflation. Both setters store the data and then redraw
 * through updateViews. Button clicks go to a listener that the adapters swap on every bind.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;

import java.util.Locale;

public class CurrentlyWearingItemView extends RelativeLayout {
    public static interface CurrentlyWearingItemViewListener {
        void onCurrentlyWearingItemImageClick(CategoryModel category, ProductVariantModel product);
        void onCurrentlyWearingItemInfoClick(ProductVariantModel product);
        void onCurrentlyWearingItemDeleteClick(ProductVariantModel product);
    }

    /**
     * Assumes the inflated item root is itself a CurrentlyWearingItemView, and casts it once so
     * adapters can reach the typed view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CurrentlyWearingItemView view;

        public ViewHolder(View itemView) {
            super(itemView);
            view = (CurrentlyWearingItemView)itemView;
        }
    }

    private ImageSpinnerControl imageView;
    private TextView addTextView;
    private TextView categoryNameTextView;
    private ImageButton infoButton;
    private ImageButton deleteButton;

    private boolean looksMode;

    private CurrentlyWearingItemViewListener listener;

    private CategoryModel category;
    private ProductVariantModel variant;

    /**
     * Pixel inset above and below a variant thumbnail, read once from resources at inflation.
     */
    private int variantVerticalMargin;

    private ImageView newWatermarkImageView;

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

        imageView = (ImageSpinnerControl)findViewById(R.id.currentlyWearingImageView);
        addTextView = (TextView)findViewById(R.id.currentlyWearingAddTextView);
        categoryNameTextView = (TextView)findViewById(R.id.currentlyWearingCategoryTextView);
        infoButton = (ImageButton)findViewById(R.id.currentlyWearingInfoButton);
        deleteButton = (ImageButton)findViewById(R.id.currentlyWearingDeleteButton);
        newWatermarkImageView = (ImageView) findViewById(R.id.newWatermarkImageView);
        variantVerticalMargin = getResources().getDimensionPixelOffset(R.dimen.try_it_on_variants_list_vertical_margin);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Image clicks are dropped in looks mode. In products mode, category and variant
                // are passed, and variant may be null for an empty slot.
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

    /**
     * Clears category because looks mode shows only the variant and never reads the category.
     */
    public void setLooksMode(ProductVariantModel variant) {
        this.looksMode = true;

        this.variant = variant;
        this.category = null;

        updateViews();
    }

    public void setProductsMode(CategoryModel category) {
        this.looksMode = false;

        this.category = category;

        // The variant is looked up in the current look for every bind, so a rebind reflects what
        // the look holds now; null means nothing is worn in that category.
        this.variant = LOrealParisAndroidApplication.getInstance().getLooksManager().getCurrentLook().findProductVariantOfCategory(this.category);

        updateViews();
    }

    private void updateViews() {
        if (looksMode) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The control is first given a null URL and then the thumbnail URL.
            imageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
            imageView.setImageUrl(variant.thumbnail, CachedHttpDownloader.getImageLoader());
            RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // Mutates the existing layout params in place; it relies on the parent being a
            // RelativeLayout, as the cast requires.
            imageViewParams.setMargins(0, variantVerticalMargin, 0, variantVerticalMargin);

            addTextView.setVisibility(View.INVISIBLE);
            categoryNameTextView.setVisibility(View.INVISIBLE);
            infoButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            newWatermarkImageView.setVisibility(View.INVISIBLE);
        }
        else {
            if (variant != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                imageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
                imageView.setImageUrl(variant.thumbnail, CachedHttpDownloader.getImageLoader());
                RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                imageViewParams.setMargins(0, variantVerticalMargin, 0, variantVerticalMargin);

                addTextView.setVisibility(View.INVISIBLE);
                categoryNameTextView.setVisibility(View.INVISIBLE);
                infoButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                newWatermarkImageView.setVisibility(View.INVISIBLE);
            }
            else {
                // An empty slot crops the category image to fill the cell edge to edge, which is
                // why the margins are reset to zero; a recycled view may still carry a variant's
                // inset.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                imageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
                imageView.setImageUrl(category.thumbnail, CachedHttpDownloader.getImageLoader());
                RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                imageViewParams.setMargins(0, 0, 0, 0);

                addTextView.setVisibility(View.VISIBLE);
                addTextView.setText(category.verb);
                categoryNameTextView.setVisibility(View.VISIBLE);
                categoryNameTextView.setText(category.name.toUpperCase(Locale.getDefault()));
                infoButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                // The watermark shows only for categories the recorder reports as new.
                newWatermarkImageView.setVisibility( LOrealParisAndroidApplication.getInstance().getMakeupRecorder().isNewCategory(category) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
