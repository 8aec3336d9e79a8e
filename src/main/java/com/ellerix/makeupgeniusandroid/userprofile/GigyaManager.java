/*
 * Logs the user in with Facebook through the Gigya SDK and mirrors the Gigya session into the
 * shared property tree. The constructor initializes the SDK with the API key and registers a
 * global event listener: a login writes the user name, provider id and photo URL to the tree and
 * caches the profile, and a logout clears the profile and the stored preference. The overridden
 * methods check the current Gigya session before they log in, restore or clear the profile.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import android.app.Activity;
import android.content.Context;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;
import com.gigya.socialize.android.event.GSSocializeEventListener;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.miscutilsandroid.PropertyTree;

public class GigyaManager extends FacebookManager {
	private String apiKey;
	/**
	 * Login parameters reused by every login call; they fix the provider to facebook.
	 */
	GSObject gigyaParams;
	
	/**
	 * Constructs a Gigya manager from application context.
	 */
	public GigyaManager( final Context context, String gigyaApiKey, String facebookAppID ) {
		super( context, facebookAppID );

		// Don't track the Facebook profile changed events in the super class
		// when using Gigya
		profileTracker.stopTracking();
		
		gigyaParams = new GSObject();
		gigyaParams.put("provider", "facebook");

		// init for gigya login and facebook
		apiKey = gigyaApiKey;
		GSAPI.getInstance().initialize(context, apiKey);
		GSAPI.getInstance().setSocializeEventListener(new GSSocializeEventListener() {				
			@Override
			public void onLogin(String provider, GSObject user, Object eventData) {
				// update UserProfileManager properties from gigya login
				PropertyTree pt = LOrealParisAndroidApplication.getInstance().getPropertyTree();
				// Missing name parts default to empty strings, so a user with first name Ann and
				// no last name is stored as "Ann " with a trailing space.
				pt.set( "/Application/UserProfile/SocialNetworkManager/UserName", user.getString("firstName", "") + " " + user.getString("lastName", "" ));
				// The id and thumbnail default to null when the user object lacks them.
				pt.set( "/Application/UserProfile/SocialNetworkManager/UserId", user.getString( "loginProviderUID", null ));
				pt.set( "/Application/UserProfile/SocialNetworkManager/UserThumbnail", user.getString( "photoURL", null ));
				
				cacheUserProfile();				
			}
			
			@Override
			public void onLogout(Object eventData) {
				clearUserProfile();
				clearUserSelectedPreference(context);
			}
			
			@Override
			public void onConnectionAdded(String provider, GSObject user, Object eventData) {
			}
			
			@Override
			public void onConnectionRemoved(String provider, Object eventData) {
			}
		});

	}
	
	@Override
	protected void requestAppReadPermission( final Activity context, final StatusCallback statusCallback ) {
		GSSession session = GSAPI.getInstance().getSession();
    	// A valid session reports status at once, with no login round trip.
    	if( session != null && session.isValid() ) {
			// Already logged in.
    		if( statusCallback != null ) {
    			statusCallback.onStatusChanged();
    		}
		} else {
	        try {
	    		GSAPI.getInstance().login( context, gigyaParams, new GSResponseListener() {
					@Override
					public void onGSResponse(String method, GSResponse response, Object eventData) {
			    		// The callback fires on any response, success or failure, so the caller
			    		// has to inspect the session itself.
			    		if( statusCallback != null ) {
			    			statusCallback.onStatusChanged();
			    		}
					}
				}, null );
	        } catch( Exception e ) {
	    		e.printStackTrace();
	    		// If login throws, the session is cleared and the callback still runs, so the
	    		// caller is notified in every branch.
	    		GSAPI.getInstance().setSession( null );	
	    		if( statusCallback != null ) {
	    			statusCallback.onStatusChanged();
	    		}
	        }
		}
	}
	
	@Override
	public void restoreUserProfile( Activity context) {
		GSSession session = GSAPI.getInstance().getSession();
    	if( session != null && session.isValid() ) {
    		loadUserProfile();
    	}
    	else {
    		clearUserProfile();
    	}
	}

	@Override
	public void getUserProfile( Activity context ) {
        try {
    		// No response listener is passed; the result arrives only through the onLogin event
    		// registered in the constructor.
    		GSAPI.getInstance().login( context, gigyaParams, null, null);
        } catch( Exception e ) {
    		e.printStackTrace();
    		GSAPI.getInstance().setSession( null );	
        }
	}

	
	@Override
	public void logout( Context context ) {
		GSAPI.getInstance().logout();
	}
}
