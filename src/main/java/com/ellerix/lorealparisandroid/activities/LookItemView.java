/*
 * Shows one look as a grid cell: a thumbnail loaded through the shared image loader, the
 * upper-cased look name, a "by" line naming the designer or the company, and a relative date. The
 * inflater calls onFinishInflate first, which finds the child views, so setLook and resize work
 * only after inflation. setLook stores the look and refills the children at once, and a null look
 * hides the whole cell. resize takes the cell size from the grid adapter and gives the thumbnail
 * the full width and a height of 0.69 times that width.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.LookModel;

import java.util.Locale;
import java.util.UnknownFormatConversionException;

public class LookItemView extends LinearLayout {
    private static final String TAG = "LookItemView";
    /**
     * Thumbnail height over width; at a width of 530 the thumbnail is (int)(530 * .69) = 365
     * pixels tall.
     */
    private static final float IMAGE_ASPECT_RATIO = .69f;

    ImageSpinnerControl thumbnailImageView;
    TextView lookNameTextView;
    TextView designerNameTextView;
    TextView dateAddedTextView;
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
        thumbnailImageView = (ImageSpinnerControl)findViewById(R.id.lookItemImageView);
        lookNameTextView = (TextView)findViewById(R.id.lookItemNameTextView);
        designerNameTextView = (TextView)findViewById(R.id.lookItemDesignerTextView);
        dateAddedTextView = (TextView)findViewById(R.id.lookItemDateAddedTextView);
        // The Messenger flavor never shows the date, so the view is removed from layout once here
        // and updateViews skips filling it.
        if (LOrealParisAndroidConstants.APP_FLAVOR == LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger) {
            dateAddedTextView.setVisibility(GONE);
        }
    }

    public void setLook(LookModel look) {
        this.look = look;
        updateViews();
    }

    public LookModel getLook() {
        return look;
    }

    /**
     * Changes the existing layout params in place, so the view must already have params from its
     * parent; the cell gets exactly the given size while the thumbnail's height follows the width
     * alone.
     */
    public void resize(int width, int height) {
        getLayoutParams().width = width;
        getLayoutParams().height = height;

        thumbnailImageView.getLayoutParams().width = width;
        thumbnailImageView.getLayoutParams().height = (int)(width * IMAGE_ASPECT_RATIO);
    }

    private void updateViews() {
        if (look != null) {
            this.setVisibility(VISIBLE);
            thumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
            thumbnailImageView.setImageUrl(look.thumbnail, CachedHttpDownloader.getImageLoader());

            try {
                lookNameTextView.setText(look.name.toUpperCase(Locale.getDefault()) + " /");
                StringBuilder designerName = new StringBuilder();
                designerName.
                        append(getResources().getString(R.string.look_item_designer_by)).
                        append(" ");
                // Looks without a designer are credited to the company name string.
                if (look.designer != null) {
                    designerName.append(look.designer.name);
                } else {
                    designerName.append(getResources().getString(R.string.company_name));
                }
                designerNameTextView.setText(designerName.toString());
                if (LOrealParisAndroidConstants.APP_FLAVOR != LOrealParisAndroidConstants.AppFlavor.MakeupGeniusForMessenger){
                    // The localized item_added pattern receives a relative span such as "2 days
                    // ago", computed from the modification time against the current time.
                    dateAddedTextView.setText(String.format(getResources().getString(R.string.item_added),
                            DateUtils.getRelativeTimeSpanString(look.dateModified.getTime())));
                }
            } catch (UnknownFormatConversionException e) {
                // A bad conversion in the formatted pattern lands here after the name and designer
                // text are already set, so only the date keeps its earlier text; outside
                // Production an alert also shows the message, and every case is logged.
                String message = "Error converting look " +look.name + " to upper case\n" + e.getConversion();

                if (LOrealParisAndroidConstants.RUNTIME_ENVIRONMENT != LOrealParisAndroidConstants.RuntimeEnvironment.Production) {
                    AlertDialog newDialog = new AlertDialog.Builder(getContext())
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle("ERROR")
                            .setMessage(message)
                            .create();
                    newDialog.show();
                }
                Log.e(TAG, message, e);
            }
        } else {
            this.setVisibility(GONE);
        }
    }
}
