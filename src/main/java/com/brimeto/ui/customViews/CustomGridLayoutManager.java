/*
 * Grid layout manager for a RecyclerView that turns off predictive item animations and drops any
 * IndexOutOfBoundsException thrown while laying out children, so that layout pass ends quietly
 * instead of crashing.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class CustomGridLayoutManager extends GridLayoutManager {

    public CustomGridLayoutManager(Context context) {
        // Defaults to a single span, which gives a one-column grid.
        this(context, 1);
    }

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException ignore) {
            // Layout errors caused by inconsistent adapter data are swallowed
        }
    }
}
