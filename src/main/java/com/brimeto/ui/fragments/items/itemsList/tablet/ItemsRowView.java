/*
 * Shows one grid row of up to four item cells and reports clicks on them to a weakly held
 * delegate. setItems fills the cells in order from a list whose size is the row width: null
 * entries leave an invisible cell, and cells past the list's end are set to GONE. Each cell's
 * click listener reads the cell's current card at click time, so rebinding the row changes what a
 * later click reports.
 */
package com.brimeto.ui.fragments.items.itemsList.tablet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeto.R;
import com.brimeto.core.data.item.ItemCard;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ItemsRowView extends LinearLayout {

    // subviews
    private ItemGridCellView[] itemGridCellViews = new ItemGridCellView[4];

    // delegate
    private WeakReference<ItemsRowViewDelegate> delegate = new WeakReference<>(null);

    //
    // Init
    //

    public ItemsRowView(Context context) {
        super(context);
        init();
    }

    public ItemsRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ItemsRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // inflate
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout to this view, so the cell ids below are found among its
        // children.
        inflater.inflate(R.layout.items_row_view, this, true);

        // init subviews
        itemGridCellViews[0] = (ItemGridCellView) findViewById(R.id.item0);
        // Each listener is bound to its cell rather than to a card, so it stays valid across
        // rebinds.
        itemGridCellViews[0].setOnClickListener(new ItemClickListener(itemGridCellViews[0]));

        itemGridCellViews[1] = (ItemGridCellView) findViewById(R.id.item1);
        itemGridCellViews[1].setOnClickListener(new ItemClickListener(itemGridCellViews[1]));

        itemGridCellViews[2] = (ItemGridCellView) findViewById(R.id.item2);
        itemGridCellViews[2].setOnClickListener(new ItemClickListener(itemGridCellViews[2]));

        itemGridCellViews[3] = (ItemGridCellView) findViewById(R.id.item3);
        itemGridCellViews[3].setOnClickListener(new ItemClickListener(itemGridCellViews[3]));
    }

    //
    // Public API
    //

    public void setDelegate(ItemsRowViewDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setItems(ArrayList<ItemCard> itemCards) {
        for (int i = 0; i < itemCards.size(); i++) {
            ItemCard itemCard = itemCards.get(i);
            itemGridCellViews[i].setItemCard(itemCard);
            if (itemCard == null) {
                // Null slots keep their width so the filled cells stay aligned.
                itemGridCellViews[i].setVisibility(View.INVISIBLE);
            } else {
                itemGridCellViews[i].setVisibility(View.VISIBLE);
                // Benefits are turned off only when the row holds a single item, as in shrinked
                // mode.
                itemGridCellViews[i].setBenefitsEnabled(itemCards.size() != 1);
            }
        }

        // Hide the cells that are not part of this row.
        for (int i = itemCards.size(); i < itemGridCellViews.length; i++) {
            // In portrait the list has three entries, so only cell 3 is set to GONE here.
            itemGridCellViews[i].setVisibility(GONE);
        }
    }

    //
    // Click listeners
    //

    private class ItemClickListener implements OnClickListener {

        private ItemGridCellView itemGridCellView;

        private ItemClickListener(ItemGridCellView itemGridCellView) {
            this.itemGridCellView = itemGridCellView;
        }

        @Override
        public void onClick(View view) {
            // Ignores clicks when the delegate is gone or the cell holds no card, as for the null
            // padding slots.
            if (delegate.get() != null && itemGridCellView != null && itemGridCellView.getItemCard() != null) {
                delegate.get().itemClicked(itemGridCellView.getItemCard());
            }
        }
    }

    //
    // Delegate
    //

    public interface ItemsRowViewDelegate {
        /**
         * Implemented by ItemsAdapter, which forwards the card to its own delegate together with
         * the full list.
         */
        void itemClicked(ItemCard itemCard);
    }
}
