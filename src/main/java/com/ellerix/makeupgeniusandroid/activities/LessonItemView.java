/*
 * Grid cell showing one lesson: a thumbnail, its upper-cased name, a designer line and how long
 * ago it was modified. Child views are bound in onFinishInflate, so the cell must be inflated from
 * a layout before setLesson is called; setLesson stores the model and refreshes every child from
 * it.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.LessonModel;

import java.util.Locale;

public class LessonItemView extends RelativeLayout {
    ImageSpinnerControl thumbnailImageView;
    TextView lessonNameTextView;
    TextView designerNameTextView;
    TextView dateAddedTextView;

    private LessonModel lesson;

    public LessonItemView(Context context) {
        super(context);
    }

    public LessonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LessonItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // findViewById finds children only after the layout has been inflated, which is why the
        // lookups happen here and not in the constructors.
        this.thumbnailImageView = (ImageSpinnerControl) findViewById(R.id.lessonItemImageView);
        this.lessonNameTextView = (TextView) findViewById(R.id.lessonItemDescription);
        this.designerNameTextView = (TextView) findViewById(R.id.lessonItemDesigner);
        this.dateAddedTextView = (TextView) findViewById(R.id.lessonItemDaysPosted);
    }

    public void setLesson(LessonModel lesson) {
        this.lesson = lesson;

        updateViews();
    }

    public LessonModel getLesson() {
        return lesson;
    }

    private void updateViews() {
        if (lesson != null) {
            // Setting a null URL before the new one resets the control, which matters when a
            // reused cell switches lessons.
            this.thumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
            // The first slide's thumbnail serves as the lesson image.
            this.thumbnailImageView.setImageUrl(lesson.slides[0].thumbnail, CachedHttpDownloader.getImageLoader());

            // Example: a name of "smoky eye" shows as "SMOKY EYE /" under an English default
            // locale.
            this.lessonNameTextView.setText(lesson.name.toUpperCase(Locale.getDefault()) + " /");

            StringBuilder designerName = new StringBuilder();
            designerName.append(getResources().getString(R.string.look_item_designer_by));
            designerName.append(" ");
            if (lesson.designer != null) {
                designerName.append(lesson.designer.name);
            } else {
                // Lessons without a designer are credited to the company_name string.
                designerName.append(getResources().getString(R.string.company_name));
            }
            this.designerNameTextView.setText(designerName.toString());

            // A relative span such as "2 days ago" is put into the placeholder of the item_added
            // format string.
            this.dateAddedTextView.setText(String.format(getResources().getString(R.string.item_added),
                    DateUtils.getRelativeTimeSpanString(lesson.dateModified.getTime())));
        } else {
            // A null lesson hides the whole cell instead of showing empty text.
            this.setVisibility(GONE);
        }
    }
}
