/*
 * Shows the user's saved and favorited looks in a grid, with an edit mode that turns a tap into a
 * removal. onCreate subscribes to property-tree paths for a data refresh, for saved and deleted
 * user looks, and for changes to favorite looks. Each notification re-runs setupViews and asks the
 * adapter to reload. In normal mode a tapped look becomes the current look and the host activity
 * is closed. A reachability handler is registered in onCreate and removed in onDestroy.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.common.collect.ImmutableMap;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.userprofile.FavoritesManager;
import com.ellerix.lorealparisandroid.userprofile.LooksManager;
import com.ellerix.lorealparisandroid.userprofile.UserLook;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;
import com.ellerix.miscutilsandroid.ViewUtils;

import java.lang.ref.WeakReference;

import ly.count.android.api.Countly;

import org.json.JSONArray;

public class MyProfileLooksFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, PropertyTree.Subscriber {
    
     /**
      * Static, so the flag is shared by every instance of this fragment and is what
      * showDeleteButton reports. onCreate resets it to false, so each new fragment starts outside
      * edit mode.
      */
     private static boolean isEditMode = false;
     
     private GridView gridView;
     private TextView editControl;
     private Handler reachabilityHandler;
     private MyProfileLooksAdapter adapter;
     private View looksContainer;
     private View emptyLookTextView;
     
     public static boolean showDeleteButton() {
          return isEditMode;
     }
     
     /**
      * Removes the look from whichever store holds it. Pro looks are favorites keyed by the inner
      * look's identifier; other looks are removed from the looks manager as the object itself. The
      * analytics event is recorded before the removal, and nothing here touches the adapter
      * directly.
      */
     private void deleteItem(final UserLook item) {
          LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
          
          if(item.isProLook()) {
               Countly.sharedInstance().recordEvent("Profile-RemoveFavoriteLook", ImmutableMap.of("LookId", item.getInnerLook().identifier), 1);
               FavoritesManager fMan = app.getFavoritesManager();
               fMan.removeFavoriteLook(item.getInnerLook().identifier);
          } else {
               Countly.sharedInstance().recordEvent("Profile-RemoveSavedLook", ImmutableMap.of("ProductIds", item.lorealVariantIds()), 1);
               LooksManager lMan = app.getLooksManager();
               lMan.removeUserLook(item);
          }
     }
     
     @Override
     public void onClick(View v) {
          // Only the edit button is handled. Each tap flips the static flag, swaps the label
          // between the done and edit strings, and shows or hides delete buttons on the cells that
          // exist.
          if(v.getId() == R.id.myLooksEditButton) {
               if(!isEditMode) {
                    isEditMode = true;
                    editControl.setText(R.string.myprofile_done_text);
                    setButtonsVisible(true);
               } else {
                    isEditMode = false;
                    editControl.setText(R.string.myprofile_edit_text);
                    setButtonsVisible(false);
               }
          }
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          
          PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
          
          propertyTree.subscribe("/Application/DataModel/Refreshed", this);
          propertyTree.subscribe("/Application/UserProfile/LooksManager/UserLookDeleted", this);
          propertyTree.subscribe("/Application/UserProfile/LooksManager/UserLookSaved", this);
          propertyTree.subscribe("/Application/UserProfile/FavoritesManager/FavoriteLooksChanged", this);
          
          isEditMode = false;
          
          setReachabilityHandler();
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
               Bundle savedInstanceState) {
          View view  = inflater.inflate(R.layout.fragment_myprofile_looks, container, false);
          
          looksContainer = (View) view.findViewById(R.id.looksContainer);
          emptyLookTextView = (View) view.findViewById(R.id.emptyLookTextView);
          
          return view;
     }

     @Override
     public void onDestroy() {
          super.onDestroy();
          
          LOrealParisAndroidApplication.getInstance().getPropertyTree().unSubscribe(this);
          Reachability.removeReachabilityHandler(reachabilityHandler);
          System.gc();
     }

     @Override
     public void onDestroyView() {
          ViewUtils.unbindDrawables(getView());
          super.onDestroyView();
     }

     @Override
     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          UserLook item = (UserLook) parent.getItemAtPosition(position);
          // In edit mode a tap deletes. Otherwise pro looks are logged by look identifier to
          // Countly and AppsFlyer, while other looks are logged by their variant ids to Countly
          // only.
          if(isEditMode) {
               deleteItem(item);
          } else {
               if(item.isProLook()) {
                    Countly.sharedInstance().recordEvent("Profile-SelectLook", ImmutableMap.of("LookId", item.getInnerLook().identifier), 1);
                    AppsFlyerLib.sendTrackingWithEvent(getActivity(), "look_tried", item.getInnerLook().identifier);
               }else{
                    Countly.sharedInstance().recordEvent("Profile-SelectMyLook", ImmutableMap.of("ProductIds", new JSONArray(item.lorealVariantIds())), 1);
                    
               }
               // The chosen look becomes the looks manager's current look before the host is
               // closed. The cast means the host activity must be a CameraActivity.
               LOrealParisAndroidApplication.getInstance().getLooksManager().setCurrentLook(item);
               ((CameraActivity) getActivity()).finishInternalActivity();
          }
     }
     
     @Override
     public void onResume() {
          super.onResume();
          
          setupViews();
     }
     
     /**
      * Runs for any subscribed path and ignores the key and value. It uses adapter and the
      * container views, which are set only in onCreateView and onViewCreated.
      */
     @Override
     public void onValueChanged(String key, Object val) {
          setupViews();
          adapter.updateData();
     }

     @Override
     public void onViewCreated(View view, Bundle savedInstanceState) {
          super.onViewCreated(view, savedInstanceState);
          
          // Both views are found through the activity's view hierarchy, not the inflated view
          // passed in.
          gridView = (GridView)(getActivity().findViewById(R.id.mylooksGridView));
          gridView.setOnItemClickListener(this);
          
          editControl = (TextView)(getActivity().findViewById(R.id.myLooksEditButton));
          editControl.setOnClickListener(this);
          
          resetGrid();
     }
     
     private void resetGrid() {
          adapter = new MyProfileLooksAdapter(getActivity(), R.id.myLooksEditButton);
          gridView.setAdapter(adapter);
     }
     
     /**
      * getChildAt returns null for indices with no attached child, so only cells that currently
      * exist as views are changed. Every child is cast to MyLookItemView.
      */
     private void setButtonsVisible(boolean state) {
          int numCells = gridView.getCount();
          for(int cell = 0;cell<numCells;++cell) {
               MyLookItemView item = (MyLookItemView)gridView.getChildAt(cell);
               if(item != null) {
                    if(state) {
                         item.showDeleteButton();
                    } else {
                         item.hideDeleteButton();
                    }
               }
          }
     }
     
     // Keep a weak reference to this in the handler
     protected void setReachabilityHandler() {
         // The handler reads the fragment through this weak reference and drops the message when
         // get() returns null.
         final WeakReference<MyProfileLooksFragment> weakRef = new WeakReference<MyProfileLooksFragment>(this);
         
         reachabilityHandler = new Handler() {
             @Override
             public void handleMessage(Message msg) {
                 MyProfileLooksFragment ref = weakRef.get();
                 if(ref != null) {
                     // 543: reachability state change message
                     if(msg.what == Reachability.MESSAGE_STATE_CHANGED) {
                         Reachability.State state = (Reachability.State)msg.obj;
                         if(Reachability.State.Connected.equals(state)) {
                             // Only a change to Connected acts. Setting the same adapter again
                             // makes the grid discard its cells and rebuild them from the adapter.
                             ref.gridView.setAdapter(ref.adapter);
                         }
                     }
                 }
             }
         };
         
         Reachability.addReachabilityHandler(reachabilityHandler);
     }
     
     private void setupViews() {
          LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
          // The empty message shows only when both lists are empty; zero saved looks plus one
          // favorite still shows the grid.
          if(app.getLooksManager().getUserLooks().isEmpty() &&
                  app.getFavoritesManager().getFavoriteLooks().isEmpty()) {
              looksContainer.setVisibility(View.GONE);
              emptyLookTextView.setVisibility(View.VISIBLE);
          } else {
			looksContainer.setVisibility(View.VISIBLE);
             emptyLookTextView.setVisibility(View.GONE);
          }
     }
}
