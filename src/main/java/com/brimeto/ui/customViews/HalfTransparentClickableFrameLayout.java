/*
 * A FrameLayout that dims itself to 30% alpha once a press outlasts the system tap timeout, and
 * returns to full alpha when the gesture ends or is cancelled. Every event still goes on to normal
 * dispatch. The pending dim runnable is cancelled on release and on detach.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class HalfTransparentClickableFrameLayout extends FrameLayout {

    private Runnable pressRunnable;

    public HalfTransparentClickableFrameLayout(Context context) {
        super(context);
    }

    public HalfTransparentClickableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HalfTransparentClickableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // A fresh runnable is created on each ACTION_DOWN. Because it is delayed by the tap
            // timeout, quick taps finish before any dimming happens.
            pressRunnable = new Runnable() {
                @Override
                public void run() {
                    setAlpha(0.3f);
                }
            };

            postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            // Cancels a dim that has not fired yet, then resets alpha in case it already fired.
            removeCallbacks(pressRunnable);
            if (getAlpha() != 1.0f) {
                setAlpha(1.0f);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending dim from running after the view has left its window.
        removeCallbacks(pressRunnable);
        super.onDetachedFromWindow();
    }
}
