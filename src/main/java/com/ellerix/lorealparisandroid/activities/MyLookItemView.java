/*
 * Renders one saved or favorite look as a list row with a thumbnail, an upper-cased name, a
 * by-line, a relative date added and a delete button. onFinishInflate binds the child views, and
 * setUserLook stores the look and refreshes them; with no look set, updateViews changes nothing.
 * Pro looks load their thumbnail URL and credit their designer, or the company name string if
 * there is none, while the user's own looks load a local file through a file URI and credit the
 * user. Clicking delete records an analytics event and removes the look through the favorites
 * manager for pro looks or the looks manager otherwise.
 */
package com.ellerix.lorealparisandroid.activities;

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
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.userprofile.FavoritesManager;
import com.ellerix.lorealparisandroid.userprofile.LooksManager;
import com.ellerix.lorealparisandroid.userprofile.UserLook;

import java.io.File;
import java.util.Locale;

import ly.count.android.api.Countly;

public class MyLookItemView extends RelativeLayout implements View.OnClickListener {

    /**
     * Loads images by URL through the shared image loader, for remote and file thumbnails alike.
     */
    private ImageSpinnerControl thumbnailImageView;
    private TextView mylookNameTextView;
    private TextView designerNameTextView;
    private TextView dateAddedTextView;
    private ImageView deleteButton;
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
        thumbnailImageView = (ImageSpinnerControl) findViewById(R.id.mylookItemImageView);
        mylookNameTextView = (TextView) findViewById(R.id.mylookItemDescription);
        designerNameTextView = (TextView) findViewById(R.id.mylookItemDesigner);
        dateAddedTextView = (TextView) findViewById(R.id.mylookItemDaysPosted);
        deleteButton = (ImageView) findViewById(R.id.myLooksDeleteButton);
        // Redraws the top layout whenever the thumbnail's bounds change, so the surrounding layout
        // is drawn again at the thumbnail's new size.
        thumbnailImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                View topLayout = findViewById(R.id.topLayout);
                topLayout.invalidate();

            }
        });
        // Fills the views if a look is already set; with none, it returns without changes.
        updateViews();

    }

    public void setUserLook(UserLook userLook) {
        this.userLook = userLook;
        updateViews();
    }

    public UserLook getUserLook() {
        return this.userLook;
    }
    private void updateViews() {

        if (userLook != null) {
            // Delete visibility follows the fragment's shared flag each time the row is refreshed.
            if (MyProfileLooksFragment.showDeleteButton()) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            setVisibility(View.VISIBLE);
            StringBuilder designerName = new StringBuilder();
            designerName.append(getResources().getString(R.string.look_item_designer_by));
            designerName.append(" ");
            // Pro looks hold a remote thumbnail URL, while the user's own looks hold a local path
            // that is converted to a file URI below.
            if (userLook.isProLook()) {
                thumbnailImageView.setImageUrl(userLook.getThumbnail(), CachedHttpDownloader.getImageLoader());
                if (userLook.getInnerLook().designer != null) {
                    designerName.append(userLook.getInnerLook().designer.name);
                } else {
                    designerName.append(getContext().getString(R.string.company_name));
                }
            } else {
                String fileUrl = Uri.fromFile(new File(userLook.getThumbnail())).toString();
                thumbnailImageView.setImageUrl(fileUrl, CachedHttpDownloader.getImageLoader());
                designerName.append(getResources().getString(R.string.look_item_designer_you));
            }

            mylookNameTextView.setText(userLook.getName().toUpperCase(Locale.getDefault()));
            designerNameTextView.setText(designerName.toString());
            // The date is shown relative to now and inserted into the item_added format string.
            dateAddedTextView.setText(String.format(getResources().getString(R.string.item_added), DateUtils.getRelativeTimeSpanString(userLook.getDateAdded().getTime())));
            deleteButton = (ImageView) findViewById(R.id.myLooksDeleteButton);
            deleteButton.setOnClickListener(this);
        }
    }

    public void showDeleteButton() {
        deleteButton.setVisibility(View.VISIBLE);
    }

    public void hideDeleteButton() {
        deleteButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        // Only the delete button has this view as its click listener, so any other id falls
        // through without action.
        if (v.getId() == R.id.myLooksDeleteButton) {

            // Favorites are removed by the inner look identifier, while saved looks are removed as
            // whole objects and logged with their list of variant ids.
            if (userLook.isProLook()) {
                Countly.sharedInstance().recordEvent("Profile-RemoveFavoriteLook",
                        ImmutableMap.of(
                                "LookId",
                                userLook.getInnerLook().identifier
                        ),
                        1);
                FavoritesManager fMan = app.getFavoritesManager();
                fMan.removeFavoriteLook(userLook.getInnerLook().identifier);
            } else {
                Countly.sharedInstance().recordEvent("Profile-RemoveSavedLook",
                        ImmutableMap.of(
                                "ProductIds",
                                userLook.lorealVariantIds()
                        ),
                        1);
                LooksManager lMan = app.getLooksManager();
                lMan.removeUserLook(userLook);
            }
        }

    }
}
