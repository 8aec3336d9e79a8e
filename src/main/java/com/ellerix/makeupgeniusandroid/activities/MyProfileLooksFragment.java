package com.ellerix.makeupgeniusandroid.activities;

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

import com.google.common.collect.ImmutableMap;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.userprofile.FavoritesManager;
import com.ellerix.makeupgeniusandroid.userprofile.LooksManager;
import com.ellerix.makeupgeniusandroid.userprofile.UserLook;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;
import com.ellerix.miscutilsandroid.ViewUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

//==========================================================================
/**
 * The MyProfile Looks fragment.
 */
public class MyProfileLooksFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, PropertyTree.Subscriber
{
    //------------------------------------------------------------------
    /** flag for edit mode enabled */
    private static boolean isEditMode = false;

    //------------------------------------------------------------------
    /** asks whether remove button should show */
    public static boolean showDeleteButton()
    {
        // The flag is static, so it is shared by every instance of this fragment and outlives any
        // one of them. Callers can read it without holding a reference to the fragment.
        return isEditMode;
    }

    //------------------------------------------------------------------
    /** asks LooksManager for deleting UserLook
     * @param userLook - User look to delete
     */
    private void deleteItem(UserLook userLook)
    {
        final LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
        // Pro looks are stored as favorites and are removed by the inner look identifier. Other
        // looks are saved user looks and are removed as objects. In both cases the analytics event
        // is sent before the removal.
        if (userLook.isProLook())
        {
            IMAnalytics.TrackEvent( "Profile-RemoveFavoriteLook", ImmutableMap.of("LookId", userLook.getInnerLook().identifier));
            FavoritesManager fMan = app.getFavoritesManager();
            fMan.removeFavoriteLook(userLook.getInnerLook().identifier);
        }
        else
        {
            IMAnalytics.TrackEvent(
                    "Profile-RemoveSavedLook", ImmutableMap.of("ProductIds", userLook.lorealVariantIds()));
            LooksManager lMan = app.getLooksManager();
            lMan.removeUserLook(userLook);
        }
    }

    //------------------------------------------------------------------
    /** Click OnClickListener implementation
     * @param v Clicked view
     */
    @Override
    public void onClick(View v)
    {
        // Only the edit button is handled. Each tap flips edit mode, relabels the button between
        // its "done" and "edit" texts, and shows or hides the delete buttons on the cells
        // currently laid out.
        if (v.getId() == R.id.myLooksEditButton)
        {
            if (!isEditMode)
            {
                isEditMode = true;
                editControl.setText(R.string.myprofile_done_text);
                setButtonsVisible(true);
            }
            else
            {
                isEditMode = false;
                editControl.setText(R.string.myprofile_edit_text);
                setButtonsVisible(false);
            }
        }
    }

