/*
 * A ListView that, after its rows are drawn, paints 3 dp bands in the divider color along its
 * left, top and right edges and leaves the bottom open. Because the bands are drawn in
 * dispatchDraw after super, they sit above the rows rather than under them.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ListView;

import com.brimeto.core.CoreUtils;

public class DividedListView extends ListView
{
    private Paint clearPaint;
    private Paint dividerPaint;


    public DividedListView(Context context)
    {
        super(context);
        initPaints();
    }

    public void initPaints()
    {
        dividerPaint = new Paint();
        clearPaint = new Paint();

        dividerPaint.setColor(Color.parseColor("#80D9D9D9"));
        dividerPaint.setStrokeWidth(CoreUtils.dpToPx(1.0));

        clearPaint.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        Rect leftRect = new Rect(0, 0, CoreUtils.dpToPx(3.0), getMeasuredHeight());
        canvas.drawRect(leftRect, dividerPaint);

        // The top band runs between the two side bands, so each corner is painted only once.
        Rect topRect = new Rect(CoreUtils.dpToPx(3.0), 0, getMeasuredWidth() - CoreUtils.dpToPx(3.0), CoreUtils.dpToPx(3.0));
        canvas.drawRect(topRect, dividerPaint);

        Rect rightRect = new Rect(getMeasuredWidth() - CoreUtils.dpToPx(3.0), 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRect(rightRect, dividerPaint);
    }
}
