/*
 * Turns a BasketDTO into the rows of the order confirmation list: a HeaderView at position 0, one
 * row per basket line after it, and a BottomButtonsView footer at the last position. getCount
 * sizes the list from the same basket fields that getItemAt walks. getItemViewType picks the row
 * kind from the position alone, and getView builds or refills the row. Until setBasket supplies a
 * basket with items, getCount is 0 and no row is drawn. The footer's close request reaches this
 * adapter as its BottomButtonsListener and is passed on to the BasketAdapterListener set through
 * setDelegate.
 */
package com.brimeto.ui.fragments.basket.check;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDiscountDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketLineDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.ui.customViews.UpdatedBasketListItem;

import java.lang.ref.WeakReference;

public class BasketAdapter extends ArrayAdapter implements BottomButtonsView.BottomButtonsListener {

    private BasketDTO basket;

    /**
     * Held weakly so the adapter does not keep its listener alive. It starts as an empty reference
     * so that get() is valid before setDelegate runs.
     */
    private WeakReference<BasketAdapterListener> delegate;

    public BasketAdapter(Context context) {
        super(context, 0);
        delegate = new WeakReference<>(null);
    }

    @Override
    public void onCloseRequested() {
        // Forwards only while the listener is still reachable; otherwise the request is dropped.
        if (delegate.get() != null) {
            delegate.get().onCloseRequested();
        }
    }

    @Override
    public int getCount() {
        // Counts one row per item and per selected service, warranty and gift, one each for
        // service margin, delivery info, coupon and pickup date, each non-ignored discount, and
        // the header and footer. Example: one item with one service, plus delivery info, gives 2 +
        // 1 + 2 = 5 rows (header 0, item 1, service 2, delivery 3, footer 4). A null or empty item
        // list gives 0, so the header and footer disappear as well.
        int result = 0;
        if (basket != null && basket.items != null && !basket.items.isEmpty()) {
            result = 0;
            for (BasketItemDTO each : basket.items) {
                result++;
                result += each.getSelectedServices().size();
                result += each.getSelectedWarranties().size();
                result += each.getSelectedGifts().size();

            }
            if (basket.serviceMargin != null) {
                result++;
            }
            if (basket.getDeliveryInfo() != null) {
                result++;
            }
            if ( basket.couponInfo != null) {
                result++;
            }
            if (basket.discounts != null) {
                for (BasketDiscountDTO d : basket.discounts) {
                    if (!d.isIgnored()) {
                        result++;
                    }
                }
            }
            if (basket.pickupDateLine != null){
                result++;
            }
            result++; // footer
            result++; // header
        }
        return result;
    }

