/*
 * Composite view that stacks a network image view and a progress bar from one of three layouts,
 * chosen by the isSquare and isCircle XML attributes. The constructors read the attributes before
 * init inflates the layout. onFinishInflate then looks up both children, applies the optional
 * scaleType attribute and sets the placeholder images. setImageUrl shows the spinner only when the
 * image must be fetched, and hiding it again is left to the caller through hideSpinner.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.ellerix.makeupgeniusandroid.R;

/**
 * Simple control referencing a NetworkImageView & Spinner
 * to enable decent loading visuals
 */
public class ImageSpinnerControl extends RelativeLayout {
    /**
     * Both flags come only from XML attributes; the code-only constructor leaves them false and so
     * uses the plain layout.
     */
    private boolean isSquare = false;
    private boolean isCircle = false;
    /**
     * Raw scaleType attribute text, mapped to ImageView.ScaleType in onFinishInflate; null when
     * the attribute is absent.
     */
    private String scaleType;
    private CustomNetworkImageView image;
    private ProgressBar progressBar;

    public ImageSpinnerControl(Context context) {
        super(context);
        init();
        // Called by hand because the framework invokes onFinishInflate only after XML inflation;
        // without it, image and progressBar would stay null.
        onFinishInflate();
    }

    public ImageSpinnerControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attempt to parse attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageSpinnerControl);

        // The attributes are read before init because init needs isSquare and isCircle to pick the
        // layout.
        isCircle = a.getBoolean(R.styleable.ImageSpinnerControl_isCircle, false);
        isSquare = a.getBoolean(R.styleable.ImageSpinnerControl_isSquare, false);
        scaleType = a.getString(R.styleable.ImageSpinnerControl_scaleType);
        
        a.recycle();

        init();
    }

    public ImageSpinnerControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attempt to parse attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageSpinnerControl);

        // Same parsing as the two-argument constructor, for the same ordering reason.
        isCircle = a.getBoolean(R.styleable.ImageSpinnerControl_isCircle, false);
        isSquare = a.getBoolean(R.styleable.ImageSpinnerControl_isSquare, false);
        scaleType = a.getString(R.styleable.ImageSpinnerControl_scaleType);
        
        a.recycle();

        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        image = (CustomNetworkImageView)findViewById(R.id.theImage);
        progressBar = (ProgressBar)findViewById(R.id.theProgressBar);

        // Recognised values match the ScaleType names; an unknown or empty value keeps whatever
        // scale type the layout sets.
        if (scaleType != null && !scaleType.isEmpty()) {
            switch (scaleType) {
                case "fitCenter":
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                case "centerInside":
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;
                case "centerCrop":
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                case "center":
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    break;
                case "fitXY":
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
                case "fitStart":
                    image.setScaleType(ImageView.ScaleType.FIT_START);
                    break;
                case "fitEnd":
                    image.setScaleType(ImageView.ScaleType.FIT_END);
                    break;
                case "matrix":
                    image.setScaleType(ImageView.ScaleType.MATRIX);
                    break;
            }
        }

        // The empty drawable is shown both while loading and after a failed load.
        image.setDefaultImageResId(R.drawable.empty);
        image.setErrorImageResId(R.drawable.empty);
    }

    private void init() {
        // Inflate our view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // isSquare takes precedence when both flags are set.
        if (isSquare) {
            inflater.inflate(R.layout.view_square_image_with_spinner, this);
        } else if (isCircle) {
            inflater.inflate(R.layout.view_circle_image_with_spinner, this);
        }
        else {
            inflater.inflate(R.layout.view_image_with_spinner, this);
        }
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        // Only usable after onFinishInflate, since image is null until then.
        image.setScaleType(scaleType);
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        // The cache check uses the current view size and scale type, so an image cached for other
        // dimensions still shows the spinner. A null URL always hides it.
        if (url != null && !imageLoader.isCached(url,image.getWidth(),image.getHeight(),image.getScaleType())) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        image.setImageUrl(url,imageLoader);
    }

    // Call this method to hide the spinner from the client
    public void hideSpinner() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isSquare) {
            // Passing the width spec as the height spec measures the height under the width's
            // constraint; for example, an exact 300px width yields a 300x300 control.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
