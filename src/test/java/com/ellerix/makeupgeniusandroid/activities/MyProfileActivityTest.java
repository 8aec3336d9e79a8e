/*
 * Drives the profile screen through Robolectric and checks what its clicks change. Each test
 * starts the app with the US catalogue, opens the screen the way the try-it-on profile button
 * does, and then works the screen's grid, list and account controls. Views and managers share
 * state through the single application object. A change made through a manager before the screen
 * opens therefore shows in the screen, and a click in the screen is checked back in the managers.
 * Work posted to the main looper is run with idleMainLooper after clicks, and work on other
 * threads is polled with TestDevice.waitFor until a condition holds.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.TestDevice;
import com.ellerix.makeupgeniusandroid.datamodels.CountryModel;
import com.ellerix.makeupgeniusandroid.userprofile.FavoritesManager;
import com.ellerix.makeupgeniusandroid.userprofile.LooksManager;
import com.ellerix.makeupgeniusandroid.userprofile.UserLook;
import com.ellerix.makeupgeniusandroid.userprofile.WeiboManager;
import com.ellerix.miscutilsandroid.Reachability;
import com.facebook.AccessToken;
import com.facebook.Profile;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The profile screen's tabs: my looks, my products, account (social log-in and country). */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    /**
     * Set again before each test by start(); the tests and openProfile read every manager through
     * it.
     */
    private LOrealParisAndroidApplication app;

    @Before
    public void start() throws Exception {
        // The country-change tests rely on this start state and assert it is still "US" before the
        // switch is confirmed.
        app = DeepLinkingHandlerTest.startWithCountryUS();
    }

    @Test
    public void looksTabListsSavedThenFavouriteLooksDeletesInEditModeAndAppliesOnTap() throws Exception {
        LooksManager looks = app.getLooksManager();
        looks.applyLook(app.getDataModelManager().getLookById("look-fresh-day"));
        // A real file is passed as the thumbnail, and the assert makes sure the save succeeded
        // before the grid is read.
        assertTrue(looks.saveCurrentLook("My look", File.createTempFile("LooksThumbnail", ".jpg")));
        app.getFavoritesManager().addFavoriteLook("look-red-carpet");
        app.getFavoritesManager().addFavoriteLook("look-smoky-night");

        MyProfileActivity profile = openProfile();
        GridView grid = (GridView) profile.findViewById(R.id.mylooksGridView);
        // Saved looks come first, then favourites in the order they were added. The deletes below
        // rely on this: position 0 is the saved look, and after it is removed, "Red carpet" moves
        // to 0.
        assertEquals(Arrays.asList("My look", "Red carpet", "Smoky night"), names(grid.getAdapter()));

        // In edit mode a tap deletes: the saved look from LooksManager, the pro look from the favourites.
        profile.findViewById(R.id.myLooksEditButton).performClick();
        // The first tap at position 0 removes the saved look. Idling lets any posted refresh run,
        // so the adapter has shifted before the next tap.
        grid.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // The second tap at position 0 now hits the first favourite, which leaves only
        // "look-smoky-night".
        grid.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(looks.getUserLooks().isEmpty());
        assertEquals(Arrays.asList("look-smoky-night"), app.getFavoritesManager().getFavoriteLooks());
        assertEquals(Arrays.asList("Smoky night"), names(grid.getAdapter()));

        // Out of edit mode a tap makes the look current and closes the screen.
        profile.findViewById(R.id.myLooksEditButton).performClick();
        // The edit button has been toggled off again, so the same position 0 now applies the look
        // instead of deleting it.
        grid.performItemClick(null, 0, 0);
        assertEquals("Smoky night", looks.getCurrentLook().getName());
        assertTrue(profile.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void productsTabGroupsFavouriteShadesByCategoryAndRemovesOneOrACategory() throws Exception {
        FavoritesManager favourites = app.getFavoritesManager();
        favourites.addFavoriteVariant("v-lip-satin-red");
        favourites.addFavoriteVariant("v-lip-matte-berry");
        favourites.addFavoriteVariant("v-eye-bronze");

        MyProfileActivity profile = openProfile();
        ListView rows = (ListView) profile.findViewById(R.id.myprofileProductsListView);
        // There are two rows because the three variants fall into two categories. Row order isn't
        // assumed, so row() finds each row by its title.
        assertEquals(2, rows.getAdapter().getCount());
        View lips = row(rows, "Lipstick");
        ViewGroupItems lipItems = new ViewGroupItems(lips);
        // Items keep the order in which the favourites were added.
        assertEquals(Arrays.asList("v-lip-satin-red", "v-lip-matte-berry"), lipItems.ids());

        // The remove bar of the first item takes only that variant out of the favourites, so the
        // other lipstick and the eye shadow remain.
        lipItems.items.get(0).findViewById(R.id.removeBar).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("v-lip-matte-berry", "v-eye-bronze"), favourites.getFavoriteVariants());
        assertEquals(Arrays.asList("v-lip-matte-berry"), new ViewGroupItems(row(rows, "Lipstick")).ids());

        // The clear button removes every favourite of the category along with its row, so the
        // count drops from 2 to 1.
        row(rows, "Eyeshadow").findViewById(R.id.productClearButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("v-lip-matte-berry"), favourites.getFavoriteVariants());
        assertEquals(1, rows.getAdapter().getCount());

        // When the network comes back, the list is drawn again with its category rows.
        Field handlers = Reachability.class.getDeclaredField("handlers");
        // The field is private and static, so access has to be opened, and get(null) reads it
        // without an instance.
        handlers.setAccessible(true);
        // Each registered handler gets a MESSAGE_STATE_CHANGED carrying Connected, as if the
        // network had come back. Idling the looper then delivers the messages.
        for (Handler handler : (List<Handler>) handlers.get(null)) {
            handler.obtainMessage(Reachability.MESSAGE_STATE_CHANGED, Reachability.State.Connected).sendToTarget();
        }
        ShadowLooper.idleMainLooper();
        // After the redraw, the Lipstick row still holds only the one remaining lipstick.
        assertEquals(Arrays.asList("v-lip-matte-berry"), new ViewGroupItems(row(rows, "Lipstick")).ids());
    }

    @Test
    public void countryChangeIsConfirmedLoadsTheNewCatalogueEmptiesTheLookAndConnectsThroughWeibo() throws Exception {
        // A pro look is worn first so the test can check that the country switch leaves an empty
        // look.
        app.getLooksManager().applyLook(app.getDataModelManager().getLookById("look-red-carpet"));
        final MyProfileActivity profile = openProfile();
        showAccount(profile);
        profile.findViewById(R.id.currentCountryButton).performClick();
        final CountryPickerControl picker = (CountryPickerControl) profile.findViewById(R.id.countryPickerControl);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // The country list fills off the main thread, so the test polls until it is non-empty.
        TestDevice.waitFor(15000, new Callable<Boolean>() {
            public Boolean call() {
                return picker.getCountryList() != null && !picker.getCountryList().isEmpty();
            }
        });
        ListView countries = (ListView) picker.findViewById(R.id.countryList);
        // The position is looked up by code, so the test doesn't depend on the order of countries
        // in the list.
        countries.performItemClick(null, codes(picker.getCountryList()).indexOf("CN"), 0);

        // Tapping CN only asks for confirmation: the latest dialog carries the switch warning, and
        // the country is still "US" until the positive button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.myprofile_switch_country_warning_text), shadowOf(confirm).getMessage().toString());
        assertEquals("US", app.getCountryCode());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The switch completes off the click's thread, so the test polls for the new code before
        // checking the catalogue.
        TestDevice.waitFor(15000, new Callable<Boolean>() {
            public Boolean call() {
                return "CN".equals(app.getCountryCode());
            }
        });
        assertEquals("CN", app.getDataModelManager().getCountry().code);
        UserLook current = app.getLooksManager().getCurrentLook();
        // After the switch, the current look is neither a pro look nor holds any variant.
        assertFalse(current.isProLook() || current.hasVariants());
        // For CN the social manager is the Weibo one, and the account tab offers Connect.
        assertTrue(app.getSocialNetworkManager() instanceof WeiboManager);
        assertEquals(app.getString(R.string.connect), text(profile, R.id.facebookText));

        // Connect: Weibo's authorisation, then the user's name; Disconnect forgets it.
        profile.findViewById(R.id.facebookControl).performClick();
        // Connecting opens a dialog, and its positive button is pressed to go on with the
        // connection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText(profile, R.id.facebookText, app.getString(R.string.disconnect));
        // Only checks that the state line no longer says not-logged-in; the user's name itself
        // isn't fixed by the test.
        assertFalse(app.getString(R.string.myprofile_not_logged_in).equals(text(profile, R.id.loginState)));
        profile.findViewById(R.id.facebookControl).performClick();
        waitForText(profile, R.id.facebookText, app.getString(R.string.connect));
        assertEquals(app.getString(R.string.myprofile_not_logged_in), text(profile, R.id.loginState));
    }

    @Test
    public void failedCountryRefreshSaysSoAndKeepsTheCountry() throws Exception {
        MyProfileActivity profile = openProfile();
        MyProfileAccountFragment account = showAccount(profile);
        // A country the catalogue server has no catalogue for.
        CountryModel nowhere = new CountryModel();
        nowhere.code = "XX";
        nowhere.name = "Nowhere";
        // Calling onCountrySelected directly skips the picker, because the made-up country is not
        // in its list. The same confirmation dialog follows.
        account.onCountrySelected(nowhere);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String error = app.getString(R.string.country_select_error_text);
        // Polls until the latest dialog shows the error text; the earlier confirmation dialog
        // doesn't match it.
        TestDevice.waitFor(15000, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && error.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        // Both the app's code and the loaded catalogue stay on US.
        assertEquals("US", app.getCountryCode());
        assertEquals("US", app.getDataModelManager().getCountry().code);
    }

    @Test
    public void backClosesTheCountryPickerOfTheRestoredAccountTab() throws Exception {
        // setup() runs create, start and resume. The controller is kept so that recreate() can be
        // called on it.
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class).setup();
        showAccount(controller.get());
        // A configuration change makes the screen again, and the pager's fragments are restored.
        MyProfileActivity profile = controller.recreate().get();
        showAccount(profile);
        profile.findViewById(R.id.currentCountryButton).performClick();
        View picker = profile.findViewById(R.id.countryPickerControl);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // Back first closes the open picker, and the screen itself stays open.
        profile.onBackPressed();
        assertEquals(View.GONE, picker.getVisibility());
        assertFalse(profile.isFinishing());
    }

    @Test
    public void facebookConnectTakesTheSdkErrorPathAndDisconnectForgetsTheUser() throws Exception {
        MyProfileActivity profile = openProfile();
        showAccount(profile);
        // With no Facebook session, the control starts the SDK's log-in activity for a result,
        // which the shadow records.
        profile.findViewById(R.id.facebookControl).performClick();
        ShadowActivity.IntentForResult login = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        // Offline, the SDK's log-in page fails and FacebookActivity answers with an error result.
        Parcelable request = login.intent.getParcelableExtra("request");
        // The result's error factory isn't public, so it is reached by reflection and invoked
        // statically with the request and two strings.
        Method error = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createErrorResult", request.getClass(), String.class, String.class);
        error.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) error.invoke(null, request, "net::ERR_NAME_NOT_RESOLVED", "offline"));
        // The error result is delivered as RESULT_OK, so the SDK's error path runs rather than its
        // cancel path.
        shadowOf(profile).receiveResult(login.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        // No token is set, and the tab still shows Connect and not-logged-in.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(app.getString(R.string.connect), text(profile, R.id.facebookText));
        assertEquals(app.getString(R.string.myprofile_not_logged_in), text(profile, R.id.loginState));

        // The SDK's state after a successful log-in: a token and a profile. Disconnect logs out of it.
        AccessToken.setCurrentAccessToken(new AccessToken("token", LOrealParisAndroidConstants.FACEBOOK_APP_ID, "42",
                Arrays.asList("public_profile"), null, null, null, null));
        // Setting a token and then a current profile stands in for a completed log-in. The test
        // waits until the screen shows the profile's full name.
        Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", null));
        waitForText(profile, R.id.loginState, "Ann Lee");
        assertEquals(app.getString(R.string.disconnect), text(profile, R.id.facebookText));
        // Disconnect clears the SDK's token as well as changing the text back.
        profile.findViewById(R.id.facebookControl).performClick();
        waitForText(profile, R.id.facebookText, app.getString(R.string.connect));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /** Opens the profile from the try-it-on screen's profile button, with the intent it builds. */
    private MyProfileActivity openProfile() {
        // The app holds the try-it-on activity, and its shadow records every intent that activity
        // started.
        TryItOnActivity tryItOn = app.getTryItOnActivity();
        ShadowActivity shadow = shadowOf(tryItOn);
        // Each getNextStartedActivity call takes one recorded intent off the queue. The empty loop
        // drains up to 100 left by start-up, so the next call returns the profile intent.
        for (int i = 0; i < 100 && shadow.getNextStartedActivity() != null; i++) {
            // drop what the start-up opened
        }
        tryItOn.onProfileButtonClick(null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(MyProfileActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the button's own intent rather than a bare one, so it sees the
        // same extras.
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return profile;
    }

    /**
     * Switches the pager to its third page and returns the account fragment. The test fails if no
     * fragment of that type is attached.
     */
    private MyProfileAccountFragment showAccount(Activity profile) {
        ((ViewPager) profile.findViewById(R.id.myProfilePager)).setCurrentItem(2);
        // Idling lets the pager attach the page's fragment before the fragment manager is
        // searched.
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : profile.getFragmentManager().getFragments()) {
            if (fragment instanceof MyProfileAccountFragment) {
                return (MyProfileAccountFragment) fragment;
            }
        }
        throw new AssertionError("no account tab");
    }

    /**
     * Reads each adapter item as a UserLook; an item of any other type fails with a cast error.
     */
    private static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((UserLook) adapter.getItem(i)).getName());
        }
        return names;
    }

    /**
     * Codes are kept in list order, so indexOf on the result gives the position to click.
     */
    private static List<String> codes(List<CountryModel> countries) {
        List<String> codes = new ArrayList<>();
        for (CountryModel country : countries) {
            codes.add(country.code);
        }
        return codes;
    }

    /** The category row with this title, as the list draws it. */
    private static View row(ListView rows, String title) {
        // Each row is made fresh with getView and no convertView, so it reflects the adapter's
        // current data rather than a drawn child. A title that isn't found fails the test.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (title.equals(text(row, R.id.productTitle))) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The product items of a category row. */
    private static final class ViewGroupItems {
        /**
         * Children of the row's scroll layout, in drawn order; each one must be a
         * MyProfileProductItem.
         */
        final List<MyProfileProductItem> items = new ArrayList<>();

        ViewGroupItems(View row) {
            android.view.ViewGroup container = (android.view.ViewGroup) row.findViewById(R.id.productsScrollLayout);
            for (int i = 0; i < container.getChildCount(); i++) {
                items.add((MyProfileProductItem) container.getChildAt(i));
            }
        }

        List<String> ids() {
            List<String> ids = new ArrayList<>();
            for (MyProfileProductItem item : items) {
                ids.add(item.getVariantId());
            }
            return ids;
        }
    }

    /**
     * There are two overloads: this one searches a view's subtree, and the one below searches the
     * activity's content.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the text view shows exactly the expected string.
     */
    private static void waitForText(final Activity activity, final int id, final String expected) throws Exception {
        TestDevice.waitFor(15000, new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
    }
}
