/*
 * Grid variant of the category cell: it inflates the grid layout with the regular font. In
 * dispatchDraw it draws optional hairline borders on any side and the category picture scaled to
 * the measured cell width. The owner turns the four borders on or off through the setters, and
 * each setter triggers a redraw. Which picture is drawn depends on the pressed and current flags
 * of the base class.
 */
package com.brimeto.ui.fragments.catalog.cell;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

public class GridCell extends CategoryCell
{
    private static final String TAG = GridCell.class.getSimpleName();

    /**
     * These dimens describe a cell that is cellWidth wide; at draw time the image box is scaled by
     * the measured width over cellWidth, while imageTopMargin is added unscaled.
     */
    private static final int imageWidth = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_grid_cell_image_width);
    private static final int imageHeight = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_grid_cell_image_height);
    private static final int imageTopMargin = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_grid_cell_image_top_margin);
    private static final int cellWidth = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_grid_cell_width);
    private static final int cellHeight = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_grid_cell_height);

    private static final int lineWidth = CoreUtils.dpToPx(0.5);

    private boolean leftLine;
    private boolean topLine;
    private boolean rightLine;
    private boolean bottomLine;

    /////////////////////////////////////////////////////////////////
    //region CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    public GridCell(Context context)
    {
        super(context);
        // Called here rather than in the base constructor, so nameView is null until this
        // constructor has run.
        initViews();
    }

    //endregion

    /////////////////////////////////////////////////////////////////
    //region INIT
    /////////////////////////////////////////////////////////////////

    @Override
    protected void initViews()
    {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.catalog_zero_level_grid_cell_view, this, true);
        nameView = (TextView) findViewById(R.id.category_name);
        nameView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        nameView.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.black_text_selector));
        setBackgroundResource(R.drawable.catalog_white_cell_selector);
    }

    //endregion

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Children are drawn first, so the borders and the picture appear on top of the label and
        // background.
        super.dispatchDraw(canvas);
        if (topLine)
        {
            // Each border lies inside the cell's own bounds, lineWidth pixels thick along that
            // edge.
            canvas.drawRect(0, 0, getMeasuredWidth(), lineWidth, linePaint);
        }
        if (bottomLine)
        {
            canvas.drawRect(0, getMeasuredHeight() - lineWidth, getMeasuredWidth(), getMeasuredHeight(), linePaint);
        }
        if (leftLine)
        {
            canvas.drawRect(0, 0, lineWidth, getMeasuredHeight(), linePaint);
        }
        if (rightLine)
        {
            canvas.drawRect(getMeasuredWidth() - lineWidth, 0, getMeasuredWidth(), getMeasuredHeight(), linePaint);
        }
        if (normalPicture != null && selectedPicture != null)
        {
            int cellW = getMeasuredWidth();
            // scale the image area with the actual cell width
            float k = (float) cellW / cellWidth;
            // If the reference width is 200 px and the cell measures 300 px, k is 1.5, so a 100 by
            // 80 image box becomes 150 by 120; the int casts drop any fraction.
            int w = (int) (k * imageWidth);
            int h = (int) (k * imageHeight);
            imageRect = CoreUtils.fitRect(w, h, normalPicture.getWidth(), normalPicture.getHeight(), imageRect);
            // The offsets are added to the rectangle fitRect returns: it moves down by
            // imageTopMargin and right by half the spare width, so a 300 px cell with a 150 px box
            // shifts right by 75.
            imageRect.top += imageTopMargin;
            imageRect.bottom += imageTopMargin;
            imageRect.left += (cellW - w) / 2f;
            imageRect.right += (cellW - w) / 2f;
            // Pressing flips the picture: an ordinary cell shows the selected picture while held,
            // and a current cell, which normally shows the selected picture, shows the normal one
            // while held.
            if (!pressed)
            {
                if (!current)
                {
                    canvas.drawPicture(normalPicture, imageRect);
                }
                else
                {
                    canvas.drawPicture(selectedPicture, imageRect);
                }
            }
            else
            {
                if (!current)
                {
                    canvas.drawPicture(selectedPicture, imageRect);
                }
                else
                {
                    canvas.drawPicture(normalPicture, imageRect);
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////
    //region PUBLIC METHODS
    /////////////////////////////////////////////////////////////////

    public void setDrawLeftLine(boolean leftline)
    {
        // Each setter redraws at once, so several borders set in a row lead to several invalidate
        // calls.
        this.leftLine = leftline;
        invalidate();
    }

    public void setDrawTopLine(boolean topline)
    {
        this.topLine = topline;
        invalidate();
    }

    public void setDrawRightLine(boolean rightline)
    {
        this.rightLine = rightline;
        invalidate();
    }

    public void setDrawBottomLine(boolean bottomline)
    {
        this.bottomLine = bottomline;
        invalidate();
    }

    //endregion
}
