/*
 * Represents a look the user wears as a name, thumbnail, date and list of product variants,
 * optionally wrapping a LookModel, which makes it a pro look. Variant edits keep at most one
 * variant per category, record add and remove events with Countly, and set the
 * CurrentLookVariantsChanged property. Custom serialization writes only the name, thumbnail, date
 * and variant identifiers. On reading, it rebuilds the variants from the data model using those
 * identifiers.
 */
package com.ellerix.lorealparisandroid.userprofile;

import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.datamodels.CategoryModel;
import com.ellerix.lorealparisandroid.datamodels.DataModelManager;
import com.ellerix.lorealparisandroid.datamodels.LookModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ly.count.android.api.Countly;

import org.json.JSONArray;

/**
 * Look that is being worn by the user
 */

public class UserLook implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static final String TAG = "UserLook";
	
	private String name;
	private String thumbnail;
	private List<ProductVariantModel> productVariants;
	private Date dateAdded;
	/**
	 * Set only by the LookModel constructors or copied from another look, and isProLook tests it.
	 * writeObject does not write it, so a deserialized look reads as not a pro look.
	 */
	private LookModel innerLook;
	
	public UserLook()
	{
		// Resolves to the name/thumbnail constructor, so the variant list is empty and dateAdded
		// is the current time.
		this(null, null, null);
	}
	
	public UserLook(LookModel look)
	{
		// look must be non-null. Its variants go into a new list, which the next constructor
		// copies again, so later edits here never touch look.productVariants.
		this(look, Lists.newArrayList(look.productVariants));
	}
	
	public UserLook(LookModel look, Iterable<ProductVariantModel> productVariants)
	{
		this.name = look.name;
		this.thumbnail = look.thumbnail;
		if(productVariants != null)
		{
			this.productVariants = Lists.newArrayList(productVariants);
		}
		else
		{
			this.productVariants = new ArrayList<ProductVariantModel>();
		}
		// This constructor takes the look's modification date; the name-based constructor uses the
		// current time instead.
		this.dateAdded = look.dateModified;
		this.innerLook = look;
	}
	
	public UserLook(String name, String thumbnail, Iterable<ProductVariantModel> productVariants)
	{
		this.name = name;
		this.thumbnail = thumbnail;
		if(productVariants != null)
		{
			this.productVariants = Lists.newArrayList(productVariants);
		}
		else
		{
			this.productVariants = new ArrayList<ProductVariantModel>();
		}
		this.dateAdded = new Date();
		this.innerLook = null;
	}
	
	public UserLook(UserLook userLook)
	{
		this.name = userLook.name;
		this.thumbnail = userLook.thumbnail;
		if(userLook.productVariants != null)
		{
			this.productVariants = Lists.newArrayList(userLook.productVariants);
		}
		else
		{
			this.productVariants = new ArrayList<ProductVariantModel>();
		}
		// The new Date keeps the two looks from sharing one mutable object, and it requires the
		// source's dateAdded to be non-null. innerLook is shared, not copied.
		this.dateAdded = new Date(userLook.dateAdded.getTime());
		this.innerLook = userLook.innerLook;
	}
	
	/**
	 * Same as elleRixId: a live view of identifiers that follows later changes to the variant
	 * list.
	 */
	public List<String> lorealVariantIds()
	{
		return Lists.transform(productVariants, new Function<ProductVariantModel, String>()
		{
			@Override
			public String apply(ProductVariantModel pv)
			{
				return pv.identifier;
			}
		});
	}
	
	/**
	 * Each call returns a new live view that maps the current variants on read, so a variant added
	 * later shows up in a view obtained earlier.
	 */
	public List<String> elleRixId()
	{
		return Lists.transform(productVariants, new Function<ProductVariantModel, String>()
		{
			@Override
			public String apply(ProductVariantModel pv)
			{
				return pv.identifier;
			}
		});
	}
	
	public void addProductVariant(ProductVariantModel productVariant)
	{
		Log.v(TAG, "UserLook.addProductVariant");
		
		if(productVariant == null)
		{
			Log.w(TAG, "Attempting to add nil product variant");
		}
		else
		{
			// If there's already a product of this category in the look, remove it
			// only one item of a given category per look.
			ProductVariantModel productVariantOfCategory = findProductVariantOfCategory(
					productVariant.product.category);
			
			// Suppose the look holds variant X of category C and variant Y of category C is added.
			// A removal of X and an addition of Y are logged, and Y replaces X at the end of the
			// list.
			if(productVariantOfCategory != null)
			{
				// Removing product
				Countly.sharedInstance().recordEvent("ProductTrack-RemoveProducts",
						ImmutableMap.of("ProductIds", new JSONArray().put(productVariantOfCategory.identifier)), 1);
				
				productVariants.remove(productVariantOfCategory);
			}
			
			// Adding product
			Countly.sharedInstance().recordEvent("ProductTrack-AddProducts",
					ImmutableMap.of("ProductIds", new JSONArray().put(productVariant.identifier)), 1);
			
			productVariants.add(productVariant);

			PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
			String propertyName = "/Application/UserProfile/LooksManager/CurrentLookVariantsChanged";
			// The added variant is the published value; removeProductVariant publishes the removed
			// variant and setProductVariants publishes true.
			propertyTree.set(propertyName, productVariant);
		}
	}
	
	public void removeProductVariant(ProductVariantModel productVariant)
	{
		Log.v(TAG, "UserLook-.removeProductVariant");
		
		if(productVariant == null)
		{
			Log.w(TAG, "Attempting to remove nil product variant");
		}
		else
		{
			// Removing product
			Countly.sharedInstance().recordEvent("ProductTrack-RemoveProducts",
					ImmutableMap.of("ProductIds", new JSONArray().put(productVariant.identifier)), 1);
			
			// The removal event is logged and the property set even when the variant was not in
			// the list.
			productVariants.remove(productVariant);

			PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
			String propertyName = "/Application/UserProfile/LooksManager/CurrentLookVariantsChanged";
			propertyTree.set(propertyName, productVariant);
		}
	}
	
	public boolean isProLook()
	{
		return (innerLook != null);
	}
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		// Null throws NullPointerException here; setThumbnail has no such check.
		Preconditions.checkNotNull(name);
		this.name = name;
	}
	
	public String getThumbnail()
	{
		return thumbnail;
	}
	
	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public Iterable<ProductVariantModel> getProductVariants()
	{
		// Exposes the internal list itself, not a copy.
		return productVariants;
	}
	
	/**
	 * The argument is copied, and null becomes an empty list, so the look keeps its own list.
	 */
	public void setProductVariants(List<ProductVariantModel> productVariants)
	{
		if(productVariants != null)
		{
			this.productVariants = Lists.newArrayList(productVariants);
		}
		else
		{
			this.productVariants = new ArrayList<ProductVariantModel>();
		}

		PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
		String propertyName = "/Application/UserProfile/LooksManager/CurrentLookVariantsChanged";
		propertyTree.set(propertyName, true);
	}
	
	public boolean hasVariants()
	{
		return !productVariants.isEmpty();
	}
	
	public Date getDateAdded()
	{
		return dateAdded;
	}
	
	public LookModel getInnerLook()
	{
		return innerLook;
	}
    
    public ProductVariantModel findProductVariantOfCategory(CategoryModel category)
    {
    	for(ProductVariantModel productVariant : productVariants)
        {
            // Matches on category identifier rather than object identity and returns the first
            // hit. Each variant's product and category, and the argument, must be non-null.
            if(productVariant.product.category.identifier.equals(category.identifier))
            {
            	return productVariant;
            }
        }
        
        return null;
    }
	
	/**
	 * Writes four objects in the exact order readObject reads them back. Variants are stored as an
	 * ArrayList of identifiers rather than as model objects.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(this.name);
		out.writeObject(this.thumbnail);
		out.writeObject(this.dateAdded);

		List<String> elleRixIds = Lists.transform(productVariants, new Function<ProductVariantModel, String>()
		{
			@Override
			public String apply(ProductVariantModel pv)
			{
				return pv.identifier;
			}
		});

		out.writeObject(Lists.newArrayList(elleRixIds));
	}
 
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		this.name = (String)in.readObject();
		this.thumbnail = (String)in.readObject();
		this.dateAdded = (Date)in.readObject();

		List<String> imageMetricIds = (List<String>)in.readObject();

		// Variants are resolved against the application's data model at read time, so that model
		// must be available whenever a look is deserialized.
		DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
		this.productVariants = Lists.newArrayList(dataModelManager.getProductVariantsById(imageMetricIds));
	}
}
