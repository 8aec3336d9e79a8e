/*
 * Shows a one-time tutorial overlay that follows the try-it-on view mode. onCreate subscribes to
 * the view-mode property, and every change runs onValueChanged. That handler picks the looks or
 * products layout together with its own preference key. It fills the root frame only if that key
 * is not yet stored. A tap on the overlay stores the key and hides it, so each mode's tutorial
 * appears until dismissed once. onDestroy unsubscribes and releases the frame's drawables.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.ViewUtils;

public class TryItOnTutorialFragment extends Fragment implements PropertyTree.Subscriber {
    /**
     * Boolean keys in the default shared preferences, one per mode, so dismissing one mode's
     * tutorial leaves the other pending.
     */
    final String LooksModeTutorialKey = "LooksModeTutorial";
    final String ProductsModeTutorialKey = "ProductsModeTutorial";
    /**
     * Single container reused for every mode change: emptied, then refilled or hidden.
     */
    FrameLayout root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PropertyTree pt = LOrealParisAndroidApplication.getInstance().getPropertyTree();
        pt.subscribe("/Activities/TryItOn/ViewMode", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = new FrameLayout(getActivity());

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        PropertyTree pt = LOrealParisAndroidApplication.getInstance().getPropertyTree();
        pt.unSubscribe(this);
        ViewUtils.unbindDrawables(root);
        System.gc();
    }

    @Override
    public void onValueChanged(String name, Object value) {
        // The subscription delivers a ViewMode; a null value leaves the current overlay untouched.
        TryItOnActivity.ViewMode mode = (TryItOnActivity.ViewMode) value;

        if (mode != null) {
            int layout;

            String tutorialKey;

            switch (mode) {
                case Looks:
                    layout = R.layout.fragment_looks_mode_tutorial;
                    tutorialKey = LooksModeTutorialKey;
                    break;

                case Products:
                // Products shares the default branch, so any mode other than Looks gets the
                // products tutorial.
                default:
                    layout = R.layout.fragment_products_mode_tutorial;
                    tutorialKey = ProductsModeTutorialKey;
                    break;
            }

            boolean showTutorial =  !tutorialHasShown(tutorialKey);

            // Drawables are unbound before the views are removed, so the previous tutorial's
            // images are released before the new layout is inflated.
            ViewUtils.unbindDrawables(root);
            root.removeAllViews();
            // The frame is hidden entirely once this mode's tutorial has been dismissed, e.g.
            // switching back to Looks after tapping it away shows nothing.
            root.setVisibility(showTutorial ? View.VISIBLE : View.GONE);

            if (showTutorial) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                inflater.inflate(layout, root, true);

                // Final copy so the click listener records the key of the mode that was current
                // when it was attached.
                final String shownKey = tutorialKey;

                // Tapping the tutorial hides it and remembers that it was shown
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TryItOnTutorialFragment.this.getActivity());
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putBoolean(shownKey, true);
                        // commit writes synchronously, so a later mode change reading the same key
                        // already sees true.
                        editor.commit();

                        root.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private boolean tutorialHasShown(String key) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        // A missing key defaults to false, so a fresh install shows both tutorials.
        boolean result = prefs.getBoolean(key, false);

        return result;
    }
}
