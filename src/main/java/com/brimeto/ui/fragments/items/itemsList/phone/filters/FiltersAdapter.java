/*
 * Backs a sticky-header list of sort options, facets and filter groups for the item catalogue.
 * Rows share one flat index space: sort types first, then facets, then filters, and every
 * position-based method subtracts the earlier blocks' sizes to reach its list. setFilters turns
 * raw FilterGroup data into FilterSelectorsGroup state and keeps earlier choices. The row views
 * write user choices into that shared state, and getCurrentFilters and getCurrentFacets read it
 * back. Changes are passed on through the weakly held FiltersAdapterDelegate.
 */
package com.brimeto.ui.fragments.items.itemsList.phone.filters;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.filter.FilterSelector;
import com.brimeto.core.data.support.ItemCardList;
import com.brimeto.ui.customViews.CatalogSectionView;
import com.brimeto.ui.customViews.ItemInfoView;
import com.brimeto.ui.fragments.items.itemsList.FilterSelectorsGroup;
import com.brimeto.ui.fragments.items.itemsList.SelectorCheckCorrespondence;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings("ALL")
public class FiltersAdapter extends ArrayAdapter implements CatalogSectionView.FilterClearListener, FilterExpandableView.FilterExpandableViewDelegate, StickyListHeadersAdapter {

    private static final String TAG = FiltersAdapter.class.getSimpleName();

    /**
     * View type ids. getViewTypeCount must stay at six so each id lies in the 0..count-1 range
     * that ListView requires. getHeaderId reuses SORT, FACET and FILTER as header ids.
     */
    private static final int VIEW_TYPE_SORT = 0;
    private static final int VIEW_TYPE_FACET = 1;
    private static final int VIEW_TYPE_FILTER = 2;
    private static final int VIEW_TYPE_SINGLE_FILTER = 3;
    private static final int VIEW_TYPE_RANGE = 4;
    private static final int VIEW_TYPE_BOOL = 5;

    /**
     * Held weakly so the adapter does not keep its delegate alive, and each callback checks get()
     * for null before calling it. It starts as a reference to null so get() works before
     * setDelegate is called.
     */
    protected WeakReference<FiltersAdapterDelegate> delegate;

    private ArrayList<FilterSelectorsGroup> filters;
    private ArrayList<FilterSelectorsGroup> facets;
    /**
     * Sort drawn with a check mark; each sort row is compared with it by equals.
     */
    private ItemCardList.SortType currentSortType;
    private ArrayList<ItemCardList.SortType> sortTypes;

    /**
     * Offers only the recommendation sort; setOtherSorts can add the two price sorts later.
     */
    public FiltersAdapter(Context context){
        super(context,0);

        filters = new ArrayList<>();
        facets = new ArrayList<>();
        sortTypes = new ArrayList<>();
        currentSortType = ItemCardList.SortType.Recomendation;
        delegate = new WeakReference<FiltersAdapterDelegate>(null);

        sortTypes.add(ItemCardList.SortType.Recomendation);
    }

    /**
     * With allSorts false the sort list stays empty, so the list opens with facets and has no sort
     * header.
     */
    public FiltersAdapter(Context context, boolean allSorts) {
        super(context, 0);

        filters = new ArrayList<>();
        facets = new ArrayList<>();
        sortTypes = new ArrayList<>();
        currentSortType = ItemCardList.SortType.Recomendation;
        delegate = new WeakReference<FiltersAdapterDelegate>(null);

        if (allSorts) {
            sortTypes.add(ItemCardList.SortType.Recomendation);
            sortTypes.add(ItemCardList.SortType.ExpensiveFirst);
            sortTypes.add(ItemCardList.SortType.CheapFirst);
        }
    }

    //ArrayAdapter
    @Override
    public int getViewTypeCount(){
        return 6;
    }

