/*
 * Shows one look as a grid cell with a thumbnail, an upper-cased name, a designer line, a relative
 * date-added line and a "new" marker. After inflation, onFinishInflate looks up the child views.
 * setLook then stores a look and fills them, and resize applies the cell size that the grid
 * adapter chose. A null look hides the cell instead of filling it.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;

import java.util.Locale;
import java.util.UnknownFormatConversionException;

public class LookItemView extends LinearLayout {

    private static final String TAG = "LookItemView";

    /**
     * Thumbnail height as a fraction of cell width, so resize keeps the image's shape.
     */
    private static final float IMAGE_ASPECT_RATIO = 0.69f;

    ImageSpinnerControl thumbnailImageView;
    TextView lookNameTextView;
    TextView designerNameTextView;
    TextView dateAddedTextView;
    View newWatermarkImageView;

    /**
     * The look last bound by setLook, returned by getLook; it may be null.
     */
    private LookModel look;

    public LookItemView(Context context) {
        super(context);
    }

    public LookItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LookItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are looked up only here, so setLook and resize must not be called before
        // inflation finishes, since until then these fields are null.
        thumbnailImageView = (ImageSpinnerControl) findViewById(R.id.lookItemImageView);
        lookNameTextView = (TextView) findViewById(R.id.lookItemNameTextView);
        designerNameTextView = (TextView) findViewById(R.id.lookItemDesignerTextView);
        dateAddedTextView = (TextView) findViewById(R.id.lookItemDateAddedTextView);
        // In the flavor checked here the date line is removed from layout, and updateViews also
        // skips filling it.
        if (LOrealParisAndroidConstants.APP_FLAVOR == LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger)
        {
            dateAddedTextView.setVisibility(GONE);
        }
        newWatermarkImageView = findViewById(R.id.newWatermarkImageView);
    }

    public void setLook(LookModel look) {
        this.look = look;
        updateViews();
    }

    public LookModel getLook() { return this.look; }

    /**
     * Writes straight into the existing layout params, so the view must already have them (the
     * grid adapter inflates it against its parent). The new sizes take effect at the next layout
     * pass.
     */
    public void resize(int width, int height) {
        getLayoutParams().width = width;
        getLayoutParams().height = height;

        // Adjust the width and height of the thumbnail to keep the image
        // aspect ratio and fit within the LookItemView.
        thumbnailImageView.getLayoutParams().width = width;
        // Example: a width of 300 gives a thumbnail height of (int)(300 × 0.69) = 207. The height
        // argument sizes only the cell itself.
        thumbnailImageView.getLayoutParams().height = (int) (width * IMAGE_ASPECT_RATIO);
    }

    private void updateViews() {
        if (look != null) {
            setVisibility(VISIBLE);
            // Clear any image left over from a reused view before loading the thumbnail.
            thumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());

            thumbnailImageView.setImageUrl(look.thumbnail, CachedHttpDownloader.getImageLoader());
            try {
                // Upper-cased with the default locale and followed by " /", so "Soft Glow" shows
                // as "SOFT GLOW /".
                lookNameTextView.setText(look.name.toUpperCase(Locale.getDefault()) + " /");
                // INVISIBLE rather than GONE keeps the marker's space, so the layout does not
                // shift between new and older looks.
                newWatermarkImageView.setVisibility(LOrealParisAndroidApplication.getInstance().getMakeupRecorder().isNewLook(look) ? VISIBLE : INVISIBLE);
                StringBuilder builder = new StringBuilder();
                builder.append(getResources().getString(R.string.look_item_designer_by));
                builder.append(" ");
                // Without a designer the line falls back to the company_name string, giving
                // "<look_item_designer_by> <company_name>".
                if (look.designer != null)
                {
                    builder.append(look.designer.name);
                }
                else
                {
                    builder.append(getResources().getString(R.string.company_name));
                }
                designerNameTextView.setText(builder.toString());
                if (LOrealParisAndroidConstants.APP_FLAVOR != LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger)
                {
                    // The item_added string is a format pattern filled with a relative span from
                    // the modified time, such as "5 minutes ago".
                    dateAddedTextView.setText(String.format(getResources().getString(R.string.item_added), DateUtils.getRelativeTimeSpanString(look.dateModified.getTime())));
                }
            } catch (UnknownFormatConversionException e) {
                // String.format throws UnknownFormatConversionException when the item_added
                // pattern holds an unknown conversion. Outside production a dialog shows the
                // message, and it is logged in every environment.
                String errMessage = "Error converting look " + look.name + " to upper case\n" + e.getConversion();

                if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle("ERROR")
                            .setMessage(errMessage)
                            .create();
                    dialog.show();
                }
                Log.e(TAG, errMessage, e);
            }
        } else {
            // A null look hides the whole cell. Binding a later look sets it back to VISIBLE.
            setVisibility(GONE);
        }
    }
}
