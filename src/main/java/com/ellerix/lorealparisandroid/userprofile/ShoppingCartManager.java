/*
 * Keeps the user's shopping cart as a list of items keyed by product variant id. The list is saved
 * with Java serialization to a per-country file in app-private storage. Each public change to the
 * list saves it and then sets the ShoppingCartChanged property so subscribers can react. The
 * constructor loads the saved cart and subscribes to two properties: on a data-model refresh it
 * reloads the cart and prunes items whose variants the model no longer has, and on item-count
 * changes it saves.
 */
package com.ellerix.lorealparisandroid.userprofile;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.datamodels.DataModelManager;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShoppingCartManager
{
	private static final String SHOPPING_CART_FILE = "ShoppingCart.dat";
	
	private List<ShoppingCartItem> shoppingCart;
	
	public ShoppingCartManager()
	{
		// Loading runs before the subscriptions, so shoppingCart is set before any callback or
		// public method uses it; if reading fails it becomes an empty list.
		load();
		
		PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
		propertyTree.subscribe("/Application/DataModel/Refreshed", new PropertyTree.Subscriber() {
			@Override
			public void onValueChanged(String propertyPath, Object newValue)
			{
				if(propertyPath.equals("/Application/DataModel/Refreshed"))
				{
					// The reload comes first, so pruning checks the saved cart against the
					// refreshed variant list.
					load();
					updateShoppingCart();
				}
			}
		});
		propertyTree.subscribe("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged", new PropertyTree.Subscriber() {
			@Override
			public void onValueChanged(String propertyPath, Object newValue)
			{
				// Saves on every count-change notification, whatever value is passed, so stored
				// counts follow the items.
				save();
			}
		});
	}
	
	public List<ShoppingCartItem> getShoppingCart()
	{
		// Returns the live list, not a copy; edits made through it are neither saved nor
		// announced.
		return shoppingCart;
	}
	
	/**
	 * Returns false only when the variant is already in the cart and incrementCountIfExists is
	 * false. Otherwise the existing or new item gets one increment, so two calls with the same id
	 * and true leave one entry incremented twice.
	 */
	public boolean addToCart(String productVariantId, boolean incrementCountIfExists)
	{
		ShoppingCartItem shoppingCartItem = findShoppingCartItem(productVariantId);
		if(shoppingCartItem != null)
		{
			if(incrementCountIfExists == false)
			{
				return false;
			}
		}
		else
		{
			shoppingCartItem = new ShoppingCartItem(productVariantId);
			shoppingCart.add(shoppingCartItem);
		}

		shoppingCartItem.incrementCount();
		save();

		PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
		String propertyName = "/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged";
		propertyTree.set(propertyName, this);

		return true;
	}
	
	public void removeFromCart(String productVariantId, boolean removeAll)
	{
		ShoppingCartItem shoppingCartItem = findShoppingCartItem(productVariantId);
		if(shoppingCartItem != null)
		{
			// With removeAll the entry goes whatever its count; otherwise it is dropped only when
			// decrementCount returns true. An unknown id changes nothing and publishes nothing.
			if(removeAll || shoppingCartItem.decrementCount() == true)
			{
				shoppingCart.remove(shoppingCartItem);
			}

			save();

			PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
			String propertyName = "/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged";
			propertyTree.set(propertyName, this);
		}
	}

	public void clearCart()
	{
		shoppingCart.clear();
		
		save();

		PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
		String propertyName = "/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged";
		propertyTree.set(propertyName, this);
	}
	
	public ShoppingCartItem findShoppingCartItem(String productVariantId)
	{
		for(ShoppingCartItem shoppingCartItem : shoppingCart)
        {
            if(shoppingCartItem.getProductVariantId().equals(productVariantId))
            {
                return shoppingCartItem;
            }
        }

		return null;
	}

	/**
	 * Sums counts, not entries: items with counts 2 and 3 give 5, and an empty cart gives 0.
	 */
	public int getTotalItemsInCart()
	{
		int totalItems = 0;
		
		for(ShoppingCartItem shoppingCartItem : shoppingCart)
		{
			totalItems += shoppingCartItem.getCount();
		}
		
		return totalItems;
	}

	private void load()
	{
		try
		{
			LOrealParisAndroidApplication application = LOrealParisAndroidApplication.getInstance();
			// The country code prefixes the file name, so each country keeps a separate cart.
			FileInputStream fileInputStream = application.openFileInput(application.getCountryCode() + SHOPPING_CART_FILE);
			try
			{
			ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);

			@SuppressWarnings("unchecked")
			List<ShoppingCartItem> newShoppingCart = (ArrayList<ShoppingCartItem>)objectInputStream.readObject();
			shoppingCart = newShoppingCart;

			objectInputStream.close();
			}
			finally
			{
				fileInputStream.close();
			}
		}
		catch(Exception e)
		{
			// Any failure, including a missing file on first run or a stream that no longer
			// deserializes, leaves an empty cart instead of an exception.
			shoppingCart = new ArrayList<ShoppingCartItem>();
		}

		// Published on both paths, so subscribers are told even when the cart was reset to empty.
		PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
		String propertyName = "/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged";
		propertyTree.set(propertyName, this);
	}
	
	private void save()
	{
		try
		{
			LOrealParisAndroidApplication application = LOrealParisAndroidApplication.getInstance();
			FileOutputStream fileOutputStream = application.openFileOutput(application.getCountryCode() + SHOPPING_CART_FILE, Context.MODE_PRIVATE);
			try
			{
			ObjectOutputStream objectInputStream = new ObjectOutputStream(fileOutputStream);

			objectInputStream.writeObject(shoppingCart);

			objectInputStream.close();
			}
			finally
			{
				fileOutputStream.close();
			}
		}
		catch(Exception e)
		{
			// Write errors are only printed; the in-memory cart is unchanged and the caller is not
			// told.
			System.out.print(e);
		}
	}

	private void updateShoppingCart()
	{
		DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
		List<ProductVariantModel> productVariants = dataModelManager.getProductVariants();

		List<String> elleRixIds = Lists.transform(productVariants, new Function<ProductVariantModel, String>() {
			@Override
			public String apply(ProductVariantModel productVariant)
			{
				return productVariant.identifier;
			}
		});

		// Matches are collected and removed after the loop, because removing from the ArrayList
		// while its iterator runs would throw ConcurrentModificationException.
		List<ShoppingCartItem> shoppingCartItemsToRemove = Lists.newArrayList();

		final Iterator<ShoppingCartItem> iterator = shoppingCart.iterator();
		while(iterator.hasNext())
		{
			ShoppingCartItem shoppingCartItem = iterator.next();
			String productVariantId = shoppingCartItem.getProductVariantId();
			if(!elleRixIds.contains(productVariantId))
			{
				shoppingCartItemsToRemove.add(shoppingCartItem);
			}
		}

		// Saves and notifies only when something was pruned. For example, a cart holding ids A and
		// B checked against a model listing only A drops B and saves; a cart fully present in the
		// model is left untouched.
		if(shoppingCartItemsToRemove.size() > 0)
		{
			shoppingCart.removeAll(shoppingCartItemsToRemove);
			save();

			PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
			String propertyName = "/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged";
			propertyTree.set(propertyName, this);
		}
	}
}
