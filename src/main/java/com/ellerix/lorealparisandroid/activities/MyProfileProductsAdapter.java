/*
 * Adapts the user's favorite product variants into MyProfileProductItem views. updateData resolves
 * favorite variant ids to models through the data model manager and then notifies observers.
 * getCount, getItem and getPosition all read that cached list.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;

import java.util.List;

class MyProfileProductsAdapter extends ArrayAdapter<ProductVariantModel> {

	Context context; 

	private List<ProductVariantModel> items;
	
	public MyProfileProductsAdapter(Context aContext, int textViewResourceId) {
		super(aContext, textViewResourceId);
		
		context = aContext;
		// Loading in the constructor means items is non-null before getCount is first called.
		updateData();
	}
	
	public void updateData() {
	    // get variant ids, get entities
	    List<String> variants =LOrealParisAndroidApplication.getInstance().
	            getUserProfileManager().getFavoritesManager().getFavoriteVariants();
	    
		items = LOrealParisAndroidApplication.getInstance().
		        getDataModelManager().getProductVariantsById(variants);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ProductVariantModel getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getPosition(ProductVariantModel item) {
		return items.indexOf(item);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is reloaded.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyProfileProductItem view = null;
		// A new view is inflated only when the context is an Activity. With any other context and
		// nothing to reuse, this returns null.
		if (convertView == null) {
			// If we weren't given a view, inflate one
			// The inflated view is cast to MyProfileProductItem, so no need to check with instanceof
			if (this.context instanceof Activity) {
				Activity act = (Activity) this.context;
				view = (MyProfileProductItem) act.getLayoutInflater().inflate(R.layout.view_product_item, parent, false);
			}
		} else {
			// Otherwise, we can reuse the given view
			view = (MyProfileProductItem) convertView;
		}

		if(view != null) {
			view.setProductVariantModel(getItem(position));
		}
		
		return view;
	}
}
