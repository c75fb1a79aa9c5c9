/*
 * Runs the tablet favorites screen: it builds the views once per view, subscribes to a stream of
 * favorite ids that marks cards in the grid, and reloads the favorites list on every resume. The
 * list request switches the screen between the progress, list, empty and error views. Adapter
 * callbacks lead to the item pager, the compare screen, basket additions through
 * FavoritesRepository, or removal after a confirmation dialog. Cards the adapter reports as loaded
 * are buffered in unsentItems and sent as one impressions event, sorted by position, when the view
 * is destroyed.
 */
package com.brimeto.ui.fragments.profile.favorites;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomGridLayoutManager;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.items.itemsList.TopPanelView;
import com.brimeto.ui.fragments.items.itemsList.UpdatedItemsListAdapter;
import com.brimeto.ui.fragments.items.itemsList.tablet.TopPanelViewTablet;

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
 * Serves as the top panel delegate, the adapter delegate and the listener for basket-related
 * dialogs. The removal dialog uses the inner RemoveFavoriteDialogListener, so a Yes or No on that
 * dialog never reaches this class's own dialog callbacks.
 */
public class FavoritesFragmentTablet extends NavigationFragment
        implements CustomDialogFragment.CustomDialogListener,
        TopPanelView.TopPanelViewDelegate,
        UpdatedItemsListAdapter.UpdatedItemsListAdapterDelegate {

    private static final String TAG = FavoritesFragmentPhone.class.getSimpleName();

    /**
     * Supplies the favorite id stream and both basket additions; list loading and removal call
     * FavoritesDataProvider directly.
     */
    private final FavoritesRepository repository = new FavoritesRepository();

    private TopPanelViewTablet topPanel;
    private CustomProgressBar progressBar;
    private View emptyView;
    private ApplicationErrorView errorView;
    private RecyclerView itemsRecyclerView;
    private CustomGridLayoutManager layoutManager;
    /**
     * "WishList" is the list name used throughout: it is written into every loaded card and passed
     * to the compare manager and the item pager.
     */
    private UpdatedItemsListAdapter adapter = new UpdatedItemsListAdapter("WishList");

    private CustomDialogFragment confirmDialog;
    private RemoveFavoriteDialogListener removeDialogListener;

    // Items shown but not yet reported to the tag manager
    private Set<ItemCard> unsentItems;

    /**
     * Lives from observeFavoriteIds in onViewCreated until onDestroyView disposes it.
     */
    private DisposableObserver<ArrayList<Integer>> idsSubscription;

    /**
     * Holds only the latest favorites list request; each new request disposes the previous one in
     * onSubscribe.
     */
    private Disposable favoritesSubscription;

    public FavoritesFragmentTablet() {
        super();
        // The mode is set once at construction, and setupTopPanel disables the list mode button,
        // so the grid stays in detailed mode.
        adapter.setMode(UpdatedItemsListAdapter.Mode.GRID_DETAILED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorites_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The buffer survives view recreation, so it is emptied here and each new view starts with
        // no pending impressions.
        if (unsentItems == null) {
            unsentItems = new HashSet<>();
        } else {
            unsentItems.clear();
        }

        // These setup calls fill every view field that reloadFavorites and the load callbacks use
        // in onResume. Observing ids comes last, after the adapter is attached to the list.
        findProgressBar();
        setupEmptyView();
        setupTopPanel();
        setupErrorView();
        setupItemsList();
        observeFavoriteIds();
    }

    private void findProgressBar() {
        progressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.progressBar);
    }

    private void setupTopPanel() {
        topPanel = (TopPanelViewTablet) getSelfLayout().findViewById(R.id.favorites_top_panel);
        topPanel.setDelegate(this);
        topPanel.setText("Избранное");
        // Sorting, filtering and list mode are disabled, which is why the matching delegate
        // methods below have empty bodies.
        topPanel.setSortButtonsEnabled(false);
        topPanel.setFilterButtonsEnabled(false);
        topPanel.setListModeButtonEnabled(false);
        topPanel.setBackButtonVisibility(View.VISIBLE);
        // The update button is hidden, but updateListClicked still reloads if the panel calls it.
        topPanel.setUpdateButtonVisibility(View.GONE);
    }

    private void setupEmptyView() {
        emptyView = getSelfLayout().findViewById(R.id.empty_view);
        ((TextView) getSelfLayout().findViewById(R.id.empty_view_label)).setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void setupErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.favorites_error_view);
    }

    private void setupItemsList() {
        layoutManager = new CustomGridLayoutManager(AppContextHolder.context);
        // VIEW_TYPE_PROGRESS_BAR takes the whole row and VIEW_TYPE_EMPTY_GRID_ITEM takes the adapter's
        // filler width. Every other cell takes one column, so with a span count of 3, three cards fit in a row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case UpdatedItemsListAdapter.VIEW_TYPE_PROGRESS_BAR:
                        return adapter.getSpanCount();
                    case UpdatedItemsListAdapter.VIEW_TYPE_EMPTY_GRID_ITEM:
                        return adapter.getEmptyGridItemSpan();
                    default:
                        return 1;
                }
            }
        });
        // The lookup above reads adapter.getSpanCount() for full-width rows, so it matches this
        // value; onOrientationChange applies the count again after rotation.
        layoutManager.setSpanCount(adapter.getSpanCount());

        itemsRecyclerView = (RecyclerView) getSelfLayout().findViewById(R.id.items_list_view);
        itemsRecyclerView.setLayoutManager(layoutManager);
        itemsRecyclerView.setAdapter(adapter);
        CoreUtils.disableOverScroll(itemsRecyclerView);
    }

    private void observeFavoriteIds() {
        // Each emitted id list is passed to adapter.checkItems to mark the matching cards. The
        // subscription is kept so onDestroyView can dispose it.
        this.idsSubscription = repository.getFavoriteIds()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver() {
                    @Override
                    public void onNext(Object o) {
                        // The raw DisposableObserver delivers Object, so the list is cast back to
                        // the id type.
                        markChecked((ArrayList<Integer>) o);
                    }

                    public void markChecked(ArrayList<Integer> ids) {
                        adapter.checkItems(ids);
                    }

                    // Errors are ignored; after onError the stream delivers nothing more, so
                    // checked states stop updating for this view.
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
        // The list is reloaded on every resume, so the grid reflects changes made while another
        // screen was on top.
        reloadFavorites();
        trackScreen("Избранное");
        // The screen event is sent only while the dataForGoogleTagWasSended flag, which this class
        // does not declare, is still false.
        sendScreenTag();
    }

    public void reloadFavorites() {
        // All three content views are hidden and only the progress bar is shown; the load
        // callbacks then pick which view to show.
        itemsRecyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The delegate is reattached on each reload, before any card callbacks arrive from the new
        // data.
        adapter.setDelegate(this);
        loadFavoriteItems();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both subscriptions are disposed so their callbacks cannot touch views of a destroyed
        // layout.
        if (idsSubscription != null && !idsSubscription.isDisposed()) idsSubscription.dispose();
        if (favoritesSubscription != null && !favoritesSubscription.isDisposed()) favoritesSubscription.dispose();
        // Impressions gathered during this view's life are sent now, as one event.
        flushTrackingBuffer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onOrientationChange(newConfig);
    }

    @Override
    protected void onOrientationChange(Configuration newConfig) {
        super.onOrientationChange(newConfig);
        // The grid's column count is refreshed from the adapter after a configuration change.
        layoutManager.setSpanCount(adapter.getSpanCount());
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.Overlay;
    }

    @Override
    public void itemLoaded(ItemCard item) {
        // The adapter calls this for each card it loads; this is what fills the impressions
        // buffer.
        bufferForTracking(item);
    }

    @Override
    public void itemClicked(ItemCard item, ArrayList<ItemCard> items) {
        AnalyticsHelper.trackClick(item, "Избранное");
        // The whole list is passed together with the clicked card, so the pager can open at that
        // card and still page through the others.
        NavigationActivity.getInstance().showItemsPagerAt(items, item, "Избранное", "WishList");
    }

    @Override
    public void addToFavoritesButtonClicked(ItemCard item) {
        // not used
    }

    @Override
    public void removeFromFavoritesButtonClicked(ItemCard item) {
        confirmRemove(item);
    }

    @Override
    public void buyButtonClicked(ItemCard item) {
        // Preorder items open the preorder screen instead of being added to the basket, so
        // addToBasket only receives non-preorder cards from here.
        if (item.isPreorder()) {
            NavigationActivity.getInstance().showPreorder(item);
        } else {
            addToBasket(item);
        }
    }

    @Override
    public void addToCompareButtonClicked(ItemCard item) {
        CompareManager.getInstance().addToCompare(item, "WishList");
        // After the card is handed to the compare manager, the adapter resets that card's compare
        // button by article.
        adapter.resetCompareButton(item.article);
    }

    @Override
    public void openCompareScreenForItem(ItemCard item) {
        CategoryForCompare comparableCategory = CompareManager.getInstance().getCategoryForArticle(item.article);
        NavigationActivity.getInstance().showCompare(comparableCategory);
    }

    @Override
    public void userScrolledToBottom() {
    }

    @Override
    public void listTypeButtonClicked() {
    }

    @Override
    public void filterButtonClicked() {
    }

    @Override
    public void sortButtonClicked() {
    }

    @Override
    public void backButtonClicked() {
        NavigationActivity.getInstance().goBack();
    }

    @Override
    public void updateListClicked(TopPanelView topPanel) {
        reloadFavorites();
    }

    @Override
    public void positiveButtonClicked(CustomDialogFragment fragment) {
        fragment.dismiss();

        // The dialogs that BasketUtils opens with this fragment as their listener are told apart
        // only by their positive button text: one text opens the profile for login, another opens
        // the basket. Any other text just closes the dialog.
        if ("Авторизоваться".equals(fragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(fragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showBasket();
        }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment fragment) {
        fragment.dismiss();

        // Only a dialog that carries an item card and whose negative button reads "Очистить"
        // triggers clearBasketItem; every other case just dismisses the dialog.
        ItemCard card = fragment.getItemCard();

        if (card != null) {
            if ("Очистить".equals(fragment.getNegativeButtonText())) {
                clearBasketItem(card);
            }
        }
    }

    @Override
    public void fragmentCancelled(CustomDialogFragment fragment) {
        fragment.dismiss();
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment fragment) {
    }

    @Override
    public void checkBoxIsChanged(CompoundButton checkBox, boolean isChecked) {
    }

    @Override
    public void customViewClicked(CustomDialogFragment fragment, View view) {
    }

    /**
     * This subscription is stored, replaces any earlier one and is disposed in onDestroyView.
     * onItemsLoaded accepts null views and a
     * null list; a null list counts as zero items and shows the empty view.
     */
    private void loadFavoriteItems() {
        // The list is delivered on the main thread, and onItemsLoaded then updates views directly.
        FavoritesDataProvider.getInstance().getFavorites()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Reloads come from onResume, the update button and every successful
                        // removal. Disposing the earlier request stops an older response from
                        // overwriting the list later.
                        if (favoritesSubscription != null) favoritesSubscription.dispose();
                        favoritesSubscription = d;
                    }

                    @Override
                    public void onNext(Object o) {
                        onItemsLoaded((ArrayList<ItemCard>) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the message of the throwable is shown in the error view, and
                        // the adapter's current list is cleared in place so no stale cards remain.
                        topPanel.stopAnimateUpdateButton();
                        itemsRecyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        errorView.setText(e.getMessage());
                        errorView.setVisibility(View.VISIBLE);
                        if (adapter.getItems() != null) {
                            adapter.getItems().clear();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    public void onItemsLoaded(ArrayList<ItemCard> items) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (topPanel != null) {
                            topPanel.stopAnimateUpdateButton();
                        }
                        // A null list counts as zero items. For example, three cards give
                        // totalCount 3, and the adapter receives the same list with that count.
                        int totalCount = items != null ? items.size() : 0;

                        // Positions are 0-based in server order, so cards A, B, C get positions 0,
                        // 1 and 2. listName is needed because bufferForTracking drops cards whose
                        // listName is null, and position is the sort key in flushTrackingBuffer.
                        if (items != null) {
                            for (int i = 0; i < items.size(); i++) {
                                items.get(i).listName = "WishList";
                                items.get(i).position = i;
                            }
                        }

                        if (adapter != null) {
                            adapter.setItems(items, totalCount);
                        }

                        // The list is shown only for a non-empty result; an empty or null list
                        // shows the empty view instead.
                        if (items != null && !items.isEmpty()) {
                            if (itemsRecyclerView != null) {
                                itemsRecyclerView.setVisibility(View.VISIBLE);
                            }
                            if (emptyView != null) {
                                emptyView.setVisibility(View.GONE);
                            }
                        } else {
                            if (itemsRecyclerView != null) {
                                itemsRecyclerView.setVisibility(View.GONE);
                            }
                            if (emptyView != null) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private void removeFavorite(final ItemCard item) {
        // This request is not stored, so onDestroyView does not dispose it.
        FavoritesDataProvider.getInstance().removeFavorite(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object o) {
                        // The status body is not inspected; any emitted value counts as success.
                        onStatusReceived((StatusOnlyJM) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the message is shown and that card's favorites button is
                        // reset by article.
                        CoreUtils.showSnackbar(e.getMessage());
                        if (adapter != null) {
                            adapter.resetFavoritesButton(item.article);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    public void onStatusReceived(StatusOnlyJM response) {
                        if (adapter != null) {
                            adapter.resetFavoritesButton(item.article);
                        }
                        // After a removal succeeds, the whole list is fetched again instead of
                        // removing the card locally, and the screen shows the fresh result.
                        loadFavoriteItems();
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private void addToBasket(ItemCard item) {
        // The repository adds one unit and refreshes the basket; this fragment only handles
        // errors, since the success callback below is empty and the analytics run inside the
        // repository.
        repository.addToBasketFromFavorites(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object o) {
                        onBasketUpdated((Integer) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Login and basket state errors open BasketUtils dialogs with this
                        // fragment as listener, and their buttons come back through
                        // positiveButtonClicked and negativeButtonClicked. Any other error is
                        // shown in a snackbar.
                        if (e instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), FavoritesFragmentTablet.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), FavoritesFragmentTablet.this);
                        } else {
                            CoreUtils.showSnackbar(e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    public void onBasketUpdated(Integer response) {
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private void clearBasketItem(ItemCard item) {
        // Calls the repository's addToBasket with the dialog's card; a successful emission opens
        // the basket.
        repository.addToBasket(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object o) {
                        onItemCleared((Integer) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }

                    public void onItemCleared(Integer response) {
                        NavigationActivity.getInstance().showBasket();
                    }
                });
    }

    private void confirmRemove(ItemCard item) {
        // Without a non-empty title no dialog is shown, and the favorites button is not reset
        // either.
        String itemTitle = item.buildTitle();
        if (itemTitle != null && !itemTitle.equals("")) {
            // A fresh listener holds this card, so the answer to this dialog always refers to the
            // card whose button was pressed.
            removeDialogListener = new RemoveFavoriteDialogListener();
            removeDialogListener.setCard(item);
            confirmDialog = new CustomDialogFragment();
            confirmDialog.setListener(removeDialogListener);
            confirmDialog.setShowNegativeButton(true);
            confirmDialog.setShowPositiveButton(true);
            confirmDialog.setPositiveButtonText("Да");
            confirmDialog.setNegativeButtonText("Нет");
            confirmDialog.setTitle("Вы действительно хотите удалить " + itemTitle + " из избранного ?");
            // The child fragment manager ties the dialog to this fragment.
            confirmDialog.show(getChildFragmentManager(), "");
        }
    }

    private void sendScreenTag() {
        // Sends nothing once the inherited flag is set.
        if (!dataForGoogleTagWasSended) {
            GoogleTagTracker.getInstance().sendScreenEvent(
                    "WishList",
                    "Wishlist",
                    null, null, null, null, null, null, null, null, null, null, null, null, null
            );
        }
    }

    private void sendImpressions(List<ItemCard> items) {
        // The impressions event is sent at most once while the flag stays false. After it is sent,
        // later flushes send nothing, though flushTrackingBuffer still empties the buffer.
        if (!dataForGoogleTagWasSended) {
            Map<String, Object> ecommerce = new HashMap<>();
            // A null list still sends the event, but with an empty ecommerce map.
            if (items != null) {
                ecommerce.put("impressions", items);
            }
            GoogleTagTracker.getInstance().sendOwoxEvent(
                    "Non-Interactions",
                    "show",
                    "products",
                    null, null, null, "WishList", null, null, null, null, null, null, ecommerce);
            dataForGoogleTagWasSended = true;
        }
    }

    private void bufferForTracking(ItemCard item) {
        // Cards without a list name are ignored; onItemsLoaded gives every loaded card the name
        // "WishList".
        if (item == null || item.listName == null) return;

        boolean duplicateFound = false;
        // A card counts as a duplicate when an already buffered card has the same article and list
        // name, so a card loaded again after scrolling is buffered only once.
        for (ItemCard i : unsentItems) {
            if (i.article == item.article && i.listName.equals(item.listName)) {
                duplicateFound = true;
                break;
            }
        }
        if (!duplicateFound) {
            if (unsentItems == null) unsentItems = new HashSet<>();
            unsentItems.add(item);
        }
    }

    public void flushTrackingBuffer() {
        // An empty or missing buffer only logs and returns, so sendImpressions is not reached.
        if (unsentItems == null || unsentItems.isEmpty()) {
            CoreUtils.logDebug(TAG, "GOOGLE TAG: buffer of unsended items is empty");
            return;
        }
        CoreUtils.logDebug(TAG, "GOOGLE TAG: buffer of unsended items size = " + unsentItems.size());
        List<ItemCard> list = new ArrayList<>();
        list.addAll(unsentItems);
        // Cards are sorted by the position set in onItemsLoaded, so buffered cards with positions
        // 2, 0 and 1 are sent in the order 0, 1, 2, whatever order the set gave.
        Collections.sort(list, new Comparator<ItemCard>() {
            @Override
            public int compare(ItemCard lhs, ItemCard rhs) {
                return Integer.valueOf(lhs.position).compareTo(Integer.valueOf(rhs.position));
            }
        });
        sendImpressions(list);
        // The buffer is cleared even when sendImpressions sent nothing because the flag was
        // already set.
        unsentItems.clear();
    }

    /**
     * Handles only the removal confirmation. Yes removes the card, and No or cancel resets its
     * favorites button. Every path clears confirmDialog.
     */
    private class RemoveFavoriteDialogListener extends EmptyDialogListener {

        private ItemCard card;

        @Override
        public void positiveButtonClicked(CustomDialogFragment fragment) {
            fragment.dismiss();
            if (card != null) {
                removeFavorite(card);
            }
            confirmDialog = null;
        }

        @Override
        public void fragmentCancelled(CustomDialogFragment fragment) {
            fragment.dismiss();
            if (card != null) {
                adapter.resetFavoritesButton(card.article);
            }
            confirmDialog = null;
        }

        @Override
        public void negativeButtonClicked(CustomDialogFragment fragment) {
            fragment.dismiss();
            if (card != null) {
                adapter.resetFavoritesButton(card.article);
            }
            confirmDialog = null;
        }

        public void setCard(ItemCard card) {
            this.card = card;
        }
    }

}
