/*
 * Supplies a recycler view with the current look's product variants. The variants are copied once,
 * when the adapter is built, so later changes to the look appear only in a new adapter. Each row
 * is bound in looks mode with a transparent background.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.List;

/**
 * Adapter providing data for a Looks mode recycler view. Looks mode shows the product variants
 * of the current look, without a click listener.
 */
class CurrentlyWearingLooksModeAdapter extends RecyclerView.Adapter<CurrentlyWearingItemView.ViewHolder> implements PropertyTree.Subscriber {
	private List<ProductVariantModel> variants;
	private Context context;
	
	public CurrentlyWearingLooksModeAdapter(Context context) {
		this.context = context;
		
		// The constructor never subscribes to the property tree, so this copy is never refreshed.
		variants = Lists.newArrayList(LOrealParisAndroidApplication.getInstance().getLooksManager().getCurrentLook()
				.getProductVariants());
	}
	
	public ProductVariantModel getItem(int position) {
		return variants.get(position);
	}
	
	@Override
	public int getItemCount() {
		return variants.size();
	}

	@Override
	public void onBindViewHolder(CurrentlyWearingItemView.ViewHolder holder, int position) {
		holder.view.setLooksMode(getItem(position));
		// Clearing the listener is harmless: looks mode hides the info and delete buttons and
		// ignores image clicks.
		holder.view.setListener(null);
		holder.view.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public CurrentlyWearingItemView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.view_currently_wearing_item, parent, false);
		return new CurrentlyWearingItemView.ViewHolder(v);
	}

	/**
	 * Does nothing, since this adapter registers no subscription.
	 */
	@Override
	public void onValueChanged(String path, Object newVal) {
	}
	
	/**
	 * Does nothing, for the same reason.
	 */
	public void unSubscribe() {
	}
}
