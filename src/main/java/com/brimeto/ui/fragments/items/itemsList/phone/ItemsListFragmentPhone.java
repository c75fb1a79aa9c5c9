/*
 * Shows a category's items on phones as a paged RecyclerView with list, detailed-list and grid
 * modes, a right-hand filter and sort drawer, pull to refresh and an empty-result text. Every
 * request to ItemListDataModel first sets this fragment as its listener. The answers come back
 * through freshItemListFetched, newPortionOfItemsFetched and countOfItemsFetched. Filter and sort
 * changes only set flags, and closing the drawer then reloads the list from offset 0. Cards the
 * adapter reports as loaded collect in unsendedItems and are sent as one impressions event.
 * Basket, favorites and compare actions go to their providers, and basket errors open dialogs
 * whose button callbacks return here.
 */
package com.brimeto.ui.fragments.items.itemsList.phone;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CompareManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.filter.FilterSelector;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.dataModels.CatalogDataModel;
import com.brimeto.core.dataModels.ItemListDataModel;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.notificationObjects.NavigationViewResizeNotificationData;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomGridLayoutManager;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.pullToRefresh.PullToRefreshView;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.items.itemsList.ItemsListFragmentInterface;
import com.brimeto.ui.fragments.items.itemsList.TopPanelView;
import com.brimeto.ui.fragments.items.itemsList.UpdatedItemsListAdapter;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FiltersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the listener interfaces of both data models, the sale location manager, dialogs, the
 * top panel and both adapters, so each of them reports to this one object. Interface methods this
 * screen does not use have empty bodies.
 */
