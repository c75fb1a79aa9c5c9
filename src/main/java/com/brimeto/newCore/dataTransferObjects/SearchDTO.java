/*
 * Carries one page of item-card search results together with the query text, filter groups, page
 * totals, search type and a Throwable field, and extends the base notification data type.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.notificationObjects.bunny.BaseBunnyNotificationData;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FiltersSearchGroup;
import com.brimeto.ui.fragments.search.SearchFragmentModel;

import java.util.ArrayList;

public class SearchDTO extends BaseBunnyNotificationData {
    public ArrayList<ItemCard> searchResults;
    public int pageNumber;
    public ArrayList<FiltersSearchGroup> filterGroups;
    public String searchText;
    public int totalCount;
    public int totalPages;
    public SearchFragmentModel.SearchType searchType;
    public Throwable error;
}
