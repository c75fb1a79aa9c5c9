/*
 * Screen for ordering a single item with just a phone number. onViewCreated finds and configures
 * the views, then loadOneClickData fetches a OneClickFragmentDTO for the item given through
 * setItemCard and uses it to fill the phone field and the item cell. submitOrder sends the phone
 * to OneClickService.createBasket and hands the returned basket to NavigationActivity, either as a
 * check or as a payment page. The two subscribers switch the progress, form and error views
 * between loading, error and ready states, and swap the order button between ordering and
 * retrying. setItemCard must be called before the view is created for the load to use the item.
 */
package com.brimeto.ui.fragments.basket;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketLineDTO;
import com.brimeto.newCore.dataTransferObjects.OneClickFragmentDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialPhoneInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.customViews.UpdatedBasketListItem;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OneClickBuyFragment extends NavigationFragment {

    private static final String logTag = OneClickBuyFragment.class.getSimpleName();
    /**
     * The item being bought, set through setItemCard; it may stay null, in which case onResume
     * tracks a generic screen name and no checkout.
     */
    private ItemCard itemCard;
    private OneClickService oneClickRepository = new OneClickService();
    private ViewGroup mainContainer;
    private UpdatedBasketListItem itemCell;
    private FrameLayout progressContainer;
    private MaterialStandardButton orderButton;
    private TextView phoneTitle;
    private ApplicationErrorView errorView;
    private MaterialPhoneInputField phoneField;
    private View focusableView;
    /**
     * Holds only the subscription of the latest data load so onDestroyView can cancel it; the
     * order subscription is not stored.
     */
    private Disposable disposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.one_click_buy_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tablets get the popover navbar from the layout, wired here; the get...Item overrides
        // fall back to the superclass on tablets.
        if (CoreUtils.isTablet()) {
            setupNavbar();
        }
        setupProgressBar();
        setupErrorView();
        setupItemCell();
        setupMainContainer();
        setupOrderButton();
        phoneTitle = (TextView) getSelfLayout().findViewById(R.id.phoneTextTitle);
        phoneTitle.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        // Resizing the window for the keyboard keeps the form reachable while typing;
        // onDestroyView sets the mode back to pan.
        NavigationActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Loading starts only after all views above are found, because the subscriber's
        // onSubscribe immediately toggles progressContainer, mainContainer and orderButton.
        loadOneClickData();
    }

    private void setupNavbar() {
        TextView title = (TextView) getSelfLayout().findViewById(R.id.popover_navbar_title);
        title.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        title.setText("Быстрый заказ");

        StandardButton backButton = (StandardButton) getSelfLayout().findViewById(R.id.popover_navbar_button);
        backButton.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        backButton.setText("");

        // On tablets this button closes the whole popover rather than popping a fragment.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NavigationActivity.getInstance().closeTabletPopover();
            }
        });
    }

    private void setupProgressBar() {
        progressContainer = (FrameLayout) getSelfLayout().findViewById(R.id.progress_bar_container);
        ProgressBar progress = (ProgressBar) getSelfLayout().findViewById(R.id.progress_bar);
        progress.setIndeterminateDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.ping_progress_indicator_rotate));
    }

    private void setupErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);
        errorView.setVisibility(View.GONE);
    }

    private void setupItemCell() {
        itemCell = (UpdatedBasketListItem) getSelfLayout()
                .findViewById(R.id.item_cell);
    }

    private void setupMainContainer() {
        mainContainer = (ViewGroup) getSelfLayout().findViewById(R.id.main_container);
        // The phone field lookup is chained here, so setupMainContainer must run before anything
        // reads phoneField or focusableView.
        setupPhoneField();
    }

    private void setupPhoneField() {
        phoneField = (MaterialPhoneInputField) getSelfLayout().findViewById(R.id.phone_field);
        phoneField.setHint("Телефон");
        phoneField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int keyCode, KeyEvent keyEvent) {
                boolean result = false;
                // The keyboard's Done action submits the order just like the button; returning
                // true consumes it, while any other action returns false and keeps its default
                // handling.
                if (keyCode == EditorInfo.IME_ACTION_DONE) {
                    submitOrder();
                    result = true;
                }
                return result;
            }
        });
        focusableView = getSelfLayout().findViewById(R.id.focusable_view);
    }

    /**
     * Also called from handleOneClickData to restore the order text and click action after onError
     * turned the button into a retry button.
     */
    private void setupOrderButton() {
        orderButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.fastOrderButton);
        orderButton.setText("Оформить заказ");
        orderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitOrder();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!CoreUtils.isTablet()) {
            // On phones the bottom bar is hidden while this screen is shown and animated back in
            // by onDestroyView.
            NavigationActivity.getInstance().animateBottomBar(false);
        }
        // With itemCard and its info set, the screen name is the base title, a separator and
        // itemCard.buildTitle(); otherwise only the base title is sent.
        trackScreen(itemCard != null && itemCard.info != null ? "Купить в один клик | " + itemCard.buildTitle() : "Купить в один клик");
        if(itemCard != null) {
            ArrayList<Object> cart = new ArrayList<>();
            cart.add(itemCard);
            // Although onResume can run many times, the checkout event goes out once per fragment
            // because of the flag checked in trackCheckout.
            trackCheckout(cart);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        CoreUtils.hideKeyboard();
        // Disposing keeps a pending load from touching views after they are destroyed.
        if(disposable != null && !disposable.isDisposed())
            disposable.dispose();

        if (!CoreUtils.isTablet()) {
            NavigationActivity.getInstance().animateBottomBar(true);
        }
        NavigationActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return NavigationFragment.NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // Phones get a back button, a title and a profile button in the shared top bar; tablets
        // keep the superclass items because the popover navbar is used instead.
        return (CoreUtils.isTablet())?super.getLeftItem():buildBackButton();
    }

    @Override
    protected View getCenterItem() {
        return CoreUtils.isTablet()?super.getCenterItem():buildTextView("Быстрый заказ");
    }

    @Override
    protected View getRightItem() {
        return (CoreUtils.isTablet())?super.getRightItem(): buildProfileButton();
    }

    @Override
    protected View getSecondRightItem() {
        return (CoreUtils.isTablet())?super.getSecondRightItem():null;
    }

    public void setItemCard(ItemCard itemCard) {
        this.itemCard = itemCard;
    }

    private void loadOneClickData() {
        // Results are observed on the main thread because every callback below changes views.
        oneClickRepository.loadOneClickDto(itemCard).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<OneClickFragmentDTO>() {
            public void onSubscribe(Disposable d) {
                hideError();
                // Kept so onDestroyView can cancel the request; each retry overwrites it with the
                // new subscription.
                disposable = d;
                progressContainer.setVisibility(View.VISIBLE);
                mainContainer.setVisibility(View.GONE);
                orderButton.setVisibility(View.GONE);
            }

            public void onComplete() {
            }

            // On failure the form stays visible and the order button becomes a refresh button that
            // reruns this load; a later success restores it through setupOrderButton.
            public void onError(Throwable e) {
                progressContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                orderButton.setText("Обновить");
                orderButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        loadOneClickData();
                    }
                });
                showError(e.getMessage());
            }

            public void onNext(OneClickFragmentDTO oneClickDto) {
                handleOneClickData(oneClickDto);
            }

            public void handleOneClickData(final OneClickFragmentDTO oneClickDto) {
                hideError();
                setupOrderButton();
                progressContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                if (oneClickDto.user != null) {
                    String phone = oneClickDto.user.phoneNormalized;
                    // The stored phone is filled in only while the field is empty, so a number
                    // typed by the user or kept from an earlier load is not overwritten.
                    if (phoneField != null && phoneField.getText().toString().equals("") && phone != null) {
                        phoneField.setText(phone);
                    }
                }

                // Only the first basket line is shown; with no basket or an empty item list the
                // cell keeps whatever it showed before.
                if (oneClickDto.basket != null && oneClickDto.basket.items != null && !oneClickDto.basket.items.isEmpty()) {
                    BasketLineDTO item = oneClickDto.basket.items.get(0);
                    itemCell.setDataWithOldPrice(item, UpdatedBasketListItem.Mode.BASKET, false, true);
                    itemCell.setSwipeEnabled(false);
                }
            }
        });
    }

    private void submitOrder() {
        // Hiding the keyboard and moving focus to focusableView takes focus off the phone field
        // before the request is sent.
        CoreUtils.hideKeyboard();
        phoneField.clearFocus();
        focusableView.requestFocus();
        // Name and mail are fixed values; only the trimmed phone comes from user input.
        String name = "Уважаемый клиент";
        String phone = phoneField.getText().trim();
        String mail = "nomail@nomail.ru";
        oneClickRepository.createBasket(name, mail, phone).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
            public void onSubscribe(Disposable d) {
                hideError();
                orderButton.showLoading();
                // The conversion is tracked at subscription time, before the server answers,
                // whatever the outcome.
                trackConversion();
            }

            public void onComplete() {
            }

            public void onError(Throwable e) {
                showError(e.getMessage());
                orderButton.enable();
                // The phone is validated only after the server rejects the order; a non-null
                // result from validate(true) puts the field into its error state.
                if (phoneField.validate(true) != null) {
                    phoneField.showErrorState();
                }
            }

            public void onNext(BasketDTO basket) {
                handleBasket(basket);
            }

            public void handleBasket(BasketDTO basket) {
                // After success the button stays disabled, so the same order cannot be sent again
                // from this screen.
                orderButton.disable();
                // Non-card payment types go straight to the check screen; card and Mastercard
                // types open the payment page only when paymentHTML is present. For example, a
                // card type with paymentHTML null also ends on the check screen.
                if (!NormalBasketDataProvider.getInstance().isCreditCardPayment(basket.paymentTypeId)
                 && !NormalBasketDataProvider.getInstance().isMastercardPayment(basket.paymentTypeId)) {
                    NavigationActivity.getInstance().showCheck(basket, true, true);
                } else if (basket.paymentHTML != null) {
                    NavigationActivity.getInstance().showPaymentHtml(basket);
                } else {
                    NavigationActivity.getInstance().showCheck(basket, true, true);
                }
            }
        });
    }

    private void showError(String errorStr) {
        errorView.setText(errorStr);
        errorView.setVisibility(View.VISIBLE);
        // Resets the form's scroll position to the origin whenever an error is shown.
        mainContainer.scrollTo(0,0);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    private void trackCheckout(ArrayList<Object> cart) {
        // dataForGoogleTagWasSended is inherited and set here after the first send, so later calls
        // do nothing.
        if(!dataForGoogleTagWasSended) {
            Map<String, Object> actionField = new HashMap<>();
            // With a null or empty cart the event is still sent, but with an empty action field.
            if (cart != null && !cart.isEmpty()) {
                actionField.put("step", String.valueOf(1));
                actionField.put("products", cart);
            }
            GoogleTagTracker.getInstance().sendScreenEvent("FastOrderData", "Checkout", null, null, null,
                    null, null, null , "Купить в один клик", String.valueOf(1), null, null, null, null, actionField);
            dataForGoogleTagWasSended = true;
        }
    }

    private void trackConversion(){
        GoogleTagTracker.getInstance().sendOwoxEvent("Conversions", "click", "oneClickOrder", null, null, null, null, null, null, null, null, null, null, null);
    }
}
