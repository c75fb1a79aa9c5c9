/*
 * Builds a UI-side copy of a filter group, from either a FilterGroup or a FiltersSearchGroup, and
 * wraps each source selector in a SelectorCheckCorrespondence. That way a check state can be kept
 * per selector. Range groups keep only their first adapted selector together with its chosen
 * minimum and maximum. Other groups copy every selector in order. Neither constructor sets
 * isOpened or isChecked, so both start as false.
 */
package com.brimeto.ui.fragments.items.itemsList;

import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.filter.FilterSelector;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FiltersSearchGroup;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.SearchValues;

import java.util.ArrayList;

public class FilterSelectorsGroup {
    public FilterGroup.Type type;
    public String id;
    public String title;
    public String categoryId;
    public String toolTip;
    public boolean isOpened;
    /**
     * One entry per source selector in source order; a range group gets at most one entry.
     */
    public ArrayList<SelectorCheckCorrespondence> filterSelectors;

    //for range filters
    public float rangeMin;
    public float rangeMax;
    public float rangeStep;
    /**
     * Only set when a range group has at least one adapted selector; otherwise it stays 0.
     */
    public float chosenMin;
    public float chosenMax;
    public boolean isChecked;

    public FilterSelectorsGroup(FilterGroup group) {
        type = group.type;
        categoryId = group.categoryId;
        title = group.title;
        id = group.id;
        toolTip = group.toolTip;

        rangeMin = group.rangeMin;
        rangeMax = group.rangeMax;
        rangeStep = group.rangeStep;

        ArrayList<FilterSelector> adaptedGroupFilters;
        // Range groups read filterSelectorsAdapted and all other types read filterSelectors. A
        // null list becomes an empty one, so the loop below then runs zero times. Only the list is
        // copied, not the selectors in it.
        if (group.type == FilterGroup.Type.RANGE) {
            adaptedGroupFilters = group.filterSelectorsAdapted != null ? new ArrayList<>(group.filterSelectorsAdapted) : new ArrayList<>();
        } else {
            adaptedGroupFilters = group.filterSelectors != null ? new ArrayList<>(group.filterSelectors) : new ArrayList<>();
        }

        // Sized to the source list, since each source selector adds at most one entry.
        filterSelectors = new ArrayList<>(adaptedGroupFilters.size());

        // Example: a range group with three adapted selectors yields a single entry built from
        // index 0 and takes its chosen bounds. A range group with an empty or null adapted list
        // falls through to the loop with nothing to copy, leaving filterSelectors empty and
        // chosenMin and chosenMax at 0.
        if (group.type == FilterGroup.Type.RANGE && (group.filterSelectorsAdapted != null && group.filterSelectorsAdapted.size() > 0)) {
            FilterSelector filterSelector = adaptedGroupFilters.get(0);
            // This is the same selector object as adaptedGroupFilters.get(0), because the copy
            // above is shallow.
            SelectorCheckCorrespondence selectorCheckCorrespondence = new SelectorCheckCorrespondence(group.filterSelectorsAdapted.get(0));
            filterSelectors.add(selectorCheckCorrespondence);
            chosenMin = filterSelector.chosenMin;
            chosenMax = filterSelector.chosenMax;
        } else {
            for (int i = 0; i < adaptedGroupFilters.size(); i++) {
                FilterSelector currentSelector = adaptedGroupFilters.get(i);
                SelectorCheckCorrespondence selectorCheckCorrespondence = new SelectorCheckCorrespondence(currentSelector);
                filterSelectors.add(selectorCheckCorrespondence);
            }
        }
    }

    /**
     * Sets only title, toolTip and the selector list; type, id, categoryId and the range fields
     * stay null or 0. searchValues must not be null, because copying a null collection into an
     * ArrayList throws NullPointerException.
     */
    public FilterSelectorsGroup(FiltersSearchGroup filtersSearchGroup) {
        title = filtersSearchGroup.name;
        toolTip = filtersSearchGroup.toolTip;

        ArrayList<SearchValues> adaptedGroupFilters;
        adaptedGroupFilters = new ArrayList<>(filtersSearchGroup.searchValues);

        filterSelectors = new ArrayList<>(adaptedGroupFilters.size());

        // Each SearchValues becomes an entry that carries its id, slug, count and active flag.
        for (int i = 0; i < adaptedGroupFilters.size(); i++) {
            SearchValues currentSelector = adaptedGroupFilters.get(i);
            SelectorCheckCorrespondence selectorCheckCorrespondence = new SelectorCheckCorrespondence(currentSelector);
            filterSelectors.add(selectorCheckCorrespondence);
        }
    }
}
