/*
 * Shows an item's HTML description in a line-capped text view, with a button that opens the full
 * description only when the text is cut off. init inflates the layout and picks the tablet
 * StandardButton or the phone ShowAllButton from the same view id. It also sets the line cap from
 * device type and orientation. setText stores the card, detail and stock list that the button
 * click later forwards to NavigationActivity, then sets the text, and onMeasure checks the
 * laid-out text to show or hide the button. dispatchDraw paints a thin stripe along the top edge
 * except on tablets in portrait.
 */
package com.brimeto.ui.fragments.items.currentItem.itemDetails;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.fragments.items.currentItem.tablet.ShowAllButton;

import java.util.ArrayList;

public class ItemDescriptionView extends LinearLayout {

    private final static int MAX_LINES_COUNT_DEFAULT = 10;
    private final static int MAX_LINES_COUNT_TABLET_LAND = 7;
    /**
     * Both sizes are read once at class load through AppContextHolder.context, so that context
     * must be set before this class is first used.
     */
    private final static int STRIPES_LEFT_MARGIN =
            (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_description_view_left_line_margin);
    private final static int LINE_WIDTH =
            (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_description_view_line_width);

    private TextView descriptionTextView;
    private StandardButton standardshowButton;
    private ShowAllButton showAllButton;

    /**
     * Read only in dispatchDraw; changing it through setStripesVisibility does not redraw by
     * itself, so the change appears on the next draw.
     */
    private boolean needDrawStripe = true;
    private Paint stripesPaint;

    /**
     * Held only so the button click listeners can pass them on; they stay null until setText runs.
     */
    private ItemCard itemCard;
    private ItemDetail itemDetail;
    private ArrayList<StockAvailability> arrayListStockAvailability;

    public ItemDescriptionView(Context context) {
        super(context);
        init();
    }

