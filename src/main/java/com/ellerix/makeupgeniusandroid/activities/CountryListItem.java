/*
 * Row view for a country list that shows the country name and, when a flag resource exists for the
 * code, the flag image.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.R;

public class CountryListItem extends RelativeLayout
{
  public CountryListItem(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public CountryListItem(Context context)
  {
    super(context);
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
  }

  public void setCountry(String country, String countryCode)
  {
    final TextView countryTv = (TextView) this.findViewById(R.id.countryListItem);
    countryTv.setText(country);

    int resId = CountryPickerControl.getFlagIdForCountryCode(countryCode);
    // -1 means no flag is known for the code; the image view is then left with whatever image it
    // already had.
    if (resId != -1)
    {
      final ImageView flagImage = (ImageView) this.findViewById(R.id.flagImage);
      flagImage.setImageResource(resId);
    }
  }
}
