/*
 * List row that inflates the list layout and always draws a bottom divider of fixed resource
 * thickness. Once both pictures are loaded it draws the category picture in a fixed, unscaled box
 * moved right and down by resource margins, swapping normal and selected pictures by the pressed
 * and current flags.
 */
package com.brimeto.ui.fragments.catalog.zeroLevelCells;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.FontManager;

public class CatalogZeroLevelListCellView extends BaseCatalogZeroLevelCellView {

    /**
     * Pixel sizes read once from resources and truncated to int; unlike the grid cell, they are
     * not scaled by the row width.
     */
    private static final int imageWidth = (int)App.instance.getResources().getDimension(R.dimen.catalog_list_cell_image_width);
    private static final int imageHeight = (int)App.instance.getResources().getDimension(R.dimen.catalog_list_cell_image_height);
    private static final int imageTopMargin = (int)App.instance.getResources().getDimension(R.dimen.catalog_list_cell_image_top_margin);
    private static final int imageLeftMargin = (int)App.instance.getResources().getDimension(R.dimen.catalog_list_cell_image_left_margin);
    private static final int bottomLineWidth = (int)App.instance.getResources().getDimension(R.dimen.catalog_list_bottom_line_width);

    private static final String TAG = CatalogZeroLevelListCellView.class.getSimpleName();

    public CatalogZeroLevelListCellView(Context context) {
        super(context);
        initViews();
    }

    public CatalogZeroLevelListCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Software layer because hardware-accelerated canvases do not support drawPicture before
        // API 23.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        LayoutInflater inflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated layout becomes a child of this FrameLayout.
        inflator.inflate(R.layout.catalog_zero_level_list_cell_view, this, true);

        // Assigning titleView here is what the base class needs before setCategory or setCurrent.
        titleView = (TextView) findViewById(R.id.category_name);
        titleView.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
    }

    @Override
    protected void dispatchDraw (Canvas canvas) {
        super.dispatchDraw(canvas);

        // The divider is drawn on every frame, whether or not pictures are loaded.
        canvas.drawRect(0, getMeasuredHeight() - bottomLineWidth, getMeasuredWidth(), getMeasuredHeight(), linePaint);

        if ( normalPicture != null && selectedPicture != null ) {
            // With a left margin of 16 and a top margin of 10, the fitted rect moves 16 right and
            // 10 down.
            bounds = DisplayUtils.fitInto(imageWidth, imageHeight, normalPicture.getWidth(), normalPicture.getHeight(), bounds);
            bounds.top += imageTopMargin;
            bounds.bottom += imageTopMargin;
            bounds.left += imageLeftMargin;
            bounds.right += imageLeftMargin;

            // while pressed, the pictures are swapped to match the inverted background
            if ( !pressed ) {
                // Not pressed draws normal, or selected when current; pressing reverses the
                // choice.
                if ( !current) {
                    canvas.drawPicture(normalPicture, bounds);
                } else {
                    canvas.drawPicture(selectedPicture, bounds);
                }
            } else {
                if ( !current ) {
                    canvas.drawPicture(selectedPicture, bounds);
                } else {
                    canvas.drawPicture(normalPicture, bounds);
                }
            }
        }
    }
}
