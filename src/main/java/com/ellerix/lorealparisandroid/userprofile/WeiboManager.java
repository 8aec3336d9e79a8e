/*
 * Connects the app's sharing and profile features to Weibo. An OAuth2 token is kept in a
 * SharedPreferences file, and the user is asked to authorize only when that token is not a valid
 * session. Share actions build a caption and pass through uploadImage. uploadImage runs the base
 * class prompt, then authorization, then either downloads a remote thumbnail or decodes a local
 * file, and posts the bitmap with StatusesAPI. The accessToken field is the shared state: the
 * constructor loads it, authorization replaces it, logout rereads it, and every API call reads it.
 * All results arrive asynchronously through CompleteCallback.
 */
package com.ellerix.lorealparisandroid.userprofile;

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
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.LookModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.LogUtil;
import com.sina.weibo.sdklib.openapi.LogoutAPI;
import com.sina.weibo.sdklib.openapi.StatusesAPI;
import com.sina.weibo.sdklib.openapi.UsersAPI;
import com.sina.weibo.sdklib.openapi.models.Status;
import com.sina.weibo.sdklib.openapi.models.User;

public class WeiboManager extends AbstractSocialNetworkManager
{
    private static final String TAG = "WeiboManager";
    /**
     * Name of the preferences file used by readAccessToken, writeAccessToken and clearAccessToken;
     * the three KEY_ constants below are the entries inside it.
     */
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    /**
     * Holds whatever getExpiresTime returns, and readAccessToken feeds it back through
     * setExpiresTime, so the same quantity round-trips unchanged.
     */
    private static final String KEY_EXPIRES_IN = "expires_in";

    /**
     * Starts from readAccessToken, so before any login it holds empty strings and an expiry of 0;
     * requestWeiboAuth and logout decide what to do by calling isSessionValid on it.
     */
    private Oauth2AccessToken accessToken;

    public WeiboManager(Context context, String appId)
    {
        super(context, appId);
        // Loading at construction lets a login saved in an earlier run be reused, so
        // requestWeiboAuth can skip the authorization screen.
        this.accessToken = readAccessToken(context);
        this.name = "Weibo";
    }

    /**
     * Clears every entry in the Weibo preferences file, not only the three token keys. It leaves
     * the in-memory accessToken untouched, which is why logout rereads it right after. A null
     * context makes this a no-op.
     */
    public void clearAccessToken(Context context)
    {
        if(context != null)
        {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            // commit writes synchronously, so a readAccessToken called immediately afterwards
            // already sees the empty file.
            editor.commit();
        }
    }

    @Override
    public void createLook(Activity activity, UserLook userLook, CompleteCallback completeCallback)
    {
        // createLook, likeLook and likeProduct build the same caption: the share title resource
        // formatted with the app URL. The title argument is passed as empty because only the
        // description becomes the post text.
        String content = String.format(activity.getString(R.string.social_network_share_title), LOrealParisAndroidConstants.APP_URL);
        uploadImage(activity, "", content, userLook.getThumbnail(), completeCallback);
    }

