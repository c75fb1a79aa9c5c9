/*
 * Drives the tablet item-list screen for one category. It loads pages of item cards through an
 * ItemListDataModel, which reports back through the listener methods here. A top panel offers
 * update, filter, sort and back buttons. A lazily inflated overlay shows either the filters
 * adapter or the sorts adapter. Applying a filter or changing the sort clears the list and reloads
 * it from offset 0, while scrolling to the bottom appends the next page. Adding to a basket goes
 * through the fragment model's observables, and screen, filter, sort and basket events are sent to
 * the analytics helpers.
 */
package com.brimeto.ui.fragments.items.itemsList.tablet;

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
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.filter.FilterSelector;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.support.ItemCardList;
import com.brimeto.core.dataModels.ItemListDataModel;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.items.itemsList.FilterSelectorsGroup;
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
import java.util.Date;
import java.util.Iterator;

/**
 * The fields category, portal, itemsListAdapter, itemsListView and dataForGoogleTagWasSended come
 * from the base class. This class acts as the data model's listener, the top panel's delegate and
 * the delegate of both FiltersAdapter instances.
 */
public class ItemsListFragmentTablet extends BaseItemsListFragmentTablet
        implements ItemListDataModel.ItemListListener, NavigationActivity.CurrentCategoryProvider,
        ItemsListFragmentInterface, TopPanelView.TopPanelViewDelegate, UpdatedItemsListAdapter.UpdatedItemsListAdapterDelegate,
        FiltersAdapter.FiltersAdapterDelegate {

    private static final String TAG = ItemsListFragmentTablet.class.getSimpleName();

    /**
     * Read once when the class is loaded, so AppContextHolder.context must already be set at that
     * point. It is used as the page size in every loadItems call.
     */
    private static final int NUMBER_OF_ITEMS_IN_PAGE = AppContextHolder.context.getResources().getInteger(R.integer.number_of_items_in_page);
    /**
     * Space reserved under the filter list while the apply button is visible. The dimension is
     * truncated to whole pixels by the int cast.
     */
    private static final int FILTERS_LIST_BOTTOM_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_list_filters_list_bottom_margin);

    private TextView emptyView;
    private FiltersAdapter filtersAdapter;
    private FiltersAdapter sortsAdapter;
    /**
     * Passed to every loadItems call. It is taken from sortsAdapter on a sort change and reset to
     * Recomendation by updateListClicked.
     */
    private ItemCardList.SortType sortType = ItemCardList.SortType.Recomendation;
    /**
     * Captured in onDestroyView as the inverse of isShrinkFromList(). When it is false, the next
     * fresh fetch shrinks the list again and sets it back to true.
     */
    private boolean fragmentInExpandItemList = true;
    /**
     * Toggle flags for the overlay. Each button click clears the other flag, and tapping the
     * overlay background clears both.
     */
    private boolean filterClicked;
    private boolean sortsClicked;
    private FrameLayout filtersContainer;
    private FrameLayout frameContainer;
    private MaterialStandardButton applyFiltersButton;
    private StickyListHeadersListView filtersAndSortsList;
    /**
     * Both flags tell freshItemListFetched which analytics events to send. sortChanged starts
     * true, so the first fresh fetch also reports the sort.
     */
    private boolean filterChanged = false;
    private boolean sortChanged = true;
    /**
     * Filter groups saved when the apply button is pressed. onResume hands them back to a freshly
     * created filtersAdapter, so the selection survives view recreation.
     */
    private ArrayList<FilterSelectorsGroup> filters;
    private boolean needShowFiltersButton = true;
    private boolean needDrawBackButtonInNavbar = false;
    private ItemListFragmentTabletModel itemsListFragmentModel = new ItemListFragmentTabletModel();
    private ItemListDataModel itemListDataModel = new ItemListDataModel();
    private TopPanelView topPanel;
    /**
     * Kept so that onDestroyView can dispose the basket-buffer subscription together with the
     * view.
     */
    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Calls the base class's three-argument overload and passes null as the third argument.
        super.onViewCreated(view, savedInstanceState, null);

        // Cleared in onDestroyView so that model callbacks do not touch views that no longer
        // exist. It is registered again in onResume.
        itemListDataModel.setListener(this);

        topPanel = (TopPanelView) getSelfLayout().findViewById(R.id.top_panel);
        topPanel.setDelegate(this);
        // Initial state comes from setFiltersButtonEnabled. freshItemListFetched later overrides
        // it depending on whether the filters adapter has any rows.
        topPanel.setFilterButtonsEnabled(needShowFiltersButton);
        topPanel.setListModeButtonEnabled(false);
        // Stays disabled until allItemsCached or a fetch error enables it.
        topPanel.setUpdateButtonEnabled(false);
        topPanel.setBackButtonVisibility(View.VISIBLE);
        if (category != null)
            topPanel.setText(category.title);

        // The filters instance is built with the two-argument constructor and false, the sorts
        // instance with the one-argument constructor. Both report back to this fragment.
        filtersAdapter = new FiltersAdapter(AppContextHolder.context, false);
        filtersAdapter.setDelegate(this);

        sortsAdapter = new FiltersAdapter(AppContextHolder.context);
        sortsAdapter.setDelegate(this);

        if (sortType != null)
            sortsAdapter.setCurrentSortType(sortType);

        // A new view has a fresh, uninflated stub. Resetting the field makes the next filter or
        // sort click inflate it again.
        filtersContainer = null;

        subscribeOnArticlesInAddingProcessBuffer();

        initEmptyView();
    }

    private void initEmptyView() {
        emptyView = (TextView) getSelfLayout().findViewById(R.id.empty_text);
        emptyView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // Fixed message shown by freshItemListFetched when a fetch returns an empty list.
        emptyView.setText("Извините, по Вашему запросу ничего не найдено");
    }

    private void subscribeOnArticlesInAddingProcessBuffer() {
        addingArticlesBufferObserver = itemsListFragmentModel.getArticlesInAddingProcessBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<Integer>>() {
                    @Override
                    public void onNext(ArrayList<Integer> addingArticles) {
                        // Passes the current list of articles still being added to the adapter, so
                        // it can update the matching rows.
                        itemsListAdapter.checkItems(addingArticles);
                    }

                    // Errors are swallowed. After an error the stream stops emitting and rows are
                    // no longer updated.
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

        // Restores the listener in case this fragment instance outlived a destroyed view.
        itemListDataModel.setListener(this);

        // Reapplies the last applied filter selection before the current filters are read for a
        // reload below.
        if (filters != null)
            filtersAdapter.setFilterSelectors(filters);

        // Two cases trigger a reload of the first page with IfNeeded: no items at all, or items
        // older than actualityInterval. For example, if the interval were 300 and 301 seconds had
        // passed, the list reloads; at exactly 300 it does not.
        if (itemsListAdapter.getItems() == null) {
            topPanel.startAnimateUpdateButton();
            topPanel.setUpdateButtonEnabled(false);
            itemListDataModel.loadItems(category, ItemListDataModel.RequestType.IfNeeded, 0, NUMBER_OF_ITEMS_IN_PAGE, sortType, filtersAdapter.getCurrentFilters(), filtersAdapter.getCurrentFacets());
        } else if (CoreUtils.secondsBetween(new Date(), itemsListAdapter.getDateOfActuality()) > ItemListDataModel.actualityInterval) {
            topPanel.startAnimateUpdateButton();
            topPanel.setUpdateButtonEnabled(false);
            itemListDataModel.loadItems(category, ItemListDataModel.RequestType.IfNeeded, 0, NUMBER_OF_ITEMS_IN_PAGE, sortType, filtersAdapter.getCurrentFilters(), filtersAdapter.getCurrentFacets());
        }

        // The screen name gets the category title appended when getOpeningContext returns one.
        if (getOpeningContext() != null) {
            trackScreen("Список товаров" + " | " + getOpeningContext());
        } else {
            trackScreen("Список товаров");
        }

        sendOpenScreenEventInGoogleTag();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        itemListDataModel.setListener(null);
        // Disposes only a live subscription, so a second call is harmless.
        if (addingArticlesBufferObserver != null && !addingArticlesBufferObserver.isDisposed())
            addingArticlesBufferObserver.dispose();
        fragmentInExpandItemList = !isShrinkFromList();
        // Sends viewed-item analytics when the view goes away.
        sendViewedItemsInGoogleTag();
    }


    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return NavigationFragment.NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // Shows a back button only when setNeedDrawBackButtonInNavbar(true) was called; otherwise
        // the base class decides.
        return needDrawBackButtonInNavbar ? buildBackButton() : super.getLeftItem();
    }


    @Override
    public void setCategory(Category category) {
        this.category = category;
    }

    @Override
    public void setPortal(Category portal) {
        this.portal = portal;
    }

    @Override
    public void setNeedDrawBackButtonInNavbar(boolean state) {
        needDrawBackButtonInNavbar = state;
    }

    @Override
    public Category getCurrentCategory() {
        return category;
    }

    public Category getCurrentPortal() {
        return portal;
    }

    @Override
    public void userScrolledToBottom() {
        // Appends the next page at the current real item count. For example, with 40 items loaded
        // and a page size of 20, this asks for offset 40, count 20.
        itemListDataModel.loadItems(category, ItemListDataModel.RequestType.None, itemsListAdapter.getRealItemsCount(), NUMBER_OF_ITEMS_IN_PAGE, sortType, filtersAdapter.getCurrentFilters(), filtersAdapter.getCurrentFacets());

    }


    @Override
    public void sortingTypeChanged(String title) {
        // The title argument is not used; the new sort is read from the adapter.
        sortType = sortsAdapter.getCurrentSortType();

        // Closes the overlay, clears the list and reloads from offset 0 with the new sort.
        requestItemsOffline();

        if (isShrinkFromList())
            expandItemsList();

        // Makes the next fresh fetch send the sort event.
        sortChanged = true;
        sortsClicked = false;
        sendViewedItemsInGoogleTag();
    }

    @Override
    public void filterStateChanged(String filterTitle, boolean requestInBackground) {
        // The list is not reloaded here. Only the match count is requested, and
        // countOfItemsFetched writes it onto the apply button.
        filterClicked = false;

        itemListDataModel.countItems(category, filtersAdapter.getCurrentFilters(), filtersAdapter.getCurrentFacets());
    }

    @Override
    public void rangeStateChanged(String rangeTitle) {
        filterClicked = false;

        // Unlike filterStateChanged, this also re-registers the listener before counting.
        itemListDataModel.setListener(this);

        itemListDataModel.countItems(category, filtersAdapter.getCurrentFilters(), filtersAdapter.getCurrentFacets());
    }

    @Override
    public void freshItemListFetched(ArrayList<ItemCard> fetchedItems, ArrayList<FilterGroup> filters, long dateOfActuality) {
        // Tracking runs before the group and selector removal below, so analytics sees the list as
        // delivered.
        if (filterChanged) {
            trackFiltersChange(filters);
        }
        if (sortChanged)
            trackSortChange();
        // A null list keeps the current items and leaves visibility unchanged.
        if (fetchedItems != null) {
            itemsListAdapter.setItems(fetchedItems, dateOfActuality);
        }
        topPanel.stopAnimateUpdateButton();

        if (filters != null && !filters.isEmpty()) {

            // Removes the group whose title matches a fixed label, ignoring case. Removal goes
            // through the iterator to avoid a ConcurrentModificationException. This changes the
            // caller's list in place.
            Iterator<FilterGroup> groupIt = filters.iterator();
            while(groupIt.hasNext()) {
                FilterGroup fg = groupIt.next();
                if (fg.title != null && fg.title.equalsIgnoreCase("Акции")) {
                    groupIt.remove();
                }
            }

            // Remove 'filterSelector' with blank title
            for (int i = 0; i < filters.size(); i++) {
                // Drops selectors whose title is empty. Every title must be non-null here, or
                // equals throws.
                Iterator<FilterSelector> filterSelectorIterator = filters.get(i).filterSelectors.iterator();
                while (filterSelectorIterator.hasNext()) {
                    FilterSelector filterSelector = filterSelectorIterator.next();
                    if (filterSelector.title.equals(""))
                        filterSelectorIterator.remove();
                }
            }
            // The cleaned groups become the adapter's new filter rows.
            filtersAdapter.setFilters(filters);

        }

        // The filter button is enabled only when the adapter ends up with at least one row.
        if (filtersAdapter.getCount() > 0)
            topPanel.setFilterButtonsEnabled(true);
        else
            topPanel.setFilterButtonsEnabled(false);

        // Restores the shrunk layout that was active when the previous view was destroyed.
        if (!fragmentInExpandItemList) {
            shrinkItemsList();
            fragmentInExpandItemList = true;
        }
        // An empty result hides the detail frame and the list and shows the empty message. A
        // non-empty result arriving while that message is visible reverses this.
        if (fetchedItems != null && fetchedItems.isEmpty()) {
            frameContainer = (FrameLayout) getSelfLayout().findViewById(R.id.place_for_item);
            frameContainer.setVisibility(View.GONE);
            itemsListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else if (fetchedItems != null && emptyView.getVisibility() == View.VISIBLE) {
            frameContainer = (FrameLayout) getSelfLayout().findViewById(R.id.place_for_item);
            frameContainer.setVisibility(View.VISIBLE);
            itemsListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }


    @Override
    public void freshItemListFetchedWithError(ErrorDescriptor error) {
        // Enables the update button so the user can retry by hand.
        CoreUtils.showSnackbar("Что-то пошло не так!");
        topPanel.stopAnimateUpdateButton();
        topPanel.setUpdateButtonEnabled(true);
    }

    @Override
    public void newPortionOfItemsFetched(ArrayList<ItemCard> fetchedItems, long dateOfActuality) {
        // Appends a page fetched after userScrolledToBottom.
        itemsListAdapter.addItems(fetchedItems, dateOfActuality);
    }

    @Override
    public void countOfItemsFetched(int count) {
        // The button exists only after the overlay has been inflated; counts that arrive earlier
        // are dropped.
        if (applyFiltersButton != null) {
            if (count == 0) {
                // A zero count disables the button, so an empty filter set cannot be applied.
                applyFiltersButton.setText("Ничего не найдено");
                applyFiltersButton.setEnabled(false);
            } else {
                // Label is the count followed by the word form chosen by declineProducts for that
                // number.
                applyFiltersButton.setText("Показать " + count + " " + BasketUtils.declineProducts(count));
                applyFiltersButton.setEnabled(true);
            }
        }
    }

    @Override
    public void userCanSort() {
        // Called by the model to enable the additional sort options.
        sortsAdapter.setOtherSorts();
    }

    @Override
    public void allItemsCached() {
        // The update button becomes usable once the model reports everything is cached.
        topPanel.setUpdateButtonEnabled(true);
    }


    /**
     * List mode is disabled in onViewCreated, so this does nothing.
     */
    @Override
    public void listTypeButtonClicked() {

    }

    @Override
    public void filterButtonClicked() {
        // Flips the filter panel and marks the sort panel closed. The first click inflates the
        // overlay, which also starts a count request.
        filterClicked = !filterClicked;
        sortsClicked = false;

        if (filtersContainer == null) {
            inflateFiltersView();

            filtersAndSortsList.setAdapter(filtersAdapter);

            showApplyFiltersButton();
        } else {
            // When the sort panel is open, filterClicked becomes true, so the adapter is swapped
            // and the overlay stays visible.
            if (filterClicked) {
                filtersAndSortsList.setAdapter(filtersAdapter);
                filtersContainer.setVisibility(View.VISIBLE);
                showApplyFiltersButton();
            } else
                filtersContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void sortButtonClicked() {
        // Mirrors filterButtonClicked, but shows the sorts adapter and hides the apply button,
        // because a sort change reloads immediately.
        sortsClicked = !sortsClicked;
        filterClicked = false;

        if (filtersContainer == null) {
            inflateFiltersView();

            filtersAndSortsList.setAdapter(sortsAdapter);

            hideApplyFiltersButton();
        } else {
            if (sortsClicked) {
                filtersAndSortsList.setAdapter(sortsAdapter);
                filtersContainer.setVisibility(View.VISIBLE);
                hideApplyFiltersButton();
            } else {
                filtersContainer.setVisibility(View.GONE);
                sortsClicked = false;
            }
        }
    }

    @Override
    public void updateListClicked(TopPanelView sender) {
        // Clears the filters and the sort, then reloads the first page with Force instead of the
        // IfNeeded used in onResume.
        filtersAdapter.clearFilters(true);
        sortsAdapter.clearFilters(true);
        sortType = ItemCardList.SortType.Recomendation;

        topPanel.startAnimateUpdateButton();
        topPanel.setUpdateButtonEnabled(false);

        itemListDataModel.loadItems(category, ItemListDataModel.RequestType.Force, 0, NUMBER_OF_ITEMS_IN_PAGE, sortType, filtersAdapter.getCurrentFilters(), filtersAdapter.getCurrentFacets());
    }

    @Override
    public void backButtonClicked() {
        // The first press leaves the screen only if the list is not shrunk; otherwise it just
        // expands the list.
        if (!isShrinkFromList()) {
            NavigationActivity.getInstance().goBack();
        } else {
            expandItemsList();
        }
    }


    //--- public mothods ---


    public void setFiltersButtonEnabled(boolean enabled) {
        // Read only in onViewCreated, so it must be called before the view is created to take
        // effect.
        needShowFiltersButton = enabled;
    }

    @Override
    protected void addItemToBasket(ItemCard item) {
        // Results are delivered on the main thread, so the dialogs and snackbars below can touch
        // the UI.
        itemsListFragmentModel.addItemToBasket(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Integer basketItemsCount) {
                        // The analytics context is the category title, or null when there is no
                        // category or title.
                        String openingContext = getCurrentCategory() != null && getCurrentCategory().title != null
                                ? category.title : null;
                        AnalyticsHelper.trackAddToBasket(item, openingContext,
                                AnalyticsHelper.TypeOffAddingBasket.ADD_ITEM_TO_BASKET);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Unauthorized users and incompatible basket states get dedicated dialogs
                        // with this fragment passed along. Any other error shows its message in a
                        // snackbar.
                        if (e instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), ItemsListFragmentTablet.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), ItemsListFragmentTablet.this);
                        } else
                            CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void addItemToNewBasket(final ItemCard item) {
        // Same flow as addItemToBasket, but on success it also asks the activity to observe the
        // basket count again. Every error goes to a snackbar.
        itemsListFragmentModel.addItemToNewBasket(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Integer basketItemsCount) {
                        String openingContext = getCurrentCategory() != null && getCurrentCategory().title != null
                                ? category.title : null;
                        AnalyticsHelper.trackAddToBasket(item, openingContext,
                                AnalyticsHelper.TypeOffAddingBasket.ADD_ITEM_TO_BASKET);
                        NavigationActivity.getInstance().observeBasketCount();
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

    @Override
    protected String getOpeningContext() {
        // Returns null when no category or title is set, so onResume tracks the plain screen name.
        return category != null && category.title != null ? category.title : null;
    }

    @Override
    protected String getScreenName() {
        return "Catalog";
    }

    private void inflateFiltersView() {
        // A ViewStub can be inflated only once. That is why callers check filtersContainer for
        // null before calling this.
        filtersContainer = (FrameLayout) ((ViewStub) getSelfLayout().findViewById(R.id.filters_stub)).inflate();

        filtersAndSortsList = (StickyListHeadersListView) filtersContainer.findViewById(R.id.filters_list);
        CoreUtils.disableOverScroll(filtersAndSortsList);

        // Tapping the dimmed background closes the overlay and clears both panel flags, keeping
        // the next button click a fresh open.
        filtersContainer.findViewById(R.id.filters_view_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtersContainer.setVisibility(View.GONE);
                sortsClicked = false;
                filterClicked = false;
            }
        });

        applyFiltersButton = (MaterialStandardButton) filtersContainer.findViewById(R.id.apply_filters_button);
        applyFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads from offset 0 with the chosen filters, expands a shrunk list, marks
                // filters for analytics and saves them for onResume.
                requestItemsOffline();

                if (isShrinkFromList())
                    expandItemsList();

                filterChanged = true;

                filters = filtersAdapter.getFilters();

                sendViewedItemsInGoogleTag();
            }
        });

        // Requests an initial count so the apply button label is filled as soon as the overlay
        // appears.
        itemListDataModel.countItems(category, filtersAdapter.getCurrentFilters(), filtersAdapter.getCurrentFacets());
    }

    private void hideApplyFiltersButton() {
        // The margin is edited through the existing layout params, so it applies at the next
        // layout pass.
        applyFiltersButton.setVisibility(View.GONE);
        ((FrameLayout.LayoutParams) filtersAndSortsList.getLayoutParams()).bottomMargin = 0;
    }

    private void showApplyFiltersButton() {
        applyFiltersButton.setVisibility(View.VISIBLE);
        ((FrameLayout.LayoutParams) filtersAndSortsList.getLayoutParams()).bottomMargin = FILTERS_LIST_BOTTOM_MARGIN;
    }

    private void requestItemsOffline() {
        // Callers must have inflated the overlay first, because filtersContainer is used directly.
        filtersContainer.setVisibility(View.GONE);

        // Clearing first makes the fresh result replace the old items instead of mixing with them.
        itemsListAdapter.clear();

        itemListDataModel.loadItems(category, ItemListDataModel.RequestType.None, 0, NUMBER_OF_ITEMS_IN_PAGE, sortType, filtersAdapter.getCurrentFilters(), filtersAdapter.getCurrentFacets());

        topPanel.startAnimateUpdateButton();
    }

    private void sendOpenScreenEventInGoogleTag() {
        if (!dataForGoogleTagWasSended) {
            // Sent only while the base class flag is unset. Missing portal, category title or id
            // are reported as "(not set)".
            GoogleTagTracker.getInstance().sendScreenEvent("Catalog", "Catalog",
                    portal != null && portal.title != null ? portal.title : "(not set)",
                    category != null && category.title != null ? category.title : "(not set)",
                    category != null && category.id != null ? category.id : "(not set)",
                    null, null, null, null, null, null,
                    null, null, null, null);
        }
    }

    private void trackFiltersChange(ArrayList<FilterGroup> filters) {
        //Filters
        if (filters != null) {
            // One event per group, labelled with the group title and carrying its selector titles
            // joined by commas. For example, selectors A and B give "A,B", and a group with no
            // selectors sends null.
            for (int value = 0, filterSize = filters.size(); value < filterSize; value++)  {
                FilterGroup item = filters.get(value) ;
                String label = item.title;
                String filterState = null;
                if (item.filterSelectors != null) {
                    for (FilterSelector selectorItem : item.filterSelectors) {
                        filterState = filterState == null ? selectorItem.title : filterState + "," + selectorItem.title;
                    }
                }
                GoogleTagTracker.getInstance().sendOwoxEvent("Interactions","apply","filter",label,filterState,null,getScreenName(),null,null,null,null,null,null,null);
            }
            // The flag is reset only on this branch. With a null list the event is sent without
            // clearing filterChanged.
            filterChanged = false;
        } else {
            GoogleTagTracker.getInstance().sendOwoxEvent("Interactions","apply","filter",null,null,null,getScreenName(),null,null,null,null,null,null,null);
        }
    }

    private void trackSortChange() {
        //Sorting
        GoogleTagTracker.getInstance().sendOwoxEvent("Interactions","apply","filter",sortsAdapter.getCurrentSortType().toString(),null,null,getScreenName(),null,null,null,null,null,null,null);
        sortChanged = false;
    }
}
