/*
 * Acts as the common base for the app's activities: it logs creation, reports start and stop to
 * analytics, and unbinds view drawables on destroy. Its protected getters expose the managers held
 * by the application singleton. It also installs a custom action bar with a title TextView that
 * later titles are written into, and it sets or clears the keep-screen-on window flag.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.RecordingManager;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.userprofile.AbstractSocialNetworkManager;
import com.ellerix.makeupgeniusandroid.userprofile.FavoritesManager;
import com.ellerix.makeupgeniusandroid.userprofile.LooksManager;
import com.ellerix.makeupgeniusandroid.userprofile.ShoppingCartManager;
import com.ellerix.makeupgeniusandroid.userprofile.UserProfileManager;
import com.ellerix.miscutilsandroid.CameraManager;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.ViewUtils;

public abstract class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creating " + this.getClass().getSimpleName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The analytics engine is given this activity on every start, so it uses whichever
        // activity started most recently.
        LOrealParisAndroidApplication.getInstance().getFacebookAnalyticsEngine().setContext(this);
        IMAnalytics.OnStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        IMAnalytics.OnStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Force all the views to unbind their drawables
        ViewUtils.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
        //Force garbage collection
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Each getter fetches from the application singleton on every call; nothing is cached in the
     * activity.
     */
    protected CameraManager getCameraManager() {
        return LOrealParisAndroidApplication.getInstance().getCameraManager();
    }

    protected DataModelManager getDataModelManager() {
        return LOrealParisAndroidApplication.getInstance().getDataModelManager();
    }

    protected AbstractSocialNetworkManager getSocialNetworkManager() {
        return LOrealParisAndroidApplication.getInstance().getSocialNetworkManager();
    }

    protected FacePaintManager getFacePaintManager() {
        return LOrealParisAndroidApplication.getInstance().getFacePaintManager();
    }

    protected FavoritesManager getFavoritesManager() {
        return LOrealParisAndroidApplication.getInstance().getFavoritesManager();
    }

    protected LooksManager getLooksManager() {
        return LOrealParisAndroidApplication.getInstance().getLooksManager();
    }

    protected PropertyTree getPropertyTree() {
        return LOrealParisAndroidApplication.getInstance().getPropertyTree();
    }

    protected RecordingManager getRecordingManager() { return LOrealParisAndroidApplication.getInstance().getRecordingManager();}

    protected ShoppingCartManager getShoppingCartManager() { return LOrealParisAndroidApplication.getInstance().getUserProfileManager().getShoppingCartManager(); }

    protected UserProfileManager getUserProfileManager() {
        return LOrealParisAndroidApplication.getInstance().getUserProfileManager();
    }

    /**
     * Sets the activity title and the title shown in the custom action bar
     * @param actionBarTitle the new title
     */
    protected void setActionBarTitle(final String actionBarTitle) {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            setTitle(actionBarTitle);
            // Requires setupActionBar to have run first: the custom view is used without a null
            // check and must contain activityTitleTextView.
            final TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.activityTitleTextView);
            title.setText(actionBarTitle);
        }
    }

    /**
     * Inflates the layout for the custom action bar and shows the activity title in it
     * @param layout the layout resource of the custom action bar
     */
    protected void setupActionBar(int layout) {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Inflated with no parent, so layout attributes on the root of the given layout are
            // not applied.
            final View actionBarLayout = this.getLayoutInflater().inflate(layout, null);
            // Hide the home icon
            actionBar.setDisplayShowHomeEnabled(false);
            // Hide the default title
            actionBar.setDisplayShowTitleEnabled(false);
            // Show the custom view
            actionBar.setDisplayShowCustomEnabled(true);

            // This setCustomView is where link to our new layout in XML is made
            actionBar.setCustomView(actionBarLayout);
            // Get a reference to the TextView and set on it the desired title
            final TextView title = (TextView) actionBarLayout.findViewById(R.id.activityTitleTextView);
            // Starts from the activity's current title; setActionBarTitle changes it later.
            title.setText(getTitle());
        }
    }

    /**
     * Pair with resetKeepScreenOn, because the flag stays set on this window until it is cleared.
     */
    protected void setKeepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void resetKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
