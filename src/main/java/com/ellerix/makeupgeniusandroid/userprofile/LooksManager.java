/*
 * Manages the user's saved looks and the look currently being worn. Saved looks are a list of
 * UserLook objects serialized to a private file whose name is prefixed with the country code, and
 * their thumbnails are copied into a per-country app directory. The current look lives only in the
 * property tree under the CurrentLookChanged path; storing it there notifies subscribers and,
 * outside one app flavor, reports removed and added products to analytics. When the data model
 * refreshes, the saved list is reloaded from disk and a pro current look is checked against the
 * new data or replaced.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Deal with our looks.
 */
public class LooksManager {

	public static final String APPLY_LOOK_SOURCE_LAUNCH = "Launch";
	public static final String APPLY_LOOK_SOURCE_REPLY = "Reply";
	public static final String APPLY_LOOK_SOURCE_USER = "User";

	private static final String TAG = "LooksManager";
	private static final String USER_LOOKS_FILE = "UserLooks.dat";

	/**
	 * Replaced, not cleared, by each load(); getUserLooks hands out a new list so later adds and
	 * removes do not show up in a list already returned.
	 */
	private List<UserLook> userLooks = Lists.newArrayList();
	
	public LooksManager( final Context context ) {
		load();
		PropertyTree pt = LOrealParisAndroidApplication.getInstance().getPropertyTree();
		pt.subscribe( "/Application/DataModel/Refreshed", new PropertyTree.Subscriber() {
			@Override
			public void onValueChanged( String property, Object newValue ) {
				if( property.equals( "/Application/DataModel/Refreshed" )) {
					updateUserLooks();
					updateCurrentLook();
				}
			}
        });
	}
	
	/** Get the full list of saved users looks */
	public List<UserLook> getUserLooks() {
		return Lists.newArrayList( this.userLooks );
	}
	
	/**
	 * Save the current look with the given name.
	 * If successful, updates the current look's name and thumbnail.
	 * Returns true if saved, false otherwise.
	 */
	public boolean saveCurrentLook( String name, File thumbFile ) {
		Log.i(TAG, "saveCurrentLook");
		boolean success = false;
		// Names must be unique: an empty, null or duplicate name returns false before any file is
		// touched.
		if( Strings.isNullOrEmpty( name ) || userLookExists( name )) {
			Log.e(TAG, "failed saving look with null or invalid name");
		} else {
			Context context = LOrealParisAndroidApplication.getInstance();
			// The look name is used directly as the file name, e.g. name "Party 2" gives "Party
			// 2.png" in the directory named by the country code plus UserLooks.
			String thumbName = name + ".png";
			File appDir = context.getDir(LOrealParisAndroidApplication.getInstance().getCountryCode() + "UserLooks", Context.MODE_PRIVATE);
			File userThumbFile = new File( appDir, thumbName );
			userThumbFile.delete();
			try {
				// The source thumbnail is deleted only after a successful copy; on failure the
				// method returns false and the saved list is left unchanged.
				Files.copy( thumbFile, userThumbFile );
				thumbFile.delete();
            } catch (IOException e) {
				Log.e(TAG, "Error copying thumbnail to looks directory");
				e.printStackTrace();
				return success;
            }

			UserLook currentLook = getCurrentLook();
			// The saved look takes the current look's product variants and the new thumbnail path,
			// and it is persisted before the current look is renamed.
			UserLook userLook = new UserLook( name, userThumbFile.getAbsolutePath(), currentLook.getProductVariants() );
			userLooks.add( userLook );
			save();

			currentLook.setName(name);
			currentLook.setThumbnail( userThumbFile.getAbsolutePath() );

			// Subscribers receive the new UserLook as the property value.
			LOrealParisAndroidApplication.getInstance().getPropertyTree().set( "/Application/UserProfile/LooksManager/UserLookSaved", userLook );

			success = true;
		}
		return success;
	}

