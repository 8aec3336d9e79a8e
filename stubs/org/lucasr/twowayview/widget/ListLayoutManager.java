// Stand-in for TwoWayView 1.0's widget API (not served): a one-row or one-column list.
package org.lucasr.twowayview.widget;

import android.content.Context;

import org.lucasr.twowayview.TwoWayLayoutManager;

public class ListLayoutManager extends TwoWayLayoutManager {
    public ListLayoutManager(Context context, Orientation orientation) {
        super(context, orientation);
    }
}
