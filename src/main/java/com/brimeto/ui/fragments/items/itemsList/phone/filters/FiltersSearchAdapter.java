/*
 * Drives the sticky-header list of sort options and filter groups for search results, without a
 * facet block. Positions map into one index space with server-given SearchSortingJM sorts first,
 * and most methods guard against null lists. setFilters rebuilds FilterSelectorsGroup state from
 * FiltersSearchGroup data and keeps earlier open and check flags. Row views write choices into
 * that state, and changes reach the weakly held FiltersSearchAdapterDelegate. The clear button
 * resets checks and reports filtersReset instead of a filter change.
 */
package com.brimeto.ui.fragments.items.itemsList.phone.filters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.jsonMirrors.search.SearchSortingJM;
import com.brimeto.ui.customViews.CatalogSectionView;
import com.brimeto.ui.customViews.ItemInfoView;
import com.brimeto.ui.fragments.items.itemsList.FilterSelectorsGroup;
import com.brimeto.ui.fragments.items.itemsList.SelectorCheckCorrespondence;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FiltersSearchAdapter extends ArrayAdapter implements CatalogSectionView.FilterClearListener, FilterExpandableView.FilterExpandableViewDelegate, StickyListHeadersAdapter {

    private static final String TAG = FiltersAdapter.class.getSimpleName();

    /**
     * Three view types, matching getViewTypeCount; SORT and FILTER also serve as the two header
     * ids.
     */
    private static final int VIEW_TYPE_SORT = 0;
    private static final int VIEW_TYPE_FILTER = 1;
    private static final int VIEW_TYPE_SINGLE_FILTER = 2;

    protected WeakReference<FiltersSearchAdapterDelegate> delegate;

    /**
     * Sort options as given to setSortingTypes; null counts as empty.
     */
    private ArrayList<SearchSortingJM> sortingTypes;
    private ArrayList<FilterSelectorsGroup> filters;
    /**
     * Chosen sort; rows are matched to it by sortType and sortOrder, not by identity.
     */
    private SearchSortingJM currentSortType;

    /**
     * Both lists start empty, so there are no rows until setSortingTypes or setFilters is called.
     */
    public FiltersSearchAdapter(Context context, int textViewResourceId){
        super(context,textViewResourceId);

        sortingTypes = new ArrayList<>();
        filters = new ArrayList<>();
        delegate = new WeakReference<FiltersSearchAdapterDelegate>(null);
    }

    //ArrayAdapter
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 2 sortings and 3 filters make positions 0–1 sorts, and position 4 is filter
        // index 2. A position past the filters, or a group with null selectors, falls back to
        // VIEW_TYPE_FILTER.
        int sortingsSize = sortingTypes == null ? 0 : sortingTypes.size();
        int filtersSize = filters == null ? 0 : filters.size();
        if (position < sortingsSize){
            return VIEW_TYPE_SORT;
        } else {
            int filterPosition = position - sortingsSize;
            if (filterPosition < filtersSize) {
                FilterSelectorsGroup filterSelectorsGroup = filters.get(filterPosition);
                if (filterSelectorsGroup != null
                        && filterSelectorsGroup.filterSelectors != null
                        && filterSelectorsGroup.filterSelectors.size() == 1) {
                    return VIEW_TYPE_SINGLE_FILTER;
                }
            }
            return VIEW_TYPE_FILTER;
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        if (sortingTypes != null){
            count += sortingTypes.size();
        }
        if (filters != null){
            count += filters.size();
        }
        return count;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View resultView = convertView;
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_SORT:

                if(resultView == null){
                    resultView = new ItemInfoView(AppContextHolder.context);
                    ((ItemInfoView) resultView).setMainTextTypeface(FontManager.loadTypeface(FontManager.Font.Light));
                }
                // A null or out-of-range entry leaves the recycled row as it was, with no new text
                // or listener.
                if (sortingTypes != null && position < sortingTypes.size() && sortingTypes.get(position) != null) {
                    final SearchSortingJM drawingSortType = sortingTypes.get(position);

                    ItemInfoView itemInfoView = (ItemInfoView) resultView;
                    itemInfoView.setMainTextTypeface(FontManager.loadTypeface(FontManager.Font.Light));
                    itemInfoView.setMainTextSize(17);
                    itemInfoView.setMainText(drawingSortType.title);
                    itemInfoView.setDrawChevron(false);
                    itemInfoView.setDrawBottomStripe(position != sortingTypes.size() - 1);
                    // The check is drawn only when sortOrder and sortType are non-null on both
                    // sides and equal, so a sort with a null field never shows as chosen.
                    if (drawingSortType.sortOrder != null
                            && drawingSortType.sortType != null
                            && currentSortType != null
                            && currentSortType.sortOrder != null
                            && currentSortType.sortType != null
                            && drawingSortType.sortOrder.equals(currentSortType.sortOrder)
                            && drawingSortType.sortType.equals(currentSortType.sortType)) {
                        itemInfoView.setDrawCheckImage(true);
                    } else {
                        itemInfoView.setDrawCheckImage(false);
                    }
                    itemInfoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The delegate gets the new sort's title before notifyDataSetChanged
                            // moves the check mark.
                            currentSortType = drawingSortType;

                            if (delegate.get() != null){
                                delegate.get().sortingTypeChanged(currentSortType.title);
                            }

                            notifyDataSetChanged();
                        }
                    });
                }
                break;
            case VIEW_TYPE_FILTER:
                // A placeholder is made first so a view is still returned when a list is null.
                // When both lists exist, it is replaced by a fresh FilterExpandableView, so
                // recycled views are not reused.
                if (resultView == null) {
                    resultView = new FilterExpandableView(AppContextHolder.context);
                }
                if (sortingTypes != null && filters != null) {
                    int filtersPosition = position - sortingTypes.size();
                    FilterSelectorsGroup currentFilter = filters.get(filtersPosition);

                    FilterExpandableView filterExpandableView = new FilterExpandableView(AppContextHolder.context);
                    resultView = filterExpandableView;
                    filterExpandableView.setCurrentFilter(currentFilter);
                    filterExpandableView.setDelegate(this);
                }
                break;
            case VIEW_TYPE_SINGLE_FILTER:
                if (resultView == null) {
                    resultView = new FilterSelectorView(AppContextHolder.context);
                }
                if (sortingTypes != null && filters != null) {
                    // Skips the sort block; with 2 sorts, position 2 is filter index 0.
                    int filtersPosition = position - sortingTypes.size();
                    FilterSelectorsGroup currentFilter = filters.get(filtersPosition);

                    final FilterSelectorView filterSelectorView = new FilterSelectorView(AppContextHolder.context);
                    resultView = filterSelectorView;
                    filterSelectorView.setFilterGroup(currentFilter);
                    filterSelectorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Each click flips the check and reports the current selector's id with its
                    // new state. Nothing is sent without a delegate or a current selector.
                    filterSelectorView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            filterSelectorView.setChecked(!filterSelectorView.isChecked());

                            if (delegate.get() != null && filterSelectorView.getCurrentFilterSelector() != null){
                                String id = filterSelectorView.getCurrentFilterSelector().id;
                                boolean isEnabled = filterSelectorView.isChecked();
                                if (delegate.get() != null) {
                                    delegate.get().filterStateChanged(id, isEnabled);
                                }
                            }
                        }
                    });
                }
                break;
        }
        return resultView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        CatalogSectionView itemView = (CatalogSectionView) convertView;
        if (itemView == null) {
            itemView = new CatalogSectionView(AppContextHolder.context);
        }

        // Every non-sort row, single or multi selector, gets the filters header with a visible
        // clear button wired to this adapter.
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_SORT:
                itemView.setText("Сортировка");

                itemView.configureClearButton(View.GONE, null);
                break;

            default:
                itemView.setText("Фильтры");
                itemView.configureClearButton(View.VISIBLE, this);
                break;
        }

        return itemView;
    }

    @Override
    public void clearFiltersPressed() {

        // Clears the checks here first, then tells the delegate through filtersReset rather than
        // filterStateChanged.
        resetFilters();

        if (delegate.get() != null){
            delegate.get().filtersReset();
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Two header ids, one for all sort rows and one for all filter rows; a null sort list puts
        // every row under filters.
        if (sortingTypes != null && position < sortingTypes.size()) {
            return VIEW_TYPE_SORT;
        } else {
            return VIEW_TYPE_FILTER;
        }
    }


    //Delegate callback
    @Override
    public void filterStateChanged(String filterId, boolean checked) {

        // Forwards check changes from FilterExpandableView rows unchanged to this adapter's
        // delegate.
        if (delegate.get() != null){
            delegate.get().filterStateChanged(filterId, checked);
        }
    }

    @Override
    public void rangeStateChanged(String filterId){
        // do nothing
    }

    //external methods
    public void setDelegate(FiltersSearchAdapterDelegate Delegate){
        delegate = new WeakReference<FiltersSearchAdapterDelegate>(Delegate);
    }

    public void setSortingTypes(ArrayList<SearchSortingJM> sortingTypes) {
        // Stores the list as given and takes its first entry as current only when no sort is
        // chosen yet. A later list keeps the earlier choice even if that sort is no longer in it.
        this.sortingTypes = sortingTypes;
        if (currentSortType == null && sortingTypes != null && !sortingTypes.isEmpty() && sortingTypes.get(0) != null) {
            currentSortType = sortingTypes.get(0);
        }
        notifyDataSetChanged();
    }

    public SearchSortingJM getCurrentSortType() {
        return currentSortType;
    }

    public void setFilters(ArrayList<FiltersSearchGroup> filtersRaw) {

        // Builds one group per raw entry, in order. An old group with an equal title passes on
        // isOpened and, for each selector matched by title, isChecked. Old groups are scanned
        // without a break, so with repeated titles the last match wins.
        ArrayList<FilterSelectorsGroup> newFilters = new ArrayList<>();

        for (int i=0; i<filtersRaw.size(); i++) {
            FilterSelectorsGroup currentFilter = new FilterSelectorsGroup(filtersRaw.get(i));
            if (filters != null && !filters.isEmpty()) {
                for (FilterSelectorsGroup filter : filters) {
                    // only the old group of the same title hands on its state
                    if (filter.title == null || !filter.title.equals(currentFilter.title)) continue;
                    currentFilter.isOpened = filter.isOpened;

                    ArrayList<SelectorCheckCorrespondence> newSelectors = currentFilter.filterSelectors;
                    ArrayList<SelectorCheckCorrespondence> oldSelectors = filter.filterSelectors;

                    if (newSelectors != null && oldSelectors != null && !newSelectors.isEmpty() && !oldSelectors.isEmpty()) {
                        for (SelectorCheckCorrespondence newSelector : newSelectors) {
                            for (SelectorCheckCorrespondence oldSelector : oldSelectors) {
                                if (newSelector.title.equals(oldSelector.title)) {
                                    newSelector.isChecked = oldSelector.isChecked;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            newFilters.add(currentFilter);
        }

        filters = newFilters;

        notifyDataSetChanged();
    }

    /**
     * Unchecks every group and selector but leaves isOpened as it is, unlike
     * FiltersAdapter.clearFilters; notifyDataSetChanged runs even with no filters.
     */
    public void resetFilters() {

        if (filters != null && !filters.isEmpty()) {
            for (FilterSelectorsGroup currentFilter : filters) {
                currentFilter.isChecked = false;

                if (currentFilter.filterSelectors != null && !currentFilter.filterSelectors.isEmpty()){
                    for (SelectorCheckCorrespondence currentSelector : currentFilter.filterSelectors) {
                        currentSelector.isChecked = false;
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Implemented by the list's owner; sortingTypeChanged receives the chosen sort's title, and
     * filtersReset follows the clear button.
     */
    public interface FiltersSearchAdapterDelegate {

        void sortingTypeChanged(String sortingType);
        void filterStateChanged(String filterId, boolean checked);
        void filtersReset();
    }
}
