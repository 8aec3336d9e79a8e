/*
 * One category row: a title, a clear control and a horizontal LinearLayout of product tiles.
 * setItems asks the shared adapter for fresh tiles and keeps those whose category name matches the
 * title. It sizes each tile from the screen size and routes tile taps back here. Clear removes
 * every tile's variant from favorites, and a tile tap opens the product detail screen.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerix.lorealparisandroid.R;
import com.ellerix.miscutilsandroid.EnumUtils;

public class MyProfileProductsHorizontalScrollerControl extends RelativeLayout implements View.OnClickListener {
    
    private LinearLayout theContainer;
    private TextView titleTextView;
    private TTFTextView clearButton;
    private MyProfileProductsAdapter adapter;
    private Activity activity;
    
    public MyProfileProductsHorizontalScrollerControl(Context context) {
        super(context);
    }
    
    public MyProfileProductsHorizontalScrollerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        theContainer = (LinearLayout)findViewById(R.id.productsScrollLayout);
        
        titleTextView = (TextView)findViewById(R.id.productTitle);
        
        clearButton = (TTFTextView)findViewById(R.id.productClearButton);
        clearButton.setOnClickListener(this);
    }
    
    public void setItems(MyProfileProductsAdapter adapt, Activity ourAct) {
        adapter = adapt;
        activity = ourAct;
        
        int count = adapter.getCount();
        theContainer.removeAllViews();
        for(int i=0;i<count;++i) {
            // Compares against the title text, so setTitle must run first.
            if(adapter.getItem(i).product.category.name.equals(this.titleTextView.getText())) {
                // Passing null as convertView makes the adapter inflate a new tile for each match.
                View item = adapter.getView(i, null, null);
    		    // Replaces the tile's own listener, so a tap on the tile opens details instead of
    		    // removing it.
    		    item.setOnClickListener(this);
    		    LinearLayout ll = (LinearLayout)item.findViewById(R.id.productItemContainer);
    		    resizeView(ll);
                theContainer.addView(item);
            }
    	}
    }
    
    public void setTitle(String title) {
        titleTextView.setText(title);
    }


	private void resizeView(LinearLayout ll) {
		// resize item container
		Point size = new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(size);
			ViewGroup.LayoutParams params = ll.getLayoutParams();
			// Integer math. On a 1080x1920 screen with a stored height of 224, the tile becomes
			// (1920 - 224) / 2 = 848 pixels tall and 1080 / 3 = 360 wide.
			params.height = (size.y - MyProfileProductsFragment.ActionBarHeightInPixels) / 2;
			params.width = size.x / 3;
			ll.setLayoutParams(params);
			ll.requestLayout();
			ll.invalidate();
		
	}
    
    @Override
	public void onClick(View v) {
		
    	// The container is hidden first, and then each tile's variant is removed from favorites.
    	// removeSelf does not detach tiles, so the child count read once stays valid.
    	if(v.getId() == R.id.productClearButton) {
			theContainer.setVisibility(GONE);
			int count = theContainer.getChildCount();
	        for(int i=0;i<count;++i)
	        {
	            View item = theContainer.getChildAt(i);
	            if(item instanceof MyProfileProductItem) {
	                MyProfileProductItem pItem = (MyProfileProductItem)item;
	                pItem.removeSelf();
	            }
	        }
		} else if(v instanceof MyProfileProductItem) {
		    MyProfileProductItem item = (MyProfileProductItem)v;
		    String identifier = item.getVariantId();
		    
		    // Casting the context means the row must live inside MyProfileActivity. The detail
		    // screen opens in product mode with the single tapped variant, which is also the
		    // selected one.
		    MyProfileActivity act = (MyProfileActivity)getContext();
		    
		    Intent intent = new Intent(act, ProductDetailActivity.class);
		    EnumUtils.serialize(ProductDetailActivity.ViewMode.Product).to(intent);
		    intent.putExtra("Variants", new String[] { identifier });
		    intent.putExtra("SelectedVariant", identifier);
		    act.startInternalActivity(intent);
		}
	}
}
