/*
 * Creates the user info, favorites, looks and shopping cart managers once in the constructor and
 * hands the same instances out through getters.
 */
package com.ellerix.lorealparisandroid.userprofile;

import android.content.Context;

public class UserProfileManager
{
	private UserInfo userInfo;
	private FavoritesManager favoritesManager;
	private LooksManager looksManager;
	private ShoppingCartManager shoppingCartManager;

	public UserProfileManager(Context context)
	{
		userInfo = new UserInfo();
		favoritesManager = new FavoritesManager();
		looksManager = new LooksManager(context);
		// Building the cart manager loads its saved cart and subscribes it to property changes.
		shoppingCartManager = new ShoppingCartManager();
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	public FavoritesManager getFavoritesManager()
	{
		return favoritesManager;
	}

	public LooksManager getLooksManager()
	{
		return looksManager;
	}
	
	public ShoppingCartManager getShoppingCartManager()
	{
		return shoppingCartManager;
	}
}
