/*
 * Shows the web login page in a WebView and turns a redirect to a specially formed login URL into
 * a result for the calling activity. LoginWebViewClient inspects each navigation: a URL on the
 * login host with a version parameter is intercepted and checked against the supported version and
 * the success flag. On success the credentials parameter is stored in the user profile before
 * dismiss(Succeeded); otherwise a toast is shown and the page stays. Timeouts and connection
 * errors dismiss with Failed, Back walks WebView history before dismissing with Canceled, and
 * outcomes are recorded as Countly events.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.collect.ImmutableMap;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.activities.CameraActivity;
import com.ellerix.makeupgeniusandroid.activities.CustomToast;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.miscutilsandroid.EnumUtils;

import ly.count.android.api.Countly;

public class LOrealLoginActivity extends CameraActivity {

    /**
     * dismiss serializes one of these into the result intent.
     */
    public enum LoginResult {
        Succeeded, Failed, Canceled
    }

    private static final String INTERCEPT_URL_SUCCESS_KEY = "success";
    private static final String INTERCEPT_URL_VERSION_KEY = "version";
    private static final int LOGIN_VERSION_1 = 1;
    private static final String INTERCEPT_URL_CREDENTIALS_KEY = "credentials";

    /**
     * Only URLs with version=1 are accepted.
     */
    private static final int LOGIN_VERSION_CURRENT = LOGIN_VERSION_1;

    private static final String TAG = LOrealLoginActivity.class.getName();

    class LoginWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // True lets the WebView load the URL; the method returns the negation, because
            // returning true from shouldOverrideUrlLoading cancels the load.
            boolean validPageLoad = true;
            Log.d(TAG, "shouldOverrideUrlLoading url: " + url);
            Uri uri = Uri.parse(url);
            // URLs without both the login host and a version parameter load normally.
            if(isLoginUrl(url, uri) &&
                    uri.getQueryParameter(INTERCEPT_URL_VERSION_KEY) != null) {

                boolean result = false;

                // A non-numeric version throws NumberFormatException, which is not caught here.
                int versionNumber = Integer.parseInt(uri.getQueryParameter(INTERCEPT_URL_VERSION_KEY));
                // For example, version=2 is logged and recorded, result stays false, and the user
                // sees the toast.
                if(versionNumber != LOGIN_VERSION_CURRENT) {
                    Log.w(TAG, "Mismatched login version");
                    Countly.sharedInstance().recordEvent("Login-LoginFailed", 
                       ImmutableMap.of("Reason",
                                       "Mismatched version"),
                                       1);
                } else {
                    String successString = uri.getQueryParameter(INTERCEPT_URL_SUCCESS_KEY);
            
                    // A missing success parameter leaves result false without a failure event, but
                    // the toast is still shown.
                    if(successString != null) {
                        // The comparison is exact and case-sensitive, so "TRUE" counts as failure.
                        result = successString.equals("true");

                        if(result) {
                            String lorealParisUSCustomerId = uri.getQueryParameter(INTERCEPT_URL_CREDENTIALS_KEY);

                            // Without credentials the login still counts as succeeded, and the
                            // event reports whatever id the profile already held.
                            if(lorealParisUSCustomerId != null) {
                                Log.i(TAG, "LOreal login succeeded");
                                getUserProfileManager().getUserInfo().setLorealParisUSCustomerId(lorealParisUSCustomerId);
                            }
                        } else {
                            Log.w(TAG, "LOreal login failed");
                            Countly.sharedInstance().recordEvent("Login-LoginFailed", 
                               ImmutableMap.of("Reason",
                                               "Login service returned false"),
                                               1);
                        }
                    }
                }

                if (result) {
                    Countly.sharedInstance().recordEvent("Login-LoginSucceeded", 
                        ImmutableMap.of("CustomerId",
                                        getUserProfileManager().getUserInfo().getLorealParisUSCustomerId()),
                                        1);
                    dismiss(LoginResult.Succeeded);
                } else {
                    CustomToast.show(LOrealLoginActivity.this, R.string.login_unsuccessful_message);
                }
                // Intercepted URLs are never loaded, whatever the outcome.
                validPageLoad = false;
            }

            return !validPageLoad;
        }

        /**
         * Matches by prefix, then compares parsed hosts ignoring case, so text that starts with
         * the login URL but parses to another host is rejected.
         */
        private boolean isLoginUrl(String url, Uri uri) {
            String loginUrl = LOrealParisAndroidConstants.LOREAL_PARIS_LOGIN_URL;
            if (url == null || !url.startsWith(loginUrl)) {
                return false;
            }
            String loginHost = Uri.parse(loginUrl).getHost();
            String host = uri.getHost();
            return loginHost != null && host != null && loginHost.equalsIgnoreCase(host);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "onReceivedError: " + description);
            Countly.sharedInstance().recordEvent("Login-LoginFailed", 
              ImmutableMap.of("Reason",
                              description), 1);
            // Other error codes are only logged and recorded; the activity stays open.
            if (errorCode == ERROR_TIMEOUT || errorCode == ERROR_CONNECT) {
                CustomToast.show(LOrealLoginActivity.this, R.string.login_unsuccessful_message);
                dismiss(LoginResult.Failed);
            }
        }
    }

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loreal_login);
        setupActionBar(R.layout.layout_default_action_bar);

        webView = (WebView) findViewById(R.id.loginWebView);
        webView.setWebViewClient(new LoginWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // LOAD_NO_CACHE makes every visit fetch the login page fresh.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.loadUrl(LOrealParisAndroidConstants.LOREAL_PARIS_LOGIN_URL);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the WebView and cancels only from the
        // first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss(LoginResult.Canceled);
        }
    }

    private void dismiss(LoginResult result) {
        // Stops any pending load so no further redirects reach the client after the result is set.
        webView.stopLoading();

        Intent i = new Intent();
        EnumUtils.serialize(result).to(i);
        // RESULT_OK is used for all three outcomes; the caller tells them apart by the serialized
        // LoginResult.
        setResult(Activity.RESULT_OK, i);
        finishInternalActivity();
    }
}
