/*
 * Shows one basket as a tablet checkout order summary: its line items, a price section, a
 * mailing-subscription switch, agreement text and a make-order button. onViewCreated finds and
 * styles every view once. After that the host calls showBasket, which stores the basket and
 * rebuilds the title, the item rows, the price section and the preorder or bonus variant of the
 * button. The button starts disabled and is switched by the host through setMakeOrderButtonState.
 * A click runs submitOrder, which either passes the switch state to the OrderActionListener or
 * asks it for a payment type first. Errors are shown through showError and hidden through
 * hideError.
 */
package com.brimeto.ui.fragments.checkout.tablet;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDiscountDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentStatusJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.UpdatedBasketListItem;
import com.brimeto.ui.fragments.BaseFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;
import com.brimeto.ui.fragments.checkout.CheckoutPaymentFragment;

import java.text.SimpleDateFormat;

public class UpdatedCheckoutFragmentTabletOrderFragment extends BaseFragment {

    /**
     * View references are assigned once by the init methods called from onViewCreated and then
     * used by the render methods without null checks, so showBasket and the other public setters
     * must only be called after the view has been created.
     */
    private ScrollView scrollView;
    private LinearLayout itemsContainer;
    private RelativeLayout summaryContainer;
    private TextView summaryLabel;
    /**
     * Together with bonusesPaidItem and the two dividers, this row forms a breakdown that
     * updatePriceSection shows only when part of the order is paid with bonuses.
     */
    private UpdatedBasketListItem totalItem;
    private View totalDivider;
    private UpdatedBasketListItem bonusesPaidItem;
    private View bonusesPaidDivider;
    private PriceView totalPriceView;
    private PriceView oldTotalPriceView;
    private SwitchCompat subscribeSwitch;
    private TextView agreementView;
    private TextView bonusInformationView;
    private MaterialStandardButton makeOrderButton;
    private TextView titleView;
    private ApplicationErrorView errorView;
    /**
     * Set by the host through setActionListener; submitOrder calls it directly, so it must be set
     * before the user can click the make-order button with a basket loaded.
     */
    private OrderActionListener actionListener;

