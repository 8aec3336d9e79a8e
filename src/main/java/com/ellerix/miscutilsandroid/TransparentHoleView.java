package com.ellerix.miscutilsandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Covers itself with drawColor except for a transparent hole in its centre. The hole is an
 * ellipse holeWidthAsPercentageOfViewWidth x holeHeightAsPercentageOfViewHeight of the view (as
 * fractions, 0.85 = 85%), or, with holeIsCircle, a circle whose diameter is the smaller of the two.
 * The overlay is drawn into an off-screen bitmap of the view's size; recycle() frees it.
 */
public class TransparentHoleView extends View {

    public boolean holeIsCircle = false;
    public int drawColor = Color.WHITE;
    public float holeWidthAsPercentageOfViewWidth = 0.5f;
    public float holeHeightAsPercentageOfViewHeight = 0.5f;

    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF holeRect = new RectF();
    private Bitmap overlay;

    public TransparentHoleView(Context context) {
        super(context);
        init();
    }

    public TransparentHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        holePaint.setColor(Color.TRANSPARENT);
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Frees the overlay bitmap. The view draws again (with a new bitmap) if it is still shown.
     */
    public void recycle() {
        if (overlay != null) {
            overlay.recycle();
            overlay = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;

        if (overlay == null || overlay.isRecycled()) {
            overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas overlayCanvas = new Canvas(overlay);
        overlayCanvas.drawColor(drawColor, PorterDuff.Mode.SRC);

        float holeWidth = width * holeWidthAsPercentageOfViewWidth;
        float holeHeight = height * holeHeightAsPercentageOfViewHeight;
        if (holeIsCircle) {
            float diameter = Math.min(holeWidth, holeHeight);
            holeWidth = diameter;
            holeHeight = diameter;
        }

        float left = (width - holeWidth) / 2f;
        float top = (height - holeHeight) / 2f;
        holeRect.set(left, top, left + holeWidth, top + holeHeight);
        overlayCanvas.drawOval(holeRect, holePaint);

        canvas.drawBitmap(overlay, 0, 0, null);
    }
}
