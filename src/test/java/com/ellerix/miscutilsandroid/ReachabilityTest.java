/*
 * Tests Reachability against a local HttpServer whose /ping answers 200 with no body. A
 * main-looper handler is registered statically and records the State carried by messages with what
 * 543. Reachability is then built with the probe URL, and the test waits for a Connected report.
 * After the server is stopped it waits for NotConnected, checking isReachable after each report.
 */
package com.ellerix.miscutilsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReachabilityTest {

    @Test
    public void handlersAreToldWhenTheProbeUrlComesAndGoes() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address; the probe URL reads
        // it back through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ping", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // A length of -1 sends the 200 with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();

        final List<Reachability.State> states = new ArrayList<Reachability.State>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 543) states.add((Reachability.State) msg.obj);
            }
        };
        // The handler is registered before the Reachability object exists, so any report that
        // object sends is caught; finally removes the static registration again.
        Reachability.addReachabilityHandler(handler);
        try {
            Reachability reachability = new Reachability(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/ping", 50);

            waitForStates(states, 1);
            assertEquals(Reachability.State.Connected, states.get(0));
            assertTrue(reachability.isReachable());

            server.stop(0);
            // Set to null so finally does not stop the server a second time.
            server = null;

            waitForStates(states, 2);
            assertEquals(Reachability.State.NotConnected, states.get(1));
            assertFalse(reachability.isReachable());
        } finally {
            Reachability.removeReachabilityHandler(handler);
            if (server != null) server.stop(0);
        }
    }

    /**
     * Up to 200 rounds of sleeping 25 ms, then running the main looper's pending messages, cap the
     * wait at about five seconds. The exact-count assert fails on extra reports as well as missing
     * ones.
     */
    private static void waitForStates(List<Reachability.State> states, int count) throws InterruptedException {
        for (int i = 0; i < 200 && states.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, states.size());
    }
}
