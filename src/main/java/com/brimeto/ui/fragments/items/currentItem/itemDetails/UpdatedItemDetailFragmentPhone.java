/*
 * Shows an item's characteristics on a phone: a header with the item card and a buy button above a
 * vertical list of feature groups, under a navigation bar built per device type. The owner must
 * call setItemCard and setItemDetail before the view is created, because onViewCreated and
 * onResume read those fields. onViewCreated wires the header, the adapter and a scroll listener
 * that hides or shows the activity's tab bar, and onDestroyView undoes each of these links. Dialog
 * callbacks route the user to the profile or basket, or re-add the item to a new basket, and the
 * shared isItemIsAddingInBasket flag stops scrolling from hiding the tab bar while an add is
 * running.
 */
package com.brimeto.ui.fragments.items.currentItem.itemDetails;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomLinearLayoutManager;
import com.brimeto.ui.customViews.CustomListView;
import com.brimeto.ui.customViews.SmallItemHeaderPhone;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;

public class UpdatedItemDetailFragmentPhone extends NavigationFragment implements CustomListView.ScrollCallback, SmallItemHeaderPhone.BuyButtonDelegate, CustomDialogFragment.CustomDialogListener, ItemDetailsAdapter.ItemDetailsAdapterDelegate, UpdatedItemDetailsAdapterPhone.UpdatedItemDetailsAdapterPhoneDelegate {

    private static final String TAG = UpdatedItemDetailFragmentPhone.class.getSimpleName();

    private ItemDetail itemDetail;
    private ItemCard itemCard;
    private ArrayList<StockAvailability> stockAvailabilities;

    /**
     * True from subscription until the add request errors or completes; while true, scrolling down
     * does not hide the tab bar.
     */
    private boolean isItemIsAddingInBasket = false;

    /**
     * Kept so onDestroyView can dispose the buffer subscription made in
     * subscribeOnArticlesInAddingProcessBuffer.
     */
    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;

    private SmallItemHeaderPhone smallItemHeader;
    private RecyclerView detailsListView;
    CustomLinearLayoutManager layoutManager;

    /**
     * Read once when the class is initialized, so AppContextHolder.context must already be set by
     * then or class loading fails with a NullPointerException.
     */
    private static final int MIN_DELTA_FOR_SCROLL_DOWN = AppContextHolder.context.getResources().getInteger(R.integer.min_delta_for_scroll_down);
    private static final int MIN_DELTA_FOR_SCROLL_UP = AppContextHolder.context.getResources().getInteger(R.integer.min_delta_for_scroll_up);
    /**
     * Never changed by the code shown.
     */
    private int overallYScroll = 0;

    private final ItemDetailFragmentModel itemDetailFragmentModel = new ItemDetailFragmentModel();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.updated_item_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Builds the list and header on the inflated layout, looked up through getSelfLayout
        // rather than the view argument.
        super.onViewCreated(view, savedInstanceState);

        final UpdatedItemDetailsAdapterPhone adapter = new UpdatedItemDetailsAdapterPhone();
        adapter.setDelegate(this);

        smallItemHeader = (SmallItemHeaderPhone) getSelfLayout().findViewById(R.id.updated_item_detail_fragment_header_view);

        smallItemHeader.setDelegate(this);
        // itemCard must already have been set through setItemCard, or the header receives null.
        smallItemHeader.setItemCard(this.itemCard);

