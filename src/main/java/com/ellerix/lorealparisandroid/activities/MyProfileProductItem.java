/*
 * A product tile that shows a favorited variant's thumbnail and can remove that variant from
 * favorites. Its children are bound in onFinishInflate, and the model arrives later through
 * setProductVariantModel, which reloads the image.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.common.collect.ImmutableMap;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.lorealparisandroid.userprofile.FavoritesManager;

import ly.count.android.api.Countly;

public class MyProfileProductItem extends RelativeLayout implements View.OnClickListener {

    // Views
    private View removeBar;
    private ImageView removeButton;
    private ImageSpinnerControl thumbnailImageView;
    
    // Model
    private ProductVariantModel model;
	
	public MyProfileProductItem(Context context) {
		super(context);
	}
	
	public MyProfileProductItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProductVariantModel getProductVariantModel() {
		return this.model;
	}

	/**
	 * Dereferences model, so it throws NullPointerException until setProductVariantModel has run.
	 */
	public String getVariantId() {
	    return this.model.identifier;
	}
	
	/**
	 * The remove icon and the remove bar both use this listener, so any click here removes the
	 * favorite. The scroller control replaces the listener on the tile itself, so taps elsewhere
	 * on the tile go there instead.
	 */
	@Override
    public void onClick(View v) {
        removeSelf();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        thumbnailImageView = (ImageSpinnerControl) findViewById(R.id.productItemImageView); 
        removeButton = (ImageView) findViewById(R.id.productItemRemoveImageView);
        removeButton.setOnClickListener(this);
        removeBar = findViewById(R.id.removeBar);
        removeBar.setOnClickListener(this);
        
        updateViews();
    }
    
	/**
	 * Records the event and drops the variant id from favorites; the tile is not detached from its
	 * parent here.
	 */
	public void removeSelf() {
	    Countly.sharedInstance().recordEvent("Profile-RemoveFavoriteProduct", ImmutableMap.of("ProductId", model.identifier), 1);
	    FavoritesManager fMan = LOrealParisAndroidApplication.getInstance().getFavoritesManager();
	    fMan.removeFavoriteVariant(model.identifier);
    }

    public void setProductVariantModel(ProductVariantModel model) {
	    this.model = model;
	    updateViews();
	}

    private void updateViews() {
        // onFinishInflate calls this before any model is set, so the null check skips loading
        // until a model is supplied.
        if(this.model != null) {
    	    thumbnailImageView.setImageUrl(this.model.thumbnail, CachedHttpDownloader.getImageLoader());
        }
    }

	
}
