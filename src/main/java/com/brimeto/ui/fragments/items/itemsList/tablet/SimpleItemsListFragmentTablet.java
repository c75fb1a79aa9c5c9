/*
 * Shows a fixed list of item cards on a tablet, with a sort overlay above the list and basket
 * actions routed through a model. setItemsToShow must run before onViewCreated, because
 * onViewCreated hands itemsToShow to the base class and reads its size. itemsToShow is the working
 * list the adapter displays, and sortedItems keeps the order it arrived in. The top panel's sort
 * button toggles the overlay; choosing a sort in the adapter calls back into sortingTypeChanged,
 * which reorders and redisplays the list. A subscription to the model's adding buffer marks items
 * in the adapter until onDestroyView disposes it.
 */
package com.brimeto.ui.fragments.items.itemsList.tablet;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.items.itemsList.TopPanelView;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FiltersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SimpleItemsListFragmentTablet extends BaseItemsListFragmentTablet implements TopPanelView.TopPanelViewDelegate, FiltersAdapter.FiltersAdapterDelegate {

    @SuppressWarnings("unused")
    private static final String TAG = SimpleItemsListFragmentTablet.class.getSimpleName();

    /**
     * Source of the basket calls and of the stream of item ids that are being added.
     */
    private final ItemListFragmentTabletModel simpleItemsListFragmentModel = new ItemListFragmentTabletModel();

    /**
     * Same reference the caller passed to setItemsToShow until a recommendation sort replaces it,
     * so the price sorts reorder the caller's list in place.
     */
    private ArrayList<ItemCard> itemsToShow;

    // Items in their original (recommended) order
    private ArrayList<ItemCard> sortedItems;

    private TopPanelView topPanel;
    private FrameLayout filtersContainer;
    private MaterialStandardButton applyFiltersButton;
    private FiltersAdapter sortsAdapter;
    private StickyListHeadersListView filtersAndSortsList;
    /**
     * True while the sort overlay is open; every path that hides the overlay resets it so the next
     * sort button press opens it again.
     */
    private boolean sortsClicked;

    /**
     * Held so onDestroyView can dispose the subscription made in onViewCreated.
     */
    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A null itemsToShow fails here or at the size() call below, so setItemsToShow has to come
        // first.
        super.onViewCreated(view, savedInstanceState, itemsToShow);

        itemsListAdapter.setItems(itemsToShow, itemsToShow.size());

//  #############   top panel buttons and variables    ##########

        topPanel = (TopPanelView)getSelfLayout().findViewById(R.id.top_panel);
        // Net result of these calls: only the sort and back buttons show, while the filter, update
        // and list-mode buttons stay hidden.
        topPanel.setSortButtonsEnabled(false);
        topPanel.setFilterButtonsEnabled(false);
        topPanel.setDelegate(this);
        topPanel.setUpdateButtonVisibility(View.GONE);
        topPanel.setListModeButtonEnabled(false);
        topPanel.setBackButtonVisibility(View.VISIBLE);
        topPanel.setText(getOpeningContext());
        topPanel.setSortButtonsEnabled(true);

        // Inflating replaces the stub with the filter layout, so the returned container is kept
        // and used for all later lookups.
        filtersContainer = (FrameLayout)((ViewStub)getSelfLayout().findViewById(R.id.filters_stub)).inflate();
        filtersAndSortsList = (StickyListHeadersListView)filtersContainer.findViewById(R.id.filters_list);
        CoreUtils.disableOverScroll(filtersAndSortsList);
        // Tapping the dimmed background closes the overlay the same way a second sort button press
        // would.
        filtersContainer.findViewById(R.id.filters_view_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtersContainer.setVisibility(View.GONE);
                sortsClicked = false;
            }
        });
        applyFiltersButton = (MaterialStandardButton)filtersContainer.findViewById(R.id.apply_filters_button);
        // Sorts take effect as soon as one is picked, so the apply button is hidden.
        applyFiltersButton.setVisibility(View.GONE);

        sortsAdapter = new FiltersAdapter(AppContextHolder.context);
        sortsAdapter.setOtherSorts();
        sortsAdapter.setDelegate(this);
        filtersAndSortsList.setAdapter(sortsAdapter);

        filtersContainer.setVisibility(View.GONE);

        // Subscribed last, so the adapter already holds the items when the first id list arrives.
        subscribeOnArticlesInAddingProcessBuffer();
