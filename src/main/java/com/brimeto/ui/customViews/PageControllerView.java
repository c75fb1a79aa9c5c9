/*
 * Draws a row of page-indicator dots, one per page, with the current page filled in the "on"
 * colour and the rest in the "off" colour. Pages are numbered from 1. onMeasure sizes the view
 * from dot diameter, spacing and padding unless the parent fixes the size, and onDraw centres the
 * row within the padded area. The setters clamp their input and request a redraw, plus a new
 * layout when the content size can change. When hiding for a single page is on, the view hides
 * itself.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PageControllerView extends View {

    private int numberOfPages;
    private int currentPage;
    private float indicatorDiameter;
    private int indicatorSpace;
    private boolean hideForSinglePage;

    private Paint onPaint, offPaint;

    // region Lifecycle

    public PageControllerView(Context context) {
        super(context);

        initPaints();
    }

    public PageControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    // endregion

    private void initPaints() {
        // Defaults: three dots, page 1 selected, 20px dots with 10px gaps.
        numberOfPages = 3;
        currentPage = 1;
        indicatorDiameter = 20;
        indicatorSpace = 10;
        hideForSinglePage = true;
        onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        onPaint.setColor(Color.BLACK);
        offPaint.setColor(Color.WHITE);
        onPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        offPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    // region Custom Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Writes the clamped value back, so setCurrentPage(0) or a value above the page count is
        // stored as 1 or numberOfPages once the view draws.
        currentPage = Math.min(Math.max(1, currentPage), numberOfPages);
        // Centers the row of dots. The multiplier equals (n-1)/2: with n=3, diameter 20 and space
        // 10 the first centre sits 30px left of the middle, and with n=4 it sits 45px left.
        // Halving the content width (width minus horizontal padding) uses integer division.
        float startXDrawPoint = ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2) - (indicatorSpace + indicatorDiameter) * (numberOfPages / 2 + (numberOfPages % 2 - 1)*0.5f);
        startXDrawPoint = startXDrawPoint + getPaddingLeft();
        float yDrawPoint = ((getHeight() - getPaddingTop() - getPaddingBottom()) / 2) + getPaddingTop();

        // Each dot is drawn with radius diameter/2 and the x position advances by one gap plus one
        // diameter, e.g. 30px per step with the defaults.
        for (int i = 1; i <= numberOfPages; i++) {
            if (i == currentPage) {
                canvas.drawCircle(startXDrawPoint, yDrawPoint, indicatorDiameter / 2, onPaint);
            }
            else {
                canvas.drawCircle(startXDrawPoint, yDrawPoint, indicatorDiameter / 2, offPaint);
            }

            startXDrawPoint += indicatorSpace + indicatorDiameter;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    // endregion

    // region Measuring

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    // endregion

    // region Configuration

    public void setNumberOfPages(int _numberOfPages) {
        // Stored as at least 1, but the visibility test uses the raw argument, so 0 or negative
        // input hides the view while still drawing one dot if it is shown.
        numberOfPages = Math.max(1, _numberOfPages);

        if (hideForSinglePage && _numberOfPages < 2) {
            // INVISIBLE keeps the measured space in the layout, while setHideForSinglePage uses
            // GONE, which releases it.
            setVisibility(View.INVISIBLE);
        }
        else {
            setVisibility(View.VISIBLE);
        }

        requestLayout();
        invalidate();
    }

    public void setCurrentPage(int _currentPage) {
        currentPage = _currentPage;
        // Only a redraw is needed because the selected page does not change the measured size.
        invalidate();
    }

    public void setOnColor(int onColor) {
        onPaint.setColor(onColor);
        invalidate();
    }

    public void setOffColor(int offColor) {
        offPaint.setColor(offColor);
        invalidate();
    }

    public void setIndicatorSpace(float _indicatorSpace) {
        // Negative spacing becomes 0, and fractions are truncated because the field is an int,
        // e.g. 7.8 becomes 7.
        indicatorSpace = (int)Math.max(0, _indicatorSpace);
        requestLayout();
        invalidate();
    }

    public void setIndicatorDiameter(float _indicatorDiameter) {
        // Kept at or above 0.1 so the dots never get a zero or negative radius.
        indicatorDiameter = Math.max(0.1f, _indicatorDiameter);
        requestLayout();
        invalidate();
    }

    public void setHideForSinglePage(boolean _hideForSinglePage) {
        hideForSinglePage = _hideForSinglePage;

        if (_hideForSinglePage && numberOfPages < 2) {
            setVisibility(View.GONE);
        }
        else {
            setVisibility(View.VISIBLE);
        }
    }

    // endregion

    private int measureWidth(int _widthMeasureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(_widthMeasureSpec);
        int size = MeasureSpec.getSize(_widthMeasureSpec);

        // EXACTLY uses the parent's size; AT_MOST takes the smaller of content and limit;
        // UNSPECIFIED falls to the default branch and uses the content size.
        switch (mode) {
            case MeasureSpec.EXACTLY: {
                result = size;
                break;
            }
            case MeasureSpec.AT_MOST: {
                result = Math.min(contentWidth(), size);
                break;
            }
            default: {
                result = contentWidth();
                break;
            }
        }

        return result;
    }

    private int measureHeight(int _heightMeasureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(_heightMeasureSpec);
        int size = MeasureSpec.getSize(_heightMeasureSpec);

        switch (mode) {
            case MeasureSpec.EXACTLY: {
                result = size;
                break;
            }
            case MeasureSpec.AT_MOST: {
                result = Math.min(contentHeight(), size);
                break;
            }
            default: {
                result = contentHeight();
                break;
            }
        }

        return result;
    }

    private int contentWidth() {
        // n dots plus n-1 gaps plus horizontal padding, e.g. 3*20 + 2*10 = 80px with the defaults
        // and no padding.
        return (int) (Math.ceil(indicatorDiameter * numberOfPages + (indicatorSpace * (numberOfPages - 1))) + getPaddingLeft() + getPaddingRight());
    }

    private int contentHeight() {
        // One dot's diameter, rounded up, plus vertical padding; spacing has no effect on height.
        return (int) Math.ceil(indicatorDiameter) + getPaddingTop() + getPaddingBottom();
    }

}
