/*
 * Adapts a copy of the application's lessons, taken when the adapter is built, to LessonItemView
 * cells. The base class is given no objects, so count, item lookup and position are all overridden
 * to use items instead.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.common.collect.Lists;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.LessonModel;

import java.util.ArrayList;

class LessonsAdapter extends ArrayAdapter<LessonModel> {
    Context context;

    /**
     * Later changes to the application's lesson list are not seen here; the owner builds a new
     * adapter to refresh.
     */
    public ArrayList<LessonModel> items;

    public LessonsAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        this.context = context;

        this.items = Lists.newArrayList(LOrealParisAndroidApplication.getInstance()
                .getDataModelManager().getLessons());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LessonModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getPosition(LessonModel item) {
        return items.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LessonItemView view = null;

        if (convertView == null) {
            // Inflating needs an Activity's layout inflater; the parent supplies layout params,
            // but the view is not attached because the grid attaches it itself.
            if (this.context instanceof Activity) {
                Activity act = (Activity) this.context;
                view = (LessonItemView) act.getLayoutInflater().inflate(R.layout.view_lessons_cell, parent, false);
            }
        } else {
            // Reused views are refilled by setLesson below.
            view = (LessonItemView) convertView;
        }

        if (view != null) {
            LessonModel lesson = getItem(position);
            view.setLesson(lesson);
        }

        return view;
    }
}
