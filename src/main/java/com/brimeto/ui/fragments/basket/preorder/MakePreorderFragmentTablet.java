/*
 * Drives a two-pane tablet screen for preordering a single item. After views are bound it builds a
 * navigator that places a left pane (delivery and contacts) and an order pane into the
 * placeholders, then waits for the left pane to call onViewsReady, which starts either
 * addItemToBasket on first load or retryLoad once basketLoaded is set. Each basket that arrives is
 * pushed into both panes. Delivery choices open pickup or address screens through the navigator, a
 * delivery reset clears delivery and reloads, and onSubmitOrder sends the preorder and opens the
 * check. Every subscription is added to disposableContainer, which onDestroyView disposes.
 */
package com.brimeto.ui.fragments.basket.preorder;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.checkout.AddressSuggestRepository;
import com.brimeto.ui.fragments.checkout.NewPickupsFragment;
import com.brimeto.ui.fragments.checkout.tablet.CheckoutFragmentNavigator;
import com.brimeto.ui.fragments.checkout.tablet.UpdatedCheckoutFragmentTabletOrderFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.make_preorder_fragment_tablet)
public class MakePreorderFragmentTablet extends NavigationFragment implements MakePreorderTabletLeftFragment.PreorderLeftListener, NewPickupsFragment.AddressPickListener, UpdatedCheckoutFragmentTabletOrderFragment.OrderActionListener
{

    @ViewById(R.id.makePreorderTabletMainContainer)
    LinearLayout mainContainer;

    @ViewById(R.id.makePreorderTabletLeftPlaceholder)
    FrameLayout leftPlaceholder;

    @ViewById(R.id.makePreorderSeparator)
    View separator;

    @ViewById(R.id.makePreorderTabletRightPlaceholder)
    FrameLayout rightPlaceholder;


    /**
     * Covers the screen until the first basket arrives; the handleBasket in addItemToBasket hides
     * it.
     */
    @ViewById(R.id.makePreorderTabletCriticalStateContainer)
    FrameLayout criticalStateContainer;

    @ViewById(R.id.makePreorderTabletCriticalStatePseudoNavbarBackButton)
    ImageButton criticalBackButton;

    @ViewById(R.id.makePreorderTabletCriticalStatePseudoNavbarTitle)
    TextView criticalTitle;

    @ViewById(R.id.makePreorderTabletCriticalError)
    ApplicationErrorView criticalError;

    /**
     * showError turns this button into a retry by replacing its click listener.
     */
    @ViewById(R.id.makePreorderTabletMakeOrderButton)
    StandardButton makeOrderButton;

    /**
     * The navigator creates the child panes; orderFragment and leftFragment are taken from it in
     * initNavigator and are used by every request callback below.
     */
    private CheckoutFragmentNavigator navigator;
    private UpdatedCheckoutFragmentTabletOrderFragment orderFragment;
    private MakePreorderTabletLeftFragment leftFragment;

    /**
     * Source of every basket observable used here; it is created at the end of initViews, so the
     * loads that onViewsReady starts depend on it being non-null.
     */
    private PreorderDeliveryModel preorderModel;

    /**
     * Set to true only when the first addItemToBasket succeeds. It then routes onViewsReady and
     * the error retry to retryLoad instead of adding the item again.
     */
    private boolean basketLoaded;

    /**
     * Must be set through setItem before onViewsReady, because the first load adds exactly this
     * item.
     */
    private ItemCard itemCard;

    /**
     * Latest basket received. It stays null until a load succeeds, and onSubmitOrder does nothing
     * while it is null.
     */
    private BasketDTO basket;

    /**
     * Day and full month name in the default locale, used for the pickup date line after a
     * successful preorder.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");

    private int backgroundColor = Color.parseColor("#fafafa");

    /**
     * Hides the bottom navigation, wires the critical-state header, builds the child panes and
     * registers this fragment as the left pane's listener, then creates the model.
     */
    @AfterViews
    void initViews() {
        NavigationActivity.getInstance().setBottomNavVisible(false);
        NavigationActivity.getInstance().animateBottomBar(false);
        NavigationActivity.getInstance().setBottomNavVisible(false);

        initCriticalState();
        initNavigator();

        preorderModel = new PreorderDeliveryModel();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * Disposing first stops pending callbacks from touching views that the generated subclass
     * nulls after this call. The overlay is hidden in case a request was still running.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposableContainer.dispose();
        NavigationActivity.getInstance().setBottomNavVisible(true);
        NavigationActivity.getInstance().hideProgressOverlay();
    }

