/*
 * Grid cell for one lesson, showing the first slide's thumbnail, the uppercased name, a "by"
 * designer line that falls back to the company name, and a relative added-date. Child views are
 * looked up in onFinishInflate, so setLesson only works on an instance inflated from XML after
 * inflation has finished. A null lesson hides the cell.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.LessonModel;

import java.util.Locale;

public class LessonItemView extends RelativeLayout {

	TextView			   dateAddedTextView;
	TextView			   designerNameTextView;
	ImageSpinnerControl	   thumbnailImageView;
	TextView			   lessonNameTextView;
	private LessonModel	   lesson;

	//~ Constructors =================================================================================

	public LessonItemView(Context context)
	{
		super(context);
	}

	public LessonItemView(Context       context,
		AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LessonItemView(Context       context,
		AttributeSet attrs,
		int          defStyle)
	{
		super(context, attrs, defStyle);
	}

	//~ Methods ======================================================================================

	public void setLesson(LessonModel lesson)
	{
		this.lesson = lesson;
		// Views are refreshed immediately, so setting a lesson is all a caller needs to do.
		updateViews();
	}

	@Override protected void onFinishInflate()
	{
		super.onFinishInflate();
		thumbnailImageView    = (ImageSpinnerControl)findViewById(R.id.lessonItemImageView);
		lessonNameTextView    = (TextView)findViewById(R.id.lessonItemDescription);
		designerNameTextView  = (TextView)findViewById(R.id.lessonItemDesigner);
		dateAddedTextView     = (TextView)findViewById(R.id.lessonItemDaysPosted);
	}

	public LessonModel getLesson()
	{
		return lesson;
	}

	private void updateViews()
	{
		if (lesson != null)
		{
			// The control is reset before the new URL is set, because adapters reuse this view for
			// different lessons.
			thumbnailImageView.setImageUrl(null, CachedHttpDownloader.getImageLoader());
			// Requires lesson.slides to be non-null and non-empty; index 0 throws otherwise.
			thumbnailImageView.setImageUrl(lesson.slides[0].thumbnail,
				CachedHttpDownloader.getImageLoader());

			// Uppercased in the default locale with a trailing marker; for example, "Smoky eyes"
			// becomes "SMOKY EYES /".
			lessonNameTextView.setText(lesson.name.toUpperCase(Locale.getDefault()) + " /");

			StringBuilder designer = new StringBuilder();
			designer.append(getResources().getString(R.string.look_item_designer_by));
			designer.append(" ");

			// A lesson without a designer is credited to the company name string.
			if (lesson.designer != null)
			{
				designer.append(lesson.designer.name);
			}
			else
			{
				designer.append(getResources().getString(R.string.company_name));
			}

			designerNameTextView.setText(designer.toString());

			// The item_added string is used as a format string, with the relative span (such as "3
			// days ago") as its argument.
			dateAddedTextView.setText(
				String.format(getResources().getString(R.string.item_added),
					DateUtils.getRelativeTimeSpanString(lesson.dateModified.getTime())));
		}
		else
		{
			// A null lesson hides the whole cell instead of clearing its fields.
			setVisibility(View.GONE);
		}
	}

}
