/*
 * Shows an item's feature groups as a list and, on phones, a compact item header with a buy
 * button. The caller sets the card and detail through setItemCard and setItemDetail before the
 * view is created, since onViewCreated reads them. Phones get a CustomListView under
 * SmallItemHeader plus a subscription that puts the buy button into a loading state while this
 * item's article is being added. Tablets get a sticky-header list in a popover with a close
 * button. Buying goes through ItemDetailFragmentModel, and basket errors open dialogs whose button
 * callbacks return to this fragment as the CustomDialogListener.
 */
package com.brimeto.ui.fragments.items.currentItem.itemDetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomListView;
import com.brimeto.ui.customViews.SmallItemHeader;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;

public class ItemDetailFragment extends NavigationFragment
        implements CustomListView.ScrollCallback,
        SmallItemHeader.BuyDelegate, CustomDialogFragment.CustomDialogListener, ItemDetailsAdapter.ItemDetailsAdapterDelegate {

    private static final String TAG = ItemDetailFragment.class.getSimpleName();
    /**
     * Created only on phones in onViewCreated and disposed in onDestroyView; it stays null on
     * tablets.
     */
    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;

    // Model
    private final ItemDetailFragmentModel itemDetailFragmentModel = new ItemDetailFragmentModel();

    private ItemCard itemCard;
    private ItemDetail itemDetail;

    // UI
    private SmallItemHeader smallItemHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ItemDetailsAdapter adapter = new ItemDetailsAdapter(AppContextHolder.context);
        adapter.setDelegate(this);

        //установка даннных
        if (itemDetail != null && itemDetail.featureGroups != null && !itemDetail.featureGroups.isEmpty()) {
            // The adapter receives a copy of the groups; with no detail or no groups it is left
            // without data.
            adapter.setFeatureGroups(new ArrayList<>(itemDetail.featureGroups));
        }

        if (!CoreUtils.isTablet()) {
            smallItemHeader = (SmallItemHeader) getSelfLayout().findViewById(R.id.header_view);
            smallItemHeader.setDelegate(ItemDetailFragment.this);
            smallItemHeader.setItemCard(itemCard);

            CustomListView listView = (CustomListView) getSelfLayout().findViewById(R.id.details_list_view);
            listView.setAdapter(adapter);
            listView.setAdditionalHeightComponentForHeader(smallItemHeader.getLayoutParams().height);
            listView.setAreHeadersSticky(true);

            // Subscribed only on this branch, so the tablet path never has a buffer observer.
            subscribeOnArticlesInAddingProcessBuffer();
        } else {
            StickyListHeadersListView listView = (StickyListHeadersListView) getSelfLayout().findViewById(R.id.details_list_view);
            listView.setAdapter(adapter);
            CoreUtils.disableOverScroll(listView);
		    
		    //Header Для Planshet
            TextView tittleText = (TextView) getSelfLayout().findViewById(R.id.popover_navbar_title);
            tittleText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            tittleText.setText("Характеристики");


            StandardButton coloseButton = (StandardButton) getSelfLayout().findViewById(R.id.popover_navbar_button);
            coloseButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            coloseButton.setText("Закрыть");
            coloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity.getInstance().closeTabletPopover();
                }
            });
            // manual remove separator
            getSelfLayout().findViewById(R.id.popover_navbar_divider).setVisibility(View.GONE);

        }
    }

    private void subscribeOnArticlesInAddingProcessBuffer() {
        // Each emission is the list of articles currently being added, observed on the main thread
        // because it updates the header view. Example: an emission of [101, 205] with this card's
        // article 205 turns loading on, and a later [101] turns it off. Errors and completion are
        // ignored, so after either of them the button keeps its last state.
        addingArticlesBufferObserver = itemDetailFragmentModel.getArticlesInAddingProcessBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<Integer>>() {

                    @Override
                    public void onNext(ArrayList<Integer> addingArticles) {
                        if (!CoreUtils.isTablet()) {
                            // itemCard must be non-null by the first emission.
                            boolean isItemInBasket = addingArticles.contains(itemCard.article);
                            smallItemHeader.setBuyButtonLoading(isItemInBasket);
                        }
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

        final String title;
        // The tracked title includes the built item title only when brand and title are both
        // present; otherwise the bare section name is tracked.
        if (itemCard != null && itemCard.info != null && itemCard.info.brandTitle != null && itemCard.info.title != null) {
            title = "Характеристики" + " | " + itemCard.buildTitle();
        } else {
            title = "Характеристики";
        }
        trackScreen(title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing here stops emissions from reaching the header after its view is gone.
        if (addingArticlesBufferObserver != null && !addingArticlesBufferObserver.isDisposed()) {
            addingArticlesBufferObserver.dispose();
        }
    }

    @Override
    public void onScrollChanged(CustomListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        NavigationActivity.getInstance().onListScrolled(firstVisibleItem, visibleItemCount);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.Overlay;
    }

    @Override
    protected View getLeftItem() {
        // In the navigation bar, phones get a back button and a text title with the other slots
        // empty, while tablets keep the base class items.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Характеристики");
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    @Override
    public void buyButtonClicked(ItemCard itemCard, String source) {
        // Preorder items open the preorder screen instead of being added to the basket.
        if (itemCard.isPreorder()) {
            NavigationActivity.getInstance().showPreorder(itemCard);
        } else {
            addItemToBasket(itemCard);
        }
    }

    public void setItemCard(ItemCard itemCard) {
        this.itemCard = itemCard;
    }

    public void setItemDetail(ItemDetail itemDetail) {
        this.itemDetail = itemDetail;
    }

    @Override
    public void infoViewOpened(String productInfo) {
        // Shows the info text in a dialog with both standard buttons turned off.
        CustomDialogFragment customDialogFragment = new CustomDialogFragment();
        customDialogFragment.setShowPositiveButton(false);
        customDialogFragment.setShowNegativeButton(false);
        customDialogFragment.setText(productInfo);
        customDialogFragment.show(NavigationActivity.getInstance().getSupportFragmentManager(), "");
    }

    @Override
    public void positiveButtonClicked(CustomDialogFragment customDialogFragment) {
        // The action is picked by the positive button's label: the sign-in label opens the profile
        // screen, the checkout label opens checkout, and any other label only dismisses. These
        // strings must match the labels the dialogs were built with.
        customDialogFragment.dismiss();
        if ("Авторизоваться".equals(customDialogFragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else {
            if ("Оформить".equals(customDialogFragment.getPositiveButtonText())) {
                NavigationActivity.getInstance().showUpdatedCheckout();
            }
        }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment customDialogFragment) {
        final ItemCard card = customDialogFragment.getItemCard();
        // Only a dialog that carries an item card and has the clear-basket negative label starts a
        // fresh basket with that item; any other negative click only dismisses.
        if (card != null && "Очистить".equals(customDialogFragment.getNegativeButtonText())) {
            addItemToNewBasket(card);
        }
        customDialogFragment.dismiss();
    }


    /**
     * The remaining listener callbacks are required by the interface and do nothing here.
     */
    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment customDialogFragment) {

    }

    @Override
    public void fragmentCancelled(CustomDialogFragment customDialogFragment) {

    }

    @Override
    public void checkBoxIsChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void customViewClicked(CustomDialogFragment fragment, View view) {

    }

    private void addItemToBasket(final ItemCard itemCard) {
        // The subscription is kept in the inherited disposableContainer. onNext does nothing; on
        // phones the buy button's loading state comes from the buffer subscription instead.
        itemDetailFragmentModel.addItemToBasket(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(Integer integer) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Unauthorized and incompatible-basket errors open dialogs with this
                        // fragment as listener, so their buttons come back through
                        // positiveButtonClicked and negativeButtonClicked; any other error shows
                        // its message in a snackbar.
                        if (e instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), ItemDetailFragment.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), ItemDetailFragment.this);
                        } else {
                            CoreUtils.showSnackbar(e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void addItemToNewBasket(final ItemCard itemCard) {
        // Unlike addItemToBasket, each successful emission goes straight to checkout.
        itemDetailFragmentModel.addItemToNewBasket(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        NavigationActivity.getInstance().showUpdatedCheckout();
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
