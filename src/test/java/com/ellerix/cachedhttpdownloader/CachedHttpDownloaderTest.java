/*
 * Exercises CachedHttpDownloader's caching, ETag revalidation, error reporting, cancellation and
 * image loading against a JDK HttpServer bound to a free loopback port. Each test starts downloads
 * through the static downloader API with the shared collect callback, then polls until the
 * expected number of responses has arrived, idling the Robolectric main looper between sleeps so
 * posted callbacks can run. The server logs every request's path and If-None-Match header, returns
 * 404 for /missing, returns 304 when If-None-Match equals the current ETag, and holds /slow until
 * slowGate opens. setUp sets one download thread, one retry and a 5-second timeout before init, so
 * a running download makes queued ones wait.
 */
package com.ellerix.cachedhttpdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CachedHttpDownloaderTest {

    private HttpServer server;
    /**
     * Set only after the server starts, because the port is chosen by the OS and is unknown until
     * then.
     */
    private String base;
    /** Body the server sends next; its ETag is "tag-" + body. */
    private volatile String body = "one";
    /**
     * When true, the ETag is fixed at "\"png\"" and the body is encoded as ISO-8859-1, so each
     * char of body becomes exactly one byte and binary content survives the trip.
     */
    private volatile boolean pngServer;
    /**
     * Entries are path, a space and the If-None-Match value, in arrival order; a request without
     * that header is logged with "null", because string concatenation turns a null into that text.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Opened either by the cancel test or by tearDown, so a handler blocked on /slow can always
     * return.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Synchronized because callbacks add to it while the polling loops read its size.
     */
    private final List<CachedHttpDownloader.HttpResponse> responses =
            Collections.synchronizedList(new ArrayList<CachedHttpDownloader.HttpResponse>());
    /**
     * Every download in these tests reports to this one callback, so responses holds the answers
     * of a test in delivery order.
     */
    private final CachedHttpDownloader.CompleteCallback collect = new CachedHttpDownloader.CompleteCallback() {
        @Override
        public void onDownloadComplete(CachedHttpDownloader.HttpResponse response) {
            responses.add(response);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Recorded before any waiting or status choice, so /slow, /missing and 304
                // requests are all counted.
                requests.add(path + " " + exchange.getRequestHeaders().getFirst("If-None-Match"));
                if (path.equals("/slow")) {
                    try {
                        // Blocks this handler for at most 10 seconds; an interrupt simply ends the
                        // wait early.
                        slowGate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                // For body "one" this gives "\"tag-one\"" with the quotes included, so a client's
                // If-None-Match must echo the quotes to match.
                String etag = pngServer ? "\"png\"" : "\"tag-" + body + "\"";
                // The 404 is chosen before the ETag check, so /missing never gets a 304; -1 sends
                // no body.
                if (path.equals("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    // Headers are added before sendResponseHeaders because that call writes them
                    // out.
                    byte[] bytes = body.getBytes(pngServer ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().add("ETag", etag);
                    exchange.sendResponseHeaders(200, bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // These static settings are assigned before init is called.
        CachedHttpDownloader.NUM_DOWNLOAD_THREADS = 1;
        CachedHttpDownloader.MAX_RETRIES = 1;
        CachedHttpDownloader.TIME_OUT_MS = 5000;
        CachedHttpDownloader.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Opens the gate first so a handler still waiting on /slow returns before the server
        // stops.
        slowGate.countDown();
        server.stop(0);
    }

    /**
     * Tries up to 500 times with 10 ms sleeps, about 5 seconds, and asserts the exact count, so
     * extra responses fail the test as well as missing ones.
     */
    private void awaitResponses(int count) throws InterruptedException {
        for (int i = 0; i < 500 && responses.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, responses.size());
    }

    private static String text(CachedHttpDownloader.HttpResponse response) {
        return new String(response.data, StandardCharsets.UTF_8);
    }

    @Test
    public void returnCachedThenLatestGivesCachedCopyFirstThenNewerOne() throws Exception {
        // The first Default download caches body "one" under ETag "\"tag-one\"" and yields
        // response 0.
        CachedHttpDownloader.downloadUrl(base + "/a", CachedHttpDownloader.CachingPolicy.Default, collect);
        awaitResponses(1);
        body = "two";
        // ReturnCachedThenLatest gives two answers for one call: the cached "one" with IS_CACHED
        // true, then the newly fetched "two" with IS_CACHED false, making three responses in all.
        CachedHttpDownloader.downloadUrl(base + "/a", CachedHttpDownloader.CachingPolicy.ReturnCachedThenLatest, collect);
        awaitResponses(3);

        assertEquals("one", text(responses.get(1)));
        assertEquals(true, responses.get(1).status.get(CachedHttpDownloader.IS_CACHED_KEY));
        assertEquals("two", text(responses.get(2)));
        assertEquals(false, responses.get(2).status.get(CachedHttpDownloader.IS_CACHED_KEY));
    }

    @Test
    public void unchangedEtagIsAnsweredFromCache() throws Exception {
        CachedHttpDownloader.downloadUrl(base + "/b", CachedHttpDownloader.CachingPolicy.Default, collect);
        awaitResponses(1);
        // The repeated request carries If-None-Match "\"tag-one\"", the server answers 304, and
        // the downloader returns the cached body marked as cached and without an error.
        CachedHttpDownloader.downloadUrl(base + "/b", CachedHttpDownloader.CachingPolicy.Default, collect);
        awaitResponses(2);

        assertEquals("/b \"tag-one\"", requests.get(1));
        assertEquals("one", text(responses.get(1)));
        assertEquals(true, responses.get(1).status.get(CachedHttpDownloader.IS_CACHED_KEY));
        assertNull(responses.get(1).status.get(CachedHttpDownloader.ERROR_KEY));
        assertEquals("\"tag-one\"", CachedHttpDownloader.getCachedEtag(base + "/b"));
    }

    @Test
    public void notFoundReportsErrorWithoutData() throws Exception {
        // A 404 leads to null data, a set ERROR_KEY and IS_CACHED false.
        CachedHttpDownloader.downloadUrl(base + "/missing", CachedHttpDownloader.CachingPolicy.Default, collect);
        awaitResponses(1);

        assertNull(responses.get(0).data);
        assertNotNull(responses.get(0).status.get(CachedHttpDownloader.ERROR_KEY));
        assertEquals(false, responses.get(0).status.get(CachedHttpDownloader.IS_CACHED_KEY));
    }

    @Test
    public void cancelAllDropsQueuedDownloadsOfThatTag() throws Exception {
        Object keep = new Object();
        Object drop = new Object();
        // One download thread: /slow holds it while the tagged ones wait in the queue.
        CachedHttpDownloader.downloadUrl(base + "/slow", CachedHttpDownloader.Priority.Immediate,
                CachedHttpDownloader.CachingPolicy.Default, keep, collect);
        // Queued at Low priority behind /slow, which occupies the only download thread, so
        // cancelAll(drop) runs while it is still waiting.
        CachedHttpDownloader.downloadUrl(base + "/dropped", CachedHttpDownloader.Priority.Low,
                CachedHttpDownloader.CachingPolicy.Default, drop, collect);
        CachedHttpDownloader.cancelAll(drop);
        slowGate.countDown();
        awaitResponses(1);
        // A further sleep and looper idle give a late /dropped callback time to appear before the
        // count of exactly one is asserted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, responses.size());
        // A single logged request shows the cancelled download never reached the server.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("/slow"));
    }

    @Test
    public void putCachedEntryRestoresTheSnapshot() throws Exception {
        String url = base + "/c";
        CachedHttpDownloader.downloadUrl(url, CachedHttpDownloader.CachingPolicy.Default, collect);
        awaitResponses(1);
        // The entry is kept as an opaque Object and only handed back to putCachedEntry.
        Object snapshot = CachedHttpDownloader.getCachedEntry(url);
        body = "two";
        CachedHttpDownloader.downloadUrl(url, CachedHttpDownloader.CachingPolicy.Default, collect);
        awaitResponses(2);
        assertEquals("\"tag-two\"", CachedHttpDownloader.getCachedEtag(url));

        // Restoring the snapshot taken after the first download brings back its ETag, which
        // replaces "\"tag-two\"".
        CachedHttpDownloader.putCachedEntry(url, snapshot);

        assertEquals("\"tag-one\"", CachedHttpDownloader.getCachedEtag(url));
    }

    @Test
    public void imageLoaderServesCachedImageWithoutServer() throws Exception {
        // A 4x3 PNG; decoding it with ISO-8859-1 maps each byte 0..255 to one char, and the
        // server's getBytes with the same charset recreates the exact file.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        body = new String(png.toByteArray(), StandardCharsets.ISO_8859_1);
        pngServer = true;
        CachedHttpDownloader.downloadUrl(base + "/image.png", CachedHttpDownloader.CachingPolicy.Default, collect);
        awaitResponses(1);
        // With the server stopped, the image can only come from the downloader's cache.
        server.stop(0);

        final Bitmap[] loaded = new Bitmap[1];
        CachedHttpDownloader.getImageLoader().get(base + "/image.png", new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                // ImageLoader may answer first with an empty container, so only a non-null bitmap
                // is kept.
                if (container.getBitmap() != null) {
                    loaded[0] = container.getBitmap();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Up to 500 passes, each advancing the looper by 20 ms of its own time and sleeping 10 ms
        // of real time.
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            // ImageLoader batches its answers on a delayed post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }

        assertNotNull(loaded[0]);
        // Width 4 confirms the cached bytes decoded as the 4x3 PNG.
        assertEquals(4, loaded[0].getWidth());
    }
}
