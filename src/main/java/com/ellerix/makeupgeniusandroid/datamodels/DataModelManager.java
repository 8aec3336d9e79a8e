/*
 * Keeps the current monolithic catalog model and lookup indexes built from it, refreshes both
 * through the repository manager, and answers queries by identifier or in order. refresh() sets a
 * flag under syncObj, so only one refresh runs at a time. The repository reports back through a
 * main-looper handler. On success, a background AsyncTask builds a fresh CachedModels, then swaps
 * monolithic and cachedModels together under syncObj, either at once or after tech files download.
 * Getters read under the same lock, so one call never sees a new model with old indexes. Outcomes
 * are published to the property tree keys Refreshed and RefreshFailed.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.repositories.RepositoryManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DataModelManager
{
	/**
	 * Indexes built from one monolithic model. A refresh replaces the whole object instead of
	 * editing it, so readers never see half-filled maps. For a duplicate key, the last model put
	 * wins.
	 */
	class CachedModels
	{
		public Map<String, CategoryModel> categories = new HashMap<String, CategoryModel>();
		public Map<String, DesignerModel> designers = new HashMap<String, DesignerModel>(); 
		public Map<String, LessonModel> lessons = new HashMap<String, LessonModel>();
		public Map<String, LookModel> looks = new HashMap<String, LookModel>();		
		public Map<String, ProductModel> products = new HashMap<String, ProductModel>();
		public Map<String, ProductVariantModel> productVariantByScanCode = new HashMap<String, ProductVariantModel>();
		public Map<String, ProductVariantModel> productVariantBySku = new HashMap<String, ProductVariantModel>();		
		public Map<String, ProductVariantModel> productVariants = new HashMap<String, ProductVariantModel>();
	};
	
	private CachedModels cachedModels = new CachedModels();	
	/**
	 * Repository messages arrive on the main thread; the slow post-processing is pushed to an
	 * AsyncTask.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
	       @Override
	        public void handleMessage(Message msg)
	        {
		       final Object context = msg.obj;
	           
		       switch (msg.what)
	           {
				// refresh succeeded
				case RepositoryManager.MESSAGE_REFRESH_SUCCEEDED:	
					
					// Compares references, not content: if the repository still returns the
					// current instance, there is nothing new and only the flag is cleared.
					if (monolithic != repositoryManager.getMonolithicDataModel())
					{
						final Boolean cached = msg.arg1 != 0;
						
						new AsyncTask<Void, Void, Void>() 
						{
							@Override
							protected Void doInBackground(Void... params) 
							{
							   final long startTimer = System.currentTimeMillis();
							   Log.d(TAG, "handleMessage::MESSAGE_REFRESH_SUCCEEDED");
						
							   // The new model is published to InternalMonolithicRefreshedKey
							   // before the swap, so listeners on that key see it while the
							   // getters still return the old model.
							   final MonolithicModel newMonolithic = repositoryManager.getMonolithicDataModel();
							
							   // Update properties.
							   LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/DataModel/InternalMonolithicRefreshedKey", newMonolithic);
							   
							   // Built outside the lock into a separate object, so readers keep
							   // using the old maps during processing.
							   final CachedModels newCachedModels = new CachedModels();
							   postProcessMonolithic(newMonolithic, newCachedModels);
							   
							   // The tech download is skipped only when the message was cached,
							   // the previous tech download finished, and there is no prior model
							   // or it has the same country code. Example: switching from one
							   // country code to another forces a download even when cached.
							   if (cached && LOrealModelDataDownloader.techfileDownloadFinished()
									   && (monolithic == null || monolithic.country.code.equals(newMonolithic.country.code)))
							   {
								   // The model and its indexes are replaced in one locked step, so
								   // getters always see a matching pair.
								   synchronized (syncObj)
								   {
									   monolithic = newMonolithic;
									   cachedModels = newCachedModels;
									   refreshInProgress = false;
								   }
								   
								   LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/DataModel/Refreshed", true);
								   Log.d(TAG, "--> don't need to download tech files elapsed time: " + ((System.currentTimeMillis() - startTimer) / 1000.0));
							   }
							   else
							   {
								   Log.d(TAG, "--> cached:" + String.valueOf(cached));
								   Log.d(TAG, "--> need to download tech files");
								   
							       // Download tech files.
								   LOrealModelDataDownloader.setTechfileDownloadFinished(false);						   
								   // The finished flag is cleared before starting, so the shortcut
								   // above is not taken while it stays false.
								   new LOrealModelDataDownloader().downloadTechFiles(newMonolithic, new LOrealModelDataDownloader.ModelDataDownloadCompleteCallback() 
								   {								
										@Override
										public void onDownloadCompleted(boolean success) 
										{
										   // On failure the old model and indexes stay in place;
										   // undoRefresh receives the message's obj and the
										   // country code passed to refresh.
										   if (success)
										   {
											   synchronized (syncObj)
											   {
												   monolithic = newMonolithic;
												   cachedModels = newCachedModels;
											   }		 
											   
											   LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/DataModel/Refreshed", true);
											   Log.d(TAG, "--> downloadTechFiles success");
										   }
										   else
										   {
											   // undo the refresh
											   repositoryManager.undoRefresh(context, refreshCountryCode);
											   
											   // This failure path publishes null to RefreshFailed,
											   // while the default case publishes msg.obj.
											   LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/DataModel/RefreshFailed", null);
											   Log.d(TAG, "--> downloadTechFiles failed");
										   }
										   
										   // On the download path the flag is cleared only here,
										   // so refresh calls are ignored for the whole download.
										   synchronized (syncObj)
										   {
											   refreshInProgress = false;
										   }
										   
										   Log.d(TAG, "--> download tech files elapsed time: " + ((System.currentTimeMillis() - startTimer) / 1000.0));
										}
									});
							   }
							   
							   return null;
							   
							 }							 
						}.execute();
						
						break;														  					
					}
					else
					{
						// undo the flag
						synchronized (syncObj)
						{
							refreshInProgress = false;
						}
							
						break;
				    }
				// Any message other than success counts as failure: it clears the flag and
				// publishes msg.obj to RefreshFailed.
				default:
					synchronized (syncObj)
					{
						refreshInProgress = false;
					}
					
					LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/DataModel/RefreshFailed", context);
					break;
				}
	       }
	};

	private MonolithicModel monolithic;
	private final Object syncObj = new Object();
	private RepositoryManager repositoryManager;
	/**
	 * Guarded by syncObj; set by refresh and cleared on every outcome of the handler.
	 */
	private boolean refreshInProgress = false;
	/**
	 * Kept so a failed tech download can undo the refresh for the same country.
	 */
	private String refreshCountryCode;	
	private final String TAG = DataModelManager.class.getName();

	public DataModelManager(RepositoryManager repositoryManager)
	{
		this.repositoryManager = repositoryManager;
	}

	public String getMonolithicURL(String countryCode)
	{
		Log.d(TAG, "DateModelManager::getMonolithicURL countryCode:" + countryCode);
		return this.repositoryManager.getMonolithicURL(countryCode);
	}
	
	public void getCountryList(Handler handler)
	{
		repositoryManager.getCountryList(handler);
	}
		
	public void refresh(String countryCode)
	{
		Log.d(TAG, "DateModelManager::refresh countryCode:" + countryCode);
		// Refresh the repository manager
		synchronized (syncObj)
		{
		    // Calls made while a refresh runs are dropped, not queued, and their country code is
		    // lost.
		    if (refreshInProgress == false)
		    {
			   refreshInProgress = true;
			   refreshCountryCode = countryCode;			   
			   
			   Log.d(TAG, "--> call repositoryManager.refresh");
			   this.repositoryManager.refresh(handler, refreshCountryCode);
		    }
		}				
	}	
	
	public List<CategoryModel> getCategories()
	{
		synchronized(syncObj)
		{
			// A new list, so callers may change it without touching the cache; the category
			// objects themselves are shared.
			List<CategoryModel> categoryModelList = new LinkedList<CategoryModel>(cachedModels.categories.values());
			Collections.sort(categoryModelList, new Comparator<CategoryModel>()
					{
						public int compare(CategoryModel a, CategoryModel b)
						{
							// Ascending by order. Collections.sort is stable, but ties fall back
							// to HashMap iteration order, which is unspecified.
							return a.order - b.order;
						}
					});				
			
			return categoryModelList;
		}		
	}
	
	/**
	 * Keeps only categories with a non-null, non-empty products array. This includes nested
	 * subcategories, because the map holds every level.
	 */
	public List<CategoryModel> getCategoriesWithProducts()
	{
		synchronized(syncObj)
		{
			Iterable<CategoryModel> allCategories = cachedModels.categories.values();
			Iterable<CategoryModel> categoriesWithProducts = Iterables.filter(allCategories, new Predicate<CategoryModel>()
					{
						public boolean apply(CategoryModel input)
						{
							return input.products != null && input.products.length > 0;
						}
						
					});
			
			List<CategoryModel> categoryModelList = Lists.newArrayList(categoriesWithProducts);
			Collections.sort(categoryModelList, new Comparator<CategoryModel>()
					{
						public int compare(CategoryModel a, CategoryModel b)
						{
							return a.order - b.order;
						}
					});
			
			return categoryModelList;
		}
	}	
	
	public CategoryModel getCategoryById(String categoryId)
	{
		synchronized(syncObj)
		{
			return cachedModels.categories.get(categoryId);
		}		
	}
	
	/**
	 * Returns null until the first successful refresh.
	 */
	public CountryModel getCountry()
	{
		synchronized(syncObj)
		{
			CountryModel countryModel = null;
			
			if (monolithic != null)
			{
				countryModel = monolithic.country;
			}
			
			return countryModel;
		}		
	}

	public CountryAppDataModel getCountryAppData()
	{
		synchronized(syncObj)
		{
			CountryAppDataModel appDataModel = null;
			
			if (monolithic != null)
			{
				appDataModel = monolithic.country.appData;
			}
			
			return appDataModel;
		}
	}
	
	public DesignerModel getDesignerById(String designerId)
	{
		synchronized(syncObj)
		{
			return cachedModels.designers.get(designerId);
		}
	}
	
	public List<DesignerModel> getDesigners()
	{
		synchronized(syncObj)
		{
			return new LinkedList<DesignerModel>(cachedModels.designers.values());
		}
	}
	
	public LessonModel getLessonById(String lessonId)
	{
		synchronized(syncObj)
		{
			return cachedModels.lessons.get(lessonId);
		}
	}	
	
	public List<LessonModel> getLessons()
	{
		synchronized(syncObj)
		{
			// Reads the model's lessons array instead of the map, so lessons with duplicate
			// identifiers all appear here.
			List<LessonModel> lessonModelList = this.monolithic == null ? Lists.<LessonModel>newArrayList() : Lists.newArrayList(this.monolithic.lessons);
			
			Collections.sort(lessonModelList, new Comparator<LessonModel>()
					{
						public int compare(LessonModel a, LessonModel b)
						{
							return a.order - b.order;
						}
					});
			
			return lessonModelList;
		}
	}
	
	public LookModel getLookById(String lookId)
	{
		synchronized(syncObj)
		{
			return cachedModels.looks.get(lookId);
		}		
	}
	
	public List<LookModel> getLooks()
	{
		synchronized(syncObj)
		{	
			// Reads the model's looks array, not cachedModels.looks, so it also returns looks that
			// postProcessMonolithic left out for having no complete variants. getLookById returns
			// null for those.
			List<LookModel> lookModelList = this.monolithic == null ? Lists.<LookModel>newArrayList() : Lists.newArrayList(this.monolithic.looks);
			Collections.sort(lookModelList, new Comparator<LookModel>()
					{
						public int compare(LookModel a, LookModel b)
						{
							return a.order - b.order;
						}
					});
			
			return lookModelList;
		}
	}

	/**
	 * Adds null for each unknown id, so the result always has the same length and order as
	 * lookIds.
	 */
	public List<LookModel> getLooksById(List<String> lookIds)
	{
		synchronized(syncObj)
		{
			List<LookModel> looks = new LinkedList<LookModel>();
			
			for (String lookId : lookIds)
			{
				looks.add(cachedModels.looks.get(lookId));
			}
			
			return looks;
		}
	}
	
	public MonolithicModel getMonolithic() 
	{
		synchronized(syncObj)
		{
			return this.monolithic;
		}	
	}
	
	public ProductModel getProductById(String productId)
	{
		synchronized(syncObj)
		{
			return cachedModels.products.get(productId);
		}		
	}
	
	public List<ProductModel> getProducts()
	{
		synchronized(syncObj)
		{
			List<ProductModel> productModelList = new LinkedList<ProductModel>(cachedModels.products.values());
			Collections.sort(productModelList, new Comparator<ProductModel>()
					{
						public int compare(ProductModel a, ProductModel b)
						{
							return a.order - b.order;
						}
					});
			
			return productModelList;
		}
	}
	
	public List<ProductModel> getProductsByCategoryId(String categoryId)
	{
		synchronized(syncObj)
		{
			List<ProductModel> productModelList;
			CategoryModel category = cachedModels.categories.get(categoryId);
			if (category != null)
			{
				// Copies only this category's own products, not those of its subcategories.
				productModelList = new LinkedList<ProductModel>(Arrays.asList(cachedModels.categories.get(categoryId).products));
				Collections.sort(productModelList, new Comparator<ProductModel>()
						{
							public int compare(ProductModel a, ProductModel b)
							{
								return a.order - b.order;
							}
						});
	
			}	
			else
			{
				productModelList = Lists.newLinkedList();
			}
			
			return productModelList;
		}
	}
	
	public ProductVariantModel getProductVariantById(String productVariantId)
	{
		synchronized(syncObj)
		{
			return cachedModels.productVariants.get(productVariantId);
		}

	}
	
	public ProductVariantModel getProductVariantByScanCode(String scanCode)
	{
		synchronized(syncObj)
		{
			return cachedModels.productVariantByScanCode.get(scanCode);
		}		
	}

	public ProductVariantModel getProductVariantBySku(String sku)
	{
		synchronized(syncObj)
		{
			return cachedModels.productVariantBySku.get(sku);
		}		
	}

	public List<ProductVariantModel> getProductVariants()
	{
		synchronized(syncObj)
		{
			List<ProductVariantModel> productVariantModelList = new LinkedList<ProductVariantModel>(cachedModels.productVariants.values());
			Collections.sort(productVariantModelList, new Comparator<ProductVariantModel>()
					{
						public int compare(ProductVariantModel a, ProductVariantModel b)
						{
							return a.order - b.order;
						}
					});
			
			return productVariantModelList;
		}
	}

	/**
	 * Skips unknown ids, so the result may be shorter than the input.
	 */
	public List<ProductVariantModel> getProductVariantsById(List<String> productVariantIds)
	{
		synchronized(syncObj)
		{
			List<ProductVariantModel> productVariants = new LinkedList<ProductVariantModel>();
			
			for (String productVariantId : productVariantIds)
			{
				ProductVariantModel productVariant = cachedModels.productVariants.get(productVariantId);
				
				if (productVariant != null)
				{
					productVariants.add(productVariant);
				}
			}
			
			return productVariants;
		}
	}
	
	/**
	 * Fills newCachedModels from newMonolithic without touching the current state. It also
	 * rewrites each look's productVariants array in place on the new model's objects.
	 */
	private void postProcessMonolithic(MonolithicModel newMonolithic, CachedModels newCachedModels)
	{
		Log.d(TAG, "DataModelManager::postProcessMonolithic start");
		
		LinkedList<CategoryModel> categoryToProcess = new LinkedList<CategoryModel>(Arrays.asList(newMonolithic.categories));
		
	    while (!categoryToProcess.isEmpty())	    	
	    {
	    	// Uses the list as a stack for a depth-first walk. Example: with top level [A, B]
	    	// where A has [A1], it pops B, then A (pushing A1), then A1.
	    	CategoryModel category = categoryToProcess.removeLast();
	    	
	    	if (category.subcategories != null)
	    	{
		    	categoryToProcess.addAll(Arrays.asList(category.subcategories));
	    	}
  
	    	if (category.products != null)
	    	{
		    	// Each product's variants are indexed three ways: by identifier, by sku, and by
		    	// each of their scan codes.
		    	for (ProductModel product : category.products)	    	
		    	{
		    		for (ProductVariantModel productVariant : product.variants)
		    		{
		    			newCachedModels.productVariants.put(productVariant.identifier, productVariant);
		    			newCachedModels.productVariantBySku.put(productVariant.sku, productVariant);
		    			
		    			for (String scanCode : productVariant.scanCodes)
		    			{
		    				newCachedModels.productVariantByScanCode.put(scanCode, productVariant);
		    			}
		    		}
		    		
		    		newCachedModels.products.put(product.identifier, product);
		    	}
	    	}
	    	
	    	newCachedModels.categories.put(category.identifier, category);
	    }
	    
	    for (DesignerModel designer : newMonolithic.designers)
	    {
	    	newCachedModels.designers.put(designer.identifier, designer);
	    }
	    
	    for (LessonModel lesson : newMonolithic.lessons)
	    {
	    	newCachedModels.lessons.put(lesson.identifier, lesson);
	    }
	    
	    for (LookModel look : newMonolithic.looks)
	    {
	    	// Only add the look if it has complete product variants
	    	List<ProductVariantModel> productVariants = Lists.newArrayList(look.productVariants);		    	
	    	// Removes from a copy, so iterating the original array is unaffected. remove(Object)
	    	// drops one equal entry per matching pass.
	    	for (ProductVariantModel productVariant : look.productVariants)
	    	{
	    		if (productVariant.product == null)
	    		{
	    			productVariants.remove(productVariant);
	    		}
	    	}	
	    	
	    	// Example: a look with 3 variants, one without a product, keeps an array of 2 and is
	    	// indexed. If all 3 lack a product, the array is empty and the look is not indexed.
	    	look.productVariants = productVariants.toArray(new ProductVariantModel[productVariants.size()]);
	    	
	    	if (look.productVariants.length > 0)
	    	{
	    		newCachedModels.looks.put(look.identifier, look);    		
	    	}	    		    	
	    }
	    
	    Log.d(TAG, "DataModelManager::postProcessMonolithic end");
	}
}
