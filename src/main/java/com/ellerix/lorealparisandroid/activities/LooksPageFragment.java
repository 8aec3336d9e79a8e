/*
 * Shows the looks of one tab in a grid and hands the tapped look back to the calling activity. The
 * activity sets the page before the pager shows the fragment, and when the view is created the
 * grid gets an adapter that filters the data manager's looks once by the page's tab type. Tapping
 * a look records an analytics event, sets a RESULT_OK result carrying the look identifier and
 * calls finishInternalActivity on the hosting CameraActivity; outside Production a long press
 * opens the look's info view instead. notifyDataSetChanged lets the activity redraw the grid after
 * the network returns.
 */
package com.ellerix.lorealparisandroid.activities;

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
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.LookModel;
import com.ellerix.lorealparisandroid.datamodels.LookTabModel;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.miscutilsandroid.MiscUtils;
import com.ellerix.miscutilsandroid.ViewUtils;

import java.util.ArrayList;

import ly.count.android.api.Countly;

// Looks fragment, which contains the actual look images.
public class LooksPageFragment extends Fragment {
    private LooksActivity.Page page;

    private GridView gridView;

    public void setPage(LooksActivity.Page page) {
        this.page = page;
    }

    /**
     * Does nothing before the view exists; the look list is not filtered again, and only the cells
     * are redrawn.
     */
    public void notifyDataSetChanged() {
        if (gridView != null) {
            LooksAdapter adapter = (LooksAdapter)gridView.getAdapter();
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
        // explicitly free all views on the fragment's main view
        ViewUtils.unbindDrawables(getView());
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_looks_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridView = (GridView)view.findViewById(R.id.looksPageGridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long id) {
                LookModel look = (LookModel)adapterView.getItemAtPosition(itemIndex);

                Countly.sharedInstance().recordEvent("Looks-SelectLook", ImmutableMap.of("LookId", look.identifier), 1);

                Intent result = new Intent();
                result.putExtra(LooksActivity.SELECTED_LOOK_ID, look.identifier);
                // The result is set before finishInternalActivity is called, and the cast on the
                // next line requires the hosting activity to be a CameraActivity.
                getActivity().setResult(Activity.RESULT_OK, result);

                ((CameraActivity)LooksPageFragment.this.getActivity()).finishInternalActivity();
            }
        });
        if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View v, int itemIndex, long id) {
                    Intent intent = new Intent(LooksPageFragment.this.getActivity(), AppInfoActivity.class);
                    EnumUtils.serialize(AppInfoActivity.AvailableViews.LookInfo).to(intent);
                    intent.putExtra("lookId", ((LookModel) adapterView.getItemAtPosition(itemIndex)).identifier);
                    ((CameraActivity)LooksPageFragment.this.getActivity()).startInternalActivity(intent);
                    // Returning true consumes the long press, so the item click listener does not
                    // also fire.
                    return true;
                }
            });
        }

        // The resource id goes to ArrayAdapter but is never used, since getView, getCount and
        // getItem are all overridden.
        LooksAdapter adapter = new LooksAdapter(getActivity(), R.id.lookItemNameTextView);
        // updateLooks must run before setAdapter, because items stays null until then and getCount
        // reads it.
        adapter.updateLooks();
        gridView.setAdapter(adapter);
    }

    /**
     * Serves the filtered list held in items instead of ArrayAdapter's own storage; reads and the
     * swap of the list all go through one lock.
     */
    private class LooksAdapter extends ArrayAdapter<LookModel> {
        private static final int NUM_COLUMNS_PORTRAIT = 2;
        private static final int NUM_COLUMNS_LANDSCAPE = 3;
        private static final int COLUMN_SPACING = 10;
        private static final float ITEM_ASPECT_RATIO_MUG = 1.075f;
        /**
         * Cell height over width; portrait grids have two columns and landscape grids three, with
         * a spacing of 10 pixels.
         */
        private static final float ITEM_ASPECT_RATIO_MESSENGER = .95f;

        public ArrayList<LookModel> items;
        private final Object lock = new Object();

        public LooksAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getPosition(LookModel item) {
            synchronized (lock) {
                return items.indexOf(item);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LookItemView rowView;

            if (convertView == null) {
                rowView = (LookItemView)LooksPageFragment.this.
                        getActivity().
                        getLayoutInflater().
                        inflate(R.layout.view_look_item, parent, false);
            } else {
                rowView = (LookItemView)convertView;
            }

            // A recycled cell gets the new look before its size is set again.
            rowView.setLook(getItem(position));

            int numColumns = (MiscUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE) ?
                    NUM_COLUMNS_LANDSCAPE : NUM_COLUMNS_PORTRAIT;
            float aspectRatio = (LOrealParisAndroidConstants.APP_FLAVOR == LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger) ?
                    ITEM_ASPECT_RATIO_MESSENGER : ITEM_ASPECT_RATIO_MUG;
            // Each column gets an equal share of the grid width less the spacing; a 1080-pixel
            // portrait grid gives cells 1080 / 2 - 1 * 10 = 530 wide and (int)(530 * 1.075) = 569
            // tall.
            int width = parent.getWidth() / numColumns - (numColumns - 1) * COLUMN_SPACING;
            int height = (int)(width * aspectRatio);

            rowView.resize(width, height);

            return rowView;
        }

        public void updateLooks() {
            // Model being used: get all looks and produce intersection sets based on look type.
            ArrayList<LookModel> looks = Lists.newArrayList(LOrealParisAndroidApplication.getInstance().getDataModelManager().getLooks());
            ArrayList<LookModel> filteredModels = null;

            final LookTabModel tab = page.getLookTab();

            // The filter runs once per call on a copy of all looks, so later data changes show
            // only after another call.
            switch (tab.tabType) {
                case LooksTabTypeAll:
                    filteredModels = looks;
                    break;
                case LooksTabTypeTags:
                    filteredModels = Lists.newArrayList(Iterators.filter(looks.iterator(), new Predicate<LookModel>() {
                        @Override
                        public boolean apply(LookModel modelObj) {
                            // A look stays if it shares at least one tag with the tab; tab tags
                            // {a, b} and look tags {b, c} share b, so that look is kept.
                            return Sets.intersection(tab.tags, modelObj.tags).size() > 0;
                        }
                    }));
                    break;
                case LooksTabTypeDesigner:
                    filteredModels = Lists.newArrayList(Iterators.filter(looks.iterator(), new Predicate<LookModel>() {
                        @Override
                        public boolean apply(LookModel modelObj) {
                            // Compares by reference, so only a look holding the same designer
                            // object as the tab passes.
                            return modelObj.designer == tab.designer;
                        }
                    }));
                    break;
            }
            synchronized (lock) {
                // The new list replaces the old one under the lock, so readers see either the old
                // list or the new list whole.
                items = filteredModels;
            }
        }
    }
}
