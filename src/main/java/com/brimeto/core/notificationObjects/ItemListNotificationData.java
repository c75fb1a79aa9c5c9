/*
 * Notification payload for a batch of item cards from one category, together with filter groups,
 * an item count, a completion flag and a sale location id.
 */
package com.brimeto.core.notificationObjects;

import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.item.ItemCard;

import java.util.ArrayList;

public class ItemListNotificationData extends BaseNotificationData {
    public Category category;
    /**
     * Starts at 0, so a payload whose offset is never set points at the start of the list.
     */
    public int offset = 0;
    public ArrayList<ItemCard> arrayList;
    public ArrayList<FilterGroup> filters;
    public int itemsCount;
    public boolean isThatAll;
    public String saleLocationId;
}