    /**
     * A ColorStateList picks the first state set that matches, so index 0 (a negative attribute
     * means state_checked is absent) is the unchecked colour and index 1 the checked one;
     * thumbColors and trackColors follow the same order.
     */
    private static final int[][] CHECKED_STATES = new int[][] {
            new int[] {-android.R.attr.state_checked},
            new int[] { android.R.attr.state_checked},
    };
    /**
     * Resolved when the class is first loaded, from AppContextHolder.context, so that static
     * context must already be set by then; gray for the unchecked thumb, pink for the checked
     * thumb.
     */
    private static final int[] thumbColors = new int[] {
            ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color),
            ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color),
    };
    /**
     * Track colours use the half-tone variants of the same gray and pink, in the same
     * unchecked-then-checked order as CHECKED_STATES.
     */
    private static final int[] trackColors = new int[] {
            ContextCompat.getColor(AppContextHolder.context, R.color.half_text_tablet_gray_color),
            ContextCompat.getColor(AppContextHolder.context, R.color.half_standard_pink_color),
    };

    /**
     * Last basket passed to renderBasket; submitOrder ignores clicks while it is still null.
     */
    private BasketDTO basket;
    /**
     * Pattern gives a two-digit day and the full month name in the default locale; it is used only
     * for the preorder pickup date row.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.updated_checkout_fragment_tablet_order_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each init step looks up and styles its own views; no basket data appears until
        // showBasket is called, and the button stays disabled until the host enables it.
        initTitle();
        initScrollView();
        initItemsContainer();
        initSummary();
        initSubscribeSwitch();
        initAgreementText();
        initBonusInformation();
        initMakeOrderButton();
        initErrorView();
    }

    private void initTitle(){
        titleView = (TextView) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_fragment_pseudo_navbar_title);
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // Fixed default title; updateOrderTitle replaces it when the basket splitter reports at
        // least one split order.
        titleView.setText("Ваш заказ");
    }

    private void initScrollView(){
        scrollView = (ScrollView) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_fragment_scroll);
    }

    private void initItemsContainer(){
        itemsContainer = (LinearLayout) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_fragment_items_container);
    }

    /**
     * Must be called before any order can be submitted, since submitOrder and the payment-type
     * request both go to this listener.
     */
    public void setActionListener(OrderActionListener listener) {
        actionListener = listener;
    }

    private void initSummary(){
        summaryContainer = (RelativeLayout) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_fragment_summary_container);
        summaryLabel = (TextView) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_fragment_summary_label);
        summaryLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));

        totalPriceView = (PriceView) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_fragment_total_price_view);
        // The current total uses 32dp text and the old total 28dp, both converted to pixels by
        // CoreUtils.dpToPx.
        totalPriceView.setTypeOfPrice(PriceView.TypeOfPrice.Price);
        totalPriceView.setTextHeight(CoreUtils.dpToPx(32.0));

        oldTotalPriceView = (PriceView) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_fragment_old_total_price_view);
        oldTotalPriceView.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);
        oldTotalPriceView.setTextHeight(CoreUtils.dpToPx(28.0));

        // Full-basket total row for the bonus breakdown; the image is hidden because the row only
        // carries a title and a price.
        totalItem = (UpdatedBasketListItem) getSelfLayout().findViewById(R.id.totalWithoutCrm);
        totalItem.setTitle("Итого:");
        totalItem.setImageVisibility(View.GONE);
        totalItem.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));

        bonusesPaidItem = (UpdatedBasketListItem) getSelfLayout().findViewById(R.id.bonusesPaidView);
        bonusesPaidItem.setTitle("Оплата бонусами:");
        bonusesPaidItem.setImageVisibility(View.GONE);
        // The bonus row price is pink and later gets a leading minus sign, showing the amount
        // deducted from the total.
        bonusesPaidItem.setPriceColor(ContextCompat.getColor(getContext(), R.color.standard_pink_color));

        bonusesPaidDivider = getSelfLayout().findViewById(R.id.bonusesPaidDivider);
        totalDivider = getSelfLayout().findViewById(R.id.totalWithoutCrmDivider);
    }

    private void initSubscribeSwitch() {
        subscribeSwitch = (SwitchCompat) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_fragment_subscribe_switch_button);
        // 15dp of horizontal padding on both sides, converted to pixels; vertical padding is zero.
        subscribeSwitch.setPadding(CoreUtils.dpToPx(15.0), 0, CoreUtils.dpToPx(15.0), 0);
        subscribeSwitch.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        subscribeSwitch.setTextSize(16);
        subscribeSwitch.setText("Подписаться на рассылку");

        // The listener only reports tracking; the switch value itself is read once, at submit
        // time, by submitOrder.
        subscribeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                subscribeSwitch.requestFocus();
                // Fires a tracking event with category, action and label on every toggle, whether
                // the switch is turned on or off; all other event fields are passed as null.
                GoogleTagTracker.getInstance().sendOwoxEvent(
                        "Conversions",
                        "click",
                        "subscribe",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }
        });

        // The drawables are wrapped so DrawableCompat can apply a tint list on older API levels;
        // the resulting ColorStateList swaps colours as the checked state changes.
        Drawable thumb = DrawableCompat.wrap(subscribeSwitch.getThumbDrawable());
        DrawableCompat.setTintList(thumb, new ColorStateList(CHECKED_STATES, thumbColors));

        Drawable track = DrawableCompat.wrap(subscribeSwitch.getTrackDrawable());
        DrawableCompat.setTintList(track, new ColorStateList(CHECKED_STATES, trackColors));
    }

    private void initAgreementText() {
        // Builds the agreement text from three string resources joined by single spaces: dark
        // gray, then pink, then dark gray. SPAN_EXCLUSIVE_EXCLUSIVE keeps each colour from
        // spreading into the spaces appended after it.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        SpannableString spannableString = new SpannableString(getResources().getString(R.string.agreement_text_gray_part1));
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, spannableString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(spannableString);
        spannableStringBuilder.append(" ");
        SpannableString spannableString2 = new SpannableString(getResources().getString(R.string.agreement_text_pink_part));
        spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#ED008C")), 0, spannableString2.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(spannableString2);
        spannableStringBuilder.append(" ");
        SpannableString spannableString3 = new SpannableString(getResources().getString(R.string.agreement_text_gray_part2));
        spannableString3.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, spannableString3.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(spannableString3);

        agreementView = (TextView) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_fragment_agreement_view);
        agreementView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        agreementView.setText(spannableStringBuilder);

        // The whole text view is clickable, not just the pink part, and opens the agreement screen
        // through NavigationActivity.
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().showAgreement(false,true);
            }
        });

    }

    /**
     * Visibility of this view is decided later by updateBonuses on each non-preorder render.
     */
    private void initBonusInformation(){
        bonusInformationView = (TextView) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_bonus_information);
        bonusInformationView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    private void initMakeOrderButton(){
        makeOrderButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_fragment_make_order_fragment);
        makeOrderButton.setText("Оформить заказ");
        // Disabled until the host calls setMakeOrderButtonState, even after a basket is shown.
        makeOrderButton.disable();
        makeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitOrder();
            }
        });
    }

    private void initErrorView(){
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_order_fragment_error_view);
    }

    /**
     * Shows the message in the error view; it stays visible until hideError is called.
     */
    private void setErrorMessage(String errorMessage) {
        errorView.setText(errorMessage);
        errorView.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        errorView.setVisibility(View.GONE);
    }

    // Without a chosen payment type and with delivery options available, a payment type is requested first
    private void submitOrder() {
        // With no basket rendered yet, a click does nothing.
        if (basket != null) {
            // Submission goes ahead when the basket is a preorder, a payment type is already
            // chosen, or there are neither delivery nor pickup options. For example, a
            // non-preorder basket with paymentTypeId null and two available deliveries calls
            // onPaymentTypeRequired instead.
            if (basket.isPreorderBasket() || basket.paymentTypeId != null || !hasDeliveryOptions()) {
                boolean subscribe = subscribeSwitch.isChecked();
                actionListener.onSubmitOrder(subscribe);
            }else{
                actionListener.onPaymentTypeRequired();
            }
        }
    }

    /**
     * True when at least one delivery or one pickup point is available; both lists are
     * dereferenced, so neither may be null.
     */
    private boolean hasDeliveryOptions(){
        return !basket.availableDeliveries.isEmpty()||!basket.availablePickupPoints.isEmpty();
    }

    /**
     * Always renders with the DATA_FETCHED state, so the other branches of updateItemsVisibility
     * and updatePriceSection are not reached through this method.
     */
    public void showBasket(BasketDTO basket){
        renderBasket(CheckoutPaymentFragment.State.DATA_FETCHED,basket);
    }

    /**
     * Maps each state to the button's disable, showLoading or enable call; a null state matches no
     * branch and leaves the button unchanged.
     */
    public void setMakeOrderButtonState(MakeOrderButtonState state){
        if (state==MakeOrderButtonState.DISABLED_STATE){
            makeOrderButton.disable();
        }else if (state==MakeOrderButtonState.PROGRESS_STATE){
            makeOrderButton.showLoading();
        }else if (state==MakeOrderButtonState.ENABEL_STATE){
            makeOrderButton.enable();
        }
    }

    public void showError(String errorMessage) {
        setErrorMessage(errorMessage);
    }

    /**
     * The basket is stored first because submitOrder reads the field. The title, items and price
     * section are then rebuilt from it. Last, a preorder basket replaces the button text and the
     * spanned agreement text with preorder wording, while any other basket gets its bonus state
     * updated.
     */
    private void renderBasket(CheckoutPaymentFragment.State state, BasketDTO basket) {
        this.basket = basket;
        updateOrderTitle(basket);
        scrollView.setVisibility(View.VISIBLE);

        updateItemsVisibility(state, this.basket);
        updatePriceSection(state, this.basket, this.basket.paymentStatus);

        if  (basket.isPreorderBasket()){
            makeOrderButton.setText("Оформить предзаказ");
            agreementView.setText("Оформляя предзаказ, вы получаете данный товар одним из первых! Мы позвоним вам за 1-3 дня до релиза товара, чтобы уточнить время и способ доставки");
        }else{
            updateBonuses(basket);
        }
    }

    /**
     * Sets the button title together with the basket's bonus count and whether bonus payment is
     * active. The bonus hint is shown only when payment is inactive and there are bonuses to show.
     * For example, with no active card and getBonuses() of 150 the hint is visible, and with an
     * active card it is hidden whatever the count.
     */
    private void updateBonuses(BasketDTO basket) {
        if (basket!=null) {
            boolean active = isBonusPaymentEnabled();
            makeOrderButton.setTitleAndBonuses("Оформить заказ", basket.getBonuses(), active);

            if (!active&&(basket.getBonuses()>0||makeOrderButton.getCountOfbonuses()>0)){
                bonusInformationView.setVisibility(View.VISIBLE);
            }else{
                bonusInformationView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Bonus payment counts as enabled exactly when the user info provider reports an active card.
     */
    private boolean isBonusPaymentEnabled() {
        return UserInfoDataProvider.getInstance().hasActiveCard();
    }

    /**
     * Only replaces the title when the splitter's total is above zero. For example, index 1, total
     * 2 and a digital basket give "Заказ 1 из 2 (Цифровые ключи)"; with a total of 0 the default
     * title is kept.
     */
    private void updateOrderTitle(BasketDTO basketDTO) {
        if (basketDTO!=null&&BasketReviewSplitter.getInstance().getTotal()>0){
            StringBuilder titleBuilder = new StringBuilder("");
            titleBuilder.append("Заказ ")
                    .append(BasketReviewSplitter.getInstance().getCurrentIndex())
                    .append(" из ")
                    .append(BasketReviewSplitter.getInstance().getTotal()).append(" (")
                    .append(basketDTO.isDigitalBasket()?"Цифровые ключи":"Товары")
                    .append(")");
            titleView.setText(titleBuilder);
        }
    }

    /**
     * Rows are rebuilt and shown only for DATA_FETCHED with a basket; every other case hides the
     * items container.
     */
    private void updateItemsVisibility(CheckoutPaymentFragment.State state, BasketDTO basket) {
        switch (state){
            case DATA_FETCHED:
                if (basket != null) {
                    populateItems(basket);
                    itemsContainer.setVisibility(View.VISIBLE);
                    makeOrderButton.setVisibility(View.VISIBLE);
                } else {
                    itemsContainer.setVisibility(View.GONE);
                }
                break;
            default:
                itemsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses between two price layouts. When the payment status reports a bonus payment above
     * zero, it shows the breakdown rows and puts remainedToPay in the big price. Otherwise it
     * hides those rows and shows the basket total, with the old price only when it differs. For
     * example, a total of 900, 1000 without discount and 200 paid in bonuses give a row of
     * "1000.-" over "900.-", a row of "-200.-" and the reported remainder as the big price.
     */
    private void updatePriceSection(CheckoutPaymentFragment.State state, BasketDTO basket, PaymentStatusJM paymentStatus) {
        switch (state) {
            case DATA_FETCHED:
                if (basket != null) {

                    if (paymentStatus != null && paymentStatus.isCrmPaid() && paymentStatus.getCrmPaid() > 0) {
                        int basketTotalPrice = basket.getTotalPrice();
                        int basketTotalPriceWithoutDiscount = basket.getTotalPriceWithoutDiscount();
                        if (basketTotalPrice != basketTotalPriceWithoutDiscount) {
                            // The first argument is the undiscounted price and the second the
                            // current price; each gets a ".-" suffix.
                            totalItem.setPriceWithOldPrice(String.valueOf(basketTotalPriceWithoutDiscount) + ".-", String.valueOf(basketTotalPrice) + ".-");
                        } else {
                            totalItem.setPriceText(String.valueOf(basketTotalPrice) + ".-");
                        }
                        totalItem.setVisibility(View.VISIBLE);
                        totalDivider.setVisibility(View.VISIBLE);

                        bonusesPaidItem.setPriceText("-" + String.valueOf(paymentStatus.getCrmPaid()) + ".-");
                        bonusesPaidItem.setVisibility(View.VISIBLE);
                        bonusesPaidDivider.setVisibility(View.VISIBLE);

                        summaryLabel.setText("К оплате: ");
                        totalPriceView.setPrice(paymentStatus.remainedToPay);
                        oldTotalPriceView.setVisibility(View.GONE);

                    } else {
                        totalItem.setVisibility(View.GONE);
                        totalDivider.setVisibility(View.GONE);
                        bonusesPaidItem.setVisibility(View.GONE);
                        bonusesPaidDivider.setVisibility(View.GONE);

                        int basketTotalPrice = basket.getTotalPrice();
                        int basketTotalPriceWithoutDiscount = basket.getTotalPriceWithoutDiscount();
                        totalPriceView.setPrice(basketTotalPrice);

                        if (basketTotalPrice != basketTotalPriceWithoutDiscount) {
                            oldTotalPriceView.setPrice(basketTotalPriceWithoutDiscount);
                            oldTotalPriceView.setVisibility(View.VISIBLE);
                        } else {
                            oldTotalPriceView.setVisibility(View.GONE);
                        }
                    }

                    // The summary container is shown for any rendered basket, whichever of the two
                    // layouts was chosen.
                    summaryContainer.setVisibility(View.VISIBLE);
                } else {
                    summaryContainer.setVisibility(View.GONE);
                }
                break;
            default:
                summaryContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the container and rebuilds it in a fixed order. A top separator comes first. Then
     * each item is followed by its selected services, warranties and gifts. The service margin,
     * the delivery row, the coupon and the non-ignored discounts come last, and every row gets a
     * 1dp full-width separator sharing the same params object.
     */
    private void populateItems(BasketDTO basket) {
        itemsContainer.removeAllViews();
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(1.0));
            View fullSeparator = new View(AppContextHolder.context);
            fullSeparator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
            fullSeparator.setLayoutParams(params);
            itemsContainer.addView(fullSeparator);

            int index = 0;
            for (BasketItemDTO basketItemDTO : basket.items) {
                // Writes a 0-based position into each item DTO in basket order; services,
                // warranties and gifts do not advance the counter.
                basketItemDTO.position = index++;

                UpdatedBasketListItem listItem = new UpdatedBasketListItem(AppContextHolder.context, basketItemDTO, UpdatedBasketListItem.Mode.CHECKOUT,false);
                itemsContainer.addView(listItem);

                View itemSeparator = new View(AppContextHolder.context);
                itemSeparator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                itemSeparator.setLayoutParams(params);
                itemsContainer.addView(itemSeparator);

                // Nested rows are added straight after their parent item, so they appear grouped
                // beneath it.
                for (BasketServiceDTO serviceDTO : basketItemDTO.getSelectedServices()) {
                    UpdatedBasketListItem serviceItem = new UpdatedBasketListItem(AppContextHolder.context, serviceDTO, UpdatedBasketListItem.Mode.CHECKOUT,false);
                    itemsContainer.addView(serviceItem);

                    View serviceItemSeparator = new View(AppContextHolder.context);
                    serviceItemSeparator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                    serviceItemSeparator.setLayoutParams(params);
                    itemsContainer.addView(serviceItemSeparator);
                }

                for (BasketWarrantyDTO warrantyDTO : basketItemDTO.getSelectedWarranties()) {
                    UpdatedBasketListItem warrantyItem = new UpdatedBasketListItem(AppContextHolder.context, warrantyDTO, UpdatedBasketListItem.Mode.CHECKOUT,false);
                    itemsContainer.addView(warrantyItem);

                    View warrantyItemSeparator = new View(AppContextHolder.context);
                    warrantyItemSeparator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                    warrantyItemSeparator.setLayoutParams(params);
                    itemsContainer.addView(warrantyItemSeparator);
                }

                for (BasketItemDTO giftDTO : basketItemDTO.getSelectedGifts()) {
                    UpdatedBasketListItem giftListItem = new UpdatedBasketListItem(AppContextHolder.context, giftDTO, UpdatedBasketListItem.Mode.CHECKOUT,false);
                    itemsContainer.addView(giftListItem);

                    View giftItemSeparator = new View(AppContextHolder.context);
                    giftItemSeparator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                    giftItemSeparator.setLayoutParams(params);
                    itemsContainer.addView(giftItemSeparator);
                }
            }

            //Show service margine

            if (basket.serviceMargin!=null){

                UpdatedBasketListItem serviceMargineListItem = new UpdatedBasketListItem(AppContextHolder.context, basket.serviceMargin, UpdatedBasketListItem.Mode.CHECKOUT,false);
                itemsContainer.addView(serviceMargineListItem);

                View serviceMargineSeparator = new View(AppContextHolder.context);
                serviceMargineSeparator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                serviceMargineSeparator.setLayoutParams(params);
                itemsContainer.addView(serviceMargineSeparator);
            }

            // A normal basket gets one delivery row in CHECKOUT mode; a preorder basket gets a
            // PREORDER-mode row instead, plus a pickup date row when the delivery type is PICKUP.
            if (basket.getDeliveryInfo() != null) {
                if (!basket.isPreorderBasket()) {
                    BasketDeliveryDTO deliveryDTO = basket.getDeliveryInfo();
                    UpdatedBasketListItem deliveryListItem = new UpdatedBasketListItem(AppContextHolder.context, deliveryDTO, UpdatedBasketListItem.Mode.CHECKOUT,false);
                    itemsContainer.addView(deliveryListItem);

                    View deliveryItemSeparator = new View(AppContextHolder.context);
                    deliveryItemSeparator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                    deliveryItemSeparator.setLayoutParams(params);
                    itemsContainer.addView(deliveryItemSeparator);
                } else {
                    BasketDeliveryDTO deliveryDTO = basket.getDeliveryInfo();

                    UpdatedBasketListItem deliveryAvailableListItem = new UpdatedBasketListItem(AppContextHolder.context, deliveryDTO, UpdatedBasketListItem.Mode.PREORDER,false);
                    itemsContainer.addView(deliveryAvailableListItem);

                    if (basket.getDeliveryInfo().deliveryType == BasketDeliveryDTO.DeliveryType.PICKUP) {
                        // The date is formatted before any view is added, so if building the row
                        // throws, the exception is printed and nothing is added for the pickup
                        // date, while the rest of the list is still built.
                        try {
                            UpdatedBasketListItem pickupAvailableListItem = new UpdatedBasketListItem(AppContextHolder.context, deliveryDTO, UpdatedBasketListItem.Mode.CHECKOUT,false);
                            pickupAvailableListItem.setTitle("Предварительная дата самовывоза");
                            pickupAvailableListItem.hideAnnotation();
                            pickupAvailableListItem.setPriceText(dateFormat.format(basket.getPickupDateTimeAvailable()));
                            View pickupDateItemSeparator = new View(AppContextHolder.context);
                            pickupDateItemSeparator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                            pickupDateItemSeparator.setLayoutParams(params);
                            // The separator goes in before the pickup date row, so the order is:
                            // preorder delivery row, separator, pickup date row, then the closing
                            // separator below.
                            itemsContainer.addView(pickupDateItemSeparator);
                            itemsContainer.addView(pickupAvailableListItem);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }

                    }

                    View deliveryItemSeparator = new View(AppContextHolder.context);
                    deliveryItemSeparator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                    deliveryItemSeparator.setLayoutParams(params);
                    itemsContainer.addView(deliveryItemSeparator);
                }
            }

            // The coupon row is skipped for digital baskets even when coupon info is present.
            if (basket.couponInfo!=null&&!basket.isDigitalBasket()){
                UpdatedBasketListItem couponItem = new UpdatedBasketListItem(AppContextHolder.context,basket.couponInfo, UpdatedBasketListItem.Mode.CHECKOUT,false);
                itemsContainer.addView(couponItem);

                View couponItemSeparator = new View(AppContextHolder.context);
                couponItemSeparator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context,R.color.light_lines_color));
                couponItemSeparator.setLayoutParams(params);
                itemsContainer.addView(couponItemSeparator);
            }

            for (BasketDiscountDTO basketDiscountDTO : basket.discounts) {
                // Discounts flagged as ignored produce neither a row nor a separator.
                if (!basketDiscountDTO.isIgnored()) {
                    UpdatedBasketListItem listItem = new UpdatedBasketListItem(AppContextHolder.context, basketDiscountDTO,UpdatedBasketListItem.Mode.CHECKOUT,false);
                    itemsContainer.addView(listItem);

                    View itemSeparator = new View(AppContextHolder.context);
                    itemSeparator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                    itemSeparator.setLayoutParams(params);
                    itemsContainer.addView(itemSeparator);
                }
            }
        }
        // Asks the container to redraw after the bulk of view changes.
        itemsContainer.invalidate();
    }

    /**
     * onSubmitOrder receives the subscribe switch state as its mailing flag; onPaymentTypeRequired
     * is called when submitOrder finds that a payment type must be chosen first.
     */
    public interface  OrderActionListener{
        void onSubmitOrder(boolean mailing);
        void onPaymentTypeRequired();
    }

    /**
     * Each value selects one of the button's disable, showLoading or enable calls in
     * setMakeOrderButtonState.
     */
    public enum MakeOrderButtonState {
        DISABLED_STATE,
        PROGRESS_STATE,
        ENABEL_STATE
    }
}
