/*
 * TextView with an optional dashed line under its content, drawn after the text in onDraw. The
 * line is on by default, and setNeedDrawLines switches it and invalidates the view so the change
 * shows at once.
 */
package com.brimeto.ui.fragments.basket;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brimeto.core.CoreUtils;

public class StrokedTextView extends TextView
{
    private boolean drawLines = true;
    /**
     * The path and paint are static and shared by every instance, so each onDraw resets the path
     * and sets the color before drawing; this relies on drawing happening on the UI thread.
     */
    private static final Path linePath = new Path();
    private static Paint strokePaint = new Paint();

    static {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(CoreUtils.dpToPx(1.0));
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        // Dashes and gaps are both 5 dp long, drawn with a 1 dp stroke.
        strokePaint.setPathEffect(new DashPathEffect(new float[]{ CoreUtils.dpToPx(5.0), CoreUtils.dpToPx(5.0)}, 0.0f));
    }

    public StrokedTextView(Context context) {
        super(context);
    }

    public StrokedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public StrokedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dashed underline along the bottom edge in the current text color.
        if(drawLines) {
            strokePaint.setColor(getCurrentTextColor());
            linePath.reset();
            // The line sits 1 dp above the bottom so that the 1 dp stroke, centred on the path,
            // lies fully inside the view.
            linePath.moveTo(0, getMeasuredHeight() - CoreUtils.dpToPx(1.0));
            linePath.lineTo(getMeasuredWidth(), getMeasuredHeight() - CoreUtils.dpToPx(1.0));
            canvas.drawPath(linePath, StrokedTextView.strokePaint);
        }
    }

    public void setNeedDrawLines(boolean needDrawLines) {
        drawLines = needDrawLines;
        invalidate();
    }

}
