/*
 * Tests each cart type by starting the program for a country and driving its cart from try-it-on
 * or from product detail. For the US and FR web carts it checks the URL loaded into the WebView,
 * built on the web-service base with each SKU and its count. The FR tests then fetch that page,
 * pull out its invoke: links and pass them to the WebView's client, which changes the
 * ShoppingCartManager, shows confirmations, calls back into the page or opens the retailer. The
 * direct-link tests check rows, totals and buttons, and DE checks the unavailable alert.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartManager;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.google.common.io.Resources;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The cart screens of each cart type (US e-commerce, FR e-retail, CN direct-link, DE none) in a started program. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {

    /**
     * Web-service base taken from a system property. Expected URLs are built on it, and the FR
     * tests fetch pages from it, so a server must answer at that address.
     */
    private static final String BASE = System.getProperty("webservice.url");

    private LOrealParisAndroidApplication app;
    /**
     * startWithCountry assigns both fields, so each test works on the cart of the program it
     * started.
     */
    private ShoppingCartManager cart;

    /** Starts the program with the country stored; ends on a new try-on screen. */
    private TryItOnActivity startWithCountry(String code) throws Exception {
        app = DeepLinkingHandlerTest.startWithCountry(code);
        cart = app.getUserProfileManager().getShoppingCartManager();
        TryItOnActivity tryItOn = Robolectric.buildActivity(TryItOnActivity.class).setup().get();
        // Drains the screens queued at start-up, so the next started intent is the one the test
        // causes.
        while (shadowOf(tryItOn).getNextStartedActivity() != null) {
            continue;
        }
        return tryItOn;
    }

    /** Buys the "Red carpet" look (satin red, eye bronze, mascara black) on the try-on screen and answers yes to checking out. */
    private Intent buyLookAndCheckOut(TryItOnActivity tryItOn) {
        app.getLooksManager().applyLook(app.getDataModelManager().getLookById("look-red-carpet"));
        // Buying puts the look's products in the cart and asks whether to check out; checkOut
        // answers that question.
        tryItOn.onBuyButtonClick(null);
        return checkOut(tryItOn);
    }

    private Intent checkOut(Activity screen) {
        // Expects the check-out confirmation to be the latest dialog. OK followed by a looper run
        // lets the screen start the cart screen, whose intent is returned.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_check_out_text), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void eCommerceCartOpensFromTryItOnWithTheLooksItems() throws Exception {
        Intent next = buyLookAndCheckOut(startWithCountry("US"));
        ECommerceShoppingCartActivity screen = Robolectric.buildActivity(ECommerceShoppingCartActivity.class, next).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.ecommerceWebView);
        // Each SKU carries its count after a colon, and the items are joined with semicolons in
        // the look's order.
        assertEquals(BASE + "cart/ecommerce?cart=SKU-LIP-SATIN-RED:1;SKU-EYE-BRONZE:1;SKU-MASCARA-BLACK:1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void eRetailCartOpensFromProductDetailAndItsPageDrivesTheCart() throws Exception {
        startWithCountry("FR");
        Intent intent = new Intent(app, ProductDetailActivity.class);
        // The view mode travels in the intent through EnumUtils, and the detail screen gets only
        // the bronze variant, already selected.
        EnumUtils.serialize(ProductDetailActivity.ViewMode.Product).to(intent);
        intent.putExtra(ProductDetailActivity.VARIANTS_NAME, new String[]{"v-eye-bronze"});
        intent.putExtra(ProductDetailActivity.SELECTED_VARIANT_NAME, "v-eye-bronze");
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        detail.onBuyButtonPressed(null);
        Intent next = checkOut(detail);

        ERetailShoppingCartActivity screen = Robolectric.buildActivity(ERetailShoppingCartActivity.class, next).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.eRetailWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The e-retail URL uses items= with the same SKU:count form.
        assertEquals(BASE + "cart/eretail?items=SKU-EYE-BRONZE:1", url);

        // The page's invoke: links, as the WebView hands them to the binding's client
        String page = Resources.toString(new URL(url), StandardCharsets.UTF_8);
        WebViewClient binding = shadowOf(web).getWebViewClient();
        // True means the client handled the link itself instead of letting the WebView load it.
        // addQuantity raises the bronze count from 1 to 2.
        assertTrue(binding.shouldOverrideUrlLoading(web, link(page, "addQuantity")));
        assertEquals(2, cart.findShoppingCartItem("v-eye-bronze").getCount());

        binding.shouldOverrideUrlLoading(web, link(page, "removeItemFromCart"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.shopping_cart_confirm_remove_item), shadowOf(confirm).getMessage().toString());
        // The negative answer keeps the item: the cart still holds one entry, and the page is
        // called back with no argument.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:multiCart.deleteCallBack()", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, cart.getShoppingCart().size());

        // goToRetailer starts an ACTION_VIEW intent for the retailer's checkout with the SKUs and
        // empties the cart.
        binding.shouldOverrideUrlLoading(web, link(page, "goToRetailer"));
        Intent retailer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, retailer.getAction());
        assertEquals("http://retailer.invalid/checkout?items=SKU-EYE-BRONZE", retailer.getDataString());
        assertTrue(cart.getShoppingCart().isEmpty());

        // closeView finishes the cart screen.
        binding.shouldOverrideUrlLoading(web, link(page, "closeView"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eRetailCartTellsThePageOfTheTransferOnceOnReturnFromTheRetailer() throws Exception {
        startWithCountry("FR");
        cart.addToCart("v-lip-satin-red", false);
        // Built without an intent; the screen loads whatever the cart manager already holds.
        ActivityController<ERetailShoppingCartActivity> controller = Robolectric.buildActivity(ERetailShoppingCartActivity.class).setup();
        WebView web = (WebView) controller.get().findViewById(R.id.eRetailWebView);
        String page = Resources.toString(new URL(shadowOf(web).getLastLoadedUrl()), StandardCharsets.UTF_8);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "goToRetailer"));

        // Coming back to the screen after the retailer hand-off reloads the page with an empty
        // items list and transfer=success.
        controller.pause().stop().restart().start().resume();
        assertEquals(BASE + "cart/eretail?items=&transfer=success", shadowOf(web).getLastLoadedUrl());

        // The page moves on; leaving the screen and coming back loads the cart no more
        web.loadUrl(BASE + "cart/eretail?items=");
        // A second return leaves the page's own URL in place, so the transfer is reported only
        // once.
        controller.pause().stop().restart().start().resume();
        assertEquals(BASE + "cart/eretail?items=", shadowOf(web).getLastLoadedUrl());
    }

    private static String link(String page, String method) {
        // Takes the first href whose value begins with "invoke:" and the method name; the closing
        // quote ends the match.
        Matcher link = Pattern.compile("href=\"(invoke:" + method + "[^\"]*)\"").matcher(page);
        // The method name is the failure message, so an assertion on a missing link names that
        // link.
        assertTrue(method, link.find());
        // HTML writes & as &amp; inside attributes; undoing that gives the URL a WebView would
        // pass to its client.
        return link.group(1).replace("&amp;", "&");
    }

    @Test
    public void eRetailRemovalConfirmedTakesTheItemOut() throws Exception {
        startWithCountry("FR");
        cart.addToCart("v-lip-satin-red", false);
        ERetailShoppingCartActivity screen = Robolectric.buildActivity(ERetailShoppingCartActivity.class).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.eRetailWebView);
        // The link is written out by hand: invoke, the method and the SKU, separated by colons.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "invoke:removeItemFromCart:SKU-LIP-SATIN-RED");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cart.getShoppingCart().isEmpty());
        assertEquals("javascript:multiCart.deleteCallBack('SKU\\u002dLIP\\u002dSATIN\\u002dRED')", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void directLinkCartListsTheLookWithItsTotalAndBuyLinks() throws Exception {
        Intent next = buyLookAndCheckOut(startWithCountry("CN"));
        ShoppingCartActivity screen = Robolectric.buildActivity(ShoppingCartActivity.class, next).setup().get();
        // The CN total shows the currency symbol, a space and two decimals.
        assertEquals("CN¥ 214.32", ((TextView) screen.findViewById(R.id.shoppingCartTotal)).getText().toString());

        ListView list = (ListView) screen.findViewById(R.id.shoppingCartListView);
        assertEquals(3, list.getAdapter().getCount());
        // Builds the first row straight from the adapter, with no layout pass.
        ShoppingCartItemView row = (ShoppingCartItemView) list.getAdapter().getView(0, null, list);
        // Direct-link rows hide the stepper and show a buy button. Its click opens the shop page
        // for the product id, p-lip-satin for the satin red variant.
        assertEquals(View.GONE, row.findViewById(R.id.cartItemStepperLayout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.buyButton).getVisibility());
        row.findViewById(R.id.buyButton).performClick();
        assertEquals(BASE + "shop/item?id=p-lip-satin", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void directLinkStepperAndRemovalChangeTheTotal() throws Exception {
        // No catalogue country outside CN has a direct-link cart; the native screen itself, in US dollars
        startWithCountry("US");
        cart.addToCart("v-lip-satin-red", false);
        cart.addToCart("v-eye-bronze", false);
        ShoppingCartActivity screen = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        TextView total = (TextView) screen.findViewById(R.id.shoppingCartTotal);
        // Row 0 costs 12.99 and the other row 8.99, so the total is 12.99 + 8.99 = 21.98.
        assertEquals("$ 21.98", total.getText().toString());

        ListView list = (ListView) screen.findViewById(R.id.shoppingCartListView);
        ShoppingCartItemView row = (ShoppingCartItemView) list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.buyButton).getVisibility());
        for (int i = 0; i < 5; i++) {
            row.findViewById(R.id.cartItemIncrementButton).performClick();
        }
        // Runs the looper before count and total are read, so that any work the clicks posted has
        // happened.
        ShadowLooper.idleMainLooper();
        assertEquals("5", ((TextView) row.findViewById(R.id.cartItemCountTextView)).getText().toString());
        // 5 × 12.99 + 8.99 = 73.94; deleting row 0 then leaves only 8.99.
        assertEquals("$ 73.94", total.getText().toString());

        row.findViewById(R.id.cartItemDeleteButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("$ 8.99", total.getText().toString());
    }

    @Test
    public void unsupportedCartTypeSaysOnlineShoppingIsUnavailable() throws Exception {
        TryItOnActivity tryItOn = startWithCountry("DE");
        app.getLooksManager().applyLook(app.getDataModelManager().getLookById("look-red-carpet"));
        tryItOn.onBuyButtonClick(null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.online_shopping_unavailable), shadowOf(alert).getMessage().toString());
        // For an unsupported cart type, nothing enters the cart and no screen is started.
        assertTrue(cart.getShoppingCart().isEmpty());
        assertNull(shadowOf(tryItOn).getNextStartedActivity());
    }
}