    //------------------------------------------------------------------
    /** called because fragment is being created */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Subscriptions and the reachability handler are set up only when the application is
        // initialized. Otherwise this fragment receives no change events, but onDestroy still
        // unsubscribes.
        if( LOrealParisAndroidApplication.getInstance().isInitialized() )
        {
            PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();
            propertyTree.subscribe("/Application/DataModel/Refreshed", this);
            propertyTree.subscribe("/Application/UserProfile/LooksManager/UserLookDeleted", this);
            propertyTree.subscribe("/Application/UserProfile/LooksManager/UserLookSaved", this);
            propertyTree.subscribe("/Application/UserProfile/FavoritesManager/FavoriteLooksChanged", this);

            // Each new instance starts outside edit mode, overriding the static value left by an
            // earlier instance.
            isEditMode = false;

            setReachabilityHandler();
        }
    }

    //------------------------------------------------------------------
    /** called to create fragment view */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_myprofile_looks, container, false);

        // Both views are kept so setupViews can swap between the looks grid and the empty message.
        looksContainer = view.findViewById(R.id.looksContainer);
        emptyLookTextView = view.findViewById(R.id.emptyLookTextView);

        return view;
    }

    //------------------------------------------------------------------
    /** called when a lot of stuff gets cleaned up*/
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // This undoes the registrations made in onCreate, so no property or reachability callbacks
        // reach this fragment after it is destroyed.
        LOrealParisAndroidApplication.getInstance().getPropertyTree().unSubscribe(this);
        Reachability.removeReachabilityHandler(reachabilityHandler);
    }

    //------------------------------------------------------------------
    /** called when the fragment view is being torn down */
    @Override
    public void onDestroyView()
    {
        ViewUtils.unbindDrawables(getView());
        System.gc();

        super.onDestroyView();
    }

    //------------------------------------------------------------------
    /** item click handler
     * @param parent parent view (has to be gridview)
     * @param view clicked view
     * @param position view position as value
     * @param id row id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter item is cast to UserLook. In edit mode a tap deletes the look; otherwise it
        // selects the look.
        UserLook userLook = (UserLook)parent.getItemAtPosition(position);
        if (isEditMode)
        {
            deleteItem(userLook);
        }
        else
        {
            if (userLook.isProLook())
            {
                // Pro looks send two events: a selection event to the default analytics, and a
                // "look_tried" event to the second analytics engine taken from the application.
                IMAnalytics.TrackEvent( "Profile-SelectLook", ImmutableMap.of("LookId", userLook.getInnerLook().identifier));
                IMAnalytics.TrackEvent( ImmutableMap.of("look_tried", userLook.getInnerLook().identifier),
                                        LOrealParisAndroidApplication.getInstance().getAppsFlyerAnalyticsEngine());
            }
            else
            {
                IMAnalytics.TrackEvent( "Profile-SelectMyLook", ImmutableMap.of("ProductIds", new JSONArray(userLook.lorealVariantIds())));
            }
            // The look is made current before the internal activity is finished. The host activity
            // must be a CameraActivity, or the cast below throws ClassCastException.
            LOrealParisAndroidApplication.getInstance().getLooksManager().setCurrentLook(userLook);

            // exit our look selection experience
            ((CameraActivity) getActivity()).finishInternalActivity();
        }
    }


    //-----------------------------------------------------------------------
    /** called when our activity is going to the foreground */
    @Override public void onResume()
    {
        // This runs on every resume, so the empty message matches the current looks and favorites.
        super.onResume();
        // Refresh screen to get current values for looks and favorites
        setupViews();
    }

    //-----------------------------------------------------------------------
    /** property changed listener.
     * Called when something has triggered that we would want to update / refresh our data
     * @param key string key name
     * @param newVal object representing new value
     */
    @Override
    public void onValueChanged(String key, Object newVal)
    {
        // Every subscribed path triggers the same refresh, and key and newVal are not inspected.
        // Visibility is updated first, then the adapter reloads its data.
        setupViews();
        adapter.updateData();
    }

    //------------------------------------------------------------------
    /** called when fragment view is created */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (LOrealParisAndroidApplication.getInstance().isInitialized())
        {
            // The grid and the edit button are looked up in the activity rather than in this
            // fragment's view, so they must already be in the activity's hierarchy. When the
            // application is not initialized, gridView, editControl and adapter stay null.
            gridView = (GridView)getActivity().findViewById(R.id.mylooksGridView);
            gridView.setOnItemClickListener(this);
            editControl = (TextView)getActivity().findViewById(R.id.myLooksEditButton);
            editControl.setOnClickListener(this);

            resetGrid();
        }
    }

    //------------------------------------------------------------------
    /** data / views must be refreshed */
    private void resetGrid()
    {
        adapter = new MyProfileLooksAdapter(getActivity(), R.id.myLooksEditButton);
        gridView.setAdapter(adapter);
    }

    //------------------------------------------------------------------
    /** sets delete buttons visible
     * @param state visibility state
     */
    private void setButtonsVisible(boolean state)
    {
        // getCount counts adapter items, but getChildAt covers only the cells currently laid out.
        // Positions beyond those return null and are skipped.
        int numCells = gridView.getCount();

        for (int i = 0; i < numCells; i++)
        {
            MyLookItemView item = (MyLookItemView)gridView.getChildAt(i);
            if (item != null)
            {
                if (state)
                    item.showDeleteButton();
                else
                    item.hideDeleteButton();
            }
        }

    }

    //------------------------------------------------------------------
    /** Sets up our handler for when the app's network reachability changes */
    protected void setReachabilityHandler()
    {
        // NOTE: We must hold this in a weak reference to avoid memory leaks
        final WeakReference<MyProfileLooksFragment> weakRef = new WeakReference<>(this);

        // The handler holds the fragment only weakly, so a queued message does not keep it alive.
        // Once the fragment is collected, messages are ignored.
        reachabilityHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                MyProfileLooksFragment ref = weakRef.get();
                if (null != ref)
                {
                    switch (msg.what)
                    {
                        // Only messages with what == 543 are handled, and their obj is cast to
                        // Reachability.State. On Connected the same adapter is attached again,
                        // which makes the grid rebuild its cells.
                        case Reachability.MESSAGE_STATE_CHANGED: {
                            Reachability.State state = (Reachability.State) msg.obj;
                            if (Reachability.State.Connected.equals(state))
                            {
                                ref.gridView.setAdapter(ref.adapter);
                            }
                        }
                        break;
                    }
                }
            }
        };
        // This is registered here and removed in onDestroy.
        Reachability.addReachabilityHandler(reachabilityHandler);
    }


    //-----------------------------------------------------------------------
    /** Initialize our views (dimension and visibility) depending on whether favorites, looks or both are present */
    private void setupViews()
    {
        LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();

        boolean isEmpty = false;
        // The empty message shows only when both saved looks and favorite looks are empty. Either
        // list alone keeps the looks container visible.
        if (app.getLooksManager().getUserLooks().isEmpty() && app.getFavoritesManager().getFavoriteLooks().isEmpty())
        {
            isEmpty = true;
        }

        if (isEmpty)
        {
            // This needs onCreateView to have run, because looksContainer and emptyLookTextView
            // are assigned there.
            looksContainer.setVisibility(View.GONE);
            emptyLookTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            looksContainer.setVisibility(View.VISIBLE);
            emptyLookTextView.setVisibility(View.GONE);
        }
    }

    //------------------------------------------------------------------
    /** The GridView to show user looks */
    private GridView gridView;
    /** The adapter that manages our data */
    private MyProfileLooksAdapter adapter;
    /** Switches the state of the remove buttons */
    private TextView editControl;
    /** The empty divsion */
    private View     emptyLookTextView;
    /** The looks container */
    private View     looksContainer;

    /** The handler for our app's network reachability */
    private Handler reachabilityHandler;

}
