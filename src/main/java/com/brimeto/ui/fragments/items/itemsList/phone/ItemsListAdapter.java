/*
 * Feeds a sticky-header list with rows of two item cards each, plus one trailing progress-bar row
 * while the list size differs from the reported total. setItems and addItems supply the list and
 * total, getCount and getItemViewType turn them into rows, and getView binds each row to an
 * ItemCellsWrapper. Binding the progress-bar row asks the delegate to load more, and clicks in a
 * wrapper come back through itemClicked to the same delegate.
 */
package com.brimeto.ui.fragments.items.itemsList.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.App;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.DisplayUtils;
import com.brimeto.ui.customViews.ItemCellsWrapper;
import com.brimeto.ui.customViews.ListProgressBarView;
import com.brimeto.ui.fragments.items.itemsList.ItemsListAdapterDelegate;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class ItemsListAdapter extends ArrayAdapter implements ItemCellsWrapper.ItemClickListener, StickyListHeadersAdapter {

    public enum Style {
        small,
        grid,
        detailed
    }

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_PROGRESS_BAR = 1;

    private static final String TAG = ItemsListAdapter.class.getSimpleName();

    /**
     * Held weakly so the adapter does not keep its delegate alive; every use checks get() for null
     * and drops the call if the delegate is gone.
     */
    private WeakReference<ItemsListAdapterDelegate> delegate = new WeakReference<>(null);
    private ArrayList<ItemCard> items;
    private Date dateOfActuality;
    private Style style = Style.small;
    private long totalItemsCount;

    public ItemsListAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public int getCount() {
        int count;
        if (items == null) {
            count = 0;
        } else {
            // Rows hold two items, so this rounds size/2 up: 5 items give 2.5 + 0.5 = 3 rows,
            // while 4 items give 2.5, which truncates to 2.
            count = (int) ((items.size() / 2f) + 0.5f);
            if (items.size() != totalItemsCount) { //Add 1 for progress bar
                count++;
            }
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row can be the bar; with 5 of 12 items the count is 3 + 1 = 4, and row 3
        // is the bar.
        if (position == getCount() - 1 && items.size() != totalItemsCount) {
            return VIEW_TYPE_PROGRESS_BAR;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Row p shows items 2p and 2p+1, and the second cell gets null when 2p+1 is past the end,
        // so with 5 items row 2 shows item 4 and an empty slot.
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            if (view == null) {
                view = new ItemCellsWrapper(App.context);
                ((ItemCellsWrapper) view).setDelegate(this);
            }
            ((ItemCellsWrapper) view).setItems(items.get(position * 2), position * 2 + 1 > items.size() - 1 ? null : items.get(position * 2 + 1));
            ((ItemCellsWrapper) view).setCellStyle(style);
        } else if (getItemViewType(position) == VIEW_TYPE_PROGRESS_BAR) {
            if (view == null) {
                view = new ListProgressBarView(App.context);
            }
            // Binding the bar row is the load-more trigger: each time getView runs for it, the
            // delegate is told the user reached the bottom.
            if (delegate.get() != null)
                delegate.get().userScrolledToBottom();
        }
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    @Override
    public void clear() {
        super.clear();
        // Dropping the list makes getCount return 0, because the items live in this field rather
        // than in the ArrayAdapter's own storage.
        items = null;
        notifyDataSetChanged();
    }

    @Override
    public void itemClicked(ItemCard item) {
        if (delegate.get() != null)
            delegate.get().userClickedItem(items, item);
    }

    public void setDelegate(ItemsListAdapterDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setItems(ArrayList<ItemCard> items, long totalItemsCount) {
        dateOfActuality = new Date();
        // The timestamp above is refreshed even for an unchanged list, but an element-wise equal
        // list is only logged, so its totalItemsCount is not applied.
        if(items == null || this.items == null || !this.items.equals(items)) {
            this.items = items;
            this.totalItemsCount = totalItemsCount;
            notifyDataSetChanged();
        } else {
            DisplayUtils.log(TAG, "items equals!!!");
        }
    }

    public void addItems(ArrayList<ItemCard> itemCards, long totalItemsCount) {
        if (items == null)
            setItems(itemCards, totalItemsCount);
        else {
            dateOfActuality = new Date();
            // Appends into the same list object that setItems stored and getItems returns.
            items.addAll(itemCards);
            this.totalItemsCount = totalItemsCount;
            notifyDataSetChanged();
        }
    }

    public ArrayList<ItemCard> getItems() {
        return items;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
        notifyDataSetChanged();
    }

    public Date getDateOfActuality() {
        return dateOfActuality;
    }

    public int getItemsCount() {
        return items != null ? items.size() : 0;
    }
    
    public long getTotalItemsCount() {
        return totalItemsCount;
    }

}
