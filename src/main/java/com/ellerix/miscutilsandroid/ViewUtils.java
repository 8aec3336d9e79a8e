package com.ellerix.miscutilsandroid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * View helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Detaches the background drawables of the view and all its descendants and empties its view
     * groups, so a destroyed screen's views and bitmaps can be collected. Adapter views keep their
     * children (removeAllViews is not supported on them).
     */
    public static void unbindDrawables(View view) {
        if (view == null) return;

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }
}
