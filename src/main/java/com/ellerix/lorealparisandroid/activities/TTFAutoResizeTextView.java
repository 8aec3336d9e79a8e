/*
 * An auto-resizing text view whose typeface is loaded from app assets under "fonts/", named by the
 * TTF font attribute and optionally bold. Only the attribute constructor reads the layout
 * attributes. Views made in code keep the default typeface unless setCustomFont is called.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import com.ellerix.lorealparisandroid.R;
import com.ellerix.miscutilsandroid.AutoResizeTextView;

public class TTFAutoResizeTextView extends AutoResizeTextView
{
	// ================= Constants ====================
	
	private static final String TAG = "TTFAutoResizeTextView";
	
	// ================= Construction ==========
	
	public TTFAutoResizeTextView(Context context) 
	{
		super(context);
	}
	
	public TTFAutoResizeTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
        setCustomFont(context, attrs);
	}
	
	// =============== Internals ===================
	
	private void setCustomFont(Context ctx, AttributeSet attr)
	{
		if(!isInEditMode())
		{
			// Skipped in the layout editor; the attribute array is recycled once both values are
			// read.
			TypedArray array = ctx.obtainStyledAttributes(attr, R.styleable.TTF);
			String customFont = array.getString(R.styleable.TTF_font);
			boolean bold = array.getBoolean(R.styleable.TTF_bold, false);
			setCustomFont(ctx, customFont, bold);
			array.recycle();
		}
	}
	
	/**
	 * The path is "fonts/" plus the asset name, so "Foo.ttf" loads "fonts/Foo.ttf". A load failure
	 * is logged and returns false, leaving the current typeface in place.
	 */
	public boolean setCustomFont(Context ctx, String asset, boolean bold) 
	{
	    Typeface typeface;
	    try 
	    {
	        typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + asset);
	    } catch (Exception e) 
	    {
	        e.printStackTrace();
	        Log.e(TAG, "Could not get typeface: "+e.getMessage());
	        return false;
	    }
	    // Bold is applied as a style on top of the loaded face, not as a separate asset.
	    setTypeface(typeface, bold?Typeface.BOLD:Typeface.NORMAL);
	    return true;
	}

}
