/*
 * Supplies the user's favorite product variants as MyProfileProductItem views. updateData reads
 * the favorite variant ids from the favorites manager, resolves them to models through the data
 * model manager, stores them in items and notifies observers. The constructor runs it once, so
 * items is set before any count is asked. getCount, getItem, getPosition and getItemId all read
 * items rather than the list held by ArrayAdapter, and getView binds the model at a position to a
 * recycled or newly inflated item.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;

import java.util.List;

class MyProfileProductsAdapter extends ArrayAdapter<ProductVariantModel>
{

    /**
     * Kept so getView can reach the Activity's layout inflater.
     */
    Context context;

    public MyProfileProductsAdapter(Context context, int TextViewResourceId)
    {
        super(context, TextViewResourceId);
        this.context = context;
        updateData();
    }

    public void updateData()
    {
        List<String> variants = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getFavoritesManager().getFavoriteVariants();
        items = LOrealParisAndroidApplication.getInstance().getDataModelManager().getProductVariantsById(variants);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {return items.size();}

    @Override
    public ProductVariantModel getItem(int position) {return items.get(position);}

    @Override
    public int getPosition(ProductVariantModel item) {return items.indexOf(item);}

    @Override
    public long getItemId(int position) {return position;}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MyProfileProductItem view = null;
        // A recycled view is simply rebound to the new model; only a missing view is inflated.
        if (convertView == null)
        {
            if (context instanceof Activity)
            {
                Activity act = (Activity)context;
                view = (MyProfileProductItem) act.getLayoutInflater().inflate(R.layout.view_product_item, parent, false);

            }
        }
        else
        {
            view = (MyProfileProductItem)convertView;
        }

        if (view != null)
            view.setProductVariantModel(getItem(position));

        return view;
    }
    private List<ProductVariantModel> items;
}
