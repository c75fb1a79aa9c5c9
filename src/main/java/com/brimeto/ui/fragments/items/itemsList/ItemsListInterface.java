/*
 * Contract for an items list that can be told which Category to show.
 */
package com.brimeto.ui.fragments.items.itemsList;

import com.brimeto.core.data.catalog.Category;

public interface ItemsListInterface {
    public void setCategory(Category category);
}
