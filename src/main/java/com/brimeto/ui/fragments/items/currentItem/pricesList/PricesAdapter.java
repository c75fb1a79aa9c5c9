/*
 * Adapts two parallel lists, stock availability and its sale location, to a RecyclerView of
 * StockAvailabilityView rows, where index i of one list pairs with index i of the other. setItems
 * swaps in new lists and redraws every row, and onBindViewHolder pushes one pair into a row.
 */
package com.brimeto.ui.fragments.items.currentItem.pricesList;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.salelocation.SaleLocation;

import java.util.ArrayList;

public class PricesAdapter extends RecyclerView.Adapter<PricesAdapter.ViewHolder> {

    private ArrayList<StockAvailability> stockAvailabilities;
    private ArrayList<SaleLocation> saleLocations;

    @Override
    public int getItemCount() {
        // The row count comes from the availability list alone; with no list yet there are zero
        // rows.
        return stockAvailabilities != null ? stockAvailabilities.size() : 0;
    }

    @Override
    public PricesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code rather than inflated, at full width and content height.
        GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(
                GridLayoutManager.LayoutParams.MATCH_PARENT,
                GridLayoutManager.LayoutParams.WRAP_CONTENT);
        StockAvailabilityView stockAvailabilityView = new StockAvailabilityView(AppContextHolder.context);
        stockAvailabilityView.setLayoutParams(lp);
        return new ViewHolder(stockAvailabilityView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding is skipped unless both lists have an entry at this position.
        if (holder.stockAvailabilityView == null
                || stockAvailabilities == null
                || stockAvailabilities.size() <= position
                || saleLocations == null
                || saleLocations.size() <= position) {
            return;
        }

        // Only the first row shows the upper separator; other rows set false explicitly because a
        // recycled holder may have been row 0 before.
        if (position == 0) {
            holder.stockAvailabilityView.setUpperSeparatorForFirstCell(true);
        } else {
            holder.stockAvailabilityView.setUpperSeparatorForFirstCell(false);
        }
        holder.stockAvailabilityView.setInfo(stockAvailabilities.get(position), saleLocations.get(position));
    }

    public void setItems(ArrayList<StockAvailability> stockAvailabilities, ArrayList<SaleLocation> saleLocations) {
        // Keeps the caller's list references and requests a full rebind of every row.
        this.stockAvailabilities = stockAvailabilities;
        this.saleLocations = saleLocations;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public StockAvailabilityView stockAvailabilityView;

        public ViewHolder(StockAvailabilityView v) {
            super(v);
            this.stockAvailabilityView = v;
        }
    }

}