    /**
     * With ReturnCachedThenLatest the callback can fire twice, first with cached data and then
     * with fresh data. uploadStarted is per download, so each call gets its own flag. A failed
     * response reports false without setting the flag.
     */
    private void downloadAndUploadImageToWeibo(final Context context, final String thumbnailUrl, final String content, final CompleteCallback completeCallback)
    {
        CachedHttpDownloader.downloadUrl(thumbnailUrl, CachedHttpDownloader.CachingPolicy.ReturnCachedThenLatest, new CachedHttpDownloader.CompleteCallback() {
            private boolean uploadStarted = false;

            @Override
            public void onDownloadComplete(CachedHttpDownloader.HttpResponse response)
            {
                // Cached data and then fresh data may both arrive; only the first starts an upload.
                if(uploadStarted)
                {
                    return;
                }
                // A response counts as successful when its status map has no entry under
                // ERROR_KEY.
                if((response.status.get(CachedHttpDownloader.ERROR_KEY)) == null)
                {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length);
                    uploadStarted = true;
                    uploadImageToWeibo(context, bitmap, content, completeCallback);
                }
                else
                {
                    if(completeCallback != null)
                    {
                        completeCallback.onComplete(false);
                    }
                }
            }
        });
    }



    @Override
    public void getUserProfile(Activity activity)
    {
        // The profile request runs only after requestWeiboAuth reports a valid token, which may
        // first show the authorization screen.
        requestWeiboAuth(activity, new CompleteCallback()
        {
            @Override
            public void onComplete(boolean succeeded)
            {
                if(succeeded)
                {
                    UsersAPI usersAPI = new UsersAPI(accessToken);
                    // The token stores the uid as a string, while users/show takes it as a long,
                    // so it is parsed here.
                    usersAPI.show(Long.parseLong(accessToken.getUid()), new RequestListener()
                    {
                        @Override
                        public void onComplete(String response)
                        {
                            // An empty reply leaves the current profile as it is; only an
                            // unparseable user, an exception or failed authorization clears it.
                            if (!TextUtils.isEmpty(response))
                            {
                                LogUtil.i(TAG, response);
                                User user = User.parse(response);
                                if (user != null)
                                {
                                    // The id, screen name and large avatar URL are written under
                                    // fixed PropertyTree paths, and cacheUserProfile runs only
                                    // after all three are set.
                                    PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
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
    public void likeLook(Activity activity, LookModel look, CompleteCallback completeCallback)
    {
        String content = String.format(activity.getString(R.string.social_network_share_title), LOrealParisAndroidConstants.APP_URL);
        uploadImage(activity, "", content, look.thumbnail, completeCallback);
    }

    @Override
    public void likeProduct(Activity activity, ProductVariantModel variant, CompleteCallback completeCallback)
    {
        String content = String.format(activity.getString(R.string.social_network_share_title), LOrealParisAndroidConstants.APP_URL);
        uploadImage(activity, "", content, variant.thumbnail, completeCallback);
    }

    @Override
    public void logout(final Context context)
    {
        // The server logout is sent only for a valid session and finishes later. The local profile
        // and selected preference are cleared at once in every case.
        if (this.accessToken.isSessionValid())
        {
            LogoutAPI logoutAPI = new LogoutAPI(this.accessToken);
            logoutAPI.logout(new RequestListener()
            {
                @Override
                public void onComplete(String response)
                {
                    clearAccessToken(context);
                    // After the clear, rereading yields an empty token, so the next share or
                    // profile request goes through authorization again. The error path below does
                    // the same, but only success also calls resetUserPreferences.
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
        clearUserProfile();
        clearUserSelectedPreference(context);
    }

    @Override
    public void onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
    {
        // Nothing to do when returning from Weibo activities;
    }

    /**
     * Builds a token from the preferences file; absent entries become empty strings and an expiry
     * of 0 rather than null.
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
     * Reports true immediately when the current token is valid. Otherwise it starts the SDK
     * authorization flow and reports true only when the returned bundle parses into a valid
     * session, which is then saved. An exception or a cancel reports false. A null
     * completeCallback is allowed on every path.
     */
    public void requestWeiboAuth(final Context context, final CompleteCallback completeCallback)
    {
        if (!this.accessToken.isSessionValid())
        {
            WeiboAuth weiboAuth = new WeiboAuth(context, appId, LOrealParisAndroidConstants.WEIBO_REDIRECT_URL, LOrealParisAndroidConstants.WEIBO_SCOPE);
            weiboAuth.anthorize(new WeiboAuthListener()
            {
                @Override
                public void onComplete(Bundle values)
                {
                    // The field is replaced even when the parsed token is invalid, so after a
                    // failed attempt the in-memory token is the invalid one while the preferences
                    // file keeps its old values.
                    accessToken = Oauth2AccessToken.parseAccessToken(values);
                    if (accessToken.isSessionValid())
                    {
                        writeAccessToken(context, accessToken);
                        if (completeCallback != null)
                        {
                            completeCallback.onComplete(true);
                        }
                    }
                    else
                    {
                        // On an invalid result, the bundle's "code" value is logged to help
                        // diagnose why no usable token came back.
                        String code = values.getString("code");
                        Log.e(TAG, "Obtained error code: " + code);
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
            if(completeCallback != null)
            {
                completeCallback.onComplete(true);
            }
        }
    }

    @Override
    public void restoreUserProfile(Activity activity)
    {
        // With a valid token, the cached profile is loaded first, then refreshed from the network.
        // Without one, the profile is cleared and no request is made.
        if (this.accessToken.isSessionValid())
        {
            this.loadUserProfile();
            this.getUserProfile(activity);
        }
        else
        {
            this.clearUserProfile();
        }
    }

    @Override
    public void uploadImage(final Activity activity, final String title, final String description, final String path, final CompleteCallback completeCallback)
    {
        // Steps run in this order: base class prompt, then authorization, then the upload. A
        // declined prompt or failed authorization sends onAuthorizationChanged(false) followed by
        // onComplete(false).
        super.promptIfNecessary(activity, new CompleteCallback() {
            @Override
            public void onComplete(boolean shouldProceed)
            {
                if(shouldProceed)
                {
                    requestWeiboAuth(activity, new CompleteCallback()
                    {
                        @Override
                        public void onComplete(boolean succeeded)
                        {
                            if (succeeded)
                            {
                                // Any path starting with "http", including "https", is downloaded;
                                // everything else is decoded as a local file path.
                                if (path.startsWith("http"))
                                {
                                    downloadAndUploadImageToWeibo(activity.getApplicationContext(), path, description, completeCallback);
                                }
                                else
                                {
                                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                                    uploadImageToWeibo(activity.getApplicationContext(), bitmap, description, completeCallback);
                                }

                                // Sent right after the upload is started, so the caller gets
                                // onAuthorizationChanged(true) before the upload's own onComplete.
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
                    if(completeCallback != null)
                    {
                        completeCallback.onAuthorizationChanged(false);
                        completeCallback.onComplete(false);
                    }
                }
            }
        });
    }

    private void uploadImageToWeibo(Context context, Bitmap bitmap, String content, final CompleteCallback completeCallback)
    {
        // Uses whatever token the field holds at call time, normally the one requestWeiboAuth just
        // confirmed.
        StatusesAPI statusesAPI = new StatusesAPI(this.accessToken);

        // Make sure the hashtag is closed with a second # sign
        if(!(content.startsWith("#makeupgenius#")))
        {
            // replaceAll closes every unclosed occurrence: "Look #makeupgenius" becomes "Look
            // #makeupgenius#".
            content = content.replaceAll("#makeupgenius(?!#)", "#makeupgenius#");
        }

        // Any reply that is not an exception counts as success, even an empty one. Only replies
        // that start as created_at JSON are parsed, and then only to log the new status id.
        statusesAPI.upload(content, bitmap, null, null, new RequestListener() {
            @Override
            public void onComplete(String response)
            {
                if (!TextUtils.isEmpty(response))
                {
                    if (response.startsWith("{\"created_at\""))
                    {
                        Status status = Status.parse(response);
                        Log.i(TAG, "Posted on WeiBo id: " + status.id);
                    }
                }

                if (completeCallback != null)
                {
                    completeCallback.onComplete(true);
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
        });
    }

    @Override
    public void uploadVideo(Activity activity, String title, String description, String path, CompleteCallback completeCallback)
    {
    }

    /**
     * Writes the uid, token string and expiry under the keys readAccessToken reads. commit is
     * synchronous, so a later constructor call or readAccessToken in this process sees the values.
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
}
