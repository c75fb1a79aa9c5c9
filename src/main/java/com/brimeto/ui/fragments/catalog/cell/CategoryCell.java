/*
 * Base for catalog category cells: it holds a category, its name label and two rendered pictures
 * (normal and selected) that subclasses draw in their own draw code. setCategory clears both
 * pictures, registers the inner handler for SVG download notifications and asks the loader for
 * each image URL. The handler fills whichever picture matches the notified file URL, falling back
 * to CoreUtils.readCatalogIconAsset on error. Once both pictures are set, it redraws the cell and
 * unregisters itself. Touch dispatch keeps a pressed flag and setCurrent switches the colours;
 * subclasses read both flags to choose which picture to draw.
 */
package com.brimeto.ui.fragments.catalog.cell;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.Enums;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.SvgLoader;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.notificationObjects.SVGFileNotificationData;

import java.util.HashMap;

public abstract class CategoryCell extends FrameLayout
{
    private static final String TAG = CategoryCell.class.getSimpleName();

    protected TextView nameView;
    /**
     * Read by the handler on every notification, so replacing it through setCategory changes which
     * URLs later notifications are matched against.
     */
    protected Category category;
    protected ImageHandler imageHandler = new ImageHandler();
    protected Picture normalPicture;
    protected Picture selectedPicture;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; subclasses swap the two pictures
     * while it is set.
     */
    protected boolean pressed = false;
    /**
     * Static and shared by every cell, so it is coloured once in the static block from
     * AppContextHolder.context; that context must already be set when this class is first loaded.
     */
    protected static final Paint linePaint = new Paint();
    protected boolean current;
    protected RectF imageRect = new RectF();

    static
    {
        linePaint.setAntiAlias(true);
        linePaint.setColor(AppContextHolder.context.getResources().getColor(R.color.lines_gray_color));
    }
    /////////////////////////////////////////////////////////////////
    //region CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    public CategoryCell(Context context)
    {
        super(context);
    }

    //endregion

    /////////////////////////////////////////////////////////////////
    //region INIT
    /////////////////////////////////////////////////////////////////

    protected abstract void initViews();

    //endregion

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Only these three actions change the flag, and moves leave it as it is; the event is
        // always passed on to super so child views and click handling still receive it.
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /////////////////////////////////////////////////////////////////
    //region SET CATEGORY
    /////////////////////////////////////////////////////////////////

    public void setCategory(Category category)
    {
        this.category = category;
        // Both pictures are dropped so a reused cell does not draw the previous category's images
        // until the new ones arrive.
        normalPicture = null;
        selectedPicture = null;
        // With a null category or title nothing is loaded and the label keeps its old text, but
        // the category field is still replaced.
        if (category != null && category.title != null)
        {
            if (selectedPicture != null && normalPicture != null)
            {
                invalidate();
            }
            else
            {
                if (imageHandler == null)
                {
                    imageHandler = new ImageHandler();
                }
                // Registered before either load is requested, so the handler is already listening
                // when the results are announced.
                NotificationCenter.getInstance().addObserver(imageHandler, Enums.NotificationNames.SVG_FILE_DOWNLOADED);

                // A null URL is never requested; its picture then stays null, the handler's
                // both-pictures check never passes, and the cell draws no image.
                if (category.imageUrl != null)
                {
                    SvgLoader.getInstance().loadFromFile(category.imageUrl);
                }
                if (category.selectedImageUrl != null)
                {
                    SvgLoader.getInstance().loadFromFile(category.selectedImageUrl);
                }
            }
            nameView.setText(this.category.title);
        }
    }

    //endregion

    //region IMAGE HANDLER
    protected class ImageHandler extends Handler
    {
        /**
         * Receives every SVG_FILE_DOWNLOADED notification, not only this cell's; msg.obj must be a
         * HashMap holding SVGFileNotificationData under NOTIFICATION_DATA. A file URL matching
         * neither category URL changes nothing, and a bad cast or null data ends in the outer
         * catch, which only prints the stack trace.
         */
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                if (category != null)
                {
                    HashMap hashMap = (HashMap) msg.obj;
                    SVGFileNotificationData notificationData = (SVGFileNotificationData) hashMap.get(NotificationCenter.Keys.NOTIFICATION_DATA);
                    // A non-null errorDescriptor marks a failed download; the same URL is then
                    // passed to readCatalogIconAsset and the returned text is parsed as SVG, and
                    // any failure there leaves the picture null.
                    if (notificationData.errorDescriptor != null)
                    {
                        try
                        {
                            CoreUtils.logDebug(TAG, "ERRORED IMAGE Category name is " + category.title);
                            SVG svg = SVG.getFromString(CoreUtils.readCatalogIconAsset(notificationData.fileURL));

                            if (notificationData.fileURL.equals(category.imageUrl))
                            {
                                normalPicture = svg.renderToPicture();
                            }
                            else if (notificationData.fileURL.equals(category.selectedImageUrl))
                            {
                                selectedPicture = svg.renderToPicture();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        if (notificationData.fileURL.equals(category.imageUrl))
                        {
                            normalPicture = notificationData.picture;
                        }
                        else if (notificationData.fileURL.equals(category.selectedImageUrl))
                        {
                            selectedPicture = notificationData.picture;
                        }
                    }

                    CoreUtils.logDebug(TAG, "normal svg is " + normalPicture + " pressedSVG is " + selectedPicture);
                    // Subclasses draw only when both pictures exist, so redrawing earlier would
                    // show nothing; removing the handler afterwards stops later notifications from
                    // touching this cell until setCategory registers it again.
                    if (normalPicture != null && selectedPicture != null)
                    {
                        CoreUtils.logDebug(TAG, "Category name is " + category.title + " " + notificationData.fileURL);
                        invalidate();
                        NotificationCenter.getInstance().removeHandler(imageHandler);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    //endregion

    public void setCurrent(boolean current)
    {
        // Setting the same value again does nothing, so the background and text colours are reset
        // only on a real change; current cells use the inverted selectors.
        if (this.current != current)
        {
            this.current = current;
            if (current)
            {
                nameView.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.black_text_selector_inverted));
                setBackgroundResource(R.drawable.catalog_white_cell_selector_inverted);
            }
            else
            {
                nameView.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.black_text_selector));
                setBackgroundResource(R.drawable.catalog_white_cell_selector);
            }
            invalidate();
        }
    }
}
