/*
 * A ScrollView that can turn scrolling off and leaves touches inside a given vertical band to a
 * child. A caller reports the band through updateScrollInfo, and onInterceptTouchEvent reads it on
 * each touch. Listener setup runs in init when the view is built on the main thread, and otherwise
 * in onAttachedToWindow. The null checks in initListeners keep that second call from making
 * anything twice.
 */
package com.brimeto.ui.fragments.questions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;

public class SpecialNestedScrollView extends ScrollView {

    private final static String tag = SpecialNestedScrollView.class.getSimpleName();

    private GestureDetector gestureDetector;
    private ScrollGestureListener gestureListener;

    /**
     * When false, the view neither intercepts nor handles touches.
     */
    private boolean scrollingEnabled = true;
    private int scrollPollDelay = 100;

    /**
     * Reposts itself every scrollPollDelay ms while the scroll Y keeps changing, and stops after
     * the first poll that sees no change.
     */
    private Runnable scrollPoller;
    private int lastScrollY;

    /**
     * Top offset and height of the inner scroll area, in this view's coordinates, as last given to
     * updateScrollInfo.
     */
    private float scrollY = 0;
    private int viewHeight;

    public SpecialNestedScrollView(Context context) {
        super(context);
        init();
    }

    public SpecialNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpecialNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Gives the view an id if it has none, because Android saves and restores a view's state
        // only when it has an id.
        if (getId() == View.NO_ID) {
            setId(CoreUtils.nextCounter());
        }
        setFadingEdgeLength(0);
        CoreUtils.disableOverScroll(SpecialNestedScrollView.this);
        if (CoreUtils.isMainThread()) {
            initListeners();
        }
    }

    /**
     * Stores the band that onInterceptTouchEvent leaves to the child. Callers must call this again
     * after anything that moves or resizes the inner area.
     */
    public void updateScrollInfo(float scrollY, int viewHeight){
        this.scrollY = scrollY;
        this.viewHeight = viewHeight;
        CoreUtils.logDebug(tag, "scrollY is " + this.scrollY + " heightOfView " + this.viewHeight);
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public void setEnableScrolling(boolean enabled) {
        scrollingEnabled = enabled;
    }

    private void initListeners() {
        if (gestureDetector == null) {
            gestureListener = new ScrollGestureListener();
            gestureDetector = new GestureDetector(AppContextHolder.context, gestureListener);
        }
        if (scrollPoller == null) {
            scrollPoller = new Runnable() {
                @Override
                public void run() {
                    int currentScrollY = getScrollY();
                    if (lastScrollY - currentScrollY != 0) {
                        lastScrollY = getScrollY();
                        postDelayed(scrollPoller, scrollPollDelay);
                    }
                }
            };
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initListeners();
    }

    // Touches within the inner scroll area (with a 150px margin) are left to the child
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        CoreUtils.logDebug("outerScroll", "Y is " + ev.getY());
        // The ternary groups as (disabled or in band) ? false : super. With scrollY 400 and
        // viewHeight 300, a touch at Y 300 or 800 goes to the child, while one at Y 900 goes to
        // the ScrollView. When scrolling is disabled, nothing is intercepted.
        return !isScrollingEnabled() || ev.getY() > scrollY - 150 && ev.getY() < scrollY + viewHeight + 150 ? false : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns false when disabled, so the event is not consumed here.
        return !isScrollingEnabled() ? false : super.onTouchEvent(ev);
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Reports a scroll only when the vertical distance is larger than the horizontal one.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
