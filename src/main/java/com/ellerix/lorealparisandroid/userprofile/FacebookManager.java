/*
 * Wraps the Facebook SDK for the app's social features. It handles login with the public_profile
 * read permission and the publish_actions write permission, and mirrors the current profile into
 * the application property tree. It also posts an Open Graph create story for a user look, likes
 * looks and product variants through a Graph POST, and opens share dialogs for images and videos.
 * Each publishing path chains promptIfNecessary, requestAppPublishPermission and
 * requestAppReadPermission, ending in a StatusCallback that re-reads the current access token.
 * Login results reach these callbacks only through the shared callbackManager, and callers learn
 * outcomes through CompleteCallback's onAuthorizationChanged and onComplete.
 */
package com.ellerix.lorealparisandroid.userprofile;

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
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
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
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.LookModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;

public class FacebookManager
    extends AbstractSocialNetworkManager {

    /**
     * Log tag set to the fully qualified class name, e.g.
     * com.ellerix.lorealparisandroid.userprofile.FacebookManager.
     */
    static final String TAG = FacebookManager.class.getName();

    /**
     * One manager serves every login request: onActivityResult feeds it, and LoginManager
     * dispatches to whichever callback was registered on it most recently.
     */
    private final CallbackManager callbackManager;

    /**
     * Used as og:type of the look object in createLook's story.
     */
    final String lookObject = LOrealParisAndroidConstants.FACEBOOK_LOOK_OBJECT;

    /**
     * Action type of the Open Graph story that createLook shares.
     */
    final String createAction = LOrealParisAndroidConstants.FACEBOOK_CREATE_ACTION;

    /**
     * Graph path that likeLook and likeProduct POST to, with the liked object's id in an "object"
     * parameter.
     */
    final String likeAction = "me/og.likes";

    /**
     * Read permission requested before any write permission. isReadPermissionGranted looks for it
     * in the current token.
     */
    static final String READ_PERMISSION = "public_profile";
    /**
     * Required by every publishing path; isWritePermissionGranted looks for it in the current
     * token.
     */
    static final String WRITE_PERMISSION = "publish_actions";

    public FacebookManager(final Context context, String id) {
        super(context, id);
        this.name = "Facebook";

        // The application id is set before sdkInitialize so that initialization uses the id passed
        // in rather than one from elsewhere.
        FacebookSdk.setApplicationId(id);
        FacebookSdk.sdkInitialize(context);

        // Created after SDK initialization and kept for the manager's lifetime, so every login
        // callback is registered against the same instance.
        callbackManager = CallbackManager.Factory.create();

        // Keeps the cached user profile in sync with the current Facebook profile
        new ProfileTracker() {

            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                // A null new profile means the user is no longer logged in, so the cached profile
                // and the user's selected preference are both cleared.
                if (newProfile != null) {
                    PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
                    propertyTree.set("/Application/UserProfile/SocialNetworkManager/UserName", newProfile.getName());
                    propertyTree.set("/Application/UserProfile/SocialNetworkManager/UserId", newProfile.getId());
                    propertyTree.set("/Application/UserProfile/SocialNetworkManager/UserThumbnail",
                            String.format("https://graph.facebook.com/%s/picture", newProfile.getId()));

                    // Called only after all three properties have been written.
                    cacheUserProfile();
                } else {
                    clearUserProfile();
                    clearUserSelectedPreference(context);
                }
            }
        };

        // Outside production, logs the Base64 SHA-1 digest of each signing certificate, the key
        // hash the Facebook app settings ask for. Any failure is swallowed so it never stops
        // construction.
        if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                for (Signature signature : info.signatures) {
                    // A fresh digest per signature, so each logged hash covers exactly one
                    // certificate.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    // Base64.DEFAULT appends a line break, so the logged hash ends with a newline.
                    Log.d(TAG, "KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void createLook(final Activity activity,
                           final UserLook userLook,
                           final CompleteCallback completeCallback) {
        // The caller first gets a chance to authorize through promptIfNecessary. Only a positive
        // answer leads on to the read and publish permission requests, and any refusal reports
        // false to both callback methods.
        promptIfNecessary(activity,
                new CompleteCallback() {
                    @Override
                    public void onComplete(boolean isAuthorized) {
                        if (isAuthorized) {
                            requestAppPublishPermission(activity,
                                    new StatusCallback() {
                                        // Set before sharing, so a later onStatusChanged call
                                        // neither shares twice nor reports a failure after the
                                        // share has started.
                                        boolean processed = false;

                                        @Override
                                        public void onStatusChanged() {
                                            // The token is re-read here instead of trusting the
                                            // login result, because a cancelled or failed login
                                            // still ends in onStatusChanged.
                                            if (isWritePermissionGranted() && !processed) {
                                                processed = true;
                                                GraphRequestBatch batch = new GraphRequestBatch();
                                                final Context context = activity.getApplicationContext();

                                                if (completeCallback != null) {
                                                    completeCallback.onAuthorizationChanged(true);
                                                }

                                                // Describes the look as a new Open Graph object: its
                                                // title comes from the user look, its description
                                                // from a string resource, and its og:url from
                                                // storyUrl.
                                                ShareOpenGraphObject lookOpenGraphObject =
                                                        new ShareOpenGraphObject.Builder()
                                                                .putString("og:type", lookObject)
                                                                .putString("og:title", userLook.getName())
                                                                .putString("og:description", context.getString(R.string.social_network_create_look_description))
                                                                .putString("og:url", storyUrl)
                                                                .build();

                                                // The thumbnail is read from a local file path and
                                                // attached as a user-generated photo of the action.
                                                final Bitmap image = BitmapFactory.decodeFile(userLook.getThumbnail());
                                                final SharePhoto photo =
                                                        new SharePhoto.Builder()
                                                                .setBitmap(image)
                                                                .setUserGenerated(true)
                                                                .build();

                                                // The object key "look" must match the preview
                                                // property name set on the content below.
                                                ShareOpenGraphAction createOpenGraphAction =
                                                        new ShareOpenGraphAction.Builder()
                                                                .setActionType(createAction)
                                                                .putObject("look", lookOpenGraphObject)
                                                                .putPhoto("image", photo)
                                                                .build();

                                                ShareOpenGraphContent content =
                                                        new ShareOpenGraphContent.Builder()
                                                                .setPreviewPropertyName("look")
                                                                .setAction(createOpenGraphAction)
                                                                .build();

                                                // Posts directly with the current token, without a
                                                // dialog. Success, cancel and error are mapped to
                                                // onComplete by getRequestCompleteCallback.
                                                ShareApi.share(content, getRequestCompleteCallback(activity, completeCallback));
                                            } else if (!processed && completeCallback != null) {
                                                completeCallback.onAuthorizationChanged(false);
                                                completeCallback.onComplete(false);
                                            }
                                        }
                                    });
                        } else {
                            if (completeCallback != null) {
                                completeCallback.onAuthorizationChanged(false);
                                completeCallback.onComplete(false);
                            }
                        }
                    }
                });
    }

    /**
     * Errors are logged and passed to handleError. The caller is then told the outcome.
     */
    private GraphRequest.Callback getGraphRequestCompleteCallback(final Context context, final CompleteCallback completeCallback) {
        // onComplete receives true only when the response carries no error.
        return new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                FacebookRequestError error = graphResponse.getError();
                if (error != null) {
                    Log.e(TAG, error.getErrorMessage());
                    // Runs before the caller is notified, so a login-recoverable error has already
                    // logged the user out when onComplete(false) arrives.
                    handleError(context, error);
                }
                if (completeCallback != null) {
                    completeCallback.onComplete(error == null);
                }
            }
        };
    }

    /**
     * Only LOGIN_RECOVERABLE errors end the session. Errors in every other category are only
     * logged by the caller of this method.
     */
    public void handleError(Context context, FacebookRequestError error) {
        if (error.getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE) {
            logout(context);
        }
    }

    /**
     * Maps a share outcome onto the caller's callback: success gives true, while cancel and error
     * both give false without details.
     */
    private FacebookCallback<Sharer.Result> getRequestCompleteCallback(final Context context, final CompleteCallback completeCallback) {
        return new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (completeCallback != null) {
                    completeCallback.onComplete(true);
                }
            }

            @Override
            public void onCancel() {
                if (completeCallback != null) {
                    completeCallback.onComplete(false);
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (completeCallback != null) {
                    completeCallback.onComplete(false);
                }
            }
        };
    }

    /**
     * Starts a read-permission login only when the permission is missing, and registers no
     * callback. Profile changes arrive through the ProfileTracker set up in the constructor.
     */
    @Override
    public void getUserProfile(Activity activity) {
        if (!isReadPermissionGranted()) {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(READ_PERMISSION));
        }
    }

    /**
     * False when there is no current token at all, as well as when the token lacks the permission.
     */
    public boolean isReadPermissionGranted() {
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        return          currentAccessToken != null
                &&      currentAccessToken.getPermissions().contains(READ_PERMISSION);
    }

    /**
     * Same check as the read variant, but for publish_actions. Read permission alone therefore
     * never satisfies it.
     */
    public boolean isWritePermissionGranted() {
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        return          currentAccessToken != null
                &&      currentAccessToken.getPermissions().contains(WRITE_PERMISSION);
    }

    @Override
    public void likeLook(final Activity activity,
                         final LookModel look,
                         final CompleteCallback completeCallback) {
        // A look without a Facebook object id cannot be liked. The caller gets
        // onAuthorizationChanged(false), and no prompt or request is made.
        if (Strings.isNullOrEmpty(look.facebookObjectId)) {
            if (completeCallback != null) {
                completeCallback.onAuthorizationChanged(false);
            }
        } else {
            promptIfNecessary(activity,
                    new CompleteCallback() {
                        @Override
                        public void onComplete(boolean isAuthorized) {
                            if (isAuthorized) {
                                requestAppPublishPermission(activity,
                                        new StatusCallback() {
                                            boolean processed = false;

                                            @Override
                                            public void onStatusChanged() {
                                                // The processed flag keeps a repeated status change
                                                // from sending a second like or reporting failure
                                                // after the request has been sent.
                                                if (isWritePermissionGranted() && !processed) {
                                                    processed = true;
                                                    Context context = activity.getApplicationContext();

                                                    if (completeCallback != null) {
                                                        completeCallback.onAuthorizationChanged(true);
                                                    }

                                                    Bundle parameters = new Bundle();
                                                    parameters.putString("object", look.facebookObjectId);

                                                    // POSTs to me/og.likes with the token current at
                                                    // this moment; after a publish login this is the
                                                    // token that carries publish_actions.
                                                    GraphRequest requestGraph = new GraphRequest(
                                                            AccessToken.getCurrentAccessToken(),
                                                            likeAction,
                                                            parameters,
                                                            HttpMethod.POST);
                                                    // The application context is handed on, so
                                                    // handleError can log out without holding the
                                                    // activity.
                                                    requestGraph.setCallback(getGraphRequestCompleteCallback(context, completeCallback));
                                                    requestGraph.executeAsync();
                                                } else if (!processed && completeCallback != null) {
                                                    completeCallback.onAuthorizationChanged(false);
                                                    completeCallback.onComplete(false);
                                                }
                                            }
                                        });
                            } else if (completeCallback != null) {
                                completeCallback.onAuthorizationChanged(false);
                                completeCallback.onComplete(false);
                            }
                        }
                    });
        }
    }

    @Override
    public void likeProduct(final Activity activity,
                            final ProductVariantModel variant,
                            final CompleteCallback completeCallback) {
        // Same guard as likeLook: a variant with no Facebook object id only gets
        // onAuthorizationChanged(false).
        if (Strings.isNullOrEmpty(variant.facebookObjectId)) {
            if (completeCallback != null) {
                completeCallback.onAuthorizationChanged(false);
            }
        } else {
            promptIfNecessary(activity,
                    new CompleteCallback() {
                        @Override
                        public void onComplete(boolean isAuthorized) {
                            if (isAuthorized) {
                                requestAppPublishPermission(activity,
                                        new StatusCallback() {
                                            boolean processed = false;

                                            @Override
                                            public void onStatusChanged() {
                                                // Mirrors likeLook's status handling, but posts the
                                                // variant's object id instead of the look's.
                                                if (isWritePermissionGranted() && !processed) {
                                                    processed = true;
                                                    Context context = activity.getApplicationContext();

                                                    if (completeCallback != null) {
                                                        completeCallback.onAuthorizationChanged(true);
                                                    }

                                                    Bundle parameters = new Bundle();
                                                    parameters.putString("object", variant.facebookObjectId);

                                                    GraphRequest requestGraph = new GraphRequest(
                                                            AccessToken.getCurrentAccessToken(),
                                                            likeAction,
                                                            parameters,
                                                            HttpMethod.POST);

                                                    requestGraph.setCallback(getGraphRequestCompleteCallback(context, completeCallback));
                                                    requestGraph.executeAsync();
                                                } else if (!processed && completeCallback != null) {
                                                    completeCallback.onAuthorizationChanged(false);
                                                    completeCallback.onComplete(false);
                                                }
                                            }
                                        });
                            } else if (completeCallback != null) {
                                completeCallback.onAuthorizationChanged(false);
                                completeCallback.onComplete(false);
                            }
                        }
                    });
        }
    }

    @Override
    public void logout(Context context) {
        // Clearing the SDK session sets the current profile to null, which the constructor's
        // tracker handles by clearing the cached profile and preference.
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent intent) {
        // Must be called from the hosting activity's onActivityResult; otherwise no login callback
        // registered on callbackManager ever fires.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Secures read permission first, then publish permission. statusCallback runs in every end
     * state (read refused, publish already present, or publish login finished), so callers must
     * re-check isWritePermissionGranted themselves.
     */
    protected void requestAppPublishPermission(final Activity activity, final StatusCallback statusCallback) {
        requestAppReadPermission(activity,
                new StatusCallback() {
                    @Override
                    public void onStatusChanged() {
                        if (isReadPermissionGranted()) {
                            if (!isWritePermissionGranted()) {
                                // Registered immediately before the publish login, so the result
                                // of this request, and not of an earlier one, reaches
                                // statusCallback.
                                LoginManager.getInstance().registerCallback(
                                        callbackManager,
                                        getLoginCallback(statusCallback));

                                LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(WRITE_PERMISSION));
                            } else if (statusCallback != null) {
                                statusCallback.onStatusChanged();
                            }
                        } else if (statusCallback != null) {
                            statusCallback.onStatusChanged();
                        }
                    }
                });
    }

    /**
     * Starts a read login only when needed. Otherwise statusCallback runs synchronously, so
     * requestAppPublishPermission proceeds within the same call.
     */
    protected void requestAppReadPermission(final Activity activity, final StatusCallback statusCallback) {
        if (!isReadPermissionGranted()) {
            LoginManager.getInstance().registerCallback(callbackManager, getLoginCallback(statusCallback));
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(READ_PERMISSION));
        } else if (statusCallback != null) {
            statusCallback.onStatusChanged();
        }
    }

    /**
     * All three outcomes unregister the callback first and then call statusCallback. This means a
     * later login started elsewhere, such as getUserProfile, cannot trigger this one again.
     */
    private FacebookCallback<LoginResult> getLoginCallback(final StatusCallback statusCallback) {

        return new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Clears the registration before the status callback runs, because that callback
                // may register a new one for the publish login.
                LoginManager.getInstance().registerCallback(callbackManager, null);

                if (statusCallback != null) {
                    statusCallback.onStatusChanged();
                }
            }

            @Override
            public void onCancel() {
                LoginManager.getInstance().registerCallback(callbackManager, null);

                if (statusCallback != null) {
                    statusCallback.onStatusChanged();
                }
            }

            @Override
            public void onError(FacebookException error) {
                LoginManager.getInstance().registerCallback(callbackManager, null);

                if (statusCallback != null) {
                    statusCallback.onStatusChanged();
                }
            }
        };
    }

    @Override
    public void restoreUserProfile(Activity activity) {
        // With a read-capable token, the cached profile is loaded and getUserProfile is called.
        // Without one, any cached profile is cleared.
        if (isReadPermissionGranted()) {
            loadUserProfile();
            getUserProfile(activity);
        } else {
            clearUserProfile();
        }
    }

    @Override
    public void uploadImage(final Activity activity,
                            final String title,
                            final String description,
                            final String path,
                            final CompleteCallback completeCallback) {
        // Skips promptIfNecessary and goes straight to the permission chain. On success this
        // method reports authorization and opens the share dialog, and it calls onComplete only on
        // the failure paths.
        requestAppPublishPermission(activity,
                new StatusCallback() {
                    boolean processed = false;

                    @Override
                    public void onStatusChanged() {
                        if (isWritePermissionGranted() && !processed) {
                            processed = true;
                            // Failures while decoding the file, building the content or showing
                            // the dialog are logged and reported as both unauthorized and
                            // incomplete.
                            try {
                                Context context = activity.getApplicationContext();

                                if (completeCallback != null) {
                                    completeCallback.onAuthorizationChanged(true);
                                }

                                Bitmap image = BitmapFactory.decodeFile(path);

                                SharePhoto photo = new SharePhoto.Builder()
                                        .setBitmap(image)
                                        .build();

                                SharePhotoContent content = new SharePhotoContent.Builder()
                                        .addPhoto(photo)
                                        .build();

                                // Opens the SDK share dialog for a single photo, using the bitmap
                                // decoded from path.
                                ShareDialog.show(activity, content);
                            } catch (Exception e) {
                                Log.e(TAG, "Error uploading image", e);
                                if (completeCallback != null) {
                                    completeCallback.onAuthorizationChanged(false);
                                    completeCallback.onComplete(false);
                                }
                            }
                        } else if (!processed && completeCallback != null) {
                            completeCallback.onAuthorizationChanged(false);
                            completeCallback.onComplete(false);
                        }
                    }
                });
    }

    @Override
    public void uploadVideo(final Activity activity,
                            final String title,
                            final String description,
                            final String path,
                            final CompleteCallback completeCallback) {
        // Same permission chain and processed guard as uploadImage, but shares a local video with
        // the given title and description.
        requestAppPublishPermission(activity,
                new StatusCallback() {
                    boolean processed = false;

                    @Override
                    public void onStatusChanged() {
                        if (isWritePermissionGranted() && !processed) {
                            processed = true;
                            try {
                                Context context = activity.getApplicationContext();

                                if (completeCallback != null) {
                                    completeCallback.onAuthorizationChanged(true);
                                }

                                ShareVideo video =
                                        new ShareVideo.Builder()
                                                .setLocalUrl(Uri.fromFile(new File(path)))
                                                .build();

                                ShareVideoContent content =
                                        new ShareVideoContent.Builder()
                                                .setVideo(video)
                                                .setContentDescription(description)
                                                .setContentTitle(title)
                                                .build();

                                ShareDialog.show(activity, content);
                            } catch (Exception e) {
                                // Any exception thrown while building or showing the video share
                                // is logged, and the caller receives false from both callback
                                // methods.
                                Log.e(TAG, "Error uploading video", e);
                                if (completeCallback != null) {
                                    completeCallback.onAuthorizationChanged(false);
                                    completeCallback.onComplete(false);
                                }
                            }
                        } else if (!processed && completeCallback != null) {
                            completeCallback.onAuthorizationChanged(false);
                            completeCallback.onComplete(false);
                        }
                    }
                });
    }
}