public class ItemsListFragmentPhone
        extends NavigationFragment
        implements ItemListDataModel.ItemListListener, CatalogDataModel.CategoryListener,
        SaleLocationManager.SaleLocationListener, NavigationActivity.CurrentCategoryProvider,
        CustomDialogFragment.CustomDialogListener, ItemsListFragmentInterface,
        TopPanelView.TopPanelViewDelegate, UpdatedItemsListAdapter.UpdatedItemsListAdapterDelegate,
        FiltersAdapter.FiltersAdapterDelegate {

    private static final String TAG = ItemsListFragmentPhone.class.getSimpleName();
    /**
     * Page size for every load request. It is read once from an integer resource when the class
     * loads, so AppContextHolder.context must already be set at that moment.
     */
    private static final int NUMBER_OF_ITEMS_IN_PAGE;

    static {
        NUMBER_OF_ITEMS_IN_PAGE
                = AppContextHolder.context.getResources().getInteger(R.integer.number_of_items_in_page);
    }

    /**
     * Read by getLeftItem to choose between a back button and the default left item.
     */
    private boolean needDrawBackButtonInNavbar = false;
    /**
     * Set by the apply button and by sortingTypeChanged, and consumed in onDrawerClosed. A drawer
     * closed by a swipe, without applying anything, therefore does not reload the list.
     */
    private boolean reloadListOnDrawerClose = false;

    private Category category;
    private Category portal;
    /**
     * Last sale location id seen. It stays null until the first SaleLocationGroupInfo arrives, and
     * that first value is only recorded.
     */
    private String currentSaleLocation;

    /**
     * Cards shown but not yet reported to the tag tracker. addItemToSendingBuffer skips a card
     * when one with the same article and listName is already present. sendViewedItemsInGoogleTag
     * empties the buffer after a send.
     */
    private Set<ItemCard> unsendedItems;

    /**
     * filterChanged and sortTypeChanged are raised when the user applies a choice. The next
     * freshItemListFetched tracks the change, and trackFiltersChange or trackSortChange clears the
     * flag.
     */
    private boolean filterChanged;
    private boolean sortTypeChanged;

    private TopPanelView topPanel;
    private CustomProgressBar progressBar;
    private PullToRefreshView pullToRefreshView;
    private RecyclerView itemsListView;
    private TextView emptyView;
    private DrawerLayout drawerLayout;
    private MaterialStandardButton applyFiltersButton;
    /**
     * Provides the basket operations and the stream of article ids that are currently being added
     * to the basket.
     */
    private ItemListFragmentPhoneModel itemListFragmentPhoneModel = new ItemListFragmentPhoneModel();
    private ItemListDataModel itemListDataModel = new ItemListDataModel();
    /**
     * Registered in onViewCreated and removed in onDestroyView.
     */
    private NavigationViewResizeHandler navigationViewResizeHandler = new NavigationViewResizeHandler();
    private CustomGridLayoutManager gridLayoutManager;

    /**
     * Lives as long as the fragment instance, so its items survive view recreation. onResume
     * checks getItems() to tell a first showing from a return.
     */
    private UpdatedItemsListAdapter itemsListAdapter = new UpdatedItemsListAdapter("Catalog");
    private FiltersAdapter filtersAdapter = new FiltersAdapter(AppContextHolder.context);

    /**
     * Kept so onDestroyView can dispose the buffer subscription.
     */
    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;

    public ItemsListFragmentPhone() {
        // filtersAdapter exists for the fragment's whole life, so its delegate is set once here.
        // itemsListAdapter gets its delegate in onResume and loses it in onDestroyView.
        filtersAdapter.setDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.items_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The set is reused across view recreations and emptied, so impressions from a previous
        // view are dropped rather than sent twice.
        if (unsendedItems == null) {
            unsendedItems = new HashSet<>();
        } else {
            unsendedItems.clear();
        }

        // Also creates every other view, including topPanel and gridLayoutManager. It must
        // therefore run before updateListMode below, which uses both.
        initDrawerLayout();

        subscribeOnArticlesInAddingProcessBuffer();

        // Listens for notification id 3. The handler closes the filter drawer when the navigation
        // view reports that it was enlarged.
        NotificationCenter.getInstance().addObserver(navigationViewResizeHandler, 3);

        // Stored codes map 0 to LIST, 1 to LIST_DETAILED and 2 to GRID, so a stored 2 opens the
        // grid and sets its span count. Any other value leaves the adapter's current mode and the
        // span count untouched.
        int listType = UserSettingsManager.getInstance().getInt(UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE);

        switch (listType) {
            case 0:
                updateListMode(UpdatedItemsListAdapter.Mode.LIST);
                break;
            case 1:
                updateListMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
                break;
            case 2:
                updateListMode(UpdatedItemsListAdapter.Mode.GRID);
                break;
            default:
                break;
        }
    }

    private void initDrawerLayout() {
        drawerLayout = (DrawerLayout) getSelfLayout().findViewById(R.id.filter_drawer);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The flag is cleared before loading, so closing the drawer again later does not
                // trigger a second reload.
                if (reloadListOnDrawerClose) {
                    reloadListOnDrawerClose = false;

                    // The old list is cleared and the spinner shown. Then the first page is
                    // requested from offset 0 with the drawer's current sort, filters and facets,
                    // and the result lands in freshItemListFetched.
                    progressBar.setVisibility(View.VISIBLE);
                    itemsListAdapter.clear();
                    // The listener is set again before every request because onDestroyView sets it
                    // to null.
                    itemListDataModel.setListener(ItemsListFragmentPhone.this);
                    itemListDataModel.loadItems(
                            category,
                            ItemListDataModel.RequestType.None,
                            0L,
                            NUMBER_OF_ITEMS_IN_PAGE,
                            filtersAdapter.getCurrentSortType(),
                            filtersAdapter.getCurrentFilters(),
                            filtersAdapter.getCurrentFacets()
                    );
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Order matters only in that each init method finds its own view. The drawer callbacks use
        // progressBar and the adapter later, once the user interacts.
        initTopPanel();
        initProgressBar();
        initPullToRefreshView();
        initItemsList();
        initSidePanel();
        initEmptyView();
    }

    private void initEmptyView() {
        emptyView = (TextView) getSelfLayout().findViewById(R.id.empty_text);
        emptyView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // The text view is centred by adding CENTER_IN_PARENT to its existing layout params. The
        // cast requires its parent to be a RelativeLayout.
        emptyView.setText("Извините, по Вашему запросу ничего не найдено");

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        emptyView.setLayoutParams(layoutParams);
    }

    private void initProgressBar() {
        progressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.custom_progress_bar);
    }

    private void initTopPanel() {
        topPanel = (TopPanelView) getSelfLayout().findViewById(R.id.top_panel);
        topPanel.setDelegate(this);

        // Uses the category passed to setCategory before the view was built. The title is shown
        // only when the category, its id and its title are all non-null; otherwise the panel keeps
        // its layout text.
        Category category = getCurrentCategory();

        if (category != null && category.id != null && category.title != null) {
            topPanel.setText(category.title);
        }
    }

    private void initPullToRefreshView() {
        pullToRefreshView = (PullToRefreshView) getSelfLayout().findViewById(R.id.swipe_to_refresh_component);

        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refreshing first clears the drawer's filters, with true passed, so the reload
                // uses the filter state after clearing. The pull view stays disabled until
                // allItemsCached, a load error or the next onResume enables it again.
                filtersAdapter.clearFilters(true);
                pullToRefreshView.setEnabled(false);

                // RequestType.IfNeeded is used when the adapter holds no list yet, and
                // RequestType.Force when it already shows one. Both ask for the first page from
                // offset 0.
                if (itemsListAdapter.getItems() == null) {
                    itemListDataModel.setListener(ItemsListFragmentPhone.this);
                    itemListDataModel.loadItems(
                            category,
                            ItemListDataModel.RequestType.IfNeeded,
                            0L,
                            NUMBER_OF_ITEMS_IN_PAGE,
                            filtersAdapter.getCurrentSortType(),
                            filtersAdapter.getCurrentFilters(),
                            filtersAdapter.getCurrentFacets());

                } else {
                    itemListDataModel.setListener(ItemsListFragmentPhone.this);
                    itemListDataModel.loadItems(
                            category,
                            ItemListDataModel.RequestType.Force,
                            0L,
                            NUMBER_OF_ITEMS_IN_PAGE,
                            filtersAdapter.getCurrentSortType(),
                            filtersAdapter.getCurrentFilters(),
                            filtersAdapter.getCurrentFacets()
                    );
                }
            }
        });
        // Disabled until onResume, so a pull cannot start a load before the adapter has its
        // delegate.
        pullToRefreshView.setEnabled(false);
    }

    private void initItemsList() {
        gridLayoutManager = new CustomGridLayoutManager(AppContextHolder.context);
        // Span sizes are measured against the span count that updateListMode sets. If
        // getSpanCount() returned 2, a progress row would take 2 cells and two cards would share a
        // row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // VIEW_TYPE_PROGRESS_BAR spans the whole row and VIEW_TYPE_EMPTY_GRID_ITEM spans
                // getEmptyGridItemSpan(). Every other type takes one cell, so in grid mode several cards share a row.
                switch (itemsListAdapter.getItemViewType(position)) {
                    case UpdatedItemsListAdapter.VIEW_TYPE_PROGRESS_BAR:
                        return itemsListAdapter.getSpanCount();
                    case UpdatedItemsListAdapter.VIEW_TYPE_EMPTY_GRID_ITEM:
                        return itemsListAdapter.getEmptyGridItemSpan();
                    default:
                        return 1;
                }
            }
        });

        itemsListView = (RecyclerView) getSelfLayout().findViewById(R.id.items_list_view);
        itemsListView.setLayoutManager(gridLayoutManager);
        itemsListView.setAdapter(itemsListAdapter);

        // Overscroll is turned off on the list, as it also is on the filters list below.
        CoreUtils.disableOverScroll(itemsListView);
    }

    private void initSidePanel() {
        ViewGroup sidePanel = (ViewGroup) getSelfLayout().findViewById(R.id.side_panel);
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) sidePanel.getLayoutParams();

        // The drawer takes 90% of the screen width, so a 1080 px screen gives 972 px; the int cast
        // drops any fraction.
        double COEFFICIENT_OF_DEPENDING_ON_THE_WIDTH_OF_THE_PERCENTAGE = 0.90;

        layoutParams.width = (int) (CoreUtils.getScreenWidth() * COEFFICIENT_OF_DEPENDING_ON_THE_WIDTH_OF_THE_PERCENTAGE);

        StickyListHeadersListView filtersListView = (StickyListHeadersListView) getSelfLayout().findViewById(R.id.filters_list_view);
        CoreUtils.disableOverScroll(filtersListView);
        filtersListView.setAreHeadersSticky(true);

        filtersListView.setAdapter(filtersAdapter);
        filtersListView.setVerticalScrollBarEnabled(false);

        applyFiltersButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.apply_filters_button);
        // Initial label only. countOfItemsFetched replaces it with the matching item count once
        // the first count arrives.
        applyFiltersButton.setText("Показать результат");

        applyFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting both flags before closing lets onDrawerClosed reload, and lets
                // freshItemListFetched track the filter change. Buffered impressions are sent
                // here, before the reload clears the list.
                filterChanged = true;
                reloadListOnDrawerClose = true;
                drawerLayout.closeDrawers();

                sendViewedItemsInGoogleTag();
            }
        });
    }

    private void subscribeOnArticlesInAddingProcessBuffer() {
        // Receives each new snapshot of article ids being added to the basket on the main thread
        // and passes it to the adapter to mark those cards. Errors and completion are ignored.
        addingArticlesBufferObserver = itemListFragmentPhoneModel
                .getArticlesInAddingProcessBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<Integer>>() {
                    @Override
                    public void onNext(ArrayList<Integer> addingArticlesBuffer) {
                        itemsListAdapter.checkItems(addingArticlesBuffer);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set here and cleared in onDestroyView, so adapter callbacks only reach the fragment
        // while its view exists.
        itemsListAdapter.setDelegate(this);

        // With no list yet, this only shows the updating state and spinner and does not send a
        // request itself.
        if (itemsListAdapter.getItems() == null) {
            pullToRefreshView.setState(PullToRefreshView.ViewStates.UPDATING);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // A list older than ItemListDataModel.actualityInterval seconds is reloaded from
            // offset 0. For example, with an interval of 300 a list 400 seconds old reloads, while
            // one 100 seconds old just hides the spinner.
            if (CoreUtils.secondsBetween(new Date(), itemsListAdapter.getDateOfActuality()) > ItemListDataModel.actualityInterval) {
                itemListDataModel.setListener(this);
                itemListDataModel.loadItems(
                        category,
                        ItemListDataModel.RequestType.IfNeeded,
                        0L,
                        NUMBER_OF_ITEMS_IN_PAGE,
                        filtersAdapter.getCurrentSortType(),
                        filtersAdapter.getCurrentFilters(),
                        filtersAdapter.getCurrentFacets()
                );
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }

            // The count is requested for the current filters in both cases, so the apply button
            // label matches the drawer on return.
            itemListDataModel.setListener(this);
            itemListDataModel.countItems(category, filtersAdapter.getCurrentFilters(), filtersAdapter.getCurrentFacets());
        }

        // The screen is tracked as "Список товаров | " followed by the category title, or as plain
        // "Список товаров" when there is no title.
        String screenTitle
                = getCurrentCategory() != null && getCurrentCategory().title != null ? "Список товаров | " + getCurrentCategory().title : "Список товаров";

        trackScreen(screenTitle);

        pullToRefreshView.setEnabled(true);

        // Sent only while dataForGoogleTagWasSended is false.
        sendOpenScreenEventInGoogleTag();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Teardown unregisters the resize handler and detaches the model listener. It then drops
        // view references together with their listeners and disposes the buffer subscription.
        // Pending impressions are sent last.
        NotificationCenter.getInstance().removeHandler(navigationViewResizeHandler);

        itemListDataModel.setListener(null);

        topPanel = null;

        drawerLayout.setDrawerListener((DrawerLayout.DrawerListener) null);
        drawerLayout = null;

        applyFiltersButton.setOnClickListener(null);
        applyFiltersButton = null;

        pullToRefreshView.setOnRefreshListener(null);
        pullToRefreshView = null;

        itemsListAdapter.setDelegate(null);

        if (addingArticlesBufferObserver != null && !addingArticlesBufferObserver.isDisposed()) {
            addingArticlesBufferObserver.dispose();
        }

        // Flushes whatever impressions this view collected before it goes away.
        sendViewedItemsInGoogleTag();
    }

    @Override
    public void setCategory(Category category) {
        // Only stores the value. The top panel title is read from it once, in initTopPanel.
        this.category = category;
    }

    @Override
    public void setPortal(Category portal) {
        this.portal = portal;
    }

    @Override
    public void setNeedDrawBackButtonInNavbar(boolean needBackButton) {
        this.needDrawBackButtonInNavbar = needBackButton;
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        // Overlay navigation bar mode for this screen.
        return NavigationBarMode.Overlay;
    }

    @Override
    protected View getLeftItem() {
        // A back button replaces the default left item only when
        // setNeedDrawBackButtonInNavbar(true) was called.
        return needDrawBackButtonInNavbar ? buildBackButton() : super.getLeftItem();
    }

    @Override
    public Category getCurrentCategory() {
        return category;
    }

    public Category getCurrentPortal() {
        return portal;
    }

    @Override
    public void itemLoaded(ItemCard item) {
        // The adapter reports each loaded card here, and it is queued for the impressions event.
        addItemToSendingBuffer(item);
    }

    @Override
    public void itemClicked(ItemCard item, ArrayList<ItemCard> items) {
        // The title is null when the category or its title is missing. The whole list and the
        // clicked card go to the pager so it opens at that card.
        String categoryTitle = getCurrentCategory() != null && getCurrentCategory().title != null ? category.title : null;

        AnalyticsHelper.trackClick(item, categoryTitle);

        NavigationActivity.getInstance().showItemsPagerAt(items, item, categoryTitle, "Catalog");
    }

    @Override
    public void addToFavoritesButtonClicked(final ItemCard itemCard) {
        // The subscription's disposable goes into disposableContainer. Both success and failure
        // call resetFavoritesButton for the card's article, and a failure also shows a snackbar.
        FavoritesDataProvider.getInstance()
                .addFavorite(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposableContainer.add(disposable);
                    }

                    @Override
                    public void onNext(StatusOnlyJM statusOnlyJM) {
                        if (itemsListAdapter != null) {
                            itemsListAdapter.resetFavoritesButton(itemCard.article);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.showSnackbar("Что-то пошло не так");

                        if (itemsListAdapter != null) {
                            itemsListAdapter.resetFavoritesButton(itemCard.article);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void removeFromFavoritesButtonClicked(final ItemCard itemCard) {
        // Same flow as addToFavoritesButtonClicked, but removing the favorite.
        FavoritesDataProvider.getInstance()
                .removeFavorite(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposableContainer.add(disposable);
                    }

                    @Override
                    public void onNext(StatusOnlyJM statusOnlyJM) {
                        if (itemsListAdapter != null) {
                            itemsListAdapter.resetFavoritesButton(itemCard.article);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.showSnackbar("Что-то пошло не так");

                        if (itemsListAdapter != null) {
                            itemsListAdapter.resetFavoritesButton(itemCard.article);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void buyButtonClicked(ItemCard item) {
        // Preorder items open the preorder screen; all other items go straight to the basket flow.
        if (item.isPreorder()) {
            NavigationActivity.getInstance().showPreorder(item);
        } else {
            addItemToBasket(item);
        }
    }

    @Override
    public void addToCompareButtonClicked(ItemCard item) {
        // The item is recorded for comparison under list name "Catalog", then its compare button
        // is refreshed.
        CompareManager.getInstance().addToCompare(item, "Catalog");
        itemsListAdapter.resetCompareButton(item.article);
    }

    @Override
    public void openCompareScreenForItem(ItemCard item) {
        // Opens the compare screen for the category that CompareManager holds for this article.
        CategoryForCompare category = CompareManager.getInstance().getCategoryForArticle(item.article);
        NavigationActivity.getInstance().showCompare(category);
    }

    @Override
    public void userScrolledToBottom() {
        itemListDataModel.setListener(this);
        // The next page starts at getRealItemsCount. For example, with 40 cards loaded and a page
        // size of 20, it asks for 20 items from offset 40, and they arrive in
        // newPortionOfItemsFetched.
        itemListDataModel.loadItems(
                category,
                ItemListDataModel.RequestType.None,
                itemsListAdapter.getRealItemsCount(),
                NUMBER_OF_ITEMS_IN_PAGE,
                filtersAdapter.getCurrentSortType(),
                filtersAdapter.getCurrentFilters(),
                filtersAdapter.getCurrentFacets()
        );
    }

    @Override
    public void listTypeButtonClicked() {
        // Cycles LIST to LIST_DETAILED to GRID and back to LIST; each step is saved by
        // updateListMode.
        switch (itemsListAdapter.getMode()) {
            case LIST:
                updateListMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
                break;
            case LIST_DETAILED:
                updateListMode(UpdatedItemsListAdapter.Mode.GRID);
                break;
            case GRID:
                updateListMode(UpdatedItemsListAdapter.Mode.LIST);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterButtonClicked() {
        // The filter drawer sits on the right edge, so it is opened with Gravity.RIGHT.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void sortButtonClicked() {

    }

    @Override
    public void updateListClicked(TopPanelView sender) {

    }

    @Override
    public void backButtonClicked() {

    }

    @Override
    public void sortingTypeChanged(String sortingType) {
        // Only raises the flags and closes the drawer; the reload itself happens in
        // onDrawerClosed.
        reloadListOnDrawerClose = true;

        sortTypeChanged = true;

        drawerLayout.closeDrawers();

        sendViewedItemsInGoogleTag();
    }

    @Override
    public void filterStateChanged(String filterName, boolean filterState) {
        // Toggling a filter only re-counts matching items so the apply button label updates. The
        // list itself reloads only when the user applies.
        itemListDataModel.setListener(this);
        itemListDataModel.countItems(category, filtersAdapter.getCurrentFilters(), filtersAdapter.getCurrentFacets());
    }

    @Override
    public void rangeStateChanged(String rangeName) {
        itemListDataModel.setListener(this);
        itemListDataModel.countItems(category, filtersAdapter.getCurrentFilters(), filtersAdapter.getCurrentFacets());
    }

    @Override
    public void saleLocationGroupInfoFetched(SaleLocationGroupInfo saleLocationGroupInfo) {
        // The first id is only stored. A later, different id clears the list and shows the
        // updating state, while the same id again changes nothing. For example, null then "A"
        // stores "A", and "A" then "B" clears.
        if (currentSaleLocation == null) {
            currentSaleLocation = saleLocationGroupInfo.saleLocationId;
        } else if (!currentSaleLocation.equals(saleLocationGroupInfo.saleLocationId)) {
            currentSaleLocation = saleLocationGroupInfo.saleLocationId;

            pullToRefreshView.setState(PullToRefreshView.ViewStates.UPDATING);

            itemsListAdapter.clear();
        }
    }

    @Override
    public void userBindedToSaleLocation(boolean success) {

    }

    @Override
    public void currentSaleLocationFetchedWithError(ErrorDescriptor error) {

    }

    @Override
    public void locationGroupsFetched(ArrayList<SaleLocationGroup> groups, String nextVersion) {

    }

    @Override
    public void locationGroupsFetchedWithError(ErrorDescriptor error, ArrayList<ErrorDescriptor> errors) {

    }

    @Override
    public void userSaleLocationIdSetted() {

    }

    @Override
    public void categoryHasBeenFound(Category category) {
        // Only stores the category; the top panel title is not refreshed here.
        setCategory(category);
    }

    @Override
    public void categoryHasntBeenFound() {

    }

    @Override
    public void freshItemListFetched(ArrayList<ItemCard> items, ArrayList<FilterGroup> filterGroups, long totalItems) {
        // filterChanged is cleared inside trackFiltersChange, so when a response has no filter
        // groups the flag stays set until a later response brings them.
        if (filterChanged && filterGroups != null) {
            trackFiltersChange(filterGroups);
        }

        if (sortTypeChanged) {
            trackSortChange();
        }

        progressBar.setVisibility(View.GONE);

        // Refreshing stops here only for a non-empty list. An empty list stops it in the branch at
        // the end of this method.
        if ((pullToRefreshView != null) && (items != null) && (items.size() > 0)) {
            pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
        }

        if ((items != null) && (!items.isEmpty()) && (itemsListAdapter != null)) {
            for (ItemCard item : items) {
                // Category and portal are stamped only when a category is set. listName is always
                // set, because addItemToSendingBuffer ignores cards without one.
                if (getCurrentCategory() != null) {
                    item.category = getCurrentCategory();
                    item.portal = getCurrentPortal();
                }

                item.listName = "Catalog";
            }

            // Replaces the adapter's list, along with the total count reported by the server.
            itemsListAdapter.setItems(items, totalItems);
        }

        if ((filterGroups != null) && (!filterGroups.isEmpty()) && (filtersAdapter != null)) {

            for (Iterator<FilterGroup> iterator = filterGroups.iterator(); iterator.hasNext(); ) {
                FilterGroup filterGroup = iterator.next();

                // Drops any group titled "Акции", ignoring case. The iterator's remove is used
                // because removing from the list inside a for-each would throw
                // ConcurrentModificationException.
                if (filterGroup.title != null && filterGroup.title.equalsIgnoreCase("Акции")) {
                    iterator.remove();
                }
            }

            // removing selectors with an empty title from the filter list
            for (int i = 0; i < filterGroups.size(); i++) {
                FilterGroup filterGroup = filterGroups.get(i);
                if (filterGroup.filterSelectors != null) {
                    for (Iterator<FilterSelector> iterator = filterGroup.filterSelectors.iterator(); iterator.hasNext(); ) {
                        if (iterator.next().title.equals("")) {
                            iterator.remove();
                        }
                    }
                }
            }
            // Filters are replaced only when the response has at least one group, so an empty or
            // null group list keeps the drawer's previous filters.
            filtersAdapter.setFilters(filterGroups);
        }

        // An empty list hides both the list and the pull view and shows the empty text. A null
        // list leaves visibility as it was.
        if (items != null && items.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
            pullToRefreshView.setVisibility(View.GONE);
            itemsListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else if (items != null) {
            pullToRefreshView.setVisibility(View.VISIBLE);
            itemsListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void freshItemListFetchedWithError(ErrorDescriptor error) {
        // Shows a snackbar, stops the refresh state and re-enables pulling, so the user can retry.
        CoreUtils.showSnackbar("Что-то пошло не так");

        pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
        pullToRefreshView.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void newPortionOfItemsFetched(ArrayList<ItemCard> items, long totalItems) {
        // Appends the page with the same stamping as freshItemListFetched; a null page is ignored.
        if (items != null) {
            for (ItemCard item : items) {
                if (getCurrentCategory() != null) {
                    item.portal = getCurrentPortal();
                    item.category = getCurrentCategory();
                }

                item.listName = "Catalog";
            }

            itemsListAdapter.addItems(items, totalItems);
        }
    }

    @Override
    public void countOfItemsFetched(int count) {
        // The button can be null once onDestroyView has run. Zero disables it. Any other count
        // gives "Показать N" plus the noun form BasketUtils.declineProducts returns for N.
        if (applyFiltersButton != null) {
            if (count == 0) {
                applyFiltersButton.setText("Ничего не найдено");
                applyFiltersButton.setEnabled(false);
            } else {
                applyFiltersButton.setText("Показать " + count + " " + BasketUtils.declineProducts(count));
                applyFiltersButton.setEnabled(true);
            }
        }
    }

    @Override
    public void userCanSort() {
        // Lets the filters adapter offer its additional sort options.
        filtersAdapter.setOtherSorts();
    }

    @Override
    public void allItemsCached() {
        // Re-enables pull to refresh once the model reports that all items are cached.
        pullToRefreshView.setEnabled(true);
    }

    @Override
    public void positiveButtonClicked(CustomDialogFragment dialog) {
        dialog.dismiss();

        // Basket dialogs are told apart by their positive button text: "Авторизоваться" opens the
        // profile, and "Оформить" opens the basket.
        if ("Авторизоваться".equals(dialog.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(dialog.getPositiveButtonText())) {
            NavigationActivity.getInstance().showBasket();
        }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment dialog) {
        dialog.dismiss();

        ItemCard itemCard = dialog.getItemCard();

        // Only an incompatible-basket style dialog that carries a card and has "Очистить" as its
        // negative button leads to adding that card to a new basket.
        if ((itemCard != null) && ("Очистить".equals(dialog.getNegativeButtonText()))) {
            addItemToNewBasket(itemCard);
        }
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialog) {

    }

    @Override
    public void fragmentCancelled(CustomDialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void checkBoxIsChanged(CompoundButton checkBox, boolean isChecked) {

    }

    @Override
    public void customViewClicked(CustomDialogFragment dialog, View customView) {

    }

    private void updateListMode(UpdatedItemsListAdapter.Mode mode) {
        switch (mode) {
            case LIST:
                itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.LIST);
                // The top panel gets the mode the button will switch to next, matching the cycle
                // in listTypeButtonClicked. In GRID, for example, it gets LIST. The chosen mode's
                // code is saved for onViewCreated.
                topPanel.setListMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);

                UserSettingsManager.getInstance().putInt(UpdatedItemsListAdapter.Mode.LIST.getCode(), UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE);
                break;
            case LIST_DETAILED:
                itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
                topPanel.setListMode(UpdatedItemsListAdapter.Mode.GRID);

                UserSettingsManager.getInstance().putInt(UpdatedItemsListAdapter.Mode.LIST_DETAILED.getCode(), UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE);
                break;
            case GRID:
                itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.GRID);
                topPanel.setListMode(UpdatedItemsListAdapter.Mode.LIST);

                UserSettingsManager.getInstance().putInt(UpdatedItemsListAdapter.Mode.GRID.getCode(), UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE);
                break;
            default:
                break;
        }

        // Read after setMode so the grid matches the new mode; otherwise the spans from the lookup
        // above would not fit.
        gridLayoutManager.setSpanCount(itemsListAdapter.getSpanCount());
    }

    protected void addItemToBasket(final ItemCard item) {
        // onNext is ignored. An UnauthorizedUserException or IncompatibleBasketStateException
        // opens a dialog with this fragment as listener, so its buttons arrive in
        // positiveButtonClicked and negativeButtonClicked. Any other error shows its message in a
        // snackbar.
        itemListFragmentPhoneModel.addItemToBasket(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposableContainer.add(disposable);
                    }

                    @Override
                    public void onNext(Integer count) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), ItemsListFragmentPhone.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), ItemsListFragmentPhone.this);
                        } else {
                            CoreUtils.showSnackbar(e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    protected void addItemToNewBasket(final ItemCard itemCard) {
        // On success, the add is tracked with the category title, or null when there is none, and
        // the basket opens. Errors only show their message.
        itemListFragmentPhoneModel.addItemToNewBasket(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(Integer integer) {

                        String categoryTitle
                                = getCurrentCategory() != null && getCurrentCategory().title != null ? category.title : null;

                        AnalyticsHelper.trackAddToBasket(itemCard, categoryTitle, AnalyticsHelper.TypeOffAddingBasket.ADD_ITEM_TO_BASKET);

                        NavigationActivity.getInstance().showBasket();
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void sendOpenScreenEventInGoogleTag() {
        // Missing portal or category fields are sent as "(not set)". This method does not raise
        // dataForGoogleTagWasSended itself.
        if (!dataForGoogleTagWasSended) {
            GoogleTagTracker.getInstance()
                    .sendScreenEvent(
                            "Catalog",
                            "Catalog",
                            portal != null && portal.title != null ? portal.title : "(not set)",
                            category != null && category.title != null ? category.title : "(not set)",
                            category != null && category.id != null ? category.id : "(not set)",
                            null, null, null, null, null, null, null, null, null, null);
        }
    }

    private void sendViewedItemsInGoogleTag() {
        // Cards are sorted by position, so positions 5, 1, 3 are sent as 1, 3, 5, under
        // "impressions". Afterwards the flag is raised and the buffer emptied. Until that flag is
        // cleared, this method and sendOpenScreenEventInGoogleTag do nothing.
        if (!dataForGoogleTagWasSended) {

            if (unsendedItems != null && !unsendedItems.isEmpty()) {
                List<ItemCard> sortedItems = new ArrayList<>();
                sortedItems.addAll(unsendedItems);
                Collections.sort(sortedItems, new Comparator<ItemCard>() {
                    @Override
                    public int compare(ItemCard o1, ItemCard o2) {
                        return Integer.valueOf(o1.position).compareTo(o2.position);
                    }
                });

                Map<String, Object> params = new HashMap<>();

                if (sortedItems != null) {
                    params.put("impressions", sortedItems);
                }

                GoogleTagTracker.getInstance()
                        .sendOwoxEvent("Non-Interactions", "show", "products", null,
                                null, null, "Catalog", null, null, null, null,
                                null, null, params);

                dataForGoogleTagWasSended = true;

                unsendedItems.clear();
            } else {
                // An empty buffer only logs and leaves the flag unchanged, so a later flush can
                // still send.
                CoreUtils.logDebug(TAG, "GOOGLE TAG: buffer of unsended items is empty");
            }
        }
    }

    private void addItemToSendingBuffer(ItemCard item) {
        // Cards without a listName are never buffered.
        if (item == null || item.listName == null) {
            return;
        }

        boolean itemWithCurrentArticleAndListNameExistInBuffer = false;

        // Linear scan that treats a card as a duplicate when article and listName both match,
        // whatever the set's own equality says.
        for (ItemCard itemCard : unsendedItems) {
            if (itemCard.article == item.article && itemCard.listName.equals(item.listName)) {
                itemWithCurrentArticleAndListNameExistInBuffer = true;
                break;
            }
        }

        if (!itemWithCurrentArticleAndListNameExistInBuffer) {
            if (unsendedItems == null) {
                unsendedItems = new HashSet<>();
            }

            unsendedItems.add(item);
        }

    }

    private void trackFiltersChange(ArrayList<FilterGroup> filterGroups) {
        // Sends one event for each group in the list. The action is the group title, and the label
        // joins its selector titles with commas, so selectors "A" and "B" give "A,B". A group with
        // no selectors gets a null label.
        if (filterGroups != null) {
            int size = filterGroups.size();

            for (int i = 0; i < size; i++) {
                FilterGroup filterGroup = filterGroups.get(i);

                String action = filterGroup.title;
                String label = null;

                if (filterGroup.filterSelectors != null) {

                    for (FilterSelector filterSelector : filterGroup.filterSelectors) {
                        label
                                = label == null ? filterSelector.title : label + "," + filterSelector.title;
                    }
                }

                GoogleTagTracker
                        .getInstance()
                        .sendOwoxEvent("Interactions", "apply", "filter", action,
                                label, null, "Catalog", null, null,
                                null, null, null, null, null);
            }

            filterChanged = false;

        } else {
            GoogleTagTracker
                    .getInstance()
                    .sendOwoxEvent("Interactions", "apply", "filter", null,
                            null, null, "Catalog", null, null,
                            null, null, null, null, null);

        }
    }

    private void trackSortChange() {
        // The action is the current sort type's toString value; afterwards the flag is cleared so
        // the next reload is not tracked again.
        GoogleTagTracker
                .getInstance()
                .sendOwoxEvent("Interactions", "apply", "sort",
                        filtersAdapter.getCurrentSortType().toString(), null,
                        null, "Catalog", null, null,
                        null, null, null, null, null);

        sortTypeChanged = false;
    }

    /**
     * Receives NotificationCenter messages whose obj is a Map holding the payload under
     * NotificationCenter.Keys.NOTIFICATION_DATA.
     */
    private class NavigationViewResizeHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Map msgObj = (Map) msg.obj;
            NavigationViewResizeNotificationData notificationData =
                    (NavigationViewResizeNotificationData) msgObj.get(NotificationCenter.Keys.NOTIFICATION_DATA);

            if (notificationData != null) {
                // Only an enlarged navigation view closes the drawer. The null check covers a
                // message arriving after onDestroyView has dropped drawerLayout.
                if (notificationData.enlarged) {
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        }
    }
}
