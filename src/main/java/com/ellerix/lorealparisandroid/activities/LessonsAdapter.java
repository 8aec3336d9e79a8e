/*
 * Array adapter over a copy of the application's lesson list, taken once in the constructor.
 * Overriding count, item, position and id means ArrayAdapter's own storage is never used. Each
 * cell is a LessonItemView, either inflated from view_lessons_cell or recycled.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.common.collect.Lists;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.LessonModel;

import java.util.ArrayList;

class LessonsAdapter extends ArrayAdapter<LessonModel>
{
	Context					context;
	public ArrayList<LessonModel> items;

	public LessonsAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
		this.context = context;
		// A copy, so later changes to the data model's list are not seen; LessonsActivity builds a
		// new adapter on each refresh instead.
		items = Lists.newArrayList(LOrealParisAndroidApplication.getInstance().getDataModelManager().getLessons());
	}

	//~ Methods ======================================================================================

	@Override public int getCount()
	{
		return items.size();
	}

	@Override public LessonModel getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public int getPosition(LessonModel item)
	{
		return items.indexOf(item);
	}

	@Override public long getItemId(int position)
	{
		// The position doubles as the id, so ids follow list order, not lesson identity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LessonItemView view = null;

		if (convertView == null)
		{
			// Inflation goes through an Activity's layout inflater; with any other context no view
			// is built and null is returned.
			if (context instanceof Activity)
			{
				Activity act = (Activity)context;
				view = (LessonItemView)act.getLayoutInflater()
					.inflate(R.layout.view_lessons_cell, parent, false);
			}
		}
		else
		{
			view = (LessonItemView)convertView;
		}

		if (view != null)
		{
			view.setLesson(getItem(position));
		}

		return view;
	}

}
