/*
 * Tests GsonModelRepositoryManager against a local CatalogueServer that serves a fresh per-test
 * copy of its default data, so a test can rewrite catalogue files without touching the original.
 * Setup copies the data, starts the server, configures and initialises CachedHttpDownloader, then
 * builds a repository for brand "MUG". Each request is given a handler on the main looper, and the
 * handler copies every reply Message into a shared list. awaitMessage pumps the Robolectric main
 * looper until that list holds the expected count. The refresh tests also check the model the
 * repository keeps between calls, and the downloader's cached ETags, after repeated, failed and
 * undone refreshes.
 */
package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.makeupgeniusandroid.datamodels.AppActionModel;
import com.ellerix.makeupgeniusandroid.datamodels.CountriesModel;
import com.ellerix.makeupgeniusandroid.datamodels.MonolithicModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.datamodels.ShoppingCartModel;
import com.ellerix.makeupgeniusandroid.repositories.RepositoryManager;
import com.ellerix.stubservers.CatalogueServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The catalogue requests against the stand-in catalogue server, on a copy of its data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GsonModelRepositoryManagerTest {

    /**
     * The rule gives each test its own temporary folder and deletes it afterwards, so a catalogue
     * file overwritten by one test is gone before the next test runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Root of the copied catalogue the server serves; tests write into it to change what the next
     * download returns.
     */
    private File data;
    private CatalogueServer server;
    private GsonModelRepositoryManager repository;
    /**
     * Filled by handleMessage and read by awaitMessage; the synchronized wrapper keeps those adds
     * and size checks consistent.
     */
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once it has been dispatched, so a copy is stored;
            // keeping msg itself could leave what and obj reset by the time the test reads them.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws IOException {
        data = folder.newFolder("catalogue");
        final Path from = CatalogueServer.defaultDataDir().toPath();
        // Files.walk lists the start directory first and each directory before its contents, so
        // every target directory exists before files are copied into it; try-with-resources closes
        // the stream's open directory handles.
        try (Stream<Path> files = Files.walk(from)) {
            // Casting the stream's iterator to an Iterable allows a plain for-each loop, in which
            // Files.copy can throw its checked IOException straight out of setUp.
            for (Path path : (Iterable<Path>) files::iterator) {
                // For example <default dir>/ws/MUG/US/monolithic.json becomes
                // <data>/ws/MUG/US/monolithic.json; the start directory itself relativizes to the
                // empty path and resolves to data.
                Path to = data.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to);
                }
            }
        }
        // Every URL the tests use is built from server.getBaseUrl(), not from the port given here.
        server = new CatalogueServer(0, data);
        server.start();
        // A static field, so the value stays set for later tests in the same JVM; it is set before
        // init and before any request is made.
        CachedHttpDownloader.MAX_RETRIES = 1;
        CachedHttpDownloader.init(RuntimeEnvironment.getApplication());
        // The brand names the catalogue subdirectory, as in ws/MUG/US/monolithic.json, which a
        // later test overwrites.
        repository = repositoryFor("MUG");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private GsonModelRepositoryManager repositoryFor(String brand) {
        // Catalogue requests go under ws/ and app actions under appactions/, both on this test's
        // server; a brand with no data there, such as NOBRAND, makes requests fail.
        return new GsonModelRepositoryManager(server.getBaseUrl() + "ws/", server.getBaseUrl() + "appactions/", brand);
    }

    /**
     * Each round of up to 500 runs the main looper's pending messages, then sleeps 10 ms, so
     * waiting is capped at about five seconds. The exact-count assert fails on too many messages
     * as well as too few. count is 1-based, so awaitMessage(2) returns the second reply.
     */
    private Message awaitMessage(int count) throws InterruptedException {
        for (int i = 0; i < 500 && messages.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, messages.size());
        return messages.get(count - 1);
    }

    @Test
    public void countryListLoads() throws Exception {
        repository.getCountryList(handler);
        Message msg = awaitMessage(1);

        assertEquals(RepositoryManager.MESSAGE_GET_COUNTRIES_LIST_SUCCEEDED, msg.what);
        CountriesModel countries = (CountriesModel) msg.obj;
        assertEquals("US", countries.bestGuessCountryCode);
        assertEquals(4, countries.availableCountries.length);
        assertEquals("CN", countries.availableCountries[3].code);
    }

    @Test
    public void countryListOfUnknownBrandFails() throws Exception {
        repositoryFor("NOBRAND").getCountryList(handler);
        Message msg = awaitMessage(1);

        assertEquals(RepositoryManager.MESSAGE_GET_COUNTRIES_LIST_FAILED, msg.what);
        assertNull(msg.obj);
    }

    @Test
    public void startupAppActionLoads() throws Exception {
        repository.getStartupAppAction(handler);
        Message msg = awaitMessage(1);

        assertEquals(RepositoryManager.MESSAGE_GET_STARTUP_APP_ACTION_SUCCEEDED, msg.what);
        AppActionModel action = (AppActionModel) msg.obj;
        assertEquals(AppActionModel.Verb.Message, action.verb);
        // The expected URL is built from getBaseUrl so the check holds whatever address the server
        // runs on.
        assertEquals(server.getBaseUrl() + "about", action.okAction);
        assertEquals(2, action.maxDisplay);
    }

    @Test
    public void monolithicRefreshFillsModel() throws Exception {
        repository.refresh(handler, "US");
        Message msg = awaitMessage(1);

        assertEquals(RepositoryManager.MESSAGE_REFRESH_SUCCEEDED, msg.what);
        // arg1 is 0 after a first refresh; the next test shows it is 1 when the catalogue came
        // back unchanged.
        assertEquals(0, msg.arg1);
        MonolithicModel model = repository.getMonolithicDataModel();
        assertEquals("US", model.country.code);
        assertEquals(ShoppingCartModel.ShoppingCartType.ShoppingCartTypeECommerce, model.country.appData.shoppingCart.cartType);
        ProductVariantModel lookVariant = model.looks[0].productVariants[0];
        assertEquals("SKU-LIP-SATIN-RED", lookVariant.sku);
        // assertSame, not assertEquals: the variant's product points at the very category object
        // held in model.categories, not at an equal copy.
        assertSame(model.categories[0], lookVariant.product.category);
        assertTrue(model.techFiles.regionImbins[0].startsWith(server.getBaseUrl() + "tech/"));
    }

    @Test
    public void unchangedCatalogueOfSameCountryKeepsModel() throws Exception {
        repository.refresh(handler, "US");
        awaitMessage(1);
        MonolithicModel first = repository.getMonolithicDataModel();
        // Nothing on the server changed between the two refreshes of US.
        repository.refresh(handler, "US");
        Message msg = awaitMessage(2);

        assertEquals(RepositoryManager.MESSAGE_REFRESH_SUCCEEDED, msg.what);
        assertEquals(1, msg.arg1);
        assertSame(first, repository.getMonolithicDataModel());

        // undoing the refresh that kept the model keeps it too
        repository.undoRefresh(msg.obj, "US");
        assertSame(first, repository.getMonolithicDataModel());
    }

    @Test
    public void unparsableCatalogueFailsAndRestoresCacheEntry() throws Exception {
        repository.refresh(handler, "US");
        awaitMessage(1);
        MonolithicModel first = repository.getMonolithicDataModel();
        // URL and ETag are read before the file is corrupted, so the cache entry's prior state can
        // be compared afterwards.
        String url = repository.getMonolithicURL("US");
        String etag = CachedHttpDownloader.getCachedEtag(url);
        // The JSON is cut off before its closing braces, so the next download returns a changed
        // body that cannot be parsed.
        Files.write(new File(data, "ws/MUG/US/monolithic.json").toPath(),
                "{\"country\": {\"name\": \"United States\"".getBytes(StandardCharsets.UTF_8));

        repository.refresh(handler, "US");
        Message msg = awaitMessage(2);

        assertEquals(RepositoryManager.MESSAGE_REFRESH_FAILED, msg.what);
        assertSame(first, repository.getMonolithicDataModel());
        // The failed refresh leaves the downloader's cache entry for the URL with the ETag it had
        // before.
        assertEquals(etag, CachedHttpDownloader.getCachedEtag(url));
    }

    @Test
    public void undoRefreshGoesBackToPreviousCountry() throws Exception {
        repository.refresh(handler, "US");
        awaitMessage(1);
        MonolithicModel us = repository.getMonolithicDataModel();
        repository.refresh(handler, "CN");
        Message msg = awaitMessage(2);
        assertEquals("CN", repository.getMonolithicDataModel().country.code);

        // The message obj of the CN refresh is passed with its country.
        repository.undoRefresh(msg.obj, "CN");

        assertSame(us, repository.getMonolithicDataModel());
        // CN had no cache entry before the undone refresh, and undoing leaves it without one.
        assertNull(CachedHttpDownloader.getCachedEtag(repository.getMonolithicURL("CN")));
    }
}
