/*
 * Draws one product variant as a list cell: a product thumbnail, a swatch image or a plain colour
 * circle, plus a selection outline and a "new" watermark. Child views are looked up once in
 * onFinishInflate, so the view must be inflated from a layout holding those ids.
 * setDisplayThumbnail and setDrawSquareImage only store flags that setVariant reads, so they take
 * effect at the next setVariant call. While attached, the view subscribes to a property tree path
 * and hides its watermark when the changed value is the variant it shows.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.common.base.Strings;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.PropertyTree;

public class ProductVariantItemView extends RelativeLayout implements PropertyTree.Subscriber {

    private ImageSpinnerControl thumbnailCircleImageView;
    private ImageSpinnerControl thumbnailSquareImageView;
    private CircularView thumbnailCircleColorView;
    private ImageView shadow;
    private ImageView outline;
    private ProductVariantModel variant;
    private ImageView newWatermarkImageView;

    /**
     * When true, setVariant shows the variant or product thumbnail; when false, it shows the
     * swatch image or a colour circle.
     */
    private boolean displayThumbnail;

    /**
     * When true, setVariant uses the square image control and hides the shadow; otherwise it shows
     * the circle image and the shadow.
     */
    private boolean drawSquareImage;

    public ProductVariantItemView(Context context) {
        super(context);
    }

    public ProductVariantItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductVariantItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProductVariantModel getVariant() {
        return variant;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The casts assume the layout uses these view classes; a mismatch fails here with
        // ClassCastException.
        thumbnailCircleImageView = (ImageSpinnerControl) findViewById(R.id.productVariantItemCircleImageView);
        thumbnailSquareImageView = (ImageSpinnerControl) findViewById(R.id.productVariantItemSquareImageView);
        thumbnailCircleColorView = (CircularView) findViewById(R.id.productVariantItemColorView);
        shadow = (ImageView) findViewById(R.id.shadow);
        outline = (ImageView) findViewById(R.id.outline);
        newWatermarkImageView = (ImageView) findViewById(R.id.newWatermarkImageView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped when the view is rendered in a layout editor.
        if ( !isInEditMode() ) {
            LOrealParisAndroidApplication.getInstance().getPropertyTree().subscribe("/Application/UserProfile/LooksManager/CurrentLookVariantsChanged", this);
            // Re-checks only a visible watermark, so it can be hidden if the variant stopped being
            // new while detached; it is never turned on here from hidden.
            if (newWatermarkImageView.getVisibility() == View.VISIBLE && variant != null) {
                newWatermarkImageView.setVisibility(LOrealParisAndroidApplication.getInstance().getMakeupRecorder().isNewVariant(variant) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the subscribe in onAttachedToWindow, so a removed or recycled view stops
        // getting change notices.
        LOrealParisAndroidApplication.getInstance().getPropertyTree().unSubscribe(this);
    }

    public void setDimensions(int width, int height) {

        // Keeps the existing params object when there is one; otherwise it creates RecyclerView
        // params, which are MarginLayoutParams. The margins are cleared so the cell takes exactly
        // the given width.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (params == null )
            params = new RecyclerView.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        params.leftMargin = 0;
        params.rightMargin = 0;
        setLayoutParams(params);
    }

    public void setDisplayThumbnail(boolean displayThumbnail) {
        this.displayThumbnail = displayThumbnail;
    }

    public void setDrawSquareImage(boolean drawSquareImage) {
        this.drawSquareImage = drawSquareImage;
    }

    @Override
    public void setSelected(boolean selected) {
        // Only toggles the outline; super is not called, so View's own selected state is left
        // unchanged.
        outline.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reads displayThumbnail and drawSquareImage, so those must be set first. variant must not be
     * null, because its fields are read below.
     */
    public void setVariant(ProductVariantModel variant) {
        this.variant = variant;

        thumbnailSquareImageView.setVisibility(drawSquareImage ? View.VISIBLE : View.GONE);
        thumbnailCircleImageView.setVisibility(drawSquareImage ? View.GONE : View.VISIBLE);

        shadow.setVisibility(drawSquareImage ? View.GONE : View.VISIBLE);

        if ( displayThumbnail ) {

            thumbnailCircleColorView.setVisibility(View.INVISIBLE);


            // Falls back to the product's thumbnail when the variant's own thumbnail is null or
            // empty.
            String imageUrl = Strings.isNullOrEmpty(this.variant.thumbnail)
                ? this.variant.product.thumbnail
                : this.variant.thumbnail;


            ImageSpinnerControl imageSpinnerControl = drawSquareImage ? thumbnailSquareImageView
                                                                        : thumbnailCircleImageView;

            imageSpinnerControl.setImageUrl(null, CachedHttpDownloader.getImageLoader());
            imageSpinnerControl.setImageUrl(imageUrl, CachedHttpDownloader.getImageLoader());
            // In thumbnail mode the new watermark is always hidden.
            newWatermarkImageView.setVisibility(View.INVISIBLE);

        } else {

            // With no swatch image, both image controls are hidden and a solid colour circle is
            // shown instead.
            if (Strings.isNullOrEmpty(this.variant.swatchThumbnail)) {
                thumbnailCircleImageView.setVisibility(View.GONE);
                thumbnailSquareImageView.setVisibility(View.GONE);
                thumbnailCircleColorView.setVisibility(View.VISIBLE);

                int color;
                try {
                    // variantColor is hex without the leading '#', so "FF0000" gives red. A null
                    // or malformed value, "#null" included, throws an IllegalArgumentException and
                    // falls back to black.
                    color = Color.parseColor("#" + variant.variantColor);
                } catch (IllegalArgumentException ignored) {
                    color = Color.BLACK;
                }
                thumbnailCircleColorView.setColor(color);
                newWatermarkImageView.setVisibility(LOrealParisAndroidApplication.getInstance().getMakeupRecorder().isNewVariant(variant) ? View.VISIBLE : View.INVISIBLE);
            } else {
                thumbnailCircleColorView.setVisibility(View.GONE);
                ImageSpinnerControl imageSpinnerControl = drawSquareImage ? thumbnailSquareImageView
                        : thumbnailCircleImageView;
                imageSpinnerControl.setImageUrl(null, CachedHttpDownloader.getImageLoader());
                imageSpinnerControl.setImageUrl(this.variant.swatchThumbnail, CachedHttpDownloader.getImageLoader());
                newWatermarkImageView.setVisibility(LOrealParisAndroidApplication.getInstance().getMakeupRecorder().isNewVariant(variant) ? View.VISIBLE : View.INVISIBLE);
            }
        }
        // Outside production, a long press opens AppInfoActivity's variant info page for this
        // cell's variant. The context must be a CameraActivity for the cast inside. The listener
        // is set again on each bind and reads getVariant() at click time.
        if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
            setOnLongClickListener( new OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    Intent intent = new Intent(getContext(), AppInfoActivity.class);
                    EnumUtils.serialize(AppInfoActivity.AvailableViews.VariantInfo).to(intent);
                    intent.putExtra("variantId", getVariant().identifier);
                    ((CameraActivity) getContext()).startInternalActivity(intent);
                    return true;
                }
            });
        }
    }

    @Override
    public void onValueChanged(String path, Object newVal) {

        // Update the NEW watermark if visible
        if ( newWatermarkImageView.getVisibility() == View.VISIBLE && newVal instanceof ProductVariantModel ) {
            // Matched by reference, so only the exact instance this cell shows hides the
            // watermark; this handler never makes it visible.
            ProductVariantModel newVariant = (ProductVariantModel)newVal;

            if ( variant == newVariant )
                newWatermarkImageView.setVisibility(View.INVISIBLE);
        }

    }
}
