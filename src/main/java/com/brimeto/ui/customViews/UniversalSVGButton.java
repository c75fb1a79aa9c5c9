/*
 * An SVGButton that draws a numeric badge over its content. setCountForBadges stores the count and
 * invalidates the view. dispatchDraw then draws the children and, when the count is positive,
 * calls drawBadge at 60% of the width and 2 dp from the top. drawBadge paints a white outline and
 * then a pink fill in the same shape: a circle for one digit, or a pill that widens with the digit
 * count. It then writes the count in white, centered.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

public class UniversalSVGButton extends SVGButton {


    /**
     * These are static, so every instance shares them; each draw overwrites their settings and
     * nothing carries over between draws.
     */
    private static RectF rect = new RectF();
    private static Paint paint = new Paint();
    private TextPaint textPaint;
    private int badgeCount;

    static {
        paint.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }


    public UniversalSVGButton(Context context) {
        super(context);
        init();
    }

    public UniversalSVGButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UniversalSVGButton(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The text is white, 9 dp, and centered horizontally on the x value passed to drawText.
        textPaint = new TextPaint();
        textPaint.setColor(Color.rgb(255, 255, 255));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(CoreUtils.dpToPx(9.0));
        textPaint.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

    }

    /**
     * The shape depends on the digit count: one digit gives a circle of radius 6 dp, two digits an
     * 18 dp pill, three digits 24 dp, and four or more 26 dp. All are 12 dp high with 6 dp
     * corners, so the ends are round. Example: 42 gives an 18 by 12 dp pill.
     */
    public void drawBadge(Canvas canvas, float left, float top, Paint paint, TextPaint textPaint, int count) {
        applyStrokePaint(paint);
        // For zero the method returns with the paint already switched to stroke style.
        if (count == 0) {
            return;
        }

        // White outline first, then the pink fill with the count on top
        if (count > 999) {
            drawRoundedRect(canvas, left, top, left + CoreUtils.dpToPx(26.0), top + CoreUtils.dpToPx(12.0), CoreUtils.dpToPx(6.0), CoreUtils.dpToPx(6.0));
        } else if (count > 99) {
            drawRoundedRect(canvas, left, top, left + CoreUtils.dpToPx(24.0), top + CoreUtils.dpToPx(12.0), CoreUtils.dpToPx(6.0), CoreUtils.dpToPx(6.0));
        } else if (count > 9) {
            drawRoundedRect(canvas, left, top, left + CoreUtils.dpToPx(18.0), top + CoreUtils.dpToPx(12.0), CoreUtils.dpToPx(6.0), CoreUtils.dpToPx(6.0));
        } else {
            canvas.drawCircle(CoreUtils.dpToPx(6.0) + left, CoreUtils.dpToPx(6.0) + top, CoreUtils.dpToPx(6.0), paint);
        }

        applyFillPaint(paint);

        float textLeft = 0;
        float textTop = 0;
        if (count > 999) {
            drawRoundedRect(canvas, left, top, left + CoreUtils.dpToPx(26.0), top + CoreUtils.dpToPx(12.0), CoreUtils.dpToPx(6.0), CoreUtils.dpToPx(6.0));
            // rect still holds the shape just drawn, so x is the pill's middle. The baseline is
            // lowered by half of ascent plus descent to center the glyphs vertically. Example:
            // height 12, ascent -8, descent 2 gives a baseline 9 px below top.
            textLeft = left + rect.width() / 2;
            textTop = rect.height() / 2 - (textPaint.descent() + textPaint.ascent()) / 2 + top;
        } else if (count > 99) {
            drawRoundedRect(canvas, left, top, left + CoreUtils.dpToPx(24.0), top + CoreUtils.dpToPx(12.0), CoreUtils.dpToPx(6.0), CoreUtils.dpToPx(6.0));
            textLeft = left + rect.width() / 2;
            textTop = rect.height() / 2 - (textPaint.descent() + textPaint.ascent()) / 2 + top;
        } else if (count > 9) {
            drawRoundedRect(canvas, left, top, left + CoreUtils.dpToPx(18.0), top + CoreUtils.dpToPx(12.0), CoreUtils.dpToPx(6.0), CoreUtils.dpToPx(6.0));
            textLeft = left + rect.width() / 2;
            textTop = rect.height() / 2 - (textPaint.descent() + textPaint.ascent()) / 2 + top;
        } else {
            canvas.drawCircle(CoreUtils.dpToPx(6.0) + left, CoreUtils.dpToPx(6.0) + top, CoreUtils.dpToPx(6.0), paint);
            // For one digit, x is the circle's center and the baseline is fixed at 9 dp below the
            // top.
            textLeft = left + CoreUtils.dpToPx(6.0);
            textTop = CoreUtils.dpToPx(9.0) + top;
        }

        canvas.drawText(Integer.toString(count), textLeft, textTop, textPaint);

    }


    private void applyStrokePaint(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CoreUtils.dpToPx(2.0));
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setAntiAlias(true);
    }

    public void setCountForBadges(int badgeCount) {
        this.badgeCount = badgeCount;
        invalidate();
    }

    private void applyFillPaint(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.standard_pink_color));
    }

    /**
     * This draws with the shared static paint, not a caller's paint. Pills get the stroke and fill
     * settings only because dispatchDraw passes that same paint object.
     */
    private void drawRoundedRect(Canvas canvas, float left, float top, float right, float bottom, float rx, float ry) {
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, rx, ry, paint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (badgeCount > 0) {
            // The badge's left edge scales with the button width. Example: a 100 px wide button
            // starts the badge at x 60.
            drawBadge(canvas, (float) (getWidth() * 0.6), CoreUtils.dpToPx(2.0), paint, textPaint, badgeCount);
        }
    }
}
