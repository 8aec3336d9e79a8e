/*
 * Exercises WebClient against an in-process JDK HttpServer on loopback. The server records every
 * request (its verb, its body and whether its Authorization header verifies) and answers with
 * whatever answerCode and answerBody hold. Each test sets those answer fields before sending, then
 * checks the client's returned body, success flag, error text or response code, and how many
 * requests the server saw. Signatures are verified with PACKAGE as the HMAC key and "key-id" as
 * the key id, which are the two constructor arguments every test passes to WebClient. A new server
 * is created for each test and stopped with no delay afterwards.
 */
package com.ellerix.lorealwebservicesupportandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebClientTest {

    private static final String PACKAGE = "com.example.app";

    /** One request as the server saw it; the server checks its Authorization header. */
    static class Seen {
        String method;
        String body;
        boolean signed;
    }

    private HttpServer server;
    /**
     * Filled on the server's handler thread and read by the test thread. Adds are synchronized on
     * the list itself.
     */
    private final List<Seen> seen = new ArrayList<>();
    /**
     * These are volatile because the test thread sets them and the server thread reads them when
     * it answers.
     */
    private volatile int answerCode = 200;
    private volatile String answerBody = "{}";
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 binds any free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    Seen s = new Seen();
                    s.method = exchange.getRequestMethod();
                    // The whole request body is read before answering, so the test can later
                    // search a multipart body for its text part.
                    s.body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    // Verification uses the full request URI, including any query, taken from
                    // "/api/" onwards.
                    s.signed = isSigned(s.method, exchange.getRequestURI().toString(), s.body,
                            exchange.getRequestHeaders().getFirst("x-im-date"),
                            exchange.getRequestHeaders().getFirst("Authorization"));
                    // Each request is recorded before its answer is sent, so it is already in the
                    // list when the client's call returns.
                    synchronized (seen) {
                        seen.add(s);
                    }
                    byte[] bytes = answerBody.getBytes(StandardCharsets.UTF_8);
                    // The exact byte count is given as the length, so the client reads a
                    // fixed-length body.
                    exchange.sendResponseHeaders(answerCode, bytes.length);
                    exchange.getResponseBody().write(bytes);
                } catch (Exception e) {
                    // Wrapped because handle declares no checked exceptions.
                    throw new RuntimeException(e);
                } finally {
                    // Closing in finally ends the exchange even when something fails, so the
                    // client isn't left waiting for an answer.
                    exchange.close();
                }
            }
        });
        server.start();
        // The base URL puts "/v2" before "/api/", so a signature made over the whole path would
        // fail the server's check.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/api/items";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** GET carries no x-im-date, so its signature is tried against the last few seconds. */
    private static boolean isSigned(String verb, String uri, String body, String date, String authorization) throws Exception {
        // If the URI has no "/api/", indexOf gives -1 and substring throws. The handler then turns
        // that into a RuntimeException.
        String path = uri.substring(uri.indexOf("/api/"));
        List<String> dates = new ArrayList<>();
        if (date != null) {
            dates.add(date);
        } else {
            ZonedDateTime now = ZonedDateTime.now();
            // Ten candidate dates, from now back to nine seconds ago, each formatted with a
            // numeric offset such as +02:00. They cover the time between signing and checking.
            for (int s = 0; s < 10; s++) {
                dates.add(now.minusSeconds(s).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")));
            }
        }
        for (String d : dates) {
            // A fresh Mac is made for each candidate date. The package name is the key.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(PACKAGE.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String sig = Base64.getEncoder().encodeToString(
                    mac.doFinal((verb + " " + d + " " + path + " " + body).getBytes(StandardCharsets.UTF_8)));
            if (("IM key-id:" + sig).equals(authorization)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void getPostPutAndMultipartAreSigned() throws Exception {
        WebClient client = new WebClient(PACKAGE, "key-id");
        answerBody = "{\"reportId\":\"9\"}";

        // Four requests are sent in order: GET, POST, PUT and a multipart POST with boundary
        // "12345". The multipart one goes out as POST, as the methods array below expects.
        client.sendRequest(new URL(base + "/1"), WebClient.HttpType.GET, "");
        client.sendRequest(new URL(base), WebClient.HttpType.POST, "{\"a\":1}");
        client.sendRequest(new URL(base + "/1"), WebClient.HttpType.PUT, "{\"a\":2}");
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setBoundary("12345");
        builder.addTextBody("upload", "report text", ContentType.TEXT_PLAIN);
        String response = client.sendRequest(new URL(base), WebClient.HttpType.MULTIPARTPOST, builder.build(), "12345");

        assertEquals("{\"reportId\":\"9\"}", response);
        assertTrue(client.isSuccess());
        assertEquals(4, seen.size());
        String[] methods = {"GET", "POST", "PUT", "POST"};
        for (int i = 0; i < 4; i++) {
            assertEquals(methods[i], seen.get(i).method);
            assertTrue("request " + i + " signed", seen.get(i).signed);
        }
        // The PUT body arrives exactly as it was given.
        assertEquals("{\"a\":2}", seen.get(2).body);
        // The multipart body is only checked for containing its text part, since it also carries
        // the boundary and part headers.
        assertTrue(seen.get(3).body.contains("report text"));
    }

    @Test
    public void badRequestAnswerFailsWithItsErrorLinesAndIsNotRetried() throws Exception {
        WebClient client = new WebClient(PACKAGE, "key-id");
        answerCode = 404;
        answerBody = "<html>\nERROR: no such item\nid=7\n</html>";

        client.sendRequest(new URL(base), WebClient.HttpType.POST, "{}");

        assertFalse(client.isSuccess());
        assertEquals(404, client.getHttpResponseCode());
        // The error keeps only the lines between the first and last line of the answer. The
        // "<html>" and "</html>" lines are dropped, and the newline before "ERROR" stays.
        assertEquals("\nERROR: no such item\nid=7", client.getError());
        // Only one request is seen, so the 404 was not retried even though retry was never turned
        // off.
        assertEquals(1, seen.size());
    }

    @Test
    public void otherErrorCodeIsAFailedAttempt() throws Exception {
        WebClient client = new WebClient(PACKAGE, "key-id");
        // With retry off, the 503 below leads to a single attempt.
        client.setRetryOnFailure(false);
        answerCode = 503;

        // A null boundary is passed here. The answer's default "{}" body is not returned for the
        // 503: the response is the empty string.
        String response = client.sendRequest(new URL(base), WebClient.HttpType.MULTIPARTPOST,
                MultipartEntityBuilder.create().addTextBody("upload", "x").build(), null);

        assertFalse(client.isSuccess());
        assertEquals("", response);
        assertEquals(1, seen.size());
    }
}
