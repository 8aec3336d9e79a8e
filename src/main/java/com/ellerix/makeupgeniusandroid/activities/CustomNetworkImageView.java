package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley's NetworkImageView that also shows local files (file:// URLs, the saved looks'
 * thumbnails) and hides the spinner of its ImageSpinnerControl once the image or the error image
 * has arrived.
 */
public class CustomNetworkImageView extends NetworkImageView {
    private String fileUrl;
    private int errorImageResId;
    // True while Volley runs synchronously inside setImageUrl/onLayout: the default image it shows
    // there means "loading", whereas an image resource set later is the error image.
    private boolean loading;

    public CustomNetworkImageView(Context context) {
        super(context);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        if (url != null && url.startsWith("file://")) {
            // Drop any network request, then read the file directly
            fileUrl = null;
            loading = true;
            try {
                super.setImageUrl(null, imageLoader);
            } finally {
                loading = false;
            }
            fileUrl = url;
            Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(url).getPath());
            if (bitmap != null) {
                setImageBitmap(bitmap);
            } else {
                if (errorImageResId != 0) {
                    super.setImageResource(errorImageResId);
                }
                hideParentSpinner();
            }
            return;
        }

        fileUrl = null;
        loading = true;
        try {
            super.setImageUrl(url, imageLoader);
        } finally {
            loading = false;
        }
    }

    @Override
    public void setErrorImageResId(int errorImage) {
        errorImageResId = errorImage;
        super.setErrorImageResId(errorImage);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (fileUrl != null) {
            // A local file is already shown; Volley would replace it with the default image
            return;
        }
        loading = true;
        try {
            super.onLayout(changed, left, top, right, bottom);
        } finally {
            loading = false;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm != null) {
            hideParentSpinner();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (!loading && getImageURL() != null) {
            // Outside a Volley call: the request failed and this is the error image
            hideParentSpinner();
        }
    }

    private void hideParentSpinner() {
        ViewParent parent = getParent();
        if (parent instanceof ImageSpinnerControl) {
            ((ImageSpinnerControl) parent).hideSpinner();
        }
    }
}
