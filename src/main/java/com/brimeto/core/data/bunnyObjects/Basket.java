/*
 * Derives two summaries from the basket's lines.
 */
package com.brimeto.core.data.bunnyObjects;

import java.util.ArrayList;

/** A basket's lines and total price. */
public class Basket {
    public ArrayList<BasketItem> items;
    public int totalPrice;

    /**
     * Sums unit counts, not lines: lines of 3 and 2 give 5, and null items give 0.
     */
    public int totalItemsCount() {
        int count = 0;
        if (items != null) {
            for (BasketItem item : items) {
                count += item.count;
            }
        }
        return count;
    }

    /**
     * Returns true at the first line whose error list is non-empty.
     */
    public boolean hasErrors() {
        if (items != null) {
            for (BasketItem item : items) {
                if (item.itemErrors != null && !item.itemErrors.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
}
