package com.ellerix.lorealparisandroid.activities;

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
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CategoryModel;
import com.ellerix.lorealparisandroid.datamodels.DataModelManager;
import com.ellerix.lorealparisandroid.datamodels.ProductModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantMetaDataModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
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

import ly.count.android.api.Countly;

import org.json.JSONArray;

/**
 * Lets the user pick one product variant from a category. On success it returns the variant id
 * under SELECTED_VARIANT_ID_NAME, along with the ResultSource that produced it.
 */
public class ProductPickerActivity extends LiveActivity 
						implements PropertyTree.Subscriber {
	
	/**
	 * Intent extra key for the category id. If the id does not resolve to a category, the activity
	 * finishes without building its UI.
	 */
	public static final String CATEGORY_ID_NAME = "CategoryId";
	
	public static final String SELECTED_VARIANT_ID_NAME = "SelectedVariantId";
	
	/**
	 * Tells the caller which path produced the returned variant id. It is written into the result
	 * intent through EnumUtils.
	 */
	public enum ResultSource {
		ProductPicker,
		ProductDetail,
		Scan
	}

	private static final int SCAN_REQUEST_CODE = 2;
	
	private static final int PRODUCT_DETAIL_REQUEST_CODE = 1;
	
	private GridView productsGridView;
	private ProductsAdapter productsAdapter;
	
	private Spinner colorFilterSpinner;
	private Spinner finishFilterSpinner;
	private Button addToLookButton;
	private ProductVariantHorizontalListFragment variantsList;
	
	/**
	 * Last chosen variant per product identifier, so going back to a product restores its
	 * selection. getView also writes to it when the saved variant no longer passes the filters.
	 */
	private Map<String, ProductVariantModel> selectedVariants = Maps.newHashMap();
	
	private Handler reachabilityHandler;

	// Active selection
	private ProductModel currentProduct;
	private ProductVariantModel currentVariant;								
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_picker);
		
		// Get the categoryID the user selected and find the category associated with that id
		String categoryId = getIntent().getStringExtra(CATEGORY_ID_NAME);
		// When this is null, every view field below stays unset. Only finishInternalActivity runs.
		CategoryModel category = getDataModelManager().getCategoryById(categoryId);
		
		// If no category was passed, return to caller
		if (category == null) {
			// Just finish activity since we failed to get category
			finishInternalActivity();
		} else {
			// Set title using category name
			setTitle(category.name.toUpperCase(Locale.getDefault()));
			
			// Setup the action bar
			setupActionBar(R.layout.layout_product_picker_action_bar);
			
			// Get "Add to Look" button
			addToLookButton = (Button) findViewById(R.id.productPickerAddToLookButton);
			
			// Create an adapter to provide data for grid view
			productsAdapter = new ProductsAdapter(this, R.id.productItemNameTextView, categoryId);
			
			// Get grid view for products
			productsGridView = (GridView) findViewById(R.id.productPickerGridView);
			
			// Set adapter on grid view
			productsGridView.setAdapter(productsAdapter);
			
			// Set on click listener to select current product
			productsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Get product at position
					ProductModel product = productsAdapter.getItem(position);
					
					// Set the current product
					setCurrentProduct(product);
				}
			});
			
			// Stash refence to variants list view
			variantsList = ((ProductVariantHorizontalListFragment) getFragmentManager().findFragmentById(R.id.productPickerVariantsList));
			
			// Initialize the variants list
			variantsList.init(R.dimen.product_detail_variant_thumbnail_size, 
							  R.dimen.product_detail_variant_thumbnail_size,
							  new ProductVariantHorizontalListFragment.OnVariantSelectedCallback() {
								
								// Called when a variant is selected in list fragment
								@Override
								public void onVariantSelected(ProductVariantModel variant) {
									
									// Set current selected variant for product
									setCurrentSelectedVariant(variant);
								}
							});
			
			// Get color and finish filters and transform them to be fully upper case
			Function<String, String> f = new Function<String, String>() {
				public String apply(String from) {
					return from.toUpperCase(Locale.getDefault());
				}
			};
			// Lists.transform gives upper-cased display labels over the adapter's lists without
			// copying them. Spinner positions therefore index the original-case lists one to one,
			// and position 0 is "All".
			List<String> filteredColors = Lists.transform(productsAdapter.getColorFilters(), f);
			List<String> filteredFinishes = Lists.transform(productsAdapter.getFinishFilters(), f);
			
			// Setup spinner to display color filter, set it to use the simple spinner dropdown
			// layout and then apply observable list of color filters to spinner
			ArrayAdapter<String> colorArrayAdapter = 
					new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filteredColors);
			colorArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			colorFilterSpinner = (Spinner) findViewById(R.id.productPickerColorFilterSpinner);
			colorFilterSpinner.setAdapter(colorArrayAdapter);
			colorFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// The spinner reports position 0 once when it is first laid out. This flag keeps
				// that automatic callback from being recorded as a filter cancel.
				boolean initialized = false;
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(position == 0) {
						if(initialized)
							Countly.sharedInstance().recordEvent("Product-FilterCancel", ImmutableMap.of("Filter", "Color"), 1);
					} else {
						// Lookups use the original-case list, because variant metadata is matched
						// against it exactly.
						String filterName = productsAdapter.getColorFilters().get(position);
						// An empty filter name returns before the index is stored, so the product
						// filter is not re-run.
						if(Strings.isNullOrEmpty(filterName))
							return;
						Countly.sharedInstance().recordEvent("Product-FilterColor", ImmutableMap.of("Color", filterName), 1);
					}
					initialized = true;

					// Save the current filter selection
					productsAdapter.setColorFilterIndex(position);
				}
			
				public void onNothingSelected(AdapterView<?> parent) { 
				}
			});
			
			// Setup spinner to display finish filter, set it to use the simple spinner dropdown
			// layout and then apply observable list of finish filters to spinner
			ArrayAdapter<String> finishArrayAdapter = 
					new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filteredFinishes);
			finishArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
			finishFilterSpinner = (Spinner) findViewById(R.id.productPickerFinishFilterSpinner);
			finishFilterSpinner.setAdapter(finishArrayAdapter);
			finishFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Same first-callback suppression as the color spinner.
				boolean initialized = false;
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(position == 0) {
						if(initialized)
							Countly.sharedInstance().recordEvent("Product-FilterCancel", ImmutableMap.of("Filter", "Finish"), 1);
					} else {
						String filterName = productsAdapter.getFinishFilters().get(position);
						if(Strings.isNullOrEmpty(filterName))
							return;
						Countly.sharedInstance().recordEvent("Product-FilterFinish", ImmutableMap.of("Finish", filterName), 1);
					}
					initialized = true;

					// Save the current filter selection
					productsAdapter.setFinishFilterIndex(position);
			    }

			    public void onNothingSelected(AdapterView<?> parent) {
			    }
			});
			
			// Make sure bottom bar is not visible
			setBottomBarVisibility(false);
			
			// If data model is refreshed, need to redraw grid view
			getPropertyTree().subscribe("/Application/DataModel/Refreshed", ProductPickerActivity.this);
			
			// Set reachability handler
			setReachabilityHandler();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unsubscribe from application model and connectivity changes
		getPropertyTree().unSubscribe(ProductPickerActivity.this);
		
		// Removes the handler from Reachability's registry so no more connectivity messages are
		// delivered to it.
		Reachability.removeReachabilityHandler(reachabilityHandler);
	}
	
	// Code for navigating to scan activity
	public void onScanButtonClick(View v) {
		startInternalActivityForResult(new Intent(ProductPickerActivity.this, ScanActivity.class), SCAN_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
		// Check if the result is from the product detail activity and it returned selected variant
		if (requestCode == PRODUCT_DETAIL_REQUEST_CODE) {
			// Only result code 1 counts as a chosen variant. RESULT_OK (-1) and RESULT_CANCELED
			// (0) leave the picker open.
			if (resultCode == ProductDetailActivity.RESULT_CODE_TRY) {
				// For these result codes, data is expected to be non-null.
				String selectedVariantId = data.getStringExtra("SelectedVariant");

				// Need to pass the id back off to where it came from
				dismissView(true, selectedVariantId, ResultSource.ProductDetail);
			}
		} else if (requestCode == SCAN_REQUEST_CODE) {
			if(resultCode == RESULT_OK) {
				String scannedVariantID = data.getStringExtra("ScannedVariant");

				// Need to pass the id back off to where it came from
				dismissView(true, scannedVariantID, ResultSource.Scan);
			}
		}
	}
	
	@Override
	public void onValueChanged(String property, Object value) {
		
		if (property.equals("/Application/DataModel/Refreshed")) {
			// The constraint is ignored. The filter reads the stored spinner indices instead.
			productsAdapter.getFilter().filter(null);
		}
	}
	
	public void onAddToLookClick(View v) {
		
		// If no variant selected, can't click button
		if (currentVariant != null) {
			String variantId = currentVariant.identifier;
			Countly.sharedInstance().recordEvent("Product-AddProduct", ImmutableMap.of("ProductId", variantId), 1);
			dismissView(true, variantId, ResultSource.ProductPicker);
		}
	}
	
	/**
	 * Private Methods
	 */

	// Method to process product selection and update UI
	private void setCurrentProduct(ProductModel product) {
		// Selecting a product picks its variant in this order: the remembered variant if it still
		// passes the filters, otherwise the first filtered variant, otherwise none.
		currentProduct = product;
		
		// If there is a product, select it
		if (currentProduct != null) {
			
			// Select default variant based on saved selected variant for product or
			// query the filter applied to the product and select the first one
			ProductVariantModel existingSelectedVariant = selectedVariants.get(currentProduct.identifier);
			List<ProductVariantModel> filteredVariants = productsAdapter.getFilteredVariants(currentProduct);
			if (existingSelectedVariant != null && 
				filteredVariants.contains(existingSelectedVariant)) {
				setCurrentVariant(existingSelectedVariant);
			} else if (filteredVariants.size() > 0) {
				setCurrentVariant(filteredVariants.get(0));
			} else {
				setCurrentVariant(null);
			}
			
			// Show bottom bar
			setBottomBarVisibility(true);
			
			// Need to refresh view of products
			productsAdapter.notifyDataSetChanged();
		} else {
			// No product is selected and for completeness, set current variant to null
			setCurrentVariant(null);
			
			// Hide bottom bar
			setBottomBarVisibility(false);
		}
	}
	
	// Helper method to set current variant and update UI
	private void setCurrentSelectedVariant(ProductVariantModel variant) {
		// Used directly by the variant list callback. Unlike setCurrentVariant, it does not
		// rebuild the list or touch the button.
		currentVariant = variant;
		
		// Save reference to selected variant for product so we can quickly
		// restore past selection from one product to the next
		if (currentVariant != null) {
			// Keyed by the variant's own product, not by currentProduct.
			selectedVariants.put(currentVariant.product.identifier, currentVariant);
		} else if (currentProduct != null) {
			// A null variant forgets the remembered choice for the current product.
			selectedVariants.remove(currentProduct.identifier);
		}
		
		// If there is a variant, refresh the grid view
		if (currentVariant != null) {
			productsAdapter.notifyDataSetChanged();
		}
	}
	
	// Helper method to set current variant and update UI
	private void setCurrentVariant(ProductVariantModel variant) {
		// The selection must be stored before the list is rebuilt, so the list highlights the new
		// currentVariant.
		setCurrentSelectedVariant(variant);

		// Fill in variants list with required filter
		List<ProductVariantModel> filteredVariants;
		if (currentProduct != null) {
			filteredVariants = productsAdapter.getFilteredVariants(currentProduct);
		} else {
			filteredVariants = Lists.newArrayList();
		}
		variantsList.setVariants(filteredVariants, currentVariant);
		
		// Update state of button
		addToLookButton.setEnabled(currentVariant != null);
	}
	
	private void setBottomBarVisibility(boolean visible) {
		
		// Toggle visibility on "Add to Look" button and variants list
		int visibility = visible ? View.VISIBLE : View.GONE;
		addToLookButton.setVisibility(visibility);
		variantsList.getView().setVisibility(visibility);

		// Need to adjust padding of GridView frame so it doesn't obscure new items
		productsGridView.setPadding(productsGridView.getPaddingLeft(),
									productsGridView.getPaddingTop(),
									productsGridView.getPaddingRight(),
									visible ? getResources().getDimensionPixelSize(R.dimen.product_picker_item_height)
											: getResources().getDimensionPixelSize(R.dimen.thumbnail_collection_padding));
	}
	
	private void dismissView(boolean apply, String selectedVariantID, ResultSource resultSource) {

		// Check if a valid variant was chosen by the user
		if (apply && (selectedVariantID != null)) {

			// Return the id of the selected variant
			Intent returnIntent = new Intent();
			returnIntent.putExtra(SELECTED_VARIANT_ID_NAME, selectedVariantID);
			EnumUtils.serialize(resultSource).to(returnIntent);
			
			// Set activity as successfully finished
			setResult(RESULT_OK, returnIntent);
		} else {

			// Set activity as canceled
			setResult(RESULT_CANCELED);
		}

		// Finish activity
		finishInternalActivity();
	}
	
	protected void setReachabilityHandler() {
		// Reload the grid when connectivity is restored
		final WeakReference<ProductPickerActivity> weakRef = new WeakReference<ProductPickerActivity> (ProductPickerActivity.this);
		// The no-argument Handler binds to the calling thread's Looper. It is created from
		// onCreate, so messages arrive on the UI thread.
		reachabilityHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				ProductPickerActivity ref = weakRef.get();
				if (ref != null) {
					// msg.obj is cast to Reachability.State only for this message code.
					if (msg.what == Reachability.MESSAGE_STATE_CHANGED) {
						Reachability.State state = (Reachability.State) msg.obj;
						if (Reachability.State.Connected.equals(state)) {
							// Reset the adapter for products grid view
							ref.productsGridView.setAdapter(ref.productsAdapter);
						}
					}	
				}				
			}
		};
			
		Reachability.addReachabilityHandler(reachabilityHandler);
	}

	/**
	 * Serves the grid from its own products list rather than ArrayAdapter's storage. The list is
	 * replaced wholesale by ProductsFilter.
	 */
	private class ProductsAdapter extends ArrayAdapter<ProductModel> {
		
		private String categoryId;
		
		private DataModelManager dataModelManager;
		
		private ProductsFilter filter;
		
		private List<String> colorFilters;
		
		private List<String> finishFilters;
		
		private int colorFilterIndex;
		
		private int finishFilterIndex;
		
		private List<ProductModel> products;
		
		/**
		 * Guards the filter lists and indices. They are written on the UI thread and read by
		 * performFiltering on a worker thread.
		 */
		private final Object lock = new Object();

		public ProductsAdapter(Context context, 
				int textViewResourceId, 
				String categoryId) {
			super(context, textViewResourceId);
			this.categoryId = categoryId;
			
			// Get data object from data model
			dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
			
			products = dataModelManager.getProductsByCategoryId(this.categoryId);
			
			// Populate metadata values
			populateMetadata();
		}
		
		public int getCount() {
			return products.size();
		}

		public ProductModel getItem(int position) {
			return products.get(position);
		}
		
		public int getPosition(ProductModel item) {
			return products.indexOf(item);
		}
		
		public long getItemId(int position) {
			// Ids are positions, so they change whenever filtering reorders or removes products.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
		     
			ProductPickerItemView productItemView;
		    if (convertView == null) {
		    	
		        productItemView = (ProductPickerItemView) getLayoutInflater().inflate(R.layout.view_product_picker_item,
		        															 		  parent,
		        															 		  false);
		        // The listener is attached only to newly inflated cells. It reads the variant from
		        // the clicked view, so it stays correct when the cell is recycled for another
		        // product.
		        productItemView.setProductPickerItemViewListener(new ProductPickerItemView.ProductPickerItemViewListener() {
					@Override
					public void onProductPickerItemInfoClicked(ProductPickerItemView productItemView) {
						
						// Get the current variant for product item selected
						ProductVariantModel variant = productItemView.getVariant();
						
						// Show product detail for the current variant
						if (variant != null) {
							Countly.sharedInstance().recordEvent("Product-TouchInfo", ImmutableMap.of("ProductIds", new JSONArray().put(variant.identifier)), 1);
							Intent nextActivity = new Intent(ProductPickerActivity.this, ProductDetailActivity.class);
							EnumUtils.serialize(ProductDetailActivity.ViewMode.Product).to(nextActivity);
							// A one-element array limits the detail screen to this single variant.
							nextActivity.putExtra("Variants", new String[] {variant.identifier});
							nextActivity.putExtra("SelectedVariant", variant.identifier);
							startInternalActivityForResult(nextActivity, PRODUCT_DETAIL_REQUEST_CODE);
						}
					}
				});
		    } else {
		    	productItemView = (ProductPickerItemView) convertView;
		    }
		    
		    // Get product at position in adapter
		    ProductModel product = getItem(position);
		    
		    // Get variant to show
		    ProductVariantModel variant = selectedVariants.get(product.identifier);
		    List<ProductVariantModel> filteredVariants = getFilteredVariants(product);
		    // If the remembered variant fails the filters, the cell shows the first filtered
		    // variant and remembers it. If nothing passes, the remembered variant, possibly null,
		    // is kept.
		    if (!filteredVariants.contains(variant) && filteredVariants.size() > 0) {
		    	variant = filteredVariants.get(0);
		    	selectedVariants.put(product.identifier, variant);
		    }
		    
		    // Set product and variant on view
		    productItemView.setProduct(product, variant);
		    
		    // Determine if product is selected
		    boolean isSelected = (product == currentProduct);
		    productItemView.setSelected(isSelected);
		     
		    return productItemView;
		}
		
		public Filter getFilter() {
			
			// Create products filter if not created already
			if (filter == null) {
				// A single Filter instance is reused. Each filter() call drops earlier requests
				// that have not run yet.
				filter = new ProductsFilter();
			}
			
			return filter;
		}
		
		public List<String> getColorFilters() {
			
			synchronized (lock) {
				return colorFilters;
			}
		}
		
		public List<String> getFinishFilters() {
			
			synchronized (lock) {
				return finishFilters;
			}
		}
		
		public void setColorFilterIndex(int index) {
			
			// Save color filter index
			synchronized (lock) {
				colorFilterIndex = index;
			}
		
			// Apply filter on products adapter to show only relevant designs
			getFilter().filter(null);
		}
		
		public int getColorFilterIndex() {
			
			synchronized (lock) {
				return colorFilterIndex;
			}
		}
		
		public void setFinishFilterIndex(int index) {
			
			// Save finish filter index
			synchronized (lock) {
				finishFilterIndex = index;
			}
		
			// Apply filter on products adapter to show only relevant designs
			getFilter().filter(null);
		}
		
		public int getFinishFilterIndex() {
			
			synchronized (lock) {
				return finishFilterIndex;
			}
		}
		
		public List<ProductVariantModel> getFilteredVariants(ProductModel product) {
			
			List<ProductVariantModel> filteredVariants;
			
			// A product with no variants yields an empty list, so it is dropped whenever any
			// filter is active.
			if (product.variants.length == 0) {
				filteredVariants = Lists.newArrayList();
			} else {
				final int colorIndex = getColorFilterIndex();
				final int finishIndex = getFinishFilterIndex();
				
				// Index 0 is "All". An index at or below 0 on both filters returns a copy of every
				// variant.
				if (colorIndex <= 0 && finishIndex <= 0) {
					filteredVariants = Lists.newArrayList(product.variants);
				} else {
					
					// Create predicate to remove product variants that have mismatch on color and finish filters
					Predicate<ProductVariantModel> predicate = new Predicate<ProductVariantModel>() {

						public boolean apply(ProductVariantModel variant) {
							
							// Check color filter, filter index 0 matches with all but real filters
							if (colorIndex > 0) {
								if (variant.metaData == null ||
									variant.metaData.colorFamily == null) {
									return false;
								} else {
									String filterColor = colorFilters.get(colorIndex);
									List<String> colorFamily = Arrays.asList(variant.metaData.colorFamily);
									if (!colorFamily.contains(filterColor)) {
										return false;
									}
								}
							}
							
							// Check finish filter, filter index 0 matches all but real filter
							if (finishIndex > 0) {
								if (variant.metaData == null ||
									variant.metaData.finish == null) {
									return false;
								} else {
									String filterFinish = finishFilters.get(finishIndex);
									if (!variant.metaData.finish.equals(filterFinish)) {
										return false;
									}
								}
							}

							return true;
						}
					};
					
					// Run predicate on all variants and return array list of all variants matching
					Iterable<ProductVariantModel> resultCollection = Iterables.filter(Arrays.asList(product.variants), predicate);
					filteredVariants = Lists.newArrayList(resultCollection);
				}
			}
			
			return filteredVariants;
		}
		
		// Method scans the variants available in products, collects metadata and populates
		// the color and finish filters avaialble. This method has to be called on products
		// adapter otherwise the cached filters will not match up right in spinner
		private void populateMetadata() {
			
			// Collect all variants into an array list
			List<ProductVariantModel> allVariants = Lists.newArrayList();
			for (ProductModel product : products) {
				allVariants.addAll(Arrays.asList(product.variants));
			}
			
			// Use a hash set to keep track of unique items
			Set<String> colorFilters = Sets.newHashSet();
			Set<String> finishFilters = Sets.newHashSet();
			
			// Iterate through all variants and extract meta data
			for (ProductVariantModel variant : allVariants) {
				
				// Get metadata
				ProductVariantMetaDataModel metaData = variant.metaData;
				
				// Append metadata to hash sets
				if (metaData != null) {
					
					// Store all values for color family in hash set
					if (metaData.colorFamily != null &&
						metaData.colorFamily.length > 0) {
						String[] colorFamily = metaData.colorFamily;
						List<String> formattedColorFamily = Arrays.asList(colorFamily);
						colorFilters.addAll(formattedColorFamily);
					}
					
					// Store all values for finish in hash set
					if (!Strings.isNullOrEmpty(metaData.finish)) {
						finishFilters.add(metaData.finish);
					}
				}
			}
			
			// Save metadata as distinct sorted lists for use by filtering
			// First copy the unique values into array lists
			this.colorFilters = Lists.newArrayList(colorFilters);
			this.finishFilters = Lists.newArrayList(finishFilters);
			
			// Next sort the array lists
			Collections.sort(this.colorFilters);
			Collections.sort(this.finishFilters);
			
			// Last, add the "All" item to the array
			this.colorFilters.add(0, getResources().getString(R.string.product_picker_all_filter));
			this.finishFilters.add(0, getResources().getString(R.string.product_picker_all_filter));
		}
		
		/**
		 * performFiltering runs on a worker thread and publishResults on the UI thread.
		 */
		private class ProductsFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				// Create variable to store filter result
				FilterResults filterResults = new FilterResults();

				// Get all products and active filter indices
				List<ProductModel> allProducts = dataModelManager.getProductsByCategoryId(categoryId);
				int colorFilterIndex = getColorFilterIndex();
				int finishFilterIndex = getFinishFilterIndex();

				// Build up array of results based on constraint value
				if (colorFilterIndex == 0 && finishFilterIndex == 0) {

					// Both filters are set to show all so making the results match all products
					filterResults.values = Lists.newArrayList(allProducts);
					filterResults.count = allProducts.size();
				} else {

					// At least one filter has a value select, need to run the filter
					List<ProductModel> filteredProducts = Lists.newArrayList();
					for (ProductModel model : allProducts) {
						List<ProductVariantModel> filteredVariants = getFilteredVariants(model);
						if (!filteredVariants.isEmpty()) {
							filteredProducts.add(model);
						}
					}

					// Update results
					filterResults.values = filteredProducts;
					filterResults.count = filteredProducts.size();
				}

				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults resultsObj) {

				@SuppressWarnings("unchecked")
				ArrayList<ProductModel> results = (ArrayList<ProductModel>) resultsObj.values;

				products = results;

				// If a product is currently selected, check to make sure it is valid
				// and if not, reset selection
				if (currentProduct != null) {
					if (products.contains(currentProduct)) {
						// Re-selecting recomputes the product's variant against the new filters
						// and rebuilds the variant bar.
						setCurrentProduct(currentProduct);
					} else {
						setCurrentProduct(null);
					}
				}

				// With zero results the grid is invalidated instead of just notified.
				if (resultsObj.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
	}
}
