/*
 * Base class for social network managers. Subclasses supply profile fetching and restoring,
 * posting, liking, logout and activity-result handling. The shared helpers here keep a per-country
 * sharing choice in the default SharedPreferences, and move the user's name, id and thumbnail
 * between the application PropertyTree and preference keys prefixed with the network name.
 * promptIfNecessary reads the sharing choice and either shows a dialog or answers the callback at
 * once. Each dialog choice is committed before the callback runs. loadUserProfile fills the tree
 * from preferences, cacheUserProfile writes the tree back, and clearUserProfile empties both.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;

public abstract class AbstractSocialNetworkManager {

	static final String TAG = AbstractSocialNetworkManager.class.getName();
	
	/**
	 * Used as the prefix of the profile keys and inserted into the dialog texts through
	 * String.format. Changing it leaves profile values cached under the old prefix unreachable.
	 */
	String name = "Socialnetwork";
	
	final String appId;
    final String storyUrl;
        
    /**
     * Each profile key is appended to name, so with the default name the stored key is
     * "SocialnetworkUserNameKey".
     */
    static final String USER_ID_KEY = "UserIdKey";			
    static final String USER_NAME_KEY = "UserNameKey";			
    static final String USER_THUMBNAIL_KEY = "UserThumbnailKey";			

    /**
     * Prefixed with the application country code, so each country keeps its own sharing choice.
     * The stored value is a SocialNetworkPreferences constant name.
     */
    static final String USER_SELECTED_PREREFERNCE_KEY = "UserSelectedPreference";
    
    /**
     * Constants are stored by name and read back with valueOf, so renaming one makes any already
     * stored value throw IllegalArgumentException when read.
     */
    enum SocialNetworkPreferences { Never,No,Yes }
    
    /**
     * Both methods are empty, so implementations override only the notifications they need.
     */
    public abstract static class CompleteCallback
    {
    	public void onComplete( boolean success)
    	{
    		    		
    	}
    	
    	public void onAuthorizationChanged( boolean granted)
    	{
    		
    	}
    }
    
    protected interface StatusCallback {
        /**
         * Called when the status changes.
         */
        public void onStatusChanged();
    }
    
    public AbstractSocialNetworkManager(Context context, String appId) {
        this.appId = appId;

        storyUrl = LOrealParisAndroidConstants.APP_URL.toString();
        
        
    }
    
    
    public abstract void getUserProfile( Activity activity);

    public abstract void createLook( final Activity activity, final UserLook look, final CompleteCallback callback);
    public abstract void uploadImage( final Activity activity, final String title, final String description, final String imagePath, final CompleteCallback callback);
    public abstract void uploadVideo( final Activity activity, final String title, final String description, final String videoPath, final CompleteCallback callback);
    public abstract void likeProduct( final Activity activity, final ProductVariantModel product, final CompleteCallback callback);
    public abstract void likeLook( final Activity activity, final LookModel look, final CompleteCallback callback);
    
    public abstract void logout( Context context);

    public abstract void restoreUserProfile( Activity activity);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    // UTILITIES /////////////////////////
    // /////////////////////////////////
  
    protected void clearUserSelectedPreference( Context context)
    {
    	// Removing the key makes the next promptIfNecessary fall back to No and show the dialog
    	// again.
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(LOrealParisAndroidApplication.getInstance().getCountryCode() + USER_SELECTED_PREREFERNCE_KEY);
		editor.commit();

    }

    protected void resetUserPreferences( Context context)
    {
    	// A non-Activity context leaves the stored choice unchanged. Storing No has the same
    	// effect on prompting as removing the key.
    	if( context instanceof Activity)
    	{
    		Activity activity = (Activity) context;
	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( activity);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(LOrealParisAndroidApplication.getInstance().getCountryCode() + USER_SELECTED_PREREFERNCE_KEY, SocialNetworkPreferences.No.toString());
			editor.commit();
    	}

    }
    void promptIfNecessary( final Activity activity, final CompleteCallback callback)
    {
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( activity);
		// A missing key reads as No. A stored string that is not a constant name makes valueOf
		// throw.
		SocialNetworkPreferences prefs = SocialNetworkPreferences.valueOf( settings.getString(LOrealParisAndroidApplication.getInstance().getCountryCode() + USER_SELECTED_PREREFERNCE_KEY, SocialNetworkPreferences.No.toString()));
    	
		// No shows the dialog. Yes reports true without asking. Never, the only remaining case,
		// reports false without asking.
		if( prefs == SocialNetworkPreferences.No)
    	{
    		AlertDialog dialog = new AlertDialog.Builder( activity)
    				.setIcon( R.drawable.ic_launcher)
    				.setTitle( String.format( activity.getString( R.string.social_network_share_on), name))
    				.setMessage( String.format( activity.getString(R.string.social_network_post_on), name))
    				.setPositiveButton( activity.getString(R.string.social_network_dont_ask_again), new AlertDialog.OnClickListener() {
    			        public void onClick(DialogInterface dialog, int whichButton) 
    			        {
    						SharedPreferences.Editor editor = settings.edit();
    						editor.putString(LOrealParisAndroidApplication.getInstance().getCountryCode() + USER_SELECTED_PREREFERNCE_KEY, SocialNetworkPreferences.Never.toString());
    						editor.commit();
    						callback.onComplete(false);
    			        }

					})
					.setNegativeButton( activity.getString( R.string.yes), new AlertDialog.OnClickListener()
					{
        			        // The button labelled yes stores Yes, so later calls report true
        			        // without a dialog.
        			        public void onClick(DialogInterface dialog, int whichButton) 
        			        {
        						SharedPreferences.Editor editor = settings.edit();
        						editor.putString(LOrealParisAndroidApplication.getInstance().getCountryCode() + USER_SELECTED_PREREFERNCE_KEY, SocialNetworkPreferences.Yes.toString());
        						editor.commit();
        						callback.onComplete(true);
        			        
        			        }
					})
					.setNeutralButton( activity.getString( R.string.no), new AlertDialog.OnClickListener() 
					{
    					        // The button labelled no stores No, so the dialog appears again
    					        // next time.
    					        public void onClick(DialogInterface dialog, int whichButton) 
    					        {
    								SharedPreferences.Editor editor = settings.edit();
    								editor.putString(LOrealParisAndroidApplication.getInstance().getCountryCode() + USER_SELECTED_PREREFERNCE_KEY, SocialNetworkPreferences.No.toString());
    								editor.commit();
    						        callback.onComplete(false);
    					        }

					})
					.create();
    		// Touching outside cannot dismiss the dialog. The back key can, and the cancel
    		// listener then reports false without writing any preference.
    		dialog.setCanceledOnTouchOutside( false);
    		dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog)
    			{
    				callback.onComplete(false);
    			}
    		});
    		dialog.show();
    	}

    	else if( prefs == SocialNetworkPreferences.Yes)
		{
			callback.onComplete(true);
		}

    	else
			callback.onComplete(false);

    }
	
    
    protected void loadUserProfile()
    {
		// Uses the application instance rather than an activity, so profiles load without UI. Keys
		// never cached give null tree values.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( LOrealParisAndroidApplication.getInstance());

		PropertyTree tree = LOrealParisAndroidApplication.getInstance().getPropertyTree();

		tree.set( "/Application/UserProfile/SocialNetworkManager/UserName", settings.getString(name + USER_NAME_KEY, null));
		tree.set( "/Application/UserProfile/SocialNetworkManager/UserId", settings.getString(name + USER_ID_KEY, null));
		tree.set( "/Application/UserProfile/SocialNetworkManager/UserThumbnail", settings.getString(name + USER_THUMBNAIL_KEY, null));
    	
    }
    protected void cacheUserProfile()
    {
		PropertyTree tree = LOrealParisAndroidApplication.getInstance().getPropertyTree();

		// The casts assume the tree holds Strings at these paths; any other type throws
		// ClassCastException.
		String userName = (String) tree.get( "/Application/UserProfile/SocialNetworkManager/UserName");
		String userId = (String) tree.get( "/Application/UserProfile/SocialNetworkManager/UserId");
		String userThumbnail = (String) tree.get( "/Application/UserProfile/SocialNetworkManager/UserThumbnail");
								
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( LOrealParisAndroidApplication.getInstance());
		SharedPreferences.Editor editor = settings.edit();
		// A null value passed to putString removes that key, so a partly empty tree clears the
		// matching stored entries.
		editor.putString(name + USER_NAME_KEY, userName);
		editor.putString(name + USER_ID_KEY, userId);
		editor.putString(name + USER_THUMBNAIL_KEY, userThumbnail);
		editor.commit();
    }
    
    protected void clearUserProfile()
    {
		PropertyTree tree = LOrealParisAndroidApplication.getInstance().getPropertyTree();

		// Only the profile is cleared. The per-country sharing choice stays as it was.
		tree.set( "/Application/UserProfile/SocialNetworkManager/UserName", null);
		tree.set( "/Application/UserProfile/SocialNetworkManager/UserId",  null);
		tree.set( "/Application/UserProfile/SocialNetworkManager/UserThumbnail", null);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( LOrealParisAndroidApplication.getInstance());
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(name + USER_NAME_KEY);
		editor.remove(name + USER_ID_KEY);
		editor.remove(name + USER_THUMBNAIL_KEY);
		editor.commit();
    }
    
    
}
