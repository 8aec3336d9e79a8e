/*
 * Shows a debug screen with a navigation drawer that switches between fragments for app details, a
 * directory explorer, look and variant data, and crash reports. The drawer titles and the fragment
 * classes both come from infoList, whose order must match the AvailableViews enum: a click turns a
 * list position into an enum value, and selectItem turns that value's ordinal back into a list
 * index. The first view shown is read from the launching intent, and the app info view is used if
 * that fails.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.lorealparisandroid.activities.CrashReportFragment;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.build.MakeupGeniusAndroidVersion;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.MiscUtils;

import java.util.AbstractMap;
import java.util.List;

public class AppInfoActivity extends CameraActivity {
    /**
     * Order matters: each ordinal indexes infoList and the drawer rows, so a new value needs an
     * entry at the same position in initInfoList.
     */
    public static enum AvailableViews {AppInfo, Explorer, LookInfo, VariantInfo, Misc}

    private DrawerLayout drawerLayout;
    private List<AbstractMap.SimpleEntry<String, Class<?>>> infoList;
    private ListView drawerListView;
    private ActionBarDrawerToggle drawerToggle;

    public static class AppInfoFragment extends ListFragment {
        /**
         * Parallel lists: the key and the value at the same index form one row.
         */
        List<String> keyList, valList;
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            keyList = Lists.newArrayList();
            valList = Lists.newArrayList();

            LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
            String url = app.getDataModelManager().getMonolithicURL(app.getCountryCode());
            keyList.add("URL: ");
            valList.add(url);
            keyList.add("Monolithic Etag: ");
            valList.add(CachedHttpDownloader.getCachedEtag(url));
            keyList.add("Version: ");
            valList.add("3.1.2.3322");
            keyList.add("Change Set: ");
            valList.add("a0af5a15e7f6");
            keyList.add("Labels: ");
            String labels = "";
            // Each label gets a leading space, so the labels a and b appear as " a b".
            for (String label : MakeupGeniusAndroidVersion.LABELS) {
                labels += " " + label;
            }
            valList.add(labels);
            keyList.add("Screen size: ");
            valList.add(MiscUtils.getScreenSizeString(getActivity()));
            keyList.add("Screen density: ");
            valList.add(MiscUtils.getScreenDensityString(getActivity()));
            keyList.add("KeyHashes: ");
            valList.add(MiscUtils.getKeyHashes(getActivity(), getActivity().getApplicationContext().getPackageName()).toString());

            // Resource 0 is never inflated because getView is overridden; each call builds a new
            // two-TextView row and ignores convertView.
            setListAdapter(new ArrayAdapter<String>(getActivity(), 0, keyList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView keyTextView = new TextView(getActivity());
                    TextView valTextView = new TextView(getActivity());
                    keyTextView.setText(keyList.get(position));
                    valTextView.setText(valList.get(position));

                    LinearLayout row = new LinearLayout(getActivity());
                	row.setOrientation(LinearLayout.HORIZONTAL);

                	row.addView(keyTextView);
                	row.addView(valTextView);
                	return row;
                };
            });
            // Returns the ListFragment's default list layout, which the adapter set above fills.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * Entries must follow AvailableViews order, and each class is created by reflection in
     * selectItem, so it needs a public no-argument constructor.
     */
    private void initInfoList() {
        infoList = Lists.newArrayList();
        infoList.add(new AbstractMap.SimpleEntry<String, Class<?>>(AvailableViews.AppInfo.toString(), AppInfoFragment.class));
        infoList.add(new AbstractMap.SimpleEntry<String, Class<?>>(AvailableViews.Explorer.toString(), DirectoryExplorerFragment.class));
        infoList.add(new AbstractMap.SimpleEntry<String, Class<?>>(AvailableViews.LookInfo.toString(), LookInfoFragment.class));
        infoList.add(new AbstractMap.SimpleEntry<String, Class<?>>(AvailableViews.VariantInfo.toString(), VariantInfoFragment.class));
        infoList.add(new AbstractMap.SimpleEntry<String, Class<?>>(AvailableViews.Misc.toString(), CrashReportFragment.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerListView = (ListView)findViewById(R.id.left_drawer);

        initInfoList();
        //Get the titles of the drawers
        drawerListView.setAdapter(new ArrayAdapter<String>(this, R.layout.view_app_info_list_item, Lists.transform(infoList, new Function<AbstractMap.SimpleEntry<String, Class<?>>, String>() {
            @Override
            public String apply(AbstractMap.SimpleEntry<String, Class<?>> arg0) {
                return arg0.getKey();
            }
        })));
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(AvailableViews.values()[position]);
            }
        });
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_launcher, R.string.yes, R.string.no);
        drawerLayout.setDrawerListener(drawerToggle);
        AvailableViews initialView;
        try {
            // Any exception, whether from reading the enum out of the intent or from selectItem,
            // falls back to the app info view.
            initialView = EnumUtils.deserialize(AvailableViews.class).from(getIntent());
            selectItem(initialView);
        } catch(Exception e) {
            //Default to showing the app info view
            selectItem(AvailableViews.AppInfo);
        }
    }

    @Override
    public void onBackPressed() {
        // Back pops one fragment if any are on the back stack; otherwise it closes the screen.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the item first, so the home button opens and closes the
        // drawer.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    // Shows the fragment for the item selected in the navigation drawer
    private void selectItem(AvailableViews item) {
        FragmentManager fragmentManager = getFragmentManager();
        try {
            //Clean up any back stack fragments
            while (fragmentManager.popBackStackImmediate()); //Pop android fragments
            // Clearing the back stack first means pressing back from any drawer view finishes the
            // activity; any failure here, such as instantiation, is only printed.
            fragmentManager.beginTransaction().replace(R.id.content_frame, (Fragment) infoList.get(item.ordinal()).getValue().newInstance()).commit();
            drawerListView.setItemChecked(item.ordinal(), true);
            setTitle(infoList.get(item.ordinal()).getKey());
            drawerLayout.closeDrawer(drawerListView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
