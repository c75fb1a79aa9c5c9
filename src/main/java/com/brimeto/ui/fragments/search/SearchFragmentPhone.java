/*
 * Runs the phone search screen, either for a typed query or, in preset mode, for a fixed parameter
 * map. The user's input, recent queries, suggestions and the filter drawer all end in
 * performSearch or searchByFilters. Each search runs in SearchFragmentModel on the io scheduler
 * and reports on the main thread through the one shared searchObserver. That observer passes
 * results to onSearchResults, which fills the results adapter, rebuilds the filter drawer when the
 * query changes and switches the header, the empty text and the lists. Paging reuses pageNumber,
 * filters collect in selectedFilters, and item impressions gather in tagBuffer until
 * flushTagBuffer sends them when the view is destroyed.
 */
package com.brimeto.ui.fragments.search;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CompareManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.SearchHistory;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.dataModels.CatalogDataModel;
import com.brimeto.core.data.bunnyObjects.SearchSuggestion;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.dataTransferObjects.SearchDTO;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.search.SearchSortingJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CarouselPager;
import com.brimeto.ui.customViews.CustomGridLayoutManager;
import com.brimeto.ui.customViews.CustomLinearLayoutManager;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.StandardInputField;
import com.brimeto.ui.customViews.pullToRefresh.PullToRefreshView;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.items.itemsList.TopPanelView;
import com.brimeto.ui.fragments.items.itemsList.UpdatedItemsListAdapter;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FiltersSearchAdapter;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FiltersSearchGroup;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the delegate for the results adapter, filter drawer, top panel, carousel, dialogs,
 * recent-query list and suggestion list. Every callback from these views therefore edits the same
 * fields (searchText, selectedFilters, pageNumber) and reuses the same observers.
 */
