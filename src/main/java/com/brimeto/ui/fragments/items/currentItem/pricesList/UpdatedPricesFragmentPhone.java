/*
 * Shows, for one item, the stores that stock it by joining stock availability records with sale
 * locations that arrive from two separate asynchronous loads. onViewCreated sets up the views,
 * registers this fragment as listener on both data models and starts both requests. Each callback
 * stores its half and calls checkResult, which fills the list once both halves are present. The
 * header's buy button goes through buyButtonClicked into PricesFragmentModel basket calls, whose
 * observers toggle the button's busy state and the isItemIsAddingInBasket flag read by the scroll
 * listener; dialog callbacks continue to login, checkout or a fresh basket. setItemCard must run
 * before the view is created.
 */
package com.brimeto.ui.fragments.items.currentItem.pricesList;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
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
import com.brimeto.ui.customViews.SmallItemHeaderPhone;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;

/**
 * Обновленный фрагмент с ценами обновленных товаров в магазинах для телефона.
 */

public class UpdatedPricesFragmentPhone extends NavigationFragment implements ItemDataModel.ItemDataListener,
        SaleLocationManager.SaleLocationListener, SmallItemHeaderPhone.BuyButtonDelegate, CustomDialogFragment.CustomDialogListener {

    private static final String TAG = UpdatedPricesFragmentPhone.class.getSimpleName();
    /**
     * Thresholds are read once, when the class loads, from integer resources, so
     * AppContextHolder.context must already be set by then; the scroll listener passes them
     * through dpToPx before comparing them with dy.
     */
    private static final int MIN_DELTA_FOR_SCROLL_DOWN = AppContextHolder.context.getResources().getInteger(R.integer.min_delta_for_scroll_down);
    private static final int MIN_DELTA_FOR_SCROLL_UP = AppContextHolder.context.getResources().getInteger(R.integer.min_delta_for_scroll_up);

    /**
     * True while a basket add is in flight, and while it is true a downward scroll does not hide
     * the tab bar; set only in onSubscribe when the header exists, cleared in onError and
     * onComplete.
     */
    private boolean isItemIsAddingInBasket = false;

    private final PricesFragmentModel pricesFragmentModel = new PricesFragmentModel();
    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;

    private ViewGroup progressBarContainer;
    private RecyclerView pricesList;
    private SmallItemHeaderPhone smallItemHeader;

    /**
     * Created with the fragment so it exists when the list is wired up; checkResult hands it the
     * paired lists.
     */
    private PricesAdapter pricesAdapter = new PricesAdapter();

    CustomLinearLayoutManager layoutManager;
    private ItemCard cardToShow;

    private ItemDataModel itemDataModel = new ItemDataModel();
    private SaleLocationManager saleLocationsDataModel = new SaleLocationManager();

    /**
     * The two halves that checkResult joins; null means that half has not arrived yet, and the
     * stock list may already come from setItemCard.
     */
    private ArrayList<StockAvailability> fetchedStockAvailabilities;
    private ArrayList<SaleLocation> fetchedSaleLocations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.updated_prices_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are looked up before any listener is registered or request started, because
        // the callbacks write to progressBarContainer, smallItemHeader and pricesList.
        initPseudoNavbar();
        initProgressBar();
        initHeaderView();
        initPricesList();

        subscribeOnArticlesInAddingProcessBuffer();

        saleLocationsDataModel.setListener(this);
        saleLocationsDataModel.fetchCurrentSaleLocationInfo();

        itemDataModel.setListener(this);
        // cardToShow must already be set through setItemCard, otherwise reading its article throws
        // NullPointerException.
        itemDataModel.loadItem(cardToShow.article, ItemDataModel.RequestType.IfNeeded);
    }

    private void initPseudoNavbar() {
        // Only tablets fill in the popover bar with a title and a close button; phones rely on the
        // navigation bar items returned further down.
        if (CoreUtils.isTablet()) {
            TextView tvTitle = (TextView) getSelfLayout().findViewById(R.id.popover_navbar_title);
            tvTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            tvTitle.setText("Наличие в магазинах");

            StandardButton dismissButton = (StandardButton) getSelfLayout().findViewById(R.id.popover_navbar_button);
            dismissButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            dismissButton.setText("Закрыть");
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationActivity.getInstance().closeTabletPopover();
                }
            });
        }
    }

    private void initProgressBar() {
        progressBarContainer = (ViewGroup) getSelfLayout().findViewById(R.id.progress_bar_container);
        // The spinner stays visible until checkResult completes a join; the load error callbacks
        // only show a snackbar and leave it up.
        progressBarContainer.setVisibility(View.VISIBLE);
    }

    private void initHeaderView() {
        smallItemHeader = (SmallItemHeaderPhone) getSelfLayout().findViewById(R.id.header_view);

        // The header is filled only when the given card has both info and price; otherwise it
        // stays empty until itemFetched brings a card whose price or order flag differs.
        if (cardToShow != null && cardToShow.info != null && cardToShow.price != null) {
            smallItemHeader.setItemCard(cardToShow);
            smallItemHeader.setDelegate(this);
            smallItemHeader.setPriceLabelVisible(true);
            smallItemHeader.setPriceDetailVisible(true);
        }
    }

    private void initPricesList() {
        layoutManager = new CustomLinearLayoutManager(AppContextHolder.context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        pricesList = (RecyclerView) getSelfLayout().findViewById(R.id.prices_list);
        pricesList.setLayoutManager(layoutManager);
        pricesList.setAdapter(pricesAdapter);

        pricesList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only a downward scroll larger than the threshold hides the tab bar, and not
                // while an item is being added; an upward scroll beyond its threshold always shows
                // it. If dpToPx returns 20 for the threshold, dy 15 does nothing and dy 25 hides.
                // dy of zero takes neither branch.
                if (dy > 0) {
                    if (Math.abs(dy) > CoreUtils.dpToPx(MIN_DELTA_FOR_SCROLL_DOWN) && !isItemIsAddingInBasket) {
                        CoreUtils.logDebug(TAG, "Здесь скрываем tabbar");
                        NavigationActivity.getInstance().hideTabBar();
                    }
                } else if (dy < 0) {
                    if (Math.abs(dy) > CoreUtils.dpToPx(MIN_DELTA_FOR_SCROLL_UP)) {
                        CoreUtils.logDebug(TAG, "Здесь делаем tabbar видимым");
                        NavigationActivity.getInstance().showTabBar();
                    }
                }
            }
        });
        CoreUtils.disableOverScroll(pricesList);
    }

    private void subscribeOnArticlesInAddingProcessBuffer() {
        // Observed on the main thread and kept in addingArticlesBufferObserver so onDestroyView
        // can dispose it.
        addingArticlesBufferObserver = pricesFragmentModel.getArticlesInAddingProcessBuffer()
                .observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<ArrayList<Integer>>() {

                    @Override
                    public void onNext(ArrayList<Integer> value) {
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

        // Repeats the registration from onViewCreated, because onDestroyView sets both listeners
        // to null.
        itemDataModel.setListener(this);
        saleLocationsDataModel.setListener(this);

        trackItem();
    }

    private void trackItem() {
        // Needs a non-null cardToShow; the name is rebuilt on every resume from the current card.
        String screenName = "Карточка товара | " + cardToShow.buildTitle() + " | Цены в розничных магазинах";
        trackScreen(screenName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Teardown drops the references between the list, its layout manager and adapter, the
        // header delegate and the model listeners, all of which point back into this fragment or
        // its views.
        if (layoutManager != null) {
            layoutManager.removeAllViews();
            layoutManager = null;
        }

        itemDataModel.setListener(null);
        // The cast only fixes the static type under which null is passed.
        saleLocationsDataModel.setListener((SaleLocationManager.SaleLocationListener) null);

        if (pricesList != null) {
            pricesList.setLayoutManager(null);
            pricesList.setAdapter(null);
            pricesList.removeAllViews();
            pricesList.setOnScrollListener((RecyclerView.OnScrollListener) null);
        }

        if (smallItemHeader != null) {
            smallItemHeader.setDelegate(null);
            smallItemHeader = null;
        }

        // Disposes only a subscription that is still live.
        if (addingArticlesBufferObserver != null && !addingArticlesBufferObserver.isDisposed()) {
            addingArticlesBufferObserver.dispose();
        }

        // Scrolling may have hidden the tab bar, so leaving the screen always shows it again.
        NavigationActivity.getInstance().showTabBar();
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // Tablets get a catalog button and the inherited second-left and center items; phones get
        // a back button, no second-left item and a text title.
        return CoreUtils.isTablet() ? buildCatalogButton() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Наличие в магазинах");
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    @Override
    protected View getSecondRightItem() {
        return buildSearchButton();
    }

    /**
     * Must be called before the view is created; stockAvailabilities may be null, in which case
     * the join waits for itemFetched to supply it.
     */
    public void setItemCard(ItemCard itemCard, ArrayList<StockAvailability> stockAvailabilities) {
        cardToShow = itemCard;
        fetchedStockAvailabilities = stockAvailabilities;
    }

    @Override
    public void saleLocationGroupInfoFetched(SaleLocationGroupInfo locationGroupInfo) {
        // If the stock half is still missing, checkResult returns at once and runs again from
        // itemFetched.
        fetchedSaleLocations = locationGroupInfo.saleLocations;
        checkResult();
    }

    @Override
    public void currentSaleLocationFetchedWithError(ErrorDescriptor errorDescriptor) {
        // Only a message; the spinner stays and the list remains hidden.
        CoreUtils.showSnackbar("Что-то пошло не так");
    }

    @Override
    public void userBindedToSaleLocation(boolean binded) {
    }

    @Override
    public void locationGroupsFetched(ArrayList<SaleLocationGroup> saleLocationGroups, String saleLocationId) {
    }

    @Override
    public void locationGroupsFetchedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {
    }

    @Override
    public void userSaleLocationIdSetted() {
    }

    @Override
    public void itemFetched(ItemCard itemCard, RelationGroup relationGroup, ItemDetail itemDetail,
                            ArrayList<StockAvailability> stockAvailabilities) {
        // On phones the header is refreshed only if the price or the order flag changed; -1 and
        // false stand for a card without price, so gaining or losing a price counts as a change.
        // Old 100/true against new 100/true keeps the header; a new price of 90 refreshes it.
        if (!CoreUtils.isTablet()) {
            float newPrice = -1;
            boolean newUserCanOrder = false;
            if (itemCard.price != null) {
                newPrice = itemCard.price.price;
                newUserCanOrder = itemCard.price.userCanOrder;
            }

            float oldPrice = -1;
            boolean oldUserCanOrder = false;
            if (cardToShow != null && cardToShow.price != null) {
                oldPrice = cardToShow.price.price;
                oldUserCanOrder = cardToShow.price.userCanOrder;
            }

            if (newPrice != oldPrice || newUserCanOrder != oldUserCanOrder) {
                // Когда загружается обновленная цена по товару, то надо также обновить смоллхеер.
                smallItemHeader.setItemCard(itemCard);
                smallItemHeader.setDelegate(this);
                smallItemHeader.setPriceLabelVisible(true);
                smallItemHeader.setPriceDetailVisible(true);
            }
        }

        // The card is replaced on every device type, so later basket actions, the clear-basket
        // dialog and tracking use the fresh card.
        cardToShow = itemCard;
        fetchedStockAvailabilities = stockAvailabilities;

        checkResult();

        String screenName = "Цены в розничных магазинах";
        // The title suffix is added only when info, title and brand title are all present.
        if (cardToShow.info != null && cardToShow.info.title != null && cardToShow.info.brandTitle != null) {
            screenName += " | " + cardToShow.buildTitle();
        }
        trackScreen(screenName);
    }

    @Override
    public void itemFetchedWithError(ErrorDescriptor errorDescriptor) {
        CoreUtils.showSnackbar("Что-то пошло не так");
    }

    @Override
    public void multipleItemFetched(ArrayList<ItemCard> arrayList) {
    }

    @Override
    public void bonusesFetched(int itemId, float bonusesAmount) {
    }

    @Override
    public void bonusesFetchedWithError(int itemId, ErrorDescriptor errorDescriptor) {
    }

    @Override
    public void campaignItemsFetched(ArrayList<Injection> arrayList) {
    }

    @Override
    public void campaignItemFetchedWithError(ErrorDescriptor errorDescriptor,
                                             ArrayList<ErrorDescriptor> errorDescriptors) {
    }

    /**
     * Обработка нажатия кнопки заказа товара.
     *
     * @param itemCard - товар, для которого нажали кнопку покупки
     */
    @Override
    public void buyButtonClicked(ItemCard itemCard, String saleId) {
        // The tab bar is shown before either path so it is not left hidden by an earlier scroll.
        NavigationActivity.getInstance().showTabBar();

        // Preorder items go to the preorder screen and never reach the basket calls.
        if (itemCard.isPreorder()) {
            NavigationActivity.getInstance().showPreorder(itemCard);
        } else {
            addItemToBasket(itemCard);
        }
    }

    @Override
    public void positiveButtonClicked(CustomDialogFragment dialogFragment) {
        dialogFragment.dismiss();
        // Dialogs are told apart by their button text, so these literals must match the text the
        // dialogs carry.
        if ("Авторизоваться".equals(dialogFragment.getPositiveButtonText())) {
            // Переход на экран авторизации.
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(dialogFragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showBasket();
        }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment dialogFragment) {
        dialogFragment.dismiss();
        // Replacing the basket uses cardToShow, the card last stored by setItemCard or
        // itemFetched.
        if ("Очистить".equals(dialogFragment.getNegativeButtonText())) {
            addItemToNewBasket(cardToShow);
        }
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialogFragment) {
    }

    @Override
    public void fragmentCancelled(CustomDialogFragment dialogFragment) {
    }

    @Override
    public void checkBoxIsChanged(CompoundButton compoundButton, boolean isChecked) {
    }

    @Override
    public void customViewClicked(CustomDialogFragment dialogFragment, View view) {
    }

    private void checkResult() {
        // Called after each half arrives and does nothing until both are present. For each stock
        // record the inner loop takes the first location with the same id and stops; records with
        // no matching location are dropped. Stock for A, B and C with locations A and C gives the
        // pairs A and C, in stock order.
        if (fetchedSaleLocations == null || fetchedStockAvailabilities == null) return;

        ArrayList<SaleLocation> resultSaleLocations = new ArrayList<SaleLocation>(fetchedStockAvailabilities.size());
        ArrayList<StockAvailability> resultStockAvailabilities = new ArrayList<StockAvailability>(fetchedStockAvailabilities.size());

        for (int i = 0; i < fetchedStockAvailabilities.size(); i++) {
            StockAvailability stockAvailability = fetchedStockAvailabilities.get(i);
            String saleId = stockAvailability.saleLocationId;

            for (int j = 0; j < fetchedSaleLocations.size(); j++) {
                SaleLocation saleLocation = fetchedSaleLocations.get(j);

                // saleLocation.id must not be null; a null saleId just never matches.
                if (saleLocation.id.equals(saleId)) {
                    resultSaleLocations.add(saleLocation);
                    resultStockAvailabilities.add(stockAvailability);

                    break;
                }
            }
        }

        // Pairs are always added together, so index i of each list describes the same store when
        // handed to the adapter.
        if (resultStockAvailabilities.size() == resultSaleLocations.size()) {
            progressBarContainer.setVisibility(View.GONE);
            smallItemHeader.setVisibility(View.VISIBLE);

            pricesAdapter.setItems(resultStockAvailabilities, resultSaleLocations);
            pricesList.setVisibility(View.VISIBLE);
        } else {
            CoreUtils.showSnackbar("Что-то пошло не так");
        }
    }

    private void addItemToBasket(ItemCard itemCard) {
        // Results are observed on the main thread because every handler touches views or shows
        // dialogs and snackbars.
        pricesFragmentModel.addItemToBasket(itemCard).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    // The flag is raised only while the header exists, and it is lowered in
                    // onComplete or onError.
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (smallItemHeader != null) {
                            smallItemHeader.updateBuyButton(true);
                            isItemIsAddingInBasket = true;
                        }
                    }

                    @Override
                    public void onNext(Integer value) {
                        // A delivered value ends the busy state of the buy button.
                        if (smallItemHeader != null) {
                            smallItemHeader.updateBuyButton(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        isItemIsAddingInBasket = false;
                        // The two basket errors open dialogs with this fragment as listener, so
                        // their buttons come back to positiveButtonClicked and
                        // negativeButtonClicked; in these cases the buy button is not reset here.
                        if (e instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e,
                                    getFragmentManager(), UpdatedPricesFragmentPhone.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e,
                                    getFragmentManager(), UpdatedPricesFragmentPhone.this);
                        } else {
                            // Any other error shows its message, and the button is reset only if
                            // the header still exists.
                            CoreUtils.showSnackbar(e.getMessage());
                            if (smallItemHeader != null) {
                                smallItemHeader.updateBuyButton(false);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        isItemIsAddingInBasket = false;
                    }
                });
    }

    private void addItemToNewBasket(ItemCard cardToShow) {
        // Same pattern as addItemToBasket, but a delivered value opens the basket and every error
        // becomes a snackbar.
        pricesFragmentModel.addItemToNewBasket(cardToShow).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (smallItemHeader != null) {
                            smallItemHeader.updateBuyButton(true);
                            isItemIsAddingInBasket = true;
                        }
                    }

                    @Override
                    public void onNext(Integer value) {
                        if (smallItemHeader != null) {
                            smallItemHeader.updateBuyButton(false);
                            // переходим сразу на корзину
                            NavigationActivity.getInstance().showBasket();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        isItemIsAddingInBasket = false;
                        // Without a header no message is shown, though the flag is still cleared.
                        if (smallItemHeader != null) {
                            smallItemHeader.updateBuyButton(false);
                            CoreUtils.showSnackbar(e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Clearing the flag lets downward scrolls hide the tab bar again.
                        isItemIsAddingInBasket = false;
                    }
                });
    }
}
