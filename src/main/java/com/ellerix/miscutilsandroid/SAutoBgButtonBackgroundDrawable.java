package com.ellerix.miscutilsandroid;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Wraps a button's image so the button needs no separate pressed or disabled images: pressed, the
 * image is darkened; disabled, it is faded.
 */
public class SAutoBgButtonBackgroundDrawable extends LayerDrawable {

    private static final int DISABLED_ALPHA = 100;
    private static final int ENABLED_ALPHA = 255;

    private final ColorFilter pressedFilter = new LightingColorFilter(Color.LTGRAY, 1);

    /**
     * The layer is the drawable's own copy: ImageView clears the bitmap of the one BitmapDrawable that
     * setImageBitmap reuses as soon as another drawable, such as this wrapper, is set.
     */
    public SAutoBgButtonBackgroundDrawable(Drawable drawable) {
        super(new Drawable[] { drawable != null && drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable().mutate() : drawable });
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean pressed = false;

        for (int state : states) {
            if (state == android.R.attr.state_enabled) enabled = true;
            else if (state == android.R.attr.state_pressed) pressed = true;
        }

        mutate();
        if (!enabled) {
            setColorFilter(null);
            setAlpha(DISABLED_ALPHA);
        } else if (pressed) {
            setColorFilter(pressedFilter);
            setAlpha(ENABLED_ALPHA);
        } else {
            setColorFilter(null);
            setAlpha(ENABLED_ALPHA);
        }

        invalidateSelf();

        super.onStateChange(states);
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
