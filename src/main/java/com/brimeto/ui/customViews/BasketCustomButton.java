/*
 * A standard button that, while disabled, animates a grey dashed outline running around its
 * rounded border as a progress indicator. onDraw strokes the outline and schedules the next frame
 * 35 ms later, advancing the dash phase each time, so the loop runs only while the button stays
 * disabled and the flag is on. setShowProgressInDisable toggles the effect and forces a redraw.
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

public class BasketCustomButton extends StandardButton {


    /**
     * Shared by every instance; each draw sets its own path effect on it before stroking.
     */
    private static final Paint dashPaint = new Paint();

    static {
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setStrokeWidth(DisplayUtils.dpToPx(2.0));
        dashPaint.setColor(Color.rgb(155, 155, 155));
    }

    private int dashStep;
    private Path path;
    /**
     * Grows by dashStep on each animated frame, which is what makes the dashes appear to travel.
     */
    private int dashPhase;
    private RectF bounds = new RectF(0, 0, 0, 0);
    private float cornerRadius;
    private boolean showProgressInDisable = true;
    private float[] dashIntervals = new float[]{1.0f, 1.0f};


    public BasketCustomButton(Context context) {
        super(context);
        init();
    }

    public BasketCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BasketCustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        dashStep = DisplayUtils.dpToPx(5.0);
        path = new Path();
        cornerRadius = getResources().getDimension(R.dimen.stroked_button_corner_radius);
        setTextColor(getResources().getColorStateList(R.color.basket_button_text_selector));
        setBackgroundResource(R.drawable.standard_button_selector);
    }

    public void setShowProgressInDisable(boolean enable) {
        this.showProgressInDisable = enable;
        invalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isEnabled() && showProgressInDisable) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            // Approximates the outline length as the rectangle's perimeter; e.g. 200×50 px gives
            // 500, so dashes are 250 on and 250 off and about half the border is visible at any
            // moment.
            int len = (w + h) * 2;

            path.reset();
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = w;
            bounds.bottom = h;
            path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);

            dashIntervals[0] = len / 2.0f;
            dashIntervals[1] = len / 2.0f;
            dashPaint.setPathEffect(new DashPathEffect(dashIntervals, dashPhase));

            canvas.drawPath(path, dashPaint);

            // shift the dash phase so the outline appears to run around the button
            dashPhase = dashPhase + dashStep;

            // Keeps the animation going; once the button is enabled or the flag is cleared, onDraw
            // stops posting and the loop ends.
            this.postInvalidateDelayed(35);
        }
    }
}
