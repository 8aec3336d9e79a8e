/*
 * Keeps the user's favorite look ids and favorite product-variant ids in two insertion-ordered
 * sets, stored in a private SharedPreferences file under keys prefixed with the current country
 * code. Each add, remove or toggle first checks the id, then changes the in-memory set, writes
 * both sets back with save() and sets a property-tree flag so listeners learn the favorites
 * changed. When the data model reports a refresh, both sets are reloaded from preferences and any
 * id the data model no longer knows is dropped. Readers get list copies, so callers cannot change
 * the sets through them.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FavoritesManager {
	
	private static final String TAG = "FavoritesManager";
	/**
	 * One preferences file holds every country's favorites, and the getCountryCode() prefix keeps
	 * them apart: a code XX gives the keys XXFavoriteLooks and XXFavoriteVariants.
	 */
	private static final String prefsName = "FavoritesManager",
			prefsFavoriteLooksKey = "FavoriteLooks",
			prefsFavoriteVariantsKey = "FavoriteVariants"; 
	/**
	 * LinkedHashSet keeps the ids unique and in the order they were added, which is the order
	 * getFavoriteLooks and getFavoriteVariants return.
	 */
	private Set<String> favoriteLooks = new LinkedHashSet<>(), favoriteVariants = new LinkedHashSet<>();
	
	public FavoritesManager() {
		// Loading first fills the sets for the current country before the refresh subscription can
		// prune them.
		load();
		PropertyTree pt = LOrealParisAndroidApplication.getInstance().getPropertyTree();
		pt.subscribe( "/Application/DataModel/Refreshed", new PropertyTree.Subscriber() {
			@Override
			public void onValueChanged( String property, Object newValue ) {
				// Order matters: the sets are reloaded first, with whatever country code is
				// current, and only then pruned against the refreshed data model. The pruning is
				// not written back here, so preferences keep the removed ids until the next
				// save().
				if( property.equals( "/Application/DataModel/Refreshed" )) {
					load();
					updateUserFavoriteLooks();
					updateFavoriteVariants();
				}
			}
        });
	}
	
	public void addFavoriteLook( String id ) {
		if( Strings.isNullOrEmpty( id )) {
			Log.w( TAG, "Empty look id passed to addFavoriteLook" );
		} else {
			Log.i( TAG, "addFavoriteLook " + id );
			// A duplicate add only logs; nothing is saved and no change flag is set.
			if( favoriteLooks.contains( id )) {
				Log.w( TAG, "Trying to add existing favorite again" );
			} else {
				favoriteLooks.add( id );
				save();
				// The flag is set after save(), so a listener that reads the favorites sees values
				// already persisted.
				LOrealParisAndroidApplication.getInstance().getPropertyTree().set( "/Application/UserProfile/FavoritesManager/FavoriteLooksChanged", true );
			}
		}
	}
	
	public void removeFavoriteLook( String id ) {
		if( Strings.isNullOrEmpty( id )) {
			Log.w( TAG, "Empty look id passed to removeFavoriteLook" );
		} else {
			Log.i( TAG, "removeFavoriteLook " + id );
			// Set.remove reports whether the id was present, so one call both tests and removes;
			// an absent id only logs.
			if( favoriteLooks.remove( id )) {
				save();
				LOrealParisAndroidApplication.getInstance().getPropertyTree().set( "/Application/UserProfile/FavoritesManager/FavoriteLooksChanged", true );
			} else {
				Log.w( TAG, "Trying to remove nonexistent favorite" );
			}
		}
	}
	
	public void toggleFavoriteLook( String id ) {
		if( Strings.isNullOrEmpty( id )) {
			Log.w( TAG, "Empty look id passed to toggleFavoriteLook" );
		} else {
			Log.i( TAG, "toggleFavoriteLook " + id );
			// Delegates to add or remove, which repeat the empty check and do the save and the
			// change notification.
			if( favoriteLooks.contains( id )) {
				removeFavoriteLook( id );
			} else {
				addFavoriteLook( id );
			}
		}
	}
	
	public boolean isFavoriteLook( String id ) {
		// Null is not rejected here; it is simply looked up in the set.
		return favoriteLooks.contains( id );
	}
	
	public void addFavoriteVariant( String id ) {
		if( Strings.isNullOrEmpty( id )) {
			Log.w( TAG, "Empty variant id passed to addFavoriteVariant" );
		} else {
			Log.i( TAG, "addFavoriteVariant " + id );
			if( favoriteVariants.contains( id )) {
				Log.w( TAG, "Trying to add existing favorite again" );
			} else {
				favoriteVariants.add( id );
				save();
				LOrealParisAndroidApplication.getInstance().getPropertyTree().set( "/Application/UserProfile/FavoritesManager/FavoriteVariantsChanged", true );
			}
		}
	}
	
	public void removeFavoriteVariant( String id ) {
		if( Strings.isNullOrEmpty( id )) {
			Log.w( TAG, "Empty variant id passed to removeFavoriteVariant" );
		} else {
			Log.i( TAG, "removeFavoriteVariant " + id );
			if( favoriteVariants.remove( id )) {
				save();
				LOrealParisAndroidApplication.getInstance().getPropertyTree().set( "/Application/UserProfile/FavoritesManager/FavoriteVariantsChanged", true );
			} else {
				Log.w( TAG, "Trying to remove nonexistent favorite" );
			}
		}
	}
	
	public void toggleFavoriteVariant( String id ) {
		if( Strings.isNullOrEmpty( id )) {
			Log.w( TAG, "Empty variant id passed to toggleFavoriteVariant" );
		} else {
			Log.i( TAG, "toggleFavoriteVariant " + id );
			if( favoriteVariants.contains( id )) {
				removeFavoriteVariant( id );
			} else {
				addFavoriteVariant( id );
			}
		}
	}
	
	public boolean isFavoriteVariant( String id ) {
		return favoriteVariants.contains( id );
	}
	
	private void load() {
		SharedPreferences prefs = LOrealParisAndroidApplication.getInstance().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		// The current set is passed as the default, so a missing key leaves its contents in place;
		// the result is wrapped in a new LinkedHashSet because the set returned by getStringSet
		// must not be modified.
		favoriteLooks = new LinkedHashSet<String>(prefs.getStringSet( LOrealParisAndroidApplication.getInstance().getCountryCode() + prefsFavoriteLooksKey, favoriteLooks ));
		favoriteVariants = new LinkedHashSet<String>(prefs.getStringSet( LOrealParisAndroidApplication.getInstance().getCountryCode() + prefsFavoriteVariantsKey, favoriteVariants ));
	}

	private void save() {
		SharedPreferences prefs = LOrealParisAndroidApplication.getInstance().getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		SharedPreferences.Editor edit = prefs.edit();
		// Both sets are copied before storing so the editor does not hold the live sets, and both
		// keys are rewritten on every save even when only one set changed.
		edit.putStringSet(LOrealParisAndroidApplication.getInstance().getCountryCode() + prefsFavoriteLooksKey, new LinkedHashSet<String>(favoriteLooks));
		edit.putStringSet(LOrealParisAndroidApplication.getInstance().getCountryCode() + prefsFavoriteVariantsKey, new LinkedHashSet<String>(favoriteVariants));
		// commit() writes synchronously on the calling thread.
		edit.commit();
	}
	
    private void updateUserFavoriteLooks() {
        DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        final List<String> looksToRemove = new ArrayList<>();
        // Ids are collected first and removed after the loop, because removing from the set while
        // iterating it throws ConcurrentModificationException.
        for (String look : favoriteLooks) {
            if( dataModelManager.getLookById(look) == null ) {
                looksToRemove.add(look);
            }
        }
        favoriteLooks.removeAll( looksToRemove );
    }
    
    private void updateFavoriteVariants() {
        DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        final List<String> variantsToRemove = new ArrayList<>();
        for (String variant : favoriteVariants) {
            if(dataModelManager.getProductVariantById(variant) == null ) {
                variantsToRemove.add(variant);
            }
        }
        favoriteVariants.removeAll( variantsToRemove );
    }
	
	public List<String> getFavoriteVariants() {
		// Returns a new ArrayList in insertion order; changes to it do not reach the stored
		// favorites.
		return Lists.newArrayList( favoriteVariants );
	}
	
	public List<String> getFavoriteLooks() {
		return Lists.newArrayList( favoriteLooks );
	}
}
