/*
 * Shows the user's favorite product variants as a vertical list with one row per product category,
 * each row holding that category's favorites. A MyProfileProductsAdapter field holds the resolved
 * favorites. updateData rebuilds the list's adapter from the set of their category names, and each
 * row then filters that shared favorites adapter by its own title. Property tree notifications for
 * data model refreshes and favorite variant changes refresh the shared adapter, the empty message
 * and the rows while keeping the scroll offset, and a reachability handler rebuilds the rows when
 * the network reconnects. The action bar height computed when the view is created is published in
 * a static field that the rows use to size their items.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.userprofile.FavoritesManager;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;
import com.ellerix.miscutilsandroid.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyProfileProductsFragment extends Fragment implements PropertyTree.Subscriber
{
    /**
     * Adapter for the vertical list: each item is a category name and each view is a horizontal
     * scroller row showing the favorites in that category.
     */
    private class HorizontalScrollerAdapter extends ArrayAdapter<String>
    {
        private List<String> items;
        private Context context;

        public HorizontalScrollerAdapter(Context context, int TextViewResourceId, List<String> items)
        {
            super(context, TextViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public String getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getPosition(String item)
        {
            return items.indexOf(item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            MyProfileProductsHorizontalScrollerControl view = null;
            // A recycled row is rebound in place; otherwise a new row is inflated through the
            // Activity's inflater.
            if (convertView == null)
            {
                if (context instanceof Activity)
                {
                    Activity act = (Activity) context;
                    view = (MyProfileProductsHorizontalScrollerControl) act.getLayoutInflater().inflate(R.layout.view_products_horizontal_scroller, parent, false);
                }
            }
            else
            {
                view = (MyProfileProductsHorizontalScrollerControl) convertView;
            }

            if (view != null)
            {
                // The title must be set before setItems, because setItems keeps only favorites
                // whose category name equals the title text.
                String title = getItem(position);
                view.setTitle(title);
                // This is the fragment's shared favorites adapter, not this category adapter, so
                // every row reads the same resolved favorites and picks out its own category.
                view.setItems(adapter, getActivity());
            }

            return view;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Subscriptions and the reachability handler are set up only once the application is
        // initialized; the views and adapters that onValueChanged uses are created in
        // onViewCreated under the same check.
        if( LOrealParisAndroidApplication.getInstance().isInitialized() )
        {
            PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
            propertyTree.subscribe("/Application/DataModel/Refreshed", this);
            propertyTree.subscribe("/Application/UserProfile/FavoritesManager/FavoriteVariantsChanged", this);

            setReachabilityHandler();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_myprofile_products, container, false);
        emptyProductTextView = view.findViewById(R.id.emptyProductTextView);
        // Runs before any row is built, so resizeView in the rows reads the computed height; the
        // fragment is attached to its activity at this point, so getActivity can serve the theme
        // lookup.
        getActionBarSize();
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Undoes the subscriptions and the handler registration made in onCreate, so neither
        // source calls back into a destroyed fragment.
        LOrealParisAndroidApplication.getInstance().getPropertyTree().unSubscribe(this);
        Reachability.removeReachabilityHandler(reachabilityHandler);

        System.gc();
    }

    @Override
    public void onDestroyView()
    {
        // Releases the drawables held by the view tree before the base class tears the view down.
        ViewUtils.unbindDrawables(getView());
        super.onDestroyView();
    }


    //-----------------------------------------------------------------------
    /** called when our activity is going to the foreground */
    @Override public void onResume()
    {
        super.onResume();
        setupViews();
    }

    //-----------------------------------------------------------------------
    /** property changed listener.
     * Called when something has triggered that we would want to update / refresh our data
     * @param path string key name
     * @param newVal object representing new value
     */
    @Override
    public void onValueChanged(String path, Object newVal)
    {
        // Save current scroll position, TODO this ListView should be smarter like a RecyclerView or Grid rather than a
        // list of (horizontal) ListViews.
        int position = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        // Pixel offset of the first visible row from the top padding. Example: first visible
        // position 2, child top -30 and padding 10 give top -40, and after the refresh
        // setSelectionFromTop(2, -40) puts row 2 back at the same partly scrolled spot.
        int top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());

        // Order matters: the shared adapter is refreshed before updateData rebuilds the rows, so
        // each new row filters the current favorites rather than the previous list.
        setupViews();
        adapter.updateData();
        updateData();

        // Restore scroll position
        lv.setSelectionFromTop(position, top);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (LOrealParisAndroidApplication.getInstance().isInitialized())
        {
            // The shared adapter and lv must both exist before updateData, which sets the adapter
            // of lv and whose rows read the shared adapter.
            adapter = new MyProfileProductsAdapter(getActivity(), R.layout.view_product_item);
            lv = (ListView) view.findViewById(R.id.myprofileProductsListView);
            updateData();
        }
    }

    //------------------------------------------------------------------
    /** Sets up our handler for when the app's network reachability changes */
    protected void setReachabilityHandler()
    {
        // NOTE: We must hold this in a weak reference to avoid memory leaks
        final WeakReference<MyProfileProductsFragment> weakRef = new WeakReference<>(this);

        // A Handler built with no arguments binds to the looper of the thread running onCreate, so
        // messages are handled on that thread.
        reachabilityHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // The handler reaches the fragment only through the weak reference; once the
                // fragment has been collected, messages are ignored.
                MyProfileProductsFragment ref = weakRef.get();
                if (null != ref)
                {
                    switch (msg.what)
                    {
                        // Only messages with what == 543 are handled. On Connected the category
                        // rows are rebuilt, which reloads their images.
                        case Reachability.MESSAGE_STATE_CHANGED: {
                            Reachability.State state = (Reachability.State) msg.obj;
                            if (Reachability.State.Connected.equals(state))
                            {
                                ref.updateData();
                            }
                        }
                        break;
                    }
                }
            }
        };
        Reachability.addReachabilityHandler(reachabilityHandler);
    }

    //-----------------------------------------------------------------------
    /** Initialize our views (visibility) depending on whether favorite products are present */
    private void setupViews()
    {
        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();

        boolean isEmpty = false;
        // Only the favorite variant ids are checked, not whether they resolve to models; the list
        // itself stays visible and simply has no rows when nothing is favorited.
        if (app.getFavoritesManager().getFavoriteVariants().isEmpty())
        {
            isEmpty = true;
        }

        if (isEmpty)
        {
            emptyProductTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyProductTextView.setVisibility(View.GONE);
        }
    }

    void updateData()
    {
        FavoritesManager fMan = LOrealParisAndroidApplication.getInstance().getFavoritesManager();
        List<String> variants = fMan.getFavoriteVariants();
        // A HashSet keeps each category name once, so favorites in Lips, Lips and Eyes give two
        // rows; row order follows the set's iteration order, not the order of the favorites.
        Set<String> supportedCategories = new HashSet();

        List<ProductVariantModel> favorited = LOrealParisAndroidApplication.getInstance().getDataModelManager().getProductVariantsById(variants);

        for (ProductVariantModel pmv : favorited)
        {
            supportedCategories.add(pmv.product.category.name);
        }

        List<String> data = new ArrayList();
        data.addAll(supportedCategories);

        // This local adapter shadows the field of the same name; a new one replaces the list's
        // adapter on every call, so all rows are recreated.
        HorizontalScrollerAdapter adapter = new HorizontalScrollerAdapter(getActivity(), R.layout.view_products_horizontal_scroller, data);
        lv.setAdapter(adapter);
    }

    private void getActionBarSize()
    {
        // Asks the theme for the single actionBarSize attribute, which lands at index 0;
        // getDimension falls back to 0 when the theme does not define it.
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        float actionBarHeight = styledAttributes.getDimension(0,0);

        // The attribute value is already in pixels. For example, a value of 112 gives 112,
        // which is then doubled to 224.
        ActionBarHeightInPixels = Math.round(actionBarHeight);
        // The doubled value is stored in the static field that resizeView subtracts from the
        // display height, so every row sees the value from the most recent view creation.
        ActionBarHeightInPixels *= 2;
        // Returns the TypedArray to the framework; it must not be read after this.
        styledAttributes.recycle();
    }


    //------------------------------------------------------------------
    /** The adapter holding our favorite product variants */
    private MyProfileProductsAdapter adapter;

    /**
     * The vertical list of category rows; its adapter is replaced on every updateData.
     */
    private ListView lv;

    /** The handler for our app's network reachability */
    private Handler reachabilityHandler;

    /** The empty divsion */
    private View emptyProductTextView;

    /** Our action bar height in Pixels */
    public static int ActionBarHeightInPixels;
}
