/*
 * An auto-resizing text view that, when inflated from XML, loads its typeface from a file under
 * the assets' fonts folder named by the TTF styleable attributes, optionally in bold.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.miscutilsandroid.AutoResizeTextView;

public class TTFAutoResizeTextView extends AutoResizeTextView {
    private static final String TAG = "TTFAutoResizeTextView";

    public TTFAutoResizeTextView(Context context) {
        super(context);
    }

    public TTFAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the XML constructor applies a custom font; the code-only constructor keeps the
        // default typeface until setCustomFont is called.
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        // Skipped when isInEditMode() reports a layout-editor preview.
        if (!isInEditMode()) {
            TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.TTF);
            // Index 0 is the font file name and index 1 the bold flag, which defaults to false;
            // they follow the attribute order in R.styleable.TTF.
            String customFont = ta.getString(0);
            boolean bold = ta.getBoolean(1, false);

            setCustomFont(ctx, customFont, bold);

            ta.recycle();
        }
    }

    /**
     * Returns false and leaves the current typeface when loading fails; bold is applied only
     * through the style argument of setTypeface.
     */
    public boolean setCustomFont(Context ctx, String assetName, boolean bold) {
        Typeface tf = null;
        int typefaceStyle = Typeface.NORMAL;

        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + assetName);
            if (bold) typefaceStyle = Typeface.BOLD;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf, typefaceStyle);
        return true;
    }
}
