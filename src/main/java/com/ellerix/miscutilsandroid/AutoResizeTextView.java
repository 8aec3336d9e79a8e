/*
 * Fits the text to the view at layout time, searching between a minimum of 8sp and the text size
 * set from outside for the largest size that fits. onTextChanged, onSizeChanged and setTextSize
 * only mark a resize as needed; onLayout then measures the space inside the compound padding and
 * calls resizeText. resizeText applies its result through the superclass setTextSize, with a guard
 * so that this size is not taken as the new maximum.
 */
package com.ellerix.miscutilsandroid;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, down to MIN_TEXT_SIZE_SP, until the text fits its
 * bounds. The size set in the layout (or by setTextSize) is the largest it uses.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    /**
     * In pixels, as getTextSize returns it; changed only by setTextSize calls made outside
     * resizeText.
     */
    private float maxTextSize;
    private float minTextSize;
    /**
     * True only while resizeText applies its own size, so the setTextSize override keeps
     * maxTextSize.
     */
    private boolean resizing;
    /**
     * Starts true so the first layout pass fits the text.
     */
    private boolean needsResize = true;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Without this check each shrink would lower the maximum, and the text could never grow
        // back.
        if (!resizing) {
            maxTextSize = getTextSize();
            needsResize = true;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
        // A view of fixed size gets no layout pass from new text alone, and onLayout resizes.
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) needsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // changed covers a new position or size; needsResize covers new text or a new maximum at
        // the same bounds.
        if (changed || needsResize) {
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(width, height);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Binary search for the largest size between the minimum and maxTextSize whose laid-out text
     * fits width x height.
     */
    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSize <= 0) return;

        // If the maximum is below 8sp, low equals it and the search range collapses to that single
        // size.
        float low = Math.min(minTextSize, maxTextSize);
        float high = maxTextSize;
        float best = low;
        TextPaint paint = new TextPaint(getPaint());

        // When the largest size fits, no search is run.
        if (fits(text, paint, high, width, height)) {
            best = high;
        } else {
            // Stops once the range is under half a pixel. Example: min 16 and max 40 (in pixels),
            // where sizes up to 30 fit: mid 28 fits, so low becomes 28; mid 34 fails, so high
            // becomes 34; mid 31 fails; mid 29.5 fits; and so on. If no mid fits, best stays at
            // low and the text may overflow.
            while (high - low > 0.5f) {
                float mid = (low + high) / 2f;
                if (fits(text, paint, mid, width, height)) {
                    best = mid;
                    low = mid;
                } else {
                    high = mid;
                }
            }
        }

        // The resizing flag is raised only around this superclass call.
        resizing = true;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, best);
        resizing = false;
        needsResize = false;
    }

    @SuppressWarnings("deprecation")
    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        // The laid-out text fails if it is too tall, has more lines than the view allows, or has a
        // line wider than the view, as an unbreakable word can be.
        if (layout.getHeight() > height) return false;
        if (getMaxLines() > 0 && layout.getLineCount() > getMaxLines()) return false;
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineWidth(i) > width) return false;
        }
        return true;
    }
}
