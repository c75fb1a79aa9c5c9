/*
 * A DrawerLayout that declines to intercept touches landing on any registered view while
 * NavigationActivity reports its right panel open, so those views receive the gesture instead of
 * the drawer. Views are added one at a time with addHorizontalView and dropped all together by
 * clearHorizontalViews. The list is created on first add, and null means nothing is registered.
 * The hit test compares the event's coordinates with each view's on-screen rectangle, shifted up
 * by the status bar and navigation view heights.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayoutHorizontalSupport extends DrawerLayout {

    private static final String canonicalName = DrawerLayoutHorizontalSupport.class.getCanonicalName();
    private List<View> horizontalViews;

    public DrawerLayoutHorizontalSupport(Context context) {
        super(context);
    }

    public DrawerLayoutHorizontalSupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayoutHorizontalSupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A null event is reported as intercepted without consulting DrawerLayout.
        if (event == null) return true;

        // Relies on NavigationActivity.getInstance() returning an instance whenever touches arrive
        // here; with the panel closed, every touch goes to DrawerLayout's own handling.
        if (NavigationActivity.getInstance().rightPanelOpen) {
            // leave touches inside the registered horizontal views to those views
            if (isTouchInHorizontalViews(event)) {
                return false;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    private boolean isTouchInHorizontalViews(MotionEvent event) {
        // A null list and an empty list both mean no registered views.
        if (horizontalViews == null || horizontalViews.isEmpty()) {
            return false;
        }

        int viewsSize = horizontalViews.size();
        for (int i = 0; i < viewsSize; i++) {
            View horizontalView = horizontalViews.get(i);
            int[] viewCoordinates = new int[2];
            horizontalView.getLocationOnScreen(viewCoordinates);

            // The vertical band is moved up by status bar height plus navigation view size. For
            // example, a view at screen y 300 with a 24 px status bar and 56 px navigation size
            // gives a band from 220 to 220 plus the view's height. All four edges are inclusive.
            boolean inHorizontalView = event.getX() >= viewCoordinates[0] &&
                    event.getX() <= (viewCoordinates[0] + horizontalView.getWidth()) &&
                    event.getY() >= viewCoordinates[1] - CoreUtils.getStatusBarHeight() - CoreUtils.getNavigationViewLargeSize() &&
                    event.getY() <= (viewCoordinates[1] - CoreUtils.getStatusBarHeight() - CoreUtils.getNavigationViewLargeSize() + horizontalView.getHeight());
            if (inHorizontalView) {
                return true;
            }
        }

        return false;
    }

    /**
     * Duplicates are allowed, and each view stays referenced until clearHorizontalViews runs.
     */
    public void addHorizontalView(View view) {
        if (horizontalViews == null) {
            horizontalViews = new ArrayList<>();
        }
        horizontalViews.add(view);
    }

    public void clearHorizontalViews() {
        horizontalViews = null;
    }
}
