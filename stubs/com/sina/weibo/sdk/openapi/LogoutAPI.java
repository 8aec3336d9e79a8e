// Stand-in for the Weibo Android SDK (not served): log-out, which revokes the token at
// LocalWeiboService.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.LocalWeiboService;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * Ignores appKey and revokes the token through LocalWeiboService, unlike the Weibo SDK, which
 * sends a network request.
 */
public class LogoutAPI {
    private final Context context;
    private final Oauth2AccessToken accessToken;

    public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public void logout(RequestListener listener) {
        LocalWeiboService.answer(new LocalWeiboService.Call() {
            @Override
            public String run() {
                return LocalWeiboService.revoke(context, accessToken);
            }
        }, listener);
    }
}
