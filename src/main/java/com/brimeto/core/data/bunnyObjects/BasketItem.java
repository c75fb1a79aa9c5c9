package com.brimeto.core.data.bunnyObjects;

import com.brimeto.core.data.item.ItemCard;

import java.util.ArrayList;

/** A line of a basket: the card, its count and the errors reported for it. */
public class BasketItem {
    public ItemCard itemCard;
    public int count;
    public ArrayList<String> itemErrors;
}
