// Stand-in for TwoWayView 1.0's layout API (not served; only the old 0.1.4 widget is): a layout
// manager for a list laid out in one of two orientations, here on recyclerview-v7's
// LinearLayoutManager.
package org.lucasr.twowayview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public abstract class TwoWayLayoutManager extends LinearLayoutManager {
    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    public TwoWayLayoutManager(Context context, Orientation orientation) {
        super(context, orientation == Orientation.HORIZONTAL ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false);
    }
}
