/*
 * Tests the splash screen when a single web-service request fails. failRequests replaces the
 * JVM-wide default ProxySelector with one that routes matching URLs through an HTTP proxy on a
 * loopback port that was just closed. Those connections fail while every other URL takes the saved
 * selector's route. The @After method puts that saved selector back. Each test builds the splash
 * screen from try-it-on and polls for the no-connection alert. It then restores the saved selector
 * and presses OK, checking that the retry fills the country list or loads the stored country.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.TestDevice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The splash screen when the country list or the catalogue cannot be had. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Captured when the test instance is created, before any test replaces the default. Both the
     * restore and the route for URLs that should not fail use it.
     */
    private final ProxySelector direct = ProxySelector.getDefault();

    @After
    public void restoreNetwork() {
        ProxySelector.setDefault(direct);
    }

    /** Sends the requests whose URL starts with the given path to a closed loopback port, as if the network failed for them alone. */
    private void failRequests(String path) throws IOException {
        // Prefix match on the full URL: "?" selects the country-list request, and "/FR/" selects
        // the French country's requests.
        final String failing = LOrealParisAndroidConstants.WEB_SERVICES_BASE_URL + LOrealParisAndroidConstants.BRAND_CODE + path;
        // Port 0 lets the system choose a free loopback port. Closing the socket at once leaves
        // nothing listening there, so connections through that proxy are refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final int closedPort = socket.getLocalPort();
        socket.close();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.toString().startsWith(failing)) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
                }
                // URLs that should not fail get whatever proxies the saved selector returns.
                return direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException ex) {
            }
        });
    }

    private AlertDialog noConnectionDialog(SplashActivity splash) throws InterruptedException {
        String message = splash.getString(R.string.splash_no_connection);
        // Up to 300 rounds of a looper run and a 50 ms sleep, about 15 s, then null if the
        // no-connection alert never shows.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    // String.valueOf turns a null message into "null", which never matches,
                    // instead of throwing.
                    if (message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                        return (AlertDialog) dialog;
                    }
                    // The catalogue's start-up message: Cancel goes on with the start.
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void failedCountryListShowsTheNetworkErrorAndOkAsksAgain() throws Exception {
        TestDevice.prepare();
        failRequests("?");
        SplashActivity splash = startSplash();
        Button countryButton = (Button) splash.findViewById(R.id.currentCountryButton);

        AlertDialog noConnection = noConnectionDialog(splash);
        assertNotNull(noConnection);
        // While the list is missing, the country button shows the network error text and is
        // disabled.
        assertEquals(splash.getString(R.string.network_error), countryButton.getText().toString());
        assertFalse(countryButton.isEnabled());

        // The network is back: OK asks for the list again and the picker fills.
        ProxySelector.setDefault(direct);
        // OK must come after the saved selector is restored, or the retry would be routed to the
        // closed port again.
        noConnection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = (ListView) splash.findViewById(R.id.countryList);
        // The retry answers asynchronously, so the test polls up to 300 × 50 ms until the adapter
        // holds countries.
        for (int i = 0; i < 300 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Four countries in the list, and the button is enabled again once they arrive.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(countryButton.isEnabled());
    }

    @Test
    public void failedRefreshOfTheStoredCountryRetriesThatCountry() throws Exception {
        TestDevice.prepare();
        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        // With a country already stored, only that country's requests are made to fail.
        app.setCountryCode("FR");
        failRequests("/FR/");
        SplashActivity splash = startSplash();

        AlertDialog noConnection = noConnectionDialog(splash);
        assertNotNull(noConnection);
        ProxySelector.setDefault(direct);
        noConnection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 300 && app.getDataModelManager().getCountry() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The retry loads the stored country, FR, again.
        assertEquals("FR", app.getDataModelManager().getCountry().code);
    }

    /** Starts the program at its launcher and builds the splash screen that it starts. */
    private SplashActivity startSplash() {
        TryItOnActivity tryItOn = Robolectric.buildActivity(TryItOnActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The launcher screen starts the splash screen for a result once its posted work has run;
        // that intent builds the splash screen under test.
        Intent splashIntent = shadowOf(tryItOn).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
    }
}
