/*
 * Tablet search results screen that runs either a text search, with sorting and checkbox filters,
 * or a fixed parameter search. It shows paged results, a filter/sort overlay and a found count in
 * the top panel. Requests go through SearchFragmentModel on an IO thread, and results reach
 * searchResultsObserver on the main thread, which passes them to showSearchResults. setQuery and
 * setFilterSearch are read in onViewCreated, so they take effect on the first load only when
 * called before it. Delegates are attached in onResume and cleared in onDestroyView, which also
 * disposes the basket id subscription.
 */
package com.brimeto.ui.fragments.search;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.SearchHistory;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataTransferObjects.SearchDTO;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.newCore.jsonMirrors.search.SearchSortingJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CarouselPager;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.items.itemsList.TopPanelView;
import com.brimeto.ui.fragments.items.itemsList.UpdatedItemsListAdapter;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FiltersSearchAdapter;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FiltersSearchGroup;
import com.brimeto.ui.fragments.items.itemsList.tablet.BaseItemsListFragmentTablet;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SearchFragmentTablet extends BaseItemsListFragmentTablet implements CarouselPager.CarouselPagerListener, TopPanelView.TopPanelViewDelegate, UpdatedItemsListAdapter.UpdatedItemsListAdapterDelegate, FiltersSearchAdapter.FiltersSearchAdapterDelegate {

    private static final String TAG = SearchFragmentTablet.class.getSimpleName();
    private SearchFragmentModel model = new SearchFragmentModel();

    private TopPanelView topPanel;
    private TextView emptyText;
    private TextView carouselTitle;
    private CarouselPager carousel;
    private FrameLayout filtersContainer;
    private StickyListHeadersListView filtersList;
    private FiltersSearchAdapter filtersAdapter;
    private FiltersSearchAdapter sortingAdapter;
    private MaterialStandardButton applyFiltersButton;

    /**
     * Page number of the last shown result, as reported by the DTO; scrolling to the bottom
     * requests currentPage + 1.
     */
    private int currentPage;
    private int foundCount;
    private String searchQuery = "";
    /**
     * Query text of the last shown result. New results and new searches are compared with it to
     * decide whether filter groups are rebuilt and filter selections reset.
     */
    private String lastQuery = "";
    /**
     * Filter values ticked by the user and sent with every text search; filterStateChanged keeps
     * it free of duplicates.
     */
    private ArrayList<String> selectedFilters = new ArrayList<>();
    /**
     * Filled asynchronously by sortingObserver: null until it emits, an empty list after an error.
     */
    private ArrayList<SearchSortingJM> sortingTypes;
    /**
     * Set by the apply button so the next result logs one filter analytics event;
     * trackFiltersApplied clears it.
     */
    boolean filtersChanged;
    private boolean useFilterSearch;
    private Map<String, Object> filterParams;
    private String titleText;
    private DisposableObserver<ArrayList<Integer>> searchIdsSubscription;

    /**
     * Shared by every search request. A DTO with its error set is routed to onError, so a provider
     * failure and a missing sale location both end in a snackbar.
     */
    private Observer<SearchDTO> searchResultsObserver = new Observer<SearchDTO>() {
        @Override
        public void onSubscribe(@NonNull Disposable d) {
        }

        @Override
        public void onNext(@NonNull SearchDTO searchDTO) {
            if (searchDTO != null && searchDTO.error == null) {
                showSearchResults(searchDTO.searchResults, searchDTO.searchText, searchDTO.filterGroups, searchDTO.pageNumber, searchDTO.totalCount);
            } else {
                onError(searchDTO.error);
            }
        }

        @Override
        public void onError(@NonNull Throwable e) {
            showError(e);
        }

        @Override
        public void onComplete() {

        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState, null);
        bindViews(view);
        setupTopPanel();
        updateTitle();
        setupFilters();
        subscribeSearchIds();

        //search
        if (useFilterSearch) {
            model.searchByFilters(filterParams, 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(searchResultsObserver);

        } else if (!restoredFromBackStack || itemsListAdapter.getItemCount() == 0) {
            search(searchQuery, 1);
        }
    }

    private void bindViews(View view) {
        emptyText = view.findViewById(R.id.empty_text);
        emptyText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        carouselTitle = getSelfLayout().findViewById(R.id. recommended_items_carousel_title);
        carouselTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        carousel = getSelfLayout().findViewById(R.id.recommended_items_carousel);
    }

    private void setupTopPanel() {
        topPanel = getSelfLayout().findViewById(R.id.top_panel);
        // In filter mode the panel only shows a title, so the sort, filter and list-mode buttons
        // are disabled.
        topPanel.setUpdateButtonVisibility(View.GONE);
        if (useFilterSearch) {
            topPanel.setFilterButtonsEnabled(false);
            topPanel.setSortButtonsEnabled(false);
            topPanel.setListModeButtonEnabled(false);
        } else {
            topPanel.setSortButtonsEnabled(true);
            topPanel.setFilterButtonsEnabled(true);
            topPanel.setListModeButtonEnabled(true);
        }
    }

    /**
     * In text mode the panel stays hidden unless the adapter already holds items, as after a
     * restore, and then shows the stored count. In filter mode a "title" key in filterParams wins
     * over titleText; with neither, the panel is hidden. filterParams must be non-null in filter
     * mode.
     */
    private void updateTitle() {
        if (!useFilterSearch) {
            topPanel.setVisibility(View.GONE);
            if (itemsListAdapter.getItemCount() != 0) {
                topPanel.setVisibility(View.VISIBLE);
                topPanel.setText("НАЙДЕНО: " + foundCount);
            }
        } else {
            if (filterParams.containsKey("title")) {
                topPanel.setText(filterParams.get("title").toString());
            } else if (titleText != null && !titleText.isEmpty()){
                topPanel.setText(titleText);
            } else {
                topPanel.setVisibility(View.GONE);
            }
        }
    }

    private void setupFilters() {
        filtersContainer = (FrameLayout) ((ViewStub) getSelfLayout().findViewById(R.id.filters_stub)).inflate();
        filtersContainer.setVisibility(View.GONE);
        // Both adapters feed the same filtersList: one holds filter groups, the other sort
        // options, and the top panel buttons swap which one is attached.
        filtersAdapter = new FiltersSearchAdapter(AppContextHolder.context, 0);
        sortingAdapter = new FiltersSearchAdapter(AppContextHolder.context, 0);
        filtersList = filtersContainer.findViewById(R.id.filters_list);
        CoreUtils.disableOverScroll(filtersList);
        // Tapping the background closes the overlay without searching, so ticked filters wait
        // until the next search.
        filtersContainer.findViewById(R.id.filters_view_background)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        filtersContainer.setVisibility(View.GONE);
                    }
                });
        applyFiltersButton = filtersContainer.findViewById(R.id.apply_filters_button);
        applyFiltersButton.setText("Показать результат");
        applyFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filtersContainer.setVisibility(View.GONE);
                // Flag the change for analytics, then rerun page 1 of the current query so the
                // selected filters are sent.
                filtersChanged = true;
                search(searchQuery, 1);
            }
        });
    }

    private void subscribeSearchIds() {

        // Each emitted id list is passed to both the items adapter and the carousel; errors and
        // completion are ignored.
        searchIdsSubscription = model.observeSearchIds()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new DisposableObserver<ArrayList<Integer>>() {
                @Override
                public void onNext(@NonNull ArrayList<Integer> integers) {
                    itemsListAdapter.checkItems(integers);
                    carousel.setInProgressArticles(integers);
                }

                @Override
                public void onError(@NonNull Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();
        carousel.setDelegate(this);
        topPanel.setDelegate(this);
        filtersAdapter.setDelegate(this);
        sortingAdapter.setDelegate(this);

        // Sort options are fetched on every resume, and screen tracking is sent, only in text
        // mode.
        if (!useFilterSearch) {
            model.getSortingTypes()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(sortingObserver);
            trackScreen("Поиск");
            trackScreenView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        carousel.setDelegate(null);
        topPanel.setDelegate(null);
        filtersAdapter.setDelegate(null);
        sortingAdapter.setDelegate(null);
        // Disposing here stops updates from reaching the adapter and carousel after the view is
        // destroyed.
        if (searchIdsSubscription != null && !searchIdsSubscription.isDisposed()) {
            searchIdsSubscription.dispose();
        }
    }

    public void showSearchResults(ArrayList<ItemCard> cards, String searchText, ArrayList<FiltersSearchGroup> filters, int pageNumber, int totalCount) {
        if (filtersChanged) {
            trackFiltersApplied(filters);
        }

        foundCount = totalCount;
        this.currentPage = pageNumber;

        // Filter groups are rebuilt only when the result's query differs from the last one or the
        // filter adapter is empty; e.g. page 2 of the same query keeps the user's filter state.
        // Only in that case is the query added to search history.
        if (!searchText.equals(lastQuery) || filtersAdapter.getCount() == 0) {
            if (filters != null) {
                if (isShrinkFromList()) {
                    expandItemsList();
                }
                //Скрываем фильтры Акции
                for (Iterator<FiltersSearchGroup> iterator = filters.iterator(); iterator.hasNext();){
                    FiltersSearchGroup f = iterator.next();
                    if (f.name != null && f.name.equalsIgnoreCase("Акции")) {
                        iterator.remove();
                    }
                }

                sortingAdapter.setSortingTypes(sortingTypes);
                filtersAdapter.setFilters(filters);
                if (filtersList != null) {
                    filtersList.setAdapter(filtersAdapter);
                }
                SearchHistory.getInstance().addSearchRequest(searchText);
            }
        }
        lastQuery = searchText;

        // Page 0 replaces the list and scrolls to the top; any other page number appends cards.
        if (pageNumber == 0) {
            itemsListAdapter.setItems(cards, totalCount);
            itemsListView.scrollToPosition(0);
        } else {
            itemsListAdapter.addItems(cards, totalCount);
        }

        if (!useFilterSearch) {
            topPanel.setVisibility(View.VISIBLE);

            // The filter button is enabled only when at least one filter group is loaded.
            if (filtersAdapter != null && filtersAdapter.getCount() != 0) {
                topPanel.setFilterButtonsEnabled(true);
            } else {
                topPanel.setFilterButtonsEnabled(false);
            }

            if (cards.isEmpty()) {
                topPanel.setText("НАЙДЕНО: " + 0);
                topPanel.setListModeButtonEnabled(false);
                topPanel.setSortButtonsEnabled(false);
                emptyText.setText("Извините, по Вашему запросу" + (!useFilterSearch ? " \"" + searchText + "\"" : "") + " ничего не найдено");
                emptyText.setVisibility(View.VISIBLE);
            } else {
                topPanel.setListModeButtonEnabled(true);
                topPanel.setSortButtonsEnabled(true);
                topPanel.setText("НАЙДЕНО: " + totalCount);

                emptyText.setVisibility(View.GONE);
                carouselTitle.setVisibility(View.GONE);
                carousel.setVisibility(View.GONE);

                // A single match in total opens that item directly in the pager, after adding it
                // to the sending buffer, instead of refreshing the list.
                if (totalCount == 1) {
                    ItemCard card = cards.get(0);
                    addItemToSendingBuffer(card);

                    ArrayList<ItemCard> singleItem = new ArrayList<>(1);
                    singleItem.add(card);
                    NavigationActivity.getInstance().showItemsPager(singleItem, 0, getOpeningContext(), "SearchResults");
                } else {
                    // If the adapter is already attached, a notify is enough; otherwise it is
                    // attached here.
                    if (itemsListView.getAdapter() != null && itemsListView.getAdapter().equals(itemsListAdapter)) {
                        itemsListAdapter.notifyDataSetChanged();
                    } else {
                        itemsListView.setAdapter(itemsListAdapter);
                    }
                }
            }
        }
    }

    public void showError(Throwable error) {
        CoreUtils.showSnackbar(error.getMessage());
    }

    @Override
    public void listTypeButtonClicked() {
        if (!isShrinkFromList()) {
            shrinkItemsList();
        } else {
            expandItemsList();
        }
    }

    @Override
    public void filterButtonClicked() {
        // The overlay's mode is read from the apply button: visible means filters are showing.
        // Pressing filter while the overlay is hidden or showing sort options opens the filter
        // list with the apply button; pressing it while filters are showing closes the overlay.
        if (filtersContainer.getVisibility() == View.GONE ||
                applyFiltersButton.getVisibility() == View.GONE) {
            filtersList.setAdapter(filtersAdapter);
            filtersContainer.setVisibility(View.VISIBLE);
            applyFiltersButton.setVisibility(View.VISIBLE);
        } else {
            filtersContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void sortButtonClicked() {
        // Sort options are shown without the apply button, because picking one starts the search
        // itself through sortingTypeChanged.
        if (filtersContainer.getVisibility() == View.GONE ||
                applyFiltersButton.getVisibility() == View.VISIBLE) {
            filtersList.setAdapter(sortingAdapter);
            filtersContainer.setVisibility(View.VISIBLE);
            applyFiltersButton.setVisibility(View.GONE);
        } else {
            filtersContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void backButtonClicked() {}

    @Override
    public void updateListClicked(TopPanelView sender) {}

    @Override
    public void openItemsFromCarouselClicked(ArrayList<ItemCard> items, int pos, String listName) {
        AnalyticsHelper.trackClick(items.get(pos), "Поиск");
        NavigationActivity.getInstance().showItemsPager(items, pos, getOpeningContext(), "SearchResults");
    }

    @Override
    public void userScrolledViewedItemsListToLimit(int offset) {}

    @Override
    public void userScrolledToBottom() {
        // E.g. after page 2 is shown this requests page 3. Filter mode calls the model directly,
        // so none of search()'s page-1 resets apply.
        if (useFilterSearch) {
            model.searchByFilters(filterParams, currentPage + 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(searchResultsObserver);


        } else
        search(searchQuery, currentPage + 1);
    }

    @Override
    public void sortingTypeChanged(String style) {
        filtersContainer.setVisibility(View.GONE);
        // Restarts at page 1 with the last shown query; search reads the new sort type from
        // sortingAdapter.
        search(lastQuery, 1);
        trackSortingChanged(style);
    }

    @Override
    public void filterStateChanged(String value, boolean state) {
        // Keeps selectedFilters as a set. A checked value is added if absent and an unchecked one
        // removed if present; e.g. [a, b] with (b, false) gives [a], and (a, true) leaves it
        // unchanged. Null values are ignored.
        if (value != null) {
            if (selectedFilters.isEmpty() && state) {
                selectedFilters.add(value);
            } else {
                int i = -1;
                for (int j = 0; j < selectedFilters.size(); j++) {
                    if (selectedFilters.get(j).equals(value)) {
                        i = j;
                        break;
                    }
                }
                if (state && i == -1) {
                    selectedFilters.add(value);
                } else if (!state && i != -1) {
                    selectedFilters.remove(i);
                }
            }
        }
    }

    @Override
    public void filtersReset() {
        // Only this list is cleared; the adapter's own check state is not touched here.
        if (selectedFilters == null)
            selectedFilters = new ArrayList<>();
        selectedFilters.clear();
    }


    public void setQuery(String query) {
        // Null becomes an empty string, which search() treats as no query.
        searchQuery = (query == null) ? "" : query;
    }

    /**
     * The map is stored by reference and read again on every page request.
     */
    public void setFilterSearch(boolean enabled, Map<String, Object> filterParams) {
        useFilterSearch = enabled;
        this.filterParams = filterParams;
    }

    public void search(final String query, final int page) {

        // A null or empty query does nothing, so no request is made and no observer callback runs.
        if (query != null && !query.equals("")) {
            filtersContainer.setVisibility(View.GONE);

            // Page 1 starts a new search: track the screen, hide the empty message and carousel,
            // and clear the list. Filters are reset only when the query differs from the last
            // shown one, so rerunning the same query with a new sort or filter keeps the
            // selections.
            if (page == 1) {
                trackScreen("Результаты поиска | " + query);
                emptyText.setVisibility(View.GONE);
                carouselTitle.setVisibility(View.GONE);
                carousel.setVisibility(View.GONE);

                searchQuery = query;
                itemsListAdapter.clear();

                if (!searchQuery.equals(lastQuery) && filtersAdapter != null) {
                    filtersAdapter.resetFilters();
                    if (selectedFilters != null) {
                        selectedFilters.clear();
                    }
                }
            }

            // Text searches always use Strict matching; the sort type comes from sortingAdapter
            // and selectedFilters is passed as is.
            model.searchItems(searchQuery, SearchFragmentModel.SearchType.Strict, sortingAdapter.getCurrentSortType(), selectedFilters, page)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(searchResultsObserver);
        }
    }

    @Override
    protected String getOpeningContext() {
        return "Поиск";
    }

    @Override
    protected String getScreenName() {
        return "SearchResults";
    }

    @Override
    protected void addItemToBasket(ItemCard card) {
        model.addItemToBasket(card)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull Integer integer) {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Unauthorized and incompatible-basket errors get dedicated dialogs hosted
                        // by this fragment; any other error shows its message in a snackbar.
                        if (e instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), SearchFragmentTablet.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), SearchFragmentTablet.this);
                        } else {
                            CoreUtils.showSnackbar(e.getMessage());
                        }

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void addItemToNewBasket(ItemCard card) {
        model.addItemToNewBasket(card)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull Integer integer) {
                        // A successful add opens the basket screen; any error shows only a
                        // snackbar.
                        NavigationActivity.getInstance().showBasket();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    private void trackScreenView()
    {
        // The flag comes from the base class and is not set here, so this sends the event on each
        // resume until something else sets it.
        if(!dataForGoogleTagWasSended) {
            GoogleTagTracker.getInstance().sendScreenEvent("SearchResults", "SearchResults", null, null, null, null, null, null, null, null, null, null, null, searchQuery, null);
        }

    }

    private void trackFiltersApplied(ArrayList<FiltersSearchGroup> filters)
    {
        String groupName = null;
        String groupValues = null;
        if(filters != null)
        {
            // Each pass overwrites groupName, and groupValues when the group has values, so the
            // event carries the last group's name; e.g. A with [x, y] then B with [z] gives "B"
            // and "z".
            for(int i = 0, count = filters.size(); i < count ; i++ )
            {
                FiltersSearchGroup group = filters.get(i);
                groupName = group.name;
                if(group.searchValues != null && !group.searchValues.isEmpty())
                {
                    groupValues = group.searchValues.get(0).title;
                    for(int j = 1 ; j < group.searchValues.size() ; j++)
                    {
                        groupValues += ", " + group.searchValues.get(j).title;
                    }
                }
            }
        }
        GoogleTagTracker.getInstance().sendOwoxEvent("Interactions", "apply", "filter", groupName, groupValues, null, getScreenName(), null, null, null, null, null, null, null);
        // Cleared so later results, such as the next page, do not log the same filter event again.
        filtersChanged = false;
    }

    private void trackSortingChanged(String sortType)
    {
        GoogleTagTracker.getInstance().sendOwoxEvent("Interactions", "apply", "sort", sortType, null, null, getScreenName(), null, null, null, null, null, null, null);
    }

    private Observer<ArrayList<SearchSortingJM>> sortingObserver = new Observer<ArrayList<SearchSortingJM>>() {
        @Override
        public void onSubscribe(@NonNull Disposable d) {

        }

        @Override
        public void onNext(@NonNull ArrayList<SearchSortingJM> sortingJMs) {
            sortingTypes = sortingJMs;
            // Options are pushed into the adapter only while it is empty; otherwise they are kept
            // and applied at the next filter rebuild in showSearchResults.
            if (sortingAdapter != null && sortingAdapter.getCount() == 0) {
                sortingAdapter.setSortingTypes(sortingTypes);
            }
        }

        @Override
        public void onError(@NonNull Throwable e) {
            CoreUtils.showSnackbar("Что-то пошло не так");
            // The empty list gives later setSortingTypes calls a non-null value.
            sortingTypes = new ArrayList<>();
        }

        @Override
        public void onComplete() {

        }
    };


}
