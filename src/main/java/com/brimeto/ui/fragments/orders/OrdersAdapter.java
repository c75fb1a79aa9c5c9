/*
 * Feeds the order history ListView, building each row as an OrdersListItem with the order number,
 * formatted date, status and total. setOrders swaps the list and refreshes only when the new list
 * is not equal to the held one. setUserInfo supplies the customer data that each row's click
 * listener captures during getView. Rows built while that data is still null ignore taps.
 */
package com.brimeto.ui.fragments.orders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.notificationObjects.OrderItemNotificationData;
import com.brimeto.ui.activities.NavigationActivity;

import java.util.ArrayList;

public class OrdersAdapter extends ArrayAdapter {

    private ArrayList<OrderItemNotificationData.OrderItem> orders;
    private UserInfoDescriptor userInfo;

    public OrdersAdapter(Context context) {
        super(context, 0);
    }

    public void setOrders(ArrayList<OrderItemNotificationData.OrderItem> orders) {

        // Stays false when no list is held yet, so the first call always stores and notifies, even
        // with null.
        boolean isEqual = false;

        if (this.orders != null) {

            if (orders == null) {

                isEqual = false;
            } else if (this.orders.equals(orders)) {

                isEqual = true;
            } else {

                isEqual = false;
            }
        }

        if (isEqual == false) {
            this.orders = orders;
            this.notifyDataSetChanged();
        }
    }

    public void setUserInfo(UserInfoDescriptor
                                    userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, which keeps getView from being asked for one.
        if (orders == null || orders.isEmpty() || orders.size() == 0) {
            return 0;
        }
        return orders.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        OrderItemNotificationData.OrderItem item = orders.get(position);

        OrdersListItem listItem;
        if (convertView == null) {
            // New rows are built with the application context, not the parent's.
            listItem = new OrdersListItem(AppContextHolder.context);
        } else {

            // Recycled views are cast to OrdersListItem, since this adapter creates no other row
            // type.
            listItem = (OrdersListItem) convertView;
        }

        final String date = CoreUtils.formatDate(item.createdDate, "dd MMMM yyyy");

        listItem.setOrderNumberAndDate(item.orderNumber, date);
        listItem.setDrawBottomStripe(true);
        listItem.setNeedTheShevron(true);
        listItem.setStatusText("Статус: " + item.customerOrderStatus);
        listItem.setPriceOrder("Стоимость: " + item.totalPrice + " руб.");
        // A fresh listener on every bind means a recycled row opens the order it now shows, with
        // the userInfo held at this call.
        listItem.setOnClickListener(new OrderClickListener(item.orderId, item.orderNumber, userInfo));

        return listItem;
    }

    private class OrderClickListener implements View.OnClickListener {

        private String orderId;
        private String orderNumber;
        private UserInfoDescriptor userInfo;

        OrderClickListener(String orderId, String orderNumber, UserInfoDescriptor userInfo) {

            this.orderId = orderId;
            this.orderNumber = orderNumber;
            this.userInfo = userInfo;
        }

        @Override
        public void onClick(View v) {

            // Taps do nothing until both an order id and user info are present.
            if (orderId != null && userInfo != null) {

                NavigationActivity.getInstance().showOrderDetails(orderId, orderNumber, userInfo);
            }
        }
    }

}
