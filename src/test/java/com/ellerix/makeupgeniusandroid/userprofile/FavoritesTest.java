/*
 * Robolectric tests of liking a pro look from try-it-on and a product from its detail screen,
 * driven by clicks on a running app started through DeepLinkingHandlerTest. answerPromptYes and a
 * dialog cancel answer the share prompt. The tests then check FavoritesManager, its
 * "FavoritesManager" shared preferences keyed by country code plus "FavoriteLooks", and the toast
 * shown. Facebook paths run with no network: the log-in page's load error is raised by hand, while
 * a stored token's refresh and the Graph post fail on their own. Tests that set a static Facebook
 * access token clear it in finally. On CN the like goes to Weibo, and LocalWeiboService records
 * the uploaded status.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.TestDevice;
import com.ellerix.makeupgeniusandroid.activities.CustomToast;
import com.ellerix.makeupgeniusandroid.activities.ProductDetailActivity;
import com.ellerix.makeupgeniusandroid.activities.TryItOnActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.sina.weibo.sdk.net.LocalWeiboService;

import org.json.JSONArray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Liking a pro look (try-it-on in looks mode) and a product (detail screen): the favourite is stored
 * under the country, after the social network's like, whatever its outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /** Try-it-on in looks mode wearing the pro look; its Save/Like button pressed. */
    private static TryItOnActivity likeLook(LOrealParisAndroidApplication app, String lookId) {
        // The try-it-on activity is the one the app already holds after start-up; its
        // started-activity queue is cleared so a later getNextStartedActivity only sees what the
        // like itself starts.
        TryItOnActivity tryItOn = app.getTryItOnActivity();
        shadowOf(tryItOn).clearNextStartedActivities();
        // The look is taken by id from the current country's data model and applied before the
        // view switches to looks mode.
        app.getLooksManager().applyLook(app.getDataModelManager().getLookById(lookId));
        tryItOn.setViewMode(TryItOnActivity.ViewMode.Looks);
        // Runs what the look change and mode switch posted to the main looper before the button is
        // clicked.
        ShadowLooper.idleMainLooper();
        tryItOn.findViewById(R.id.bottomDrawerMainSaveButton).performClick();
        return tryItOn;
    }

    /** Wears the shade and opens its product detail from try-on's info button. */
    private static ProductDetailActivity openDetailOfWornShade(LOrealParisAndroidApplication app, String variantId) {
        TryItOnActivity tryItOn = app.getTryItOnActivity();
        // Adding the variant to the current look is what wearing the shade means here; the info
        // button then starts the detail screen for result.
        app.getLooksManager().getCurrentLook().addProductVariant(app.getDataModelManager().getProductVariantById(variantId));
        tryItOn.onInfoButtonClick(null);
        // The detail activity is built from the exact intent try-on started, and setup() takes it
        // through create, start and resume.
        return Robolectric.buildActivity(ProductDetailActivity.class,
                shadowOf(tryItOn).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The share prompt of AbstractSocialNetworkManager, answered with its "yes" button. */
    public static void answerPromptYes(String network) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The title tells which network the prompt is for, so the same helper serves Facebook and
        // Weibo.
        assertEquals("Share on " + network, shadowOf(prompt).getTitle().toString());
        // The click goes to BUTTON_NEGATIVE, the slot where the prompt puts its yes choice.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted, such as starting a log-in or showing the next dialog.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lookWithoutFacebookObjectIdIsFavouredAtOnceUnderTheCountry() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        TryItOnActivity tryItOn = likeLook(app, "look-red-carpet");

        // No prompt, no log-in: straight to the favourites, stored under US
        assertNull(shadowOf(tryItOn).getNextStartedActivity());
        assertTrue(app.getFavoritesManager().isFavoriteLook("look-red-carpet"));
        assertEquals(app.getString(R.string.favorited_look_message), toastText());
        // The key is the country code plus "FavoriteLooks", here USFavoriteLooks; the CN test
        // reads CNFavoriteLooks.
        assertTrue(app.getSharedPreferences("FavoritesManager", Context.MODE_PRIVATE)
                .getStringSet("USFavoriteLooks", null).contains("look-red-carpet"));
    }

    @Test
    public void productWithFacebookObjectIdIsFavouredAfterTheFailedFacebookLogIn() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        ProductDetailActivity detail = openDetailOfWornShade(app, "v-eye-gold");

        detail.findViewById(R.id.likeButton).performClick();
        answerPromptYes("Facebook");
        // The favourite is not stored yet: it waits for the Facebook log-in's outcome.
        assertFalse(app.getFavoritesManager().isFavoriteVariant("v-eye-gold"));

        // Facebook's log-in screen; with no network its web page fails to load
        ShadowActivity.IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, login.intent);
        FacebookActivity facebook = controller.get();
        // The calling activity is set between get() and setup(), so it is already in place while
        // FacebookActivity is created.
        shadowOf(facebook).setCallingActivity(detail.getComponentName());
        controller.setup();
        ShadowLooper.idleMainLooper();
        // The log-in page is a WebView inside the latest dialog's window; findWebView searches
        // that view tree.
        WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(page);
        // Raises a host lookup failure on the page's last loaded URL through its WebViewClient.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", shadowOf(page).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertTrue(facebook.isFinishing());
        // Hands the finished activity's result code and intent to the detail screen as the result
        // of the log-in request, which is what ends the like.
        shadowOf(detail).receiveResult(login.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        ShadowLooper.idleMainLooper();

        // The failed log-in still ends in a stored favourite and the product toast.
        assertTrue(app.getFavoritesManager().isFavoriteVariant("v-eye-gold"));
        assertEquals(app.getString(R.string.favorited_product_message), toastText());
    }

    @Test
    public void aLikeWithAStoredTokenGoesOnToThePublishLogInWhenTheTokenCannotBeRefreshed() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        // A token from an earlier log-in with read permission alone; offline, its refresh fails
        AccessToken.setCurrentAccessToken(new AccessToken("token", LOrealParisAndroidConstants.FACEBOOK_APP_ID, "42",
                Arrays.asList(FacebookManager.READ_PERMISSION), null, null, null, null));
        try {
            final ProductDetailActivity detail = openDetailOfWornShade(app, "v-eye-gold");
            // Cleared so the log-in awaited below must have been started by this like.
            shadowOf(detail).clearNextStartedActivities();
            detail.findViewById(R.id.likeButton).performClick();
            answerPromptYes("Facebook");

            // TestDevice.waitFor is given 15000 and a callable returning the next activity started
            // for result; the refresh attempt of the stored token runs before that log-in is
            // started.
            ShadowActivity.IntentForResult login = TestDevice.waitFor(15000, new Callable<ShadowActivity.IntentForResult>() {
                public ShadowActivity.IntentForResult call() {
                    return shadowOf(detail).getNextStartedActivityForResult();
                }
            });
            assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        } finally {
            // The current token is static, so it is cleared even on failure and does not leak into
            // later tests.
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void aLikeThatFacebookDoesNotTakeIsReportedAsNotDone() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        // With both read and write permission no log-in is needed, and the like goes straight to
        // its post.
        AccessToken.setCurrentAccessToken(new AccessToken("token", LOrealParisAndroidConstants.FACEBOOK_APP_ID, "42",
                Arrays.asList(FacebookManager.READ_PERMISSION, FacebookManager.WRITE_PERMISSION), null, null, null, null));
        try {
            ProductDetailActivity detail = openDetailOfWornShade(app, "v-eye-gold");
            final List<Boolean> outcomes = new ArrayList<Boolean>();
            // likeProduct is called directly, not through the button, so the CompleteCallback's
            // outcome can be captured.
            app.getSocialNetworkManager().likeProduct(detail, app.getDataModelManager().getProductVariantById("v-eye-gold"),
                    new AbstractSocialNetworkManager.CompleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            outcomes.add(success);
                        }
                    });
            answerPromptYes("Facebook");

            // Offline, the like's post to the Graph API fails
            TestDevice.waitFor(15000, new Callable<Boolean>() {
                public Boolean call() {
                    return !outcomes.isEmpty();
                }
            });
            // The list's string form checks that the callback ran exactly once and reported false.
            assertEquals("[false]", outcomes.toString());
        } finally {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void productIsFavouredWhenTheSharePromptIsCancelled() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        ProductDetailActivity detail = openDetailOfWornShade(app, "v-eye-gold");

        detail.findViewById(R.id.likeButton).performClick();
        // the back key cancels the prompt
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();

        // Cancelling the prompt still stores the favourite.
        assertTrue(app.getFavoritesManager().isFavoriteVariant("v-eye-gold"));
    }

    @Test
    public void onCNTheLikeIsPostedOnWeiboAndTheLookFavoured() throws Exception {
        final LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountry("CN");
        // Country CN routes the like's prompt to Weibo instead of Facebook.
        likeLook(app, "look-smoky-night");
        answerPromptYes("Weibo");

        // The Weibo stand-in's authorisation, then the look's picture is uploaded as a status
        AlertDialog authorise = ShadowAlertDialog.getLatestAlertDialog();
        // The authorisation dialog's positive button accepts it.
        authorise.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The favourite is checked before the upload is awaited, so it is already stored once
        // authorisation is accepted.
        assertTrue(app.getFavoritesManager().isFavoriteLook("look-smoky-night"));
        assertTrue(app.getSharedPreferences("FavoritesManager", Context.MODE_PRIVATE)
                .getStringSet("CNFavoriteLooks", null).contains("look-smoky-night"));
        // Polls until LocalWeiboService holds exactly one status.
        TestDevice.waitFor(3000, new Callable<Boolean>() {
            public Boolean call() {
                return LocalWeiboService.getStatuses(app).length() == 1;
            }
        });
        JSONArray statuses = LocalWeiboService.getStatuses(app);
        assertTrue(statuses.getJSONObject(0).getString("text").startsWith(app.getDataModelManager().getLookById("look-smoky-night").name));
    }

    /** The text of the app's last toast (CustomToast shows a TextView). */
    private static String toastText() {
        // CustomToast.toast holds the last toast shown, and its view is cast to TextView.
        return ((TextView) CustomToast.toast.getView()).getText().toString();
    }

    /**
     * Depth-first search of a view tree; it returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