//  #############   buttons and variables end    ##########
    }

    /**
     * Results are delivered on the main thread because checkItems updates the list adapter; errors
     * and completion are ignored, leaving the last marks in place.
     */
    private void subscribeOnArticlesInAddingProcessBuffer() {
        addingArticlesBufferObserver = simpleItemsListFragmentModel.getArticlesInAddingProcessBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<Integer>>() {
                    @Override
                    public void onNext(ArrayList<Integer> articles) {
                        itemsListAdapter.checkItems(articles);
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
        // Appends the opening context to the tracked label only when it is not null.
        trackScreen(getOpeningContext() != null ? "Список товаров | " + getOpeningContext() : "Список товаров");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Skips disposal when onViewCreated never subscribed or the observer is already disposed.
        if(addingArticlesBufferObserver != null && !addingArticlesBufferObserver.isDisposed()){
            addingArticlesBufferObserver.dispose();
        }
    }

    /**
     * Copies the items into sortedItems before any sort runs, so the recommendation order can be
     * restored later; position, screenName and contextOfOpening are inherited fields read by the
     * base class and by the getters below.
     */
    public void setItemsToShow(ArrayList<ItemCard> itemsToShow, int position, String screenName, String contextOfOpening) {
        this.itemsToShow = itemsToShow;

        sortedItems = new ArrayList<>();
        sortedItems.addAll(itemsToShow);

        this.position = position;
        this.screenName = screenName;
        this.contextOfOpening = contextOfOpening;
    }

    @Override
    public void userScrolledToBottom() {

    }

    //    Top panel button pressed
    @Override
    public void listTypeButtonClicked() {

    }

    @Override
    public void filterButtonClicked() {

    }

    @Override
    public void sortButtonClicked() {
        // Alternates on each press: the first opens the overlay, the second closes it.
        sortsClicked = !sortsClicked;
        if (sortsClicked) {
            // The sort adapter is set again on every open, so the list always shows the sort
            // entries.
            filtersAndSortsList.setAdapter(sortsAdapter);
            filtersContainer.setVisibility(View.VISIBLE);
        } else {
            filtersContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void backButtonClicked() {
        // First press remembers the first visible grid position and shrinks the list; once shrunk,
        // it expands again if the list was opened from a list, otherwise it leaves the screen.
        if (!isShrinkFromList()) {
            position = gridLayoutManager.findFirstVisibleItemPosition();
            shrinkItemsList();
        } else {
            if (cameFromList) {
                expandItemsList();
            } else {
                NavigationActivity.getInstance().goBack();
            }
        }
    }

    @Override
    public void updateListClicked(TopPanelView topPanelView) {

    }

    //    Sortings and Filters interface implementation
    @Override
    public void filterStateChanged(String sortType, boolean isEnabled) {

    }

    @Override
    public void rangeStateChanged(String filterType) {

    }

    @Override
    public void sortingTypeChanged(String sortType) {
        // Switches on the adapter's current sort type; the sortType argument is not read.
        switch (sortsAdapter.getCurrentSortType()) {
            case CheapFirst:
                Collections.sort(itemsToShow, new Comparator<ItemCard>() {
                    @Override
                    public int compare(ItemCard o1, ItemCard o2) {
                        // Ascending by price using comparisons, not subtraction: prices 300 and
                        // 150 return 1, so the 150 card comes first.
                        return (o1.price.price > o2.price.price) ? 1 : (o1.price.price < o2.price.price) ? -1 : 0;
                    }
                });
                break;
            case ExpensiveFirst:
                Collections.sort(itemsToShow, new Comparator<ItemCard>() {
                    @Override
                    public int compare(ItemCard o1, ItemCard o2) {
                        // Same comparison with the results swapped, giving descending price order.
                        return (o1.price.price < o2.price.price) ? 1 : (o1.price.price > o2.price.price) ? -1 : 0;
                    }
                });
                break;
            case Recomendation:
                // A fresh list is built so that later price sorts cannot reorder sortedItems
                // through a shared reference.
                itemsToShow = new ArrayList<>();
                itemsToShow.addAll(sortedItems);
                break;
            default:
                break;

        }

        // Runs for every branch, including an unknown type: the adapter gets the list, the overlay
        // closes, the list expands and the toggle resets.
        itemsListAdapter.setItems(itemsToShow, itemsToShow.size());
        filtersContainer.setVisibility(View.GONE);
        expandItemsList();
        sortsClicked = false;
    }

    @Override
    protected String getScreenName() {
        // Falls back to "Catalog" when setItemsToShow was given no screen name.
        return screenName != null ? screenName : "Catalog";
    }

    @Override
    protected String getOpeningContext() {
        return contextOfOpening;
    }

    @Override
    protected void addItemToBasket(ItemCard item) {
        // Success needs no handling here; failures open a dialog for an unauthorized user or an
        // incompatible basket state, and any other error shows its message in a snackbar.
        simpleItemsListFragmentModel.addItemToBasket(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onNext(Integer qty) { }

                    @Override
                    public void onError(Throwable e) {
                        if(e instanceof UnauthorizedUserException){
                            BasketUtils.showUnauthorizedDialog(
                                    (UnauthorizedUserException)e,
                                    getFragmentManager(),
                                    SimpleItemsListFragmentTablet.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog(
                                    (IncompatibleBasketStateException)e,
                                    getFragmentManager(),
                                    SimpleItemsListFragmentTablet.this);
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
    protected void addItemToNewBasket(ItemCard article) {
        // A successful add opens the basket screen; any error shows only its message.
        simpleItemsListFragmentModel.addItemToNewBasket(article)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Integer integer) {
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
}
