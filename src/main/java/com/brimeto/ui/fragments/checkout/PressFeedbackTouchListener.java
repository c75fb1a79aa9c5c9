/*
 * Gives touch feedback on a view by swapping between a normal and a pressed image, and shows the
 * attached marker's info window on release. onTouch starts a press on a down event inside the
 * view's bounds. It ends the press on cancel, on up, or when the touch leaves the bounds. The
 * pressed flag makes startPress and endPress act only on a real change of state. Subclasses
 * implement onLongPress, which the handler runs 150 ms after a press starts when a marker is set,
 * and 150 ms after each up inside the bounds.
 */
package com.brimeto.ui.fragments.checkout;

import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Marker;
import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;

public abstract class PressFeedbackTouchListener implements View.OnTouchListener {
    /**
     * A Handler built without a Looper uses the constructing thread's looper, so the listener must
     * be created on a thread that has one, such as the main thread.
     */
    private final Handler         handler        = new Handler();
    private final int             imageResId;
    private final int             pressedResId;
    private final View            view;
    private       boolean         pressed        = false;
    private final Runnable        pressRunnable  = new Runnable() {
        @Override
        public void run() {
            // Reads marker when it runs, so it passes whichever marker is set at that moment,
            // which can be null.
            onLongPress(view, marker);
        }
    };
    private       Marker marker;

    public PressFeedbackTouchListener(final View view, final int imageResId, final int pressedResId) {
        this.view = view;
        this.imageResId = imageResId;
        this.pressedResId = pressedResId;
        applyBackground(imageResId);
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    private void applyBackground(int resId) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        } else {
            view.setBackground(ContextCompat.getDrawable(AppContextHolder.context, resId));
        }
    }//applyBackground()

    protected abstract void onLongPress(final View view, final Marker marker);

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        CoreUtils.logDebug(PressFeedbackTouchListener.class.getSimpleName(), "onTouch!!!!");
        // Coordinates are relative to the view, so a finger sliding past any edge ends the press;
        // move events inside the bounds change nothing.
        if (0.0 <= event.getX() && event.getX() <= view.getWidth() && 0.0 <= event.getY() &&
                event.getY() <= view.getHeight()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startPress();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    endPress();
                    break;
                case MotionEvent.ACTION_UP:
                    // Ends the press, then posts on up whether or not a marker is set.
                    endPress();
                    handler.postDelayed(pressRunnable, 150);
                    break;
            }
        } else {
            endPress();
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }//onTouch()

    private void startPress() {
        CoreUtils.logDebug(PressFeedbackTouchListener.class.getSimpleName(), "startPress!!!!!!");
        if (!pressed) {
            pressed = true;
            // Clears any pending run first, so at most one is queued.
            handler.removeCallbacks(pressRunnable);
            applyBackground(pressedResId);
            if (marker != null)
                handler.postDelayed(pressRunnable, 150);
        }
    }//startPress()

    private boolean endPress() {
        CoreUtils.logDebug(PressFeedbackTouchListener.class.getSimpleName(), "endPress!!!!!!");
        final boolean bRet = pressed;
        if (pressed) {
            pressed = false;
            handler.removeCallbacks(pressRunnable);
            applyBackground(imageResId);
            if (marker != null)
                marker.showInfoWindow();
        }
        return bRet;
    }//endPress()
}
