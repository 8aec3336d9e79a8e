/*
 * A drop-down style country chooser: it asks the data model manager for the country list, fills a
 * ListView with the countries sorted by name, picks a default country and reports both the list
 * and each choice to a delegate. The adapter is created in onFinishInflate before queryCountryList
 * runs, because the load callback calls adapter.notifyDataSetChanged. The delegate should be set
 * before the load finishes, or it misses the initial onCountriesLoaded and onCountrySelected
 * calls. Flag drawables are looked up by reflection on R.drawable and cached in a static map
 * shared by all instances.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.common.base.Strings;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CountriesModel;
import com.ellerix.makeupgeniusandroid.datamodels.CountryModel;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountryPickerControl extends RelativeLayout implements AdapterView.OnItemClickListener {
    final static String TAG = "CountryPickerControl";

    public static interface CountryPickerControlDelegate {
        void onCountriesLoaded(List<CountryModel> countryList);
        void onCountrySelected(CountryModel country);
    }

    private List<CountryModel> countryList = null;
    private CountryModel selectedCountry = null;
    private CountryPickerControlDelegate delegate;
    private CountryAdapter adapter;
    private int backgroundColor;

    private boolean useBestGuessCountryCode;

    /**
     * Cache from country code to drawable id, shared across instances; only successful lookups are
     * stored, so a code with no drawable is retried by reflection each time.
     */
    private static Map<String, Integer> flags = new HashMap<>();

    /**
     * Synchronized because the static map is shared, and HashMap cannot take concurrent writes;
     * returns -1 when no drawable field matches the code.
     */
    static synchronized public int getFlagIdForCountryCode(String cc) {
        Integer flagId = flags.get(cc);
        if (flagId == null) {
            flagId = getFlagResId(cc);
            if (flagId != -1) {
                flags.put(cc, flagId);
            }
        }
        return flagId == null ? -1 : flagId;
    }

    /**
     * Maps a code to a field of R.drawable by its lower-cased name, read reflectively; for example
     * "FR" reads field fr. Any failure, including a missing field, is caught and yields -1.
     */
    static public int getFlagResId(String countryCode) {
        int id = -1;
        try {
            // A Java field cannot be named do, since that is a keyword, so "DO" is looked up as
            // do_.
            String countryCodeMod = countryCode.equals("DO") ? "DO_" : countryCode;
            Field flagField = R.drawable.class.getDeclaredField(countryCodeMod.toLowerCase(Locale.US));
            id = flagField.getInt(flagField);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public CountryPickerControl(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_country_picker, this);

    }

    public CountryPickerControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_country_picker, this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CountryPickerControl, 0, 0);
        // Attribute index 0 of the CountryPickerControl styleable; when it is absent the
        // best-guess code is used by default.
        useBestGuessCountryCode = a.getBoolean(0, true);
        a.recycle();
    }

    public void queryCountryList() {
        DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        // A no-argument Handler binds to the looper of the calling thread, so handleMessage runs
        // on that thread. Any other what value is ignored, and the list keeps its previous
        // contents.
        dataModelManager.getCountryList(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 1: loaded from the API, 2: loaded from cache
                if (msg.what == 1 || msg.what == 2) {
                    CountriesModel countriesModel = (CountriesModel)msg.obj;
                    onCountryListLoaded(countriesModel);
                }
            }
        });
    }

    public List<CountryModel> getCountryList() {
        return countryList;
    }

    public CountryModel getSelectedCountry() {
        return selectedCountry;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void onCountryListLoaded(CountriesModel countriesModel) {
        // Resetting first means a load with no matching code, or a failed load, reports a null
        // selection rather than a stale one.
        selectedCountry = null;

        countryList = new ArrayList<>();
        LOrealParisAndroidApplication application = LOrealParisAndroidApplication.getInstance();
        if (countriesModel != null && countriesModel.availableCountries != null) {
            // The app's stored country code is the default. When the flag is on and the server's
            // best guess is non-empty, for example "FR", the best guess wins instead.
            String currentCountryCode = application.getCountryCode();
            if (useBestGuessCountryCode && ! Strings.isNullOrEmpty(countriesModel.bestGuessCountryCode)) {
                currentCountryCode = countriesModel.bestGuessCountryCode;
            }
            for (CountryModel countryModel : countriesModel.availableCountries) {
                countryList.add(countryModel);

                // If several entries share the code, the last one in server order is selected.
                if (countryModel.code.equals(currentCountryCode) ) {
                    selectedCountry = countryModel;
                }
            }
        } else {
            Log.e(TAG, "Get country list failed");
        }
        // Sorting after selection is harmless: selectedCountry holds the object itself, not an
        // index.
        Collections.sort(countryList, new CountryModelComparator());
        adapter.notifyDataSetChanged();

        // Fires on failure too, with an empty list and a null selection.
        if (delegate != null) {
            delegate.onCountriesLoaded(countryList);
            delegate.onCountrySelected(selectedCountry);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        ListView lv = (ListView)findViewById(R.id.countryList);
        lv.setOnItemClickListener(this);
        adapter = new CountryAdapter(getContext(), R.id.countryList);
        lv.setAdapter(adapter);

        View v = findViewById(R.id.countryPickerOverlay);
        // Zero, the field's default, leaves the overlay background from the layout in place.
        if (backgroundColor != 0) {
            v.setBackgroundColor(backgroundColor);
        }
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // sink click so that it doesn't go through to the elements underneath
            }
        });

        // Skips the network load inside the layout editor, where the application singleton is not
        // available.
        if (! isInEditMode()) {
            queryCountryList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setVisibility(GONE);
        // position indexes the sorted countryList, which is the adapter's own backing list.
        selectedCountry = countryList.get(position);
        if (delegate != null) {
            delegate.onCountrySelected(selectedCountry);
        }
    }

    public void setDelegate(CountryPickerControlDelegate del) {
        this.delegate = del;
    }

    public boolean getUseBestGuessCountryCode() {
        return useBestGuessCountryCode;
    }

    public void setUseBestGuessCountryCode(boolean useBestGuessCountryCode) {
        this.useBestGuessCountryCode = useBestGuessCountryCode;
    }

    public class CountryModelComparator implements Comparator<CountryModel> {
        @Override
        public int compare(CountryModel lhs, CountryModel rhs) {
            // Case-insensitive name order, so "albania" sorts before "Brazil".
            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    }

    /**
     * Reads the outer countryList directly instead of ArrayAdapter's internal list, which stays
     * empty. Because of that, notifyDataSetChanged alone refreshes the ListView after each load.
     */
    private class CountryAdapter extends ArrayAdapter<CountryModel> {
        Context context;

        public CountryAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reports zero rows before the first load, while countryList is still null.
            return countryList != null ? countryList.size() : 0;
        }

        @Override
        public CountryModel getItem(int position) {
            return countryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getPosition(CountryModel item) {
            return countryList.indexOf(item);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountryListItem view = null;
            // Inflates a new row only when the ListView has none to recycle; otherwise the
            // recycled row is relabelled.
            if (convertView == null) {
                if (context instanceof Activity) {
                    Activity act = (Activity)context;
                    view = (CountryListItem)act.getLayoutInflater().inflate(R.layout.view_country_list_item, parent, false);
                }
            }
            else {
                view = (CountryListItem)convertView;
            }

            if (view != null) {
                CountryModel item = getItem(position);
                view.setCountry(item.name, item.code);
            }

            return view;
        }
    }

}
