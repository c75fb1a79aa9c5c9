/*
 * Shows a preorder checkout screen for a single item card. On first display it adds the card to a
 * preorder basket through PreorderDeliveryModel, then renders the basket's lines, contact fields,
 * delivery options and totals. The basket and the basketLoaded flag live on the fragment instance,
 * so a recreated view renders the cached basket at once and only re-subscribes instead of adding
 * the item again. DeliveryTypeView callbacks open pickup-point or address screens that are handed
 * this fragment's model, and onBack resets delivery and reloads the basket. The submit button
 * sends the basket's contact data, leaves the screen and opens the check screen with the returned
 * basket.
 */
package com.brimeto.ui.fragments.basket.preorder;

import android.content.res.ColorStateList;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.databinding.MakePreorderFragmentBinding;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDiscountDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.DeliveryTypeView;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.UpdatedBasketListItem;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.checkout.AddressSuggestRepository;
import com.brimeto.ui.fragments.items.currentItem.itemDetails.ItemDescriptionFragment;
import com.brimeto.ui.fragments.items.currentItem.itemDetails.ItemDetailFragment;
import com.brimeto.ui.fragments.search.SearchFragmentPhone;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Registered as the delivery-type view's delegate in onViewCreated, so pickup and delivery choices
 * made there arrive in the listener methods at the bottom.
 */
public class MakePreorderFragment extends NavigationFragment implements DeliveryTypeView.DeliveryTypeListener{

    MakePreorderFragmentBinding binding;

    /**
     * Last basket received from either load path; it outlives the view, so onViewCreated can
     * render it before any new result arrives.
     */
    private BasketDTO basket;
    /**
     * Set to true only by the first load's handler; once true, later view creations call
     * subscribeToBasket instead of adding the item card again.
     */
    private boolean basketLoaded;
    /**
     * Color passed to every showProgressOverlay call on this screen.
     */
    private int backgroundColor = Color.parseColor("#fafafa");

