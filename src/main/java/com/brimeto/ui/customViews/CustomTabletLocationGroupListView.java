/*
 * A list view framed by light grey bars on its left, top and right sides, with the bottom left
 * open. The bars are drawn in dispatchDraw after the rows, so they stay on top of the list
 * content.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ListView;

import com.brimeto.core.DisplayUtils;

public class CustomTabletLocationGroupListView extends ListView {
    private Paint linePaint;
    private Paint clearPaint;


    public CustomTabletLocationGroupListView(Context context) {
        super(context);
        init();
    }

    public CustomTabletLocationGroupListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        linePaint = new Paint();
        clearPaint = new Paint();
        // The colour is semi-transparent, so rows drawn underneath still show through the bars.
        linePaint.setColor(Color.parseColor("#80D9D9D9"));
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(1.0));
        clearPaint.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // left, top and right borders
        canvas.drawRect(new Rect(0, 0, DisplayUtils.dpToPx(3.0), this.getMeasuredHeight()), linePaint);
        // The top bar spans only between the two 3dp side bars, so the corners are not painted
        // twice with the semi-transparent paint.
        canvas.drawRect(new Rect(DisplayUtils.dpToPx(3.0), 0, this.getMeasuredWidth() - DisplayUtils.dpToPx(3.0), DisplayUtils.dpToPx(3.0)), linePaint);
        canvas.drawRect(new Rect(this.getMeasuredWidth() - DisplayUtils.dpToPx(3.0), 0, this.getMeasuredWidth(), this.getMeasuredHeight()), linePaint);

    }
}
