/*
 * Shows the stores where an item is in stock, on phone and tablet layouts. onViewCreated starts
 * two requests: the current sale location info from SaleLocationManager and the item from
 * ItemDataModel. Their callbacks store results in fetchedSaleLocations and
 * fetchedStockAvailabilities and then call checkResult, which builds the list only once both are
 * present. On phones a SmallItemHeader shows the item with a buy button whose loading state
 * follows a basket buffer stream. Buying goes through PricesFragmentModel, and its errors open
 * dialogs whose button clicks come back through the CustomDialogListener methods.
 */
package com.brimeto.ui.fragments.items.currentItem.pricesList;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.RelationGroup;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.dataModels.ItemDataModel;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.notificationObjects.bunny.Injection;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomLinearLayoutManager;
import com.brimeto.ui.customViews.SmallItemHeader;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;

public class PricesFragment extends NavigationFragment implements ItemDataModel.ItemDataListener, SaleLocationManager.SaleLocationListener, SmallItemHeader.BuyDelegate, CustomDialogFragment.CustomDialogListener {

    private static final String TAG = PricesFragment.class.getSimpleName();

    /**
     * Holds no state of its own; each call returns a fresh basket Observable.
     */
    private final PricesFragmentModel pricesFragmentModel = new PricesFragmentModel();
    private ItemDataModel itemDataModel = new ItemDataModel();
    private SaleLocationManager saleLocationsDataModel = new SaleLocationManager();

    private ViewGroup progressBarContainer;
    /**
     * Assigned only on phones; every use is behind a CoreUtils.isTablet() check because it stays
     * null on tablets.
     */
    private SmallItemHeader smallItemHeader;
    private RecyclerView pricesList;
    private PricesAdapter pricesAdapter = new PricesAdapter();
    private ItemCard cardToShow;

    /**
     * Filled by the two async callbacks in either order; checkResult waits until neither is null.
     */
    private ArrayList<StockAvailability> fetchedStockAvailabilities;
    private ArrayList<SaleLocation> fetchedSaleLocations;

    /**
     * Kept so onDestroyView can dispose the buffer subscription; basket-add subscriptions go to
     * disposableContainer instead.
     */
    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.prices_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are looked up before the two requests start, since the result callbacks use
        // the progress bar, header and list.
        initPseudoNavbar();
        initProgressBar();
        initHeaderView();
        initPricesList();
        subscribeOnArticlesInAddingProcessBuffer();

        saleLocationsDataModel.setListener(this);
        saleLocationsDataModel.fetchCurrentSaleLocationInfo();