public class SearchFragmentPhone extends NavigationFragment
        implements
        CatalogDataModel.CategoryListener,
        CarouselPager.CarouselPagerListener,
        CustomDialogFragment.CustomDialogListener,
        TopPanelView.TopPanelViewDelegate,
        UpdatedItemsListAdapter.UpdatedItemsListAdapterDelegate,
        FiltersSearchAdapter.FiltersSearchAdapterDelegate,
        RecentQueriesRecyclerAdapter.RecyclerQueryClickListener,
        SearchSuggestionRecyclerAdapter.RecyclerSuggestionClickListener
{
    /**
     * Tag used only by the debug logging in flushTagBuffer.
     */
    private final static String TAG = SearchFragmentPhone.class.getSimpleName();

    private StandardInputField searchInputField;
    private DrawerLayout drawerLayout;
    private TopPanelView topPanel;

    private CustomProgressBar progressBar;

    private PullToRefreshView pullToRefresh;
    private CustomGridLayoutManager gridLayoutManager;
    private RecyclerView itemsListView;

    private RecyclerView suggestsListView;
    private RecentQueriesRecyclerAdapter suggestsAdapter;

    private StickyListHeadersListView filtersListView;
    private FiltersSearchAdapter filtersAdapter;
    private MaterialStandardButton applyFiltersButton;

    private TextView emptyText;
    private TextView recommendedTitle;

    private CarouselPager carouselPager;

    /**
     * Query of the search in progress. setInitialQuery sets it, and so does every first-page
     * performSearch; paging and pull-to-refresh request it again.
     */
    private String searchText = "";
    /**
     * Query of the last result delivered to onSearchResults. When it differs from searchText, the
     * filter drawer is rebuilt and earlier filter choices are dropped.
     */
    private String lastSearchText = "";
    /**
     * Page of the latest delivered result. userScrolledToBottom requests pageNumber + 1, so after
     * page 2 arrives the next scroll asks for page 3.
     */
    private int pageNumber;
    private int totalCount;
    /**
     * Set by the apply-filters button and cleared by sendFilterInteraction. Only the first result
     * after an apply therefore produces a filter analytics event.
     */
    private boolean filtersChangePending;
    /**
     * Ids of the filter values the user has checked, kept free of duplicates by
     * filterStateChanged. Every performSearch passes this list to the model.
     */
    private ArrayList<String> selectedFilters = new ArrayList<>();
    /**
     * Null until sortingObserver delivers, and an empty list if loading fails. onSearchResults and
     * SearchTextWatcher hand it to the filters adapter as it stands.
     */
    private ArrayList<SearchSortingJM> sortingTypes;

    /**
     * Items waiting to be reported as impressions, de-duplicated by article and list name in
     * bufferItemForTag and emptied by flushTagBuffer.
     */
    private Set<ItemCard> tagBuffer;

    /**
     * When true, the screen searches with presetParams instead of text: no search field, no
     * scanner button, filters disabled and pull-to-refresh off.
     */
    private boolean presetMode;
    private String presetTitle;
    /**
     * Must be non-null whenever presetMode is true, because onViewCreated calls containsKey on it
     * without a check.
     */
    private Map<String, Object> presetParams;
    /**
     * Subscription to the model's in-progress id stream. It is recreated in every onViewCreated
     * and disposed in onDestroyView.
     */
    private DisposableObserver<ArrayList<Integer>> modeSubscription;
    /**
     * Holds every subscription made through searchObserver, so that onDestroyView can cancel
     * searches still running for a view that is gone.
     */
    private final CompositeDisposable searchDisposables = new CompositeDisposable();

    /**
     * The model and the adapters are created with the fragment, not with its view. They therefore
     * keep their results when the fragment comes back from the back stack, which onViewCreated
     * checks through the adapter's item count.
     */
    private final SearchFragmentModel searchModel = new SearchFragmentModel();
    private UpdatedItemsListAdapter itemsListAdapter = new UpdatedItemsListAdapter("SearchResults");
    private SearchSuggestionRecyclerAdapter suggestionsTextAdapter = new SearchSuggestionRecyclerAdapter();

    public SearchFragmentPhone()
    {
        // The suggestion adapter lives as long as the fragment, so its listener is set once here
        // and not on every view creation.
        suggestionsTextAdapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Sends the screen event at most once, while the shared dataForGoogleTagWasSended flag is
        // still false.
        trackSearchResultsView();

        // Impressions buffered for an earlier view are dropped here; onDestroyView has already
        // flushed them.
        if (tagBuffer == null)
            tagBuffer = new HashSet<>();
        else
            tagBuffer.clear();

        // The order matters: initDrawer creates itemsListView, suggestsListView and
        // suggestsAdapter, and initTopPanel creates topPanel, and the branches below use all of
        // them.
        initEmptyViews();
        initTopPanel();
        initDrawer();

        if (!presetMode)
        {
            initSearchField();

            // An empty adapter (a new screen, or results cleared by a blank query) shows the
            // recent-queries list. Otherwise the results kept across a back-stack return are shown
            // again with the saved total.
            if (itemsListAdapter.getItemCount() == 0)
            {
                topPanel.setText("ПОСЛЕДНИЕ ЗАПРОСЫ");
                suggestsAdapter.setRecentQueries(SearchHistory.getInstance().getSearchRequests());
                suggestsAdapter.setListener(this);
                suggestsListView.setAdapter(suggestsAdapter);
                suggestsListView.setVisibility(View.VISIBLE);
                itemsListView.setVisibility(View.GONE);
            }
            else
            {
                topPanel.setText("НАЙДЕНО: " + totalCount);
                topPanel.setListModeButtonEnabled(true);
                topPanel.setFilterButtonsEnabled(true);
                itemsListView.setAdapter(itemsListAdapter);
                itemsListView.setVisibility(View.VISIBLE);
                suggestsListView.setVisibility(View.GONE);
            }
        }
        else
        {
            itemsListView.setVisibility(View.VISIBLE);
            suggestsListView.setVisibility(View.GONE);

            // Title choice: a "title" key in the parameters wins and is remembered in presetTitle.
            // Failing that, an earlier remembered title is used, and with neither the panel is
            // hidden.
            if (presetParams.containsKey("title"))
            {
                topPanel.setText(presetParams.get("title").toString());
                presetTitle = presetParams.get("title").toString();
            }
            else if (presetTitle != null && !presetTitle.isEmpty())
            {
                topPanel.setText(presetTitle);
            }
            else
                topPanel.setVisibility(View.GONE);
        }

        // The stored setting 0, 1 or 2 selects list, detailed list or grid. Any other value skips
        // setListMode, so the adapter keeps its mode and the grid's span count is left unchanged.
        switch (UserSettingsManager.getInstance().getInt(UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE))
        {
            case 0:
                setListMode(UpdatedItemsListAdapter.Mode.LIST);
                break;
            case 1:
                setListMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
                break;
            case 2:
                setListMode(UpdatedItemsListAdapter.Mode.GRID);
                break;
        }

        // Subscribed again on every view creation because onDestroyView disposes the previous
        // subscription.
        subscribeSuggestions();

        if (presetMode)
        {
            // A preset search always starts at page 1. Paging for it goes through
            // userScrolledToBottom, which calls searchByFilters again with the same map.
            searchModel.searchByFilters(presetParams, 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(searchObserver);

            pullToRefresh.setEnabled(false);
        }
        else
        {
            pullToRefresh.setEnabled(true);

            // A new search is skipped only when the screen returns from the back stack with
            // results still in the adapter. performSearch also returns at once for an empty
            // searchText, so a screen opened without an initial query just shows recent queries.
            if (!restoredFromBackStack || itemsListAdapter.getRealItemsCount() == 0)
            {
                performSearch(searchText, 1);
            }

            // With no real items there is nothing to refresh, so pull-to-refresh stays off until
            // onSearchResults turns it on.
            if (itemsListAdapter.getRealItemsCount() == 0)
            {
                pullToRefresh.setEnabled(false);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (!presetMode)
        {
            // Sorting types are fetched on every resume of a text search. This subscription is not
            // added to searchDisposables, so onDestroyView does not cancel it.
            searchModel
                    .getSortingTypes()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(sortingObserver);

            trackScreen("Поиск");
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Buffered impressions are sent before the view goes away, because onViewCreated empties
        // the buffer for the next view.
        flushTagBuffer();

        // Detaching these listeners stops callbacks from reaching this fragment after its view is
        // destroyed.
        pullToRefresh.setOnRefreshListener(null);
        carouselPager.setDelegate(null);

        if (modeSubscription != null && !modeSubscription.isDisposed())
            modeSubscription.dispose();

        // clear() disposes the running searches but leaves the composite usable. Subscriptions
        // made after the view is recreated can still be added; after dispose() they would be
        // disposed on arrival.
        searchDisposables.clear();

        CoreUtils.hideKeyboard();
    }


    /**
     * Looks up the empty-result text and the recommendation carousel in the inflated layout. Every
     * view lookup here goes through getSelfLayout.
     */
    private void initEmptyViews()
    {
        emptyText = (TextView) getSelfLayout().findViewById(R.id.empty_text);
        emptyText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        recommendedTitle = (TextView) getSelfLayout().findViewById(R.id.recommended_items_carousel_title);
        recommendedTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        carouselPager = (CarouselPager) getSelfLayout().findViewById(R.id.recommended_items_carousel);
    }

    private void initTopPanel()
    {
        topPanel = (TopPanelView) getSelfLayout().findViewById(R.id.top_panel);
        topPanel.setDelegate(this);

        if (presetMode)
        {
            topPanel.setFilterButtonsEnabled(false);
        }
    }

    private void initDrawer()
    {
        // initResultsList must run first, because it creates the lists and adapters that the
        // filters and the later code in onViewCreated use.
        drawerLayout = (DrawerLayout) getSelfLayout().findViewById(R.id.filter_drawer);

        initResultsList();
        initFilters();

        // Lock mode 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED. The filter drawer stays shut until
        // onSearchResults unlocks it with 0 (LOCK_MODE_UNLOCKED) for a result of more than one
        // item.
        drawerLayout.closeDrawer(Gravity.RIGHT);
        drawerLayout.setDrawerLockMode(1);
    }

    private void initResultsList()
    {
        pullToRefresh = (PullToRefreshView) getSelfLayout().findViewById(R.id.swipe_to_refresh_component);
        // Refresh repeats page 1 of searchText. The current sort and selectedFilters are kept,
        // because performSearch resets filters only when the query changes.
        pullToRefresh.setOnRefreshListener(new PullToRefreshView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                performSearch(searchText, 1);
            }
        });
        progressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.custom_progress_bar);

        // One grid manager serves all three display modes; setListMode changes only its span
        // count.
        gridLayoutManager = new CustomGridLayoutManager(AppContextHolder.context);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                int spanCount;

                // VIEW_TYPE_PROGRESS_BAR takes the adapter's full span count, VIEW_TYPE_EMPTY_GRID_ITEM
                // takes the empty-cell span, and every other type takes one column.
                switch (itemsListAdapter.getItemViewType(position))
                {
                    case UpdatedItemsListAdapter.VIEW_TYPE_PROGRESS_BAR:
                        spanCount = itemsListAdapter.getSpanCount();
                        break;
                    case UpdatedItemsListAdapter.VIEW_TYPE_EMPTY_GRID_ITEM:
                        spanCount = itemsListAdapter.getEmptyGridItemSpan();
                        break;
                    default:
                        spanCount = 1;
                        break;
                }

                return spanCount;
            }
        });

        // The results list uses the fragment-lifetime adapter, so items survive the view being
        // recreated.
        itemsListView = (RecyclerView) getSelfLayout().findViewById(R.id.items_list_view);
        itemsListView.setLayoutManager(gridLayoutManager);
        itemsListView.setAdapter(itemsListAdapter);
        CoreUtils.disableOverScroll(itemsListView);
        itemsListAdapter.setDelegate(this);

        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(AppContextHolder.context);

        suggestsListView = (RecyclerView) getSelfLayout().findViewById(R.id.suggests_list_view);
        suggestsListView.setLayoutManager(linearLayoutManager);

        // A new recent-queries adapter is made for each view. onViewCreated and SearchTextWatcher
        // give it the history and the listener before it is attached.
        suggestsAdapter = new RecentQueriesRecyclerAdapter();
    }

    private void initFilters()
    {
        setSidePanelWidth();
        initFiltersList();
        initApplyButton();
    }

    private void setSidePanelWidth()
    {
        ViewGroup panel = (ViewGroup) getSelfLayout().findViewById(R.id.side_panel);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) panel.getLayoutParams();

        // The drawer panel takes 90 % of the screen width, truncated to an int; a 1080 px wide
        // screen gives a 972 px panel.
        params.width = (int) (CoreUtils.getScreenWidth() * 0.9);
    }

    private void initFiltersList()
    {
        // The filters adapter is created only once per fragment, so filter and sort choices
        // survive the view being recreated. Only the list view is attached again.
        if (filtersAdapter == null)
        {
            filtersAdapter = new FiltersSearchAdapter(AppContextHolder.context, 0);
            filtersAdapter.setDelegate(this);
        }

        filtersListView = (StickyListHeadersListView) getSelfLayout().findViewById(R.id.filters_list_view);
        filtersListView.setAdapter(filtersAdapter);
        CoreUtils.disableOverScroll(filtersListView);
    }

    private void initApplyButton()
    {
        applyFiltersButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.apply_filters_button);
        applyFiltersButton.setText("Показать результат");
        applyFiltersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The drawer closes, the pending flag makes the next result send a filter event,
                // and page 1 of the last delivered query is searched with the current
                // selectedFilters.
                drawerLayout.closeDrawer(Gravity.RIGHT);
                filtersChangePending = true;
                performSearch(lastSearchText, 1);
            }
        });
    }

    private void initSearchField()
    {
        // Every edit runs SearchTextWatcher, which switches the screen into its suggestion state.
        searchInputField.getEditText().addTextChangedListener(new SearchTextWatcher());
        searchInputField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                // Only the search action of the keyboard starts a search and reports itself
                // handled; other actions return false so the default handling goes on.
                boolean handled = false;

                if (i == EditorInfo.IME_ACTION_SEARCH)
                {
                    // The text is read from the field, not from searchText, so the search uses
                    // what the user typed.
                    String query = searchInputField.getEditText().getText().toString();
                    performSearch(query, 1);

                    handled = true;
                }

                return handled;
            }
        });

        // The last delivered query takes precedence over the initial one, so a screen restored
        // with results shows the query that produced them.
        if (lastSearchText != null && !lastSearchText.equals(""))
        {
            searchInputField.setText(lastSearchText);
        }
        else if (searchText != null && !searchText.equals(""))
        {
            searchInputField.setText(searchText);
        }
        else
            searchInputField.setText("");

        // A new screen, or one without results, opens with the field focused and the keyboard up;
        // restored results are shown with the keyboard hidden.
        if (!restoredFromBackStack || itemsListAdapter.getItemCount() == 0)
        {
            searchInputField.getEditText().requestFocus();
            CoreUtils.showKeyboard(searchInputField.getEditText());
        }
        else
            CoreUtils.hideKeyboard();
    }

    private void subscribeSuggestions()
    {
        // The model's id stream is observed on the main thread. Each list of article ids is marked
        // in both the results adapter and the recommendation carousel.
        modeSubscription = searchModel.observeSearchIds()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<Integer>>()
                {
                    @Override
                    public void onNext(ArrayList<Integer> articles)
                    {
                        handleIds(articles);
                    }

                    private void handleIds(ArrayList<Integer> articles)
                    {
                        itemsListAdapter.checkItems(articles);
                        carouselPager.setInProgressArticles(articles);
                    }

                    // Errors are ignored. By RxJava's contract the stream sends nothing more after
                    // onError, so marking stops until the view is recreated.
                    @Override
                    public void onError(Throwable e)
                    {
                    }

                    @Override
                    public void onComplete()
                    {
                    }
                });
    }


    @Override
    protected NavigationBarMode setNavigationBarMode()
    {
        return NavigationBarMode.Overlay;
    }

    @Override
    protected View getLeftItem()
    {
        return buildBackButton();
    }

    @Override
    protected View getSecondLeftItem()
    {
        return null;
    }

    @Override
    protected View getCenterItem()
    {
        // The search field is built in every mode, so searchInputField is always set. In preset
        // mode the logo is shown in its place and initSearchField is not called.
        searchInputField = buildSearchField();
        return presetMode ? buildCenterLogo() : searchInputField;
    }

    @Override
    protected View getRightItem()
    {
        // The scanner button appears only for text search; preset mode leaves the right slot
        // empty.
        return !presetMode ? buildScannerButton() : null;
    }

    @Override
    protected View getSecondRightItem()
    {
        return null;
    }


    /**
     * Left empty: the results list gets its pages through userScrolledToBottom.
     */
    @Override
    public void userScrolledViewedItemsListToLimit(int lastItemPosition)
    {
    }

    @Override
    public void openItemsFromCarouselClicked(ArrayList<ItemCard> itemCards, int index, String rubricDescription)
    {
        // The click on the chosen carousel card is tracked, then the pager opens over the whole
        // carousel list at that index.
        AnalyticsHelper.trackClick(itemCards.get(index), "Поиск");
        NavigationActivity.getInstance().showItemsPager(itemCards, index, "Поиск", "SearchResults");
    }


    @Override
    public void itemLoaded(ItemCard item)
    {
        // Each item the adapter reports as loaded is buffered for the impressions event sent by
        // flushTagBuffer.
        bufferItemForTag(item);
    }

    @Override
    public void itemClicked(ItemCard itemCard, ArrayList<ItemCard> listContext)
    {
        AnalyticsHelper.trackClick(itemCard, "Поиск");
        // The pager opens with the adapter's list as context, positioned at the clicked card.
        NavigationActivity.getInstance().showItemsPagerAt(listContext, itemCard, "Поиск", "SearchResults");
    }

    @Override
    public void addToFavoritesButtonClicked(final ItemCard itemCard)
    {
        // The result is observed on the main thread. Success and error both reset the item's
        // favorites button, so the button matches the state after the request.
        FavoritesDataProvider
                .getInstance()
                .addFavorite(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                    }

                    @Override
                    public void onNext(StatusOnlyJM status)
                    {
                        handleFavoriteResult(status);
                    }

                    private void handleFavoriteResult(StatusOnlyJM status)
                    {
                        // The null check guards the adapter reference used from this asynchronous
                        // callback.
                        if (itemsListAdapter != null)
                            itemsListAdapter.resetFavoritesButton(itemCard.article);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        CoreUtils.showSnackbar("Что-то пошло не так");
                        if (itemsListAdapter != null)
                            itemsListAdapter.resetFavoritesButton(itemCard.article);
                    }

                    @Override
                    public void onComplete()
                    {
                    }
                });
    }

    @Override
    public void removeFromFavoritesButtonClicked(final ItemCard itemCard)
    {
        // Mirrors addToFavoritesButtonClicked: on success or error the favorites button of the
        // item is reset.
        FavoritesDataProvider
                .getInstance()
                .removeFavorite(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                    }

                    @Override
                    public void onNext(StatusOnlyJM status)
                    {
                        handleFavoriteResult(status);
                    }

                    private void handleFavoriteResult(StatusOnlyJM status)
                    {
                        if (itemsListAdapter != null)
                            itemsListAdapter.resetFavoritesButton(itemCard.article);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        CoreUtils.showSnackbar("Что-то пошло не так");
                        if (itemsListAdapter != null)
                            itemsListAdapter.resetFavoritesButton(itemCard.article);
                    }

                    @Override
                    public void onComplete()
                    {
                    }
                });
    }

    @Override
    public void buyButtonClicked(ItemCard itemCard)
    {
        // A pre-order item opens the pre-order screen; any other item goes into the basket through
        // addToBasket.
        if (itemCard.isPreorder())
            NavigationActivity.getInstance().showPreorder(itemCard);
        else
            addToBasket(itemCard);
    }

    @Override
    public void addToCompareButtonClicked(ItemCard itemCard)
    {
        // The item is added to comparison under the "Catalog" source, then its compare button is
        // reset to show the new state.
        CompareManager.getInstance().addToCompare(itemCard, "Catalog");
        itemsListAdapter.resetCompareButton(itemCard.article);
    }

    @Override
    public void openCompareScreenForItem(ItemCard itemCard)
    {
        // The comparison screen opens for the category that CompareManager holds for this article.
        CategoryForCompare category = CompareManager.getInstance().getCategoryForArticle(itemCard.article);
        NavigationActivity.getInstance().showCompare(category);
    }

    @Override
    public void userScrolledToBottom()
    {
        // The next page is pageNumber + 1, using the same preset parameters or the same
        // searchText. For text search, performSearch with a page above 1 leaves the UI alone and
        // only sends the request.
        if (presetMode)
        {
            searchModel.searchByFilters(presetParams, pageNumber + 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(searchObserver);
        }
        else
        {
            performSearch(searchText, pageNumber + 1);
        }
    }


    public void onSearchResults(ArrayList<ItemCard> searchResults,
                                String searchText,
                                ArrayList<FiltersSearchGroup> filters,
                                int pageNumber,
                                int totalCount)
    {
        // Runs before any state changes, so the filter groups of this first result after an apply
        // are what get reported.
        if (filtersChangePending)
            sendFilterInteraction(filters);

        this.totalCount = totalCount;
        this.pageNumber = pageNumber;

        // Filters are rebuilt only for a new query, or when the drawer has none yet. The next page
        // of the same query comes with the same lastSearchText and keeps the user's drawer as it
        // is.
        if (!searchText.equals(lastSearchText) || filtersAdapter.getCount() == 0)
        {
            if (filters != null)
            {
                // sortingTypes may still be null here if the sorting request has not answered yet.
                filtersAdapter.setSortingTypes(sortingTypes);

                Iterator<FiltersSearchGroup> iterator = filters.iterator();

                // the promotions group is not offered as a filter
                while (iterator.hasNext())
                {
                    FiltersSearchGroup group = iterator.next();

                    // A group counts as promotions when its name matches "Акции" ignoring case; it
                    // is removed from the list given to the filters adapter.
                    if (group.name != null && group.name.equalsIgnoreCase("Акции"))
                    {
                        iterator.remove();
                    }
                }

                filtersAdapter.setFilters(filters);
                filtersListView.setAdapter(filtersAdapter);

                // A query enters the search history only when its results came with filter groups
                // and the drawer was rebuilt.
                SearchHistory.getInstance().addSearchRequest(searchText);
            }
        }

        // Updated after the comparison above, so the next page of this query does not rebuild the
        // filters.
        lastSearchText = searchText;

        // Page 1 replaces the list and scrolls to the top; any later page is appended. The total
        // count goes to the adapter in both cases.
        if (pageNumber == 1)
        {
            itemsListAdapter.setItems(searchResults, totalCount);
            itemsListView.scrollToPosition(0);
        }
        else
            itemsListAdapter.addItems(searchResults, totalCount);

        progressBar.setVisibility(View.GONE);

        // An empty page hides both lists and shows the not-found text. Outside preset mode the
        // header shows zero and the filter and list-mode buttons are disabled.
        if (searchResults.isEmpty())
        {
            pullToRefresh.setEnabled(false);

            if (!presetMode)
            {
                topPanel.setText("НАЙДЕНО: 0");
                topPanel.setFilterButtonsEnabled(false);
                topPanel.setListModeButtonEnabled(false);
            }

            // The quoted query appears in the message only for text search, because preset mode
            // has no typed query to show.
            emptyText.setText("Извините, по Вашему запросу"
                    + (!presetMode ? " \"" + searchText + "\"" : "") + " ничего не найдено");
            emptyText.setVisibility(View.VISIBLE);

            itemsListView.setVisibility(View.GONE);
            suggestsListView.setVisibility(View.GONE);
        }
        else
        {
            pullToRefresh.setEnabled(true);
            pullToRefresh.setState(PullToRefreshView.ViewStates.IDLE);

            if (!presetMode)
            {
                topPanel.setText("НАЙДЕНО: " + totalCount);
                topPanel.setFilterButtonsEnabled(true);
                topPanel.setListModeButtonEnabled(true);
            }

            emptyText.setVisibility(View.GONE);
            recommendedTitle.setVisibility(View.GONE);
            carouselPager.setVisibility(View.GONE);

            // a single hit opens the item directly
            if (totalCount == 1 && !presetMode)
            {
                // The single item is buffered for impressions before navigating, because it is
                // never loaded into the list and itemLoaded would not report it.
                ItemCard itemCard = searchResults.get(0);
                bufferItemForTag(itemCard);

                // The pager gets a one-item list as its context, so it cannot page past this
                // result.
                ArrayList<ItemCard> stubListContext = new ArrayList<>(1);
                stubListContext.add(itemCard);
                NavigationActivity.getInstance().showItemsPager(stubListContext, 0, "Поиск", "SearchResults");
            }
            else
            {
                // With several results the drawer is unlocked (0). Preset mode locks it again just
                // below and turns pull-to-refresh off, so the overall state depends on the mode.
                drawerLayout.setDrawerLockMode(0);
                itemsListAdapter.notifyDataSetChanged();
                itemsListView.setVisibility(View.VISIBLE);
                suggestsListView.setVisibility(View.GONE);

                if (presetMode)
                {
                    drawerLayout.setDrawerLockMode(1);
                    pullToRefresh.setEnabled(false);
                }
            }
        }
    }

    /**
     * After a failure the refresh spinner stops, the list shown earlier comes back, and the drawer
     * is locked (1) so filters cannot be applied to a result that did not arrive.
     */
    public void onSearchError(Throwable throwable)
    {
        pullToRefresh.setState(PullToRefreshView.ViewStates.IDLE);
        progressBar.setVisibility(View.GONE);
        itemsListView.setVisibility(View.VISIBLE);

        drawerLayout.setDrawerLockMode(1);
        CoreUtils.showSnackbar(throwable.getMessage());
    }


    @Override
    public void listTypeButtonClicked()
    {
        // Each click moves through a fixed cycle: LIST to LIST_DETAILED, then GRID, then back to
        // LIST.
        switch (itemsListAdapter.getMode())
        {
            case LIST:
            {
                setListMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
                break;
            }
            case LIST_DETAILED:
            {
                setListMode(UpdatedItemsListAdapter.Mode.GRID);
                break;
            }
            case GRID:
            {
                setListMode(UpdatedItemsListAdapter.Mode.LIST);
                break;
            }
        }
    }

    @Override
    public void filterButtonClicked()
    {
        // Opens the filter drawer from the right; nothing can change the filters until the apply
        // button or a sort change.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void sortButtonClicked()
    {
    }

    @Override
    public void updateListClicked(TopPanelView sender)
    {
    }

    @Override
    public void backButtonClicked()
    {
    }


    @Override
    public void onQueryClicked(String query)
    {
        // Setting the text runs SearchTextWatcher first, which shows the suggestion list;
        // performSearch then hides it and starts the search.
        searchInputField.getEditText().setText(query);
        performSearch(query, 1);
    }

    @Override
    public void sortingTypeChanged(String sortType)
    {
        // The drawer closes and page 1 of the last delivered query is searched. performSearch
        // reads the new sort from filtersAdapter.getCurrentSortType.
        drawerLayout.closeDrawer(Gravity.RIGHT);
        performSearch(lastSearchText, 1);

        sendSortInteraction(sortType);
    }

    @Override
    public void filterStateChanged(String filterId, boolean isIncluded)
    {
        // An event without a filter id changes nothing.
        if (filterId == null)
            return;

        // With an empty list an included id is added directly. Otherwise the id is looked up and
        // then added if it is included and absent, or removed if it is excluded and present.
        // Example: ["a"] with ("b", true) gives ["a","b"]; then ("a", false) gives ["b"]; ("c",
        // false) leaves it unchanged.
        if (!selectedFilters.isEmpty() || !isIncluded)
        {
            int index = -1;

            for (int i = 0; i < selectedFilters.size(); i++)
            {
                if (selectedFilters.get(i).equals(filterId))
                {
                    index = i;
                    break;
                }
            }

            if (isIncluded && index == -1)
                selectedFilters.add(filterId);
            else if (!isIncluded && index != -1)
                selectedFilters.remove(index);
        }
        else
            selectedFilters.add(filterId);
    }

    @Override
    public void filtersReset()
    {
        // Recreates the list if it is missing, then empties it. The adapter has already reset its
        // own display.
        if (selectedFilters == null)
            selectedFilters = new ArrayList<>();

        selectedFilters.clear();
    }


    @Override
    public void onCategorySelected(SearchSuggestion suggestion)
    {
        // A category suggestion is handled exactly like a plain query suggestion.
        onSearchQuerySelected(suggestion);
    }

    @Override
    public void onArticleSelected(SearchSuggestion suggestion)
    {
        // An article suggestion skips the search and opens the item screen for that article and
        // name.
        NavigationActivity.getInstance().showItemMinimal(suggestion.article, suggestion.name, 0f, "Поиск", "SearchResults");
    }

    @Override
    public void onSearchQuerySelected(SearchSuggestion suggestion)
    {
        // Filters are cleared first, then the suggestion text is set. Sending the search action to
        // the edit text runs the editor listener from initSearchField, which calls performSearch.
        if (selectedFilters != null)
            selectedFilters.clear();

        searchInputField.setText(suggestion.name);
        searchInputField.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Override
    public void categoryHasBeenFound(Category category)
    {
        // A found category opens the catalog item list for it instead of search results.
        NavigationActivity.getInstance().showItemsList(category, null, true, false);
    }

    @Override
    public void categoryHasntBeenFound()
    {
    }


    /**
     * Must be called before the view is created for the query to be searched on entry. Null
     * becomes an empty string, which performSearch treats as "no search".
     */
    public void setInitialQuery(String searchText)
    {
        this.searchText = searchText == null ? "" : searchText;
    }

    /**
     * Must be called before the view is created; onViewCreated, initTopPanel and the navigation
     * items all read presetMode.
     */
    public void setPresetSearch(boolean presetMode, Map<String, Object> params)
    {
        this.presetMode = presetMode;
        this.presetParams = params;
    }


    /**
     * Any edit of the search text puts the screen into the suggestion state: no empty text,
     * carousel, drawer or list buttons, and the suggestion list shown instead of results.
     */
    private class SearchTextWatcher
            implements
            TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            emptyText.setVisibility(View.GONE);
            recommendedTitle.setVisibility(View.GONE);
            carouselPager.setVisibility(View.GONE);

            // pullToRefresh is checked for null here, while the other views are used directly.
            if (pullToRefresh != null)
                pullToRefresh.setEnabled(false);

            topPanel.setFilterButtonsEnabled(false);
            topPanel.setListModeButtonEnabled(false);
            drawerLayout.closeDrawer(Gravity.RIGHT);
            // Lock mode 1 keeps the drawer closed while the user is typing.
            drawerLayout.setDrawerLockMode(1);

            // A text that is blank after trimming resets everything: sorts and filters,
            // selectedFilters, the result items, and the recent-queries list. Text that is not
            // blank leaves the results in the adapter, only hidden.
            if (s.toString().trim().length() == 0)
            {
                topPanel.setText("ПОСЛЕДНИЕ ЗАПРОСЫ");

                if (filtersAdapter != null)
                {
                    filtersAdapter.setSortingTypes(sortingTypes);
                    filtersAdapter.resetFilters();
                }

                selectedFilters.clear();

                if (itemsListAdapter != null)
                    itemsListAdapter.clear();

                if (suggestsAdapter != null)
                {
                    suggestsAdapter.setRecentQueries(SearchHistory.getInstance().getSearchRequests());
                    suggestsAdapter.setListener(SearchFragmentPhone.this);
                    suggestsListView.setAdapter(suggestsAdapter);
                }
            }

            suggestsListView.setVisibility(View.VISIBLE);
            itemsListView.setVisibility(View.GONE);

            // Hides the loader even if a search is still running; its result will switch the lists
            // again when it arrives.
            progressBar.setVisibility(View.GONE);
        }
    }

    private void performSearch(String text, int page)
    {
        // A null or empty query starts nothing, and no request is sent.
        if (text == null || text.equals(""))
            return;

        // Only page 1 hides the keyboard, records the screen, stores text as searchText, hides
        // both lists and shows the loader. Later pages only send the request.
        if (page == 1)
        {
            CoreUtils.hideKeyboard();
            trackScreen("Результаты поиска | " + text);

            searchText = text;

            suggestsListView.setVisibility(View.GONE);
            itemsListView.setVisibility(View.GONE);

            // A query different from the last delivered one drops earlier filter choices, so
            // filters of one query are never sent with another.
            if (!searchText.equals(lastSearchText) && filtersAdapter != null)
            {
                filtersAdapter.resetFilters();

                if (selectedFilters != null)
                    selectedFilters.clear();
            }

            emptyText.setVisibility(View.GONE);
            recommendedTitle.setVisibility(View.GONE);
            carouselPager.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);
        }

        // The request uses the searchText field; for page 1 it has just been set from text. It
        // always uses strict search, the current sort of the drawer and the selected filter ids.
        searchModel.searchItems(searchText,
                SearchFragmentModel.SearchType.Strict,
                filtersAdapter.getCurrentSortType(),
                selectedFilters,
                page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchObserver);
    }

    private void setListMode(UpdatedItemsListAdapter.Mode listMode)
    {
        // The panel is given the mode that the next click of listTypeButtonClicked switches to,
        // and the chosen mode's code is stored under the list-mode setting.
        switch (listMode)
        {
            case LIST:
            {
                itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.LIST);
                topPanel.setListMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
                UserSettingsManager.getInstance().putInt(UpdatedItemsListAdapter.Mode.LIST.getCode(),
                        UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE);
                break;
            }
            case LIST_DETAILED:
            {
                itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
                topPanel.setListMode(UpdatedItemsListAdapter.Mode.GRID);
                UserSettingsManager.getInstance()
                        .putInt(UpdatedItemsListAdapter.Mode.LIST_DETAILED.getCode(),
                                UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE);
                break;
            }
            case GRID:
            {
                itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.GRID);
                topPanel.setListMode(UpdatedItemsListAdapter.Mode.LIST);
                UserSettingsManager.getInstance().putInt(UpdatedItemsListAdapter.Mode.GRID.getCode(),
                        UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE);
                break;
            }
        }

        // Runs after the mode change, so the grid manager's span count matches the adapter; the
        // span lookup above reads the same count for full-width rows.
        gridLayoutManager.setSpanCount(itemsListAdapter.getSpanCount());
    }

    private void addToBasket(ItemCard itemCard)
    {
        // The result is observed on the main thread. The two known basket errors open dialogs with
        // this fragment as listener, so their buttons come back through positiveButtonClicked and
        // negativeButtonClicked.
        searchModel
                .addItemToBasket(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                    }

                    @Override
                    public void onNext(Integer integer)
                    {
                        handleBasketResult(integer);
                    }

                    private void handleBasketResult(Integer result)
                    {
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // Any error that is not one of the two basket exceptions is shown as a
                        // snackbar with its message.
                        if (e instanceof UnauthorizedUserException)
                        {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e,
                                    getFragmentManager(),
                                    SearchFragmentPhone.this);
                        }
                        else if (e instanceof IncompatibleBasketStateException)
                        {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e,
                                    getFragmentManager(),
                                    SearchFragmentPhone.this);
                        }
                        else
                            CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete()
                    {
                    }
                });
    }

    /**
     * Reached only from the clear button of the dialog. It asks the model to add the item to a new
     * basket and opens the basket after success; failures show a snackbar.
     */
    private void removeFromBasket(ItemCard itemCard)
    {
        searchModel
                .addItemToNewBasket(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                    }

                    @Override
                    public void onNext(Integer integer)
                    {
                        handleBasketResult(integer);
                    }

                    private void handleBasketResult(Integer integer)
                    {
                        NavigationActivity.getInstance().showBasket();
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete()
                    {
                    }
                });
    }

    @Override
    public void positiveButtonClicked(CustomDialogFragment dialogFragment)
    {
        // The dialog is closed first, then its positive button text picks the action: the login
        // text opens the profile screen and "Оформить" opens the basket. Any other text only
        // closes the dialog.
        dialogFragment.dismiss();

        String positiveText = dialogFragment.getPositiveButtonText();

        if (positiveText != null)
        {
            switch (positiveText)
            {
                case "Авторизоваться":
                    NavigationActivity.getInstance().showProfile(true, false, null);
                    break;
                case "Оформить":
                    NavigationActivity.getInstance().showBasket();
                    break;
            }
        }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment dialogFragment)
    {
        dialogFragment.dismiss();

        // Acts only on dialogs that carry an item, and only for the "Очистить" button, which calls
        // removeFromBasket with that item.
        ItemCard item = dialogFragment.getItemCard();

        if (item != null)
        {
            String negativeText = dialogFragment.getNegativeButtonText();

            if (negativeText != null)
            {
                switch (negativeText)
                {
                    case "Очистить":
                        removeFromBasket(item);
                        break;
                }
            }
        }
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialogFragment)
    {
    }

    @Override
    public void fragmentCancelled(CustomDialogFragment dialogFragment)
    {
    }

    @Override
    public void checkBoxIsChanged(CompoundButton buttonView, boolean isChecked)
    {
    }

    @Override
    public void customViewClicked(CustomDialogFragment dialogFragment, View clickView)
    {
    }

    /**
     * One observer is shared by text search, preset search and paging. onSubscribe adds each
     * request to searchDisposables so onDestroyView can cancel it.
     */
    private Observer<SearchDTO> searchObserver = new Observer<SearchDTO>()
    {
        @Override
        public void onSubscribe(Disposable d)
        {
            searchDisposables.add(d);
        }

        @Override
        public void onNext(SearchDTO searchDTO)
        {
            handleSearchDto(searchDTO);
        }

        private void handleSearchDto(SearchDTO searchDTO)
        {
            // Moves the cursor of the shared navigation search field to the end of its text
            // whenever a result arrives.
            if (NavigationFragment.searchField.getText().length() > 0)
            {
                NavigationFragment.searchField.getEditText().setSelection(NavigationFragment.searchField.getText().length());
            }

            // A DTO carrying an error goes to the error path, which shows its message and locks
            // the drawer.
            if (searchDTO != null && searchDTO.error == null)
                onSearchResults(searchDTO.searchResults, searchDTO.searchText, searchDTO.filterGroups, searchDTO.pageNumber, searchDTO.totalCount);
            else onError(searchDTO.error);
        }

        @Override
        public void onError(Throwable e)
        {
            onSearchError(e);
        }

        @Override
        public void onComplete()
        {
        }
    };

    /**
     * Stores the sorting types for the filter drawer. They are used the next time the drawer is
     * rebuilt or reset.
     */
    private Observer<ArrayList<SearchSortingJM>> sortingObserver = new Observer<ArrayList<SearchSortingJM>>()
    {
        @Override
        public void onSubscribe(Disposable d)
        {
        }

        @Override
        public void onNext(ArrayList<SearchSortingJM> sortingTypes)
        {
            handleSortings(sortingTypes);
        }

        private void handleSortings(ArrayList<SearchSortingJM> sortingTypes)
        {
            SearchFragmentPhone.this.sortingTypes = sortingTypes;
        }

        @Override
        public void onError(Throwable e)
        {
            CoreUtils.showSnackbar("Что-то пошло не так");
            // After a failure the list is empty, not null, so later calls get an empty sort list.
            SearchFragmentPhone.this.sortingTypes = new ArrayList<>();
        }

        @Override
        public void onComplete()
        {

        }
    };

    /**
     * Suggestions are shown only while the field holds text that differs from the query already
     * searched. This keeps suggestions for the current results from replacing them.
     */
    public void onSuggestionsFound(ArrayList<SearchSuggestion> suggestions)
    {
        if (!searchInputField.getText().toString().equals("") && !searchInputField.getText().toString().equals(searchText))
        {
            topPanel.setText("ПОХОЖИЕ ЗАПРОСЫ");
            suggestionsTextAdapter.setSuggestions(suggestions, searchInputField.getText().toString());
            suggestsListView.setAdapter(suggestionsTextAdapter);

            suggestsListView.setVisibility(View.VISIBLE);
            itemsListView.setVisibility(View.GONE);
        }
    }

    private void trackSearchResultsView()
    {
        // The screen event carries searchText and is skipped once the shared flag is set;
        // sendImpressions sets that flag.
        if (!dataForGoogleTagWasSended)
        {
            GoogleTagTracker
                    .getInstance()
                    .sendScreenEvent("SearchResults",
                            "SearchResults",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            searchText,
                            null);
        }
    }

    private void sendImpressions(List<ItemCard> itemCards)
    {
        // Sent at most once while the flag is false; after that flushTagBuffer still empties the
        // buffer but nothing is sent.
        if (!dataForGoogleTagWasSended)
        {
            Map<String, Object> impressions = new HashMap<>();

            if (itemCards != null)
            {
                // The cast relies on flushTagBuffer passing an ArrayList. The clone puts a shallow
                // copy of that list into the event, not the list itself.
                impressions.put("impressions", ((ArrayList) itemCards).clone());
            }

            GoogleTagTracker
                    .getInstance()
                    .sendOwoxEvent("Non-Interactions",
                            "show",
                            "products",
                            null,
                            null,
                            null,
                            "SearchResults",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            impressions);

            dataForGoogleTagWasSended = true;
        }
    }

    private void bufferItemForTag(ItemCard itemCard)
    {
        // Items without a list name are not buffered. Duplicates are found by article and list
        // name, not by the Set's own equality.
        if (itemCard == null || itemCard.listName == null)
            return;

        boolean contains = false;

        for (ItemCard item : tagBuffer)
        {
            if (item.article == itemCard.article && item.listName.equals(itemCard.listName))
            {
                contains = true;
                break;
            }
        }

        if (!contains)
        {
            // The buffer is also created here if missing, so an item can be added before
            // onViewCreated has run.
            if (tagBuffer == null)
                tagBuffer = new HashSet<>();

            tagBuffer.add(itemCard);
        }
    }

    /**
     * The buffer is copied into a list, sorted by position and handed to sendImpressions, then
     * emptied. The buffer is cleared even when the impressions flag is already set and nothing is
     * sent.
     */
    public void flushTagBuffer()
    {
        if (tagBuffer == null || tagBuffer.isEmpty())
        {
            CoreUtils.logDebug(TAG, "GOOGLE TAG: buffer of unsended items is empty");
            return;
        }

        CoreUtils.logDebug(TAG, "GOOGLE TAG: buffer of unsended items size = " + tagBuffer.size());

        List<ItemCard> unsendedItemsList = new ArrayList<>();
        unsendedItemsList.addAll(tagBuffer);

        // Ascending order of position, so items buffered at positions 5, 2, 9 are sent as 2, 5, 9,
        // whatever order they were loaded in.
        Collections.sort(unsendedItemsList, new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                return comparePositions((ItemCard) o1, (ItemCard) o2);
            }

            private int comparePositions(ItemCard leftItem, ItemCard rightItem)
            {
                Integer leftPosition = leftItem.position;
                Integer rightPosition = rightItem.position;

                return leftPosition.compareTo(rightPosition);
            }
        });

        sendImpressions(unsendedItemsList);
        tagBuffer.clear();
    }

    private void sendFilterInteraction(ArrayList<FiltersSearchGroup> filters)
    {
        // Both values are overwritten in each pass of the loop. category ends as the last group's
        // name, and value as the comma-joined titles of the last group that has values. Groups
        // Brand [A, B] then Color [] give "Color" and "A, B".
        String category = null;
        String value = null;

        if (filters != null)
        {
            for (int i = 0, n = filters.size(); i < n; i++)
            {
                FiltersSearchGroup filter = filters.get(i);
                category = filter.name;

                if (filter.searchValues != null && !filter.searchValues.isEmpty())
                {
                    value = filter.searchValues.get(0).title;

                    for (int j = 1; j < filter.searchValues.size(); j++)
                        value += ", " + filter.searchValues.get(j).title;
                }
            }
        }

        GoogleTagTracker
                .getInstance()
                .sendOwoxEvent("Interactions",
                        "apply",
                        "filter",
                        category,
                        value,
                        null,
                        "SearchResults",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);

        // Cleared after sending, so paging and refresh after an apply produce no further filter
        // events.
        filtersChangePending = false;
    }

    /**
     * Reports the chosen sort type as a single interaction event for the search results screen.
     */
    private void sendSortInteraction(String sortType)
    {
        GoogleTagTracker
                .getInstance()
                .sendOwoxEvent("Interactions",
                        "apply",
                        "sort",
                        sortType,
                        null,
                        null,
                        "SearchResults",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
    }

}
