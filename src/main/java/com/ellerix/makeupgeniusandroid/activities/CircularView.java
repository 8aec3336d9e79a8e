/*
 * Draws a filled circle in the paint's colour (black until setColor is called), its diameter the
 * smaller side of the area inside the padding and its centre that area's centre.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle in one colour (a shade's swatch when the variant has no swatch image), as large
 * as the view's smaller side and centred in it.
 */
public class CircularView extends View {
    /**
     * Anti-aliasing smooths the circle's edge.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularView(Context context) {
        super(context);
        init();
    }

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
    }

    /**
     * invalidate() is needed because nothing else redraws the view when only the paint changes.
     */
    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return paint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: a 100x60 view with 10 padding on each side gives width 80 and height 40, so
        // radius 20 centred at (50, 30).
        float radius = Math.min(width, height) / 2f;
        // Padding as large as the view leaves no positive radius, and then nothing is drawn.
        if (radius > 0) {
            canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, paint);
        }
    }
}
