/*
 * Shows one saved or favorited look as a list row: a thumbnail, the name in upper case, a "by"
 * designer line, how long ago it was added, and a delete button. Child views are bound in
 * onFinishInflate. updateViews fills them there and again on each setUserLook, and does nothing
 * while no look is set. Pro looks load their thumbnail from a URL and credit the designer, or the
 * company name when there is none. The user's own looks load the thumbnail from a local file path
 * and credit the user. The row listens to its own delete button; a click logs an analytics event,
 * then removes the look from favorites or from the saved looks.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.userprofile.FavoritesManager;
import com.ellerix.makeupgeniusandroid.userprofile.LooksManager;
import com.ellerix.makeupgeniusandroid.userprofile.UserLook;

import java.io.File;
import java.util.Locale;

public class MyLookItemView extends RelativeLayout implements View.OnClickListener {
    private ImageSpinnerControl thumbnailImageView;
    private TextView mylookNameTextView;
    private TextView designerNameTextView;
    private TextView dateAddedTextView;
    private ImageView deleteButton;

    /**
     * Null until setUserLook is called. While it is null, updateViews changes nothing, so the row
     * keeps its inflated defaults.
     */
    private UserLook userLook;

    public MyLookItemView(Context context) {
        super(context);
    }

    public MyLookItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLookItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbnailImageView = (ImageSpinnerControl)findViewById(R.id.mylookItemImageView);
        mylookNameTextView = (TextView)findViewById(R.id.mylookItemDescription);
        designerNameTextView = (TextView)findViewById(R.id.mylookItemDesigner);
        dateAddedTextView = (TextView)findViewById(R.id.mylookItemDaysPosted);
        deleteButton = (ImageView)findViewById(R.id.myLooksDeleteButton);


        // When the thumbnail's bounds change, the enclosing topLayout is redrawn so its size can
        // follow the image.
        thumbnailImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left,
                                       int top,
                                       int right,
                                       int bottom,
                                       int oldLeft,
                                       int oldTop,
                                       int oldRight,
                                       int oldBottom) {
                // invalidate top layout to ensure it will match image aspect ratio
                View topLayout = findViewById(R.id.topLayout);
                topLayout.invalidate();
            }
        });

        // Runs with whatever look was assigned before inflation finished, and is a no-op if none
        // was.
        updateViews();
    }

    public void setUserLook(UserLook userLook) {
        this.userLook = userLook;
        // Rebinds on every assignment. Passing null leaves the previous look's content on screen,
        // because updateViews skips that case.
        updateViews();
    }

    public UserLook getUserLook() {
        return this.userLook;
    }

    private void updateViews() {
        if(this.userLook != null) {
            // Determine whether to display the delete button
            if (MyProfileLooksFragment.showDeleteButton()) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            this.setVisibility(View.VISIBLE);

            // Builds "<by> <designer>", where the designer is the pro designer's name, the company
            // name, or the "you" string.
            StringBuilder designerName = new StringBuilder();
            designerName.append(getResources().getString(R.string.look_item_designer_by));
            designerName.append(" ");

            if(this.userLook.isProLook()) {

                // pro look
                thumbnailImageView.setImageUrl(this.userLook.getThumbnail(), CachedHttpDownloader.getImageLoader());

                if(this.userLook.getInnerLook().designer != null) {
                    designerName.append(this.userLook.getInnerLook().designer.name);
                }
                else {
                    designerName.append(getContext().getString(R.string.company_name));
                }
            }
            else {
                // my look, load from disk
                String fileUrl = Uri.fromFile(new File(this.userLook.getThumbnail())).toString();
                thumbnailImageView.setImageUrl(fileUrl, CachedHttpDownloader.getImageLoader());

                designerName.append(getResources().getString(R.string.look_item_designer_you));
            }

            // Uses the device's default locale for upper-casing, so the result can differ by
            // language.
            this.mylookNameTextView.setText(userLook.getName().toUpperCase(Locale.getDefault()));
            this.designerNameTextView.setText(designerName.toString());

            // getRelativeTimeSpanString compares the added time in milliseconds against now. The
            // resulting relative phrase is inserted into the item_added format string.
            String dateAdded = String.format(getResources().getString(R.string.item_added), DateUtils.getRelativeTimeSpanString(this.userLook.getDateAdded().getTime()));
            this.dateAddedTextView.setText(dateAdded);

            // setup delete button
            deleteButton = (ImageView)findViewById(R.id.myLooksDeleteButton);
            // Each bind sets this row as the delete button's listener again, which replaces rather
            // than adds a listener.
            deleteButton.setOnClickListener(this);
        }
    }

    public void showDeleteButton() {
        this.deleteButton.setVisibility(View.VISIBLE);
    }

    public void hideDeleteButton() {
        this.deleteButton.setVisibility(View.GONE);
    }

    //
    // IMPLEMENT: OnClickListener
    //
    @Override
    public void onClick(View v) {
        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        // Only the delete button's id triggers removal, and clicks from other views are ignored.
        if(v.getId() == R.id.myLooksDeleteButton) {
            if(this.userLook.isProLook()) {
                // remove id from favorite array
                IMAnalytics.TrackEvent("Profile-RemoveFavoriteLook", ImmutableMap.<String, Object> of("LookId", userLook.getInnerLook().identifier));

                // Favorites are removed by the inner look's identifier, not by the UserLook
                // object.
                FavoritesManager fMan = app.getFavoritesManager();
                fMan.removeFavoriteLook(this.userLook.getInnerLook().identifier);
            }
            else {
                // remove item from list
                IMAnalytics.TrackEvent("Profile-RemoveSavedLook", ImmutableMap.<String, Object> of("ProductIds", userLook.lorealVariantIds()));
                // Own looks are removed by passing the UserLook itself, after the analytics event
                // records its variant ids.
                LooksManager lMan = app.getLooksManager();
                lMan.removeUserLook(this.userLook);
            }
        }
    }
}
