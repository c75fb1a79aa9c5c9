package com.brimeto.core.data.bunnyObjects;

import com.brimeto.core.data.item.ItemCard;

import java.util.ArrayList;

public class CompareData implements Cloneable {

    public ArrayList<Integer> articles;
    public ArrayList<CompareItemGroup> groups;
    public ArrayList<ItemCard> comparingRecievingItems;
    public int[] articleKeysForAdapter;

    /**
     * Shallow copy: articles, groups, adapter keys and received items are shared with the source,
     * so a change through either object shows in both.
     */
    public static CompareData copy(CompareData compareData) {
        CompareData item = new CompareData();
        item.articles = compareData.articles;
        item.groups = compareData.groups;
        item.articleKeysForAdapter = compareData.articleKeysForAdapter;
        item.comparingRecievingItems = compareData.comparingRecievingItems;

        return item;
    }

}
