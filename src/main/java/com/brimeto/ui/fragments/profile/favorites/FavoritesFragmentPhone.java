/*
 * Shows the user's favorite items on a phone screen: pull-to-refresh loads item cards from
 * FavoritesDataProvider into a shared UpdatedItemsListAdapter, and an empty view appears when the
 * list is empty or loading fails. A separate stream of favorite ids from FavoritesRepository marks
 * adapter items as checked for as long as the view exists. Adapter delegate callbacks drive the
 * actions: removal goes through a confirmation dialog handled by DialogActionListener, buying goes
 * to preorder or the basket, and basket errors open dialogs whose buttons come back to this
 * fragment. For tag tracking, itemLoaded buffers cards in pendingItems, and onDestroyView flushes
 * them as one impressions event sorted by position.
 */
package com.brimeto.ui.fragments.profile.favorites;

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
import com.brimeto.ui.customViews.TabBarView;
import com.brimeto.ui.customViews.pullToRefresh.PullToRefreshView;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.items.itemsList.UpdatedItemsListAdapter;
import com.brimeto.ui.fragments.items.itemsList.phone.TopPanelViewPhone;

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

public class FavoritesFragmentPhone extends NavigationFragment implements CustomDialogFragment.CustomDialogListener, UpdatedItemsListAdapter.UpdatedItemsListAdapterDelegate {

    private final static String LOG_TAG = FavoritesFragmentPhone.class.getSimpleName();

    private RecyclerView itemsList;
    /**
     * Created in the constructor, not in onViewCreated, so the same adapter and its items survive
     * when the view is destroyed and rebuilt.
     */
    private UpdatedItemsListAdapter adapter;
    private CustomGridLayoutManager layoutManager;
    private PullToRefreshView refreshView;
    private View emptyView;
    /**
     * Kept so onDestroyView can dispose the favorite-id stream; the other requests in this class
     * are not stored.
     */
    private DisposableObserver<ArrayList<Integer>> favoritesSubscription;
    private final FavoritesRepository favoritesRepository = new FavoritesRepository();
    /**
     * Buffer of loaded cards waiting to be sent as impressions; no two entries share both article
     * and listName, and it is emptied by flushBufferedItems and on each onViewCreated.
     */
    private Set<ItemCard> pendingItems;
    /**
     * Recreated for each remove dialog so that it carries only the item that dialog asks about.
     */
    private DialogActionListener removeListener;
    private CustomDialogFragment dialogFragment;
    private TopPanelViewPhone topPanel;

