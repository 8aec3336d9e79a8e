/*
 * Drives the app's launch sequence as a user would. TryItOnActivity starts SplashActivity for a
 * result. The splash shows the catalogue's start-up dialog, lists countries, downloads the
 * catalogue with a percentage and starts CalibrationActivity, whose result makes the splash start
 * LandingActivity. startToLanding walks that chain and stores the TryItOn activity, the splash
 * request and the splash in fields, so it must run before choose, which routes a landing result
 * back through those same instances. Each asynchronous step is awaited with TestDevice.waitFor,
 * given a time limit and a callable that returns null while the step is not yet done.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.TestDevice;
import com.ellerix.makeupgeniusandroid.datamodels.CountryModel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start-up chain from the launcher against the catalogue stand-in: splash, country, download, calibration, landing. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * Built by startToLanding; choose hands it the splash's result so the whole return path runs
     * on the same activity.
     */
    private TryItOnActivity tryItOn;
    /**
     * The splash request TryItOnActivity made; its intent is the key receiveResult uses to return
     * the splash's result in choose.
     */
    private ShadowActivity.IntentForResult splashRequest;
    /**
     * Built from splashRequest; it receives the calibration result in startToLanding and the
     * landing result in choose.
     */
    private SplashActivity splash;

    @Before
    public void setUp() throws Exception {
        // Runs before each test; each test then replays the whole chain through startToLanding.
        TestDevice.prepare();
    }

    @Test
    public void startUpChoosesCountryDownloadsCalibratesAndLands() throws Exception {
        ShadowActivity.IntentForResult landing = startToLanding();
        assertEquals(LandingActivity.class.getName(), landing.intent.getComponent().getClassName());
        // Item 1 of the country list is FR (see the order asserted in startToLanding), so choosing
        // it sets the app's country code.
        assertEquals("FR", LOrealParisAndroidApplication.getInstance().getCountryCode());
    }

    @Test
    public void landingTryTurnsThePageAndLooksScanBrowseOpenTheirScreensFromTryItOn() throws Exception {
        ShadowActivity.IntentForResult landingRequest = startToLanding();
        // Each call of choose builds its own LandingActivity from the same request, because a
        // choosing button finishes the landing it was pressed on.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, landingRequest.intent).setup().get();
        ViewPager pager = (ViewPager)landing.findViewById(R.id.landingPager);
        landing.findViewById(R.id.landingTryButton).performClick();
        // Try stays on the landing: it only moves the pager to page 1 and the activity keeps
        // running.
        assertEquals(1, pager.getCurrentItem());
        assertFalse(landing.isFinishing());

        assertEquals(LooksActivity.class.getName(), choose(landingRequest, R.id.landingLooksButton).getComponent().getClassName());
        assertEquals(ScanActivity.class.getName(), choose(landingRequest, R.id.landingScanButton).getComponent().getClassName());
        // Browse leads TryItOnActivity to start nothing for a result, so choose returns null.
        assertNull(choose(landingRequest, R.id.landingBrowseButton));
    }

    @Test
    public void landingButtonsShowTheirCatalogueImages() throws Exception {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, startToLanding().intent).setup().get();
        final ImageView looks = (ImageView)landing.findViewById(R.id.landingLooksButton);
        // Volley hands out its images in batches, after a short delay
        Bitmap shown = TestDevice.waitFor(10000, () -> {
            // Each poll moves the main looper on by 100 ms so delayed image deliveries can run;
            // the lambda yields null until the button has a drawable.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The button's drawable is a LayerDrawable whose first layer holds the loaded bitmap.
            return looks.getDrawable() == null ? null : ((BitmapDrawable)((LayerDrawable)looks.getDrawable()).getDrawable(0)).getBitmap();
        });
        String url = LOrealParisAndroidApplication.getInstance().getDataModelManager().getCountryAppData().landingLooksImage;
        // The image is fetched again straight from the catalogue URL and compared pixel by pixel
        // with sameAs; the URL serves as the failure message.
        assertTrue(url, shown.sameAs(BitmapFactory.decodeStream(new URL(url).openStream())));
    }

    /** Presses a landing button, hands the result back through the splash to TryItOnActivity, and returns what that starts. */
    private Intent choose(ShadowActivity.IntentForResult landingRequest, int button) {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, landingRequest.intent).setup().get();
        landing.findViewById(button).performClick();
        // A choosing button finishes the landing, which makes its result code and intent readable.
        assertTrue(landing.isFinishing());
        // The landing result is returned to the splash under the intent the splash used to start
        // it; the splash then finishes too.
        shadowOf(splash).receiveResult(landingRequest.intent, shadowOf(landing).getResultCode(), shadowOf(landing).getResultIntent());
        assertTrue(splash.isFinishing());
        // The splash's result goes back to TryItOnActivity under its original request.
        shadowOf(tryItOn).receiveResult(splashRequest.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        // Half a second of looper time lets TryItOnActivity act on the result before its next
        // started activity is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ShadowActivity.IntentForResult started = shadowOf(tryItOn).getNextStartedActivityForResult();
        // Null when TryItOnActivity started nothing for a result, as with Browse.
        return started != null ? started.intent : null;
    }

    /** Runs the chain from TryItOnActivity up to the start of LandingActivity, checking each step on the way. */
    private ShadowActivity.IntentForResult startToLanding() throws Exception {
        // setup drives create, start and resume; idling the looper then lets the activity run its
        // posted start of the splash.
        tryItOn = Robolectric.buildActivity(TryItOnActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        splashRequest = shadowOf(tryItOn).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), splashRequest.intent.getComponent().getClassName());
        splash = Robolectric.buildActivity(SplashActivity.class, splashRequest.intent).setup().get();

        // The stand-in's start-up action is a cancellable message
        final AlertDialog action = TestDevice.waitFor(20000, new Callable<AlertDialog>() {
            public AlertDialog call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Yields null until the latest dialog is on screen, which keeps waitFor polling.
                return dialog != null && dialog.isShowing() ? dialog : null;
            }
        });
        assertEquals("Welcome to the local catalogue", shadowOf(action).getMessage().toString());
        // Cancelling the message lets the splash move on to its country picker.
        action.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The picker lists the stand-in's countries by name; choose one as a user would
        assertEquals(View.VISIBLE, splash.findViewById(R.id.selectCountryContainer).getVisibility());
        splash.findViewById(R.id.currentCountryButton).performClick();
        final ListView list = (ListView)splash.findViewById(R.id.countryList);
        TestDevice.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                // Null rather than false while fewer than four countries are loaded, so polling
                // goes on until all are in.
                return list.getAdapter().getCount() == 4 ? true : null;
            }
        });
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((CountryModel)list.getAdapter().getItem(i)).code);
        }
        assertEquals("[CN, FR, DE, US]", names.toString());
        // Position 1 is FR in the order asserted just above.
        shadowOf(list).performItemClick(1);
        splash.findViewById(R.id.acceptCountryButton).performClick();

        // The catalogue downloads with its percentage, then calibration starts
        final TextView percentage = (TextView)splash.findViewById(R.id.downloadPercentageTextView);
        // Records the percentage text at each poll; values between polls can be missed, so only
        // the final "100 %" is asserted.
        final List<String> seen = new ArrayList<>();
        ShadowActivity.IntentForResult calibration = TestDevice.waitFor(20000, new Callable<ShadowActivity.IntentForResult>() {
            public ShadowActivity.IntentForResult call() {
                if (percentage.getVisibility() == View.VISIBLE) {
                    seen.add(percentage.getText().toString());
                }
                // The poll ends once the splash starts its next activity for a result, which must
                // be calibration.
                return shadowOf(splash).getNextStartedActivityForResult();
            }
        });
        assertTrue(seen.toString(), seen.contains("100 %"));
        assertEquals(CalibrationActivity.class.getName(), calibration.intent.getComponent().getClassName());

        // Calibrate on a camera frame; the screen closes itself, and Android hands its result back to the splash
        final CalibrationActivity calibrate = Robolectric.buildActivity(CalibrationActivity.class, calibration.intent).setup().get();
        calibrate.findViewById(R.id.calibrateButton).performClick();
        final Camera camera = LOrealParisAndroidApplication.getInstance().getCameraManager().getCurrentCamera();
        // The preview size of the camera the app has open sizes the frames fed below.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        TestDevice.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                // One frame at 12 bits per pixel, the layout of Android's default NV21 preview
                // format: a 640 x 480 preview gives 640 * 480 * 3 / 2 = 460,800 bytes. One frame
                // and one second of looper time per poll, until calibration finishes itself.
                shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return calibrate.isFinishing() ? true : null;
            }
        });
        // Robolectric does not deliver a finished activity's result by itself, so it is passed to
        // the splash under the calibration request.
        shadowOf(splash).receiveResult(calibration.intent, shadowOf(calibrate).getResultCode(), shadowOf(calibrate).getResultIntent());
        ShadowLooper.idleMainLooper();
        // What the splash starts after calibration is the landing request returned to callers.
        return shadowOf(splash).getNextStartedActivityForResult();
    }
}
