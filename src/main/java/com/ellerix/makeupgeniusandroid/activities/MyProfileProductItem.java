package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.common.collect.ImmutableMap;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.userprofile.FavoritesManager;

/**
 * This is a cell for one favorite product variant. Tapping its remove image or its remove bar asks
 * the favorites manager to drop the variant. The cell does not detach itself from its parent.
 */
public class MyProfileProductItem extends RelativeLayout implements View.OnClickListener
{

    //----------------------------------------------------------------------------------------------
    /** Instantiate a new MyProfileProductItem with the given context */
    public MyProfileProductItem(Context context)
    {
        super(context);

    }

    //----------------------------------------------------------------------------------------------
    /** Instantiate a new MyProfileProductItem with given context and attribute set
     * @param context - Our context
     * @param attrs - attributes for this item
     */
    public MyProfileProductItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    //----------------------------------------------------------------------------------------------
    /** return the product variant model we are displaying */
    public ProductVariantModel getProductVariantModel()
    {
        return model;
    }

    public String getVariantId()
    {
        // A model must have been set first, because model is null until setProductVariantModel
        // runs.
        return model.identifier;
    }

    //------------------------------------------------------------------
    /** Click OnClickListener implementation
     * @param v Clicked view
     */
    @Override
    public void onClick(View v)
    {
        removeSelf();
    }

    //----------------------------------------------------------------------------------------------
    /** Data binding is complete */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // contruct pointers to our specific custom widgets contained in this layout file
        thumbnailImageView = (ImageSpinnerControl) findViewById(R.id.productItemImageView);
        ImageView removeButton = (ImageView)findViewById(R.id.productItemRemoveImageView);

        // Both click targets share onClick, which removes the item without checking which view was
        // tapped.
        removeButton.setOnClickListener(this);

        // Bind a click handler to (the little RemoveImage and the bar to its right)
        View removeBar = findViewById(R.id.removeBar);
        removeBar.setOnClickListener(this);

        // update the views to show the current data
        updateViews();
    }

    //-----------------------------------------------------------------------
    /** Remove the product item from our favorites list */
    public void removeSelf()
    {
        // remove it from the favorites list
        IMAnalytics.TrackEvent("Profile-RemoveFavoriteProduct", ImmutableMap.of("ProductId", model.identifier));
        // Removal is by variant identifier, and the analytics event is sent before the removal.
        FavoritesManager fMan = LOrealParisAndroidApplication.getInstance().getFavoritesManager();
        fMan.removeFavoriteVariant(model.identifier);
    }

    //----------------------------------------------------------------------------------------------
    /** Set the model data for this item */
    public void setProductVariantModel(ProductVariantModel model)
    {
        // save pointer
        this.model = model;

        // update the views
        updateViews();
    }

    //----------------------------------------------------------------------------------------------
    /** Update the various views with the current data.
     * This should be called anytime the core data changes.
     */
    private void updateViews()
    {
        // update an image if necessary
        if (model != null)
        {
            // thumbnailImageView is assigned only in onFinishInflate. This view must therefore be
            // inflated from its layout before a model is set, or this call throws. The call in
            // onFinishInflate covers a model that was set before inflation finished.
            thumbnailImageView.setImageUrl(model.thumbnail, CachedHttpDownloader.getImageLoader());
        }
    }



    //----------------------------------------------------------------------------------------------
    /** The model this item is displaying */
    private ProductVariantModel model;

    /** Custom image view for showing a thumbnail image and an efficient spinner when loading and on error */
    private ImageSpinnerControl thumbnailImageView;

}
