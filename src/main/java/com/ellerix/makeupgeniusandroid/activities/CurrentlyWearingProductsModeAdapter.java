/*
 * Feeds the currently-worn strip in products mode: one row for each category that has products,
 * each showing the variant the current look wears in that category or an empty slot. At
 * construction it subscribes to the property-tree path of the current category, and highlights
 * that category's row in white when the value changes. unSubscribe must be called when the adapter
 * is dropped, or the tree keeps it as a subscriber.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.List;

class CurrentlyWearingProductsModeAdapter extends RecyclerView.Adapter<CurrentlyWearingItemView.ViewHolder> implements PropertyTree.Subscriber {
    private Context context;
    private CurrentlyWearingItemView.CurrentlyWearingItemViewListener listener;

    /**
     * Row index of the highlighted category, or -1 when none is highlighted or the category is not
     * in the list.
     */
    private int currentlySelectedIdx = -1;

    private List<CategoryModel> categories;

    public CurrentlyWearingProductsModeAdapter (Context context, CurrentlyWearingItemView.CurrentlyWearingItemViewListener listener) {
        this.context = context;
        this.listener = listener;

        categories = LOrealParisAndroidApplication.getInstance().getDataModelManager().getCategoriesWithProducts();

        LOrealParisAndroidApplication.getInstance().getPropertyTree().subscribe("/Activities/TryItOn/CurrentCategory", this);
    }

    public int getIndexOfItem(CategoryModel category) {
        return categories.indexOf(category);
    }

    public CategoryModel getItem(int position) {
        return categories.get(position);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int position) {
        CategoryModel category = getItem(position);
        ProductVariantModel variant = LOrealParisAndroidApplication.getInstance().getLooksManager().getCurrentLook().findProductVariantOfCategory(category);
        // The id follows the worn variant, so it changes when a different variant of the category
        // is put on or taken off.
        return variant != null ? variant.hashCode() : category.hashCode();
    }

    @Override
    public void onBindViewHolder(CurrentlyWearingItemView.ViewHolder viewHolder, int i) {
        viewHolder.view.setProductsMode(getItem(i));
        viewHolder.view.setListener(listener);
        // Bound by position, so only rebinding the old and new indices moves the highlight.
        viewHolder.view.setBackgroundColor(currentlySelectedIdx == i ? Color.WHITE : Color.TRANSPARENT);
    }

    @Override
    public CurrentlyWearingItemView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        CurrentlyWearingItemView view = (CurrentlyWearingItemView) LayoutInflater.from(context).inflate(R.layout.view_currently_wearing_item, viewGroup, false);
        return new CurrentlyWearingItemView.ViewHolder(view);
    }

    @Override
    public void onValueChanged(String s, Object o) {
        if (s.equals("/Activities/TryItOn/CurrentCategory")) {
            // Reads the value back from the tree instead of using o.
            CategoryModel category = (CategoryModel)LOrealParisAndroidApplication.getInstance().getPropertyTree().get("/Activities/TryItOn/CurrentCategory");

            int oldSelectedIdx = currentlySelectedIdx;
            currentlySelectedIdx = categories.indexOf(category);

            // Only the two affected rows are rebound. For example, a move from index 2 to index 5
            // notifies rows 2 and 5; a category missing from the list clears row 2 and highlights
            // nothing.
            if (oldSelectedIdx != -1) {
                notifyItemChanged(oldSelectedIdx);
            }
            if (currentlySelectedIdx != -1) {
                notifyItemChanged(currentlySelectedIdx);
            }
        }
    }

    public void unSubscribe() {
        LOrealParisAndroidApplication.getInstance().getPropertyTree().unSubscribe(this);
    }
}