    @SuppressWarnings("WeakerAccess")
    public FavoritesFragmentPhone() {
        // "WishList" is also the list name stamped on each loaded card in showFavorites and passed
        // to the item pager and compare calls, so all of these tag the same source list.
        adapter = new UpdatedItemsListAdapter("WishList");
        adapter.setMode(UpdatedItemsListAdapter.Mode.LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorites_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The buffer is emptied rather than replaced when it already exists; onDestroyView flushes
        // it first, so nothing from the previous view is silently dropped here.
        if (pendingItems == null) {
            pendingItems = new HashSet<>();
        } else {
            pendingItems.clear();
        }

        // Each setup step looks its view up in the inflated layout, so these must run after
        // super.onViewCreated; the subscription comes last so that ids it marks land on an adapter
        // already attached to the list.
        setupTopPanel();
        setupRefresh();
        setupEmptyView();
        setupRecyclerView();

        subscribeToFavorites();

    }

    private void setupTopPanel() {
        topPanel = (TopPanelViewPhone) getSelfLayout().findViewById(R.id.favorites_top_panel);
        topPanel.setText("Избранное");
        // Sorting, filtering and switching the list mode are all disabled for favorites; the
        // adapter stays in LIST mode as set in the constructor.
        topPanel.setSortButtonsEnabled(false);
        topPanel.setFilterButtonsEnabled(false);
        topPanel.setListModeButtonEnabled(false);
    }

    private void setupRefresh() {
        refreshView = (PullToRefreshView) getSelfLayout().findViewById(R.id.swipe_to_refresh_component);
        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull reloads the whole list; loadFavorites sets the view back to IDLE when
                // it succeeds or fails.
                loadFavorites();
            }
        });
    }

    private void setupEmptyView() {
        emptyView = getSelfLayout().findViewById(R.id.empty_view);
        TextView tvEmptyCartInfo = (TextView) getSelfLayout().findViewById(R.id.empty_view_label);
        tvEmptyCartInfo.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void setupRecyclerView() {
        // The span lookup reads view types from the adapter, so it depends on the adapter built in
        // the constructor and not on anything set up later.
        layoutManager = new CustomGridLayoutManager(AppContextHolder.context);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // VIEW_TYPE_PROGRESS_BAR spans the full row, VIEW_TYPE_EMPTY_GRID_ITEM uses the adapter's
                // empty-item span, and every other type takes one column.
                switch(adapter.getItemViewType(position)) {
                    case UpdatedItemsListAdapter.VIEW_TYPE_PROGRESS_BAR:
                        return adapter.getSpanCount();
                    case UpdatedItemsListAdapter.VIEW_TYPE_EMPTY_GRID_ITEM:
                        return adapter.getEmptyGridItemSpan();
                    default:
                        return 1;
                }
            }
        });

        itemsList = (RecyclerView) getSelfLayout().findViewById(R.id.items_list_view);
        itemsList.setLayoutManager(layoutManager);
        itemsList.setAdapter(adapter);

        CoreUtils.disableOverScroll(itemsList);

    }

    private void subscribeToFavorites() {
        // The observer is raw, so each emission is cast to ArrayList<Integer> in onNext; errors
        // and completion do nothing, and the subscription lasts until onDestroyView disposes it.
        favoritesSubscription = favoritesRepository.getFavoriteIds()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver() {
                    @Override
                    public void onNext(Object o) {
                        markItemsChecked((ArrayList<Integer>) o);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    void markItemsChecked(ArrayList<Integer> items){
                        adapter.checkItems(items);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The delegate is set on every resume so adapter callbacks such as itemLoaded and the
        // button clicks reach this instance.
        adapter.setDelegate(this);

        // Each resume puts the refresh view into UPDATING and hides the empty view; showFavorites
        // or the error path in loadFavorites decides later whether the empty view comes back.
        refreshView.setState(PullToRefreshView.ViewStates.UPDATING);
        emptyView.setVisibility(View.GONE);

        trackScreen("Избранное");
        // trackScreen runs on every resume, while trackWishListScreen sends nothing once the flag
        // dataForGoogleTagWasSended is set.
        trackWishListScreen();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Async callbacks check refreshView for null, so clearing it here makes late results skip
        // the pull-to-refresh view of a destroyed layout.
        refreshView = null;

        if (favoritesSubscription != null && !favoritesSubscription.isDisposed()) {
            favoritesSubscription.dispose();
        }

        topPanel = null;

        // Sends the buffered impressions before the view goes; the next onViewCreated clears the
        // buffer, which would otherwise lose them.
        flushBufferedItems();
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // When Favorites is the current tab this is its root screen and gets no back button; when
        // it is opened from another tab the back button is shown.
        return NavigationActivity.getInstance().getCurrentTab() == TabBarView.TabName.FAVORITES
                ? null
                : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return null;
    }

    @Override
    protected View getCenterItem() {
        return buildCenterLogo();
    }

    @Override
    protected View getRightItem() {
        return super.getRightItem();
    }

    @Override
    protected View getSecondRightItem() {
        return super.getSecondRightItem();
    }

    @Override
    public void itemLoaded(ItemCard item) {

        // Called by the adapter for each card it loads; cards without a listName, or already
        // buffered, are ignored by bufferItem.
        bufferItem(item);

    }

    @Override
    public void itemClicked(ItemCard item, ArrayList<ItemCard> list) {
        AnalyticsHelper.trackClick(item, "Избранное");
        // The pager receives the whole list and starts at the clicked item, with the same source
        // list names used elsewhere in this class.
        NavigationActivity.getInstance().showItemsPagerAt(list, item, "Избранное", "WishList");
    }

    @Override
    public void addToFavoritesButtonClicked(ItemCard item) {}

    @Override
    public void removeFromFavoritesButtonClicked(ItemCard item) {
        // Pull-to-refresh is turned off while the remove dialog is up; it is turned back on once
        // the dialog or the removal ends.
        if (refreshView != null) {
            refreshView.setEnabled(false);
        }
        showRemoveDialog(item);
    }

    @Override
    public void buyButtonClicked(ItemCard item) {
        // Preorder items go to a separate preorder screen; all others are added to the basket
        // directly.
        if (item.isPreorder()) {
            NavigationActivity.getInstance().showPreorder(item);
        } else {
            addToBasket(item);
        }
    }

    @Override
    public void addToCompareButtonClicked(ItemCard itemCard) {
        CompareManager.getInstance().addToCompare(itemCard, "WishList");
        // After adding, the compare button for that article is reset so the adapter can redraw it
        // in its new state.
        adapter.resetCompareButton(itemCard.article);
    }

    @Override
    public void openCompareScreenForItem(ItemCard itemCard) {
        // Looks up the compare category by the card's article, so the compare screen opens on the
        // category the item was added to.
        CategoryForCompare categoryForCompare = CompareManager.getInstance().getCategoryForArticle(itemCard.article);
        NavigationActivity.getInstance().showCompare(categoryForCompare);
    }

    @Override
    public void userScrolledToBottom() {}

    @Override
    public void positiveButtonClicked(CustomDialogFragment customDialogFragment) {
        customDialogFragment.dismiss();
        // Both branches match the dialog by its positive button text, so they only react to
        // dialogs whose text matches exactly; any other dialog is just dismissed.
        if ("Авторизоваться".equals(customDialogFragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(customDialogFragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showBasket();
        }
    }

    @Override
    public void checkBoxIsChanged(CompoundButton button, boolean isChecked) { }

    @Override
    public void negativeButtonClicked(CustomDialogFragment customDialogFragment) {
        customDialogFragment.dismiss();
        // Only dialogs that carry an item card and whose negative button reads "Очистить" lead to
        // clearItem; other negative clicks only dismiss the dialog.
        ItemCard itemCard = customDialogFragment.getItemCard();
        if (itemCard != null) {
            if ("Очистить".equals(customDialogFragment.getNegativeButtonText())) {
                clearItem(itemCard);
            }
        }
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment customDialogFragment) {

    }

    @Override
    public void fragmentCancelled(CustomDialogFragment customDialogFragment) {
        customDialogFragment.dismiss();
    }

    @Override
    public void customViewClicked(CustomDialogFragment customDialogFragment, View view) {

    }

    private void loadFavorites() {

        // The observer is not stored, so this request runs to its end even if the view is
        // destroyed; that is why each view is null-checked before use.
        FavoritesDataProvider.getInstance().getFavorites()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<ItemCard>>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(ArrayList<ItemCard> items) {
                        showFavorites(items);
                    }

                    @Override
                    public void onError(Throwable e) {

                        // A failed load hides the list and shows the empty view, so the user sees
                        // the same screen as for an empty favorites list.
                        CoreUtils.showSnackbar("Что-то пошло не так");

                        if (refreshView != null) {
                            refreshView.setState(PullToRefreshView.ViewStates.IDLE);
                        }

                        if (itemsList != null) {
                            itemsList.setVisibility(View.GONE);
                        }

                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onComplete() {}

                    void showFavorites(ArrayList<ItemCard> items) {
                        if (refreshView != null) {
                            refreshView.setState(PullToRefreshView.ViewStates.IDLE);
                        }

                        // Stamps each card with the list name and its index, for example three
                        // cards get positions 0, 1 and 2; bufferItem needs the list name and
                        // flushBufferedItems sorts by position.
                        for (int i = 0; i < items.size(); i++) {
                            items.get(i).listName = "WishList";
                            items.get(i).position =  i;
                        }

                        if (adapter != null) {
                            // The full list replaces the adapter's items, with the total passed as
                            // the list size, and the whole list is redrawn.
                            adapter.setItems(items, items.size());
                            adapter.notifyDataSetChanged();
                        }

                        // An empty result shows the empty view in place of the list; otherwise the
                        // list is shown and the empty view is hidden.
                        if (items.isEmpty()) {
                            if (itemsList != null) {
                                itemsList.setVisibility(View.GONE);
                            }

                            if (emptyView != null) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (itemsList != null) {
                                itemsList.setVisibility(View.VISIBLE);
                            }

                            if (emptyView != null) {
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                    }

                });

    }

    private void removeItem(final ItemCard item) {

        // The removal is sent right away; the list is not changed here, and the adapter only
        // resets the favorite button for the article.
        FavoritesDataProvider.getInstance().removeFavorite(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(StatusOnlyJM status) {
                        onItemRemoved(status);
                    }

                    @Override
                    public void onError(Throwable e) {

                        // On failure the server error message is shown, pull-to-refresh is turned
                        // back on, and the favorite button is reset so it shows the item as still
                        // present.
                        CoreUtils.showSnackbar(e.getMessage());

                        if (refreshView != null) {
                            refreshView.setEnabled(true);
                        }

                        if (adapter != null) {
                            adapter.resetFavoritesButton(item.article);
                        }
                    }

                    @Override
                    public void onComplete() {}

                    void onItemRemoved(StatusOnlyJM status) {

                        if (refreshView != null) {
                            // After a successful removal the refresh view goes back to UPDATING
                            // and pull-to-refresh is turned back on, which ends the block set in
                            // removeFromFavoritesButtonClicked.
                            refreshView.setState(PullToRefreshView.ViewStates.UPDATING);
                            refreshView.setEnabled(true);
                        }

                        if (adapter != null) {
                            adapter.resetFavoritesButton(item.article);
                        }
                    }
                });

    }

    private void addToBasket(final ItemCard item) {

        // Errors are sorted by type: an unauthorized user and an incompatible basket state each
        // open a dialog with this fragment as listener, so its buttons reach positiveButtonClicked
        // and negativeButtonClicked; any other error shows its message.
        favoritesRepository.addToBasketFromFavorites(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(Integer items) {
                        onBasketAdded(items);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException)e, getFragmentManager(), FavoritesFragmentPhone.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException)e, getFragmentManager(), FavoritesFragmentPhone.this);
                        } else {
                            CoreUtils.showSnackbar(e.getMessage());
                        }

                    }

                    @Override
                    public void onComplete() {}

                    void onBasketAdded(Integer items) {

                    }

                });

    }

    private void clearItem(final ItemCard item) {

        // Despite the name, this calls addToBasket on the repository; each value it emits opens
        // the basket screen, and an error shows its message.
        favoritesRepository.addToBasket(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(Integer items) {
                        onItemCleared(items);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete() {}

                    void onItemCleared(Integer items) {
                        NavigationActivity.getInstance().showBasket();
                    }

                });

    }

    private void showRemoveDialog(final ItemCard item) {

        final String title = item.buildTitle();

        // Without a title there is nothing to put in the question, so no dialog is shown and
        // pull-to-refresh is turned back on at once.
        if (title == null || "".equals(title)) {
            if (refreshView != null) {
                refreshView.setEnabled(true);
            }
            return;
        }

        removeListener = new DialogActionListener();
        removeListener.setItem(item);

        // The dialog reports to removeListener, not to the fragment, so its buttons are handled by
        // DialogActionListener and never by the fragment's own dialog callbacks.
        dialogFragment = new CustomDialogFragment();
        dialogFragment.setListener(removeListener);
        dialogFragment.setShowNegativeButton(true);
        dialogFragment.setShowPositiveButton(true);

        dialogFragment.setPositiveButtonText("Да");
        dialogFragment.setNegativeButtonText("Нет");

        dialogFragment.setTitle("Вы действительно хотите удалить " + title + " из Избранного?");

        // Shown with the child fragment manager, so the dialog belongs to this fragment.
        dialogFragment.show(getChildFragmentManager(), "");
    }

    /**
     * Обработчик диалога подтверждения удаления товара из избранного.
     */
    private class DialogActionListener extends EmptyDialogListener {

        /**
         * The item the dialog asks about; when it is null, the buttons only dismiss the dialog and
         * reset its state.
         */
        private ItemCard item;

        @Override
        public void positiveButtonClicked(CustomDialogFragment customDialogFragment) {
            customDialogFragment.dismiss();

            if (item != null) {
                // Pull-to-refresh stays off here; removeItem turns it back on when the request
                // succeeds or fails.
                removeItem(item);
            }

            dialogFragment = null;
        }

        @Override
        public void fragmentCancelled(CustomDialogFragment customDialogFragment) {
            // Cancelling works like "Нет": pull-to-refresh is turned back on and the favorite
            // button is reset, so the item shows as still in favorites.
            customDialogFragment.dismiss();

            if (refreshView != null) {
                refreshView.setEnabled(true);
            }

            if (item != null) {
                adapter.resetFavoritesButton(item.article);
            }

            dialogFragment = null;
        }

        @Override
        public void negativeButtonClicked(CustomDialogFragment customDialogFragment) {
            customDialogFragment.dismiss();

            if (refreshView != null) {
                refreshView.setEnabled(true);
            }

            if (item != null) {
                adapter.resetFavoritesButton(item.article);
            }

            dialogFragment = null;
        }

        void setItem(ItemCard item) {
            this.item = item;
        }

    }

    /* GOOGLE TAG */

    private void trackWishListScreen() {

        // In this class only trackImpressions sets this flag, so the screen event goes out on each
        // resume until impressions have been sent.
        if (dataForGoogleTagWasSended) {
            return;
        }

        GoogleTagTracker.getInstance().sendScreenEvent(
                "WishList", "Wishlist",
                null, null, null, null, null,
                null, null, null, null, null, null, null, null);

    }

    private void trackImpressions(List<ItemCard> cards) {

        if (dataForGoogleTagWasSended) {
            return;
        }

        // A null list adds no "impressions" key, so the event is still sent, only without
        // products.
        Map<String, Object> customFields = new HashMap<>();

        if (cards != null) {
            customFields.put("impressions", cards);
        }

        GoogleTagTracker.getInstance().sendOwoxEvent(
                "Non-Interactions", "show",
                "products", null, null, null, "WishList",
                null, null, null, null, null, null, customFields);

        // After one impressions event the flag blocks both this method and trackWishListScreen
        // from sending again.
        dataForGoogleTagWasSended = true;

    }

    /**
     * Добавляет загруженный товар в буфер для Google Tag, если товара с тем же
     * article и listName там ещё нет.
     */
    private void bufferItem(ItemCard item) {

        if (item == null || item.listName == null) {
            return;
        }

        boolean alreadyBuffered = false;

        // Buffered cards are compared by article and listName, not by object identity, so the same
        // item loaded again, for example after a refresh, is buffered only once.
        for (ItemCard buffered : pendingItems) {
            if (buffered.article == item.article && buffered.listName.equals(item.listName)) {
                alreadyBuffered = true;
                break;
            }
        }

        if (!alreadyBuffered) {
            if (pendingItems == null) {
                pendingItems = new HashSet<>();
            }
            pendingItems.add(item);
        }

    }

    /**
     * Отправка на трекер всех ItemCard-ов, накопленных в буфере
     */

    public void flushBufferedItems() {

        // An empty or absent buffer only logs and returns, so no empty impressions event is sent.
        if (pendingItems == null || pendingItems.isEmpty()) {
            CoreUtils.logDebug(LOG_TAG, "GOOGLE TAG: buffer of unsended items is empty");
            return;
        } else {
            CoreUtils.logDebug(LOG_TAG, "GOOGLE TAG: buffer of unsended items size = " + pendingItems.size());
        }

        List<ItemCard> cards = new ArrayList<>();
        // The set has no order, so its cards are copied into a list before sorting.
        cards.addAll(pendingItems);

        /*
         * Сортировка ItemCard-ов по возрастанию позиции.
         */

        Collections.sort(cards, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Sorts by the positions stamped in showFavorites, ascending; for example cards
                // buffered at positions 3, 0 and 1 are sent as 0, 1, 3.
                return compareByPosition((ItemCard) o1, (ItemCard) o2);
            }

            private int compareByPosition(ItemCard o1, ItemCard o2) {
                Integer first = o1.position;
                Integer second = o2.position;

                return first.compareTo(second);
            }

        });

        // If the flag is already set, trackImpressions sends nothing, yet the buffer below is
        // cleared anyway, so those cards are dropped.
        trackImpressions(cards);

        pendingItems.clear();

    }

}
