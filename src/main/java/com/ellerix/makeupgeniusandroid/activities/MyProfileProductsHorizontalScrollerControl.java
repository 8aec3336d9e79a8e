/*
 * One row of the favorite products list: a category title, a horizontal container holding that
 * category's favorite items, and a clear button. setItems rebuilds the container from a shared
 * favorites adapter, keeping only models whose category name equals the current title and sizing
 * each item to a third of the screen width and half of the height left after subtracting the
 * stored action bar height. A click on the clear button removes every item in the row from the
 * favorites, and a click on an item opens the product detail screen for that single variant.
 */
package com.ellerix.makeupgeniusandroid.activities;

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

import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.miscutilsandroid.EnumUtils;

public class MyProfileProductsHorizontalScrollerControl extends RelativeLayout implements View.OnClickListener
{
    public MyProfileProductsHorizontalScrollerControl(Context context) { super(context);}
    public MyProfileProductsHorizontalScrollerControl(Context context, AttributeSet attrs) {super(context, attrs);}

    @Override
    protected void onFinishInflate()
    {
        theContainer = (LinearLayout)findViewById(R.id.productsScrollLayout);
        titleTextView = (TextView)findViewById(R.id.productTitle);

        clearButton = (TTFTextView)findViewById(R.id.productClearButton);
        clearButton.setOnClickListener(this);
    }

    public void setItems(MyProfileProductsAdapter adapt, Activity ourAct)
    {
        adapter = adapt;
        activity = ourAct;

        // Existing children are dropped first, so repeated calls replace the row's items instead
        // of appending to them.
        int count = adapter.getCount();
        theContainer.removeAllViews();
       for (int i = 0; i < count; i++)
       {
           if (adapter.getItem(i).product.category.name.equals(titleTextView.getText()))
           {
               // With no convertView a new item is inflated for each match, so no row shares item
               // views with another row.
               View item = adapter.getView(i, null, null);
               // The row becomes the item's click listener, so a tap on the item body reaches the
               // item branch of onClick.
               item.setOnClickListener(this);
               LinearLayout ll = (LinearLayout)item.findViewById(R.id.productItemContainer);

               // Resize the view to three to a row
               resizeView(ll);
               theContainer.addView(item);
           }
       }
    }
    public void setTitle(String title)
    {
        titleTextView.setText(title);
    }

    private void resizeView(LinearLayout ll )
    {
        final int numObjectsHorizontal = 3;
        final int numRowsVertical = 2;

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        ViewGroup.LayoutParams params = ll.getLayoutParams();

        // Integer division: on a 1080 by 1920 display with a stored height of 224, each item gets
        // (1920 - 224) / 2 = 848 pixels high and 1080 / 3 = 360 wide.
        params.height = (size.y - MyProfileProductsFragment.ActionBarHeightInPixels) / numRowsVertical;
        params.width = size.x / numObjectsHorizontal;

        ll.setLayoutParams(params);
        ll.requestLayout();
        ll.invalidate();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.productClearButton) // Special case of clear this category
        {
            theContainer.setVisibility(GONE);
            // The count is read once; children are only hidden here, not removed, so the indexes
            // stay valid while each item removes its own favorite.
            int count = theContainer.getChildCount();

            for (int i = 0; i < count; i++) // Remove each product of this category from the favorites
            {
                View item = theContainer.getChildAt(i);
                if (item instanceof MyProfileProductItem)
                {
                    MyProfileProductItem pItem = (MyProfileProductItem)item;
                    pItem.removeSelf();
                }
            }
        }
        else if (v instanceof MyProfileProductItem)
        {
            MyProfileProductItem item = (MyProfileProductItem)v;
            String identifier = item.getVariantId();

            // Launch the product detail viewer for this variant
            MyProfileActivity act = (MyProfileActivity)getContext();

            Intent intent = new Intent(act, ProductDetailActivity.class);
            // The detail screen opens in Product view mode with a one-element Variants array and
            // that same id as the selected variant.
            EnumUtils.serialize(ProductDetailActivity.ViewMode.Product).to(intent);
            intent.putExtra("Variants", new String[]{identifier});
            intent.putExtra("SelectedVariant", identifier);

            act.startInternalActivity(intent);
        }
    }

    private LinearLayout theContainer;
    private TextView titleTextView;
    private MyProfileProductsAdapter adapter;
    /**
     * Set by setItems and read by resizeView for the display size, so setItems has to run before
     * any resize.
     */
    private Activity activity;
    private TTFTextView clearButton;
}
