package com.brimeto.core.data.support;

import com.brimeto.core.data.item.ItemUpdateCard;

import java.util.ArrayList;

/** One record of an item list change log: the cards it updates. */
public class ItemCardLogRecord {
    public ArrayList<ItemUpdateCard> updatedItems;
}
