/*
 * Sends deep links into the app as a browser would and checks where each one lands.
 * startWithCountry brings the app up through the try-it-on screen, the splash screen and catalogue
 * loading. linkIntent resolves a link through the manifest's filters, and open runs it in a new
 * TryItOnActivity past the calibration screen that activity starts. The tests then read the
 * current look, the view mode or the next started activity. For links that don't match, they read
 * the latest alert dialog's message instead. startWithCountry is static and public so other tests
 * can start the app the same way.
 */
package com.ellerix.makeupgeniusandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ellerix.makeupgeniusandroid.activities.CalibrationActivity;
import com.ellerix.makeupgeniusandroid.activities.LooksActivity;
import com.ellerix.makeupgeniusandroid.activities.ProductDetailActivity;
import com.ellerix.makeupgeniusandroid.activities.SplashActivity;
import com.ellerix.makeupgeniusandroid.activities.TryItOnActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkingHandlerTest {

    private LOrealParisAndroidApplication app;

    @Before
    public void start() throws Exception {
        // Each test starts from a freshly initialised app with US stored, so links carrying US
        // match the stored country.
        app = startWithCountryUS();
    }

    public static LOrealParisAndroidApplication startWithCountryUS() throws Exception {
        return startWithCountry("US");
    }

    /**
     * Starts the program with the country stored, as the country picker leaves it, on the test device, until the catalogue is loaded and the app initialised.
     */
    public static LOrealParisAndroidApplication startWithCountry(String code) throws Exception {
        TestDevice.prepare();
        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        // The country is set before the first activity is built, and that first try-it-on screen
        // is then expected to start the splash screen.
        app.setCountryCode(code);
        TryItOnActivity tryItOn = Robolectric.buildActivity(TryItOnActivity.class).setup().get();
        // Runs the work posted to the main thread, so the splash start is recorded before it is
        // read.
        ShadowLooper.idleMainLooper();
        Intent splashIntent = shadowOf(tryItOn).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
        // Polls at most 300 times with 100 ms sleeps, about 30 seconds. Background loading threads
        // move on between runs of the main looper.
        for (int i = 0; i < 300 && !app.isInitialized(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            // The catalogue's start-up message: Cancel goes on with the start.
            AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
            if (message != null && message.isShowing()) {
                message.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        }
        // The test fails here if initialisation did not finish within the loop.
        assertTrue(app.isInitialized());
        return app;
    }

    /** A browser's link, sent where the manifest's filters send it. */
    private Intent linkIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Flags 0 lets resolveActivity pick the best match. The assertion checks that the manifest
        // sends browsable links to the try-it-on screen.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(TryItOnActivity.class.getName(), target.activityInfo.name);
        // Setting the resolved class explicitly lets Robolectric build that activity with the same
        // link data.
        return intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    /** Opens a link in a new try-it-on screen and resumes it once more after the calibration step. */
    private ActivityController<TryItOnActivity> open(String link) {
        ActivityController<TryItOnActivity> controller = Robolectric.buildActivity(TryItOnActivity.class, linkIntent(link)).setup();
        Intent calibration = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), calibration.getComponent().getClassName());
        // A link's result is only checked after this second resume.
        controller.pause().resume();
        return controller;
    }

    @Test
    public void eachLinkFormReachesItsResult() {
        // Look links carry the id in parentheses. "look-smoky-night" is expected to give the look
        // named "Smoky night" and switch to Looks mode.
        open("tryiton://US/apply/look/(look-smoky-night)");
        assertEquals("Smoky night", app.getLooksManager().getCurrentLook().getName());
        assertEquals(TryItOnActivity.ViewMode.Looks, app.getTryItOnActivity().getViewMode());

        // Variant links list codes separated by ';'. The look built from them is expected to hold
        // the two ids in the asserted order.
        open("tryiton://US/apply/variant/(3600500000011;3600500000516)");
        assertEquals(Arrays.asList("v-lip-satin-red", "v-eye-bronze"), app.getLooksManager().getCurrentLook().elleRixId());
        assertEquals(TryItOnActivity.ViewMode.Products, app.getTryItOnActivity().getViewMode());

        // A show/look link starts the looks list instead of applying anything.
        Activity looks = open("tryiton://US/show/look").get();
        assertEquals(LooksActivity.class.getName(), shadowOf(looks).getNextStartedActivity().getComponent().getClassName());

        Activity detail = open("tryiton://US/show/variant/(SKU-EYE-GOLD)").get();
        Intent detailIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        // The detail screen receives the matched ids as the "Variants" string-array extra.
        assertArrayEquals(new String[]{"v-eye-gold"}, detailIntent.getStringArrayExtra("Variants"));
    }

    @Test
    public void otherCountryOrUnknownIdSaysItDoesNotExist() {
        // The FR link, with US stored, is built directly rather than through open(), so no
        // calibration start is checked, only the message.
        Robolectric.buildActivity(TryItOnActivity.class, linkIntent("tryiton://FR/apply/look/(look-smoky-night)")).setup();
        assertMessage(R.string.deep_linking_look_doesnot_exist);

        // A link with an unknown id still passes the calibration step before its message shows.
        open("tryiton://US/show/variant/(SKU-NONE)");
        assertMessage(R.string.deep_linking_product_doesnot_exist);
    }

    private void assertMessage(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(id), shadowOf(dialog).getMessage().toString());
        // Dismissed so it no longer shows once the check is done.
        dialog.dismiss();
    }
}
