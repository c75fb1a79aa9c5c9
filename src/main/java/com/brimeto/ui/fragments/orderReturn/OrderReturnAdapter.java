/*
 * Supplies return-request rows to a list: setItems stores the list and asks attached views to
 * redraw, getCount reports its size (zero while no list is set), and getView fills an
 * OrdersListItem for each position with the request id, the formatted creation date, the status
 * and the refund total, shown disabled and without a chevron.
 */
package com.brimeto.ui.fragments.orderReturn;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.notificationObjects.OrderReturnsJM;
import com.brimeto.ui.fragments.orders.OrdersListItem;

import java.util.ArrayList;

//Адаптер списка заявок на возврат
public class OrderReturnAdapter extends ArrayAdapter {

    /**
     * Held by reference and null until setItems is first called.
     */
    private ArrayList<OrderReturnsJM.OrderReturnItemJM> items;

    public OrderReturnAdapter(Context context) {
        super(context, 0);
    }

    //заполняем список
    public void setItems(ArrayList<OrderReturnsJM.OrderReturnItemJM> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OrderReturnsJM.OrderReturnItemJM item = this.items.get(position);

        View view;
        // Only this adapter creates these rows, so a recycled convertView is an OrdersListItem and
        // the casts below hold; every field is rewritten because a recycled row still shows its
        // previous item.
        if (convertView == null) {
            view = new OrdersListItem(AppContextHolder.context);
        } else {
            view = convertView;
        }

        //обновляем данные в View
        String date = CoreUtils.formatDate(item.createdDate, "dd MMMM yyyy");

        ((OrdersListItem) view).setOrderHeader(item.rco_id, date);
        ((OrdersListItem) view).setDrawBottomStripe(true);
        ((OrdersListItem) view).setNeedTheShevron(false);
        ((OrdersListItem) view).setStatusText("Статус заявки: " + item.status);
        ((OrdersListItem) view).setPriceOrder("Сумма возврата: " + item.totalPrice + " руб.");

        (view).setEnabled(false);
        (view).setClickable(false);

        return view;
    }
}