        itemDataModel.setListener(this);
        // cardToShow must already be set through setItemCard, because its article is read here.
        itemDataModel.loadItem(cardToShow.article, ItemDataModel.RequestType.IfNeeded);
    }

    /**
     * Tablets show this screen in a popover with its own title and a close button; phones skip
     * this and use the navigation bar items.
     */
    private void initPseudoNavbar() {
        if (CoreUtils.isTablet()) {
            final TextView pseudoNavbarTitle = (TextView) getSelfLayout().findViewById(R.id.popover_navbar_title);
            pseudoNavbarTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            pseudoNavbarTitle.setText("Наличие в магазинах");

            final StandardButton pseudoNavbarButton = (StandardButton) getSelfLayout().findViewById(R.id.popover_navbar_button);
            pseudoNavbarButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            pseudoNavbarButton.setText("Закрыть");
            pseudoNavbarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity.getInstance().closeTabletPopover();
                }
            });
        }
    }

    private void initProgressBar() {
        progressBarContainer = (ViewGroup) getSelfLayout().findViewById(R.id.progress_bar_container);
        progressBarContainer.setVisibility(View.VISIBLE);
    }

    private void initHeaderView() {
        // The header starts hidden and is shown by checkResult once the list is ready; it gets the
        // card now only if the card already has info and a price.
        if (!CoreUtils.isTablet()) {
            smallItemHeader = (SmallItemHeader) getSelfLayout().findViewById(R.id.header_view);
            smallItemHeader.setDelegate(this);
            smallItemHeader.setVisibility(View.GONE);
            if (cardToShow != null && cardToShow.info != null && cardToShow.price != null) {
                smallItemHeader.setItemCard(cardToShow);
            }
        }
    }

    private void initPricesList() {
        CustomLinearLayoutManager pricesLayoutManager = new CustomLinearLayoutManager(AppContextHolder.context);
        pricesLayoutManager.setOrientation(RecyclerView.VERTICAL);

        pricesList = (RecyclerView) getSelfLayout().findViewById(R.id.prices_list);
        pricesList.setLayoutManager(pricesLayoutManager);
        pricesList.setAdapter(pricesAdapter);
        // Hidden while the progress bar shows, until checkResult hands data to the adapter.
        pricesList.setVisibility(View.GONE);
        CoreUtils.disableOverScroll(pricesList);
    }

    private void subscribeOnArticlesInAddingProcessBuffer() {
        // Each emission is the list of item articles currently being added to the basket; on
        // phones the buy button shows loading while this item's article is in it. Emissions are
        // moved to the main thread because they change views.
        addingArticlesBufferObserver = pricesFragmentModel.getArticlesInAddingProcessBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<Integer>>() {

                    @Override
                    public void onNext(ArrayList<Integer> articlesInAddingProcess) {
                        if (!CoreUtils.isTablet()) {
                            boolean isAddingProcess = articlesInAddingProcess.contains(cardToShow.article);
                            smallItemHeader.setBuyButtonLoading(isAddingProcess);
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
        itemDataModel.setListener(this);
        saleLocationsDataModel.setListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listeners stops model callbacks from reaching views that no longer exist;
        // the cast fixes the parameter type of the null argument.
        itemDataModel.setListener(null);
        saleLocationsDataModel.setListener((SaleLocationManager.SaleLocationListener) null);
        // Null when the view was never created; disposing ends the buffer subscription so onNext
        // can no longer reach the header.
        if (addingArticlesBufferObserver != null && !addingArticlesBufferObserver.isDisposed()) {
            addingArticlesBufferObserver.dispose();
        }
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // Tablets get a catalog button and phones a back button; phones have no second left item.
        return CoreUtils.isTablet() ? buildCatalogButton() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    /**
     * Must be called before the view is created, because onViewCreated reads card.article. The
     * availabilities passed here let checkResult build the list as soon as the sale locations
     * arrive, if they come before the item callback.
     */
    public void setItemCard(ItemCard card, ArrayList<StockAvailability> stockAvailabilities) {
        cardToShow = card;
        fetchedStockAvailabilities = stockAvailabilities;
    }

    // SaleLocationManager
    @Override
    public void userBindedToSaleLocation(boolean success) {

    }

    @Override
    public void currentSaleLocationFetchedWithError(ErrorDescriptor errorDescriptor) {
        CoreUtils.showSnackbar("Что-то пошло не так");
    }

    @Override
    public void locationGroupsFetched(ArrayList<SaleLocationGroup> groups, String query) {

    }

    @Override
    public void locationGroupsFetchedWithError(ErrorDescriptor errorDescriptor,
                                               ArrayList<ErrorDescriptor> allAttemptsDescriptors) {

    }

    @Override
    public void userSaleLocationIdSetted() {

    }

    @Override
    public void saleLocationGroupInfoFetched(SaleLocationGroupInfo info) {
        // Stores the current group's sale locations and tries the join; checkResult returns early
        // if the availability data is not there yet.
        fetchedSaleLocations = info.saleLocations;
        checkResult();
    }

    // ItemDataModel
    @Override
    public void itemFetched(ItemCard card, RelationGroup relatedItems, ItemDetail detail, ArrayList<StockAvailability> stockAvailabilities) {
        // -1 stands for a missing price. The header is refreshed when price or orderability
        // changes, or when the previous card had no info and the new one has a price: for
        // example, 1000/true becoming 1000/false refreshes it, and two missing prices do not.
        boolean userCanAddItems = false;
        float newPrice = -1;
        float previousPrice = -1;
        boolean prevUserCanAddItems = false;
        if (!CoreUtils.isTablet()) {
            if (card.price != null) {
                newPrice = card.price.price;
                userCanAddItems = card.price.userCanOrder;
            }
            if (cardToShow != null && cardToShow.price != null) {
                previousPrice = cardToShow.price.price;
                prevUserCanAddItems = cardToShow.price.userCanOrder;
            }
            if (previousPrice != newPrice || prevUserCanAddItems != userCanAddItems
                    || ((cardToShow == null || cardToShow.info == null) && card.price != null)) {
                smallItemHeader.setItemCard(card);
            }
        }
        // The card is replaced only after the comparison above, which needs the previous card.
        cardToShow = card;
        fetchedStockAvailabilities = stockAvailabilities;
        checkResult();

        String screenName = "Цены в розничных магазинах";
        // The built title is appended to the screen name only when info, title and brand title are
        // all present.
        if (cardToShow.info != null && cardToShow.info.title != null && cardToShow.info.brandTitle != null) {
            screenName += " | " + cardToShow.buildTitle();
        }
        trackScreen(screenName);
    }

    /**
     * Joins availability to stores by saleLocationId with a nested linear scan. It keeps
     * availability order and the first store with an equal id, and drops availability rows with no
     * matching store. For example, availability for stores 5, 7 and 9, with stores 9 and 5
     * fetched, gives rows 5 then 9. It runs again on every later callback, so each new result
     * rebuilds the adapter data.
     */
    private void checkResult() {
        if (fetchedSaleLocations == null || fetchedStockAvailabilities == null) {
            return;
        }

        // Both capacities are the availability count, the most rows the join can produce.
        ArrayList<SaleLocation> filteredSaleLocations = new ArrayList<>(fetchedStockAvailabilities.size());
        ArrayList<StockAvailability> filteredStockAvailabilities = new ArrayList<>(fetchedStockAvailabilities.size());

        for (int i = 0; i < fetchedStockAvailabilities.size(); i++) {
            StockAvailability sa = fetchedStockAvailabilities.get(i);

            String salId = sa.saleLocationId;
            for (int j = 0; j < fetchedSaleLocations.size(); j++) {
                SaleLocation sl = fetchedSaleLocations.get(j);
                if (sl.id.equals(salId)) {
                    filteredSaleLocations.add(sl);
                    filteredStockAvailabilities.add(sa);
                    break;
                }
            }
        }

        if (filteredStockAvailabilities.size() != filteredSaleLocations.size()) {
            CoreUtils.showSnackbar("Что-то пошло не так");
        } else {
            // Swaps the progress bar for the list and, on phones, for the header.
            progressBarContainer.setVisibility(View.GONE);
            if (!CoreUtils.isTablet()) { smallItemHeader.setVisibility(View.VISIBLE); }
            pricesAdapter.setItems(filteredStockAvailabilities, filteredSaleLocations);
            pricesList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void itemFetchedWithError(ErrorDescriptor errorDescriptor) {
        CoreUtils.showSnackbar("Что-то пошло не так");
    }

    @Override
    public void multipleItemFetched(ArrayList<ItemCard> cards) {

    }

    @Override
    public void bonusesFetched(int itemArticle, float itemBonus) {

    }

    @Override
    public void bonusesFetchedWithError(int itemArticle, ErrorDescriptor errorDescriptor) {

    }

    @Override
    public void campaignItemsFetched(ArrayList<Injection> injections) {

    }

    @Override
    public void campaignItemFetchedWithError(ErrorDescriptor mainError, ArrayList<ErrorDescriptor> allAttemptsErrors) {

    }

    // Buy delegate
    @Override
    public void buyButtonClicked(ItemCard card, String source) {
        // Preorder items open the preorder screen instead of being added to the basket.
        if (card.isPreorder()) {
            NavigationActivity.getInstance().showPreorder(card);
        } else {
            addItemToBasket(card);
        }
    }

    // CustomDialogListener
    @Override
    public void positiveButtonClicked(CustomDialogFragment dialogFragment) {
        dialogFragment.dismiss();
        // The action is chosen by comparing the button label with fixed strings, so these must
        // match the labels the BasketUtils dialogs set; any other label only dismisses the dialog.
        if ("Авторизоваться".equals(dialogFragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(dialogFragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showBasket();
        }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment dialogFragment) {
        dialogFragment.dismiss();
        if ("Очистить".equals(dialogFragment.getNegativeButtonText())) {
            // Adds the card shown on this screen, not a card carried by the dialog.
            addItemToNewBasket(cardToShow);
        }
    }

    @Override
    public void fragmentCancelled(CustomDialogFragment dialogFragment) {

    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialogFragment) {

    }

    @Override
    public void checkBoxIsChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void customViewClicked(CustomDialogFragment dialogFragment, View view) {

    }

    private void addItemToBasket(ItemCard card) {
        // The header's loading state is driven by the buffer stream, so onNext here has nothing to
        // do.
        pricesFragmentModel.addItemToBasket(card)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored in disposableContainer, the container this fragment inherits.
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(Integer article) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Login and basket-conflict errors open dialogs that report back to this
                        // fragment's CustomDialogListener methods; any other error shows its
                        // message in a snackbar.
                        if (e instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), PricesFragment.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), PricesFragment.this);
                        } else {
                            CoreUtils.showSnackbar(e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {

                    }

                });
    }

    private void addItemToNewBasket(ItemCard card) {
        pricesFragmentModel.addItemToNewBasket(card)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(Integer article) {
                        // Once the item is in a new basket, the basket screen opens.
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
