/*
 * List adapter for a grid of looks: the user's own looks followed by favorite looks, each favorite
 * wrapped as a UserLook. The data lives in its own items list rather than in the ArrayAdapter's
 * storage. That is why getCount, getItem and getPosition are overridden to read it, and updateData
 * rebuilds it and notifies the view.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.LookModel;
import com.ellerix.lorealparisandroid.userprofile.UserLook;

import java.util.ArrayList;

class MyProfileLooksAdapter extends ArrayAdapter<UserLook>
{
    Context context; 
    public ArrayList<UserLook> items;

    public MyProfileLooksAdapter (Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);

        this.context = context;

        updateData();
    }

    public void updateData()
    {
        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        // Own looks come first, then favorites resolved by id through the data model manager; each
        // call replaces the list rather than appending to it.
        items = Lists.newArrayList(app.getUserProfileManager().getLooksManager().getUserLooks());
        items.addAll(Lists.transform(
                app.getDataModelManager().getLooksById(app.getFavoritesManager().getFavoriteLooks()),
                new Function<LookModel, UserLook>() {
                    @Override
                    public UserLook apply(LookModel look) {
                        return new UserLook(look);
                    }
                }));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() 
    {          
        return items.size();
    }

    @Override
    public UserLook getItem (int position) 
    {       
        return items.get(position);
    }

    @Override
    public int getPosition (UserLook item)
    {
        return items.indexOf(item);
    }

    @Override
    public long getItemId(int position)
    {                 
        // Ids are positions, so they change when updateData reorders or resizes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MyLookItemView look = null;

        // A new item view is inflated only when the context is an Activity; otherwise a recycled
        // convertView is reused and rebound.
        if (convertView == null)
        {
            Activity act = null;

            if (context instanceof Activity) 
            {
                act = (Activity) context;
                look = (MyLookItemView)act.getLayoutInflater().inflate(R.layout.view_my_looks_grid_item, parent, false);
            }
        }
        else
        {
            look = (MyLookItemView) convertView;
        }

        if (look != null)
            look.setUserLook(getItem(position));
            
        return look;
    }
}
