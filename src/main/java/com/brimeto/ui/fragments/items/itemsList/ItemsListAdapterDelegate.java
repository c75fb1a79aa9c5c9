/*
 * Callback for an items list: reports a tapped item with its whole list, and reaching the bottom.
 */
package com.brimeto.ui.fragments.items.itemsList;

import com.brimeto.core.data.item.ItemCard;

import java.util.ArrayList;

public interface ItemsListAdapterDelegate {
    public void userClickedItem(ArrayList<ItemCard> items, ItemCard item);
    public void userScrolledToBottom();
}
