/*
 * Supplies a recycler view with one tile per category that has products, each bound in products
 * mode with the caller's listener. The constructor subscribes to the property tree's
 * current-category path. When that value changes, the adapter finds the category's index and
 * rebinds the old and new rows, so only the selected row is white. unSubscribe ends that
 * subscription.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CategoryModel;
import com.ellerix.lorealparisandroid.datamodels.DataModelManager;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.List;

/**
 * Adapter providing data for a Products mode recycler view. Products mode shows one item per
 * category with products and highlights the currently selected category.
 */
class CurrentlyWearingProductsModeAdapter extends RecyclerView.Adapter<CurrentlyWearingItemView.ViewHolder> implements PropertyTree.Subscriber {
    private Context context;
    private List<CategoryModel> categories;
    private CurrentlyWearingItemView.CurrentlyWearingItemViewListener listener;
    /**
     * -1 means no category in the list is selected.
     */
    private int currentlySelectedIdx = -1;

    public CurrentlyWearingProductsModeAdapter(Context context, CurrentlyWearingItemView.CurrentlyWearingItemViewListener listener) {
        this.context = context;
        this.listener = listener;

        DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        // Fetched once. The index-based selection assumes this list does not change afterwards.
        categories = dataModelManager.getCategoriesWithProducts();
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
        ProductVariantModel variant = LOrealParisAndroidApplication.getInstance().getLooksManager().getCurrentLook()
                .findProductVariantOfCategory(category);
        // The id changes when the category's worn variant changes. A category with no variant uses
        // its own hash; once a variant is chosen, the variant's hash is used.
        return (variant != null) ? variant.hashCode() : category.hashCode();
    }

    @Override
    public void onBindViewHolder(CurrentlyWearingItemView.ViewHolder holder, int position) {
        holder.view.setProductsMode(getItem(position));
        holder.view.setListener(listener);
        // The background is set on every bind, so a reused tile never keeps an old highlight.
        holder.view.setBackgroundColor(currentlySelectedIdx == position ? Color.WHITE : Color.TRANSPARENT);
    }

    @Override
    public CurrentlyWearingItemView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.view_currently_wearing_item, parent, false);
        return new CurrentlyWearingItemView.ViewHolder(v);
    }

    @Override
    public void onValueChanged(String path, Object newVal) {
        if (path.equals("/Activities/TryItOn/CurrentCategory")) {
            // newVal is ignored; the value is read back from the tree.
            CategoryModel category = (CategoryModel) LOrealParisAndroidApplication.getInstance().getPropertyTree()
                    .get("/Activities/TryItOn/CurrentCategory");
            int previousSelectedIdx = currentlySelectedIdx;
            // For example, when the selection moves from 2 to 5, rows 2 and 5 are rebound and only
            // row 5 turns white. Starting from -1, only the new row is notified. A category that
            // is not in the list gives -1, so only the old row is cleared.
            currentlySelectedIdx = categories.indexOf(category);
            if (previousSelectedIdx != -1) {
                notifyItemChanged(previousSelectedIdx);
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
