// Stand-in for the Weibo Android SDK (not served): the statuses open API, answered by
// LocalWeiboService (an upload is recorded there).
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.LocalWeiboService;
import com.sina.weibo.sdk.net.RequestListener;

public class StatusesAPI {
    private final Context context;
    private final Oauth2AccessToken accessToken;

    public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    /** statuses/upload: posts text with a picture; the answer is the new status's JSON. */
    public void upload(final String content, final Bitmap bitmap, String lat, String lon, RequestListener listener) {
        LocalWeiboService.answer(new LocalWeiboService.Call() {
            @Override
            public String run() {
                return LocalWeiboService.uploadStatus(context, accessToken, content, bitmap);
            }
        }, listener);
    }
}
