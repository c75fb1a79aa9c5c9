/*
 * A ViewPager for product photos that can share touch events with an enclosing ScrollView so that
 * vertical drags still scroll the page. An optional single-tap detector sees each event first and
 * consumes it when it reports handling. Otherwise, if a scroll view is set, moves judged vertical
 * by the inner YScrollDetector and all non-move events are also passed to the scroll view. The
 * pager then does its own paging.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.brimeto.AppContextHolder;

import java.lang.ref.WeakReference;

public class ItemPhotoViewPager extends ViewPager {

    private GestureDetector mGestureDetector;
    private GestureDetector mSingleTapGestureDetector;
    /**
     * Held weakly so the pager does not keep the enclosing scroll view alive; with no scroll view
     * set, events go only to the pager.
     */
    private WeakReference<ScrollView> scrollableDelegate = new WeakReference<>(null);
    private YScrollDetector yScrollDetector;

    public ItemPhotoViewPager(Context context) {
        super(context);
        init();
    }

    public ItemPhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setScrollableDelegate(final ScrollView scrollable) {
        this.scrollableDelegate = new WeakReference<>(scrollable);
    }

    private void init() {
        yScrollDetector = new YScrollDetector();

        mGestureDetector = new GestureDetector(AppContextHolder.context,
                                               yScrollDetector);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        mGestureDetector = null;
    }

    public void setOnGestureListener(final GestureDetector.OnGestureListener gestureListener) {
        // Passing null turns off both the tap detector and the vertical-scroll detector, while a
        // non-null listener replaces only the tap detector.
        if (gestureListener == null) {
            mSingleTapGestureDetector = null;
            yScrollDetector = null;
            mGestureDetector = null;
        } else {
            mSingleTapGestureDetector = new GestureDetector(AppContextHolder.context,
                                                            gestureListener);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Any exception from the detectors or the scroll view is ignored, so the pager's own touch
        // handling still runs.
        try {
            if (mSingleTapGestureDetector != null) {
                if (mSingleTapGestureDetector.onTouchEvent(event)) {
                    return true;
                }
            }

            // Vertical moves are forwarded to the enclosing scroll view
            if (scrollableDelegate.get() != null) {
                // Move events reach the scroll view only when the detector judges the drag
                // vertical, while down, up and other actions are always passed so that it sees the
                // start and end of each gesture.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (mGestureDetector.onTouchEvent(event)) {
                        scrollableDelegate.get().onTouchEvent(event);
                    }
                } else {
                    scrollableDelegate.get().onTouchEvent(event);
                }
            }
        } catch (Exception ignored) {
        }

        return super.onTouchEvent(event);
    }

    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            // A drag counts as vertical when its Y distance exceeds its X distance; for example,
            // dx 3 and dy 10 is vertical, while equal distances are not.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
