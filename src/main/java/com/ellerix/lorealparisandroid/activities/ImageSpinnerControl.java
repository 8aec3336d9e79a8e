/*
 * A layout that holds a network image with a progress spinner, choosing among three layouts by its
 * square and circle attributes. The constructors read the attributes, then init inflates the
 * chosen layout into this view. onFinishInflate looks up the image and spinner and applies the
 * scale type and blank placeholder images. setImageUrl shows the spinner only while an uncached
 * image is expected, and hideSpinner hides it on request.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.ellerix.lorealparisandroid.R;

public class ImageSpinnerControl extends RelativeLayout {

    private CustomNetworkImageView image;
    private ProgressBar progressBar;
    private boolean isSquare = false;
    private boolean isCircle = false;
    private String scaleType;

    public ImageSpinnerControl(Context context) {
        super(context);
        init();
        // The framework calls onFinishInflate only after XML inflation, so a view built in code
        // calls it here after init has added the children; without this call, image and
        // progressBar would stay null.
        onFinishInflate();
    }

    public ImageSpinnerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index, 1 into isCircle, 2 into isSquare and 0 into scaleType, and
        // this happens before init because init needs the flags to pick a layout.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageSpinnerControl);
        isCircle = a.getBoolean(1, false);
        isSquare = a.getBoolean(2, false);
        scaleType = a.getString(0);
        a.recycle();
        init();
    }


    public ImageSpinnerControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageSpinnerControl);
        isCircle = a.getBoolean(1, false);
        isSquare = a.getBoolean(2, false);
        scaleType = a.getString(0);
        a.recycle();
        init();
    }

    @Override
    protected void onFinishInflate() {
        image = (CustomNetworkImageView) findViewById(R.id.theImage);
        progressBar = (ProgressBar) findViewById(R.id.theProgressBar);
        if (scaleType != null && !scaleType.isEmpty()) {
            // Matching is case-sensitive on the ScaleType names; any other string keeps the scale
            // type set by the layout.
            switch (scaleType) {
                case "center":
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    break;
                case "centerCrop":
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                case "centerInside":
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;
                case "fitCenter":
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                case "fitEnd":
                    image.setScaleType(ImageView.ScaleType.FIT_END);
                    break;
                case "fitStart":
                    image.setScaleType(ImageView.ScaleType.FIT_START);
                    break;
                case "fitXY":
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
                case "matrix":
                    image.setScaleType(ImageView.ScaleType.MATRIX);
                    break;
            }
        }

        // Default and error both use the same blank drawable, so a missing or failed image shows
        // empty space.
        image.setDefaultImageResId(R.drawable.empty);
        image.setErrorImageResId(R.drawable.empty);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        image.setScaleType(scaleType);
    }

    public void hideSpinner() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isSquare) {
            // Passing the width spec for both axes makes the height follow the width, e.g. a
            // 200px-wide slot is measured 200px tall.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void init() {
        // Inflate layout
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Square takes precedence when both square and circle are set.
        if (isSquare)
            inflater.inflate(R.layout.view_square_image_with_spinner, this);
        else if (isCircle)
            inflater.inflate(R.layout.view_circle_image_with_spinner, this);
        else
            inflater.inflate(R.layout.view_image_with_spinner, this);
    }

    public void setImageUrl(String urlStr, ImageLoader loader) {
        // A null URL hides the spinner because nothing will load. The cache check uses the image's
        // current size, which is 0x0 before the first layout pass.
        if (urlStr == null || loader.isCached(urlStr, image.getWidth(), image.getHeight())) {
            progressBar.setVisibility(GONE);
        } else {
            progressBar.setVisibility(VISIBLE);
        }
        image.setImageUrl(urlStr, loader);
    }
}
