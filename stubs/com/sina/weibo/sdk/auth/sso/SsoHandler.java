// Stand-in for the Weibo Android SDK (not served): SsoHandler, the authorisation through the
// Weibo client. Here a dialog asks the user to authorise the app for the local Weibo user (see
// LocalWeiboService): OK completes with a new token's bundle, Cancel (or dismissing the dialog,
// or a finishing activity) cancels. The listener is called on the main thread.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.net.LocalWeiboService;

public class SsoHandler {
    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        if (activity.isFinishing()) {
            listener.onCancel();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Weibo")
                .setMessage("Authorise " + authInfo.getAppKey() + " (" + authInfo.getScope() + ") to use your Weibo account?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onComplete(LocalWeiboService.authorize(activity, authInfo.getAppKey()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