    @Override
    public int getItemViewType(int position){
        // Example: with 3 sorts and 2 facets, positions 0–2 are sorts, 3–4 are facets, and
        // position 5 maps to filters index 0. Unlike getCount, the lists are not null-checked
        // here.
        if (position < sortTypes.size()){
            return VIEW_TYPE_SORT;
        } else if (position < sortTypes.size() + facets.size()){
            return VIEW_TYPE_FACET;
        } else {
            // Order matters. A group with a positive rangeMax is drawn as a range even if it is
            // BOOL or has a single selector, and a BOOL group wins over the single-selector check.
            if (filters.get(position - sortTypes.size() - facets.size()).rangeMax > 0) {
                return VIEW_TYPE_RANGE;
            } else if (filters.get(position-sortTypes.size()-facets.size()).type == FilterGroup.Type.BOOL) {
                return VIEW_TYPE_BOOL;
            } else if (filters.get(position-sortTypes.size()-facets.size()).filterSelectors.size() == 1) {
                return VIEW_TYPE_SINGLE_FILTER;
            } else {
                return VIEW_TYPE_FILTER;
            }
        }
    }

    @Override
    public int getCount() {
        // Each list is skipped when null, so a null list counts as empty.
        int count = 0;
        if (sortTypes != null){
            count += sortTypes.size();
        }
        if (filters != null){
            count += filters.size();
        }
        if (facets != null){
            count += facets.size();
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View resultView = convertView;
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_SORT:

                // Sort rows reuse the recycled view. ListView only hands back a convertView of the
                // same view type, so the cast to ItemInfoView holds.
                if(resultView == null){
                    resultView = new ItemInfoView(AppContextHolder.context);
                }

                final ItemCardList.SortType drawingSortType = sortTypes.get(position);

                ItemInfoView itemInfoView = (ItemInfoView) resultView;
                itemInfoView.setMainTextTypeface(FontManager.loadTypeface(FontManager.Font.Light));
                itemInfoView.setMainTextSize(17);
                itemInfoView.setMainText(drawingSortType.toString());
                itemInfoView.setDrawChevron(false);
                itemInfoView.setDrawCheckImage(drawingSortType.equals(currentSortType));
                // The stripe goes under every sort row but the last; with 3 sorts, rows 0 and 1
                // get it.
                itemInfoView.setDrawBottomStripe(position != sortTypes.size() - 1);
                itemInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener captures this row's sort type. notifyDataSetChanged moves
                        // the check mark, then the delegate gets the sort's toString.
                        currentSortType = drawingSortType;
                        notifyDataSetChanged();

                        if (delegate.get() != null){
                            delegate.get().sortingTypeChanged(drawingSortType.toString());
                        }
                    }
                });
                break;

            case VIEW_TYPE_FILTER:
            case VIEW_TYPE_BOOL:
            case VIEW_TYPE_RANGE:

                // Filter, bool and range rows all use FilterExpandableView, which is given the
                // group. A new view is built on every call, so convertView is not reused for these
                // types.
                int filtersPosition = position - sortTypes.size() - facets.size();
                FilterSelectorsGroup currentFilter = filters.get(filtersPosition);

                FilterExpandableView filterExpandableView = new FilterExpandableView(AppContextHolder.context);
                resultView = filterExpandableView;
                filterExpandableView.setCurrentFilter(currentFilter);
                filterExpandableView.setDelegate(this);

                break;

            case VIEW_TYPE_SINGLE_FILTER:

                int singlePosition = position - sortTypes.size() - facets.size();
                FilterSelectorsGroup singleFilter = filters.get(singlePosition);

                // Single-selector groups get a FilterSelectorView built afresh on each call.
                final FilterSelectorView filterSelectorView = new FilterSelectorView(AppContextHolder.context);
                resultView = filterSelectorView;
                filterSelectorView.setFilterGroup(singleFilter);
                filterSelectorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                filterSelectorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The check is flipped before the report, so the delegate receives the new
                        // state. Nothing is sent without a delegate or a current selector.
                        filterSelectorView.setChecked(!filterSelectorView.isChecked());

                        if (delegate.get() != null && filterSelectorView.getCurrentFilterSelector() != null){
                            String id = filterSelectorView.getCurrentFilterSelector().id;
                            boolean isEnabled = filterSelectorView.isChecked();
                            delegate.get().filterStateChanged(id, isEnabled);
                        }
                    }
                });

                break;

            case VIEW_TYPE_FACET:

                if (resultView == null) {
                    resultView = new FilterExpandableView(AppContextHolder.context);
                }

                // Only the sort block lies before the facets, so only sortTypes.size() is
                // subtracted; with 1 sort, position 1 is facets index 0.
                int facetPosition = position - sortTypes.size();
                FilterSelectorsGroup currentFacet = facets.get(facetPosition);

                FilterExpandableView filterExpandableViewFacet = (FilterExpandableView) resultView;
                filterExpandableViewFacet.setCurrentFilter(currentFacet);
                filterExpandableViewFacet.setDelegate(this);
                break;
        }
        return resultView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        CatalogSectionView itemView = (CatalogSectionView) convertView;
        if (itemView == null) itemView = new CatalogSectionView(AppContextHolder.context);

        // Header text follows the row's view type, and rows with the same getHeaderId share one
        // header. Every filter subtype falls into default and gets a visible clear button wired to
        // this adapter.
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_SORT:
                itemView.setText("Сортировка");

                itemView.configureClearButton(View.GONE, null);
                break;

            default:
                if (getItemViewType(position) ==  VIEW_TYPE_FACET) {
                    itemView.setText("Популярное");
                    itemView.configureClearButton(View.GONE, null);
                } else {
                    itemView.setText("Фильтры");
                    itemView.configureClearButton(View.VISIBLE, this);
                }
                break;
        }

        return itemView;
    }

    @Override
    public void clearFiltersPressed() {

        // Passing false keeps the chosen sort and resets only filters and facets. The delegate
        // then gets filterStateChanged with a null id and false.
        clearFilters(false);

        if (delegate.get() != null){
            delegate.get().filterStateChanged(null, false);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Three header ids, so sort rows, facet rows and filter rows each sit under one header;
        // every filter subtype shares VIEW_TYPE_FILTER.
        if (position < sortTypes.size()) {
            return VIEW_TYPE_SORT;
        } else if (position < sortTypes.size() + facets.size()) {
            return VIEW_TYPE_FACET;
        } else {
            return VIEW_TYPE_FILTER;
        }
    }


    //Delegate callback
    @Override
    public void filterStateChanged(String filterId, boolean checked) {

        // Forwards changes from FilterExpandableView rows to this adapter's delegate unchanged;
        // nothing happens without a delegate.
        if (delegate.get() != null){
            delegate.get().filterStateChanged(filterId, checked);
        }
    }

    @Override
    public void rangeStateChanged(String filterId){
        if (delegate.get() != null){
            delegate.get().rangeStateChanged(filterId);
        }
    }

    //external methods
    public void setDelegate(FiltersAdapterDelegate Delegate){
        delegate = new WeakReference<FiltersAdapterDelegate>(Delegate);
    }

    /**
     * Adds each price sort at most once, so repeated calls do not duplicate rows; recreates the
     * list if it is null.
     */
    public void setOtherSorts(){

        if (sortTypes == null) {

            sortTypes = new ArrayList<>();
        }

        if (!sortTypes.contains(ItemCardList.SortType.ExpensiveFirst)){
            sortTypes.add(ItemCardList.SortType.ExpensiveFirst);
        }

        if (!sortTypes.contains(ItemCardList.SortType.CheapFirst)){
            sortTypes.add(ItemCardList.SortType.CheapFirst);
        }

        notifyDataSetChanged();
    }

    public void setCurrentSortType(ItemCardList.SortType sortType){
        // The type need not be one of the listed sorts; if it is not, no row shows a check mark.
        currentSortType = sortType;
        notifyDataSetChanged();
    }

    public ItemCardList.SortType getCurrentSortType() {
        return currentSortType;
    }

    public void setFilterSelectors(ArrayList<FilterSelectorsGroup> selectors){

        // Replaces the filter list as given without notifyDataSetChanged, so the rows are redrawn
        // only at the next notify; facets are untouched.
        filters = selectors;
    }

    public ArrayList<FilterSelectorsGroup> getFilters(){
        return filters;
    }

    public void setFilters(ArrayList<FilterGroup> filtersRaw) {

        // Splits raw groups by type: FACET groups become facets and every other type becomes a
        // filter. Before the new lists replace the old ones, a facet keeps isChecked from the old
        // facet with the same id. A filter keeps isOpened and, for each selector matched by title,
        // isChecked.
        ArrayList<FilterSelectorsGroup> newFacets = new ArrayList<>();
        ArrayList<FilterSelectorsGroup> newFilters = new ArrayList<>();

        for (int i=0; i<filtersRaw.size(); i++) {
            FilterGroup rawFilter = filtersRaw.get(i);

            if (rawFilter.type == FilterGroup.Type.FACET) {
                newFacets.add(new FilterSelectorsGroup(rawFilter));
            } else {
                newFilters.add(new FilterSelectorsGroup(rawFilter));
            }
        }

        for (FilterSelectorsGroup newFacet : newFacets) {
            for (FilterSelectorsGroup facet : facets) {
                if (newFacet.id.equals(facet.id)) {
                    newFacet.isChecked = facet.isChecked;
                    // Stops at the first old facet with the same id.
                    break;
                }
            }
        }

        for (FilterSelectorsGroup newFilter : newFilters) {
            // No break here, so if several old filters share an id, the last one's state is kept.
            for (FilterSelectorsGroup filter : filters) {
                if (newFilter.id.equals(filter.id)) {
                    newFilter.isOpened = filter.isOpened;

                    ArrayList<SelectorCheckCorrespondence> newSelectors = newFilter.filterSelectors;
                    ArrayList<SelectorCheckCorrespondence> oldSelectors = filter.filterSelectors;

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

        facets = newFacets;
        filters = newFilters;

        notifyDataSetChanged();
    }

    /**
     * Maps each filter group id to its checked selectors; a group with three selectors, two of
     * them checked, gives one entry with two items. Groups with nothing checked are left out and
     * facets are not included. The result is null only when filters is null.
     */
    public ArrayMap<String, ArrayList<FilterSelector>> getCurrentFilters(){

        ArrayMap<String, ArrayList<FilterSelector>> result = null;

        if (filters != null){
            result = new ArrayMap<>();

            for (int i=0; i<filters.size(); i++){
                FilterSelectorsGroup current = filters.get(i);

                ArrayList<FilterSelector> currentFilters = null;
                ArrayList<SelectorCheckCorrespondence> currentSelectors = current.filterSelectors;

                for (int j=0; j<currentSelectors.size(); j++) {
                    SelectorCheckCorrespondence currentSelector = currentSelectors.get(j);
                    if (currentSelector.isChecked){
                        // Created only on the first checked selector, so unchecked groups produce
                        // no entry.
                        if (currentFilters == null){
                            currentFilters = new ArrayList<>();
                        }

                        currentFilters.add(currentSelector.filterSelector);
                    }
                }

                if (currentFilters != null){
                    result.put(current.id, currentFilters);
                }
            }
        }

        return result;
    }

    /**
     * Ids of checked facets in list order; empty when none is checked, null when facets is null.
     */
    public ArrayList<String> getCurrentFacets() {

        if (facets == null) {
            return null;
        }

        ArrayList<String> result = new ArrayList<>();

        for (int i=0; i < facets.size(); i++) {

            FilterSelectorsGroup current = facets.get(i);

            if (current.isChecked){
                result.add(current.id);
            }
        }

        return result;
    }

    /**
     * Resets every filter to unchecked, closed and its full rangeMin..rangeMax span, and unchecks
     * every facet. The sort returns to recommendation only when clearSort is true.
     */
    public void clearFilters(boolean clearSort) {

        if (clearSort){
            currentSortType = ItemCardList.SortType.Recomendation;
        }

        if (filters != null) {
            for (FilterSelectorsGroup currentFilter : filters) {
                currentFilter.isChecked = false;
                currentFilter.isOpened = false;
                currentFilter.chosenMax = currentFilter.rangeMax;
                currentFilter.chosenMin = currentFilter.rangeMin;

                for (SelectorCheckCorrespondence currentSelector : currentFilter.filterSelectors) {
                    currentSelector.isChecked = false;

                    // Range groups also keep chosen bounds on each selector's FilterSelector, and
                    // these are reset to the group's range; a selector without one is skipped.
                    if (FilterGroup.Type.RANGE.equals(currentFilter.type) && currentSelector.filterSelector != null) {
                        currentSelector.filterSelector.chosenMax = currentFilter.rangeMax;
                        currentSelector.filterSelector.chosenMin = currentFilter.rangeMin;
                    }
                }
            }
        }

        if (facets != null) {
            for (FilterSelectorsGroup currentFacet : facets) {
                currentFacet.isChecked = false;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Implemented by the list's owner. sortingTypeChanged gets the sort's toString, and
     * filterStateChanged gets a null id after the clear button.
     */
    public interface FiltersAdapterDelegate{

        void sortingTypeChanged(String sortingType);
        void filterStateChanged(String filterId, boolean checked);
        void rangeStateChanged(String filterId);
    }
}