    public void setItem(ItemCard itemCard) {
        this.itemCard = itemCard;
    }

    /**
     * The critical-state layout has its own back button and title, because it covers the normal
     * panes.
     */
    private void initCriticalState() {
        criticalBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        criticalTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    /**
     * The two placeholder ids tell the navigator where to place the left and right panes inside
     * this fragment's child fragment manager.
     */
    private void initNavigator() {
        navigator = new CheckoutFragmentNavigator(R.id.makePreorderTabletLeftPlaceholder, R.id.makePreorderTabletRightPlaceholder, getChildFragmentManager());
        orderFragment = navigator.getOrderFragment();

        leftFragment = navigator.getPreorderFragment();
        leftFragment.setListener(this);
    }

    /**
     * First load. Work runs on a new thread and results arrive on the main thread. A full-screen
     * progress stays up until the basket arrives or the request fails. On failure showError turns
     * the order button into a retry that adds the item again.
     */
    private void addItemToBasket() {
        preorderModel.addItem(itemCard)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered so that onDestroyView cancels the request if the screen
                        // closes first.
                        disposableContainer.add(d);
                        NavigationActivity.getInstance().showProgressOverlay(backgroundColor, true);
                    }

                    @Override
                    public void onNext(Object data) {
                        handleBasket((BasketDTO) data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showError(e.getMessage());
                        NavigationActivity.getInstance().hideProgressOverlay();
                    }

                    @Override
                    public void onComplete() {

                    }

                    // Marks the basket as loaded, so a later retry reloads instead of re-adding
                    // the item. The panes are filled only when the navigator supplied an order
                    // fragment.
                    public void handleBasket(BasketDTO basket) {
                        criticalStateContainer.setVisibility(View.GONE);
                        MakePreorderFragmentTablet.this.basket = basket;
                        basketLoaded = true;

                        NavigationActivity.getInstance().hideProgressOverlay();

                        if (orderFragment != null) {
                            orderFragment.setActionListener(MakePreorderFragmentTablet.this);

                            orderFragment.showBasket(basket);
                            leftFragment.showDeliveryOptions(basket);
                            leftFragment.showContacts(basket);

                            NavigationActivity.getInstance().hideProgressOverlay();

                        }
                    }
                });
    }

    /**
     * Reloads the basket without adding the item. While it runs the order button shows progress.
     * On failure the button is disabled and showError arms a retry; on success both panes are
     * refreshed and the button is enabled. Unlike the first load, it leaves basketLoaded and the
     * critical-state container unchanged.
     */
    private void retryLoad() {
        preorderModel.loadBasket()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.PROGRESS_STATE);
                    }

                    @Override
                    public void onNext(Object data) {
                        handleBasket((BasketDTO) data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showError(e.getMessage());
                        NavigationActivity.getInstance().hideProgressOverlay();
                        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.DISABLED_STATE);
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleBasket(BasketDTO basket) {
                        MakePreorderFragmentTablet.this.basket = basket;

                        NavigationActivity.getInstance().hideProgressOverlay();

                        if (orderFragment != null) {
                            orderFragment.setActionListener(MakePreorderFragmentTablet.this);

                            orderFragment.showBasket(basket);
                            leftFragment.showDeliveryOptions(basket);
                            leftFragment.showContacts(basket);

                            orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                        }
                    }
                });
    }

    /**
     * Shows the message in the left pane and in the critical error view. It replaces any earlier
     * click listener on makeOrderButton with a retry: retryLoad once the basket is loaded, otherwise
     * addItemToBasket.
     */
    private void showError(String message) {
        leftFragment.showError(message);

        criticalError.setText(message);
        makeOrderButton.setText("Обновить");
        makeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // basketLoaded is read at click time, so a retry pressed after a successful first
                // load only reloads.
                if (basketLoaded) {
                    retryLoad();
                } else {
                    addItemToBasket();
                }
            }
        });
    }

    @Override
    protected NavigationBarMode setNavigationBarMode()
    {
        return null;
    }

    @Override
    public void onPaymentTypeRequired() {
        //ignore
    }

    /**
     * Sends the preorder with the name, email and phone held in the loaded basket; the phone goes
     * through BasketUtils.normalizePhone first, and commentHasFocus is not used. On failure the
     * message appears in the left pane and the button is re-enabled so the user can submit again.
     */
    @Override
    public void onSubmitOrder(boolean commentHasFocus) {
        if (basket == null) {
            return;
        }
        preorderModel.makePreorder(basket.customerName, basket.customerEmail, BasketUtils.normalizePhone(basket.customerPhone))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.PROGRESS_STATE);
                        NavigationActivity.getInstance().showProgressOverlay(backgroundColor, true);
                    }

                    @Override
                    public void onNext(Object data) {
                        handleBasket((BasketDTO) data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        NavigationActivity.getInstance().hideProgressOverlay();
                        leftFragment.showErrorMessage(e.getMessage());
                        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                    }

                    @Override
                    public void onComplete() {

                    }

                    // Leaves this screen first, then shows the check for the returned basket and
                    // re-enables the button.
                    private void handleBasket(BasketDTO basketDTO) {
                        NavigationActivity.getInstance().hideProgressOverlay();
                        NavigationActivity.getInstance().goBack();

                        // for pickup orders an extra line shows the expected pickup date
                        if (basketDTO.getDeliveryInfo().deliveryType == BasketDeliveryDTO.DeliveryType.PICKUP) {
                            // The added line has article -1 and type custom_motiv_line and is
                            // stored in pickupDateLine, not in the basket's item list.
                            BasketItemDTO fakeBasketItem = new BasketItemDTO();
                            fakeBasketItem.article = -1;
                            fakeBasketItem.type = "custom_motiv_line";
                            fakeBasketItem.title = "Предварительная дата самовывоза";
                            // With dd MMMM, a pickup date of 5 March formats as "05 March" in an
                            // English locale.
                            fakeBasketItem.brandTitle = dateFormat.format(basketDTO.getPickupDateTimeAvailable());
                            basketDTO.pickupDateLine = fakeBasketItem;
                        }

                        NavigationActivity.getInstance().showCheck(basketDTO, false, true);
                        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                    }
                });
    }

    /**
     * Called by the left pane once its views are bound. It enables the order button and refills
     * contacts if a basket is already held. It then loads, choosing retryLoad when the item was
     * already added, so showing the pane again does not add it a second time.
     */
    @Override
    public void onViewsReady() {
        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
        if (basket != null) {
            leftFragment.showContacts(basket);
        }
        if (basketLoaded) {
            retryLoad();
        }
        else {
            addItemToBasket();
        }
    }

    /**
     * Opens the pickup point screen with the model and this fragment as its address pick listener.
     * The order button stays disabled until a later reload or onViewsReady enables it.
     */
    @Override
    public void onPickupPointRequested(PickupPointDTO pp) {
        navigator.showNewPickups(preorderModel, this, true);
        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.DISABLED_STATE);
    }

    /**
     * The string from the left pane is not used; the address input comes from the model.
     */
    @Override
    public void onDeliveryRequested(String s) {
        AddressSuggestRepository.AddressProvider addressInput = preorderModel.getAddressInput();
        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.DISABLED_STATE);
        navigator.showServiceAddress(addressInput);
    }

    /**
     * Clears the delivery choice, disabling and resetting the delivery view and showing progress
     * on the button while the request runs. A returned basket that carries an error goes through
     * onError, which disables the button and the delivery view. Otherwise retryLoad fetches a
     * fresh basket and refreshes both panes.
     */
    @Override
    public void onDeliveryReset() {
        preorderModel.resetDelivery()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);

                        leftFragment.setDeliveryEnabled(false);
                        leftFragment.resetDeliveryView();
                        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.PROGRESS_STATE);
                    }

                    @Override
                    public void onNext(Object data) {
                        handleBasket((BasketDTO) data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.DISABLED_STATE);
                        leftFragment.setDeliveryEnabled(false);
                        leftFragment.showError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }

                    private void handleBasket(BasketDTO basket) {
                        if (basket.error != null) {
                            onError(basket.error);
                            return;
                        }

                        retryLoad();
                    }
                });
    }

    /**
     * Called from the pickup screen and passed on to the navigator to open detailed address entry.
     */
    @Override
    public void pickAddress(AddressSuggestRepository.AddressProvider inputData, boolean allowSuggest, String initialQuery) {
        navigator.showServiceAddressWithDetails(inputData, allowSuggest, initialQuery);
    }
}
