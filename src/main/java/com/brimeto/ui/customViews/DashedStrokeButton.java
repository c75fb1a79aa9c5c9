/*
 * Is an SVG button that, while disabled with progress turned on, draws an animated dashed rounded
 * outline over its content. The dash offset comes from the time since the class loaded. Each frame
 * schedules the next about 35 ms later, until the view is enabled or progress is turned off. The
 * stroke paint is static and shared by all instances, and each draw sets its dash effect first.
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

import com.brimeto.R;
import com.brimeto.core.CoreUtils;

public class DashedStrokeButton extends SVGButton {
    /**
     * Shared by the whole class, so every instance's dashes move in step.
     */
    private static final long startTime = System.currentTimeMillis();
    private static final Paint paint = new Paint();

    static {
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(CoreUtils.dpToPx(2.0));
        paint.setColor(Color.rgb(155, 155, 155));
    }

    private Path path;
    private RectF rect = new RectF(0, 0, 0, 0);
    private float[] dashIntervals;
    private float cornerRadius;
    private boolean showProgress = true;

    public DashedStrokeButton(Context context) {
        super(context);
        // Placeholder values; onDraw overwrites both before they are used.
        dashIntervals = new float[2];
        dashIntervals[0] = 1;
        dashIntervals[1] = 1;
        init();
    }

    public DashedStrokeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        dashIntervals = new float[2];
        dashIntervals[0] = 1;
        dashIntervals[1] = 1;
        init();
    }

    public DashedStrokeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dashIntervals = new float[2];
        dashIntervals[0] = 1;
        dashIntervals[1] = 1;
        init();
    }

    private void init() {
        path = new Path();
        cornerRadius = getResources().getDimension(R.dimen.stroked_button_corner_radius);
    }

    public void setShowProgressInDisable(boolean showProgressInDisable) {
        showProgress = showProgressInDisable;
        // Redraws at once, so the animation starts or stops without waiting for another draw.
        invalidate();
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        if (!isEnabled() && showProgress) {
            final int w = getMeasuredWidth();
            final int h = getMeasuredHeight();
            // The outline length, ignoring the rounded corners. For a 100 by 40 view this is 280,
            // giving 140 drawn and 140 gap, so half the border is stroked at any moment.
            final int avgSize = (w + h) * 2;
            path.reset();
            rect.left = 0;
            rect.top = 0;
            rect.right = w;
            rect.bottom = h;
            path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);
            dashIntervals[0] = avgSize / 2f;
            dashIntervals[1] = avgSize / 2f;
            final long diff = System.currentTimeMillis() - startTime;
            // The phase moves by 1 px every 4 ms, about 9 px per 35 ms frame, so the dash travels
            // around the border.
            paint.setPathEffect(new DashPathEffect(dashIntervals, diff / 4));
            c.drawPath(path, paint);
            // Keeps the animation running. Once the branch above is skipped, no new frame is
            // scheduled and the loop stops.
            postInvalidateDelayed(35);
        }
    }
}
