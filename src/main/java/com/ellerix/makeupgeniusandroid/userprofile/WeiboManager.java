/*
 * Connects the app's user profile and sharing features to Weibo. It keeps an OAuth2 access token
 * in a SharedPreferences file and gets a new one through single sign-on when the in-memory token
 * is not valid, then calls the Weibo users, statuses and logout APIs. Profile loading and uploads
 * both pass through requestWeiboAuth first, which answers true at once when the current token is
 * valid. The createLook, likeLook and likeProduct methods all lead into uploadImage, which turns a
 * local file or a downloaded URL into a Bitmap and posts it with text as a status. The shared
 * accessToken field is replaced after sign-on and after logout, and results reach callers
 * asynchronously through CompleteCallback.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.LogoutAPI;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.Status;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.utils.LogUtil;

public class  WeiboManager extends AbstractSocialNetworkManager
{
    private static final String TAG = "WeiboManager";
    /**
     * Name of the SharedPreferences file that holds the token; clearAccessToken wipes every key in
     * this file, not only the three below.
     */
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    /**
     * Stores the value returned by getExpiresTime, and readAccessToken feeds it back through
     * setExpiresTime, so the two sides stay symmetric.
     */
    private static final String KEY_EXPIRES_IN = "expires_in";

    // Weibo access token.
    private Oauth2AccessToken accessToken;

    public WeiboManager(Context context, String appId)
    {
        super(context, appId);
        // Restores any token saved by an earlier sign-on, so accessToken is never null once
        // construction finishes; later methods call isSessionValid on it without a null check.
        this.accessToken = readAccessToken(context);
        this.name = "Weibo";
    }

    @Override
    public void logout(final Context context)
    {
        // The remote logout runs only for a valid session, and its result arrives asynchronously.
        if (this.accessToken.isSessionValid())
        {
            LogoutAPI logoutAPI = new LogoutAPI(context, this.appId, this.accessToken);
            logoutAPI.logout(new RequestListener()
            {
                @Override
                public void onComplete(String response)
                {
                    // Clearing and then re-reading replaces the field with a token built from an
                    // emptied file, so later isSessionValid checks see the signed-out state.
                    // resetUserPreferences runs only on success, while the exception branch below
                    // clears the token without it.
                    clearAccessToken(context);
                    accessToken = readAccessToken(context);
                    resetUserPreferences(context);
                }

                @Override
                public void onWeiboException(WeiboException e)
                {
                    LogUtil.e(TAG, e.getMessage());
                    e.printStackTrace();

                    clearAccessToken(context);
                    accessToken = readAccessToken(context);
                }
            });
        }

        // These two calls run synchronously on every logout, before and regardless of the
        // asynchronous API result.
        clearUserProfile();
        clearUserSelectedPreference(context);
    }

    public void clearAccessToken(Context context)
    {
        if (context != null)
        {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.commit();
        }
    }

    @Override
    public void restoreUserProfile(Activity activity)
    {
        // With a valid stored token, loadUserProfile runs before the network refresh;
        // getUserProfile then overwrites the profile fields if the users API answers.
        if (this.accessToken.isSessionValid())
        {
            loadUserProfile();
            this.getUserProfile(activity);
        }
        else
        {
            clearUserProfile();
        }
    }
    
    @Override
    public void getUserProfile(final Activity activity)
    {
        // Perform Weibo authorization.
        this.requestWeiboAuth(activity, new CompleteCallback()
        {
            @Override
            public void onComplete(boolean authorized)
            {
                if (authorized == true)
                {
                    UsersAPI usersAPI = new UsersAPI(activity, appId, accessToken);
                    // Expects the uid to be decimal digits; parseLong throws NumberFormatException
                    // otherwise, for example on an empty uid.
                    long uid = Long.parseLong(accessToken.getUid());
        
                    usersAPI.show(uid, new RequestListener()
                    {
                        @Override
                        public void onComplete(String response)
                        {
                            // An empty response leaves the current profile untouched: it is
                            // neither cached nor cleared.
                            if (!TextUtils.isEmpty(response))
                            {
                                LogUtil.i(TAG, response);
                                User user = User.parse(response);
                                if (user != null)
                                {
                                    final PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
                                    // The three values are written under fixed PropertyTree paths
                                    // before cacheUserProfile runs, so the cache step sees the
                                    // freshly fetched id, name and avatar.
                                    propertyTree.set("/Application/UserProfile/SocialNetworkManager/UserId", user.idstr);
                                    propertyTree.set("/Application/UserProfile/SocialNetworkManager/UserName", user.screen_name);
                                    propertyTree.set("/Application/UserProfile/SocialNetworkManager/UserThumbnail", user.avatar_large);
        
                                    cacheUserProfile();
                                }
                                else
                                {
                                    clearUserProfile();
                                }
                            }
                        }
        
                        @Override
                        public void onWeiboException(WeiboException e)
                        {
                            LogUtil.e(TAG, e.getMessage());
                            clearUserProfile();
                            e.printStackTrace();
                        }
                    });
                }
                else
                {
                    clearUserProfile();
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity currentActivity, int requestCode, int resultCode,
            Intent data)
    {
    }

    @Override
    public void uploadImage(final Activity activity, final String title, final String description, final String path, final CompleteCallback completeCallback)
    {
        // Title and description are joined with one space, for example "Red Lips" and "Try it
        // #makeupgenius now" give "Red Lips Try it #makeupgenius now".
        final String content = String.format("%s %s", title, description);

        // Runs in two stages: the base-class prompt first, then Weibo authorization. A false
        // result at either stage reports onAuthorizationChanged(false) followed by
        // onComplete(false).
        super.promptIfNecessary(activity, new CompleteCallback()
        {
            @Override
            public void onComplete(boolean succeeded)
            {
                if (succeeded == true)
                {
                    requestWeiboAuth(activity, new CompleteCallback()
                    {
                        @Override
                        public void onComplete(boolean authorized)
                        {
                            if (authorized == true)
                            {
                                // Any path beginning with "http", which includes https, is treated
                                // as a remote URL. Anything else is decoded as a local file path.
                                if (path.startsWith("http"))
                                {
                                    downloadAndUploadImageToWeibo(activity.getApplicationContext(), path, content, completeCallback);
                                }
                                else
                                {
                                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                                    uploadImageToWeibo(activity.getApplicationContext(), bitmap, content, completeCallback);
                                }

                                // onAuthorizationChanged(true) fires as soon as the upload has
                                // been started, before its asynchronous onComplete arrives from
                                // uploadImageToWeibo.
                                if (completeCallback != null)
                                {
                                    completeCallback.onAuthorizationChanged(true);
                                }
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

    @Override
    public void uploadVideo(Activity activity, String title, String description, String path,
            CompleteCallback completeCallback)
    {
    }

    @Override
    public void createLook(Activity activity, UserLook look,
            CompleteCallback completeCallback)
    {
        // The share-title resource is used as a format string with APP_URL as its argument. The
        // result becomes the description, so the posted text is the look name, a space, then this
        // title.
        String title = activity.getString(R.string.social_network_share_title);
        title = String.format(title, LOrealParisAndroidConstants.APP_URL);

        // The look thumbnail may be a URL or a local path, and uploadImage chooses between
        // download and file decoding from its prefix.
        this.uploadImage(activity, look.getName(), title, look.getThumbnail(),
                completeCallback);
    }

    @Override
    public void likeLook(Activity activity, LookModel look,
            CompleteCallback completeCallback)
    {
        String title = activity.getString(R.string.social_network_share_title);
        title = String.format(title, LOrealParisAndroidConstants.APP_URL);

        this.uploadImage(activity, look.name, title, look.thumbnail, completeCallback);
    }

    @Override
    public void likeProduct(Activity activity, ProductVariantModel variant,
            CompleteCallback completeCallback)
    {
        String title = activity.getString(R.string.social_network_share_title);
        title = String.format(title, LOrealParisAndroidConstants.APP_URL);

        this.uploadImage(activity, variant.name, title, variant.thumbnail, completeCallback);
    }

    /**
     * Always returns a new token object, even when nothing is stored. Missing keys fall back to ""
     * for uid and token and 0 for the expiry, and isSessionValid on the result decides whether
     * sign-on is needed.
     */
    public Oauth2AccessToken readAccessToken(Context context)
    {
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
        return token;
    }

    /**
     * Writes the same three keys that readAccessToken reads. commit writes synchronously on the
     * calling thread.
     */
    public void writeAccessToken(Context context, Oauth2AccessToken token)
    {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_UID, token.getUid());
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
        editor.commit();
    }

    public void requestWeiboAuth(final Activity activity, final CompleteCallback completeCallback)
    {
        // When the in-memory token is valid, the callback gets true synchronously and no UI is
        // shown. Otherwise the result arrives later through the SSO listener.
        if (this.accessToken.isSessionValid() == false)
        {
            // Instantiate Weibo authorization info.
            AuthInfo authInfo = new AuthInfo(activity, this.appId, LOrealParisAndroidConstants.WEIBO_REDIRECT_URL,
                    LOrealParisAndroidConstants.WEIBO_SCOPE);

            // Instantiate Weibo authorization handler.
            SsoHandler ssoHandler = new SsoHandler(activity, authInfo);

            // Trigger Weibo authorization.
            ssoHandler.authorize(new WeiboAuthListener()
            {
                @Override
                public void onComplete(Bundle values)
                {
                    // Parse access token.
                    accessToken = Oauth2AccessToken.parseAccessToken(values);

                    // Cache access token.
                    if (accessToken.isSessionValid())
                    {
                        // The token is persisted only when valid, so readAccessToken in a later
                        // constructor restores it.
                        writeAccessToken(activity, accessToken);

                        if (completeCallback != null)
                        {
                            completeCallback.onComplete(true);
                        }
                    }
                    else
                    {
                        // On failure the bundle carries the server's error under "code", which is
                        // only logged here.
                        String errorCode = values.getString("code");
                        Log.e(TAG, "Obtained error code: " + errorCode);
                        
                        if (completeCallback != null)
                        {
                            completeCallback.onComplete(false);
                        }
                    }
                }

                @Override
                public void onWeiboException(WeiboException e)
                {
                    LogUtil.e(TAG, e.getMessage());
                    e.printStackTrace();

                    if (completeCallback != null)
                    {
                        completeCallback.onComplete(false);
                    }
                }

                // A user cancel is reported the same way as an error: onComplete(false).
                @Override
                public void onCancel()
                {
                    if (completeCallback != null)
                    {
                        completeCallback.onComplete(false);
                    }
                }
            });
        }
        else
        {
            if (completeCallback != null)
            {
                completeCallback.onComplete(true);
            }
        }
    }

    private void downloadAndUploadImageToWeibo(final Context context, String url, final String content, final CompleteCallback completeCallback)
    {
        // ReturnCachedThenLatest can call the callback more than once, first with cached data and
        // then with the latest response. The listener below therefore keeps state across calls.
        CachedHttpDownloader.downloadUrl(url,
                CachedHttpDownloader.CachingPolicy.ReturnCachedThenLatest,
                new CachedHttpDownloader.CompleteCallback()
                {
            // Per-download flag that ensures at most one upload from this download, even though
            // the callback may fire again.
            private boolean uploadStarted = false;

            @Override
            public void onDownloadComplete(CachedHttpDownloader.HttpResponse httpResponse)
            {
                if (uploadStarted)
                {
                    return;
                }

                // A response counts as successful when its status map has no ERROR_KEY entry; only
                // then are the bytes decoded into a Bitmap.
                if (httpResponse.status.get(CachedHttpDownloader.ERROR_KEY) == null)
                {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(httpResponse.data, 0, httpResponse.data.length);
                    
                    // Only the first successful response starts an upload. Later calls for fresh
                    // data after cached data are ignored.
                    uploadStarted = true;
                    uploadImageToWeibo(context, bitmap, content, completeCallback);
                }
                else
                {
                    // A failed response does not set uploadStarted, so this path reports false on
                    // each failed callback it receives.
                    if (completeCallback != null)
                    {
                        completeCallback.onComplete(false);
                    }
                }
            }
        });
    }
    
    private void uploadImageToWeibo(final Context context, Bitmap bitmap, String content, final CompleteCallback completeCallback)
    {
        // Uses whatever accessToken holds at call time, which requestWeiboAuth has just checked or
        // replaced.
        StatusesAPI statusesAPI = new StatusesAPI(context, this.appId, this.accessToken);
        
        // Rewrites the first matching hashtag form into Weibo's #tag# style, and replace changes
        // every occurrence of it. For example, "Red Lips #MakeUpGenius now" becomes "Red Lips
        // #makeupgenius# now". A match needs the trailing space, so a tag at the very end of the
        // text is left as is. When the mixed-case form is present, the lower-case branch is not
        // tried.
        content = content.contains("#MakeUpGenius ") ?
                content.replace("#MakeUpGenius ", "#makeupgenius# ") :
                    content.contains("#makeupgenius ") ?
                            content.replace("#makeupgenius ", "#makeupgenius# ") :
                                content;

        // Posts the text and bitmap as a status, passing null for the two location arguments. The
        // listener reports the result asynchronously.
        statusesAPI.upload(content, bitmap, null, null, new RequestListener()
        {
            @Override
            public void onWeiboException(WeiboException e)
            {
                LogUtil.e(TAG, e.getMessage());
                e.printStackTrace();

                if (completeCallback != null)
                {
                    completeCallback.onComplete(false);
                }
            }

            @Override
            public void onComplete(String response)
            {
                if (!TextUtils.isEmpty(response))
                {
                    // A response starting with a created_at field is parsed as a posted Status
                    // only to log its id.
                    if (response.startsWith("{\"created_at\""))
                    {
                        Status status = Status.parse(response);

                        Log.i(TAG, "Posted on WeiBo id: " + status.id);
                    }
                }

                // Any completed request reports true, whatever the response body contains. Only
                // onWeiboException reports false.
                if (completeCallback != null)
                {
                    completeCallback.onComplete(true);
                }
            }
        });
    }
}
