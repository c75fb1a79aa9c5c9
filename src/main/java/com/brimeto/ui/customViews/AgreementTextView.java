/*
 * Extends TextView so it dims to 30% opacity while pressed. The dimming starts only after the
 * press has lasted the system tap timeout, and full opacity returns when the finger lifts or the
 * gesture is cancelled.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class AgreementTextView extends TextView {
    private Runnable pressRunnable;

    public AgreementTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AgreementTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AgreementTextView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressRunnable = new Runnable() {
                @Override
                public void run() {
                    setAlpha(0.3f);
                }
            };
            // The runnable is posted and not run at once, so a touch shorter than the tap timeout
            // never dims the text.
            postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            // Removing the callback stops a dim that is still pending, and the alpha reset undoes
            // one that has already run.
            removeCallbacks(pressRunnable);
            if (getAlpha() != 1.0f) {
                setAlpha(1.0f);
            }
        }

        return super.onTouchEvent(event);
    }
}
