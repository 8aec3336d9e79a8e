/*
 * Creates and exposes the user's info, favorites, looks and shopping cart managers as one holder.
 * All four are built eagerly in the constructor and never replaced.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import android.content.Context;

public class UserProfileManager {

    private UserInfo userInfo;
    private FavoritesManager favoritesManager;
    private LooksManager looksManager;
    private ShoppingCartManager shoppingCartManager;

    public UserProfileManager(Context context) {
        this.userInfo = new UserInfo();
        this.favoritesManager = new FavoritesManager();
        this.looksManager = new LooksManager(context);
        // Built last; its constructor reads the saved cart from disk and subscribes to
        // property-tree paths.
        this.shoppingCartManager = new ShoppingCartManager();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public FavoritesManager getFavoritesManager() {
        return favoritesManager;
    }

    public LooksManager getLooksManager() {
        return looksManager;
    }

    public ShoppingCartManager getShoppingCartManager() {
        return shoppingCartManager;
    }

}
