// Stand-in for the Weibo Android SDK (not served): the listener an open API request answers
// (on the main thread in this stand-in).
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
