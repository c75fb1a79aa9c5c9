/*
 * Renders one item row of an order's details (image, title, whole-number price and quantity) plus
 * a tappable return toggle, and draws a thin gray line along the bottom edge. bind stores the item
 * and its list position and fills the labels. The return toggle flips a local returned flag, which
 * setOrderReturnButtonState keeps in step with the button's background, and reports the new state
 * to a delegate held through a weak reference. Tapping the row itself opens a short product view,
 * but only for priced product items. Both bind and setDelegate must be called before the return
 * button is tapped, since its handler reads orderItem and the delegate reference directly.
 */
package com.brimeto.ui.fragments.orders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.notificationObjects.bunny.OrderDetailsItem;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MMItemImageView;

import java.lang.ref.WeakReference;

public class OrderHistoryItemView extends LinearLayout {

    /**
     * Receives the toggle's state after the flip, the item's article parsed to an int, its price
     * and the position passed to bind.
     */
    public interface ReturnButtonListener {
        void onReturnStateChanged(boolean orderReturned, int article, float price, int position);
    }

    private MMItemImageView itemImage;
    private TextView titleLabel;
    private TextView priceLabel;
    private TextView countLabel;
    private ImageView returnButton;
    /**
     * Stays -1 until bind supplies a list position.
     */
    private int position = -1;
    private OrderDetailsItem orderItem;
    /**
     * Mirrors which background the return button shows: true with back_request_n, false with
     * back_request_g.
     */
    private boolean orderReturned = false;
    /**
     * Shared by every instance and configured once in the static block below from the application
     * context, so AppContextHolder.context must be set before this class loads.
     */
    private static Paint linePaint = new Paint();
    /**
     * Weak, so this view does not keep the listener alive; get() returns null once the listener
     * has been collected, and the click handler then skips the report.
     */
    private WeakReference<ReturnButtonListener> delegate;

    static {
        linePaint.setAntiAlias(true);
        linePaint.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.lines_gray_color));
    }

    public OrderHistoryItemView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Called from the constructor; inflating with attachToRoot true puts the layout's children
     * inside this view, so the lookups below find them.
     */
    public void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.history_item_order, this, true);

        itemImage = (MMItemImageView) findViewById(R.id.history_item_image);

        titleLabel = (TextView) findViewById(R.id.history_order_item_label);
        titleLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        priceLabel = (TextView) findViewById(R.id.orderItemPrice);
        priceLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        countLabel = (TextView) findViewById(R.id.orderItemCount);
        countLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        returnButton = (ImageView) findViewById(R.id.checked_return_button);
        returnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // An item without an article cannot be returned, so the tap is ignored. Otherwise it
                // flips the state, then reports the new value. article is parsed with
                // Integer.valueOf, so it must be a numeric string.
                if (orderItem.article == null || orderItem.article.isEmpty()) return;
                setOrderReturnButtonState(!orderReturned);
                // The reported state is the value after the flip: a row that showed returned=true
                // reports false.
                if (delegate.get() != null) delegate.get().onReturnStateChanged(orderReturned, Integer.valueOf(orderItem.article), orderItem.price, position);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Runs after the children are drawn, so the 0.5 dp strip flush with the bottom edge sits
        // on top of them across the full width.
        canvas.drawRect(0, getMeasuredHeight() - CoreUtils.dpToPx(0.5), getMeasuredWidth(), getMeasuredHeight(), linePaint);
    }

    public void setDelegate(ReturnButtonListener delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Rows may be reused, yet the image is only reloaded when article is non-null and the title
     * only set when non-null, so a row can keep an earlier item's image or text.
     */
    public void bind(final OrderDetailsItem item, int position) {
        this.orderItem = item;
        this.position = position;
        if (item.article != null) itemImage.loadImage(Integer.valueOf(item.article), false);
        if (item.title != null) titleLabel.setText(item.title);

        if (item.price >= 0) {
            // The cast drops the fraction, so 149.9 shows as "149.-". Zero still shows "0.-", and
            // only a negative price hides the label.
            priceLabel.setText(String.valueOf((int) item.price) + ".-");
            priceLabel.setVisibility(VISIBLE);
        } else {
            priceLabel.setVisibility(GONE);
        }

        // Quantity appears only above one: qty 3 shows "3 шт.", while qty 1 or less hides the
        // label.
        if (item.qty > 1) {
            countLabel.setText(String.valueOf(item.qty) + " шт.");
            countLabel.setVisibility(VISIBLE);
        } else {
            countLabel.setVisibility(GONE);
        }

        // canBeReturned sets the starting toggle and orderReturned, so the first tap reports its
        // opposite.
        setOrderReturnButtonState(item.canBeReturned);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the item only when article is non-empty and not "0", title is present,
                // price is above zero and type is "product" or "digital_product"; any other tap
                // does nothing.
                if (item.article != null && !item.article.equals("") && !item.article.equals("0")
                        && item.title != null && item.price > 0
                        && ("product".equals(item.type) || "digital_product".equals(item.type))) {
                    NavigationActivity.getInstance().showItemMinimal(Integer.valueOf(item.article), item.title, item.price, "Детали заказа", "Orders");
                }
            }
        });
    }

    /**
     * Changes visibility only; orderReturned and the background are left as they are.
     */
    public void setOrderReturnButtonVisibility(boolean isButtonVisible) {
        if (isButtonVisible) {
            returnButton.setVisibility(View.VISIBLE);
        } else {
            returnButton.setVisibility(View.GONE);
        }
    }

    /**
     * true selects back_request_n and sets orderReturned; false selects back_request_g and clears
     * it. The click handler passes the negated flag to toggle between the two.
     */
    public void setOrderReturnButtonState(boolean canReturnOrder) {
        if (canReturnOrder) {
            returnButton.setBackgroundResource(R.drawable.back_request_n);
            orderReturned = true;
        } else {
            returnButton.setBackgroundResource(R.drawable.back_request_g);
            orderReturned = false;
        }
    }
}
