// Stand-in for the Weibo Android SDK (not served): the users open API, answered by
// LocalWeiboService.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.LocalWeiboService;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {
    private final Context context;
    private final Oauth2AccessToken accessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    /** users/show: the user's JSON (id, idstr, screen_name, name, avatar_large). */
    public void show(final long uid, RequestListener listener) {
        LocalWeiboService.answer(new LocalWeiboService.Call() {
            @Override
            public String run() {
                return LocalWeiboService.showUser(context, accessToken, uid);
            }
        }, listener);
    }
}
