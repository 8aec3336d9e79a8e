/*
 * A country chooser overlay. After its layout is inflated, it connects a list to an adapter and
 * asks the application's data manager for the country list. When a handler message returns that
 * list, the control copies it, sorts it by name, preselects a country and tells the delegate. The
 * adapter reads the control's countryList directly, so a clicked row's position maps straight to
 * an entry. Tapping a row hides the control and reports the choice through the same delegate.
 */
package com.ellerix.lorealparisandroid.activities;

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
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CountriesModel;
import com.ellerix.lorealparisandroid.datamodels.CountryModel;
import com.ellerix.lorealparisandroid.datamodels.DataModelManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountryPickerControl extends RelativeLayout implements AdapterView.OnItemClickListener {
	
	static final String TAG = "CountryPickerControl";
	/**
	 * Shared by all instances and keyed by the code exactly as given, so "fr" and "FR" are
	 * separate entries. Only successful lookups are stored.
	 */
	private static Map<String, Integer> flags = new HashMap<>();
	
	private List<CountryModel> countryList;
	private CountryModel selectedCountry;
	private CountryAdapter adapter;
	private CountryPickerControlDelegate delegate;
	/**
	 * Read from styled attribute index 1, defaulting to true. When it is set, the server's
	 * best-guess code overrides the application's own country code for preselection.
	 */
	private boolean useBestGuessCountryCode;
	/**
	 * Read from styled attribute index 0 in the two-argument constructor and applied in
	 * onFinishInflate. With the one-argument constructor it stays 0.
	 */
	private int backgroundColor;
	
	/**
	 * Returns the cached id, or else resolves it by reflection and caches it. A code with no
	 * drawable returns -1 and is resolved again on every call, because misses are never cached.
	 */
	public static synchronized int getFlagIdForCountryCode(String countryCode) {
		Integer flag = flags.get(countryCode);
		if (flag == null) {
			int id = getFlagResId(countryCode);
			if (id != -1) {
				flag = id;
				flags.put(countryCode, flag);
			}
		}
		return (flag != null) ? flag : -1;
	}
	
	/**
	 * Reads the static int field in R.drawable named after the lowercased code, so "FR" reads
	 * field fr. Any failure, including a null code or a missing field, is caught and yields -1.
	 */
	public static int getFlagResId(String countryCode) {
		int res;
		try {
			// The flag drawable for "DO" is named "do_"
			if (countryCode.equals("DO")) {
				countryCode = "DO_";
			}
			
			Class drawable = R.drawable.class;
			Field field = drawable.getDeclaredField(countryCode.toLowerCase(Locale.US));
			res = field.getInt(field);
		} catch (Exception e) {
			e.printStackTrace();
			res = -1;
		}
		return res;
	}
	
	@SuppressWarnings("unused")
	public CountryPickerControl(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.control_country_picker, this);
	}
	public CountryPickerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.control_country_picker, this);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CountryPickerControl, 0, 0);
		backgroundColor = a.getColor(0, context.getResources().getColor(R.color.translucent_gray_80));
		useBestGuessCountryCode = a.getBoolean(1, true);
		// Released right after both values are read.
		a.recycle();
	}

	/**
	 * The no-argument Handler binds to the calling thread's looper, so the list is handled on that
	 * thread. Codes 1 and 2 are both handled as carrying a CountriesModel; any other code leaves
	 * the list unchanged.
	 */
	public void queryCountryList() {
		DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1 || msg.what == 2) {
					CountriesModel countries = (CountriesModel) msg.obj;
					onCountryListLoaded(countries);
				}
			}
		};
		dataModelManager.getCountryList(handler);
	}
	
	public List<CountryModel> getCountryList() {
		return countryList;
	}
	
	public CountryModel getSelectedCountry() {
		return selectedCountry;
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds state from scratch. If the model or its availableCountries is null, the delegate
	 * still receives an empty list and a null selection. This needs the adapter that
	 * onFinishInflate creates.
	 */
	private void onCountryListLoaded(CountriesModel countries) {
		selectedCountry = null;
		countryList = new ArrayList<>();
		LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();

		if (countries != null && countries.availableCountries != null) {
			String countryCode = app.getCountryCode();
			// For example, app code "US" and best guess "CA" give "CA"; a null or empty best guess
			// keeps "US".
			if (useBestGuessCountryCode && !Strings.isNullOrEmpty(countries.bestGuessCountryCode)) {
				countryCode = countries.bestGuessCountryCode;
			}

			for (CountryModel cm : countries.availableCountries) {
				countryList.add(cm);
				// If several entries share the code, the last one wins. If none match,
				// selectedCountry stays null.
				if (cm.code.equals(countryCode)) {
					selectedCountry = cm;
				}
			}
		} else {
			Log.e(TAG, "Get country list failed");
		}
		// Sorting after selection is harmless because the selection holds a reference, not an
		// index.
		Collections.sort(countryList, new CountryModelComparator());
		adapter.notifyDataSetChanged();
		
		if (delegate != null) {
			delegate.onCountriesLoaded(countryList);
			delegate.onCountrySelected(selectedCountry);
		}
	}
	
	@Override
	public void onFinishInflate() {
		ListView listView = (ListView) findViewById(R.id.countryList);
		listView.setOnItemClickListener(this);
		 
		adapter = new CountryAdapter(getContext(), R.id.countryList);
		listView.setAdapter(adapter);
		
		View v = findViewById(R.id.countryPickerOverlay);
		v.setBackgroundColor(backgroundColor);
		
		// Gobble up clicks.
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		// Skipped in the layout editor preview, so the preview never calls into the application's
		// data manager.
		if (!isInEditMode()) {
			queryCountryList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setVisibility(View.GONE);
		// The position indexes countryList directly; this works because the adapter's items are
		// that same list in the same order.
		selectedCountry = countryList.get(position);
		if (delegate != null) {
			delegate.onCountrySelected(selectedCountry);
		}
	}

	public void setDelegate(CountryPickerControlDelegate pickerDelegate) {
		delegate = pickerDelegate;
	}
	
	public interface CountryPickerControlDelegate {
		void onCountriesLoaded(List<CountryModel> countryList);
		void onCountrySelected(CountryModel selectedCountry);
	}
	
	public class CountryModelComparator implements Comparator<CountryModel>  {
		@Override
		public int compare(CountryModel o1, CountryModel o2) {
			// Uses case-sensitive String.compareTo, so "Zambia" sorts before "austria".
			return o1.name.compareTo(o2.name);
		}
	}
	
	/**
	 * Reads the outer countryList instead of ArrayAdapter storage, so replacing countryList and
	 * calling notifyDataSetChanged refreshes the rows.
	 */
	private class CountryAdapter extends ArrayAdapter<CountryModel>  {
		Context context;
		
		public CountryAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// Returns zero before the first load, while countryList is still null.
			return (countryList != null) ? countryList.size() : 0;
		}

		@Override
		public CountryModel getItem(int idx) {
			return countryList.get(idx);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getPosition(CountryModel item) {
			return countryList.indexOf(item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CountryListItem v = null;

			//First check to see if the view is null. if so, we have to inflate it.
			if (convertView == null) {
				if (context instanceof Activity) {
				    Activity act = (Activity) context;
				    // The root of this layout must be a CountryListItem for the cast to succeed.
				    v = (CountryListItem) act.getLayoutInflater().inflate(R.layout.view_country_list_item, parent, false);
				}
			} else {
				//if the view exists, reuse it
				v = (CountryListItem) convertView;
			}
			if (v != null) {
				CountryModel item = getItem(position);
				v.setCountry(item.name, item.code);
			}
			return v;
		}
	}

	public boolean getUseBestGuessCountryCode() {
		return useBestGuessCountryCode;
	}

	public void setUseBestGuessCountryCode(boolean useBestGuessCountryCode) {
		this.useBestGuessCountryCode = useBestGuessCountryCode;
	}
}
