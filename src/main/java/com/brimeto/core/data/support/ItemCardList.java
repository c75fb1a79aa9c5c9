/*
 * ORMLite row for a list, keeping its id, server timestamp and download time. The cards in items
 * live only in memory. SortType lists the sort options with their display titles.
 */
package com.brimeto.core.data.support;

import com.brimeto.core.data.item.ItemCard;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/** A stored list of item cards; its cards are kept as ItemCardInList rows. */
@DatabaseTable
public class ItemCardList {

    /**
     * toString returns the display title, not the constant name, so anything matching constants by
     * toString, as JsonDeserializer does, must use the title.
     */
    public enum SortType {
        Recomendation("Мы рекомендуем"),
        ExpensiveFirst("Сначала дорогие"),
        CheapFirst("Сначала недорогие");

        private final String title;

        SortType(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String timestamp;

    @DatabaseField
    public long downloadTime;

    public ArrayList<ItemCard> items;

    public ItemCardList() {
    }

    /**
     * Shallow copy: the list itself is new, but it holds the same ItemCard objects, so changing a
     * card shows in both.
     */
    public ItemCardList(ItemCardList other) {
        id = other.id;
        timestamp = other.timestamp;
        downloadTime = other.downloadTime;
        items = other.items == null ? null : new ArrayList<>(other.items);
    }
}
