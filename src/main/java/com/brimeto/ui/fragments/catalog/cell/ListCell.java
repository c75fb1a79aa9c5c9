/*
 * List variant of the category cell: it inflates the list layout with the light font and always
 * draws a bottom separator. It draws the picture into a fixed-size box, placed by the left and top
 * margin dimens, that does not depend on the cell's width. The pressed and current flags flip the
 * picture in the same way as in the grid cell.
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

public class ListCell extends CategoryCell
{
    private static final String TAG = ListCell.class.getSimpleName();
    private static final int imageWidth = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_list_cell_image_width);
    private static final int imageHeight = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_list_cell_image_height);
    private static final int imageTopMargin = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_list_cell_image_top_margin);
    private static final int imageLeftMargin = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_list_cell_image_left_margin);
    /**
     * Thickness of the separator along the bottom edge, inside the cell's bounds.
     */
    private static final int bottomLineWidth = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_list_bottom_line_width);

    /////////////////////////////////////////////////////////////////
    //region CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    public ListCell(Context context)
    {
        super(context);
        // Called here rather than in the base constructor, so nameView is set only once this
        // constructor runs.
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
        inflater.inflate(R.layout.catalog_zero_level_list_cell_view, this, true);
        nameView = (TextView) findViewById(R.id.category_name);
        nameView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        nameView.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.black_text_selector));
        setBackgroundResource(R.drawable.catalog_white_cell_selector);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        // Drawn after the children and on every pass, unlike the grid cell's optional borders.
        canvas.drawRect(0, getMeasuredHeight() - bottomLineWidth, getMeasuredWidth(), getMeasuredHeight(), linePaint);
        if (normalPicture != null && selectedPicture != null)
        {
            // The box is fixed by the dimens and not scaled by the measured width; the margins are
            // then added to move it from the top-left corner.
            imageRect = CoreUtils.fitRect(imageWidth, imageHeight, normalPicture.getWidth(), normalPicture.getHeight(), imageRect);
            imageRect.top += imageTopMargin;
            imageRect.bottom += imageTopMargin;
            imageRect.left += imageLeftMargin;
            imageRect.right += imageLeftMargin;
            // Not pressed shows normal or, for the current cell, selected; pressed shows the
            // opposite picture.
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

    //endregion
}