	/** Remove a previously saved user look */
	public boolean removeUserLook(UserLook userLook) {
		Log.i(TAG, "removeuserLook");
		boolean success = false;
		if (userLook == null) {
			Log.e(TAG, "failed to null removeUserLook");
		} else {
			// getThumbnail is treated as an absolute file path, as stored by saveCurrentLook.
			File userLookFile = new File( userLook.getThumbnail() );
			userLookFile.delete();

			// Force the file to be reloaded from disk in case we reuse the file name.
			try {
                // The cache key is the file URL without its "file:" scheme, e.g.
                // "file:/data/x.png" becomes "/data/x.png", so a later look that reuses the name
                // loads the new image.
                CachedHttpDownloader.removeImageFromCache( userLookFile.toURI().toURL().toString().replace( "file:", "" ));
            } catch (Exception e) {
	            e.printStackTrace();
            }

			// List.remove matches by equals; if no saved look matches, the list is unchanged, yet
			// it is still saved, the deletion is still announced and true is returned.
			userLooks.remove( userLook );
			save();

			LOrealParisAndroidApplication.getInstance().getPropertyTree().set( "/Application/UserProfile/LooksManager/UserLookDeleted", userLook );

			success = true;
		}
		return success;
	}
	

	/** Get the current look we're going from */
	public UserLook getCurrentLook() {
		PropertyTree pt = LOrealParisAndroidApplication.getInstance().getPropertyTree();
		// The current look is whatever is stored at this property path; the cast assumes only
		// UserLook values are written there.
		UserLook result = (UserLook) pt.get( "/Application/UserProfile/LooksManager/CurrentLookChanged" );
		if( result == null ) {
			result = new UserLook();
			// Stores the fresh empty look with setNoUpdate rather than set, so later calls return
			// the same instance.
			pt.setNoUpdate( "/Application/UserProfile/LooksManager/CurrentLookChanged", result );
		}
		return result;
	}
	
	/** Set the current look to a copy of the given user look or pro look */
	public void setCurrentLook( UserLook look ) throws NullPointerException {
		Log.i(TAG, "setCurrentLook");
		Preconditions.checkNotNull(look, "Null look passed to setCurrentLook");

		UserLook oldCurrent = getCurrentLook();
		// Product tracking is skipped for one app flavor; otherwise removal of the old look's
		// products is reported before the new look is stored, and additions after.
		if( LOrealParisAndroidConstants.APP_FLAVOR != LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger &&
				oldCurrent != null && oldCurrent.hasVariants()) {
			IMAnalytics.TrackEvent( "ProductTrack-RemoveProducts", ImmutableMap.of( "ProductIds", new JSONArray(oldCurrent.lorealVariantIds())));
		}

		// A new UserLook built from the argument is stored, not the argument itself, and set
		// notifies subscribers such as MakeupRecorder.
		LOrealParisAndroidApplication.getInstance().getPropertyTree().set( "/Application/UserProfile/LooksManager/CurrentLookChanged", new UserLook(look) );

		if( LOrealParisAndroidConstants.APP_FLAVOR != LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger &&
				look.hasVariants()) {
			IMAnalytics.TrackEvent( "ProductTrack-AddProducts", ImmutableMap.of( "ProductIds", new JSONArray(look.lorealVariantIds())));
		}
	}
	
	public void applyLook( LookModel look ) throws NullPointerException {
		applyLook(look, APPLY_LOOK_SOURCE_USER);
	}

	/** Apply a given look as the current look */
	public void applyLook( LookModel look, String source ) throws NullPointerException {
		Log.i(TAG, "applyLook");
		Preconditions.checkNotNull(look, "Null look passed to applyLook");
		// The LookModel is wrapped in a UserLook, so setCurrentLook sends its product events
		// before the LookApplied event with the look id and source.
		setCurrentLook( new UserLook( look ));

		IMAnalytics.TrackEvent( "ProductTrack-LookApplied", ImmutableMap.of( "LookId", look.identifier, "Source", source));
	}
	
