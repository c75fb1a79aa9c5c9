/*
 * Shows a phone screen listing the accessories of one product card, fetched through
 * AccesouriesDataModel and drawn by UpdatedItemsListAdapter in a RecyclerView with a list,
 * detailed-list or grid layout. The caller hands over the product and title with
 * setItemCardForThisFragment before the view exists. The view setup then builds the top panel, the
 * pull-to-refresh container, the list and a right-hand filter drawer. The fetched list is cached
 * in currentItemArray, and sorting by price reorders a copy of it locally without a new request.
 * Item impressions are collected in unsendedItems and sent once as a Google Tag event. Basket,
 * favorites and compare taps are handled through the adapter and dialog delegate callbacks.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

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
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.item.ItemCard;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the delegate for four collaborators: the items adapter, the filters adapter, the top
 * panel and the basket dialogs. Each callback below is reached from one of them.
 */
public class AccesuarsListFragmentPhone extends NavigationFragment implements UpdatedItemsListAdapter.UpdatedItemsListAdapterDelegate, CustomDialogFragment.CustomDialogListener,
        FiltersAdapter.FiltersAdapterDelegate, TopPanelView.TopPanelViewDelegate {
    private static final String TAG = AccesuarsListFragmentPhone.class.getSimpleName();
    /**
     * Both scroll thresholds are read from integer resources when the class loads, so
     * AppContextHolder.context must already be set by then. They are dp values and are converted
     * to pixels at each comparison.
     */
    private static final int MIN_DELTA_FOR_SCROLL_DOWN = AppContextHolder.context.getResources().getInteger(R.integer.min_delta_for_scroll_down);
    private static final int MIN_DELTA_FOR_SCROLL_UP = AppContextHolder.context.getResources().getInteger(R.integer.min_delta_for_scroll_up);

    protected TopPanelView topPanel;
    private DrawerLayout drawerLayout;
    private RecyclerView itemsListView;
    private MaterialStandardButton applyFiltersButton;
    private PullToRefreshView pullToRefreshView;
    private UpdatedItemsListAdapter itemsListAdapter;
    private FiltersAdapter filtersAdapter;
    /**
     * Set only by the apply-filters button. onDrawerClosed reads it so the list is rebuilt after
     * the drawer has finished closing, not while it is still animating.
     */
    private boolean reloadListOnDrawerClose = false;
    private TextView emptyView;
    private CustomProgressBar progressBar;

    /**
     * The last list returned by the server, in server order. Sorting always works on a clone, so
     * the "Мы рекомендуем" choice can restore this order.
     */
    private ArrayList<ItemCard> currentItemArray;
    private ItemCard itemCard;
    private String label;
    private String currentSortName = "Мы рекомендуем";

    private boolean needDrawBackButtonInNavbar = false;
    /**
     * Article of the product whose accessories are currently loaded, or -1 before the first
     * successful load. onResume compares it with itemCard.article to decide whether the shown list
     * is stale.
     */
    private int currentArticleItemCard = -1;
    /**
     * Raised by sortingTypeChanged and cleared by trackSortChange. The sort analytics event is
     * therefore sent on the next list update, not when the user taps.
     */
    private boolean sortTypeChanged;
    /**
     * Impressions waiting to be reported. Entries are deduplicated by article plus listName in
     * addItemToSendingBuffer and flushed by sendViewedItemsInGoogleTag.
     */
    private Set<ItemCard> unsendedItems;

    private AccesouriesDataModel accesouriesDataModel = new AccesouriesDataModel();
    private CustomGridLayoutManager gridLayoutManager;
    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;
    private NavigationViewResizeHandler navigationViewResizeHandler = new NavigationViewResizeHandler();

    /**
     * The adapters are created here rather than in onCreateView, so they and their contents
     * outlive view recreation. onResume re-attaches the delegates because onDestroyView detaches
     * the items adapter's delegate.
     */
    public AccesuarsListFragmentPhone() {
        itemsListAdapter = new UpdatedItemsListAdapter("Catalog");
        itemsListAdapter.setDelegate(this);
        filtersAdapter = new FiltersAdapter(AppContextHolder.context, true);
        filtersAdapter.setDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.accessories_list_fragment_phone, container, false);
    }

    /**
     * setItemCardForThisFragment must already have been called, because the setup below calls
     * label.isEmpty(). The impressions buffer is reset on every view creation.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (unsendedItems == null) {
            unsendedItems = new HashSet<>();
        } else {
            unsendedItems.clear();
        }
        // initDrawerLayout also creates the top panel and the list. It has to run before
        // updateListMode, which uses topPanel and gridLayoutManager.
        initDrawerLayout();
        subscribeOnArticlesInAddingProcessBuffer();
        // The stored mode is mapped 0 to LIST, 1 to LIST_DETAILED and 2 to GRID. Any other value
        // leaves the adapter in its current mode and the span count unchanged.
        int mode = UserSettingsManager.getInstance().getInt(UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE);
        switch (mode) {
            case 0:
                updateListMode(UpdatedItemsListAdapter.Mode.LIST);
                break;
            case 1:
                updateListMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
                break;
            case 2:
                updateListMode(UpdatedItemsListAdapter.Mode.GRID);
                break;
        }
    }

    private void initDrawerLayout() {
        drawerLayout = getSelfLayout().findViewById(R.id.filter_drawer);
        // LOCK_MODE_LOCKED_CLOSED stops the user from swiping the drawer open. It still opens from
        // code, as in filterButtonClicked.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The flag is cleared before reloading, so a later close without pressing apply
                // does not reload again. The current sort is reapplied to the cached list with no
                // network call. This assumes currentItemArray has been loaded, since
                // checkSortingIfNeeded clones it.
                if (reloadListOnDrawerClose) {
                    reloadListOnDrawerClose = false;
                    progressBar.setVisibility(View.VISIBLE);
                    itemsListAdapter.clear();
                    if (filtersAdapter != null) {
                        checkSortingIfNeeded(filtersAdapter.getCurrentSortType().toString());
                    }
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        initTopPanel();
        initProgressBar();
        initPullToRefreshView();
        initItemsList();
        initSidePanel();
        initEmptyView();
    }

    private void initTopPanel() {
        topPanel = getSelfLayout().findViewById(R.id.top_panel);
        topPanel.setDelegate(this);
        // Both the filter and the list-mode buttons start disabled. Nothing in this class enables
        // them again.
        topPanel.setFilterButtonsEnabled(false);
        topPanel.setListModeButtonEnabled(false);
        // An empty label falls back to a default title, which is then stored in label. The text is
        // shown in upper case either way.
        if (label.isEmpty()) {
            label = "Аксессуары";
            topPanel.setText(label.toUpperCase());
        } else {
            topPanel.setText(label.toUpperCase());
        }

    }

    private void initProgressBar() {
        progressBar = getSelfLayout().findViewById(R.id.custom_progress_bar);
    }

    private void initPullToRefreshView() {
        pullToRefreshView = getSelfLayout().findViewById(R.id.swipe_to_refresh_component);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh clears all filters and fetches the list again from the server. The
                // control disables itself for the duration of the request. updateAccessoriesList
                // re-enables it when a non-empty result arrives, and
                // updateAccessoriesListWithError re-enables it on failure.
                filtersAdapter.clearFilters(true);
                pullToRefreshView.setEnabled(false);
                requestAccessories();
            }
        });
        // Stays disabled until onResume enables it, so a pull cannot start a request before the
        // fragment is resumed.
        pullToRefreshView.setEnabled(false);
    }

    private void initItemsList() {
        gridLayoutManager = new CustomGridLayoutManager(AppContextHolder.context);
        // VIEW_TYPE_PROGRESS_BAR spans the full row and VIEW_TYPE_EMPTY_GRID_ITEM uses the adapter's
        // empty-grid span. Every other type takes one cell, so in grid mode ordinary cards sit side by side.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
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
        itemsListView = getSelfLayout().findViewById(R.id.items_list_view);
        itemsListView.setLayoutManager(gridLayoutManager);
        itemsListView.setAdapter(itemsListAdapter);
        itemsListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A positive dy means content moved up, that is, the user scrolls down. Only a
                // single scroll event larger than the threshold toggles the bars. For example,
                // with a 10 dp threshold, small steady drags of a few pixels never hide the tab
                // bar.
                if (dy > 0) { // Если список листают вниз
                    if (Math.abs(dy) > CoreUtils.dpToPx(MIN_DELTA_FOR_SCROLL_DOWN)) {
                        CoreUtils.logDebug(TAG, "Здесь скрываем tabbar");
                        NavigationActivity.getInstance().hideTabBar();
                        NavigationActivity.getInstance().collapseNavigation();
                    }
                } else if (dy < 0) { // Если список листают вверх
                    if (Math.abs(dy) > CoreUtils.dpToPx(MIN_DELTA_FOR_SCROLL_UP)) {
                        CoreUtils.logDebug(TAG, "Здесь делаем tabbar видимым");
                        NavigationActivity.getInstance().showTabBar();
                        NavigationActivity.getInstance().expandNavigation();
                    }
                }
            }
        });
        CoreUtils.disableOverScroll(itemsListView);
    }

    private void initSidePanel() {
        ViewGroup sidePanelContainerView = ((ViewGroup) getSelfLayout().findViewById(R.id.side_panel));
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) sidePanelContainerView.getLayoutParams();
        // The filter drawer is sized to 90% of the screen width. For example, a 1080 px wide
        // screen gives 972 px.
        layoutParams.width = (int) (CoreUtils.getScreenWidth() * 0.9);

        final StickyListHeadersListView filtersListView = getSelfLayout().findViewById(R.id.filters_list_view);
        CoreUtils.disableOverScroll(filtersListView);
        filtersListView.setAreHeadersSticky(true);
        filtersListView.setAdapter(filtersAdapter);
        filtersListView.setVerticalScrollBarEnabled(false);

        applyFiltersButton = getSelfLayout().findViewById(R.id.apply_filters_button);
        applyFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the flag before closeDrawers lets onDrawerClosed perform the reload. The
                // impressions collected so far are flushed before the list is replaced.
                reloadListOnDrawerClose = true;
                drawerLayout.closeDrawers();
                sendViewedItemsInGoogleTag();
            }
        });
    }

    /**
     * Fetches the accessories of itemCard and delivers the result on the main thread. The
     * subscription is added to disposableContainer with the fragment's other requests. On success
     * it caches the list and the article it belongs to, then shows the list in server order. It
     * does not apply the current sort.
     */
    public void requestAccessories() {
        accesouriesDataModel.requestAccessories(itemCard).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<ItemCard>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposableContainer.add(disposable);
                    }

                    @Override
                    public void onNext(ArrayList<ItemCard> accessoriesList) {
                        currentItemArray = accessoriesList;
                        // Recording the article here is what lets onResume skip the reload when
                        // the same product is shown again.
                        currentArticleItemCard = itemCard.article;
                        updateAccessoriesList(accessoriesList);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.logDebug(TAG, e.getMessage());
                        // Any failure produces the same generic snackbar. The exception text only
                        // goes to the debug log.
                        updateAccessoriesListWithError(e.getLocalizedMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void initEmptyView() {
        emptyView = getSelfLayout().findViewById(R.id.empty_text);
        emptyView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        emptyView.setText("Извините, по Вашему запросу ничего не найдено");
        RelativeLayout.LayoutParams emptyViewLayoutParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
        // A verb value of -1 is RelativeLayout.TRUE, so the empty-result text is centred in its
        // parent.
        emptyViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        emptyView.setLayoutParams(emptyViewLayoutParams);
    }

    /**
     * Shared by the network path and the local sort path. It reports a pending sort change, hides
     * the progress bar, and then takes one of three branches. A null list only hides the progress
     * bar. An empty list hides the pull-to-refresh container and the list and shows the empty
     * text. A non-empty list fills the adapter and updates the apply button's count.
     */
    private void updateAccessoriesList(ArrayList<ItemCard> accessoriesList) {
        if (sortTypeChanged) {
            trackSortChange();
        }
        progressBar.setVisibility(View.GONE);
        if (pullToRefreshView != null && accessoriesList != null && accessoriesList.size() > 0) {
            pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
            pullToRefreshView.setEnabled(true);
        }
        if (accessoriesList != null && !accessoriesList.isEmpty() && itemsListAdapter != null) {
            itemsListAdapter.setItems(accessoriesList, accessoriesList.size());
            // The button text carries the count and the word form returned by
            // BasketUtils.declineProducts. For 5 items it reads "Показать 5 " followed by
            // declineProducts(5).
            applyFiltersButton.setText("Показать " + accessoriesList.size() + " " + BasketUtils.declineProducts(accessoriesList.size()));
        }
        if (accessoriesList != null && accessoriesList.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
            pullToRefreshView.setVisibility(View.GONE);
            itemsListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The error text passed in is not shown. The user always gets the same generic message, and
     * pull-to-refresh is re-enabled so the request can be retried.
     */
    private void updateAccessoriesListWithError(String error) {
        CoreUtils.showSnackbar("Что-то пошло не так");
        pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
        pullToRefreshView.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Подписываемся на буфер артикулов, находящихся в процессе добавления в корзину.
     */
    private void subscribeOnArticlesInAddingProcessBuffer() {
        // The disposable is kept in addingArticlesBufferObserver rather than disposableContainer
        // and is disposed explicitly in onDestroyView. A new subscription is made on each view
        // creation.
        addingArticlesBufferObserver = accesouriesDataModel.getArticlesInAddingProcessBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<Integer>>() {
                    @Override
                    public void onNext(ArrayList<Integer> articlesInProcess) {
                        CoreUtils.logDebug(TAG, "subscribeOnArticlesInAddingPProcessBuffer " + articlesInProcess.size() + "currentArticleItemCard " + currentArticleItemCard);
                        // после загрузки аксессуаров артикулы из буфера не отмечаются
                        if (currentArticleItemCard != -1) {
                            // Once a product's accessories have loaded (article not -1), the
                            // received list is emptied before it reaches the adapter. checkItems
                            // then gets an empty list.
                            if (!articlesInProcess.isEmpty()) {
                                articlesInProcess.clear();
                            }
                        }
                        itemsListAdapter.checkItems(articlesInProcess);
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
        // The list is rebuilt when the adapter has no items, nothing has loaded yet, or the loaded
        // article differs from the current item. For example, after loading for article 100 and
        // returning with itemCard.article 200, the adapter is cleared and the progress bar is
        // shown. Otherwise the cached list stays and only the apply-button count is refreshed.
        if ((itemsListAdapter.getItems() == null || itemsListAdapter.getItems().isEmpty())
                || currentArticleItemCard == -1
                || currentArticleItemCard != itemCard.article) {
            // getItems() has already been called on itemsListAdapter just above, so this check
            // does not guard that earlier call.
            if (itemsListAdapter != null) {
                itemsListAdapter.clear();
            }
            pullToRefreshView.setState(PullToRefreshView.ViewStates.UPDATING);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
            if (currentItemArray != null && !currentItemArray.isEmpty()) {
                applyFiltersButton.setText("Показать " + currentItemArray.size() + " " + BasketUtils.declineProducts(currentItemArray.size()));
            }
        }
        trackItem();
        // Pull-to-refresh is enabled on every resume, whichever branch ran.
        pullToRefreshView.setEnabled(true);
        restoreDelagates();
    }

    private void trackItem() {
        // The screen name is built from the product title with a fixed section suffix, so each
        // product's accessories screen is tracked separately.
        trackScreen("Карточка товара | " + itemCard.buildTitle() + " | Аксессуары");
    }

    private void restoreDelagates() {
        if (itemsListAdapter != null) {
            itemsListAdapter.setDelegate(this);
        }
        if (filtersAdapter != null) {
            filtersAdapter.setDelegate(this);
        }
    }

    /**
     * Releases what the view used: the resize handler, listeners, view references and the basket
     * buffer subscription. It then flushes any pending impressions and resets the buy buttons. The
     * tab bar and navigation are shown again because scrolling down may have hidden them, and they
     * would otherwise stay hidden on the next screen. The adapters themselves are kept for the
     * next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationCenter.getInstance().removeHandler(navigationViewResizeHandler);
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
        sendViewedItemsInGoogleTag();
        itemsListAdapter.resetAllBuyButtons();
        NavigationActivity.getInstance().showTabBar();
        NavigationActivity.getInstance().expandNavigation();
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.Overlay;
    }

    @Override
    protected View getLeftItem() {
        return buildBackButton();
    }

    //______________________________________________________________________________________________
    // TopPanelView.TopPanelViewDelegate
    //______________________________________________________________________________________________

    @Override
    public void listTypeButtonClicked() {
        // Each tap advances the mode in a fixed cycle: LIST, then LIST_DETAILED, then GRID, then
        // back to LIST.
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
        }
    }

    @Override
    public void filterButtonClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void sortButtonClicked() {

    }

    @Override
    public void updateListClicked(TopPanelView topPanel) {
    }

    @Override
    public void backButtonClicked() {

    }

    /**
     * Sets the adapter mode and saves it under ITEMS_LIST_MODE. The top panel is given the mode a
     * further tap will switch to: LIST shows LIST_DETAILED, LIST_DETAILED shows GRID, GRID shows
     * LIST. The span count is refreshed last because it depends on the adapter's new mode.
     */
    private void updateListMode(UpdatedItemsListAdapter.Mode changedList) {
        switch (changedList) {
            case LIST:
                itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.LIST);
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
        }

        gridLayoutManager.setSpanCount(itemsListAdapter.getSpanCount());
    }

    /**
     * Must be called before the view is created. initTopPanel reads label, and requestAccessories,
     * onResume and trackItem dereference itemCard. No copy is made, so the fragment keeps the
     * caller's card object.
     */
    public void setItemCardForThisFragment(ItemCard itemCard, String label) {
        this.itemCard = itemCard;
        this.label = label;
    }

    //______________________________________________________________________________________________
    // FiltersAdapter.FiltersAdapterDelegate
    //______________________________________________________________________________________________
    @Override
    public void sortingTypeChanged(String sortName) {
        // The drawer is closed and the adapter cleared at once, unlike the apply button, which
        // waits for onDrawerClosed. The analytics flag is consumed when checkSortingIfNeeded
        // redraws the list.
        sortTypeChanged = true;
        drawerLayout.closeDrawers();

        sendViewedItemsInGoogleTag();
        if (itemsListAdapter != null) {
            itemsListAdapter.clear();
        }
        checkSortingIfNeeded(sortName);
    }

    /**
     * Works on a shallow clone, so currentItemArray keeps server order. "Сначала дорогие" sorts by
     * price descending and "Сначала недорогие" by price ascending. "Мы рекомендуем" shows the
     * clone unsorted. Any other name redraws nothing, which leaves the adapter as its caller left
     * it. The method requires currentItemArray to be non-null.
     */
    private void checkSortingIfNeeded(String sortType) {
        ArrayList<ItemCard> mCurrentItemArray = (ArrayList<ItemCard>) currentItemArray.clone();
        if (sortType.equals("Сначала дорогие")) {
            Collections.sort(mCurrentItemArray, new PriceSortComparatorByIncrease());
            updateAccessoriesList(mCurrentItemArray);
        } else {
            if (sortType.equals("Сначала недорогие")) {
                Collections.sort(mCurrentItemArray, new PriceSortComparatorByDecrease());
                updateAccessoriesList(mCurrentItemArray);
            } else {
                if (sortType.equals("Мы рекомендуем")) {
                    updateAccessoriesList(mCurrentItemArray);
                }
            }
        }
    }

    @Override
    public void filterStateChanged(String filterName, boolean isExpanded) {

    }

    @Override
    public void rangeStateChanged(String filterName) {

    }

    //______________________________________________________________________________________________
    // UpdatedItemsListAdapter.UpdatedItemsListAdapterDelegate
    //______________________________________________________________________________________________

    @Override
    public void itemLoaded(ItemCard itemCard) {
        // The adapter reports each item it binds. These become the impressions sent later by
        // sendViewedItemsInGoogleTag.
        addItemToSendingBuffer(itemCard);
    }

    @Override
    public void itemClicked(ItemCard selectedItemCard, ArrayList<ItemCard> items) {
        AnalyticsHelper.trackClick(selectedItemCard, "Аксессуары");
        // The whole current list is passed on, so the pager opened at the selected card can page
        // through the others.
        NavigationActivity.getInstance().showItemsPagerAt(items, selectedItemCard, "Аксессуары", "Catalog");
    }

    @Override
    public void addToFavoritesButtonClicked(final ItemCard itemCard) {
        // The favorite button is reset on both success and failure, so the adapter redraws it from
        // the stored state either way. Only a failure shows a message. The null check covers a
        // response arriving once the adapter reference is gone.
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
        // Mirrors addToFavoritesButtonClicked: both outcomes reset the button, and errors also
        // show a generic snackbar.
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
    public void buyButtonClicked(ItemCard itemCard) {
        // Preorder items go to the preorder screen. All others go through the normal basket flow,
        // which may open a dialog.
        if (itemCard.isPreorder()) {
            NavigationActivity.getInstance().showPreorder(itemCard);
        } else {
            addItemToBasket(itemCard);
        }
    }

    @Override
    public void addToCompareButtonClicked(ItemCard itemCard) {
        CompareManager.getInstance().addToCompare(itemCard, "Catalog");
        // The compare button is refreshed right after adding, because CompareManager is called
        // synchronously here.
        itemsListAdapter.resetCompareButton(itemCard.article);
    }

    @Override
    public void openCompareScreenForItem(ItemCard itemCard) {
        CategoryForCompare category = CompareManager.getInstance().getCategoryForArticle(itemCard.article);
        NavigationActivity.getInstance().showCompare(category);
    }

    @Override
    public void userScrolledToBottom() {

    }

    /**
     * Пытаемся добавить товар в корзину, можем получить ошибку, если пользователь не авторизован
     * или корзина находится в несовместимом состоянии.
     */
    protected void addItemToBasket(final ItemCard itemCard) {
        // A successful add gives no feedback here because onNext is empty. The two typed errors
        // open dialogs with this fragment as the listener. The user's answer then comes back
        // through positiveButtonClicked or negativeButtonClicked. Any other error shows its
        // message in a snackbar.
        accesouriesDataModel.addItemToBasket(itemCard).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposableContainer.add(disposable);
                    }

                    @Override
                    public void onNext(Integer integer) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), AccesuarsListFragmentPhone.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), AccesuarsListFragmentPhone.this);
                        } else {
                            CoreUtils.showSnackbar(e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Добавляем товар в новую корзину и после успешного добавления открываем корзину.
     */
    protected void addItemToNewBasket(final ItemCard itemCard) {
        // Reached from negativeButtonClicked when the user agrees to clear an incompatible basket.
        // Only a successful result records the add-to-basket event and opens the basket.
        accesouriesDataModel.addItemToNewBasket(itemCard).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposableContainer.add(disposable);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        AnalyticsHelper.trackAddToBasket(itemCard, "Аксессуары", AnalyticsHelper.TypeOffAddingBasket.ADD_ITEM_TO_BASKET);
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

    //______________________________________________________________________________________________
    // CustomDialogFragment.CustomDialogListener
    //______________________________________________________________________________________________

    @Override
    public void positiveButtonClicked(CustomDialogFragment dialogFragment) {
        // The action is chosen by the dialog's positive button text. "Авторизоваться" opens the
        // profile for login, and "Оформить" opens the basket. Any other text only dismisses the
        // dialog.
        dialogFragment.dismiss();
        if ("Авторизоваться".equals(dialogFragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else {
            if ("Оформить".equals(dialogFragment.getPositiveButtonText())) {
                NavigationActivity.getInstance().showBasket();
            }
        }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment dialogFragment) {
        dialogFragment.dismiss();
        ItemCard itemCard = dialogFragment.getItemCard();
        // Only a dialog that carries an item and whose negative button reads "Очистить" starts the
        // new-basket flow. Other negative answers just close the dialog.
        if (itemCard != null && "Очистить".equals(dialogFragment.getNegativeButtonText())) {
            addItemToNewBasket(itemCard);
        }
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialogFragment) {

    }

    @Override
    public void fragmentCancelled(CustomDialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }

    @Override
    public void checkBoxIsChanged(CompoundButton compoundButton, boolean isSet) {

    }

    @Override
    public void customViewClicked(CustomDialogFragment dialogFragment, View customViewChild) {

    }

    /**
     * Returns 1 when the left item is cheaper, so higher prices come first. For example, prices
     * 100, 300 and 200 come out as 300, 200, 100. Equal prices return 0, and Collections.sort is
     * stable, so those items keep their server order.
     */
    private class PriceSortComparatorByIncrease implements Comparator<ItemCard> {

        @Override
        public int compare(ItemCard lhs, ItemCard rhs) {
            double priceLeft = lhs.price.price;
            double priceRight = rhs.price.price;
            if (priceLeft < priceRight) {
                return 1;
            } else {
                if (priceLeft > priceRight) {
                    return -1;
                }
            }
            return 0;
        }
    }


    /**
     * Returns 1 when the left item is dearer, so lower prices come first. For example, prices 100,
     * 300 and 200 come out as 100, 200, 300. Equal prices keep their relative order.
     */
    private class PriceSortComparatorByDecrease implements Comparator<ItemCard> {

        @Override
        public int compare(ItemCard lhs, ItemCard rhs) {
            double priceLeft = lhs.price.price;
            double priceRight = rhs.price.price;
            if (priceLeft > priceRight) {
                return 1;
            } else {
                if (priceLeft < priceRight) {
                    return -1;
                }
            }
            return 0;
        }
    }

    /**
     * Sends the buffered impressions as one event, ordered by each item's position field, and sets
     * dataForGoogleTagWasSended. While that flag is true, later calls send nothing, whatever is
     * buffered, unless something else resets it. The buffer is cleared only after a send, and an
     * empty buffer only logs.
     */
    private void sendViewedItemsInGoogleTag() {
        if (!dataForGoogleTagWasSended) {
            if (unsendedItems != null && !unsendedItems.isEmpty()) {
                List<ItemCard> list = new ArrayList<>();
                list.addAll(unsendedItems);
                Collections.sort(list, new Comparator<ItemCard>() {
                    @Override
                    public int compare(ItemCard lhs, ItemCard rhs) {
                        // Sorting by position ascending reports impressions in list order,
                        // whatever order the HashSet iterates in. For example, positions 3, 0 and
                        // 1 are sent as 0, 1, 3.
                        return Integer.valueOf(lhs.position).compareTo(Integer.valueOf(rhs.position));
                    }
                });
                Map<String, Object> set = new HashMap<>();
                if (list != null) {
                    set.put("impressions", list);
                }
                GoogleTagTracker.getInstance().sendOwoxEvent("Non-Interactions",
                        "show",
                        "products",
                        null,
                        null,
                        null,
                        "Catalog",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        set);
                dataForGoogleTagWasSended = true;
                unsendedItems.clear();
            } else {
                CoreUtils.logDebug(TAG, "GOOGLE TAG: buffer of unsended items is empty");
            }
        }
    }

    private void trackSortChange() {
        // The label comes from the filters adapter's current sort type, not from the sort name
        // passed to sortingTypeChanged. Clearing the flag afterwards ensures one event per change.
        GoogleTagTracker.getInstance().sendOwoxEvent("Interactions",
                "apply",
                "sort",
                filtersAdapter.getCurrentSortType().toString(),
                null,
                null,
                "Catalog",
                null,
                null,
                null,
                null,
                null,
                null,
                null);
        sortTypeChanged = false;
    }

    /**
     * Items without a listName are ignored. An item counts as a duplicate when the buffer already
     * holds one with the same article and an equal listName, whatever ItemCard.equals says. For
     * example, binding article 42 twice while scrolling adds it once.
     */
    private void addItemToSendingBuffer(ItemCard itemCard) {
        if (itemCard != null && itemCard.listName != null) {
            boolean contains = false;
            for (ItemCard iteratedItemOfSet : unsendedItems) {
                if (iteratedItemOfSet.article == itemCard.article && iteratedItemOfSet.listName.equals(itemCard.listName)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                if (unsendedItems == null) {
                    unsendedItems = new HashSet<>();
                }
                unsendedItems.add(itemCard);
            }
        }
    }

    /**
     * Closes the filter drawer when a navigation-resize notification reports the navigation as
     * enlarged. The message object is expected to be the NotificationCenter data map. The null
     * check on drawerLayout covers messages arriving after onDestroyView has cleared it.
     */
    private class NavigationViewResizeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            HashMap<NotificationCenter.Keys, Object> data = (HashMap<NotificationCenter.Keys, Object>) msg.obj;
            NavigationViewResizeNotificationData notificationData = (NavigationViewResizeNotificationData) data.get(NotificationCenter.Keys.NOTIFICATION_DATA);
            if (notificationData != null) {
                if (notificationData.enlarged) {
                    if (drawerLayout != null)
                        drawerLayout.closeDrawers();
                }
            }
        }
    }

}
