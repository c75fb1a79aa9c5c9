package com.brimeto.ui.fragments.items.itemsList;

import com.brimeto.core.data.filter.FilterSelector;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.SearchValues;

/**
 * Wraps a filter selector or search value together with its own checked flag, which starts as
 * false.
 */
public class SelectorCheckCorrespondence {
    public String title;
    public String id;
    public String slug;
    public int count;
    public boolean isActive;
    public FilterSelector filterSelector;
    public boolean isChecked;

    /**
     * Only the selector and title are taken; id and slug stay null and count stays 0.
     */
    public SelectorCheckCorrespondence(FilterSelector filterSelector) {
        this.filterSelector = filterSelector;
        this.title = filterSelector.title;
    }

    public SelectorCheckCorrespondence(SearchValues searchValues) {
        this.title = searchValues.title;
        this.id = searchValues.id;
        this.slug = searchValues.slug;
        this.isActive = searchValues.isActive;
        this.count = searchValues.count;
    }

}