	/** Create a new, blank look using the variants from the current look */
	public void createNewLookFromCurrentLook() {
		Log.i(TAG, "createNewLookFromCurrentLook");
		// A null name and thumbnail leave the new look unsaved while it keeps the applied
		// variants.
		setCurrentLook( new UserLook(null, null, getCurrentLook().getProductVariants() ));
	}
	
	/** Set the current look to an empty look without unapplying */
	public void newEmptyLook() {
		Log.i(TAG, "newEmptyLook");
		// Uses set directly, skipping the product tracking events in setCurrentLook.
		LOrealParisAndroidApplication.getInstance().getPropertyTree().set( "/Application/UserProfile/LooksManager/CurrentLookChanged", new UserLook() );
	}
	
	/** Get the lowest numbered free look name */
	public String getFreeLookName() {
		int newLookNum = 1;
		while( true ) {
			// Counts up from 1 until a name is unused, e.g. with "base 1" and "base 2" saved it
			// returns "base 3"; the loop ends because the saved list is finite.
			String name = String.format(
					Locale.US, "%s %d",
					LOrealParisAndroidApplication.getInstance().getResources().getString(R.string.user_look_base_name),
					newLookNum++
			);
			if (!userLookExists(name))
				return name;
		}
	}
	
	/** Returns true if the user has a look with the given name */
	public boolean userLookExists( String name ) {
		for (UserLook userLook : userLooks) {
			// The comparison is exact and case-sensitive.
			if(userLook.getName().equals(name))
				return true;
		}
		return false;
	}

	/** Load the list of saved user looks */
	private void load() {
        FileInputStream fis = null;
        try
        {
        	fis = LOrealParisAndroidApplication.getInstance().openFileInput(LOrealParisAndroidApplication.getInstance().getCountryCode() + USER_LOOKS_FILE );
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Any failure, such as a missing file on first run or a stored object that cannot be
            // read back, falls back to an empty list.
            userLooks = (ArrayList<UserLook>) ois.readObject();
            ois.close();
        }
        catch(Exception e)
        {
            userLooks = new ArrayList<UserLook>();
            if (fis != null) {
                try { fis.close(); } catch (IOException ignored) { }
            }
        }
	}

	/** Save the list of saved user looks */
	private void save() {
		FileOutputStream fos = null;
		try
        {
            fos = LOrealParisAndroidApplication.getInstance().openFileOutput(LOrealParisAndroidApplication.getInstance().getCountryCode() + USER_LOOKS_FILE, Context.MODE_PRIVATE );
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // The whole list is rewritten on every change; a failure is only printed and the
            // in-memory list is kept.
            oos.writeObject(userLooks);
            oos.close();
        }
        catch(Exception e){
            System.out.print(e);
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) { }
            }
        }
	}
	
	private void updateUserLooks() {
		Log.i(TAG, "updateUserLooks" );
		load();
	}

	private void updateCurrentLook() {
		Log.i(TAG, "updateCurrentLook");
		DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();

        // if there are no looks and the current look is a Pro Look, clear the current look
        List<LookModel> looks = dataModelManager.getLooks();
        if ( looks.isEmpty() ) {
            UserLook currentLook = getCurrentLook();
            // With no looks in the data model, a pro current look is replaced by an empty one,
            // without product tracking.
            if ( currentLook.isProLook() ) {
                Log.w(TAG, "No looks. Clearing current look");
                newEmptyLook();
            }
        }

        UserLook currentLook = getCurrentLook();
        if ( currentLook.isProLook() ) {
            // The look is fetched again by id so the current look uses the refreshed model; if the
            // id is gone, the first look in the data model is applied instead.
            LookModel validatedModel = dataModelManager.getLookById( currentLook.getInnerLook().identifier );
            if (validatedModel != null) {
                setCurrentLook(new UserLook(validatedModel));
            } else {
                applyLook(looks.get(0));
            }
        }
	}
	
}
