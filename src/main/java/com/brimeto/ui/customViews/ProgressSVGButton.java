/*
 * SVG button that, while disabled, draws a moving dashed outline along its rounded border as a
 * busy marker. setShowProgressInDisable turns the marker on or off. onDraw schedules its own
 * redraw every 35 ms for as long as the button is disabled and the marker is on.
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
import com.brimeto.core.DisplayUtils;

public class ProgressSVGButton extends SVGButton
{
    /**
     * Taken once when the class loads and shared by every instance, so the dash phase depends only
     * on the time elapsed since then.
     */
    private static final long startTime = System.currentTimeMillis();
    /**
     * Shared by all instances; onDraw sets its dash effect just before each use.
     */
    private static final Paint strokePaint = new Paint();

    static
    {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(DisplayUtils.dpToPx(2));
        strokePaint.setColor(Color.rgb(155, 155, 155));
    }

    private float cornerRadius;
    private Path path;
    private RectF bounds = new RectF(0f, 0f, 0f, 0f);
    private boolean showProgressInDisable = true;
    private float[] dashIntervals = new float[]{1.0f, 1.0f};

    public ProgressSVGButton(Context context)
    {
        super(context);
        initPath();
    }

    public ProgressSVGButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPath();
    }

    public ProgressSVGButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPath();
    }

    private void initPath()
    {
        path = new Path();
        cornerRadius = getResources().getDimension(R.dimen.stroked_button_corner_radius);
    }

    public void setSmallCornerRadius()
    {
        cornerRadius = getResources().getDimension(R.dimen.stroked_button_corner_small_radius);
    }

    public void setShowProgressInDisable(boolean showProgressInDisable)
    {
        this.showProgressInDisable = showProgressInDisable;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (!isEnabled() && showProgressInDisable)
        {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // Perimeter of the bounding rectangle, ignoring the corner rounding; a 100 by 40
            // button gives 280.
            final float perim = width * 2 + height * 2;

            path.reset();
            bounds.left = 0f;
            bounds.top = 0f;
            bounds.right = width;
            bounds.bottom = height;
            path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
            // One dash and one gap, each half that length, so half the outline is stroked: 140 and
            // 140 in that example.
            dashIntervals[0] = perim / 2;
            dashIntervals[1] = perim / 2;
            // The phase grows by 1 px every 4 ms, about 250 px per second, which makes the dash
            // travel around the border.
            long phase = (System.currentTimeMillis() - startTime) / 4;
            strokePaint.setPathEffect(new DashPathEffect(dashIntervals, phase));
            canvas.drawPath(path, strokePaint);
            // Keeps the animation going. Once the button is enabled or the marker is switched off,
            // onDraw skips this step and the redraws stop.
            postInvalidateDelayed(35);
        }
    }
}
