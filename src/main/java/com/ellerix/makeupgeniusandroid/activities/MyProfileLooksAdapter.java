/*
 * Backs the profile looks grid with one list made of the user's own looks followed by favourite
 * catalogue looks wrapped as UserLook. updateData rebuilds that list and notifies observers. The
 * count, item and position methods read the public items list instead of ArrayAdapter's own
 * storage.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.userprofile.UserLook;

import java.util.ArrayList;

class MyProfileLooksAdapter extends ArrayAdapter<UserLook> {

  Context context;

  /**
   * Holds own looks first and favourites after them, so a favourite's position is offset by the
   * number of own looks.
   */
  public ArrayList<UserLook> items;

  public MyProfileLooksAdapter(Context context, int id) {
    super(context, id);
    this.context = context;

    updateData();
  }

  public void updateData() {
    LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();

    items =
        Lists.newArrayList(app.getUserProfileManager()
            .getLooksManager().getUserLooks());

    // Lists.transform returns a lazy view, and addAll copies it at this point, creating a new
    // UserLook for each favourite on every rebuild.
    items.addAll(Lists.transform(
        app.getDataModelManager()
            .getLooksById(app.getFavoritesManager().getFavoriteLooks()),
        new Function<LookModel, UserLook>() {
          @Override
          public UserLook apply(LookModel look) {
            return new UserLook(look);
          }
        }));

    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public UserLook getItem(int position) {
    return items.get(position);
  }

  @Override
  public int getPosition(UserLook item) {
    // Relies on UserLook.equals and returns -1 when the look is not in the list.
    return this.items.indexOf(item);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    MyLookItemView view = null;

    // A new item view is inflated only when the context is an Activity; otherwise view stays null
    // and nothing is bound.
    if (convertView == null) {
      if (this.context instanceof Activity) {
        Activity act = (Activity) this.context;
        view =
            (MyLookItemView) act.getLayoutInflater().inflate(R.layout.view_my_looks_grid_item,
                parent, false);
      }
    } else {
      view = (MyLookItemView) convertView;
    }

    if (view != null) {
      view.setUserLook(getItem(position));
    }

    return view;
  }
}
