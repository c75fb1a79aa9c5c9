/*
 * Edit text with a transparent background that draws its own underline below the last text line.
 * The underline is pink while focused and light gray otherwise. setErrorState and setDefaultState
 * recolor it, but the next focus change replaces that color. Input is capped at 512 characters.
 */
package com.brimeto.ui.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;

/**
 * Custom EditText implementing 'Standard' design.
 */
public class StandardEditText extends EditText {

    @SuppressWarnings("unused")
    private static final String TAG = StandardEditText.class.getSimpleName();

    /**
     * These colors are resolved once, when the class loads, from AppContextHolder.context. That
     * context must be set before this class is first used.
     */
    private static final int lightGrayColor =
            ContextCompat.getColor(AppContextHolder.context, R.color.light_gray_background_color);
    private static final int standardPinkColor =
            ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color);
    private static final int errorColor =
            ContextCompat.getColor(AppContextHolder.context, R.color.error_color);

    private Paint paint;
    private Rect bounds;

    public StandardEditText(Context context) {
        super(context);
        init();
    }

    public StandardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StandardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StandardEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

        setBackgroundColor(Color.TRANSPARENT);

        bounds = new Rect();

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        // setFilters replaces every existing filter, including a maxLength applied from XML, so
        // the limit is always 512.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});

        // This is the view's only focus listener. An outside call to setOnFocusChangeListener
        // replaces it and stops the underline from following focus.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setActiveState();
                } else {
                    setUnfocusedColor();
                }
            }
        });

        setUnfocusedColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int indexOfLastLine = getLineCount() - 1;
        // Using the last line keeps the underline below all the text as a multi-line field grows.
        // getLineBounds fills bounds and returns that line's baseline y.
        int baseLine        = getLineBounds(indexOfLastLine, bounds);

        // Draws a bar 1dp tall, from baseline plus 7dp to baseline plus 8dp, spanning the last
        // line's left and right bounds.
        canvas.drawRect(bounds.left, baseLine + CoreUtils.dpToPx(7), bounds.right, baseLine + CoreUtils.dpToPx(8), paint);
    }

    public void setUnfocusedColor() {
        paint.setColor(lightGrayColor);
        invalidate();
    }

    public void setActiveState() {
        paint.setColor(standardPinkColor);
        invalidate();
    }

    public void setDefaultState() {
        paint.setColor(lightGrayColor);
        invalidate();
    }

    public void setErrorState() {
        paint.setColor(errorColor);
        invalidate();
    }

}
