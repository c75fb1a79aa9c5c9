/*
 * Grid cell that inflates the grid layout, draws a border line on each side whose flag is set,
 * then draws the category picture. The picture box comes from design dimensions scaled by the
 * ratio of the measured width to the design cell width, and is centred horizontally below a fixed
 * top margin. The four setters switch edges on or off and redraw at once.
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

public class CatalogZeroLevelGridCellView extends BaseCatalogZeroLevelCellView {
    /**
     * Design-time sizes in pixels, valid for a cell of width cellWidth; dispatchDraw scales the
     * image box by the measured width.
     */
    private static final int imageWidth = (int) App.instance.getResources().getDimension(R.dimen.catalog_grid_cell_image_width);
    private static final int imageHeight = (int) App.instance.getResources().getDimension(R.dimen.catalog_grid_cell_image_height);
    private static final int imageTopMargin = (int) App.instance.getResources().getDimension(R.dimen.catalog_grid_cell_image_top_margin);

    private static final int cellWidth = (int) App.instance.getResources().getDimension(R.dimen.catalog_grid_cell_width);
    private static final int cellHeight = (int) App.instance.getResources().getDimension(R.dimen.catalog_grid_cell_height);

    private static final String TAG = CatalogZeroLevelGridCellView.class.getSimpleName();

    /**
     * Half a dp converted to whole pixels, used as the thickness of every border line.
     */
    private static final int lineWidth = DisplayUtils.dpToPx(0.5);

    /**
     * All false by default, so a new cell draws no border until a setter is called.
     */
    private boolean drawLeftLine;
    private boolean drawTopLine;
    private boolean drawRightLine;
    private boolean drawBottomLine;

    public CatalogZeroLevelGridCellView(Context context) {
        super(context);
        initViews();
    }

    public CatalogZeroLevelGridCellView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        inflator.inflate(R.layout.catalog_zero_level_grid_cell_view, this, true);

        titleView = (TextView) findViewById(R.id.category_name);
        titleView.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are painted first, so the lines and picture lie on top of the title and
        // background.
        super.dispatchDraw(canvas);

        // Each line is a lineWidth strip along one edge of the measured cell.
        if ( drawTopLine ) {
            canvas.drawRect(0, 0, getMeasuredWidth(), lineWidth, linePaint);
        }

        if ( drawLeftLine ) {
            canvas.drawRect(0, 0, lineWidth, getMeasuredHeight(), linePaint);
        }

        if ( drawRightLine ) {
            canvas.drawRect(getMeasuredWidth() - lineWidth, 0, getMeasuredWidth(), getMeasuredHeight(), linePaint);
        }

        if ( drawBottomLine ) {
            canvas.drawRect(0, getMeasuredHeight() - lineWidth, getMeasuredWidth(), getMeasuredHeight(), linePaint);
        }

        if ( normalPicture != null && selectedPicture != null ) {

            int myW = getMeasuredWidth();

            // Example: cellWidth 100 and a measured width of 150 give scale 1.5, so a 60x40 image
            // box becomes 90x60.
            float scale = ((float)myW) / ((float)cellWidth);

            int expectedW = (int) ( ((float)imageWidth) * scale);
            int expectedH = (int) ( ((float)imageHeight) * scale);

            // fitInto gets the scaled box and the picture's own size; its result is then moved
            // down by the unscaled top margin.
            bounds = DisplayUtils.fitInto(expectedW, expectedH, normalPicture.getWidth(), normalPicture.getHeight(), bounds);

            bounds.top += imageTopMargin;
            bounds.bottom += imageTopMargin;
            // Centres the box: with width 150 and box 90, both sides move right by 30.
            bounds.left += (myW - expectedW) / 2f;
            bounds.right += (myW - expectedW) / 2f;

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

    /**
     * Each setter redraws at once so the changed edge shows without another trigger.
     */
    public void setDrawLeftLine(boolean drawLeftLine) {
        this.drawLeftLine = drawLeftLine;
        invalidate();
    }

    public void setDrawTopLine(boolean drawTopLine) {
        this.drawTopLine = drawTopLine;
        invalidate();
    }

    public void setDrawRightLine(boolean drawRightLine) {
        this.drawRightLine = drawRightLine;
        invalidate();
    }

    public void setDrawBottomLine(boolean drawBottomLine) {
        this.drawBottomLine = drawBottomLine;
        invalidate();
    }
}
