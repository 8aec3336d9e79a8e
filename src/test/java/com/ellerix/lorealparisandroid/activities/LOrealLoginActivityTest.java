/*
 * Tests the login activity's WebView flow: the login page it loads on start, the callback URL its
 * WebViewClient intercepts, the customer id stored in the user profile on success, the toasts
 * shown for a refused callback or one with another version, and the LoginResult returned on a
 * connection error or on back. setUp calls TestDevice.prepare before building the activity, then
 * takes the client from the WebView's shadow so tests can call its methods directly. Callbacks are
 * the login URL with version, success and credentials query parameters.
 */
package com.ellerix.lorealparisandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.activities.LOrealLoginActivity.LoginResult;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.TestDevice;
import com.ellerix.miscutilsandroid.EnumUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The older version's web login: its page, and the callback URL that its WebViewClient intercepts. */
@RunWith(RobolectricTestRunner.class)
public class LOrealLoginActivityTest {

    private static final String LOGIN_URL = LOrealParisAndroidConstants.LOREAL_PARIS_LOGIN_URL;

    private LOrealLoginActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        // setup takes the activity through create, start and resume, so the WebView has already
        // loaded the login page.
        activity = Robolectric.buildActivity(LOrealLoginActivity.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.loginWebView);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Every outcome, including Failed and Canceled, comes back as RESULT_OK; the LoginResult value
     * read from the result intent is what tells them apart.
     */
    private LoginResult result() {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return EnumUtils.deserialize(LoginResult.class).from(shadowOf(activity).getResultIntent());
    }

    @Test
    public void loadsTheLoginPageAndASuccessfulCallbackStoresTheCustomerAndFinishes() {
        assertEquals(LOGIN_URL, shadowOf(webView).getLastLoadedUrl());

        // version=1, success=true and credentials=C-1042 make C-1042 the stored customer id.
        client.shouldOverrideUrlLoading(webView, LOGIN_URL + "?version=1&success=true&credentials=C-1042");

        assertEquals("C-1042", LOrealParisAndroidApplication.getInstance().getUserProfileManager().getUserInfo().getLorealParisUSCustomerId());
        assertEquals(LoginResult.Succeeded, result());
    }

    @Test
    public void ordinaryPagesLoadInTheWebViewAndOnlyTheCallbackIsIntercepted() {
        // Returning false lets the WebView load an ordinary page itself; only the callback returns
        // true.
        assertFalse(client.shouldOverrideUrlLoading(webView, LOGIN_URL + "?step=2"));
        assertTrue(client.shouldOverrideUrlLoading(webView, LOGIN_URL + "?version=1&success=true&credentials=C-1042"));
    }

    @Test
    public void aRefusedOrOtherVersionCallbackToastsAndStays() {
        client.shouldOverrideUrlLoading(webView, LOGIN_URL + "?version=1&success=false&credentials=C-1042");
        assertEquals(activity.getString(R.string.login_unsuccessful_message), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // success=true does not help when version is 2: this callback also shows a toast, which is
        // why two toasts are counted.
        client.shouldOverrideUrlLoading(webView, LOGIN_URL + "?version=2&success=true&credentials=C-1042");

        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // Neither callback stored a customer id, so the profile value is still null.
        assertNull(LOrealParisAndroidApplication.getInstance().getUserProfileManager().getUserInfo().getLorealParisUSCustomerId());
    }

    @Test
    public void aConnectionErrorFinishesWithFailedAndBackCancels() {
        // ERROR_CONNECT for the login URL finishes the activity with Failed.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", LOGIN_URL);
        assertEquals(LoginResult.Failed, result());

        LOrealLoginActivity second = Robolectric.buildActivity(LOrealLoginActivity.class).setup().get();
        // Reassigned because result() reads the activity field.
        activity = second;
        second.onBackPressed();
        assertEquals(LoginResult.Canceled, result());
    }
}
