/*
 * A plain TextView that loads its typeface from "fonts/" in app assets, using the TTF font and
 * bold attributes. Both attribute constructors apply the font at creation, and the single-argument
 * constructor leaves the default typeface.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.ellerix.lorealparisandroid.R;

public class TTFTextView extends TextView
{
	// ================= Constants ====================
	
	private static final String TAG = "TTFTextView";
	
	// ================= Construction ==========
	
	public TTFTextView(Context context) 
	{
		super(context);
	}
	
	public TTFTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
        setCustomFont(context, attrs);
	}
	
	public TTFTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
        setCustomFont(context, attrs);
	}
	
	// =============== Internals ===================
	
	private void setCustomFont(Context ctx, AttributeSet attr)
	{
		if(!isInEditMode())
		{
			// Reads the font name and bold flag (default false) and recycles the array afterwards;
			// this is skipped in edit mode, where assets are not loaded.
			TypedArray array = ctx.obtainStyledAttributes(attr, R.styleable.TTF);
			String customFont = array.getString(R.styleable.TTF_font);
			boolean bold = array.getBoolean(R.styleable.TTF_bold, false);
			setCustomFont(ctx, customFont, bold);
			array.recycle();
		}
	}
	
	/**
	 * Also callable from code. It returns true once the typeface is applied, and returns false
	 * after logging when the asset cannot be created, with nothing changed.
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
	    // The style argument makes bold true give Typeface.BOLD, and false give NORMAL.
	    setTypeface(typeface, bold?Typeface.BOLD:Typeface.NORMAL);
	    return true;
	}

}
