package com.brimeto.core.data.support;

import com.brimeto.core.data.item.ItemCard;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Ranked membership of an item card in a stored list (category, promo or relation group). */
@DatabaseTable
public class ItemCardInList {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField(foreign = true)
    public ItemCard itemCard;

    @DatabaseField
    public String listId;

    @DatabaseField
    public int rank;

    public ItemCardInList() {
    }

    public ItemCardInList(ItemCard itemCard, String listId, int rank) {
        this.itemCard = itemCard;
        this.listId = listId;
        this.rank = rank;
        generateId();
    }

    public void generateId() {
        id = listId + "-" + itemCard.id;
    }
}
