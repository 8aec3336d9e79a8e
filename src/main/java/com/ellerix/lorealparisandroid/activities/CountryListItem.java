/*
 * List row showing a country's name and flag; setCountry fills the inflated children, and the flag
 * image is set only when the flag lookup returns an id other than -1, otherwise the previous image
 * is left unchanged.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerix.lorealparisandroid.R;

public class CountryListItem extends RelativeLayout {

	public CountryListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    public CountryListItem(Context context) {
        super(context);
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setCountry(String countryName, String countryCode) {
        TextView countryTv = (TextView) findViewById(R.id.countryListItem);
        countryTv.setText(countryName);

        int resID = CountryPickerControl.getFlagIdForCountryCode(countryCode);
        if(resID != -1) {
	        ImageView flagImage = (ImageView)findViewById(R.id.flagImage);
	        flagImage.setImageResource(resID);
        }
    }
}