    // Subscribe Switch
    private static final int[][] checkedStateSets = new int[][]{
            {-android.R.attr.state_checked},
            {android.R.attr.state_checked}
    };
    /**
     * Index 0 pairs with the unchecked state set (negative attribute) and index 1 with the checked
     * one, since ColorStateList matches state sets to colors by position. Resolved once at class
     * load from AppContextHolder.context, so that context must be set before this class is first
     * used.
     */
    private static final int[] thumbColors = new int[]{
            ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color /*grey*/),
            ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color)
    };
    private static final int[] trackColors = new int[]{
            ContextCompat.getColor(AppContextHolder.context, R.color.half_text_tablet_gray_color /*grey*/),
            ContextCompat.getColor(AppContextHolder.context, R.color.half_standard_pink_color)
    };
    /**
     * Supplied through setItemCard; it must be set before the first onViewCreated, because
     * loadBasketForItem passes it to addItem.
     */
    private ItemCard itemCard;
    /**
     * Recreated in every onViewCreated; the pickup and address screens opened from this fragment
     * receive this instance.
     */
    private PreorderDeliveryModel preorderManager;

    /**
     * Renders the pickup date as a two-digit day and full month name in the default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.make_preorder_fragment, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preorderManager = new PreorderDeliveryModel();

        binding.makePreorderButton.setText("Оформить предзаказ");
        binding.makePreorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads contact data from the fragment's basket, so a load must have stored one
                // before the button is pressed; the phone is normalized by BasketUtils before
                // sending.
                preorderManager.makePreorder( basket.customerName,basket.customerEmail,BasketUtils.normalizePhone(basket.customerPhone))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<BasketDTO>() {

                            @Override
                            public void onSubscribe(Disposable d) {
                                // The overlay shown here is hidden either in onError or at the
                                // start of handleOrderResult.
                                NavigationActivity.getInstance().showProgressOverlay(backgroundColor,true);
                            }

                            @Override
                            public void onNext(BasketDTO basket) {
                                handleOrderResult(basket);
                            }

                            @Override
                            public void onError(Throwable e) {
                                NavigationActivity.getInstance().hideProgressOverlay();
                                showError(e.getMessage());
                            }

                            @Override
                            public void onComplete() {

                            }

                            // The parameter shadows the fragment's basket field and holds the
                            // server's result. The overlay is hidden and this screen popped before
                            // the check screen is shown.
                            public void handleOrderResult(BasketDTO basket){
                                NavigationActivity.getInstance().hideProgressOverlay();
                                NavigationActivity.getInstance().goBack();

                                if(basket.getDeliveryInfo().deliveryType == BasketDeliveryDTO.DeliveryType.PICKUP){
                                    BasketItemDTO basketItemDTO = new BasketItemDTO();
                                    // For pickup orders a display row is built locally rather than
                                    // taken from the basket's items: article -1, a fixed type
                                    // string, the pickup-date title, and the formatted available
                                    // date in brandTitle; it is attached as pickupDateLine for the
                                    // check screen.
                                    basketItemDTO.article = -1;
                                    basketItemDTO.type = "custom_motiv_line";
                                    basketItemDTO.title = "Предварительная дата самовывоза";
                                    basketItemDTO.brandTitle = dateFormat.format(basket.getPickupDateTimeAvailable());
                                    basket.pickupDateLine = basketItemDTO;
                                }

                                NavigationActivity.getInstance().showCheck(basket, false,true);
                            }

                        });

            }
        });

        // Delivery-type taps are routed to onPickupSelected and onDeliverySelected.
        binding.makePreorderDeliveryView.setDelegate(this);
        configureSubscribeSwitch();

        binding.makePreorderAgreementView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        binding.preorderContactsTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        binding.preorderContactsMail.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        binding.preorderContactsName.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        binding.preorderContactsPhone.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        // The fragment beneath this one decides whether this screen shows its own navigation bar.
        Fragment preFragment = findPreviousFragment();

        // add navigation bar if previous fragment in back stack is search or item
        if(preFragment instanceof SearchFragmentPhone
                || preFragment instanceof ItemDescriptionFragment
                || preFragment instanceof ItemDetailFragment) {
            binding.makePreorderNavBar.setVisibility(View.VISIBLE);
        } else {
            binding.makePreorderNavBar.setVisibility(View.GONE);
        }

        // Set price view types
        binding.makePreorderTotalPrice.setTypeOfPrice(PriceView.TypeOfPrice.Price);
        binding.makePreorderTotalOldPrice.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);

        // On a recreated view the cached basket is drawn immediately, before the reload below
        // returns.
        if (basket != null) {
            renderBasket(basket);
        }

        // basketLoaded separates first display, where the item must be added, from later view
        // creations, where the basket only needs reloading.
        if (basketLoaded) {
            subscribeToBasket();
        } else {
            loadBasketForItem();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On phones only, animateBottomBar(false) is called whenever the screen resumes.
        if(!CoreUtils.isTablet()) {
            NavigationActivity.getInstance().animateBottomBar(false);
        }

        trackScreen("Оформление предзаказа");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Result handlers skip their own hide call once the fragment is not visible, so the
        // overlay is hidden here when the view goes away.
        NavigationActivity.getInstance().hideProgressOverlay();
    }

    /**
     * Expects this fragment's back stack entry on top with at least one entry beneath it, and that
     * entry's name to match its fragment's tag; returns the fragment of the entry at count - 2.
     */
    private Fragment findPreviousFragment(){
        FragmentManager fragmentManager = NavigationActivity.getInstance().getSupportFragmentManager();

        // fragment of the back stack entry below the top one
        return fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName());
    }

    /**
     * First-display path: adds itemCard to the preorder basket off the main thread and applies the
     * result on the main thread, with the overlay shown and the button in its loading state
     * meanwhile.
     */
    private void loadBasketForItem() {
        preorderManager.addItem(itemCard)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BasketDTO>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        hideError();
                        NavigationActivity.getInstance().showProgressOverlay(backgroundColor,true);
                        binding.makePreorderButton.showLoading();
                    }

                    @Override
                    public void onNext(BasketDTO basket) {
                        handleBasket(basket);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure both delivery buttons fall back to their no-price form and
                        // the submit button is disabled, so no preorder can be sent without a
                        // basket.
                        if (isVisible()) {
                            binding.makePreorderDeliveryView.resetState();
                            binding.makePreorderDeliveryView.showDeliveryButtonWithoutPrice();
                            binding.makePreorderDeliveryView.showPickupButtonWithoutPrice();

                            showError(e.getMessage());
                            binding.makePreorderButton.disable();
                            NavigationActivity.getInstance().hideProgressOverlay();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }

                    // Storing the basket and setting basketLoaded makes later view creations take
                    // the subscribeToBasket path instead of calling addItem again.
                    public void handleBasket(BasketDTO basket){
                        if (isVisible()) {
                            MakePreorderFragment.this.basket = basket;
                            MakePreorderFragment.this.basketLoaded = true;
                            binding.makePreorderButton.enable();
                            updateDeliveryOptions(basket);
                            renderBasket(basket);
                            NavigationActivity.getInstance().hideProgressOverlay();
                        }
                    }
                });
    }

    /**
     * Reload path used after the first load and after onBack; results go through the shared
     * basketObserver.
     */
    private void subscribeToBasket() {
        preorderManager.loadBasket()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(basketObserver);
    }

    /**
     * Unlike the first-load observer, it shows no progress overlay and leaves basketLoaded
     * unchanged; every subscribeToBasket call reuses this same instance.
     */
    Observer<BasketDTO> basketObserver = new Observer<BasketDTO>() {
        @Override
        public void onSubscribe(Disposable d) {
            hideError();
            binding.makePreorderButton.showLoading();
        }

        @Override
        public void onNext(BasketDTO basket) {
            handleBasket(basket);
        }

        @Override
        public void onError(Throwable e) {
            // Results that arrive while the fragment is not visible are dropped without touching
            // the view.
            if (isVisible()) {
                binding.makePreorderDeliveryView.resetState();
                binding.makePreorderDeliveryView.showDeliveryButtonWithoutPrice();
                binding.makePreorderDeliveryView.showPickupButtonWithoutPrice();

                showError(e.getMessage());
                binding.makePreorderButton.disable();
            }
        }

        @Override
        public void onComplete() {
            // Completion only logs; the basket is applied in onNext.
            CoreUtils.logDebug("updateBasket","onComplete");
        }

        public void handleBasket(BasketDTO basket){
            if (isVisible()) {
                MakePreorderFragment.this.basket = basket;
                binding.makePreorderButton.enable();
                updateDeliveryOptions(basket);
                renderBasket(basket);
            }
        }
    };

    /**
     * Scrolls the container back to the top so the error text at its head is in view.
     */
    private void showError(String message){
        binding.makePreorderErrorView.setText(message);
        binding.makePreorderErrorView.setVisibility(View.VISIBLE);
        binding.makePreorderScrollContainer.scrollTo(0,0);
    }

    private void hideError(){
        binding.makePreorderErrorView.setVisibility(View.GONE);
    }

    /**
     * Sets 15 dp side padding, font, size and label, then tints thumb and track from the
     * class-level state/color tables.
     */
    private void configureSubscribeSwitch() {
        binding.makePreorderSubscribeSwitchButton.setPadding(CoreUtils.dpToPx(15.0), 0, CoreUtils.dpToPx(15.0), 0);
        binding.makePreorderSubscribeSwitchButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        binding.makePreorderSubscribeSwitchButton.setTextSize(16);
        binding.makePreorderSubscribeSwitchButton.setText("Подписаться на рассылку");

        // The drawable is wrapped with DrawableCompat before a tint list is applied, as
        // DrawableCompat tinting requires.
        Drawable thumb = DrawableCompat.wrap(binding.makePreorderSubscribeSwitchButton.getThumbDrawable());
        DrawableCompat.setTintList(thumb, new ColorStateList(checkedStateSets, thumbColors));

        Drawable track = DrawableCompat.wrap(binding.makePreorderSubscribeSwitchButton.getTrackDrawable());
        DrawableCompat.setTintList(track, new ColorStateList(checkedStateSets, trackColors));
    }

    /**
     * A chosen pickup address takes priority over a chosen delivery address; when neither is set,
     * the buttons are built from the pickup-point count and the minimum delivery price. A null
     * basket leaves the view untouched.
     */
    private void updateDeliveryOptions(BasketDTO basket) {
        if (basket != null) {
            int pickupsCount = basket.getPickupPointsCount();
            int minPrice = basket.getDeliveryMinPrice();
            String pickupsText = basket.getPickupAddress();
            String deliveryText = basket.getDeliveryAddress();

            // Each early return leaves the button setup below unapplied, because the selected
            // option's data is shown instead.
            if (pickupsText != null) {
                binding.makePreorderDeliveryView.setPickupData(basket);
                binding.makePreorderDeliveryView.setEnabled(true);
                binding.makePreorderDeliveryView.setVisibility(View.VISIBLE);
                return;
            }

            if (deliveryText != null) {
                binding.makePreorderDeliveryView.setDeliveryData(basket);
                binding.makePreorderDeliveryView.setEnabled(true);
                binding.makePreorderDeliveryView.setVisibility(View.VISIBLE);
                return;
            }

            // Example: pickupsCount 0 and minPrice -1 hide the view; pickupsCount 3 and minPrice
            // -1 show a pickup button with 3 and a delivery button without a price; pickupsCount 0
            // and minPrice 0 show pickup without a price and delivery with 0.
            if (pickupsCount <= 0 && minPrice < 0) {
                binding.makePreorderDeliveryView.setVisibility(View.GONE);
            } else {
                if (pickupsCount > 0) {
                    binding.makePreorderDeliveryView.showPickupButton(pickupsCount);
                } else {
                    binding.makePreorderDeliveryView.showPickupButtonWithoutPrice();
                }

                if (minPrice >= 0) {
                    binding.makePreorderDeliveryView.showDeliveryButton(minPrice);
                } else {
                    binding.makePreorderDeliveryView.showDeliveryButtonWithoutPrice();
                }

                binding.makePreorderDeliveryView.setEnabled(true);
                binding.makePreorderDeliveryView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the order list from scratch, writes the contact fields and sets the totals. Row
     * order is: each item followed by its selected gifts, the delivery row (plus a pickup-date
     * line for pickup), the coupon, then non-ignored discounts. Every row gets a 0.5 dp divider.
     */
    private void renderBasket(BasketDTO basket) {
        // Clearing first keeps repeated renders, such as a cached basket followed by a reload,
        // from stacking duplicate rows.
        binding.makePreorderOrderContainer.removeAllViews();

        // Decorator //////////////////////////////////////////////////////////////
        LinearLayout.LayoutParams p_d = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(.5));

        binding.preorderContactsMail.setText(basket.customerEmail);
        binding.preorderContactsName.setText(basket.customerName);
        binding.preorderContactsPhone.setText(basket.customerPhone);

        View divider;
        int position = 0;
        // Items are numbered 0, 1, 2 in list order; gift rows get no position.
        for (BasketItemDTO item : basket.items) {
            item.position = position;
            position++;
            UpdatedBasketListItem basketListItem = new UpdatedBasketListItem(AppContextHolder.context, item, UpdatedBasketListItem.Mode.CHECKOUT, false);
            binding.makePreorderOrderContainer.addView(basketListItem);

            divider = new View(AppContextHolder.context);
            divider.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
            divider.setLayoutParams(p_d);
            binding.makePreorderOrderContainer.addView(divider);

            // Gifts are drawn directly below their parent item, each with its own divider.
            for (BasketItemDTO gift : item.getSelectedGifts()) {
                basketListItem = new UpdatedBasketListItem(AppContextHolder.context, gift, UpdatedBasketListItem.Mode.CHECKOUT, false);
                binding.makePreorderOrderContainer.addView(basketListItem);

                divider = new View(AppContextHolder.context);
                divider.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                divider.setLayoutParams(p_d);
                binding.makePreorderOrderContainer.addView(divider);
            }
        }

        // The delivery row uses PREORDER mode while every other row here uses CHECKOUT.
        if (basket.getDeliveryInfo() != null) {
            final BasketDeliveryDTO deliveryInfo = basket.getDeliveryInfo();

            UpdatedBasketListItem basketListItem = new UpdatedBasketListItem(AppContextHolder.context, deliveryInfo, UpdatedBasketListItem.Mode.PREORDER, false);
            binding.makePreorderOrderContainer.addView(basketListItem);

            // If formatting the available pickup date throws, the stack trace is printed and
            // neither the extra divider nor the pickup line is added, since both are added after
            // the formatting call.
            if(basket.getDeliveryInfo().deliveryType == BasketDeliveryDTO.DeliveryType.PICKUP) {
                try {
                    UpdatedBasketListItem pickupLine = new UpdatedBasketListItem(AppContextHolder.context, deliveryInfo, UpdatedBasketListItem.Mode.CHECKOUT, false);
                    pickupLine.setTitle("Предварительная дата самовывоза");
                    pickupLine.hideAnnotation();
                    pickupLine.setPriceText(dateFormat.format(basket.getPickupDateTimeAvailable()));

                    divider = new View(AppContextHolder.context);
                    divider.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                    divider.setLayoutParams(p_d);
                    binding.makePreorderOrderContainer.addView(divider);

                    binding.makePreorderOrderContainer.addView(pickupLine);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            divider = new View(AppContextHolder.context);
            divider.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
            divider.setLayoutParams(p_d);
            binding.makePreorderOrderContainer.addView(divider);
        }

        // The coupon row appears only when couponInfo is present.
        if (basket.couponInfo != null) {
            UpdatedBasketListItem basketListItem = new UpdatedBasketListItem(AppContextHolder.context, basket.couponInfo, UpdatedBasketListItem.Mode.CHECKOUT, false);
            binding.makePreorderOrderContainer.addView(basketListItem);

            divider = new View(AppContextHolder.context);
            divider.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
            divider.setLayoutParams(p_d);
            binding.makePreorderOrderContainer.addView(divider);
        }

        // Ignored discounts produce neither a row nor a divider.
        for (BasketDiscountDTO discount : basket.discounts) {
            // Show only those discounts that are not ignored.
            if (!discount.isIgnored()) {
                UpdatedBasketListItem basketListItem = new UpdatedBasketListItem(AppContextHolder.context, discount, UpdatedBasketListItem.Mode.CHECKOUT, false);
                binding.makePreorderOrderContainer.addView(basketListItem);

                divider = new View(AppContextHolder.context);
                divider.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                divider.setLayoutParams(p_d);
                binding.makePreorderOrderContainer.addView(divider);
            }
        }

        binding.makePreorderTotalPrice.setPrice(basket.getTotalPrice());

        // Установка старой цены. Если совпадают цена со скидками и без них - не отображаем.
        if (basket.getTotalPriceWithoutDiscount() != basket.getTotalPrice()) {
            // Example: a total of 900 and a total without discount of 1000 show 1000 as the old
            // price; equal values hide the old-price view.
            binding.makePreorderTotalOldPrice.setPrice(basket.getTotalPriceWithoutDiscount());
            binding.makePreorderTotalOldPrice.setVisibility(View.VISIBLE);
        } else {
            binding.makePreorderTotalOldPrice.setVisibility(View.GONE);
        }
    }

    /**
     * Must be called before the fragment's view is first created, since the first load adds this
     * card.
     */
    public void setItemCard(ItemCard itemCard) {
        this.itemCard = itemCard;
    }

    ///////////////////// Navigation bar /////////////////////

    @Override
    protected View getCenterItem() {
        // Supplies the navigation bar title used when the bar is shown.
        return buildTextView("Предварительный заказ");
    }

    @Override
    protected View getLeftItem() {
        // Left slot holds a back button; the right slot stays empty.
        return buildBackButton();
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        // Selects the TopView layout of the navigation bar.
        return NavigationBarMode.TopView;
    }

    @Override
    public void onPickupSelected(PickupPointDTO pickupPoint) {
        // Opens the pickup-point list with this screen's model when a point is passed or the
        // pickup secondary text is anything but "-". Example: a null point with secondary text "-"
        // does nothing; a null point with null text opens the list.
        if (pickupPoint != null || (binding.makePreorderDeliveryView.getPickupsSecondaryText() == null || !binding.makePreorderDeliveryView.getPickupsSecondaryText().equals("-"))) {
            NavigationActivity.getInstance().showPickups(preorderManager, null, true, true);
        }
    }

    @Override
    public void onDeliverySelected(String address) {
        // Same rule as onPickupSelected, but for the delivery secondary text; the address input
        // comes from the preorder model so the address screen works on this basket.
        if (address != null || (binding.makePreorderDeliveryView.getDeliverySecondaryText() == null || !binding.makePreorderDeliveryView.getDeliverySecondaryText().equals("-"))) {
            AddressSuggestRepository.AddressProvider addressInput = preorderManager.getAddressInput();
            NavigationActivity.getInstance().showServiceAddress(addressInput);
        }
    }

    @Override
    public void onDateSelected(Calendar[] selectedDates, Date maximumDate) {
    }

    @Override
    public void onIntervalSelected(DeliveryIntervalDTO interval) {
    }

    @Override
    public void onBack() {
        // Clears the chosen delivery, then reloads the basket through subscribeToBasket. The
        // delivery view is disabled and reset and the button shows loading until a result arrives;
        // subscribeOn applies to the upstream work wherever it is placed in the chain.
        preorderManager.resetDelivery()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<BasketDTO>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        binding.makePreorderDeliveryView.setEnabled(false);
                        binding.makePreorderDeliveryView.resetState();
                        binding.makePreorderButton.showLoading();
                    }

                    @Override
                    public void onNext(BasketDTO basketDTO) {
                        if (isVisible()) {
                            // An error carried inside the returned basket is shown through
                            // onError, and the basket is still reloaded afterwards.
                            if(basketDTO.error != null) {
                                onError(basketDTO.error);
                            }
                            subscribeToBasket();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isVisible()) {
                            // On failure both the submit button and the delivery view are
                            // disabled, and the message is shown.
                            binding.makePreorderButton.disable();
                            binding.makePreorderDeliveryView.setEnabled(false);
                            showError(e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });



    }
}