    public ItemDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ItemDescriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_description_view, this, true);

        //draw セパレータ (stripesPaint)
        stripesPaint = new Paint();
        stripesPaint.setColor(getResources().getColor(R.color.lines_gray_color));

        // Orientation is read from the application context's configuration, once, during
        // construction, so the line cap chosen below keeps its value if the device later rotates.
        int ddd = AppContextHolder.context.getResources().getConfiguration().orientation;

        //для планшета
        if (CoreUtils.isTablet()) {
            // Both branches look up the same id and cast it to a different class, so each device
            // type's layout must hold the matching widget there; only the field for the current
            // device type is ever set.
            standardshowButton = (StandardButton) findViewById(R.id.show_all_button);
            standardshowButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            standardshowButton.setText("Полное описание");
            standardshowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tablet click passes card and detail only; the phone click below also
                    // passes the stock list.
                    NavigationActivity.getInstance().showItemDescription(itemCard, itemDetail);
                }
            });
        } else {
            showAllButton = (ShowAllButton) findViewById(R.id.show_all_button);
            showAllButton.setButtonText("см. полностью");
            showAllButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity.getInstance().showUpdatedItemDescription(itemCard, itemDetail, arrayListStockAvailability);
                }
            });
        }

        //для layout (которые отображается на планшете в landscape)
        int maxLines = MAX_LINES_COUNT_DEFAULT;
        // Example: a tablet in landscape gets 7 lines, while a tablet in portrait or any phone
        // gets 10.
        if (CoreUtils.isTablet() && (ddd == Configuration.ORIENTATION_LANDSCAPE)) {
            //для landscape
            maxLines = MAX_LINES_COUNT_TABLET_LAND;

        }

        descriptionTextView = (TextView) findViewById(R.id.description_text);
        descriptionTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        descriptionTextView.setMaxLines(maxLines);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the stripe lands on top of them.
        super.dispatchDraw(canvas);

        int ddd = AppContextHolder.context.getResources().getConfiguration().orientation;
        // True for a tablet in portrait, the one case where no stripe is drawn whatever
        // needDrawStripe holds.
        boolean isNotLandscapePad = CoreUtils.isTablet() && (ddd == Configuration.ORIENTATION_PORTRAIT);

        if (isNotLandscapePad) {
            return;
        }

        if (needDrawStripe) {
            // The rectangle runs from STRIPES_LEFT_MARGIN to the full measured width, LINE_WIDTH
            // pixels tall, flush with the top edge.
            canvas.drawRect(STRIPES_LEFT_MARGIN, 0, getMeasuredWidth(), LINE_WIDTH, stripesPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // TextView.getLayout returns null until the text has been laid out once; in that case the
        // button is left as it is.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //если текст уже разложен по строкам
        Layout layout = descriptionTextView.getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            // Truncation is detected by an ellipsis on the last visible line or, from API 16 where
            // getMaxLines exists, by more lines than the cap. Example: cap 10 with 12 lines shows
            // the button, and 8 lines with no ellipsis hides it. Below API 16 only the ellipsis
            // test applies.
            if (lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0) {
                showButton();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (lineCount > descriptionTextView.getMaxLines()) {
                        showButton();
                    } else {
                        hideButton();
                    }
                } else {
                    hideButton();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the listeners drops the buttons' references to this view's item data;
        // removeAllViews then leaves this view with no children, so it shows nothing if attached
        // again.
        if (standardshowButton != null) {
            standardshowButton.setOnClickListener(null);
        }
        if (showAllButton != null) {
            showAllButton.setOnClickListener(null);
        }
        removeAllViews();
    }

    /**
     * itemDetail must not be null, because its description is read without a check.
     */
    public void setText(ItemCard itemCard, ItemDetail itemDetail, ArrayList<StockAvailability> arrayListStockAvailability) {

        this.itemCard = itemCard;
        this.itemDetail = itemDetail;
        this.arrayListStockAvailability = arrayListStockAvailability;

        CoreUtils.logDebug(ItemDescriptionView.class.getSimpleName(), "descriptionView " + itemCard);
        //сообщение для планшета, там где нет описания к товару обнуляем параметры и DescriptionTextView и выводим сообщение, что для этого товара пока нет описания.
        if (CoreUtils.isTablet() && "".equals(itemDetail.description)) {
            // Tablet with an empty description: the text view gets new FrameLayout params with a
            // 145dp top margin, centered gravity and a no-description message.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, CoreUtils.dpToPx(145.0), 0, 0);
            descriptionTextView.setLayoutParams(lp);
            descriptionTextView.setGravity(Gravity.CENTER);
            descriptionTextView.setText("Для данного товара нет описания");
        } else {

            CharSequence descriptionText;
            // Any other case, including a null description, converts the HTML through
            // CoreUtils.htmlToSpanned or falls back to empty text.
            if (itemDetail.description != null && !itemDetail.description.isEmpty()) {
                descriptionText = CoreUtils.htmlToSpanned(itemDetail.description);
            } else {
                descriptionText = "";
            }

            CoreUtils.logDebug(ItemDescriptionView.class.getSimpleName(), "Текст без тегов " + descriptionText);
            this.descriptionTextView.setText(descriptionText);
            // The button's visibility is settled in a later onMeasure, once the new text has been
            // laid out.
            invalidate();
        }
    }

    public void setStripesVisibility(boolean needDraw) {
        needDrawStripe = needDraw;
    }

    /**
     * Only the button for the current device type exists, chosen the same way as in init.
     */
    private void showButton() {
        if (CoreUtils.isTablet()) {
            standardshowButton.setVisibility(VISIBLE);

        } else {
            showAllButton.setVisibility(VISIBLE);
        }
    }

    private void hideButton() {
        if (CoreUtils.isTablet()) {
            // The tablet keeps the hidden button's space (INVISIBLE), while the phone collapses it
            // (GONE).
            standardshowButton.setVisibility(INVISIBLE);
        } else {
            showAllButton.setVisibility(GONE);
        }
    }
}
