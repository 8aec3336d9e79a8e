/*
 * Exercises TryItOnActivity after the app has been started with country US, first in products
 * mode, then in looks mode. start builds a fresh activity for each test and drains whatever its
 * start-up launched, so nextStarted sees only intents caused by the test's own clicks. Delayed
 * effects are reached by moving the main looper's clock: settle moves it two seconds, and await
 * polls a Condition in 100 ms steps. renderer reads the face paint manager's private facePaint
 * field by reflection so tests can count the products sent to the face paint.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.facepaintsdk.IFacePaint;
import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.EnumUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The try-on screen of a started program (country US): products mode (job 3) and looks mode (job 4). */
@RunWith(RobolectricTestRunner.class)
public class TryItOnActivityTest {

    /**
     * The started application, through which the tests reach its managers and strings.
     */
    private LOrealParisAndroidApplication app;
    private TryItOnActivity activity;

    /**
     * A check that await polls.
     */
    private interface Condition {
        boolean holds();
    }

    /** Runs the main looper's clock on (delayed results, animations) until the condition holds. */
    private static void await(Condition condition) throws InterruptedException {
        // At most 200 rounds, each sleeping 10 ms of real time and moving the looper clock 100 ms,
        // so up to 20 s of looper time.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more so a time-out fails here.
        assertTrue(condition.holds());
    }

