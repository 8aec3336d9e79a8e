/*
 * Feeds the currently-worn strip in looks mode. It copies the current look's product variants
 * once, at construction, and binds each one to a CurrentlyWearingItemView in looks mode. The copy
 * means later changes to the look appear only when a new adapter is built.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.List;

class CurrentlyWearingLooksModeAdapter extends RecyclerView.Adapter<CurrentlyWearingItemView.ViewHolder> implements PropertyTree.Subscriber {
    private Context context;

    private List<ProductVariantModel> variants;

    public CurrentlyWearingLooksModeAdapter (Context context) {
        this.context = context;

        LOrealParisAndroidApplication application = LOrealParisAndroidApplication.getInstance();
        // Copies into a new list so the adapter's rows stay fixed even if the look's own
        // collection changes.
        variants = Lists.newArrayList(application.getLooksManager().getCurrentLook().getProductVariants());
    }

    public ProductVariantModel getItem(int position) {
        return variants.get(position);
    }

    @Override
    public int getItemCount() {
        return variants.size();
    }

    @Override
    public void onBindViewHolder(CurrentlyWearingItemView.ViewHolder viewHolder, int i) {
        viewHolder.view.setLooksMode(getItem(i));
        // No listener, so info and delete clicks are not reported anywhere in this mode.
        viewHolder.view.setListener(null);
        viewHolder.view.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public CurrentlyWearingItemView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        CurrentlyWearingItemView view = (CurrentlyWearingItemView) LayoutInflater.from(context).inflate(R.layout.view_currently_wearing_item, viewGroup, false);
        return new CurrentlyWearingItemView.ViewHolder(view);
    }

    @Override
    public void onValueChanged(String s, Object o) {
    }

    /**
     * Nothing to undo: this adapter never subscribes to the property tree.
     */
    public void unSubscribe() {
    }

}
