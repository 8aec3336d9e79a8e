/*
 * Shows one look tab as a grid of looks. LooksActivity hands each fragment its Page through
 * setPage. Once the view exists, onViewCreated builds a grid whose adapter fills itself from the
 * application's look list, filtered by the tab's type. Tapping a look returns it as the activity
 * result and closes the screen, and outside production a long press opens a look info screen.
 * notifyDataSetChanged lets the activity ask the grid to redraw.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookTabModel;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.MiscUtils;
import com.ellerix.miscutilsandroid.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class LooksPageFragment extends Fragment {
    /**
     * Must be set before the view is created, since updateLooks reads its tab.
     */
    private LooksActivity.Page page;
    /**
     * Null until onViewCreated builds the grid, and it stays null while the application is not
     * initialized.
     */
    private GridView gridView;

    public void setPage(LooksActivity.Page page) {
        this.page = page;
    }

    /**
     * Tells the grid's adapter, if there is one, that its data has changed.
     */
    public void notifyDataSetChanged() {
        if (gridView != null) {
            LooksAdapter adapter = (LooksAdapter) gridView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across a configuration change, so that the fragment the pager finds again still has
        // its page.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // Releases drawables held by the view tree while the view still exists.
        ViewUtils.unbindDrawables(getView());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_looks_page, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Before the application is initialized the grid gets no listeners and no adapter.
        if (LOrealParisAndroidApplication.getInstance().isInitialized()) {
            gridView = (GridView) view.findViewById(R.id.looksPageGridView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LookModel look = (LookModel) parent.getItemAtPosition(position);
                    IMAnalytics.TrackEvent("Looks-SelectLook", ImmutableMap.of("LookId", look.identifier));

                    // Returns the look's identifier to the caller under SELECTED_LOOK_ID with
                    // RESULT_OK, then ends the host activity.
                    Intent responseIntent = new Intent();
                    responseIntent.putExtra(LooksActivity.SELECTED_LOOK_ID, look.identifier);
                    getActivity().setResult(Activity.RESULT_OK, responseIntent);
                    ((CameraActivity) getActivity()).finishInternalActivity();
                }
            });
            if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
                gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getActivity(), AppInfoActivity.class);
                        // The view to show reaches AppInfoActivity as a serialized enum, with the
                        // look's identifier under "lookId".
                        EnumUtils.serialize(AppInfoActivity.AvailableViews.LookInfo).to(intent);
                        LookModel look = (LookModel) parent.getItemAtPosition(position);
                        intent.putExtra("lookId", look.identifier);
                        ((CameraActivity) getActivity()).startInternalActivity(intent);
                        // Returning true consumes the long press, so no click follows.
                        return true;
                    }
                });
            }

            // The list is loaded before the adapter is attached, because getCount reads items,
            // which stays null until updateLooks runs.
            LooksAdapter adapter = new LooksAdapter(LooksPageFragment.this.getActivity(), R.id.lookItemNameTextView);
            adapter.updateLooks();
            gridView.setAdapter(adapter);
        }
    }

    private class LooksAdapter extends ArrayAdapter<LookModel> {

        /**
         * updateLooks replaces the whole list under lock. The count, item and position lookups
         * read it under the same lock instead of the ArrayAdapter's own list.
         */
        public ArrayList<LookModel> items;
        private final Object lock = new Object();
        /**
         * Pixels per density-independent pixel, used to turn COLUMN_SPACING into pixels.
         */
        private float density;

        /**
         * Gap between columns and at both edges, in density-independent pixels.
         */
        private static final int COLUMN_SPACING = 10;
        private static final float ITEM_ASPECT_RATIO_MESSENGER = 0.95f;
        private static final float ITEM_ASPECT_RATIO_MUG = 1.075f;
        private static final int NUM_COLUMNS_PORTRAIT = 2;
        private static final int NUM_COLUMNS_LANDSCAPE = 3;

        public LooksAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            density = LooksPageFragment.this.getResources().getDisplayMetrics().density;
        }

        @Override
        public int getCount() {
            synchronized (lock) {
                return items.size();
            }
        }

        @Override
        public LookModel getItem(int position) {
            synchronized (lock) {
                return items.get(position);
            }
        }

        @Override
        public long getItemId(int i) {
            // Ids are plain positions, so they change whenever the list does.
            return i;
        }

        @Override
        public int getPosition(LookModel aLook) {
            synchronized (lock) {
                return items.indexOf(aLook);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LookItemView itemView;
            // Reuses a recycled cell when the grid offers one, and setLook then overwrites
            // everything it showed.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                itemView = (LookItemView) inflater.inflate(R.layout.view_look_item, parent, false);
            }
            else {
                itemView = (LookItemView) convertView;
            }
            itemView.setLook(getItem(position));

            // Determine how many columns there are and the aspect ratio
            int numColumns = MiscUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE ? NUM_COLUMNS_LANDSCAPE : NUM_COLUMNS_PORTRAIT;
            float aspectRatio;
            if (LOrealParisAndroidConstants.APP_FLAVOR == LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger)
            {
                aspectRatio = ITEM_ASPECT_RATIO_MESSENGER;
            }
            else
            {
                aspectRatio = ITEM_ASPECT_RATIO_MUG;
            }

            parent.getWidth();
            // Example: with width 1080 px, density 3 and portrait, spacing is 10 × 3 gaps × 3 = 90
            // px, so each cell is (1080 − 90) / 2 = 495 px wide. Landscape has four gaps for three
            // columns.
            int itemWidth = (int) ((parent.getWidth() - COLUMN_SPACING * (numColumns + 1) * density) / numColumns);
            // With the 1.075 ratio, a cell 495 px wide becomes (int)(495 × 1.075) = 532 px high.
            // LookItemView.resize then sizes the thumbnail inside it.
            int itemHeight = (int) (itemWidth * aspectRatio);
            itemView.resize(itemWidth, itemHeight);
            return itemView;
        }

        public void updateLooks() {
            LOrealParisAndroidApplication application = LOrealParisAndroidApplication.getInstance();
            // Copied into a new list, so filtering and the adapter never touch the data model's
            // own collection.
            List<LookModel> looksList = Lists.newArrayList(application.getDataModelManager().getLooks());

            ArrayList<LookModel> tempList = null;
            final LookTabModel lookTab = page.getLookTab();
            switch (lookTab.tabType) {
                case LooksTabTypeAll:
                    // The cast holds because Lists.newArrayList returns an ArrayList.
                    tempList = (ArrayList<LookModel>) looksList;
                    break;
                case LooksTabTypeTags:
                    tempList = Lists.newArrayList(Iterators.filter(looksList.iterator(), new Predicate<LookModel>() {
                        @Override
                        public boolean apply(LookModel lookModel) {
                            // A look is kept when it shares at least one tag with the tab; for
                            // example, tab {lips, eyes} and look {eyes} intersect in one tag.
                            return Sets.intersection(lookTab.tags, lookModel.tags).size() > 0;
                        }
                    }));
                    break;
                case LooksTabTypeDesigner:
                    tempList = Lists.newArrayList(Iterators.filter(looksList.iterator(), new Predicate<LookModel>() {
                        @Override
                        public boolean apply(LookModel lookModel) {
                            // Reference comparison: the look must point to the same designer
                            // object as the tab, and a look without a designer matches a tab
                            // without one.
                            return lookModel.designer == lookTab.designer;
                        }
                    }));
                    break;
            }

            synchronized (lock) {
                // The filtered list is built outside the lock and only the reference swap is
                // guarded, so readers see either the old list or the new one in full.
                items = tempList;
            }
        }
    }
}
