/*
 * LinearLayout whose measured width is capped by a maximum read from XML, passing any smaller
 * offered width through unchanged.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brimeto.R;

public class LimitedLinearLayout extends LinearLayout
{
    private static final String TAG = LimitedLinearLayout.class.getSimpleName();

    private int maxWidth;

    public LimitedLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public LimitedLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs);
    }

    public LimitedLinearLayout(Context context)
    {
        super(context);
    }

    /**
     * Reads the first attribute of the LimitedLinearLayout styleable as pixels, where 0 means no
     * cap. The context-only constructor skips this and leaves maxWidth at 0.
     */
    private void readAttributes(AttributeSet attrs)
    {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LimitedLinearLayout);
        maxWidth = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Only a cap smaller than the offered size changes anything: with 800 px offered and
        // maxWidth 600, children are measured against 600 under the same mode.
        if (maxWidth > 0 && maxWidth < widthSize)
        {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
            super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
