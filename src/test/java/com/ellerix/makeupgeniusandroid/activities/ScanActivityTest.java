/*
 * Tests the barcode scan screen reached from try-it-on. The @Before method starts the program for
 * the US and opens try-it-on. It presses the scan button, builds the scan screen from the intent
 * started for result, then checks and dismisses the scanner's start-up refusal. scanFrame draws a
 * real barcode into a bitmap and hands it to the scanner's asynchronous recognition. The tests
 * then wait for the screen's answer: either a replace prompt whose OK returns a result that
 * try-it-on applies, or a not-found toast that leaves the screen open.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.TestDevice;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The scan screen over the Raldabex stand-in, whose licence check always refuses: the screen shows its start-up failure,
 * and each test then hands the scanner a camera frame itself, behind that check, as the camera would have.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /** recogniseImageAsync's mode for barcodes only. */
    private static final int BARCODES = 1;

    private LOrealParisAndroidApplication app;
    private TryItOnActivity tryItOn;
    /**
     * Kept so that its intent can be handed back to try-it-on together with the scan screen's
     * result. All four fields are reset before each test.
     */
    private ShadowActivity.IntentForResult scanRequest;
    private ScanActivity scan;

    @Before
    public void openScanFromTryItOn() throws Exception {
        app = DeepLinkingHandlerTest.startWithCountryUS();
        tryItOn = Robolectric.buildActivity(TryItOnActivity.class).setup().get();
        tryItOn.onScanButtonClick(null);
        scanRequest = shadowOf(tryItOn).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scanRequest.intent.getComponent().getClassName());
        scan = Robolectric.buildActivity(ScanActivity.class, scanRequest.intent).setup().get();

        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal's message is the localized failure text followed by " Error:" and the
        // scanner's error code.
        assertEquals(app.getString(R.string.primoscan_initialize_fail_message) + " Error:RALDABEX_ERROR_INVALID_CREDENTIALS",
                shadowOf(refused).getMessage().toString());
        // Once closed, the refusal stays the latest dialog until the screen shows another one,
        // which is how the replace test spots the new prompt.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A 320 pixel wide frame holding the barcode, drawn with zxing's writer. */
    private void scanFrame(BarcodeFormat format, String code) throws Exception {
        // The writer is asked for a 300x120 code, placed at (10, 60) in a 320x240 white frame.
        // That leaves 10 white columns at each side and 60 white rows above and below.
        BitMatrix bars = new MultiFormatWriter().encode(code, format, 300, 120);
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    frame.setPixel(10 + x, 60 + y, Color.BLACK);
                }
            }
        }
        // The BARCODES mode limits recognition to barcodes. The answer arrives asynchronously, so
        // every caller polls for it.
        app.getPrimoscan().recogniseImageAsync(frame, BARCODES);
    }

    @Test
    public void aScannedShadeReplacesTheWornOneAfterAskingAndReachesTryItOn() throws Exception {
        // A lipstick is worn first, so a scanned lipstick shade raises the replace prompt naming
        // the "Lipstick" category.
        app.getLooksManager().getCurrentLook().addProductVariant(app.getDataModelManager().getProductVariantById("v-lip-satin-red"));
        final AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();

        // A UPC-A code: zxing reads 12 digits, which the screen pads to the catalogue's 0036005000110
        scanFrame(BarcodeFormat.UPC_A, "036005000110");
        // Polls for up to 5000 ms. The callable returns null until the latest dialog is no longer
        // the dismissed refusal.
        AlertDialog ask = TestDevice.waitFor(5000, new Callable<AlertDialog>() {
            public AlertDialog call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != refused ? latest : null;
            }
        });
        assertEquals(String.format(app.getString(R.string.scan_replace_variant_message), "Lipstick"), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // Replays the scan screen's result code and intent into try-it-on under the original
        // request, as the system would deliver them.
        shadowOf(tryItOn).receiveResult(scanRequest.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // Advances the main looper's clock by 600 ms so that delayed work from the result runs
        // before the worn shade is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The lipstick category of the current look now holds the scanned pink variant instead of
        // the red one.
        assertEquals("v-lip-satin-pink", app.getLooksManager().getCurrentLook().findProductVariantOfCategory(
                app.getDataModelManager().getProductVariantById("v-lip-satin-red").product.category).identifier);
    }

    @Test
    public void anUnknownCodeSaysNotFoundAndKeepsScanning() throws Exception {
        // A well-formed EAN-13 code that matches no product in the catalogue.
        scanFrame(BarcodeFormat.EAN_13, "4006381333931");
        TextView toast = TestDevice.waitFor(5000, new Callable<TextView>() {
            public TextView call() {
                return ShadowToast.getLatestToast() != null ? (TextView) ShadowToast.getLatestToast().getView() : null;
            }
        });
        assertEquals(app.getString(R.string.scan_product_not_found_message), toast.getText().toString());
        // The screen stays open after the toast, ready for another frame.
        assertFalse(scan.isFinishing());
    }
}
