/*
 * Drives the app-info screen through its drawer pages under Robolectric and checks that each page
 * shows the data it was opened for. Each test starts the Application for the US catalogue and
 * builds AppInfoActivity from an intent that carries a serialized AvailableViews value. It then
 * either reads the list fragment in content_frame or switches pages by clicking the drawer row at
 * the enum's ordinal. The helpers page, rows and texts turn the current list page into one
 * newline-joined string of its row texts, so assertions compare plain text.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.lorealparisandroid.activities.CrashReportFragment;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

    @Test
    public void eachDrawerPageOpensWithItsData() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        // The note and the empty stacktrace file are written before the activity is built, so the
        // Explorer and Misc pages have known entries to list.
        File note = new File(app.getApplicationInfo().dataDir, "note.txt");
        Files.write("debug note", note, StandardCharsets.UTF_8);
        // createNewFile returns false and leaves the file as it is if it already exists, so the
        // Misc check below still finds the name.
        new File(app.getFilesDir(), "old.stacktrace").createNewFile();

        // As the long press on a look builds it
        Intent lookIntent = new Intent(app, AppInfoActivity.class);
        EnumUtils.serialize(AppInfoActivity.AvailableViews.LookInfo).to(lookIntent);
        lookIntent.putExtra("lookId", "look-smoky-night");
        AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class, lookIntent).setup().get();
        // rows ends every row with a newline, so contains matches one row's text anywhere in the
        // page, here the row reading "name: Smoky night".
        assertTrue(rows(page(activity)).contains("name: Smoky night"));

        open(activity, AppInfoActivity.AvailableViews.AppInfo);
        // The first argument is the failure message, so a mismatch prints every row of the page;
        // the expected URL is asked of the data model manager for US rather than fixed.
        assertTrue(rows(page(activity)), rows(page(activity)).contains("URL: " + app.getDataModelManager().getMonolithicURL("US")));

        open(activity, AppInfoActivity.AvailableViews.Explorer);
        ListFragment explorer = (ListFragment) page(activity);
        // positionOf throws an AssertionError naming the file when the explorer does not list it,
        // so a missing note fails here and not as a click on the wrong row.
        int position = positionOf(explorer.getListAdapter(), note);
        explorer.getListView().performItemClick(null, position, position);
        // The click replaces the explorer with a viewer fragment; idling the main looper lets that
        // happen before page() reads content_frame.
        ShadowLooper.idleMainLooper();
        GeneralViewerFragment viewer = (GeneralViewerFragment) page(activity);
        assertEquals("debug note", ((TextView) viewer.getView().findViewById(R.id.textView)).getText().toString());

        open(activity, AppInfoActivity.AvailableViews.Misc);
        CrashReportFragment misc = (CrashReportFragment) page(activity);
        ListView pending = (ListView) misc.getView().findViewById(R.id.crashReportToUploadListView);
        // Item 0 of the pending list is compared with a String, so the adapter must hold file
        // names, not File objects.
        assertEquals("old.stacktrace", pending.getAdapter().getItem(0));

        // As the long press on a variant builds it
        Intent variantIntent = new Intent(app, AppInfoActivity.class);
        // A second activity is built from its own intent, and the first one stays built alongside
        // it.
        EnumUtils.serialize(AppInfoActivity.AvailableViews.VariantInfo).to(variantIntent);
        variantIntent.putExtra("variantId", "v-eye-gold");
        AppInfoActivity variantInfo = Robolectric.buildActivity(AppInfoActivity.class, variantIntent).setup().get();
        assertTrue(rows(page(variantInfo)).contains("sku: SKU-EYE-GOLD"));
    }

    @Test
    public void explorerGoesUpToTheRootAndStillListsIt() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        Intent intent = new Intent(app, AppInfoActivity.class);
        EnumUtils.serialize(AppInfoActivity.AvailableViews.Explorer).to(intent);
        AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
        ListFragment explorer = (ListFragment) page(activity);

        // ".." (row 0) up from the data directory to the root, then once more
        for (File dir = new File(app.getApplicationInfo().dataDir).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            explorer.getListView().performItemClick(null, 0, 0);
        }
        // Rows are newline-terminated, so startsWith("[..]\n") requires the first row's text to be
        // exactly "[..]".
        assertTrue(rows(explorer).startsWith("[..]\n"));
    }

    /** Taps the page's entry in the drawer. */
    private static void open(AppInfoActivity activity, AppInfoActivity.AvailableViews view) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Rows are clicked by ordinal, so this relies on the drawer listing pages in
        // AvailableViews order; the title check catches a page switch that did not happen.
        drawer.performItemClick(null, view.ordinal(), view.ordinal());
        ShadowLooper.idleMainLooper();
        assertEquals(view.toString(), activity.getTitle().toString());
    }

    private static Fragment page(AppInfoActivity activity) {
        // Pending fragment transactions are applied first; without this, findFragmentById could
        // still return the page shown before the last click.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The texts of a list page's rows, one line each. */
    private static String rows(Fragment page) {
        // The cast means this works only on list pages; passing the viewer page would throw
        // ClassCastException.
        ListAdapter adapter = ((ListFragment) page).getListAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convertView and parent builds a fresh row view for each position
            // rather than reusing one.
            text.append(texts(adapter.getView(i, null, null))).append('\n');
        }
        return text.toString();
    }

    private static String texts(android.view.View view) {
        // A TextView gives its text, and any other view is cast to ViewGroup with its children's
        // texts joined with no separator, so a row holding two TextViews "a" and "b" yields "ab".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String text = "";
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            text += texts(((android.view.ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    private static int positionOf(ListAdapter adapter, File file) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // equals is called on the expected File, so adapter items that are not Files never
            // match.
            if (file.equals(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(file + " not listed");
    }
}