    @Override
    public int getViewTypeCount() {
        // Three kinds let the ListView recycle a view only into a row of the same kind: 0 for
        // basket lines, 1 for the footer and 2 for the header.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // A non-empty basket yields at least three rows, so position 0 and the last position never
        // coincide.
        if (position == 0) {
            return 2;
        } else if (position == getCount() - 1) {
            return 1;
        } else {
            return 0;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        switch (getItemViewType(position)) {
            case 0:
                BasketLineDTO basketLine = getItemAt(position);
                // A recycled container is emptied and refilled, so a new UpdatedBasketListItem and
                // divider are created on every bind.
                if (convertView == null) {
                    view = new FrameLayout(AppContextHolder.context);
                } else {
                    view = convertView;
                    ((FrameLayout) view).removeAllViews();
                }
                UpdatedBasketListItem resultItem;
                // Preorder baskets render their lines in PREORDER_CHECK mode and all others in
                // CHECK mode.
                if(basket.isPreorderBasket()){
                    resultItem = new UpdatedBasketListItem(AppContextHolder.context, basketLine, UpdatedBasketListItem.Mode.PREORDER_CHECK, false);
                } else {
                    resultItem = new UpdatedBasketListItem(AppContextHolder.context, basketLine, UpdatedBasketListItem.Mode.CHECK, false);
                }
                if (CoreUtils.isTablet()) {
                    FrameLayout.LayoutParams resultParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    resultParams.leftMargin = CoreUtils.dpToPx(15);
                    resultParams.rightMargin = CoreUtils.dpToPx(30);
                    resultItem.setLayoutParams(resultParams);
                }
                ((FrameLayout) view).addView(resultItem);

                // The divider is one pixel tall, not one dp. On tablets it is inset 35 dp on the
                // left and 30 dp on the right.
                FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
                if (CoreUtils.isTablet()) {
                    dividerParams.leftMargin = CoreUtils.dpToPx(35);
                    dividerParams.rightMargin = CoreUtils.dpToPx(30);
                }
                View divider = new View(AppContextHolder.context);
                divider.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                divider.setLayoutParams(dividerParams);
                ((FrameLayout) view).addView(divider);

                break;
            case 1:
                if (convertView == null) {
                    view = new BottomButtonsView(AppContextHolder.context);
                } else {
                    view = convertView;
                }
                try {
                    // The footer gets a copy of the basket, not the shared instance. If cloning
                    // throws, the exception is swallowed and the footer keeps its earlier basket
                    // and delegate; a freshly created footer is left with neither.
                    BasketDTO basketClone = (BasketDTO) basket.clone();
                    ((BottomButtonsView) view).setBasket(basketClone);
                    ((BottomButtonsView) view).setDelegate(this);
                } catch (Exception e) {
                    // при ошибке копирования корзины футер не обновляется
                }
                break;
            case 2:
                if (convertView == null) {
                    view = new HeaderView(AppContextHolder.context);
                } else {
                    view = convertView;
                }
                ((HeaderView) view).setOrderId(basket.orderId);
                break;
            default:
                view = convertView;
        }
        return view;
    }

    /**
     * Walks the lines in display order and counts from 1, because position 0 is the header: each
     * item, then its services, warranties and gifts, then service margin, delivery info, pickup
     * date, coupon and non-ignored discounts. It returns the line whose running index equals
     * position, or null for positions past the last line, such as the footer. Example: for the
     * basket above, position 2 returns the service.
     */
    public BasketLineDTO getItemAt(int position) {
        if (basket != null && basket.items != null && !basket.items.isEmpty()) {
            int index = 0;
            for (BasketItemDTO each : basket.items) {
                index++;
                if (index == position) {
                    return each;
                }
                for (BasketServiceDTO s : each.getSelectedServices()) {
                    index++;
                    if (index == position) {
                        return s;
                    }
                }
                for (BasketWarrantyDTO s : each.getSelectedWarranties()) {
                    index++;
                    if (index == position) {
                        return s;
                    }
                }
                for (BasketItemDTO s : each.getSelectedGifts()) {
                    index++;
                    if (index == position) {
                        return s;
                    }
                }
            }
            if (basket.serviceMargin != null) {
                index++;
                if (index == position) {
                    return basket.serviceMargin;
                }
            }
            if (basket.getDeliveryInfo() != null) {
                index++;
                if (index == position) {
                    return basket.getDeliveryInfo();
                }
            }
            if (basket.pickupDateLine != null) {
                index++;
                if (index == position) {
                    return basket.pickupDateLine;
                }
            }
            if (basket.couponInfo != null) {
                index++;
                if (index == position) {
                    return basket.couponInfo;
                }
            }
            for (BasketDiscountDTO d : basket.discounts) {
                if (!d.isIgnored()) {
                    index++;
                    if (index == position) {
                        return d;
                    }
                }
            }
        }
        return null;
    }

    public void setDelegate(BasketAdapterListener delegateInstance) {
        delegate = new WeakReference<>(delegateInstance);
    }

    public void setBasket(BasketDTO basketInstance) {
        // Makes the ListView query getCount again and rebind the visible rows, which also clones
        // the new basket into the footer.
        basket = basketInstance;
        notifyDataSetChanged();
    }
    public interface BasketAdapterListener {
        void onCloseRequested();
    }
}