    private static void settle() {
        // Two seconds of looper time covers the delayed results and animations these tests wait
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Before
    public void start() throws Exception {
        app = DeepLinkingHandlerTest.startWithCountryUS();
        activity = Robolectric.buildActivity(TryItOnActivity.class).setup().get();
        settle();
        // Forget what the start-up opened (the calibration step)
        while (shadowOf(activity).getNextStartedActivity() != null) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
    }

    private BottomDrawerFragment drawer() {
        return (BottomDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.bottomDrawer);
    }

    private IFacePaint renderer() throws Exception {
        // getDeclaredField reaches the private field and setAccessible lifts the access check.
        Field field = FacePaintManager.class.getDeclaredField("facePaint");
        field.setAccessible(true);
        return (IFacePaint) field.get(app.getFacePaintManager());
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The list's row on screen at a position. */
    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition finds only rows laid out on screen, which is why the
        // link test scrolls to its row first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // Job 3: products mode

    @Test
    public void shadeFromTheStripIsWornOnePerCategoryAndReachesTheFacePaint() throws Exception {
        final IFacePaint renderer = renderer();
        // Products is the mode the screen opens in.
        assertEquals(TryItOnActivity.ViewMode.Products, activity.getViewMode());

        // The drawer lists the categories that have products; a category with nothing worn opens the picker
        RecyclerView categories = (RecyclerView) activity.findViewById(R.id.bottomDrawerProductsList);
        List<CategoryModel> withProducts = app.getDataModelManager().getCategoriesWithProducts();
        assertEquals(withProducts.size(), categories.getAdapter().getItemCount());
        CategoryModel lipstick = withProducts.get(0);
        // The first category has nothing worn yet, so tapping its worn image starts the picker for
        // that category's id.
        row(categories, 0).findViewById(R.id.currentlyWearingImageView).performClick();
        Intent picker = nextStarted();
        assertEquals(ProductPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(lipstick.identifier, picker.getStringExtra("CategoryId"));

        // The picker's choice is worn, and the strip shows that product's shades
        ProductVariantModel first = lipstick.products[0].variants[0];
        Intent chosen = new Intent().putExtra("SelectedVariantId", first.identifier);
        // The result source is written into the same intent, so the activity handles it as it
        // would the picker's own result.
        EnumUtils.serialize(ProductPickerActivity.ResultSource.ProductPicker).to(chosen);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, chosen);
        await(new Condition() {
            public boolean holds() {
                // Both the drawer's selected variant and the face paint's product count must catch
                // up before the look is checked.
                return drawer().getCurrentVariant() != null && renderer.GetLookProductCount() == 1;
            }
        });
        // elleRixId lists the worn variant ids, one per category.
        assertEquals(first.identifier, app.getLooksManager().getCurrentLook().elleRixId().get(0));

        // Another shade of the same category replaces the first
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.productVariantsHorizontalListView);
        // Row 2 of the strip is another shade of the product just worn.
        final ProductVariantItemView second = (ProductVariantItemView) row(strip, 2);
        second.performClick();
        // Still one id: the new shade replaced the first in its category rather than being added.
        assertEquals(1, app.getLooksManager().getCurrentLook().elleRixId().size());
        assertEquals(second.getVariant().identifier, app.getLooksManager().getCurrentLook().elleRixId().get(0));
        assertSame(second.getVariant(), drawer().getCurrentVariant());

        // Clear asks first, then empties the look and the face paint
        activity.onClearButtonClick(null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.try_it_on_products_mode_clear_message), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling lets the clear run before the look is checked; the face paint catches up later,
        // hence the await.
        settle();
        assertFalse(app.getLooksManager().getCurrentLook().hasVariants());
        await(new Condition() {
            public boolean holds() {
                return renderer.GetLookProductCount() == 0;
            }
        });
    }

    @Test
    public void linkCategoryOpensTheOtherAppsStorePage() {
        // The link category is listed with the others; its app is not installed, so a tap opens its store page
        RecyclerView categories = (RecyclerView) activity.findViewById(R.id.bottomDrawerProductsList);
        List<CategoryModel> withProducts = app.getDataModelManager().getCategoriesWithProducts();
        int position = 0;
        // Stops at the first link category; if there is none, position ends equal to the size and
        // the next assertion fails.
        while (position < withProducts.size() && withProducts.get(position).type != CategoryModel.CategoryType.CategoryTypeLink) {
            position++;
        }
        assertTrue(position < withProducts.size());
        // Scrolling and settling lays the row out so row can find it.
        categories.scrollToPosition(position);
        settle();
        row(categories, position).findViewById(R.id.currentlyWearingImageView).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The link category's appLinkUrl serves as the package id in the store URI.
        assertEquals("market://details?id=" + withProducts.get(position).appLinkUrl, store.getDataString());
    }

    @Test
    public void toggleCameraSwitchesFacingAndOnlyYesRecalibrates() {
        View toggle = activity.findViewById(R.id.toggleCameraButton);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, app.getCameraManager().getCurrentCameraInfo().facing);

        // Each tap switches facing at once, before the dialog that follows is answered.
        toggle.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, app.getCameraManager().getCurrentCameraInfo().facing);
        answer(R.string.main_camera_toggle_message, AlertDialog.BUTTON_NEGATIVE);
        // Answering no starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        toggle.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, app.getCameraManager().getCurrentCameraInfo().facing);
        answer(R.string.main_camera_toggle_message, AlertDialog.BUTTON_POSITIVE);
        // Answering yes starts calibration.
        assertEquals(CalibrationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private void answer(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is matched by its message first, so pressing a button on some other dialog
        // fails the test.
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        settle();
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.tryItOnMenuButtonsLayout);
        View menuButton = activity.findViewById(R.id.tryItOnMenuButton);
        // A negative translation means the menu sits hidden above its place; open it sits at 0.
        assertTrue(menu.getTranslationY() < 0);
        menuButton.performClick();
        settle();
        assertEquals(0f, menu.getTranslationY(), 0f);

        // Entries in layout order: Products, Looks, Scan, Lessons, Profile, Calibrate
        Object[][] screens = {
                {1, LooksActivity.class, 1}, {2, ScanActivity.class, 2}, {3, LessonsActivity.class, -1},
                {4, MyProfileActivity.class, -1}, {5, CalibrationActivity.class, -1}};
        for (Object[] screen : screens) {
            menu.getChildAt((Integer) screen[0]).performClick();
            assertEquals(((Class<?>) screen[1]).getName(), nextStarted().getComponent().getClassName());
            // Every start also sits in the for-result queue, which is drained here along with the
            // intent.
            assertEquals(screen[2], shadowOf(activity).getNextStartedActivityForResult().requestCode);
        }
        settle();
        // After a screen is started the menu is hidden again.
        assertTrue(menu.getTranslationY() < 0);

        // Products closes the menu and opens the drawer in products mode, starting nothing
        drawer().setOpen(false, false);
        menuButton.performClick();
        settle();
        menu.getChildAt(0).performClick();
        settle();
        assertTrue(drawer().isOpened());
        assertEquals(TryItOnActivity.ViewMode.Products, activity.getViewMode());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void hiddenMenuStaysUnderTheActionBar() {
        View menu = activity.findViewById(R.id.tryItOnMenuButtonsLayout);
        assertTrue(menu.getTranslationY() < 0);
        // Clipped away whole by its enclosing layout, which starts below the bar
        assertFalse(menu.getGlobalVisibleRect(new Rect()));
        int[] enclosing = new int[2];
        ((View) menu.getParent()).getLocationInWindow(enclosing);
        assertTrue(activity.getActionBar().getHeight() > 0);
        // The enclosing layout's top in the window is at or below the action bar's height, so the
        // hidden menu above it is clipped before it reaches the bar.
        assertTrue(enclosing[1] >= activity.getActionBar().getHeight());
    }

    @Test
    public void cartBadgeShowsTheNumberOfItems() {
        View badge = activity.findViewById(R.id.tryItOnCartItemCountContainer);
        TextView count = (TextView) activity.findViewById(R.id.tryItOnCartItemCount);
        // Hidden while the cart is empty.
        assertEquals(View.GONE, badge.getVisibility());

        // Two different variants; after settling, the badge shows the count as text.
        app.getUserProfileManager().getShoppingCartManager().addToCart("v-lip-satin-red", false);
        app.getUserProfileManager().getShoppingCartManager().addToCart("v-eye-bronze", false);
        settle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", count.getText().toString());
    }

    @Test
    public void eachModesTutorialShowsUntilTapped() {
        // One overlay serves both modes and shows whichever tutorial has not been seen.
        View overlay = activity.getFragmentManager().findFragmentById(R.id.tryItOnTutorial).getView();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // Tapping records the products tutorial as seen under the ProductsModeTutorial preference
        // key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ProductsModeTutorial", false));

        // The looks tutorial has not been seen yet; the products one stays hidden from now on
        activity.setViewMode(TryItOnActivity.ViewMode.Looks);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        activity.setViewMode(TryItOnActivity.ViewMode.Products);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    // Job 4: looks mode

    /** A quick fling across the live image, as a finger makes it. */
    private void swipe(float dx, float dy) {
        View live = activity.findViewById(R.id.liveImageView);
        long t = SystemClock.uptimeMillis();
        float x = 400, y = 600;
        live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Three moves at quarter steps 10 ms apart, then the lift at full distance 40 ms in: for
        // dx -300, x goes 400, 325, 250, 175, then 100.
        for (int i = 1; i <= 3; i++) {
            live.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        live.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    private String currentProLook() {
        // The pro look inside the current look, which is what swipes change.
        return app.getLooksManager().getCurrentLook().getInnerLook().identifier;
    }

    @Test
    public void swipingInLooksModeAppliesTheNextOrPreviousProLook() {
        List<LookModel> looks = app.getDataModelManager().getLooks();
        // Applying a look puts the screen in looks mode with the drawer still open, as asserted
        // next.
        app.getLooksManager().applyLook(looks.get(0));
        settle();
        assertEquals(TryItOnActivity.ViewMode.Looks, activity.getViewMode());

        // Not while the drawer is open; a swipe down closes it
        assertTrue(drawer().isOpened());
        swipe(-300, 0);
        // The sideways swipe was ignored because the drawer was open.
        assertEquals(looks.get(0).identifier, currentProLook());
        swipe(0, 300);
        assertFalse(drawer().isOpened());

        swipe(-300, 0);
        // A leftward swipe applies the next look in the catalogue's order.
        assertEquals(looks.get(1).identifier, currentProLook());
        TextView lookName = (TextView) activity.findViewById(R.id.tryItOnLookName);
        // The look's name is shown in upper case.
        assertEquals(looks.get(1).name.toUpperCase(), lookName.getText().toString());
        swipe(300, 0);
        assertEquals(looks.get(0).identifier, currentProLook());
        // Back from the first look wraps round to the last
        swipe(300, 0);
        assertEquals(looks.get(looks.size() - 1).identifier, currentProLook());
    }
}
