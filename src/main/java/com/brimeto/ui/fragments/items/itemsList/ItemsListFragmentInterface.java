/*
 * Contract for an item-list screen that is given its portal, its category and whether to draw a
 * back button.
 */
package com.brimeto.ui.fragments.items.itemsList;

import com.brimeto.core.data.catalog.Category;

public interface ItemsListFragmentInterface {
    void setPortal(Category portal);
    void setCategory(Category category);
    void setNeedDrawBackButtonInNavbar(boolean needDraw);
}
