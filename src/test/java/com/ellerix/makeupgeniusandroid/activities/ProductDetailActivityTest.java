/*
 * Tests the product detail screen by pressing try-it-on's info button and building the detail
 * activity from the intent that button starts. What the current look holds decides the pages: the
 * worn variants in product mode, a pro look's products in looks mode. Results go back to try-it-on
 * with receiveResult, the way the system would deliver them. The test then reads the current look
 * to see what changed.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartItem;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The detail screen opened by try-it-on's info button, for the worn products and for a pro look. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

    /**
     * Both fields are set before each test. tryItOn is the activity the app already holds, so its
     * shadow records the started intents.
     */
    private LOrealParisAndroidApplication app;
    private TryItOnActivity tryItOn;

    @Before
    public void start() throws Exception {
        app = DeepLinkingHandlerTest.startWithCountryUS();
        tryItOn = app.getTryItOnActivity();
    }

    /**
     * clickVariant compares cells by reference, so it relies on this returning the same catalogue
     * object for an id each time.
     */
    private ProductVariantModel variant(String id) {
        return app.getDataModelManager().getProductVariantById(id);
    }

    /** Presses try-it-on's info button and opens the detail screen with the intent it starts. */
    private ShadowActivity.IntentForResult openInfo() {
        tryItOn.onInfoButtonClick(null);
        // The button starts the detail screen for a result. The request is kept so its intent can
        // be passed back along with the result.
        ShadowActivity.IntentForResult request = shadowOf(tryItOn).getNextStartedActivityForResult();
        assertEquals(ProductDetailActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    @Test
    public void productModePagesTheWornVariantsAndTryWearsTheChosenOne() {
        // Two variants from different categories are worn before the button is pressed, which
        // gives two pages.
        app.getLooksManager().getCurrentLook().addProductVariant(variant("v-lip-satin-red"));
        app.getLooksManager().getCurrentLook().addProductVariant(variant("v-eye-bronze"));
        ShadowActivity.IntentForResult request = openInfo();
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, request.intent).setup().get();
        ViewPager pager = (ViewPager)detail.findViewById(R.id.productThumbnailsViewPager);
        TextView variantName = (TextView)detail.findViewById(R.id.variantName);
        assertEquals(2, pager.getAdapter().getCount());
        // The first page is the lipstick, and its name is shown in upper case.
        assertEquals("ROUGE INTENSE", variantName.getText().toString());

        // The second page is the eye shadow; another shade of it is picked in the variants row
        pager.setCurrentItem(1);
        assertEquals(variant("v-eye-bronze").name.toUpperCase(), variantName.getText().toString());
        // Picking another shade in the row changes the shown name to that shade's name.
        clickVariant(detail, variant("v-eye-gold"));
        assertEquals(variant("v-eye-gold").name.toUpperCase(), variantName.getText().toString());

        detail.findViewById(R.id.tryButton).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(ProductDetailActivity.RESULT_CODE_TRY, shadowOf(detail).getResultCode());
        // The result is handed to try-it-on as the system would hand it. The looper is then
        // advanced one second so that posted and delayed work runs.
        shadowOf(tryItOn).receiveResult(request.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<ProductVariantModel> worn = Lists.newArrayList(app.getLooksManager().getCurrentLook().getProductVariants());
        assertTrue(worn.contains(variant("v-eye-gold")));
        // The picked shade takes the place of the one of the same product rather than being worn
        // beside it.
        assertFalse(worn.contains(variant("v-eye-bronze")));
    }

    @Test
    public void pickedShadeStaysOnItsPageWhenThePagesAreBuiltAgain() {
        app.getLooksManager().getCurrentLook().addProductVariant(variant("v-lip-satin-red"));
        app.getLooksManager().getCurrentLook().addProductVariant(variant("v-eye-bronze"));
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, openInfo().intent).setup().get();
        ViewPager pager = (ViewPager)detail.findViewById(R.id.productThumbnailsViewPager);
        pager.setCurrentItem(1);
        clickVariant(detail, variant("v-eye-gold"));

        // As the reconnect handler does: the pages are put in again from the same adapter
        pager.setAdapter(pager.getAdapter());
        ShadowLooper.idleMainLooper();
        List<ProductVariantModel> shown = Lists.newArrayList();
        // Reads the variant of each page the pager holds as a child; each child must be a
        // ProductVariantItemView.
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown.add(((ProductVariantItemView)pager.getChildAt(i)).getVariant());
        }
        assertTrue(shown.contains(variant("v-eye-gold")));
        assertFalse(shown.contains(variant("v-eye-bronze")));
    }

    @Test
    public void lookModeBuyAddsToTheCartAndLikeStoresAFavourite() {
        app.getLooksManager().applyLook(app.getDataModelManager().getLookById("look-red-carpet"));
        // Looks mode makes the detail screen show the look's products instead of the worn
        // variants.
        tryItOn.setViewMode(TryItOnActivity.ViewMode.Looks);
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, openInfo().intent).setup().get();
        // There are three pages for the look's products, and no Try button in this mode.
        assertEquals(3, ((ViewPager)detail.findViewById(R.id.productThumbnailsViewPager)).getAdapter().getCount());
        assertEquals(View.GONE, detail.findViewById(R.id.tryButton).getVisibility());
        assertEquals("Anna Lind", ((TextView)detail.findViewById(R.id.designerName)).getText().toString());

        // Buy puts exactly one item in the cart: the lipstick variant.
        detail.findViewById(R.id.buyButton).performClick();
        List<String> cart = Lists.newArrayList();
        for (ShoppingCartItem item : app.getUserProfileManager().getShoppingCartManager().getShoppingCart()) {
            cart.add(item.getProductVariantId());
        }
        assertEquals("[v-lip-satin-red]", cart.toString());

        View like = detail.findViewById(R.id.likeButton);
        // Like starts enabled and is disabled once the variant is stored as a favourite.
        assertTrue(like.isEnabled());
        like.performClick();
        assertTrue(app.getFavoritesManager().isFavoriteVariant("v-lip-satin-red"));
        assertFalse(like.isEnabled());
    }

    /** Clicks the variant's cell in the detail screen's variants row. */
    private static void clickVariant(ProductDetailActivity detail, ProductVariantModel variant) {
        // Idles first so the row has drawn its cells. Matching is by reference against the
        // catalogue object, and the failure message gives how many children were searched.
        ShadowLooper.idleMainLooper();
        ViewGroup row = (ViewGroup)detail.findViewById(R.id.productVariantsHorizontalListView);
        for (int i = 0; i < row.getChildCount(); i++) {
            View cell = row.getChildAt(i);
            if (cell instanceof ProductVariantItemView && ((ProductVariantItemView)cell).getVariant() == variant) {
                cell.performClick();
                return;
            }
        }
        throw new AssertionError("no cell for " + variant.identifier + " among " + row.getChildCount());
    }
}
