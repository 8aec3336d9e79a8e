/*
 * Shows the products of one category in a grid, lets the user pick a product and one of its
 * variants, and returns the chosen variant id to the caller. Color and finish spinners set indices
 * on the inner adapter. The adapter's filter rebuilds the product list and then calls back into
 * setCurrentProduct, which picks a variant and pushes the filtered variants to the horizontal
 * strip fragment. selectedVariants remembers the last variant per product across filter changes. A
 * result can also come from the product detail or scan activities, and dismissView is the single
 * exit that sets the activity result and finishes.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.Spinner;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.datamodels.ProductModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantMetaDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class ProductPickerActivity extends LiveActivity implements PropertyTree.Subscriber
{
	/**
	 * Serialized into the result intent by dismissView so the caller can tell which path produced
	 * the returned variant id.
	 */
	public enum ResultSource {ProductPicker, ProductDetail, Scan}
	
	public static final String CATEGORY_ID_NAME = "CategoryId";
	public static final String SELECTED_VARIANT_ID_NAME = "SelectedVariantId";
	
	private static final int PRODUCT_DETAIL_REQUEST_CODE = 1;
	private static final int SCAN_REQUEST_CODE = 2;
	
	private Spinner colorFilterSpinner;
	private Spinner finishFilterSpinner;
	private GridView productsGridView;
	
	private ProductVariantHorizontalListFragment variantsList;
	
	private Button addToLookButton;
	
	private ProductModel currentProduct;
	private ProductVariantModel currentVariant;
	
	private ProductsAdapter productsAdapter;
	
	private Handler reachabilityHandler;
	
	/**
	 * Maps a product identifier to the variant last chosen or shown for it; written both by
	 * selection callbacks and by ProductsAdapter.getView when the remembered variant falls outside
	 * the current filters.
	 */
	private Map<String, ProductVariantModel> selectedVariants = Maps.newHashMap();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Without an initialized application there is no data model to read, so the activity
		// closes before inflating anything.
		if (!LOrealParisAndroidApplication.getInstance().isInitialized())
		{
			finishInternalActivity();
			return;
		}
		
		setContentView(R.layout.activity_product_picker);
		
		// Get the category
		final String categoryId = getIntent().getStringExtra(CATEGORY_ID_NAME);
		CategoryModel category = this.getDataModelManager().getCategoryById(categoryId);
		// An unknown or missing category id also closes the activity, leaving any result unset.
		if (category == null)
		{
			finishInternalActivity();
			return;
		}
		
		setTitle(category.name.toUpperCase(Locale.getDefault()));
		
		this.setupActionBar(R.layout.layout_product_picker_action_bar);
		
		// Grab buttons
		addToLookButton = (Button)findViewById(R.id.productPickerAddToLookButton);
		
		// Setup the products grid
		productsAdapter = new ProductsAdapter(this, R.id.productItemNameTextView, categoryId);
		productsGridView = (GridView)findViewById(R.id.productPickerGridView);
		productsGridView.setAdapter(productsAdapter);
		
		productsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions index the adapter's current filtered list, not the full category list.
				ProductModel product = productsAdapter.getItem(position);
				setCurrentProduct(product);
			}
		});
		
		// Grab fragments
		variantsList = (ProductVariantHorizontalListFragment)getFragmentManager().findFragmentById(R.id.productPickerVariantsList);
		// The strip's callback uses setCurrentSelectedVariant rather than setCurrentVariant, so a
		// tap only records the choice and does not repopulate the strip it came from.
		variantsList.init(R.dimen.product_detail_variant_thumbnail_size, R.dimen.product_detail_variant_thumbnail_size, new ProductVariantHorizontalListFragment.OnVariantSelectedCallback()
		{			
			@Override
			public void onVariantSelected(ProductVariantModel variant)
			{				
				setCurrentSelectedVariant(variant);
			}
		});
		
		// Setup the color filter selection
		List<String> upperCaseColorFilters = productsAdapter.getColorFilters();
		// These lists are built by the adapter's constructor, so the adapter must exist before the
		// spinners are set up; index 0 of each is the localized "all" entry.
		List<String> upperCaseFinishFilters = productsAdapter.getFinishFilters();
		
		ArrayAdapter<String> colorFilterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, upperCaseColorFilters);
		colorFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		colorFilterSpinner = (Spinner)findViewById(R.id.productPickerColorFilterSpinner);
		colorFilterSpinner.setAdapter(colorFilterAdapter);
		colorFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// The spinner reports its initial position-0 selection on layout, and this flag keeps
			// that first callback from being tracked as a filter cancel.
			boolean initialized = false;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if(position == 0)
				{
					if (this.initialized) IMAnalytics.TrackEvent("Product-FilterCancel", ImmutableMap.of("Filter", "Color"));
				}
				else
				{
					String color = productsAdapter.getColorFilters().get(position);
					// A null or empty label returns early, leaving the adapter's filter index and
					// this flag unchanged.
					if(Strings.isNullOrEmpty(color)) return;
					IMAnalytics.TrackEvent("Product-FilterColor", ImmutableMap.of("Color", color));
				}
				
				this.initialized = true;
				// Setting the index runs the adapter's filter, which rebuilds the product list and
				// reselects the current product's variant.
				productsAdapter.setColorFilterIndex(position);
			}

			@Override public void onNothingSelected(AdapterView<?> parent)
			{
			}			
		});
		
		// Setup the finish filter selection
		ArrayAdapter<String> finishFilterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, upperCaseFinishFilters);
		finishFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		finishFilterSpinner = (Spinner)findViewById(R.id.productPickerFinishFilterSpinner);
		finishFilterSpinner.setAdapter(finishFilterAdapter);
		finishFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			boolean initialized = false;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if(position == 0)
				{
					if (this.initialized) IMAnalytics.TrackEvent("Product-FilterCancel", ImmutableMap.of("Filter", "Finish"));
				}
				else
				{
					String finish = productsAdapter.getFinishFilters().get(position);
					if(Strings.isNullOrEmpty(finish)) return;
					IMAnalytics.TrackEvent("Product-FilterFinish", ImmutableMap.of("Finish", finish));
				}
				
				this.initialized = true;
				productsAdapter.setFinishFilterIndex(position);
			}

			@Override public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		// Hide the bottom area
		setBottomBarVisibility(false);
		
		// Subscribe to change notifications
		getPropertyTree().subscribe("/Application/DataModel/Refreshed", this);
		
		// Registered here and removed in onDestroy, together with the property tree subscription.
		setReachabilityHandler();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Without unsubscribing, a later data refresh would call onValueChanged on a destroyed
		// activity.
		getPropertyTree().unSubscribe(this);
		Reachability.removeReachabilityHandler(reachabilityHandler);		
	}
	
	public void onScanButtonClick(View v)
	{	
		Intent intent = new Intent(this, ScanActivity.class);
		startInternalActivityForResult(intent, SCAN_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each request code has its own success code and extra name, so the two branches stay
		// separate; any other result is ignored and the picker stays open.
		if (requestCode == PRODUCT_DETAIL_REQUEST_CODE)
		{
			// Compared against RESULT_CODE_TRY (1, the value of RESULT_FIRST_USER), not RESULT_OK (-1) as
			// the scan result is.
			if(resultCode == ProductDetailActivity.RESULT_CODE_TRY)
			{
				// The detail activity is started with the same extra name, so an unchanged
				// selection returns the variant that was passed in.
				String variantId = data.getStringExtra("SelectedVariant");
				dismissView(true, variantId, ResultSource.ProductDetail);
			}
		}
		else if (requestCode == SCAN_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				String variantId = data.getStringExtra("ScannedVariant");
				dismissView(true, variantId, ResultSource.Scan);
			}
		}
	}
	
	@Override
	public void onValueChanged(String path, Object newVal)
	{
		if(path.equals("/Application/DataModel/Refreshed"))
		{
			// A null constraint is enough because ProductsFilter ignores it and re-reads the
			// category's products from the data model manager.
			productsAdapter.getFilter().filter(null);
		}
	}
	
	public void onAddToLookClick(View v)
	{
		// The add button is disabled when no variant is current, and this check also makes a stray
		// click do nothing.
		if(currentVariant != null)
		{
			IMAnalytics.TrackEvent("Product-AddProduct", ImmutableMap.of("ProductId", currentVariant.identifier));
			dismissView(true, currentVariant.identifier, ResultSource.ProductPicker);
		}
	}
	
	private void setCurrentProduct(ProductModel product)
	{
		currentProduct = product;
		
		if (currentProduct != null)
		{
			// The remembered variant is kept only if it passes the current filters; otherwise the
			// first filtered variant is used, or none when the filters exclude them all.
			ProductVariantModel existingSelectedVariant = selectedVariants.get(currentProduct.identifier);
			List<ProductVariantModel> filteredVariants = productsAdapter.getFilteredVariants(currentProduct);
			
			// Try to select the currently selected variant
			if (existingSelectedVariant != null && filteredVariants.contains(existingSelectedVariant))
			{
				setCurrentVariant(existingSelectedVariant);
			}
			// Otherwise make the first available variant the selected one
			else
			{
				if(filteredVariants.size() > 0)
				{
					setCurrentVariant(filteredVariants.get(0));
				}
				else
				{
					setCurrentVariant(null);
				}
			}
			
			setBottomBarVisibility(true);
			
			// Redraws the grid so the selected highlight moves to this product.
			productsAdapter.notifyDataSetChanged();
		}
		else
		{
			setCurrentVariant(null);
			setBottomBarVisibility(false);
		}
	}
	
	private void setCurrentSelectedVariant(ProductVariantModel variant)
	{
		// The map is keyed by the variant's own product; clearing to null removes the entry of the
		// current product instead.
		currentVariant = variant;
		if (currentVariant != null)
		{
			selectedVariants.put(currentVariant.product.identifier, currentVariant);
		}
		else if (currentProduct != null)
		{
			selectedVariants.remove(currentProduct.identifier);
		}
		
		if(currentVariant != null)
		{
			productsAdapter.notifyDataSetChanged();
		}
	}
	
	private void setCurrentVariant(ProductVariantModel variant)
	{
		// Unlike setCurrentSelectedVariant, this also refreshes the strip with the filtered
		// variants and enables the add button only when a variant is set.
		setCurrentSelectedVariant(variant);
		List<ProductVariantModel> filteredVariants;
		if (currentProduct != null)
		{
			filteredVariants = productsAdapter.getFilteredVariants(currentProduct);
		}
		else
		{
			filteredVariants = Lists.<ProductVariantModel>newArrayList();
		}
		
		variantsList.setVariants(filteredVariants, currentVariant);
		addToLookButton.setEnabled(currentVariant != null);
	}
	
	private void setBottomBarVisibility(boolean visible)
	{
		int vis = visible ? View.VISIBLE : View.GONE;
		
		addToLookButton.setVisibility(vis);
		variantsList.getView().setVisibility(vis);
		// The grid's bottom padding switches between the item-height dimension when the bar is
		// shown and the thumbnail padding dimension when it is hidden.
		productsGridView.setPadding(productsGridView.getPaddingLeft(), productsGridView.getPaddingTop(), productsGridView.getPaddingRight(), visible ? getResources().getDimensionPixelSize(R.dimen.product_picker_item_height) : getResources().getDimensionPixelSize(R.dimen.thumbnail_collection_padding));
	}
	
	private void dismissView(boolean apply, String variantId, ResultSource resultSource)
	{
		// A null variant id, such as a result intent without the expected extra, turns the exit
		// into a cancel.
		if(apply && variantId != null)
		{
			Intent i = new Intent();
			i.putExtra(SELECTED_VARIANT_ID_NAME, variantId);
			EnumUtils.serialize(resultSource).to(i);
			setResult(RESULT_OK, i);
		}
		else
		{
			setResult(RESULT_CANCELED);
		}
		finishInternalActivity();
	}
	
	protected void setReachabilityHandler()
	{
		// The handler holds the activity only weakly, so handleMessage returns early once the
		// activity has been collected.
		final WeakReference<ProductPickerActivity> weakRef = new WeakReference<ProductPickerActivity>(this);
		reachabilityHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				ProductPickerActivity ref = weakRef.get();
				if (ref == null)
					return;

				if (msg.what == Reachability.MESSAGE_STATE_CHANGED)
				{
					Reachability.State state = (Reachability.State)msg.obj;
					// Reconnected: reattach the adapter to the grid
					if (Reachability.State.Connected.equals(state))
					{
						// Setting the same adapter again makes the grid discard and rebuild all of
						// its item views.
						ref.productsGridView.setAdapter(ref.productsAdapter);
					}
				}
			}
		};

		Reachability.addReachabilityHandler(reachabilityHandler);
	}
	
	/**
	 * Serves the category's products after filtering and draws each cell with its selected
	 * variant; getCount and getItem read the products field, which publishResults replaces.
	 */
	private class ProductsAdapter extends ArrayAdapter<ProductModel>
	{
		private int colorFilterIndex;
		private int finishFilterIndex;		
		private List<String> colorFilters;
		private List<String> finishFilters;
		private String categoryId;
		private DataModelManager dataModelManager;
		private List<ProductModel> products;
		private ProductsFilter filter;
		
		/**
		 * Guards the filter indices and lists, which ProductsFilter reads off the UI thread while
		 * the spinner callbacks write them on it.
		 */
		private final Object lock = new Object();
		
		public ProductsAdapter(Context context, int textViewResourceId, String categoryId)
		{
			super(context, textViewResourceId);
			
			this.categoryId = categoryId;
			this.dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
			// The initial list is unfiltered, since both indices start at 0.
			products = dataModelManager.getProductsByCategoryId(this.categoryId);
						
			populateMetadata();
		}
		
		@Override
		public int getCount()
		{
			return products.size();
		}

		@Override
		public ProductModel getItem(int position)
		{
			return products.get(position);
		}
		
		@Override
		public int getPosition(ProductModel item)
		{
			return products.indexOf(item);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are positions, so they change whenever filtering changes the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ProductPickerItemView productItem = null;
			// The info listener is attached only when a cell is first inflated; recycled cells
			// keep it and read their variant at click time.
			if (convertView == null)
			{
				productItem = (ProductPickerItemView)getLayoutInflater().inflate(R.layout.view_product_picker_item, parent, false);
				// Listener for clicking the info button
				productItem.setProductPickerItemViewListener(new ProductPickerItemView.ProductPickerItemViewListener()
				{
					@Override
					public void onProductPickerItemInfoClicked(ProductPickerItemView view)
					{
						ProductVariantModel modelEntity = view.getVariant();
						if (null != modelEntity)
						{
							IMAnalytics.TrackEvent("Product-TouchInfo", ImmutableMap.of("ProductIds", new JSONArray().put(modelEntity.identifier)));
							
							Intent intent = new Intent(ProductPickerActivity.this, ProductDetailActivity.class);
							EnumUtils.serialize(ProductDetailActivity.ViewMode.Product).to(intent);
							intent.putExtra("Variants", new String[] { modelEntity.identifier });
							intent.putExtra("SelectedVariant", modelEntity.identifier);
							startInternalActivityForResult(intent, PRODUCT_DETAIL_REQUEST_CODE);
						}						
					}
				});
			}
			else
			{
				productItem = (ProductPickerItemView)convertView;
			}
			
			// Get the selected variant
			ProductModel product = getItem(position);
			// A product with no map entry yields null here, and the next step then shows the first
			// filtered variant and stores it.
			ProductVariantModel variant = selectedVariants.get(product.identifier);
			
			List<ProductVariantModel> filteredVariants = getFilteredVariants(product);
			// If no variant passes the filters, the remembered variant, possibly null, is still
			// shown.
			if (!filteredVariants.contains(variant) && filteredVariants.size() > 0)
			{
				variant = filteredVariants.get(0);
				selectedVariants.put(product.identifier, variant);
			}
			
			productItem.setProduct(product, variant);
			// Compared by reference with the activity's current product.
			productItem.setSelected(product == currentProduct);
			
			return productItem;
		}
		
		@Override
		public Filter getFilter()
		{
			// Created lazily and reused, so every refilter goes through one Filter instance.
			if(filter == null)
			{
				filter = new ProductsFilter();
			}
			return filter;
		}
		
		public List<String> getColorFilters()
		{
			synchronized (lock)
			{
				return colorFilters;
			}
		}
		
		public List<String> getFinishFilters()
		{
			synchronized (lock)
			{
				return finishFilters;
			}
		}
		
		public void setColorFilterIndex(int index)
		{
			synchronized (lock)
			{
				colorFilterIndex = index;
			}
			
			// The index is written under the lock before filtering starts, so performFiltering
			// sees the new value.
			getFilter().filter(null);			
		}
		
		public int getColorFilterIndex()
		{
			synchronized (lock)
			{
				return colorFilterIndex;
			}
		}
		
		public void setFinishFilterIndex(int index)
		{
			synchronized (lock)
			{
				finishFilterIndex = index;
			}
			
			getFilter().filter(null);
		}
		
		public int getFinishFilterIndex()
		{
			synchronized(lock)
			{
				return finishFilterIndex;
			}
		}
		
		public List<ProductVariantModel> getFilteredVariants(ProductModel product)
		{
			List<ProductVariantModel> ret;
			// A product without variants never passes any filter and yields an empty list.
			if (product.variants.length == 0)
			{
				ret = Lists.newArrayList();
				return ret;
			}
							    
			final int colorIndex = this.getColorFilterIndex();
			final int finishIndex = this.getFinishFilterIndex();
			
			// Index 0 is the "all" entry, so only a positive index turns on its filter; both must
			// match when both are set.
			if(colorIndex > 0 || finishIndex > 0)
		    {
				Iterable<ProductVariantModel> filtered = Iterables.filter(Arrays.asList(product.variants), new Predicate<ProductVariantModel>()
				{
					@Override
					public boolean apply(ProductVariantModel variant)
					{
						if (colorIndex > 0)
						{
							// Colors are compared in upper case, as stored by populateMetadata;
							// for a color family {"Red", "nude"}, the filter "RED" matches.
							if(variant.metaData == null || variant.metaData.colorFamily == null) return false;
							String colorFilter = colorFilters.get(colorIndex);
							List<String> colorFamily = Lists.transform(Arrays.asList(variant.metaData.colorFamily), new Function<String, String>()
							{
								@Override
								public String apply(String value)
								{
									return value.toUpperCase(Locale.getDefault());
								}
							});
							
							// A variant passes the color test if any one of its color families
							// equals the selected label.
							if (!colorFamily.contains(colorFilter)) return false;
						}
						
						if (finishIndex > 0)
						{
							if(variant.metaData == null || variant.metaData.finish == null) return false;
							String finishFilter = finishFilters.get(finishIndex);							
							if (!variant.metaData.finish.toUpperCase(Locale.getDefault()).equals(finishFilter)) return false;
						}
						
						return true;
					}					
				});
				// Copied into a new list, so callers receive a list that does not change
				// afterward.
				ret = Lists.newArrayList(filtered);
		    }
		    else
		    {
		    	ret = Lists.newArrayList(product.variants);
		    }
		    
		    return ret;
		}
		
		private void populateMetadata()
		{
			// The labels are built once from the products loaded at construction; later refreshes
			// change the products but not these lists.
			List<ProductVariantModel> allVariants = Lists.<ProductVariantModel>newArrayList();
			for(ProductModel product : products)
			{
				allVariants.addAll(Arrays.asList(product.variants));
			}
			
			Set<String> colorFilters = Sets.<String>newHashSet();
			Set<String> finishFilters = Sets.<String>newHashSet();
			for(ProductVariantModel variant : allVariants)
			{
				ProductVariantMetaDataModel metaData = variant.metaData;
				if(metaData == null) continue;
				
				// Add in the colors to the color set
				if(metaData.colorFamily != null && metaData.colorFamily.length > 0)
				{
					colorFilters.addAll(Lists.transform(Arrays.asList(metaData.colorFamily), new Function<String, String>()
					{
						@Override
						public String apply(String value)
						{
							return value.toUpperCase(Locale.getDefault());
						}
					}));
				}
				
				if (!Strings.isNullOrEmpty(metaData.finish))
				{
					finishFilters.add(metaData.finish.toUpperCase(Locale.getDefault()));
				}		
			}
			
			// Translate to lists
			this.colorFilters = Lists.newArrayList(colorFilters);
			this.finishFilters = Lists.newArrayList(finishFilters);
			
			// Sort the filters
			Collections.sort(this.colorFilters);
			Collections.sort(this.finishFilters);
			
			// Add in the "all" filters at the front
			this.colorFilters.add(0, getResources().getString(R.string.product_picker_all_filter));
			// For example, raw values "red", "Nude" and "RED" upper-case and dedupe to {RED,
			// NUDE}, sort to [NUDE, RED], and become ["all" label, NUDE, RED], so spinner index 2
			// means RED.
			this.finishFilters.add(0, getResources().getString(R.string.product_picker_all_filter));
		}
		
		private class ProductsFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults results = new FilterResults();
				
				// Runs on the Filter's worker thread and always starts from the full category
				// list, so one filter change never compounds on an earlier result.
				List<ProductModel> products = dataModelManager.getProductsByCategoryId(categoryId);
				
				int colorIndex = getColorFilterIndex();
				int finishIndex = getFinishFilterIndex();
				
				// With both indices at 0 every product is kept, including any without variants;
				// otherwise a product stays only if at least one of its variants passes.
				if(colorIndex == 0 && finishIndex == 0)
				{
					results.values = Lists.newArrayList(products);
					results.count = products.size();
				}
				else
				{
					List<ProductModel> filteredProducts = Lists.newArrayList();
					for(ProductModel product : products)
					{
						List<ProductVariantModel> filteredVariants = getFilteredVariants(product);
						if(!filteredVariants.isEmpty())
						{
							filteredProducts.add(product);
						}
					}
					
					results.values = filteredProducts;
					results.count = filteredProducts.size();
				}
				
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Runs on the UI thread and replaces the adapter's list wholesale.
				ProductsAdapter.this.products = (ArrayList<ProductModel>)results.values;
				
				// Check if the current product is in the list, if not unrender it
				if(currentProduct != null)
				{
					// Calling setCurrentProduct again re-selects a variant under the new filters;
					// a current product that no longer appears is cleared, which hides the bottom
					// bar.
					if(products.contains(currentProduct)) setCurrentProduct(currentProduct);
					else setCurrentProduct(null);
				}
				
				// An empty result invalidates the grid rather than only notifying a change.
				if(results.count > 0) notifyDataSetChanged();
				else notifyDataSetInvalidated();
			}
		}
	}
}
