/*
 * Tests DataModelManager.refresh against the catalogue server: the lookups it fills, the tech
 * files it downloads, and what survives a failed refresh. setUp subscribes one recorder to the
 * property tree's Refreshed, RefreshFailed and downloader Progress keys and turns each change into
 * an event string. awaitEvents waits until an event has been seen a given number of times, so each
 * test waits for one refresh's outcome before starting the next. The last test runs its own
 * CatalogueServer over a copied and edited data folder, which stopLocalCatalogue shuts down after
 * the test.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.repositories.RepositoryManager;
import com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository.GsonModelRepositoryManager;
import com.ellerix.stubservers.CatalogueServer;
import com.ellerix.miscutilsandroid.PropertyTree;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The catalogue refresh as the Application joins it: DataModelManager over the repository and the downloader. */
@RunWith(RobolectricTestRunner.class)
public class DataModelManagerTest {

    private LOrealParisAndroidApplication app;
    private DataModelManager dataModelManager;
    /**
     * Event names in arrival order, kept across all refreshes of a test; progress events carry
     * their value.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CatalogueServer localCatalogue;

    @Before
    public void setUp() {
        app = LOrealParisAndroidApplication.getInstance();
        dataModelManager = app.getDataModelManager();
        PropertyTree.Subscriber recorder = new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String key, Object val) {
                // The last segment of the key, plus "=" and the value for keys ending in Progress:
                // "/Application/DataDownloader/Progress" with 6 gives "Progress=6".
                events.add(key.substring(key.lastIndexOf('/') + 1) + (key.endsWith("Progress") ? "=" + val : ""));
            }
        };
        app.getPropertyTree().subscribe("/Application/DataModel/Refreshed", recorder);
        app.getPropertyTree().subscribe("/Application/DataModel/RefreshFailed", recorder);
        app.getPropertyTree().subscribe("/Application/DataDownloader/Progress", recorder);
    }

    @After
    public void stopLocalCatalogue() {
        if (localCatalogue != null) {
            localCatalogue.stop();
        }
    }

    private void awaitEvents(String event, int count) throws InterruptedException {
        // Counts occurrences rather than checking presence, so a second refresh waits for its own
        // Refreshed; at most 1000 rounds of 10 ms.
        for (int i = 0; i < 1000 && Collections.frequency(events, event) < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(events.toString(), count, Collections.frequency(events, event));
    }

    @Test
    public void refreshFillsLookupsThenDownloadsTechFiles() throws Exception {
        dataModelManager.refresh("US");
        awaitEvents("Refreshed", 1);

        assertEquals("US", dataModelManager.getCountry().code);
        ProductVariantModel red = dataModelManager.getProductVariantBySku("SKU-LIP-SATIN-RED");
        // The same instance comes back from each lookup.
        assertSame(red, dataModelManager.getProductVariantById("v-lip-satin-red"));
        assertSame(red, dataModelManager.getProductVariantByScanCode("3000000000021"));
        assertSame(red, dataModelManager.getLookById("look-red-carpet").productVariants[0]);
        // The subcategory of a category is indexed too.
        assertEquals("v-found-ivory", dataModelManager.getProductVariantByScanCode("3000000001028").identifier);
        assertEquals("p-foundation", dataModelManager.getProductsByCategoryId("c-foundation").get(0).identifier);
        assertEquals("p-lip-satin", dataModelManager.getProductsByCategoryId("c-lips").get(0).identifier);

        // Six tech files, counted up before the model is published, then swapped into place.
        assertEquals("Progress=6", events.get(events.indexOf("Refreshed") - 1));
        assertEquals(6, app.getPropertyTree().get("/Application/DataDownloader/Total"));
        File regions = app.getDir("regions", Context.MODE_PRIVATE);
        assertTrue(new File(regions, "lips.imbin").isFile());
        assertTrue(new File(regions, "pngs/lips.png").isFile());
        assertTrue(new File(app.getDir("textures", Context.MODE_PRIVATE), "pngs/satin.png").isFile());
        assertTrue(LOrealModelDataDownloader.techfileDownloadFinished());
    }

    @Test
    public void looksAndLessonsAreEmptyBeforeTheFirstRefresh() {
        // With a null repository the looks and lessons getters still return empty lists.
        DataModelManager manager = new DataModelManager(null);

        assertTrue(manager.getLooks().isEmpty());
        assertTrue(manager.getLessons().isEmpty());
    }

    @Test
    public void catalogueWithoutTechFilesCompletesAtOnce() {
        final List<Boolean> outcomes = new ArrayList<Boolean>();
        // The flag is static, so it is cleared first to make the outcome this call's own.
        LOrealModelDataDownloader.setTechfileDownloadFinished(false);

        // An empty model names no tech files; the callback must fire before downloadTechFiles
        // returns, because outcomes is read straight after without waiting.
        new LOrealModelDataDownloader().downloadTechFiles(new MonolithicModel(), new LOrealModelDataDownloader.ModelDataDownloadCompleteCallback() {
            @Override
            public void onDownloadCompleted(boolean success) {
                outcomes.add(success);
            }
        });

        // Exactly one callback, reporting success.
        assertEquals(Collections.singletonList(true), outcomes);
    }

    @Test
    public void failedRefreshKeepsPreviousCatalogueAndAcceptsTheNext() throws Exception {
        dataModelManager.refresh("US");
        awaitEvents("Refreshed", 1);
        MonolithicModel us = dataModelManager.getMonolithic();

        dataModelManager.refresh("XX");
        // The XX refresh ends in RefreshFailed.
        awaitEvents("RefreshFailed", 1);

        // The failed refresh left the earlier model instance in place.
        assertSame(us, dataModelManager.getMonolithic());
        assertEquals("v-lip-satin-red", dataModelManager.getProductVariantBySku("SKU-LIP-SATIN-RED").identifier);
        dataModelManager.refresh("FR");
        awaitEvents("Refreshed", 2);
        assertEquals("FR", dataModelManager.getCountry().code);
    }

    @Test
    public void techFileMissingFromTheServerRollsBackToThePreviousCatalogueAndTechFiles() throws Exception {
        // A catalogue of this test's own, whose FR catalogue names a texture that the server lacks.
        File data = folder.newFolder("catalogue");
        copy(CatalogueServer.defaultDataDir(), data);
        // Both FR catalogue files get the satin texture path swapped for one the server does not
        // have.
        for (String name : new String[] {"monolithic.json", "monolithic.fr-FR.json"}) {
            File fr = new File(data, "ws/MUG/FR/" + name);
            Files.asCharSink(fr, Charsets.UTF_8).write(Files.asCharSource(fr, Charsets.UTF_8).read().replace("/tech/textures/satin.png", "/tech/textures/missing.png"));
        }
        localCatalogue = new CatalogueServer(0, data);
        localCatalogue.start();
        // The repository points at the local server's ws/ and appactions/ paths.
        RepositoryManager repository = new GsonModelRepositoryManager(localCatalogue.getBaseUrl() + "ws/", localCatalogue.getBaseUrl() + "appactions/", "MUG");
        DataModelManager manager = new DataModelManager(repository);

        // The app's listeners read the app's own catalogue on each Refreshed, so that one is loaded first.
        dataModelManager.refresh("US");
        awaitEvents("Refreshed", 1);
        manager.refresh("US");
        // The second Refreshed is awaited because the event count is shared with the app's own
        // refresh above.
        awaitEvents("Refreshed", 2);
        MonolithicModel us = manager.getMonolithic();

        manager.refresh("FR");
        // The FR refresh fails on the missing texture.
        awaitEvents("RefreshFailed", 1);

        assertSame(us, manager.getMonolithic());
        // The repository is rolled back to the US model as well as the manager.
        assertSame(us, repository.getMonolithicDataModel());
        assertEquals("US", manager.getCountry().code);
        File textures = app.getDir("textures", Context.MODE_PRIVATE);
        // The US texture and region files stay in place, and the missing texture is never written.
        assertTrue(new File(textures, "pngs/satin.png").isFile());
        assertFalse(new File(textures, "pngs/missing.png").exists());
        assertTrue(new File(app.getDir("regions", Context.MODE_PRIVATE), "lips.imbin").isFile());
    }

    private static void copy(File from, File to) throws Exception {
        // Copies the tree recursively, creating each subfolder before filling it.
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdir();
                copy(file, target);
            } else {
                Files.copy(file, target);
            }
        }
    }
}
