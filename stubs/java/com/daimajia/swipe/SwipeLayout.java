// Stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe, not served): a FrameLayout whose last child (surface) is dragged left to show the first child at the right edge.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode {
        LayDown,
        PullOut
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean clickToClose;
    private boolean swipeEnabled = true;
    private int offset;
    private float downX;
    private int downOffset;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike the library, no swipe attributes such as drag edge or show mode are read from attrs.
     */
    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /**
     * smooth is ignored and the surface jumps closed; the library's close(true) slides it with an
     * animation.
     */
    public void close(boolean smooth) {
        moveTo(0);
    }

    private int bottomWidth() {
        return getChildCount() < 2 ? 0 : getChildAt(0).getWidth();
    }

    private void moveTo(int newOffset) {
        int width = bottomWidth();
        if (newOffset == offset) {
            return;
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (offset == 0) {
                listener.onStartOpen(this);
            } else if (offset == -width) {
                listener.onStartClose(this);
            }
        }
        offset = newOffset;
        applyOffset();
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(this, offset, 0);
            if (offset == 0) {
                listener.onClose(this);
            } else if (offset == -width) {
                listener.onOpen(this);
            }
        }
    }

    private void applyOffset() {
        if (getChildCount() < 2) {
            return;
        }
        getChildAt(getChildCount() - 1).setTranslationX(offset);
        getChildAt(0).setTranslationX(showMode == ShowMode.PullOut ? offset + bottomWidth() : 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() >= 2) {
            View bottomView = getChildAt(0);
            int width = right - left;
            bottomView.layout(width - bottomView.getMeasuredWidth(), bottomView.getTop(), width, bottomView.getBottom());
            applyOffset();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(event);
            return clickToClose && offset != 0 && event.getX() < getWidth() + offset;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            startGesture(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(event);
                if (dragging || Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    moveTo((int) Math.max(-bottomWidth(), Math.min(0, downOffset + event.getX() - downX)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                for (SwipeListener listener : new ArrayList<>(listeners)) {
                    listener.onHandRelease(this, velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                }
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging) {
                    // Snaps open or closed at half the bottom width without animation; the library
                    // animates, and a fast enough fling also opens or closes it whatever the
                    // distance.
                    moveTo(offset < -bottomWidth() / 2 ? -bottomWidth() : 0);
                } else if (clickToClose && offset != 0) {
                    close(true);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent event) {
        downX = event.getX();
        downOffset = offset;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }
}
