/*
 * A TextView whose XML constructors load a typeface from a file under the assets' fonts folder,
 * named by the TTF styleable attributes along with an optional bold flag.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.ellerix.makeupgeniusandroid.R;

public class TTFTextView extends TextView {
    private static final String TAG = "TTFTextView";

    public TTFTextView(Context context) {
        super(context);
    }

    /**
     * Both attribute-taking constructors apply the font; the single-argument one keeps the default
     * until setCustomFont is called.
     */
    public TTFTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TTFTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        if (!isInEditMode()) {
            TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.TTF);
            // Index 0 is the font file name and index 1 the bold flag, which defaults to false, in
            // R.styleable.TTF attribute order.
            String customFont = ta.getString(0);
            boolean bold = ta.getBoolean(1, false);

            setCustomFont(ctx, customFont, bold);

            ta.recycle();
        }
    }

    /**
     * "fonts/" is prefixed to assetName, so a name such as a.ttf loads fonts/a.ttf; any load error
     * is logged and reported as false, leaving the existing typeface.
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
