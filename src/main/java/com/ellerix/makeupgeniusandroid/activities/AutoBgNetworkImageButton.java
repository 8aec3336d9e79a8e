/*
 * Shows images like its network image view parent, but wraps every drawable it is given in an
 * SAutoBgButtonBackgroundDrawable before display.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ellerix.miscutilsandroid.SAutoBgButtonBackgroundDrawable;

/**
 * Network image view whose image drawables are wrapped in an SAutoBgButtonBackgroundDrawable
 */
public class AutoBgNetworkImageButton extends CustomNetworkImageView {
    public AutoBgNetworkImageButton(final Context context) {
        super(context);
    }

    public AutoBgNetworkImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoBgNetworkImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageResource(int resId) {
        // Goes through setImageDrawable, so resource images get the same wrapping as every other
        // drawable.
        setImageDrawable(getResources().getDrawable(resId));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        final SAutoBgButtonBackgroundDrawable bgDrawable = new SAutoBgButtonBackgroundDrawable(drawable);
        super.setImageDrawable(bgDrawable);
    }
}
