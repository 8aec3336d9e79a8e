/*
 * Connects the app's user profile and sharing features to Facebook through the Facebook SDK. It
 * handles login, permission checks, photo and video share dialogs, Open Graph "create look"
 * stories, and likes posted as Graph API requests. The constructor initializes the SDK and starts
 * a profile tracker that copies the current profile into the shared property tree, or clears it
 * when the profile becomes null. Each publishing method follows the same chain:
 * requestAppPublishPermission first runs requestAppReadPermission, which may refresh the token and
 * log in for read access, then asks for publish access, and finally calls a StatusCallback that
 * rechecks the write permission itself. Login results only arrive if the hosting activity forwards
 * onActivityResult, because that feeds the shared CallbackManager.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.base.Strings;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.io.File;
import java.security.MessageDigest;
import java.util.Collections;

public class FacebookManager
        extends AbstractSocialNetworkManager
{
    /**
     * Log tag for every message here; getName gives the fully qualified class name, so the tag
     * includes the package.
     */
    static final String TAG = FacebookManager.class.getName();

    /**
     * Held in a field so the tracker started in the constructor stays reachable for the life of
     * this manager; protected so subclasses can use it.
     */
    protected ProfileTracker profileTracker;

    /**
     * One callback manager shared by every login request. LoginManager.registerCallback replaces
     * the FacebookCallback it delivers to, so only the most recently registered login callback
     * receives the next result.
     */
    private final CallbackManager callbackManager;
    /**
     * Open Graph object type written as og:type in createLook; createAction is the action type of
     * that story.
     */
    final String lookObject;
    final String createAction;

    /**
     * Graph path that likeLook and likeProduct POST to, relative to the user who owns the current
     * token.
     */
    final String likeAction;

    /**
     * Permission names checked against the current AccessToken's permission set and passed to the
     * login calls.
     */
    static final String READ_PERMISSION = "public_profile";
    static final String WRITE_PERMISSION = "publish_actions";

    public FacebookManager(Context context, String applicationId)
    {
        super(context, applicationId);

        name = "Facebook";
        lookObject = LOrealParisAndroidConstants.FACEBOOK_LOOK_OBJECT;
        createAction = LOrealParisAndroidConstants.FACEBOOK_CREATE_ACTION;
        likeAction = "me/og.likes";

        // The application id is set before sdkInitialize runs, and the callback manager and
        // tracker are only created after initialization.
        FacebookSdk.setApplicationId (applicationId);
        FacebookSdk.sdkInitialize (context);

        callbackManager = CallbackManager.Factory.create ();

        // Fires whenever the current profile changes: a login produces a non-null new profile, and
        // a logout produces null.
        profileTracker = new ProfileTracker ()
        {
            @Override
            protected void onCurrentProfileChanged (Profile oldProfile, Profile newProfile)
            {
                if (newProfile != null)
                {
                    // Stores the name and id, plus a thumbnail address built from the id with the
                    // Graph picture path; the picture itself is not fetched here.
                    PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance ().getPropertyTree ();

                    propertyTree.set ("/Application/UserProfile/SocialNetworkManager/UserName", newProfile.getName ());
                    propertyTree.set ("/Application/UserProfile/SocialNetworkManager/UserId", newProfile.getId ());
                    propertyTree.set ("/Application/UserProfile/SocialNetworkManager/UserThumbnail",
                                      String.format ("https://graph.facebook.com/%s/picture", newProfile.getId ()));

                    // Called after all three properties are set, so the cached copy includes them.
                    cacheUserProfile ();
                }
                else
                {
                    // A null profile means no logged-in user, so both the stored profile and the
                    // user's selected preference are cleared.
                    clearUserProfile ();
                    clearUserSelectedPreference (context);
                }
            }
        };

        profileTracker.startTracking ();

        if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production)
        {
            try
            {
                //  LOG THE SIGNING KEY HASHES OUTSIDE PRODUCTION
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

                // Each signing certificate gets its own digest and log line; a fresh MessageDigest
                // per signature keeps the hashes from mixing. Base64.DEFAULT wraps its output, so
                // each logged hash ends with a newline.
                for (Signature signature : info.signatures)
                {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());

                    final String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                    Log.d(TAG, "KeyHash:" + keyHash);
                }
            }
            catch (Exception e)
            {
                // Any failure, such as the package or digest algorithm not being found, only
                // prints a stack trace; construction still completes.
                e.printStackTrace();
            }

        }
    }

    /**
     * Starts a read-permission login only when that permission is missing; with it granted, the
     * method does nothing. No login callback is registered here, so the result goes to whichever
     * callback is currently registered on the callback manager.
     */
    @Override
    public void getUserProfile (Activity activity)
    {
        if (!isReadPermissionGranted ())
        {
            LoginManager.getInstance ().logInWithReadPermissions (activity, Collections.singletonList (READ_PERMISSION));
        }
    }

    @Override
    public void restoreUserProfile (Activity activity)
    {
        // With read permission, the cached profile is loaded first; the following getUserProfile
        // call does not log in again, because the permission is already granted.
        if (isReadPermissionGranted ())
        {
            loadUserProfile ();
            getUserProfile (activity);
        }
        else
        {
            // No read permission means any stored profile is out of date, so it is dropped.
            clearUserProfile ();
        }
    }

    /**
     * Waits for publish permission, then opens the share dialog with the decoded image.
     * completeCallback gets onAuthorizationChanged(true) before the dialog is shown, and gets
     * false for both authorization and completion when permission is missing or sharing throws.
     */
    @Override
    public void uploadImage (final Activity activity, final String title, final String description,
                             final String pathOfImage, final CompleteCallback completeCallback)
    {
        requestAppPublishPermission (activity, new StatusCallback ()
        {
            // Makes the body run at most once per request: once processed is true, later status
            // changes fall through both branches and do nothing. This also means no failure is
            // reported after the share has started.
            boolean processed = false;

            @Override
            public void onStatusChanged ()
            {
                // Write permission is rechecked because the status callback also runs after a
                // cancelled or failed login, and after read permission was refused.
                if (isWritePermissionGranted () && !processed)
                {
                    processed = true;

                    // Catches exceptions from decoding the file, building the content or showing
                    // the dialog.
                    try
                    {
                        if (completeCallback != null) completeCallback.onAuthorizationChanged (true);

                        SharePhoto photo = new SharePhoto.Builder()
                                .setBitmap(BitmapFactory.decodeFile(pathOfImage))
                                .build();

                        SharePhotoContent content = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .build();

                        ShareDialog.show(activity, content);
                    }
                    catch (Exception ex)
                    {
                        Log.e (TAG, "Error uploading image", ex);

                        if (completeCallback != null)
                        {
                            completeCallback.onAuthorizationChanged (false);
                            completeCallback.onComplete (false);
                        }
                    }
                }
                else
                {
                    // Reached when publish permission is still missing, for example because the
                    // user declined it; this reports both "not authorized" and "not completed".
                    if (!processed && completeCallback != null)
                    {
                        completeCallback.onAuthorizationChanged (false);
                        completeCallback.onComplete (false);
                    }
                }
            }
        });
    }

    /**
     * Same permission flow and callback contract as uploadImage, but shares the video at the local
     * path, with the title and description set on the content.
     */
    @Override
    public void uploadVideo (final Activity activity, final String title, final String description,
                             final String pathOfVideo, final CompleteCallback completeCallback)
    {
        requestAppPublishPermission (activity, new StatusCallback ()
        {
            boolean processed = false;

            @Override
            public void onStatusChanged ()
            {
                if (isWritePermissionGranted () && !processed)
                {
                    processed = true;

                    try
                    {
                        if (completeCallback != null) completeCallback.onAuthorizationChanged (true);

                        ShareVideo video = new ShareVideo.Builder()
                                .setLocalUrl(Uri.fromFile(new File(pathOfVideo)))
                                .build();

                        ShareVideoContent content = new ShareVideoContent.Builder()
                                .setVideo(video)
                                .setContentDescription(description)
                                .setContentTitle(title)
                                .build();

                        ShareDialog.show(activity, content);
                    }
                    catch (Exception ex)
                    {
                        Log.e (TAG, "Error uploading video", ex);

                        if (completeCallback != null)
                        {
                            completeCallback.onAuthorizationChanged (false);
                            completeCallback.onComplete (false);
                        }
                    }
                }
                else
                {
                    if (!processed && completeCallback != null)
                    {
                        completeCallback.onAuthorizationChanged (false);
                        completeCallback.onComplete (false);
                    }
                }
            }
        });
    }


    /**
     * Runs in three stages: promptIfNecessary, then the publish-permission chain, then ShareApi
     * posting an Open Graph story directly, without a dialog. A decline at any stage reports false
     * for both authorization and completion; the story's own outcome arrives through
     * getRequestCompleteCallback.
     */
    @Override
    public void createLook (final Activity activity, final UserLook userLook, final CompleteCallback completeCallback)
    {
        promptIfNecessary (activity, new CompleteCallback ()
        {
            @Override
            public void onComplete (boolean success)
            {
                if (success)
                {
                    requestAppPublishPermission (activity, new StatusCallback ()
                    {
                        boolean processed = false;

                        @Override
                        public void onStatusChanged ()
                        {
                            if (isWritePermissionGranted () && !processed)
                            {
                                processed = true;

                                // The application context is used for the string lookup, so the
                                // resource read does not depend on the activity still being alive.
                                final Context context = activity.getApplicationContext ();

                                if (completeCallback != null) completeCallback.onAuthorizationChanged (true);

                                // Loads the look's thumbnail from its file path to use as the
                                // story image; setUserGenerated(false) marks the image as not
                                // taken by the user.
                                Bitmap image = BitmapFactory.decodeFile(userLook.getThumbnail());

                                SharePhoto photo = new SharePhoto.Builder()
                                        .setBitmap(image)
                                        .setUserGenerated(false)
                                        .build();

                                // Story object fields: the type from lookObject, the title from
                                // the look's name, the description from a string resource, the URL
                                // from storyUrl, and the thumbnail as the image.
                                ShareOpenGraphObject look = new ShareOpenGraphObject.Builder()
                                        .putString("og:type", lookObject)
                                        .putString("og:title", userLook.getName ())
                                        .putString("og:description", context.getString (R.string.social_network_create_look_description))
                                        .putString("og:url", storyUrl)
                                        .putPhoto("og:image", photo)
                                        .build();

                                // The object goes under the key "look"; setPreviewPropertyName
                                // below must name the same key so the preview finds it.
                                ShareOpenGraphAction lookAction = new ShareOpenGraphAction.Builder()
                                        .setActionType(createAction)
                                        .putObject("look", look)
                                        .build();

                                ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                                        .setPreviewPropertyName("look")
                                        .setAction(lookAction)
                                        .build();

                                // Posts in the background; success, cancel and error are all
                                // translated to onComplete by getRequestCompleteCallback.
                                ShareApi.share(content, getRequestCompleteCallback (activity, completeCallback));
                            }
                            else
                            {
                                if (!processed && completeCallback != null)
                                {
                                    completeCallback.onAuthorizationChanged(false);
                                    completeCallback.onComplete(false);
                                }
                            }
                        }
                    });
                }
                else
                {
                    // The prompt was declined or failed, so permission is never requested.
                    if (completeCallback != null)
                    {
                        completeCallback.onAuthorizationChanged(false);
                        completeCallback.onComplete(false);
                    }
                }
            }
        });
    }


    @Override
    public void likeLook (final Activity activity, final LookModel sharedLook, final CompleteCallback completeCallback)
    {
        // A look without a Graph object id cannot be liked. Only onAuthorizationChanged(false) is
        // reported in that case; onComplete is not called.
        if (Strings.isNullOrEmpty(sharedLook.facebookObjectId))
        {
            if (completeCallback != null) completeCallback.onAuthorizationChanged(false);
        }
        else
        {
            // Same prompt, then publish-permission staging as createLook, but the final step is a
            // raw Graph request.
            promptIfNecessary(activity, new CompleteCallback()
            {
                @Override
                public void onComplete(boolean success)
                {
                    if (success)
                    {
                        requestAppPublishPermission(activity, new StatusCallback()
                        {
                            boolean processed = false;

                            @Override
                            public void onStatusChanged()
                            {
                                if (isWritePermissionGranted() && !processed)
                                {
                                    processed = true;

                                    final Context context = activity.getApplicationContext();

                                    if (completeCallback != null) completeCallback.onAuthorizationChanged(true);

                                    // The POST carries the object id under "object", is authorized
                                    // with the current token, and is sent to likeAction;
                                    // executeAsync returns immediately and the outcome reaches
                                    // getGraphRequestCompleteCallback.
                                    Bundle params = new Bundle();
                                    params.putString("object", sharedLook.facebookObjectId);

                                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), likeAction, params, HttpMethod.POST);
                                    request.setCallback (getGraphRequestCompleteCallback (context, completeCallback));
                                    request.executeAsync ();
                                }
                                else
                                {
                                    if (!processed && completeCallback != null)
                                    {
                                        completeCallback.onAuthorizationChanged(false);
                                        completeCallback.onComplete(false);
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        // The prompt was declined or failed, so permission is never requested.
                        if (completeCallback != null)
                        {
                            completeCallback.onAuthorizationChanged(false);
                            completeCallback.onComplete(false);
                        }
                    }
                }
            });
        }
    }


    /**
     * Same flow and callback contract as likeLook, applied to a product variant's Graph object id.
     */
    @Override
    public void likeProduct (final Activity activity, final ProductVariantModel sharedProduct, final CompleteCallback completeCallback)
    {
        // Without an object id, only onAuthorizationChanged(false) is reported; onComplete is not
        // called.
        if (Strings.isNullOrEmpty(sharedProduct.facebookObjectId))
        {
            if (completeCallback != null) completeCallback.onAuthorizationChanged (false);
        }
        else
        {
            promptIfNecessary(activity, new CompleteCallback()
            {
                @Override
                public void onComplete(boolean success)
                {
                    if (success)
                    {
                        requestAppPublishPermission(activity, new StatusCallback()
                        {
                            boolean processed = false;

                            @Override
                            public void onStatusChanged()
                            {
                                if (isWritePermissionGranted() && !processed)
                                {
                                    processed = true;

                                    final Context context = activity.getApplicationContext();

                                    if (completeCallback != null) completeCallback.onAuthorizationChanged(true);

                                    // Same request shape as likeLook: the object id goes under
                                    // "object" and is POSTed to likeAction.
                                    Bundle params = new Bundle();
                                    params.putString("object", sharedProduct.facebookObjectId);

                                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), likeAction, params, HttpMethod.POST);
                                    request.setCallback(getGraphRequestCompleteCallback(context, completeCallback));
                                    request.executeAsync();
                                }
                                else
                                {
                                    if (!processed && completeCallback != null)
                                    {
                                        completeCallback.onAuthorizationChanged(false);
                                        completeCallback.onComplete(false);
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        if (completeCallback != null)
                        {
                            completeCallback.onAuthorizationChanged(false);
                            completeCallback.onComplete(false);
                        }
                    }
                }
            });
        }
    }


    /**
     * LoginManager.logOut clears the current token and profile. The profile tracker then sees a
     * null profile and clears the stored profile and preference.
     */
    @Override
    public void logout (Context context)
    {
        LoginManager.getInstance ().logOut ();
    }

    /**
     * The hosting activity must forward its results here; without this, no login callback
     * registered on callbackManager ever fires, and permission chains stall.
     */
    @Override
    public void onActivityResult (Activity activity, int requestCode, int resultCode, Intent data)
    {
        callbackManager.onActivityResult (requestCode, resultCode, data);
    }

    /**
     * Turns a Graph response into the caller's callback: error or not, onComplete is called once,
     * and error-specific handling goes through handleError.
     */
    private GraphRequest.Callback getGraphRequestCompleteCallback (final Context context, final CompleteCallback completeCallback)
    {
        return new GraphRequest.Callback ()
        {
            @Override
            public void onCompleted (GraphResponse response)
            {
                // Errors are logged and passed to handleError. The caller is told the outcome
                // either way.
                FacebookRequestError error = response.getError ();

                if (error != null)
                {
                    Log.e (TAG, error.getErrorMessage ());

                    handleError (context, error);
                }

                // Success means exactly that the response carried no error.
                if (completeCallback != null) completeCallback.onComplete (error == null);
            }
        };
    }

    /**
     * Only LOGIN_RECOVERABLE errors trigger an action: logging out, so the next request goes
     * through login again. Other categories are only logged by the caller.
     */
    public void handleError (Context context, FacebookRequestError error)
    {
        if (error.getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE)
        {
            logout (context);
        }
    }

    /**
     * Maps the three share outcomes to a boolean; cancel and error both count as failure, and the
     * error itself is not passed on.
     */
    private FacebookCallback<Sharer.Result> getRequestCompleteCallback (final Context context, final CompleteCallback completeCallback)
    {
        return new FacebookCallback<Sharer.Result>()
        {
            @Override
            public void onSuccess (Sharer.Result result)
            {
                if (completeCallback != null) completeCallback.onComplete(true);
            }

            @Override
            public void onCancel ()
            {
                if (completeCallback != null) completeCallback.onComplete(false);
            }

            @Override
            public void onError (FacebookException error)
            {
                if (completeCallback != null) completeCallback.onComplete(false);
            }
        };
    }

    /**
     * Reads the process-wide current token on every call; with no token the result is false. No
     * network request is made.
     */
    public boolean isReadPermissionGranted ()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken ();

        return (accessToken != null && accessToken.getPermissions ().contains (READ_PERMISSION));
    }

    /**
     * Same check as isReadPermissionGranted, but for the publish permission.
     */
    public boolean isWritePermissionGranted ()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken ();

        return (accessToken != null && accessToken.getPermissions ().contains (WRITE_PERMISSION));
    }

    /**
     * Publish permission is requested only after read permission is settled. statusCallback is
     * invoked in every branch: directly when read is missing or write is already granted, and
     * through the login callback otherwise. It must therefore check the permission itself.
     */
    protected void requestAppPublishPermission (final Activity activity, final StatusCallback statusCallback)
    {
        requestAppReadPermission (activity, new StatusCallback ()
        {
            @Override
            public void onStatusChanged ()
            {
                if (isReadPermissionGranted ())
                {
                    if (!isWritePermissionGranted ())
                    {
                        // The callback is registered just before the publish login, so it replaces
                        // whichever one a previous request left registered.
                        LoginManager.getInstance ().registerCallback (callbackManager, getLoginCallback (statusCallback));
                        LoginManager.getInstance ().logInWithPublishPermissions (activity, Collections.singletonList (WRITE_PERMISSION));
                    }
                    else
                    {
                        if (statusCallback != null) statusCallback.onStatusChanged ();
                    }
                }
                else
                {
                    if (statusCallback != null) statusCallback.onStatusChanged ();
                }
            }
        });
    }

    /**
     * When a token exists, it is refreshed first so the permission check sees the server's current
     * grants; the check runs only after the refresh settles. With no token, the check runs at once
     * and starts a read login.
     */
    protected void requestAppReadPermission (final Activity activity, final StatusCallback statusCallback)
    {
        final Runnable requstReadPermissionRunable = new Runnable()
        {
            @Override
            public void run ()
            {
                if (!isReadPermissionGranted ())
                {
                    //  REGISTER THE CALLBACK BEFORE SHOWING THE LOGIN DIALOG
                    LoginManager.getInstance ().registerCallback (callbackManager, getLoginCallback (statusCallback));
                    LoginManager.getInstance ().logInWithReadPermissions (activity, Collections.singletonList (READ_PERMISSION));
                }
                else
                {
                    if (statusCallback != null) statusCallback.onStatusChanged ();
                }
            }
        };

        if (AccessToken.getCurrentAccessToken () != null)
        {
            // The tracker stops itself on the first token change, so the check runs once per
            // refresh and no tracker outlives the request.
            final AccessTokenTracker accessTokenTracker = new AccessTokenTracker()
            {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
                {
                    stopTracking ();
                    requstReadPermissionRunable.run ();
                }
            };

            accessTokenTracker.startTracking ();
            AccessToken.refreshCurrentAccessTokenAsync (new AccessToken.AccessTokenRefreshCallback ()
            {
                // Left empty because a successful refresh replaces the current token, which fires
                // the tracker above, and the tracker runs the check.
                @Override
                public void OnTokenRefreshed (AccessToken accessToken)
                {
                }

                @Override
                public void OnTokenRefreshFailed (FacebookException exception)
                {
                    // A failed refresh leaves the token as it was, so the tracker never fires.
                    // The permissions are checked on the token at hand.
                    accessTokenTracker.stopTracking ();
                    requstReadPermissionRunable.run ();
                }
            });
        }
        else
        {
            // No token to refresh, so the check runs immediately and leads to a read login.
            requstReadPermissionRunable.run ();
        }
    }

    /**
     * Each of the three outcomes unregisters the callback and then notifies statusCallback. The
     * receiver rechecks permissions to tell them apart, so a success here can still mean a
     * permission was declined.
     */
    private FacebookCallback<LoginResult> getLoginCallback (final StatusCallback statusCallback)
    {
        return new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess (LoginResult loginResult)
            {
                // UNREGISTER THE CALLBACK ONCE WE ARE DONE WITH FB LOGIN
                LoginManager.getInstance ().registerCallback (callbackManager, null);

                // A successful login does not guarantee the requested permission was granted,
                // which is why the receivers recheck isReadPermissionGranted or
                // isWritePermissionGranted.
                if (statusCallback != null) statusCallback.onStatusChanged ();

            }

            @Override
            public void onCancel ()
            {
                // UNREGISTER THE CALLBACK ONCE WE ARE DONE WITH FB LOGIN
                LoginManager.getInstance ().registerCallback (callbackManager, null);

                if (statusCallback != null) statusCallback.onStatusChanged ();
            }

            @Override
            public void onError (FacebookException error)
            {
                // UNREGISTER THE CALLBACK ONCE WE ARE DONE WITH FB LOGIN
                LoginManager.getInstance ().registerCallback (callbackManager, null);

                if (statusCallback != null) statusCallback.onStatusChanged ();
            }
        };
    }
}