        layoutManager = new CustomLinearLayoutManager(AppContextHolder.context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        detailsListView = (RecyclerView) getSelfLayout().findViewById(R.id.details_list_view);
        detailsListView.setLayoutManager(layoutManager);
        detailsListView.setAdapter(adapter);

        // Positive dy means the content moved toward its end; only one event's dy is compared, so
        // many small scroll steps below the threshold never toggle the tab bar.
        detailsListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    // The threshold is the integer resource passed through CoreUtils.dpToPx, and
                    // is evaluated on each scroll event.
                    if (Math.abs(dy) > CoreUtils.dpToPx((double) MIN_DELTA_FOR_SCROLL_DOWN) && !isItemIsAddingInBasket) {
                        CoreUtils.logDebug(TAG, "Здесь скрываем tabbar");
                        NavigationActivity.getInstance().hideTabBar();
                    }
                } else if (dy < 0) {
                    if (Math.abs(dy) > CoreUtils.dpToPx((double) MIN_DELTA_FOR_SCROLL_UP)) {
                        CoreUtils.logDebug(TAG, "Здесь делаем tabbar видимым");
                        NavigationActivity.getInstance().showTabBar();
                    }
                }
            }
        });

        CoreUtils.disableOverScroll(detailsListView);

        // With no detail or no groups the adapter keeps a null list and reports zero rows. The
        // groups are copied into a new list so the adapter's list is separate from the one held by
        // itemDetail.
        if (itemDetail != null && itemDetail.featureGroups != null && !itemDetail.featureGroups.isEmpty()) {
            adapter.setFeatureGroups(new ArrayList<>(itemDetail.featureGroups));
        }

        subscribeOnArticlesInAddingProcessBuffer();
    }

    private void subscribeOnArticlesInAddingProcessBuffer() {
        DisposableObserver<ArrayList<Integer>> disposableObserver = new DisposableObserver<ArrayList<Integer>>() {

            @Override
            public void onNext(ArrayList<Integer> itemsId) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        // The buffer's values are delivered on the main thread, and the handle is stored for
        // disposal.
        addingArticlesBufferObserver = itemDetailFragmentModel.getArticlesInAddingProcessBuffer().observeOn(AndroidSchedulers.mainThread()).subscribeWith(disposableObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        trackItem();
    }

    private void trackItem() {
        // itemCard must be set before onResume, since buildTitle is called on it without a null
        // check.
        trackScreen("Карточка товара | " + itemCard.buildTitle() + " | Характеристики");
    }

    /**
     * Drops the layout manager, adapter, scroll listener and header delegate, so the destroyed
     * views hold no references back to this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (layoutManager != null) {
            layoutManager.removeAllViews();
            layoutManager = null;
        }

        if (detailsListView != null) {
            detailsListView.setLayoutManager(null);
            detailsListView.setAdapter(null);
            detailsListView.removeAllViews();
            detailsListView.setOnScrollListener((RecyclerView.OnScrollListener) null);
        }

        if (smallItemHeader != null) {
            smallItemHeader.setDelegate(null);
            smallItemHeader = null;
        }

        // Stops the buffer subscription so it cannot deliver after the view is gone.
        if (addingArticlesBufferObserver != null && !addingArticlesBufferObserver.isDisposed()) {
            addingArticlesBufferObserver.dispose();
        }

        // Shows the tab bar again so leaving this screen after a downward scroll does not leave it
        // hidden.
        NavigationActivity.getInstance().showTabBar();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onScrollChanged(CustomListView customListView, int position, int oldPosition, int totalHeight) {
        NavigationActivity.getInstance().onListScrolled(position, oldPosition);
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return NavigationFragment.NavigationBarMode.TopView;
    }

    /**
     * On tablets the superclass supplies the item; on phones it is a back button.
     */
    @Override
    protected View getLeftItem() {

        View leftItem;

        if (CoreUtils.isTablet()) {
            leftItem = super.getLeftItem();
        } else {
            leftItem = this.buildBackButton();
        }

        return leftItem;
    }

    @Override
    protected View getSecondLeftItem() {

        View secondLeftItem = null;

        if (CoreUtils.isTablet()) {
            secondLeftItem = super.getSecondLeftItem();
        }

        return secondLeftItem;
    }

    /**
     * Phones get a fixed text title; tablets use the superclass's center item.
     */
    @Override
    protected View getCenterItem() {

        View centralItemView;

        if (CoreUtils.isTablet()) {
            centralItemView = super.getCenterItem();
        } else {
            centralItemView = this.buildTextView("Характеристики");
        }

        return centralItemView;
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    /**
     * The right slot stays empty, so the search button is the only right-hand control.
     */
    @Override
    protected View getSecondRightItem() {
        return this.buildSearchButton();
    }

    private void addItemToBasket(final ItemCard itemCard) {
        itemDetailFragmentModel.addItemToBasket(itemCard).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                if (smallItemHeader != null) {
                    smallItemHeader.updateBuyButton(true);
                    isItemIsAddingInBasket = true;
                }
            }

            @Override
            public void onNext(Integer integer) {
                if (smallItemHeader != null)
                    smallItemHeader.updateBuyButton(false);
            }

            @Override
            public void onError(Throwable throwable) {
                isItemIsAddingInBasket = false;
                if (throwable instanceof UnauthorizedUserException) {
                    BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) throwable, getFragmentManager(), UpdatedItemDetailFragmentPhone.this);
                } else if (throwable instanceof IncompatibleBasketStateException) {
                    BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) throwable, getFragmentManager(), UpdatedItemDetailFragmentPhone.this);
                } else {
                    CoreUtils.showSnackbar(throwable.getMessage());
                    if (smallItemHeader != null)
                        smallItemHeader.updateBuyButton(false);
                }
            }

            @Override
            public void onComplete() {
                isItemIsAddingInBasket = false;
            }
        });
    }

    /**
     * Starts a request that puts the card into a new basket. The header's buy button shows its
     * busy state from subscription until a result or error, and a successful result opens the
     * basket screen.
     */
    private void addItemToNewBasket(final ItemCard itemCard) {
        itemDetailFragmentModel.addItemToNewBasket(itemCard).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                isItemIsAddingInBasket = true;

                if (smallItemHeader != null)
                    smallItemHeader.updateBuyButton(true);
            }

            @Override
            public void onNext(Integer basketItemsNumber) {
                NavigationActivity.getInstance().showBasket();

                if (smallItemHeader != null)
                    smallItemHeader.updateBuyButton(false);
            }

            // The error message is shown as a snackbar, and both the flag and the buy button are
            // reset so another attempt is possible.
            @Override
            public void onError(Throwable throwable) {
                isItemIsAddingInBasket = false;
                CoreUtils.showSnackbar(throwable.getMessage());

                if (smallItemHeader != null)
                    smallItemHeader.updateBuyButton(false);
            }

            @Override
            public void onComplete() {
                isItemIsAddingInBasket = false;
            }
        });
    }

    /**
     * Makes the tab bar visible and opens the updated prices screen with the card from the header
     * and the stock list given to setItemCard.
     */
    @Override
    public void buyButtonClicked(ItemCard itemCard, String expressAvailability) {
        NavigationActivity.getInstance().showTabBar();
        NavigationActivity.getInstance().showUpdatedPrices(itemCard, stockAvailabilities);
    }

    @Override
    public void checkBoxIsChanged(CompoundButton button, boolean isChecked) {

    }

    @Override
    public void fragmentCancelled(CustomDialogFragment dialog) {

    }

    /**
     * The dialog is dismissed first, then its positive button text decides whether the profile or
     * the basket screen opens; any other text only dismisses it.
     */
    @Override
    public void positiveButtonClicked(CustomDialogFragment dialog) {
        dialog.dismiss();
        if ("Авторизоваться".equals(dialog.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(dialog.getPositiveButtonText())) {
            NavigationActivity.getInstance().showBasket();
        }
    }

    /**
     * Only a dialog that carries an item card and has the matching negative button text re-adds
     * the item to a new basket; in every case the dialog is dismissed.
     */
    @Override
    public void negativeButtonClicked(CustomDialogFragment dialog) {
        ItemCard itemCard = dialog.getItemCard();
        if (itemCard != null) {
            if ("Очистить".equals(dialog.getNegativeButtonText())) {
                addItemToNewBasket(itemCard);
            }
        }
        dialog.dismiss();
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialog) {

    }

    @Override
    public void customViewClicked(CustomDialogFragment dialog, View v) {
    }

    /**
     * Must be called before the view is created and before onResume; both values are stored as
     * given.
     */
    public void setItemCard(ItemCard itemCard, ArrayList<StockAvailability> stockAvailabilities) {
        this.itemCard = itemCard;
        this.stockAvailabilities = stockAvailabilities;
    }

    /**
     * Stored as given; only read in onViewCreated, so setting it later does not update the list.
     */
    public void setItemDetail(ItemDetail itemDetail) {
        this.itemDetail = itemDetail;
    }

    /**
     * Opens a dialog that shows only the title, with both buttons hidden, through the activity's
     * fragment manager.
     */
    @Override
    public void infoViewOpened(String title) {
        CustomDialogFragment customDialog = new CustomDialogFragment();
        customDialog.setShowNegativeButton(false);
        customDialog.setShowPositiveButton(false);
        customDialog.setTitle(title);
        customDialog.setTitleGravity(0);
        customDialog.show(NavigationActivity.getInstance().getSupportFragmentManager(), "");
    }
}
