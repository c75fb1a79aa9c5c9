/*
 * Shows a catalog item grid on tablets that switches between a full-width detailed grid and a
 * narrow side column next to an item pager in the place_for_item container. Subclasses supply the
 * screen name, the opening context, paging and basket actions, and they call onViewCreated(view,
 * state, items) to build the adapter, the grid layout manager and the starting mode. Item clicks
 * and showList then switch the mode. The adapter mode also serves as the shrink flag, and the
 * shared position field keeps the grid and the pager on the same item. Cards reported as loaded
 * are buffered and sent as one impressions analytics event when the view is destroyed.
 */
package com.brimeto.ui.fragments.items.itemsList.tablet;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CompareManager;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomGridLayoutManager;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.LoaderFragment;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.NewPaymentHtmlFragment;
import com.brimeto.ui.fragments.items.currentItem.tablet.ItemsPagerFragmentTablet;
import com.brimeto.ui.fragments.items.itemsList.UpdatedItemsListAdapter;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract public class BaseItemsListFragmentTablet extends NavigationFragment implements CustomDialogFragment.CustomDialogListener, ItemsPagerFragmentTablet.ItemsPagerFragmentTabletDelegate, UpdatedItemsListAdapter.UpdatedItemsListAdapterDelegate {

    /**
     * Width in pixels of the list column in shrunk mode. It is read from resources when the class
     * loads, so AppContextHolder.context must already be set by then.
     */
    protected static final int LIST_WIDTH_IN_SHRINKED_MODE = (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_list_side_panel_width);

    protected RecyclerView itemsListView;
    protected UpdatedItemsListAdapter itemsListAdapter;
    protected boolean userClickModeButton = false;
    protected CustomGridLayoutManager gridLayoutManager;
    /**
     * Set to true only when an item is opened from the expanded grid, not from the side column,
     * and read through cameFromList().
     */
    protected boolean cameFromList;
    protected String screenName;
    /**
     * Index of the selected item, shared by grid scrolling and the pager. itemClicked and
     * centerItemChanged update it.
     */
    protected int position = 0;
    protected Category category;
    protected Category portal;
    protected String contextOfOpening;
    /**
     * Holds cards reported by itemLoaded until they are sent in one analytics batch. It is emptied
     * on each view creation and after each send.
     */
    protected Set<ItemCard> unsendedItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.items_list_fragment, container, false);
    }

    /**
     * This overload is called by subclasses with the items to show; it is not the framework
     * callback. The adapter is created once and kept when the view is recreated, so its mode and
     * items carry over. A SimpleItemsListFragmentTablet starts in GRID (shrunk) mode and every
     * other subclass starts in GRID_DETAILED.
     */
    public void onViewCreated(View view, Bundle savedInstanceState, final ArrayList<ItemCard> itemsToShow) {
        super.onViewCreated(view, savedInstanceState);
        if (unsendedItems == null) {
            unsendedItems = new HashSet<>();
        } else {
            unsendedItems.clear();
        }
        screenName = getScreenName();

        if (itemsListAdapter == null) {
            itemsListAdapter = new UpdatedItemsListAdapter(screenName);
            if (this instanceof SimpleItemsListFragmentTablet) {
                itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.GRID);
            } else {
                itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.GRID_DETAILED);
            }
        }
        gridLayoutManager = new CustomGridLayoutManager(AppContextHolder.context);
        gridLayoutManager.setSpanCount(itemsListAdapter.getSpanCount());
        // Cards take one cell each. For example, with a span count of 3, three cards fill a row
        // and a progress row returns 3 so it sits on its own.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // VIEW_TYPE_PROGRESS_BAR takes the whole row, VIEW_TYPE_EMPTY_GRID_ITEM is the empty grid placeholder
                switch (itemsListAdapter.getItemViewType(position)) {
                    case UpdatedItemsListAdapter.VIEW_TYPE_PROGRESS_BAR: {
                        return itemsListAdapter.getSpanCount();
                    }
                    case UpdatedItemsListAdapter.VIEW_TYPE_EMPTY_GRID_ITEM: {
                        return itemsListAdapter.getEmptyGridItemSpan();
                    }
                    default: {
                        return 1;
                    }
                }
            }
        });
        gridLayoutManager.scrollToPosition(position);
        if (itemsToShow != null) {
            // The list size is passed as the count. A null list leaves the items the kept adapter
            // already holds.
            itemsListAdapter.setItems(itemsToShow, itemsToShow.size());
        }
        itemsListView = (RecyclerView) getSelfLayout().findViewById(R.id.items_grid);
        itemsListView.setAdapter(itemsListAdapter);
        itemsListView.setLayoutManager(gridLayoutManager);
        CoreUtils.disableOverScroll(itemsListView);
        // The mode chosen above, or kept from the earlier adapter, decides whether the pager or
        // the loader fills the detail area.
        if (isShrinkFromList()) {
            shrinkItemsList();
        } else {
            expandItemsList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the adapter's span count and registers this fragment as delegate again, since
        // onDestroyView clears it. Adapter callbacks reach this fragment only between resume and
        // view destruction.
        gridLayoutManager.setSpanCount(itemsListAdapter.getSpanCount());
        itemsListAdapter.setDelegate(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        itemsListAdapter.setDelegate(null);
        // Flushes buffered impressions as the view goes away.
        sendViewedItemsInGoogleTag();
    }

    @Override
    protected void onOrientationChange(Configuration newConfig) {
        super.onOrientationChange(newConfig);
        gridLayoutManager.setSpanCount(itemsListAdapter.getSpanCount());
        gridLayoutManager.scrollToPosition(position);
        itemsListAdapter.notifyDataSetChanged();
        // In portrait the shrunk column is hidden, so only the pager shows. Otherwise the column
        // stays visible.
        if (isShrinkFromList() && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            itemsListView.setVisibility(View.GONE);
        } else {
            itemsListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sends every configuration change through onOrientationChange, so span count, scroll
        // position and visibility are recomputed.
        onOrientationChange(newConfig);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    protected abstract String getScreenName();

    protected abstract String getOpeningContext();

    @Override
    protected View getLeftItem() {
        return buildCatalogButton();
    }

    /**
     * Called by the pager when its centered item changes. It highlights the same index in the grid
     * so both views stay in step.
     */
    @Override
    public void centerItemChanged(int position) {
        this.position = position;
        itemsListAdapter.setCurrentSelectedPosition(this.position);
        itemsListAdapter.notifyDataSetChanged();
    }

    public void showList() {
        expandItemsList();
    }

    /**
     * Shrunk state is not stored separately: GRID mode means shrunk and GRID_DETAILED means
     * expanded.
     */
    public boolean isShrinkFromList() {
        return itemsListAdapter.getMode().equals(UpdatedItemsListAdapter.Mode.GRID);
    }

    public boolean cameFromList() {
        return cameFromList;
    }

    public int getItemsGridWidth() {
        return itemsListView.getLayoutParams().width;
    }

    /**
     * requestLayout makes the new width take effect.
     */
    public void setItemsGridWidth(int width) {
        itemsListView.getLayoutParams().width = width;
        itemsListView.requestLayout();
    }

    /**
     * Switches to the full-width detailed grid and puts a LoaderFragment in the detail container
     * in place of the pager. The width is first set to the fragment's measured width and then to
     * MATCH_PARENT, so later size changes still fill the parent.
     */
    protected void expandItemsList() {
        setItemsGridWidth(getSelfLayout().getMeasuredWidth());
        itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.GRID_DETAILED);
        itemsListView.setVisibility(View.VISIBLE);
        gridLayoutManager.setSpanCount(itemsListAdapter.getSpanCount());
        gridLayoutManager.scrollToPosition(position);
        itemsListView.setLayoutManager(gridLayoutManager);
        itemsListView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // A failed transaction is caught and only printed, and the grid stays expanded.
        try {
            LoaderFragment loaderFragment = new LoaderFragment();
            FragmentTransaction fTransaction = getChildFragmentManager().beginTransaction();
            fTransaction.replace(R.id.place_for_item, loaderFragment, loaderFragment.getClass().getCanonicalName());
            fTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the narrow GRID column and shows the pager beside it. The pager found under its
     * class-name tag is reused, or a new one is made, and it gets the adapter's items and the
     * current position. No transaction is made when the current navigation fragment is null or a
     * NewPaymentHtmlFragment, and commit exceptions are only logged.
     */
    protected void shrinkItemsList() {
        setItemsGridWidth(LIST_WIDTH_IN_SHRINKED_MODE);
        itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.GRID);
        gridLayoutManager.setSpanCount(itemsListAdapter.getSpanCount());
        gridLayoutManager.scrollToPosition(position);
        itemsListView.setLayoutManager(gridLayoutManager);
        // In portrait the column is hidden and the pager gets the full width. Only the landscape
        // branch refreshes the adapter.
        if (AppContextHolder.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            itemsListView.setVisibility(View.GONE);
        } else {
            itemsListView.setVisibility(View.VISIBLE);
            itemsListAdapter.notifyDataSetChanged();
        }

        String TAG = ItemsPagerFragmentTablet.class.getCanonicalName();
        ItemsPagerFragmentTablet itemDisplayFragment = (ItemsPagerFragmentTablet) getChildFragmentManager().findFragmentByTag(TAG);
        if (itemDisplayFragment == null) {
            itemDisplayFragment = new ItemsPagerFragmentTablet();
        }
        itemDisplayFragment.setDelegate(this);
        itemDisplayFragment.setItemsToShow(itemsListAdapter.getItems(), position, getScreenName(), getOpeningContext());
        try {
            Fragment currentFragment = NavigationActivity.getCurrentFragment();
            if (currentFragment != null && !(currentFragment instanceof NewPaymentHtmlFragment)) {
                FragmentTransaction fTransaction = getChildFragmentManager().beginTransaction();
                fTransaction.replace(R.id.place_for_item, itemDisplayFragment, itemDisplayFragment.getClass().getCanonicalName());
                fTransaction.commit();
            }
        } catch (Exception e) {
            CoreUtils.log(BaseItemsListFragmentTablet.class.getSimpleName(), " commit exception ");
        }
    }

    @Override
    public void itemLoaded(ItemCard itemCard) {
        addItemToSendingBuffer(itemCard);
    }

    @Override
    public void itemClicked(ItemCard itemCard, ArrayList<ItemCard> itemsToShow) {
        // indexOf finds the first card equal to the clicked one, and the loop below walks the same
        // list with equals, so both give the same index when the card is present. If the card is
        // missing, position becomes -1 while localPosition equals the list size.
        position = itemsToShow.indexOf(itemCard);
        userClickModeButton = true;
        if (!isShrinkFromList()) {
            cameFromList = true;
        }

        String contextOfOpening = this.getOpeningContext();
        int localPosition = 0;
        for (ItemCard card : itemsToShow) {
            if (card.equals(itemCard)) {
                break;
            }
            localPosition++;
        }
        // Shrinking already commits a pager. The pager set up below replaces it with a back-stack
        // entry, so Back undoes this replacement.
        if (!isShrinkFromList()) {
            shrinkItemsList();
        }
        ItemsPagerFragmentTablet itemDisplayFragment = NavigationActivity.getOrCreateFragment(ItemsPagerFragmentTablet.class);
        // A pager from getOrCreateFragment is reused only if it already sits in place_for_item.
        // Otherwise a new one is made.
        if (itemDisplayFragment.getId() != R.id.place_for_item) {
            itemDisplayFragment = new ItemsPagerFragmentTablet();
        }
        itemDisplayFragment.setDelegate(this);
        itemDisplayFragment.setItemsToShow(itemsToShow, localPosition, getScreenName(), contextOfOpening);
        FragmentTransaction fTransaction = getChildFragmentManager().beginTransaction();
        fTransaction.addToBackStack(itemDisplayFragment.getClass().getCanonicalName());
        fTransaction.replace(R.id.place_for_item, itemDisplayFragment, itemDisplayFragment.getClass().getCanonicalName());
        // commitAllowingStateLoss lets the transaction go through even after the state has been
        // saved, and it may then be lost on restore.
        fTransaction.commitAllowingStateLoss();
        itemsListAdapter.setCurrentSelectedPosition(position);
        itemsListAdapter.notifyDataSetChanged();

        AnalyticsHelper.trackClick(itemCard, contextOfOpening);
    }

    @Override
    public abstract void userScrolledToBottom();

    @Override
    public void addToFavoritesButtonClicked(final ItemCard itemCard) {
        // Requests the favorite and, on success or error alike, resets the card's favorite button
        // on the main thread. The adapter null check skips the reset when no adapter exists.
        FavoritesDataProvider.getInstance()
                .addFavorite(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(StatusOnlyJM value) {
                        if (BaseItemsListFragmentTablet.this.itemsListAdapter != null) {
                            BaseItemsListFragmentTablet.this.itemsListAdapter.resetFavoritesButton(itemCard.article);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.logMessage("Что-то пошло не так");
                        if (BaseItemsListFragmentTablet.this.itemsListAdapter != null) {
                            BaseItemsListFragmentTablet.this.itemsListAdapter.resetFavoritesButton(itemCard.article);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void removeFromFavoritesButtonClicked(final ItemCard itemCard) {
        // Same flow as adding a favorite, but for removal.
        FavoritesDataProvider.getInstance()
                .removeFavorite(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(StatusOnlyJM value) {
                        if (BaseItemsListFragmentTablet.this.itemsListAdapter != null) {
                            BaseItemsListFragmentTablet.this.itemsListAdapter.resetFavoritesButton(itemCard.article);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.logMessage("Что-то пошло не так");
                        if (BaseItemsListFragmentTablet.this.itemsListAdapter != null) {
                            BaseItemsListFragmentTablet.this.itemsListAdapter.resetFavoritesButton(itemCard.article);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    @Override
    public void buyButtonClicked(ItemCard card) {
        // Preorder cards open the preorder screen. Other cards go to the subclass's basket add.
        if (card.isPreorder()) {
            NavigationActivity.getInstance().showPreorder(card);
        } else {
            addItemToBasket(card);
        }
    }

    protected abstract void addItemToBasket(ItemCard card);

    protected abstract void addItemToNewBasket(ItemCard card);

    @Override
    public void addToCompareButtonClicked(ItemCard card) {
        // After the card is registered for comparison, the compare button for its article is reset
        // so it reflects the new state.
        CompareManager.getInstance().addToCompare(card, getScreenName());
        itemsListAdapter.resetCompareButton(card.article);
    }

    @Override
    public void openCompareScreenForItem(ItemCard card) {
        CategoryForCompare categoryForCompare = CompareManager.getInstance().getCategoryForArticle(card.article);
        NavigationActivity.getInstance().showCompare(categoryForCompare);
    }

    @Override
    public void positiveButtonClicked(CustomDialogFragment dialog) {
        dialog.dismiss();
        ItemCard card = dialog.getItemCard();
        if (card != null) {
            itemsListAdapter.resetBuyButton(card.article);
        }
        if ("Авторизоваться".equals(dialog.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(dialog.getPositiveButtonText())) {
            NavigationActivity.getInstance().showUpdatedCheckout();
        }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment dialog) {
        dialog.dismiss();
        ItemCard card = dialog.getItemCard();
        if (card != null) {
            if ("Очистить".equals(dialog.getNegativeButtonText())) {
                addItemToNewBasket(card);
            } else itemsListAdapter.resetBuyButton(card.article);
        }
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialog) {

    }

    @Override
    public void checkBoxIsChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void fragmentCancelled(CustomDialogFragment dialog) {
        dialog.dismiss();
        ItemCard card = dialog.getItemCard();
        if (card != null) {
            itemsListAdapter.resetBuyButton(card.article);
        }
    }

    @Override
    public void customViewClicked(CustomDialogFragment dialog, View v) {

    }

    /**
     * Copies the buffer into a list sorted by each card's position field, ascending, sends it,
     * then clears the buffer. For example, positions 5, 2 and 9 go out as 2, 5, 9. The buffer is
     * cleared even when the flag below skips the send.
     */
    protected void sendViewedItemsInGoogleTag() {
        if (unsendedItems != null && !unsendedItems.isEmpty()) {
            List<ItemCard> sortList = new ArrayList<>();
            sortList.addAll(unsendedItems);

            Collections.sort(sortList, new Comparator<ItemCard>() {
                @Override
                public int compare(ItemCard lhs, ItemCard rhs) {
                    return Integer.valueOf(lhs.position).compareTo(Integer.valueOf(rhs.position));
                }
            });

            sendOWOXEventInGoogleTag(sortList);

            unsendedItems.clear();
        }
    }

    private void sendOWOXEventInGoogleTag(List<ItemCard> cardsList) {
        // Sends only while dataForGoogleTagWasSended is false and then sets it, so later batches
        // are dropped while the flag stays set. The cards go under the impressions key along with
        // the screen name. A null list sends the event without that key.
        if (!dataForGoogleTagWasSended) {
            Map<String, Object> owoxEventData = new HashMap<>();
            if (cardsList != null) {
                owoxEventData.put("impressions", cardsList);
            }
            GoogleTagTracker.getInstance().sendOwoxEvent(
                    "Non-Interactions",
                    "show",
                    "products",
                    null,
                    null,
                    null,
                    getScreenName(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    owoxEventData
            );
            dataForGoogleTagWasSended = true;
        }
    }

    /**
     * Duplicates are found by matching article and listName, not by set membership, so two card
     * objects for the same article in the same list are buffered once. Cards without a listName
     * are ignored.
     */
    protected void addItemToSendingBuffer(ItemCard card) {
        if (card != null && card.listName != null) {

            // skip cards already buffered for the same article and list
            boolean isContains = false;
            for (ItemCard sendedCard : unsendedItems) {
                if (sendedCard.article == card.article && sendedCard.listName.equals(card.listName)) {
                    isContains = true;
                    break;
                }
            }

            if (!isContains) {
                if (unsendedItems == null) {
                    unsendedItems = new HashSet<>();
                }
                unsendedItems.add(card);
            }
        }
    }
}
