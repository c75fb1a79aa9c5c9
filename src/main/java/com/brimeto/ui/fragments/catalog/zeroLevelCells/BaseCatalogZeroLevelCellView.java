/*
 * Base view for top-level catalog category cells that draw a normal and a selected SVG picture
 * over an inflated layout. setCategory clears both pictures, registers ImageHandler for
 * SVG_FILE_DOWNLOADED notifications and asks SvgLoader for both files; the handler stores each
 * matching picture, and once both are present it redraws and stops listening. Attaching to a
 * window resumes loading of missing pictures, and detaching unsubscribes. The pressed and current
 * flags decide which picture subclasses draw, and subclasses must assign titleView in initViews
 * before setCategory or setCurrent is called.
 */
package com.brimeto.ui.fragments.catalog.zeroLevelCells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.ConstantsHolder;
import com.brimeto.core.Enums;
import com.brimeto.core.SvgLoader;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.notificationObjects.SVGFileNotificationData;
import com.brimeto.core.data.catalog.Category;

import java.util.HashMap;

public abstract class BaseCatalogZeroLevelCellView extends FrameLayout {
    private static final String TAG = BaseCatalogZeroLevelCellView.class.getSimpleName();
    protected static final Paint linePaint, clearPaint;

    static {
        // Built once when the class loads, from the application's resources, so App.instance must
        // already exist; subclasses draw their divider lines with linePaint.
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(App.instance.getResources().getColor(R.color.lines_gray_color));
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
    }

    /**
     * Null means no category is shown and no pictures are requested.
     */
    protected Category category;
    /**
     * Each stays null until its download notification arrives; subclasses draw pictures only when
     * both are non-null.
     */
    protected Picture normalPicture, selectedPicture;
    protected TextView titleView;
    protected FrameLayout container;
    /**
     * True when this cell shows the selected category; it picks the title colour, the background
     * and which picture is drawn.
     */
    protected boolean current;
    protected ImageHandler imageHandler = new ImageHandler();
    /**
     * Kept here so subclass dispatchDraw can swap pictures while a touch is in progress.
     */
    protected boolean pressed = false;
    /**
     * Passed to DisplayUtils.fitInto on each draw, and the returned rect is stored back here.
     */
    protected RectF bounds = new RectF();

    public BaseCatalogZeroLevelCellView(Context context) {
        super(context);
    }

    public BaseCatalogZeroLevelCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only DOWN sets the flag and only UP or CANCEL clears it; a MOVE leaves it as it is, so
        // the cell counts as pressed until the touch ends.
        if ( ev.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = true;
        } else if ( ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            pressed = false;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hook that subclasses call from their constructors to inflate their layout and assign
     * titleView.
     */
    protected void initViews() {
    }

    public void setCurrent(boolean current) {
        // Does nothing when the value is unchanged, so repeated calls do not reload colours and
        // drawables.
        if (this.current != current) {
            this.current = current;
            // Looked up on the first change, so the subclass layout must contain
            // R.id.main_container.
            if ( container == null ) {
                container = (FrameLayout) findViewById(R.id.main_container);
            }
            if (!current) {
                titleView.setTextColor(getResources().getColorStateList(R.color.black_text_selector));

                // setBackground exists from API 16; older devices use setBackgroundDrawable.
                if ( Build.VERSION.SDK_INT >= 16 ) {
                    container.setBackground(getResources().getDrawable(R.drawable.catalog_white_cell_selector));
                } else {
                    container.setBackgroundDrawable(getResources().getDrawable(R.drawable.catalog_white_cell_selector));
                }

            } else {
                titleView.setTextColor(getResources().getColorStateList(R.color.black_text_selector_inverted));

                if ( Build.VERSION.SDK_INT >= 16 ) {
                    container.setBackground(getResources().getDrawable(R.drawable.catalog_white_cell_selector_inverted));
                } else {
                    container.setBackgroundDrawable(getResources().getDrawable(R.drawable.catalog_white_cell_selector_inverted));
                }
            }
            // Redraw so dispatchDraw picks the picture that matches the new state.
            invalidate();
        }
    }

    public void setCategory(Category category) {

        // An equal category keeps its loaded pictures; for a different one (for example A to B),
        // both pictures are cleared, the observer is removed and added again, and B's two URLs are
        // requested.
        if ( (this.category == null) || !this.category.equals(category) ) {
            this.category = category;
            normalPicture = null;
            selectedPicture = null;
            NotificationCenter.getInstance().removeObserver(imageHandler);

            // A null category leaves the cell unsubscribed with its old title.
            if ( this.category != null ) {
                NotificationCenter.getInstance().addObserver(imageHandler, Enums.NotificationNames.SVG_FILE_DOWNLOADED);
                SvgLoader.getInstance().loadFromFile(category.imageUrl);
                SvgLoader.getInstance().loadFromFile(category.selectedImageUrl);
                titleView.setText(this.category.title);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed the observer, so it is added again here, and only the pictures still
        // missing are requested; a cell with both pictures does not subscribe.
        if ( category != null && (normalPicture == null || selectedPicture == null) ) {
            NotificationCenter.getInstance().addObserver(imageHandler, Enums.NotificationNames.SVG_FILE_DOWNLOADED);
            if ( normalPicture == null ) {
                SvgLoader.getInstance().loadFromFile(category.imageUrl);
            }
            if ( selectedPicture == null ) {
                SvgLoader.getInstance().loadFromFile(category.selectedImageUrl);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached cell stops receiving downloads; onAttachedToWindow requests whatever is still
        // missing.
        NotificationCenter.getInstance().removeObserver(imageHandler);
        super.onDetachedFromWindow();
    }

    // Receives downloaded SVG pictures and stops observing once both are available
    protected class ImageHandler extends Handler {
        /**
         * msg.obj is expected to be a map holding SVGFileNotificationData under NOTIFICATION_DATA;
         * a file whose URL matches neither of this category's URLs is ignored, and any cast or
         * null failure is printed and the message dropped.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                // Messages that arrive while no category is set are ignored.
                if (category != null) {
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    SVGFileNotificationData response = (SVGFileNotificationData) map.get(ConstantsHolder.Keys.NOTIFICATION_DATA);
                    if (response.fileURL.equals(category.imageUrl)) {
                        normalPicture = response.picture;
                    } else if ( response.fileURL.equals(category.selectedImageUrl) ) {
                        selectedPicture = response.picture;
                    }
                    // One picture alone draws nothing; the cell redraws and unsubscribes only when
                    // both are present.
                    if ( normalPicture != null && selectedPicture != null ) {
                        invalidate();
                        NotificationCenter.getInstance().removeObserver(imageHandler);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
