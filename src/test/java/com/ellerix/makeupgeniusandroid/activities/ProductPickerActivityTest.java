/*
 * Walks one path through the product picker. The drawer's currently-wearing slot for the lips
 * category starts the picker for a result. The test then narrows the grid with the colour and
 * finish spinners, adds a variant and hands the result back to try-it-on. Filtering runs on its
 * own thread, so each spinner change is followed by polling the grid count. The test ends by
 * checking that the chosen variant is both in the current look and the drawer's current variant.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.Spinner;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.ProductModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The product picker opened from the try-it-on drawer: filters narrow the grid, Add to look puts the variant on. */
@RunWith(RobolectricTestRunner.class)
public class ProductPickerActivityTest {

    @Test
    public void colourAndFinishFiltersNarrowTheListAndAddToLookWearsTheVariant() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        TryItOnActivity tryItOn = app.getTryItOnActivity();

        // Touching a category with nothing of it worn opens the picker for that category
        BottomDrawerFragment drawer = (BottomDrawerFragment)tryItOn.getFragmentManager().findFragmentById(R.id.bottomDrawer);
        drawer.onCurrentlyWearingItemImageClick(app.getDataModelManager().getCategoryById("c-lips"), null);
        // The drawer starts the picker through try-it-on, so the request is read from try-it-on's
        // shadow.
        ShadowActivity.IntentForResult request = shadowOf(tryItOn).getNextStartedActivityForResult();
        assertEquals(ProductPickerActivity.class.getName(), request.intent.getComponent().getClassName());

        ProductPickerActivity picker = Robolectric.buildActivity(ProductPickerActivity.class, request.intent).setup().get();
        GridView grid = (GridView)picker.findViewById(R.id.productPickerGridView);
        // Unfiltered, the grid holds both lip products, satin first.
        assertEquals("[p-lip-satin, p-lip-matte]", productIds(grid).toString());

        // Pink: only the satin lipstick; pink and matte: nothing; orange and matte: the matte one
        Spinner colour = (Spinner)picker.findViewById(R.id.productPickerColorFilterSpinner);
        // Entries are chosen by their text, so the test doesn't depend on their order in the
        // spinner.
        choose(colour, "PINK");
        waitForCount(grid, 1);
        assertEquals("[p-lip-satin]", productIds(grid).toString());
        choose((Spinner)picker.findViewById(R.id.productPickerFinishFilterSpinner), "MATTE");
        // Pink combined with matte leaves no product.
        waitForCount(grid, 0);
        // Only the colour changes here; the matte finish stays set.
        choose(colour, "ORANGE");
        waitForCount(grid, 1);
        assertEquals("[p-lip-matte]", productIds(grid).toString());

        // The product's variant that passes both filters is chosen: coral, not the first one (berry)
        grid.performItemClick(null, 0, 0);
        picker.findViewById(R.id.productPickerAddToLookButton).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the variant id under the picker's extra key.
        assertEquals("v-lip-matte-coral", shadowOf(picker).getResultIntent().getStringExtra(ProductPickerActivity.SELECTED_VARIANT_ID_NAME));

        shadowOf(tryItOn).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The looper is advanced twice, a second each time, so that work posted during the first
        // round also runs before the look is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ProductVariantModel coral = app.getDataModelManager().getProductVariantById("v-lip-matte-coral");
        assertTrue(Lists.newArrayList(app.getLooksManager().getCurrentLook().getProductVariants()).contains(coral));
        // The drawer also points at the added variant.
        assertEquals(coral, drawer.getCurrentVariant());
    }

    /**
     * Selects the entry equal to the text and idles so the selection is handled. An entry missing
     * from the adapter fails the test.
     */
    private static void choose(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (entry.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(entry + " is not a filter choice");
    }

    /** The filter runs on its own thread; waits at most 10 s for the grid to show count products. */
    private static void waitForCount(GridView grid, int count) throws InterruptedException {
        // 200 tries of 50 ms give the 10 s bound. Each round idles the main looper so a result
        // posted from the filter thread reaches the adapter, and the final assert reports the
        // count if it never matched.
        for (int i = 0; i < 200 && grid.getAdapter().getCount() != count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, grid.getAdapter().getCount());
    }

    /**
     * Items are read as ProductModel in grid order, so the list's toString gives the bracketed
     * form that the asserts compare.
     */
    private static List<String> productIds(GridView grid) {
        List<String> ids = Lists.newArrayList();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((ProductModel)grid.getAdapter().getItem(i)).identifier);
        }
        return ids;
    }
}
