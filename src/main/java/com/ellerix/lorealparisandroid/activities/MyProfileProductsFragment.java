/*
 * Lists favorited products grouped by category. The ListView has one row per category, and each
 * row is a horizontal scroller filled from one shared MyProfileProductsAdapter. The fragment
 * subscribes to data refreshes and to changes in favorite variants. On each change it updates the
 * empty message, reloads the shared adapter and rebuilds the category rows. When the connection
 * returns, the rows are rebuilt again. It also stores a doubled action bar height that the
 * scroller rows use for sizing.
 */
package com.ellerix.lorealparisandroid.activities;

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

import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.lorealparisandroid.userprofile.FavoritesManager;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;
import com.ellerix.miscutilsandroid.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyProfileProductsFragment extends Fragment implements PropertyTree.Subscriber {
    
    /**
     * Static and public because MyProfileProductsHorizontalScrollerControl reads it in resizeView.
     * It stays 0 until getActionBarSize runs.
     */
    public static int ActionBarHeightInPixels;
    
	private ListView lv;
	private MyProfileProductsAdapter adapter;
	private Handler reachabilityHandler;
	private View emptyProductTextView;
	
	
	/**
	 * Reads the theme's action bar dimension, already in pixels, then doubles it. For example, 112
	 * pixels is stored as 224.
	 */
	private void getActionBarSize() {
	    TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
	    float height = styledAttributes.getDimension(0, 0);
	    ActionBarHeightInPixels = Math.round(height);
	    
	    ActionBarHeightInPixels = ActionBarHeightInPixels * 2;
	    styledAttributes.recycle();
	}
        
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
		propertyTree.subscribe("/Application/DataModel/Refreshed", this);
		propertyTree.subscribe("/Application/UserProfile/FavoritesManager/FavoriteVariantsChanged", this);
		
		setReachabilityHandler();
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_myprofile_products, container, false);
        emptyProductTextView = view.findViewById(R.id.emptyProductTextView);
        
        // Runs in onCreateView, before onViewCreated builds any rows, so the height is set before
        // items are resized.
        getActionBarSize();
        return view;
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		
		LOrealParisAndroidApplication.getInstance().getPropertyTree().unSubscribe(this);
		Reachability.removeReachabilityHandler(reachabilityHandler);
		System.gc();
	}

    @Override
	public void onDestroyView() {
		ViewUtils.unbindDrawables(getView());
		super.onDestroyView();
	}

    @Override
    public void onResume() {
        super.onResume();
        
        setupViews();
    }
	
    @Override
    public void onValueChanged(String path, Object newVal) {
        // The shared adapter is reloaded before the rows are rebuilt, so rows read fresh items in
        // setItems.
        setupViews();
        adapter.updateData();
        updateData();
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Must exist before updateData, because each row's getView hands this adapter to its
		// scroller.
		adapter = new MyProfileProductsAdapter(getActivity(), R.layout.view_product_item);
		
		lv = (ListView)view.findViewById(R.id.myprofileProductsListView); 
		
		updateData();
	}
	
	// Keep a weak reference to this in the handler
	protected void setReachabilityHandler() {
		final WeakReference<MyProfileProductsFragment> weakRef = new WeakReference<MyProfileProductsFragment>(this);
		
		reachabilityHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				MyProfileProductsFragment ref = weakRef.get();
				if(ref != null) {
					// 543: reachability state change message
					if(msg.what == Reachability.MESSAGE_STATE_CHANGED) {
						Reachability.State state = (Reachability.State)msg.obj;
						if(Reachability.State.Connected.equals(state)) {
							// Rebuilds the category rows only when the state changes to Connected.
							ref.updateData();
						}
					}
				}
			}
		};
		
		Reachability.addReachabilityHandler(reachabilityHandler);
	}
	
	private void setupViews() {
          LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
          // The empty message depends only on the favorite variant ids, not on whether they
          // resolve to models.
          if(app.getFavoritesManager().getFavoriteVariants().isEmpty()) {
              emptyProductTextView.setVisibility(View.VISIBLE);
          } else {
              emptyProductTextView.setVisibility(View.GONE);
          }
    }
	    
    void updateData() {
        FavoritesManager fMan = LOrealParisAndroidApplication.getInstance().getFavoritesManager();
        List<String> variants = fMan.getFavoriteVariants();
        
        // A set removes duplicate category names. For example, favorites in Lipstick, Lipstick and
        // Mascara give two rows. Row order follows the set's iteration order.
        Set<String> supportedCategories = new HashSet<String>();
        
      
    	// Create and set an adapter, and a view for each category with favorites
        List<ProductVariantModel> favorited = LOrealParisAndroidApplication.getInstance().
                getDataModelManager().getProductVariantsById(variants);
    	for(ProductVariantModel pmv : favorited) {
    	    supportedCategories.add(pmv.product.category.name);
    	}
    	
    	List<String> data = new ArrayList<String>();
    	data.addAll(supportedCategories);
    	// A new row adapter is built and attached on every call, replacing the previous one.
    	HorizontalScrollerAdapter hsAdapter = new HorizontalScrollerAdapter(getActivity(), R.layout.view_products_horizontal_scroller, data);
    	lv.setAdapter(hsAdapter);
    }
    
    private class HorizontalScrollerAdapter extends ArrayAdapter<String> {
    	
    	private Context context; 
    	private List<String> items;
    	
    	public HorizontalScrollerAdapter(Context aContext, int textViewResourceId, List<String> theList) {
    		super(aContext, textViewResourceId, theList);
    		context = aContext;
    		items = theList;
    	}
    	
    	@Override
    	public int getCount() {
    		return items.size();
    	}

    	@Override
    	public String getItem(int position) {
    		return items.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public int getPosition(String item) {
    		return items.indexOf(item);
    	}
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyProfileProductsHorizontalScrollerControl view = null;
            if (convertView == null) {
                // If we weren't given a view, inflate one
                // The inflated view is cast to MyProfileProductsHorizontalScrollerControl, so no need to check with instanceof
                if (this.context instanceof Activity) {
                    Activity act = (Activity) this.context;
                    view = (MyProfileProductsHorizontalScrollerControl) act.getLayoutInflater().inflate(R.layout.view_products_horizontal_scroller, parent, false);
                }
            } else {
                // Otherwise, we can reuse the given view
                view = (MyProfileProductsHorizontalScrollerControl) convertView;
            }

            if(view != null) {
                // The title must be set before setItems, because setItems keeps only the items
                // whose category name matches the title text.
                view.setTitle(getItem(position));
                view.setItems(adapter, getActivity());
            }
            
            return view;
        }
    }
}
