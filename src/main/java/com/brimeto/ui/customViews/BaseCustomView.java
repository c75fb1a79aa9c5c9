/*
 * Draws a grey rounded outline over the children while the view is disabled and
 * showProgressInDisable is set, with a dash that slides along the outline over time. Each such
 * dispatchDraw schedules another redraw, so the outline animates. setEnabled and
 * setShowProgressInDisable invalidate so a change shows at once, and the loop stops once the
 * condition fails because nothing reschedules it.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brimeto.R;

/** Base of the buy buttons: a container that, while disabled, runs a progress border like ProgressSVGButton's. */
public class BaseCustomView extends FrameLayout {
    /**
     * Static, so every instance takes its dash phase from the same origin and all borders move in
     * step.
     */
    private static final long startTime = System.currentTimeMillis();
    private final Paint strokePaint = new Paint();
    private final Path path = new Path();
    private final RectF bounds = new RectF();
    private boolean showProgressInDisable = true;

    public BaseCustomView(Context context) {
        super(context);
        init();
    }

    public BaseCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        // 2 dp in pixels, e.g. 6 px at density 3.
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        strokePaint.setColor(Color.rgb(155, 155, 155));
        setWillNotDraw(false);
    }

    public void setShowProgressInDisable(boolean showProgressInDisable) {
        this.showProgressInDisable = showProgressInDisable;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!isEnabled() && showProgressInDisable) {
            float cornerRadius = getResources().getDimension(R.dimen.stroked_button_corner_radius);
            bounds.set(0f, 0f, getMeasuredWidth(), getMeasuredHeight());
            path.reset();
            path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
            // Sum of width and height, about half the perimeter, so one dash covers about half the
            // outline: 200x50 gives 250 on, 250 off.
            float half = bounds.width() + bounds.height();
            // Phase advances 1 px every 4 ms, about 250 px per second.
            strokePaint.setPathEffect(new DashPathEffect(new float[]{half, half}, (System.currentTimeMillis() - startTime) / 4));
            canvas.drawPath(path, strokePaint);
            // Next frame in about 35 ms.
            postInvalidateDelayed(35);
        }
    }
}
