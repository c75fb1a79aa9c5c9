/*
 * A LinearLayoutManager that turns off predictive item animations and swallows an
 * IndexOutOfBoundsException thrown during layout, so a pass that fails that way is dropped instead
 * of crashing the app.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/** Linear layout manager that, like CustomGridLayoutManager, drops layout passes broken by changed adapter data. */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only this exception is caught; any other still propagates.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException ignore) {
        }
    }
}
