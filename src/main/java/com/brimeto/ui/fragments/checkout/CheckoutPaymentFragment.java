/*
 * Runs the payment step of checkout. It loads a CheckoutPaymentFragmentDTO from a
 * CheckoutPaymentRepository and rebuilds the payment options, bonus and coupon blocks, order rows
 * and totals in one pass through updateViews, driven by a State value. Each user action (choosing
 * a payment type, applying a coupon, entering bonuses, placing the order) calls the repository
 * through an RxJava observable observed on the main thread. The action locks controls in
 * onSubscribe, then either rebuilds the screen from the returned DTO or shows the error banner.
 * Fields hold the bound views, the bonus limits that a rebuild stores and applyBonuses later
 * checks, and bonusesEnabled, which decides whether the lock helpers touch the bonus field. All
 * views must be bound before the first load, because that load's onSubscribe already runs
 * updateViews over them.
 */
package com.brimeto.ui.fragments.checkout;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.dataProviders.BaseBasketDataProvider;
import com.brimeto.newCore.dataProviders.BaseBasketDataProvider.PaymentType;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketCouponDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDiscountDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.newCore.dataTransferObjects.CheckoutPaymentFragmentDTO;
import com.brimeto.newCore.dataTransferObjects.PaymentTypeDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.exceptions.SoftSplitException;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentStatusJM;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentTypeOptionsJM;
import com.brimeto.newCore.jsonMirrors.promo.DiscountInjectionsJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CheckoutStepIndicator;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.PaymentTypeView;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.UpdatedBasketListItem;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;
import com.brimeto.ui.fragments.basket.newBasket.NewBasketFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class CheckoutPaymentFragment extends NavigationFragment implements CheckoutStepIndicator.StepSelectionDelegate {
    /**
     * State specs for the subscription switch's ColorStateList. The unchecked spec is a negated
     * attribute listed first, so it matches only when the switch is off, and the checked spec
     * comes second. Index 0 of thumbColors and trackColors therefore pairs with off and index 1
     * with on.
     */
    private static final int[][] checkedStates = new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked}
    };
    /**
     * Thumb tints are resolved once, when the class is initialised, through the static
     * AppContextHolder.context, so that context must already be set the first time this class is
     * loaded. Gray is the off color and pink the on color.
     */
    private static final int[] thumbColors = new int[]{
            ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color),
            ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color)
    };
    /**
     * Track tints, the half-strength versions of the thumb colors, in the same off-then-on order
     * as checkedStates.
     */
    private static final int[] trackColors = new int[]{
            ContextCompat.getColor(AppContextHolder.context, R.color.half_text_tablet_gray_color),
            ContextCompat.getColor(AppContextHolder.context, R.color.half_standard_pink_color)
    };
    /**
     * Only updateBonusBlock sets this to true, once it finds a user who may pay with bonuses.
     * setFormEnabled and setControlsEnabled toggle bonusField only while it is true, so before
     * then the bonus field keeps whatever state bindBonusViews or updateBonusBlock gave it. No
     * code here sets it back to false.
     */
    private boolean bonusesEnabled = false;
    private ScrollView contentContainer;
    private CheckoutStepIndicator stepIndicator;
    private ApplicationErrorView errorView;

    private PaymentTypeView cashPaymentView;
    private PaymentTypeView cardPaymentView;
    private PaymentTypeView mastercardPaymentView;
    private LinearLayout paymentTypesBlock;
    private TextView paymentLabel;
    private View paymentTypesDivider;
    private View paymentTypesAnotherDivider;
    private LinearLayout couponBlock;
    private MaterialInputField couponField;
    private LinearLayout bonusBlock;
    private MaterialInputField bonusField;
    private TextView bonusInfoLabel;
    private TextView bonusAmountLabel;
    private TextView orderLabel;
    private RelativeLayout summaryContainer;
    private TextView summaryLabel;
    private PriceView totalPriceView;
    private PriceView oldTotalPriceView;
    private UpdatedBasketListItem totalItem;
    private UpdatedBasketListItem bonusesPaidItem;
    private LinearLayout orderContainer;
    private MaterialStandardButton makeOrderButton;
    private SwitchCompat subscribeSwitch;
    private TextView agreementView;
    private TextView bonusInformationView;
    private TextView titleView;
    private View focusableView;
    private View profileButton;
    private View totalDivider;
    private View bonusesPaidDivider;
    /**
     * Active card balance, narrowed to int and stored by updateBonusBlock; applyBonuses rejects
     * any entry above it. It stays 0 until a successful bonus setup, so an entry of "5" made
     * before then fails the balance check.
     */
    private int availableBonuses;
    /**
     * Per-basket bonus ceiling from the DTO, stored together with availableBonuses. applyBonuses
     * checks an entry against it only after the balance check.
     */
    private int maxBasketBonuses;
    /**
     * Created lazily by the first multichannel error and reused afterwards by the payment-type,
     * coupon and order error paths.
     */
    private MultiChannelDialogListener dialogListener;
    /**
     * Built in the constructor, so it belongs to the fragment instance rather than to its view and
     * survives view recreation. Every data request on this screen goes through it.
     */
    private CheckoutPaymentRepository checkoutProvider;
    /**
     * Holds only the subscription made by loadCheckoutData; onDestroyView clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public CheckoutPaymentFragment() {
        // Sets the inherited flag that marks this fragment as a checkout screen for
        // NavigationFragment.
        isCheckoutFragment = true;
        checkoutProvider = new CheckoutPaymentRepository();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.checkout_payment_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters. errorView is bound first because showError and hideError use it.
        // Content views, the indicator and the button are bound before loadCheckoutData, because
        // its onSubscribe immediately calls updateViews and showLoading on every one of them.
        bindErrorView();
        bindContentViews();
        bindStepIndicator();
        bindMakeOrderButton();
        // Runs before loadCheckoutData, so any stopLoading call on the repository happens ahead of
        // the new request.
        restoreBasketFromBackStack();
        loadCheckoutData();
        // Puts the activity window into resize mode for the soft keyboard, so the scroll view
        // shrinks rather than being covered while the coupon or bonus field is edited.
        // onDestroyView switches back to pan mode.
        NavigationActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void restoreBasketFromBackStack() {
        // restoredFromBackStack is inherited. The repository is told to stop loading only when the
        // screen comes back from the back stack while the splitter still holds a basket id.
        if (restoredFromBackStack && BasketReviewSplitter.getInstance().getBasketId() != null) {
            checkoutProvider.stopLoading();
        }
    }

    private void bindErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_error_view);
    }

    private void bindContentViews() {
        contentContainer = (ScrollView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_content_container);
        // Each new view starts scrolled to the top; showError scrolls back up the same way.
        contentContainer.scrollTo(0, 0);
        bindPaymentTypeViews();
        bindBonusViews();
        bindCouponViews();
        bindOrderViews();
        bindSubscribeSwitch();
        bindAgreementText();
    }

    private void bindPaymentTypeViews() {
        paymentTypesBlock = (LinearLayout) getSelfLayout().findViewById(R.id.checkout_payment_fragment_payment_types_block);
        // The payment block starts hidden, and updatePaymentTypes reveals it once data has
        // arrived; the bonus and coupon blocks below follow the same pattern.
        paymentTypesBlock.setVisibility(View.GONE);
        paymentLabel = (TextView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_payment_label);
        paymentLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        cashPaymentView = (PaymentTypeView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_payment_type_cash_view);
        cashPaymentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on an option that is already selected does nothing. Otherwise
                // selectPaymentType locks the other options and asks the repository to switch.
                if (!cashPaymentView.getState().equals(PaymentTypeView.State.SELECTED))
                    selectPaymentType(BaseBasketDataProvider.PaymentType.Cash);
            }
        });
        paymentTypesDivider = getSelfLayout().findViewById(R.id.checkout_payment_fragment_payment_types_divider);
        cardPaymentView = (PaymentTypeView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_payment_type_card_view);
        cardPaymentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card option has no fixed payment type. It first reloads and refreshes the
                // basket through NormalBasketDataProvider, then picks one of the two credit-card
                // types from that fresh basket.
                if (!cardPaymentView.getState().equals(PaymentTypeView.State.SELECTED))
                    NormalBasketDataProvider.getInstance().loadBasket().flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(BasketDTO value) {
                            // The selection is skipped if the fragment has been detached
                            // meanwhile, because selectPaymentType and its callbacks touch views.
                            if (isAdded())
                                onBasketLoaded(value);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed reload only shows the banner. The card view keeps its state
                            // because selectPaymentType was never reached.
                            showError(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }

                        public void onBasketLoaded(BasketDTO basketDTO) {
                            // Starts from the first credit-card type, which the basket flag below
                            // may replace. Both credit-card types drive the same card view in
                            // selectPaymentType, so the user sees no difference between them here.
                            BaseBasketDataProvider.PaymentType paymentType = PaymentType.RaiffeisenCreditCard;
                            //Если возвращает true, то используем сбербанк.
                            if (basketDTO.isSberbankAvailable()) {
                                paymentType = PaymentType.SberbankCreditCard;
                            }
                            selectPaymentType(paymentType);
                        }
                    });
            }
        });
        paymentTypesAnotherDivider = getSelfLayout().findViewById(R.id.checkout_payment_fragment_payment_types_another_divider);
        mastercardPaymentView = (PaymentTypeView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_payment_type_mastercard);
        mastercardPaymentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mastercardPaymentView.getState().equals(PaymentTypeView.State.SELECTED))
                    selectPaymentType(BaseBasketDataProvider.PaymentType.Mastercard);
            }
        });
    }

    private void bindBonusViews() {
        bonusBlock = (LinearLayout) getSelfLayout().findViewById(R.id.checkout_payment_fragment_bonus_block);
        bonusBlock.setVisibility(View.GONE);
        bonusField = (MaterialInputField) getSelfLayout().findViewById(R.id.checkout_payment_fragment_bonus_field);
        // Only the keyboard type is set here; applyBonuses does the empty, zero and range checks.
        bonusField.setInputType(InputType.TYPE_CLASS_NUMBER);
        bonusField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NONE);
        bonusField.setHint("Бонусами Sample Rewards");
        bonusField.setLimitForInputText(7);
        // The bonus field stays disabled until updateBonusBlock finds the user eligible.
        bonusField.setEnabled(false);
        // The keyboard's Done action and the field's right button both send the current text to
        // applyBonuses. Any other editor action returns false, which leaves it to the default
        // handling.
        bonusField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    applyBonuses(bonusField.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        bonusField.setRightButtonText("Пересчитать");
        bonusField.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyBonuses(bonusField.getText().toString());
            }
        });
        bonusInfoLabel = (TextView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_bonus_info_label);
        bonusInfoLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        bonusAmountLabel = (TextView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_bonus_info_label_amount_bonuses);
        bonusAmountLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    private void bindCouponViews() {
        couponBlock = (LinearLayout) getSelfLayout().findViewById(R.id.checkout_payment_fragment_coupon_block);
        couponBlock.setVisibility(View.GONE);
        couponField = (MaterialInputField) getSelfLayout().findViewById(R.id.checkout_payment_fragment_coupon_field);
        // A plain text keyboard with no local validation; whether the code is valid is decided by
        // applyVoucherForCheckout.
        couponField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        couponField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NONE);
        couponField.setHint("У меня есть промо-код");
        // As with bonuses, Done and the right button both route the current text through
        // applyCoupon.
        couponField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    applyCoupon(couponField.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        couponField.setRightButtonText("Применить");
        couponField.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyCoupon(couponField.getText().toString());
            }
        });
        // An otherwise unused view that clearFocusFields hands focus to, so that neither input
        // field keeps focus after an action.
        focusableView = getSelfLayout().findViewById(R.id.checkout_payment_fragment_focusable_view);
    }

    private void bindOrderViews() {
        orderLabel = (TextView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_order_label);
        orderContainer = (LinearLayout) getSelfLayout().findViewById(R.id.checkout_payment_fragment_order_container);
        bindSummaryViews();
    }

    private void bindSummaryViews() {
        summaryContainer = (RelativeLayout) getSelfLayout().findViewById(R.id.checkout_payment_fragment_summary_container);
        summaryLabel = (TextView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_summary_label);
        summaryLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
        totalPriceView = (PriceView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_total_price_view);
        totalPriceView.setTypeOfPrice(PriceView.TypeOfPrice.Price);
        // Shows the pre-discount total next to totalPriceView; updateSummaryPrices hides it when
        // the two totals match.
        oldTotalPriceView = (PriceView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_old_total_price_view);
        oldTotalPriceView.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);
        // The itemised total row and the bonus deduction row are shown only when part of the order
        // has been paid with bonuses, as decided in updateSummaryPrices.
        totalItem = (UpdatedBasketListItem) getSelfLayout().findViewById(R.id.totalWithoutCrm);
        totalItem.setTitle("Итого:");
        totalItem.setImageVisibility(View.GONE);
        totalItem.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));
        bonusesPaidItem = (UpdatedBasketListItem) getSelfLayout().findViewById(R.id.bonusesPaidView);
        bonusesPaidItem.setTitle("Оплата бонусами:");
        bonusesPaidItem.setImageVisibility(View.GONE);
        // The deduction row uses the same pink as the switch's on color.
        bonusesPaidItem.setPriceColor(ContextCompat.getColor(getContext(), R.color.standard_pink_color));
        bonusesPaidDivider = getSelfLayout().findViewById(R.id.bonusesPaidDivider);
        totalDivider = getSelfLayout().findViewById(R.id.totalWithoutCrmDivider);
    }

    private void bindSubscribeSwitch() {
        subscribeSwitch = (SwitchCompat) getSelfLayout().findViewById(R.id.checkout_payment_fragment_subscribe_switch_button);
        subscribeSwitch.setPadding(CoreUtils.dpToPx(15.0), 0, CoreUtils.dpToPx(15.0), 0);
        subscribeSwitch.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        subscribeSwitch.setTextSize(16);
        subscribeSwitch.setText("Подписаться на рассылку");
        // Each switch drawable is wrapped and tinted with its two-state list, so it turns from
        // gray to pink when the switch is checked.
        DrawableCompat.setTintList(DrawableCompat.wrap(subscribeSwitch.getThumbDrawable()), new ColorStateList(checkedStates, thumbColors));
        DrawableCompat.setTintList(DrawableCompat.wrap(subscribeSwitch.getTrackDrawable()), new ColorStateList(checkedStates, trackColors));
    }

    private void bindAgreementText() {
        // The agreement text is built from three string resources colored dark gray, pink and dark
        // gray. The plain spaces between them carry no span, and each span covers exactly its own
        // part.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        SpannableString content1 = new SpannableString(getResources().getString(R.string.agreement_text_gray_part1));
        content1.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, content1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(content1);
        spannableStringBuilder.append(" ");
        SpannableString content2 = new SpannableString(getResources().getString(R.string.agreement_text_pink_part));
        content2.setSpan(new ForegroundColorSpan(Color.parseColor("#ED008C")), 0, content2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(content2);
        spannableStringBuilder.append(" ");
        SpannableString content3 = new SpannableString(getResources().getString(R.string.agreement_text_gray_part2));
        content3.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, content3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(content3);
        agreementView = (TextView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_agreement_view);
        agreementView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        agreementView.setText(spannableStringBuilder);
        // A tap anywhere on the text, not just on the pink part, opens the agreement.
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showAgreement(false, true);
            }
        });
        // Only bound here; updateBonusHint decides whether it is visible.
        bonusInformationView = (TextView) getSelfLayout().findViewById(R.id.checkout_payment_fragment_bonus_information);
        bonusInformationView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    private void bindStepIndicator() {
        stepIndicator = (CheckoutStepIndicator) getSelfLayout().findViewById(R.id.checkout_step_indicator);
        // This screen is step 3 of the indicator. onStepSelected turns taps on steps 1 and 2 into
        // back navigation.
        stepIndicator.setStep(3);
    }

    private void bindMakeOrderButton() {
        makeOrderButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.checkout_payment_fragment_make_order_button);
        makeOrderButton.setText("Оформить заказ");
        // Only the first listener. updateMakeOrderButton installs a new one whenever it receives
        // DATA_FETCHED or ERROR, so that method decides what the button does afterwards.
        makeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delegate is attached on every resume and detached in onDestroyView, so the indicator
        // never calls back into a fragment whose views are gone.
        if (stepIndicator != null)
            stepIndicator.setDelegate(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the resize mode set in onViewCreated.
        NavigationActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (stepIndicator != null)
            stepIndicator.setDelegate(null);
        // clear() disposes the pending load but, unlike dispose(), leaves the container usable
        // when the view is created again.
        disposables.clear();
    }

    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    protected View getLeftItem() {
        // Tablets keep the base item; phones get a back button.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    protected View getCenterItem() {
        // titleView is assigned only here, on phones. loadCheckoutData later writes the
        // split-order title into it.
        return CoreUtils.isTablet() ? super.getCenterItem() : (titleView = (TextView) buildTextView("Оформление заказа"));
    }

    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    protected View getSecondRightItem() {
        // Tablets keep the base item; phones get a profile button that restores the basket before
        // leaving.
        if (CoreUtils.isTablet())
            return super.getSecondRightItem();
        profileButton = buildProfileButton();
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the splitter holds a basket id, the split basket is restored first and the
                // profile opens whether that succeeds or fails. Otherwise
                // restoreBasketAndOpenProfile handles it.
                if (BasketReviewSplitter.getInstance().getBasketId() != null) {
                    checkoutProvider.restoreSplitBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(BasketDTO value) {
                            NavigationActivity.getInstance().showProfile(false, false, null);
                        }

                        @Override
                        public void onError(Throwable e) {
                            NavigationActivity.getInstance().showProfile(false, false, null);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                } else {
                    restoreBasketAndOpenProfile();
                }
            }
        });
        return profileButton;
    }

    private void restoreBasketAndOpenProfile() {
        // The profile opens only if the restore emits a basket. On an error nothing happens and
        // the user stays on this screen.
        checkoutProvider.restoreBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BasketDTO value) {
                NavigationActivity.getInstance().showProfile(false, false, null);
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
    public void onStepSelected(int index) {
        // Step 1 calls goBack twice and step 2 calls it once, one call for each step back from
        // step 3. Any other index, including 3, is ignored.
        switch (index) {
            case 1:
                NavigationActivity.getInstance().goBack();
                NavigationActivity.getInstance().goBack();
                break;
            case 2:
                NavigationActivity.getInstance().goBack();
                break;
        }
    }

    /**
     * Initial load, which retryLoad also uses. onSubscribe puts every block into UNDEFINED
     * (hidden, button loading). On failure the banner appears and the button becomes a refresh
     * button whose listener calls retryLoad, which comes back here.
     */
    private void loadCheckoutData() {
        checkoutProvider.getCheckoutPayment().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<CheckoutPaymentFragmentDTO>() {
            @Override
            public void onSubscribe(Disposable d) {
                // The only subscription stored in disposables, so leaving the view cancels this
                // load.
                disposables.add(d);
                hideError();
                updateViews(null, State.UNDEFINED);
            }

            @Override
            public void onNext(CheckoutPaymentFragmentDTO value) {
                onPaymentDataLoaded(value);
            }

            @Override
            public void onError(Throwable e) {
                showError(e.getMessage());
                updateViews(null, State.ERROR);
            }

            @Override
            public void onComplete() {
            }

            public void onPaymentDataLoaded(CheckoutPaymentFragmentDTO dto) {
                // With a split basket, for example current index 1 and total 2, the title becomes
                // "Оформление заказа (1 из 2)". When the total is 0, the title from getCenterItem
                // stays.
                if (BasketReviewSplitter.getInstance().getTotal() > 0)
                    titleView.setText("Оформление заказа (" + BasketReviewSplitter.getInstance().getCurrentIndex() + " из " + BasketReviewSplitter.getInstance().getTotal() + ")");
                updateViews(dto, State.DATA_FETCHED);
                // Runs after updateViews because that call resets the button text through
                // updateMakeOrderButton; the bonus hint then overrides it.
                updateBonusHint(dto.basket);
            }
        });
    }

    private void updateBonusHint(BasketDTO basket) {
        boolean userSignedIn = isUserSignedIn();
        // Passes the basket's bonus count and the card status to the button so it can show the
        // bonuses the order earns.
        makeOrderButton.setTitleAndBonuses("Оформить заказ", basket.getBonuses(), userSignedIn);
        // The note appears only for a user without an active card whose basket earns bonuses; for
        // example 120 bonuses shows it and 0 hides it.
        if (!userSignedIn && basket.getBonuses() > 0)
            bonusInformationView.setVisibility(View.VISIBLE);
        else
            bonusInformationView.setVisibility(View.GONE);
    }

    private boolean isUserSignedIn() {
        // "Signed in" here means only that the user provider reports an active card.
        return UserInfoDataProvider.getInstance().hasActiveCard();
    }

    private void selectPaymentType(final PaymentType paymentType) {
        // Works in three phases: onSubscribe marks the choice as in progress and locks the form,
        // onNext marks it selected and rebuilds the screen, and onError rolls the choice back.
        checkoutProvider.selectPaymentType(paymentType).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<CheckoutPaymentFragmentDTO>() {
            @Override
            public void onSubscribe(Disposable d) {
                hideError();
                clearFocusFields();
                // The chosen view shows progress while the other two become unselected and
                // disabled, so no second option can be picked during the request. Both credit-card
                // types drive the card view.
                switch (paymentType) {
                    case Cash:
                        cashPaymentView.setState(PaymentTypeView.State.IN_PROGRESS);
                        cardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                        cardPaymentView.setEnabled(false);
                        mastercardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                        mastercardPaymentView.setEnabled(false);
                        break;
                    case RaiffeisenCreditCard:
                    case SberbankCreditCard:
                        cardPaymentView.setState(PaymentTypeView.State.IN_PROGRESS);
                        cashPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                        cashPaymentView.setEnabled(false);
                        mastercardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                        mastercardPaymentView.setEnabled(false);
                        break;
                    case Mastercard:
                        mastercardPaymentView.setState(PaymentTypeView.State.IN_PROGRESS);
                        cashPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                        cashPaymentView.setEnabled(false);
                        cardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                        cardPaymentView.setEnabled(false);
                        break;
                }
                // For this helper, true means busy: it disables the switch, the coupon field and
                // the bonus field if enabled, and sets the order button to loading.
                setFormEnabled(true);
                // The bonus labels stay hidden until the rebuild after the response decides what
                // to show.
                bonusInfoLabel.setVisibility(View.GONE);
                bonusAmountLabel.setVisibility(View.GONE);
            }

            @Override
            public void onNext(CheckoutPaymentFragmentDTO value) {
                // Views are updated only while the fragment is attached.
                if (isAdded())
                    onPaymentDataLoaded(value);
            }

            public void onPaymentDataLoaded(CheckoutPaymentFragmentDTO dto) {
                clearFocusFields();
                // The chosen view becomes selected and the other two are re-enabled.
                switch (paymentType) {
                    case Cash:
                        cashPaymentView.setState(PaymentTypeView.State.SELECTED);
                        cardPaymentView.setEnabled(true);
                        mastercardPaymentView.setEnabled(true);
                        break;
                    case RaiffeisenCreditCard:
                    case SberbankCreditCard:
                        cardPaymentView.setState(PaymentTypeView.State.SELECTED);
                        cashPaymentView.setEnabled(true);
                        mastercardPaymentView.setEnabled(true);
                        break;
                    case Mastercard:
                        mastercardPaymentView.setState(PaymentTypeView.State.SELECTED);
                        cashPaymentView.setEnabled(true);
                        cardPaymentView.setEnabled(true);
                        break;
                }
                // The form is unlocked before updateViews, so the rebuild (for example
                // updateBonusBlock disabling the bonus field when the new type is not cash) has
                // the final say.
                setFormEnabled(false);
                updateViews(dto, State.DATA_FETCHED);
                // The hint is applied last so it overrides the plain button text set by
                // updateViews.
                updateBonusHint(dto.basket);
            }

            @Override
            public void onError(Throwable e) {
                clearFocusFields();
                // The chosen view goes back to unselected and the others are re-enabled. Because
                // onSubscribe already unselected the other two, no option is selected after a
                // failure, and submitOrder will ask the user to choose one.
                switch (paymentType) {
                    case Cash:
                        cashPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                        cardPaymentView.setEnabled(true);
                        mastercardPaymentView.setEnabled(true);
                        break;
                    case RaiffeisenCreditCard:
                    case SberbankCreditCard:
                        cardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                        cashPaymentView.setEnabled(true);
                        mastercardPaymentView.setEnabled(true);
                        break;
                    case Mastercard:
                        mastercardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                        cashPaymentView.setEnabled(true);
                        cardPaymentView.setEnabled(true);
                        break;
                }
                // A multichannel error hides the overlay and shows the dialog through the shared
                // listener. That needs a fragment manager, which is null once the fragment is
                // detached; in that case only the banner is shown. In both cases the form is
                // unlocked, and the dialog path also resets the repository's checkout state.
                if (e instanceof MultiChannelException) {
                    NavigationActivity.getInstance().hideProgressOverlay();
                    MultiChannelException exception = new MultiChannelException();
                    if (getFragmentManager() != null) {
                        if (dialogListener == null)
                            dialogListener = new MultiChannelDialogListener();
                        BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                        makeOrderButton.enable();
                        setFormEnabled(false);
                        if (checkoutProvider != null)
                            checkoutProvider.resetCheckout();
                    } else {
                        showError(e.getMessage());
                        setFormEnabled(false);
                    }
                } else {
                    showError(e.getMessage());
                    setFormEnabled(false);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The argument has the opposite meaning to a plain enabled flag: true locks the switch, coupon
     * field and bonus field (if enabled) and shows loading on the button, and false unlocks them
     * and enables the button.
     */
    private void setFormEnabled(boolean enabled) {
        if (enabled) {
            subscribeSwitch.setEnabled(false);
            couponField.setEnabled(false);
            if (bonusesEnabled)
                bonusField.setEnabled(false);
            makeOrderButton.showLoading();
        } else {
            subscribeSwitch.setEnabled(true);
            couponField.setEnabled(true);
            if (bonusesEnabled)
                bonusField.setEnabled(true);
            makeOrderButton.enable();
        }
    }

    /**
     * Rebuilds every block for one state. DATA_FETCHED needs a non-null dto with a non-null
     * basket; the other states accept null. The button is updated last, after all content blocks.
     */
    private void updateViews(CheckoutPaymentFragmentDTO dto, State state) {
        updatePaymentTypes(state, dto);
        updateBonusBlock(state, dto);
        updateCouponField(state, dto != null ? dto.basket : null);
        // Both the basket and its payment status come from dto.basket, so a non-null dto must
        // always carry a basket here.
        updateBasketViews(state, dto != null ? dto.basket : null, dto != null ? dto.basket.paymentStatus : null);
        updateSubscribeVisibility(state);
        updateAgreementVisibility(state);
        updateMakeOrderButton(state);
    }

    private void updatePaymentTypes(State state, CheckoutPaymentFragmentDTO dto) {
        // Payment options are shown only for fetched data. Any other state, or a missing basket,
        // hides the label and the first two options but leaves the third view and the dividers
        // untouched.
        if (state.equals(State.DATA_FETCHED)) {
            paymentTypesBlock.setVisibility(View.VISIBLE);
            BasketDTO basket = dto != null ? dto.basket : null;
            if (basket != null) {
                boolean cashPaymentAvailable = basket.isCashPaymentTypeAvailable();
                boolean onlinePaymentAvailable = basket.isOnlinePaymentTypeAvailable();
                boolean bonusesAvailable = basket.isBonusesPaymentAvailable();
                boolean isMastercardAvailable = basket.isMastercardAvailable();

                // When neither cash nor online payment is offered, the label and the first two
                // options are hidden; the third option is handled on its own below.
                if (cashPaymentAvailable || onlinePaymentAvailable) {
                    paymentLabel.setVisibility(View.VISIBLE);
                } else {
                    paymentLabel.setVisibility(View.GONE);
                    cashPaymentView.setVisibility(View.GONE);
                    cardPaymentView.setVisibility(View.GONE);
                }

                if (cashPaymentAvailable) {
                    String annotation = basket.getCashPaymentTypeAnnotation();
                    // For example, an annotation "A" with a ceiling of 300 bonuses and bonus
                    // payment available becomes "A, бонусами".
                    if (dto.maxBonusesForBasket > 0 && bonusesAvailable) {
                        annotation += ", бонусами";
                    }
                    cashPaymentView.setTitle("При получении");
                    cashPaymentView.setAnnotation(annotation);
                    cashPaymentView.setVisibility(View.VISIBLE);
                    // The cash option is shown as selected when the basket's paymentTypeId equals
                    // the Cash enum's name.
                    if (PaymentType.Cash.toString().equals(basket.paymentTypeId))
                        cashPaymentView.setState(PaymentTypeView.State.SELECTED);
                    else
                        cashPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                } else {
                    cashPaymentView.setVisibility(View.GONE);
                }

                if (onlinePaymentAvailable) {
                    paymentTypesDivider.setVisibility(View.VISIBLE);
                    cardPaymentView.setVisibility(View.VISIBLE);
                    // A null injection list leaves the card's label as it was and an empty list
                    // clears it. Otherwise the first injection valid for the basket's lines sets
                    // the label; if none is valid, the label is also left as it was.
                    if (basket.discountInjections != null) {
                        if (basket.discountInjections.size() > 0) {
                            for (DiscountInjectionsJM.Injection injection : basket.discountInjections) {
                                if (injection.validateForBasketLines(basket.items)) {
                                    cardPaymentView.setDiscountLabel(injection.hint.title);
                                    break;
                                }
                            }
                        } else {
                            cardPaymentView.clearDiscountLabel();
                        }
                    }

                    // Whether paymentTypeId counts as a credit-card payment is decided by
                    // NormalBasketDataProvider, so either credit-card type selects this view.
                    if (NormalBasketDataProvider.getInstance().isCreditCardPayment(basket.paymentTypeId))
                        cardPaymentView.setState(PaymentTypeView.State.SELECTED);
                    else
                        cardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                } else {
                    cardPaymentView.setVisibility(View.GONE);
                    paymentTypesDivider.setVisibility(View.GONE);
                }

                if (isMastercardAvailable) {
                    paymentTypesAnotherDivider.setVisibility(View.VISIBLE);
                    mastercardPaymentView.setVisibility(View.VISIBLE);
                    PaymentTypeOptionsJM.PromoData mastercardPromo = basket.getPromoData(PaymentType.Mastercard.toString());
                    // The label is shown only for a positive promo value. For example, value 10
                    // with percentage set gives "скидка 10%", and without it "скидка 10.-", the
                    // money suffix used across this screen.
                    if (mastercardPromo != null && mastercardPromo.outcome != null && mastercardPromo.outcome.value > 0) {
                        String discount = "скидка " + String.valueOf(mastercardPromo.outcome.value) + "" + (mastercardPromo.outcome.percentage ? "%" : ".-");
                        mastercardPaymentView.setDiscountLabel(discount);
                    } else {
                        mastercardPaymentView.clearDiscountLabel();
                    }

                    // The selected state comes from the provider's own check on paymentTypeId.
                    if (NormalBasketDataProvider.getInstance().isMastercardPayment(basket.paymentTypeId))
                        mastercardPaymentView.setState(PaymentTypeView.State.SELECTED);
                    else
                        mastercardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
                } else {
                    mastercardPaymentView.setVisibility(View.GONE);
                    paymentTypesAnotherDivider.setVisibility(View.GONE);
                }
            } else {
                paymentLabel.setVisibility(View.GONE);
                cashPaymentView.setVisibility(View.GONE);
                cardPaymentView.setVisibility(View.GONE);
            }
        } else {
            paymentLabel.setVisibility(View.GONE);
            cashPaymentView.setVisibility(View.GONE);
            cardPaymentView.setVisibility(View.GONE);
        }
    }

    private void updateBonusBlock(State state, CheckoutPaymentFragmentDTO dto) {
        // Only DATA_FETCHED shows the block, and it needs a non-null dto; every other state hides
        // it.
        switch (state) {
            case DATA_FETCHED:
                bonusBlock.setVisibility(View.VISIBLE);
                if (dto.basket != null) {
                    boolean cashPaymentTypeFound = false;
                    // Bonuses are tied to cash payment. If CASH is not among the basket's
                    // available payment types, only the "cannot pay with bonuses" message is
                    // shown.
                    for (PaymentTypeDTO type : dto.basket.availablePaymentTypes) {
                        if (PaymentTypeDTO.PaymentCode.CASH.code.equals(type.code)) {
                            cashPaymentTypeFound = true;
                            break;
                        }
                    }
                    if (!cashPaymentTypeFound) {
                        bonusInfoLabel.setText("К сожалению, данную покупку нельзя оплатить бонусами");
                        bonusInfoLabel.setVisibility(View.VISIBLE);
                        bonusAmountLabel.setVisibility(View.GONE);
                    } else {
                        PaymentTypeDTO currentPaymentType = dto.basket.getCurrentPaymentType();
                        // When the current payment type is not CASH, the else branch prompts the
                        // user to choose payment on delivery and empties the field.
                        if (currentPaymentType != null && PaymentTypeDTO.PaymentCode.CASH.code.equals(currentPaymentType.code)) {
                            if (!dto.basket.isBonusesPaymentAvailable()) {
                                bonusInfoLabel.setText("К сожалению, данную покупку нельзя оплатить бонусами");
                                bonusInfoLabel.setVisibility(View.VISIBLE);
                                bonusAmountLabel.setVisibility(View.GONE);
                            } else {
                                // The eligibility checks run in order and the first that fails
                                // shows its message: no user, unconfirmed account, no card or a
                                // card whose status is not "active", unconfirmed phone, zero
                                // balance, and finally a zero basket ceiling. For example, a
                                // confirmed user with an active card, confirmed phone, balance 500
                                // and ceiling 300 reaches the enabled branch.
                                if (dto.user == null) {
                                    showLoginBonusMessage();
                                } else if (!dto.user.isConfirmed) {
                                    showActivateAccountMessage();
                                } else if (dto.user.activeCard == null || !"active".equals(dto.user.activeCard.status)) {
                                    showRegisterCardMessage(dto.user);
                                } else if (!dto.user.isMobilePhoneConfirmed) {
                                    showConfirmPhoneMessage(dto.user);
                                } else if (dto.user.activeCard.activeBalance <= 0) {
                                    bonusInfoLabel.setText("К сожалению, на вашей карте пока нет бонусов");
                                    bonusInfoLabel.setVisibility(View.VISIBLE);
                                    bonusAmountLabel.setVisibility(View.GONE);
                                } else {
                                    if (dto.maxBonusesForBasket <= 0) {
                                        bonusInfoLabel.setText("К сожалению, данную покупку нельзя оплатить бонусами");
                                        bonusInfoLabel.setVisibility(View.VISIBLE);
                                        bonusAmountLabel.setVisibility(View.GONE);
                                    } else {
                                        // These are stored for applyBonuses; the locals below hold
                                        // the same values for the messages.
                                        availableBonuses = (int) dto.user.activeCard.activeBalance;
                                        maxBasketBonuses = dto.maxBonusesForBasket;
                                        bonusField.setEnabled(true);
                                        int availableBonuses = (int) dto.user.activeCard.activeBalance;
                                        int basketBonuses = dto.maxBonusesForBasket;
                                        bonusInfoLabel.setText(BasketUtils.bonusBalanceMessage(availableBonuses));
                                        bonusInfoLabel.setVisibility(View.VISIBLE);
                                        // For the example above this reads "...можно использовать
                                        // 300" followed by the word form that declineBonus picks
                                        // for that count.
                                        bonusAmountLabel.setText("Для оплаты этого заказа можно использовать " + basketBonuses + " " + BasketUtils.declineBonus(basketBonuses));
                                        bonusAmountLabel.setVisibility(View.VISIBLE);
                                        // From here on the lock helpers also toggle the bonus
                                        // field.
                                        bonusesEnabled = true;
                                    }
                                }
                            }
                        } else {
                            bonusInfoLabel.setText("Для оплаты бонусами выберите способ оплаты \"При получении\"");
                            bonusInfoLabel.setVisibility(View.VISIBLE);
                            // Any bonus amount already typed is cleared, and the field is disabled
                            // and loses focus.
                            bonusField.setText("");
                            bonusField.setEnabled(false);
                            clearFocusFields();
                            bonusAmountLabel.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case ERROR:
                bonusBlock.setVisibility(View.GONE);
                break;
            case IN_PROGRESS:
                bonusBlock.setVisibility(View.GONE);
                break;
            case UNDEFINED:
                bonusBlock.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The four message helpers below each show their text in the info label and hide the amount
     * label, matching the other ineligible branches.
     */
    private void showLoginBonusMessage() {
        bonusInfoLabel.setText("Пожалуйста, авторизуйтесь, чтобы использовать бонусы");
        bonusInfoLabel.setVisibility(View.VISIBLE);
        bonusAmountLabel.setVisibility(View.GONE);
    }

    private void showActivateAccountMessage() {
        bonusInfoLabel.setText("Пожалуйста, активируйте свой аккаунт, чтобы использовать бонусы");
        bonusInfoLabel.setVisibility(View.VISIBLE);
        bonusAmountLabel.setVisibility(View.GONE);
    }

    private void showRegisterCardMessage(UserInfoDescriptor userInfoDescriptor) {
        bonusInfoLabel.setText("Пожалуйста, зарегистрируйте карту Sample Rewards в личном кабинете, чтобы использовать бонусы");
        bonusInfoLabel.setVisibility(View.VISIBLE);
        bonusAmountLabel.setVisibility(View.GONE);
    }

    private void showConfirmPhoneMessage(UserInfoDescriptor userInfoDescriptor) {
        bonusInfoLabel.setText("Пожалуйста, подтвердите свой номер телефона в личном кабинете, чтобы использовать бонусы");
        bonusInfoLabel.setVisibility(View.VISIBLE);
        bonusAmountLabel.setVisibility(View.GONE);
    }

    private void updateCouponField(State state, BasketDTO basket) {
        // DATA_FETCHED needs a non-null basket. An applied code is written back into the field and
        // marked valid; otherwise the field's state is refreshed. IN_PROGRESS keeps the block
        // visible while a coupon request runs.
        switch (state) {
            case DATA_FETCHED:
                BasketCouponDTO couponInfo = basket.couponInfo;
                couponBlock.setVisibility(View.VISIBLE);
                if (couponInfo != null && couponInfo.couponCode != null) {
                    couponField.setText(couponInfo.couponCode);
                    couponField.showValidState();
                } else {
                    couponField.refreshState();
                }
                break;
            case ERROR:
                couponBlock.setVisibility(View.GONE);
                break;
            case IN_PROGRESS:
                couponBlock.setVisibility(View.VISIBLE);
                couponField.refreshState();
                break;
            case UNDEFINED:
                couponBlock.setVisibility(View.GONE);
                break;
        }
    }

    private void updateBasketViews(State state, BasketDTO basket, PaymentStatusJM paymentStatus) {
        // The label text is updated even outside DATA_FETCHED; the visibility step then decides
        // whether it is shown.
        updateOrderLabel(basket);
        updateOrderLabelVisibility(state);
        updateOrderItems(state, basket);
        updateSummaryPrices(state, basket, paymentStatus);
    }

    private void updateOrderLabel(BasketDTO basket) {
        //Нужно отображать номер заказа только в том случае,
        // когда корзина была разорвана на части.
        if (basket != null) {
            // The label is written only for a split basket and otherwise keeps its previous text.
            // For example, order 2 of 3 in a digital basket reads "ЗАКАЗ 2 ИЗ 3 (Цифровые ключи)".
            if (BasketReviewSplitter.getInstance().getTotal() > 0) {
                StringBuilder title = new StringBuilder("");
                title.append("ЗАКАЗ ").append(BasketReviewSplitter.getInstance().getCurrentIndex())
                        .append(" ИЗ ").append(BasketReviewSplitter.getInstance().getTotal())
                        .append(" (")
                        .append(basket.isDigitalBasket() ? "Цифровые ключи" : "Товары");
                title.append(")");
                orderLabel.setText(title);
            }
        }
    }

    private void updateOrderLabelVisibility(State state) {
        switch (state) {
            case DATA_FETCHED:
                orderLabel.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                orderLabel.setVisibility(View.GONE);
                break;
            case IN_PROGRESS:
                orderLabel.setVisibility(View.GONE);
                break;
            case UNDEFINED:
                orderLabel.setVisibility(View.GONE);
                break;
        }
    }

    private void updateOrderItems(State state, BasketDTO basket) {
        // Rows are rebuilt and shown only for fetched data with a basket; in every other case the
        // container is hidden.
        switch (state) {
            case DATA_FETCHED:
                if (basket != null) {
                    renderBasketItems(basket);
                    orderContainer.setVisibility(View.VISIBLE);
                } else {
                    orderContainer.setVisibility(View.GONE);
                }
                break;
            case ERROR:
                orderContainer.setVisibility(View.GONE);
                break;
            case IN_PROGRESS:
                orderContainer.setVisibility(View.GONE);
                break;
            case UNDEFINED:
                orderContainer.setVisibility(View.GONE);
                break;
        }
    }

    private void renderBasketItems(BasketDTO basket) {
        // Existing rows are removed first, so repeated rebuilds do not stack duplicate rows.
        orderContainer.removeAllViews();
        // One shared layout for every divider: full width and 1 pixel high.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        int basketItemPosition = 0;
        for (BasketItemDTO item : basket.items) {
            // Top-level items get 0-based positions in display order; services, warranties and
            // gifts are not counted.
            item.position = basketItemPosition;
            basketItemPosition++;
            UpdatedBasketListItem itemView = new UpdatedBasketListItem(AppContextHolder.context, item, UpdatedBasketListItem.Mode.CHECKOUT, false);
            orderContainer.addView(itemView);

            View divide = new View(AppContextHolder.context);
            divide.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
            divide.setLayoutParams(params);
            orderContainer.addView(divide);

            // Each item is followed by its divider, then its selected services, warranties and
            // gifts, each with its own divider.
            for (BasketServiceDTO service : item.getSelectedServices()) {
                UpdatedBasketListItem serviceView = new UpdatedBasketListItem(AppContextHolder.context, service, UpdatedBasketListItem.Mode.CHECKOUT, false);
                orderContainer.addView(serviceView);

                View serviceDivide = new View(AppContextHolder.context);
                serviceDivide.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                serviceDivide.setLayoutParams(params);
                orderContainer.addView(serviceDivide);
            }

            for (BasketWarrantyDTO selectedWarranty : item.getSelectedWarranties()) {
                UpdatedBasketListItem warrantyView = new UpdatedBasketListItem(AppContextHolder.context, selectedWarranty, UpdatedBasketListItem.Mode.CHECKOUT, false);
                orderContainer.addView(warrantyView);

                View warrantyDivide = new View(AppContextHolder.context);
                warrantyDivide.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                warrantyDivide.setLayoutParams(params);
                orderContainer.addView(warrantyDivide);
            }

            for (BasketItemDTO gift : item.getSelectedGifts()) {
                UpdatedBasketListItem giftView = new UpdatedBasketListItem(AppContextHolder.context, gift, UpdatedBasketListItem.Mode.CHECKOUT, false);
                orderContainer.addView(giftView);

                View giftDivide = new View(AppContextHolder.context);
                giftDivide.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                giftDivide.setLayoutParams(params);
                orderContainer.addView(giftDivide);
            }
        }

        // Rows for the whole basket follow the items in a fixed order: service margin, delivery
        // and coupon (each only if present), then discounts.
        if (basket.serviceMargin != null) {
            UpdatedBasketListItem serviceMarginView = new UpdatedBasketListItem(AppContextHolder.context, basket.serviceMargin, UpdatedBasketListItem.Mode.CHECKOUT, false);
            orderContainer.addView(serviceMarginView);

            View serviceMarginDivide = new View(AppContextHolder.context);
            serviceMarginDivide.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
            serviceMarginDivide.setLayoutParams(params);
            orderContainer.addView(serviceMarginDivide);
        }

        if (basket.getDeliveryInfo() != null) {
            BasketDeliveryDTO delivery = basket.getDeliveryInfo();
            UpdatedBasketListItem deliveryView = new UpdatedBasketListItem(AppContextHolder.context, delivery, UpdatedBasketListItem.Mode.CHECKOUT, false);
            orderContainer.addView(deliveryView);

            View squareDivide = new View(AppContextHolder.context);
            squareDivide.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
            squareDivide.setLayoutParams(params);
            orderContainer.addView(squareDivide);
        }

        if (basket.couponInfo != null) {
            BasketCouponDTO couponInfo = basket.couponInfo;
            UpdatedBasketListItem couponView = new UpdatedBasketListItem(AppContextHolder.context, couponInfo, UpdatedBasketListItem.Mode.CHECKOUT, false);
            orderContainer.addView(couponView);

            View couponDivide = new View(AppContextHolder.context);
            couponDivide.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
            couponDivide.setLayoutParams(params);
            orderContainer.addView(couponDivide);
        }

        for (BasketDiscountDTO discount : basket.discounts) {
            // Discounts marked as ignored get no row.
            if (!discount.isIgnored()) {
                UpdatedBasketListItem discountView = new UpdatedBasketListItem(AppContextHolder.context, discount, UpdatedBasketListItem.Mode.CHECKOUT, false);
                orderContainer.addView(discountView);

                View discountDivide = new View(AppContextHolder.context);
                discountDivide.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
                discountDivide.setLayoutParams(params);
                orderContainer.addView(discountDivide);
            }
        }
    }

    private void updateSummaryPrices(State state, BasketDTO basket, PaymentStatusJM paymentStatus) {
        switch (state) {
            case DATA_FETCHED:
                if (basket != null) {
                    // When bonuses have been paid, the summary is itemised. For example, a total
                    // of 5000 (5500 before discount) with 1000 paid in bonuses shows a total row
                    // of 5500.- struck against 5000.-, a bonus row of -1000.-, and the remaining
                    // amount in the summary price.
                    if (paymentStatus != null && paymentStatus.isCrmPaid() && paymentStatus.getCrmPaid() > 0) {
                        // The field is refilled with the amount already applied so it matches the
                        // deduction row.
                        bonusField.setText(String.valueOf(paymentStatus.getCrmPaid()));
                        int totalPrice = basket.getTotalPrice();
                        int totalPriceWithoutDiscount = basket.getTotalPriceWithoutDiscount();
                        if (totalPrice != totalPriceWithoutDiscount) {
                            totalItem.setPriceWithOldPrice(String.valueOf(totalPriceWithoutDiscount) + ".-", String.valueOf(totalPrice) + ".-");
                        } else {
                            totalItem.setPriceText(String.valueOf(totalPrice) + ".-");
                        }
                        totalItem.setVisibility(View.VISIBLE);
                        totalDivider.setVisibility(View.VISIBLE);
                        bonusesPaidItem.setPriceText("-" + String.valueOf(paymentStatus.getCrmPaid()) + ".-");
                        bonusesPaidItem.setVisibility(View.VISIBLE);
                        bonusesPaidDivider.setVisibility(View.VISIBLE);
                        summaryLabel.setText("К оплате: ");
                        // The summary shows the server's remainedToPay rather than computing total
                        // minus bonuses here.
                        totalPriceView.setPrice(paymentStatus.remainedToPay);
                        oldTotalPriceView.setVisibility(View.GONE);
                    } else {
                        totalItem.setVisibility(View.GONE);
                        totalDivider.setVisibility(View.GONE);
                        bonusesPaidItem.setVisibility(View.GONE);
                        bonusesPaidDivider.setVisibility(View.GONE);
                        // Without bonuses only the summary price is shown. For example, 4500
                        // against 5000 before discount shows 4500 with 5000 as the old price, and
                        // equal totals hide the old price.
                        int totalPrice = basket.getTotalPrice();
                        int totalPriceWithoutDiscount = basket.getTotalPriceWithoutDiscount();
                        totalPriceView.setPrice(totalPrice);
                        if (totalPrice != totalPriceWithoutDiscount) {
                            oldTotalPriceView.setPrice(totalPriceWithoutDiscount);
                            oldTotalPriceView.setVisibility(View.VISIBLE);
                        } else {
                            oldTotalPriceView.setVisibility(View.GONE);
                        }
                    }
                    summaryContainer.setVisibility(View.VISIBLE);
                } else {
                    summaryContainer.setVisibility(View.GONE);
                }
                break;
            case ERROR:
                summaryContainer.setVisibility(View.GONE);
                break;
            case IN_PROGRESS:
                summaryContainer.setVisibility(View.GONE);
                break;
            case UNDEFINED:
                summaryContainer.setVisibility(View.GONE);
                break;
        }
    }

    private void updateSubscribeVisibility(State state) {
        // The subscription switch and the agreement below are shown only once data is fetched.
        switch (state) {
            case DATA_FETCHED:
                subscribeSwitch.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                subscribeSwitch.setVisibility(View.GONE);
                break;
            case IN_PROGRESS:
                subscribeSwitch.setVisibility(View.GONE);
                break;
            case UNDEFINED:
                subscribeSwitch.setVisibility(View.GONE);
                break;
        }
    }

    private void updateAgreementVisibility(State state) {
        switch (state) {
            case DATA_FETCHED:
                agreementView.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                agreementView.setVisibility(View.GONE);
                break;
            case IN_PROGRESS:
                agreementView.setVisibility(View.GONE);
                break;
            case UNDEFINED:
                agreementView.setVisibility(View.GONE);
                break;
        }
    }

    private void updateMakeOrderButton(State state) {
        // Each state also sets what the button does. DATA_FETCHED places the order, ERROR relabels
        // it as a refresh that reloads the data, and the other two show loading and keep the
        // previous listener.
        switch (state) {
            case DATA_FETCHED:
                makeOrderButton.setText("Оформить заказ");
                makeOrderButton.enable();
                makeOrderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitOrder();
                    }
                });
                break;
            case ERROR:
                makeOrderButton.setText("Обновить");
                makeOrderButton.enable();
                makeOrderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryLoad();
                    }
                });
                break;
            case IN_PROGRESS:
                makeOrderButton.showLoading();
                break;
            case UNDEFINED:
                makeOrderButton.showLoading();
                break;
        }
    }

    private void applyCoupon(String couponCode) {
        // An empty code only shows the banner; no request is made.
        if (couponCode.equals("")) {
            showError("Введите код купона");
        } else {
            checkoutProvider.applyVoucherForCheckout(couponCode).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<CheckoutPaymentFragmentDTO>() {
                @Override
                public void onSubscribe(Disposable d) {
                    hideError();
                    CoreUtils.hideKeyboard();
                    clearFocusFields();
                    // IN_PROGRESS locks the switch, the cash and card views and the bonus field
                    // (if enabled); the button's loading state is set separately.
                    updateProgressState(State.IN_PROGRESS, null);
                    updateMakeOrderButton(State.IN_PROGRESS);
                }

                @Override
                public void onNext(CheckoutPaymentFragmentDTO value) {
                    if (isAdded())
                        onPaymentDataLoaded(value);
                }

                @Override
                public void onError(Throwable e) {
                    // A multichannel error shows the same dialog as selectPaymentType, and the
                    // repository's checkout is reset only when a fragment manager is available.
                    if (e instanceof MultiChannelException) {
                        NavigationActivity.getInstance().hideProgressOverlay();
                        MultiChannelException exception = new MultiChannelException();
                        if (getFragmentManager() != null) {
                            if (dialogListener == null)
                                dialogListener = new MultiChannelDialogListener();
                            BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                            makeOrderButton.enable();
                            if (checkoutProvider != null)
                                checkoutProvider.resetCheckout();
                        } else {
                            showError(e.getMessage());
                            updateProgressState(State.ERROR, null);
                            couponField.showErrorState();
                            updateMakeOrderButton(State.DATA_FETCHED);
                            clearFocusFields();
                        }
                    } else {
                        // Any other failure unlocks the controls, marks the coupon field as
                        // invalid and returns the button to placing the order.
                        showError(e.getMessage());
                        updateProgressState(State.ERROR, null);
                        couponField.showErrorState();
                        updateMakeOrderButton(State.DATA_FETCHED);
                        clearFocusFields();
                    }
                }

                @Override
                public void onComplete() {

                }

                public void onPaymentDataLoaded(CheckoutPaymentFragmentDTO dto) {
                    // Passing false here unlocks the controls before the screen is rebuilt, so the
                    // rebuild decides the final bonus field state.
                    setControlsEnabled(false);
                    updateViews(dto, State.DATA_FETCHED);
                    updateMakeOrderButton(State.DATA_FETCHED);
                    clearFocusFields();
                    updateBonusHint(dto.basket);
                }
            });
        }
    }

    /**
     * IN_PROGRESS locks the controls and any other state unlocks them.
     */
    private void updateProgressState(State state, BasketDTO basket) {
        if (state == State.IN_PROGRESS)
            setControlsEnabled(true);
        else
            setControlsEnabled(false);
    }

    /**
     * Like setFormEnabled, true means locked. This helper covers the payment options instead of
     * the coupon field and leaves the order button alone.
     */
    private void setControlsEnabled(boolean enabled) {
        if (enabled) {
            subscribeSwitch.setEnabled(false);
            cashPaymentView.setEnabled(false);
            cardPaymentView.setEnabled(false);
            if (bonusesEnabled)
                bonusField.setEnabled(false);
        } else {
            subscribeSwitch.setEnabled(true);
            cashPaymentView.setEnabled(true);
            cardPaymentView.setEnabled(true);
            if (bonusesEnabled)
                bonusField.setEnabled(true);
        }
    }

    /**
     * The checks run in this order: empty, the literal "0", above the balance, above the basket
     * ceiling. For example, with balance 500 and ceiling 300, "400" passes the balance check but
     * fails the ceiling check, and "250" reaches the confirmation.
     */
    private void applyBonuses(String value) {
        CoreUtils.hideKeyboard();
        clearFocusFields();
        if (value.equals("")) {
            CoreUtils.showSnackbar("Введите количество бонусов");
            bonusField.showErrorState();
        } else if (value.equals("0")) {
            CoreUtils.showSnackbar("Количество бонусов должно быть больше 0");
            bonusField.showErrorState();
        } else if (Integer.parseInt(value) > this.availableBonuses) {
            CoreUtils.showSnackbar("Указанная сумма бонусов больше вашего баланса");
            bonusField.showErrorState();
        } else if (Integer.parseInt(value) > maxBasketBonuses) {
            CoreUtils.showSnackbar(BasketUtils.bonusLimitMessage(maxBasketBonuses));
            bonusField.showErrorState();
        } else {
            bonusField.refreshState();
            // Nothing is sent to the repository here; the value is handed to the activity's bonus
            // confirmation.
            NavigationActivity.getInstance().showConfirmPaymentBonuses(Integer.valueOf(bonusField.getText().toString()));
        }
    }

    private void retryLoad() {
        // Reuses the initial load, so its subscription is also added to disposables.
        loadCheckoutData();
    }

    private void submitOrder() {
        // An order can be placed only while one of the three options shows SELECTED; otherwise the
        // banner asks the user to choose.
        if (cashPaymentView.getState().equals(PaymentTypeView.State.SELECTED) || cardPaymentView.getState().equals(PaymentTypeView.State.SELECTED) || mastercardPaymentView.getState().equals(PaymentTypeView.State.SELECTED)) {
            // The switch state is passed to the repository together with the order request.
            boolean subscribed = subscribeSwitch.isChecked();
            checkoutProvider.getBasket(subscribed).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
                @Override
                public void onSubscribe(Disposable d) {
                    hideError();
                    // UNDEFINED puts the button into loading while the overlay covers the screen.
                    updateMakeOrderButton(State.UNDEFINED);
                    NavigationActivity.getInstance().showProgressOverlay();
                }

                @Override
                public void onNext(BasketDTO value) {
                    onBasketLoaded(value);
                }

                @Override
                public void onError(Throwable e) {
                    // A soft split is handed to the activity and a multichannel error opens the
                    // dialog. Any other error shows the banner, re-enables the button and hides
                    // the overlay.
                    if (e instanceof SoftSplitException) {
                        NavigationActivity.getInstance().hideProgressOverlay();
                        NavigationActivity.getInstance().handleSoftSplit();
                    } else if (e instanceof MultiChannelException) {
                        NavigationActivity.getInstance().hideProgressOverlay();
                        MultiChannelException exception = new MultiChannelException();
                        if (getFragmentManager() != null) {
                            if (dialogListener == null)
                                dialogListener = new MultiChannelDialogListener();
                            BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                            makeOrderButton.enable();
                            if (checkoutProvider != null)
                                checkoutProvider.resetCheckout();
                        } else {
                            showError(e.getMessage());
                            makeOrderButton.enable();
                            NavigationActivity.getInstance().hideProgressOverlay();
                        }
                    } else {
                        showError(e.getMessage());
                        makeOrderButton.enable();
                        NavigationActivity.getInstance().hideProgressOverlay();
                    }
                }

                @Override
                public void onComplete() {

                }

                public void onBasketLoaded(BasketDTO basketDTO) {
                    // The button is disabled once a basket comes back, so the order cannot be sent
                    // again while navigation happens.
                    makeOrderButton.disable();
                    // Records checkout step 3 in analytics.
                    AnalyticsHelper.trackCheckout(basketDTO, false, 3);
                    NavigationActivity.getInstance().hideProgressOverlay();

                    // For either card type, a basket that carries payment HTML opens the payment
                    // page. Without it, and for cash, pending split reviews continue into the next
                    // order through openDigitalKeysFlow; otherwise the receipt screen opens.
                    if (NormalBasketDataProvider.getInstance().isCreditCardPayment(basketDTO.paymentTypeId) || NormalBasketDataProvider.getInstance().isMastercardPayment(basketDTO.paymentTypeId)) {
                        if (basketDTO.paymentHTML != null) {
                            NavigationActivity.getInstance().showPaymentHtml(basketDTO);
                        } else {
                            if (BasketReviewSplitter.getInstance().getReviews() != null && !BasketReviewSplitter.getInstance().getReviews().isEmpty()) {
                                openDigitalKeysFlow(basketDTO);
                            } else {
                                NavigationActivity.getInstance().showCheck(basketDTO, false, true);
                            }
                        }
                    } else {
                        if (BasketReviewSplitter.getInstance().getReviews() != null && !BasketReviewSplitter.getInstance().getReviews().isEmpty()) {
                            openDigitalKeysFlow(basketDTO);
                        } else {
                            NavigationActivity.getInstance().showCheck(basketDTO, false, true);
                        }
                    }
                }
            });
        } else {
            showError("Выберите способ оплаты");
        }
    }

    private void openDigitalKeysFlow(BasketDTO checkedBasket) {
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the CheckoutMainFragment entry
        // and everything above it, including this screen, are popped. The pop happens before the
        // new checkout screen opens, so that screen is not popped with them.
        getActivity().getSupportFragmentManager().popBackStackImmediate(CheckoutMainFragment.class.getCanonicalName(), 1);
        // The next checkout starts with user details taken from the basket that was just
        // submitted.
        UserInfoDescriptor user = BasketUtils.toUserInfoDescriptor(checkedBasket);
        NavigationActivity.getInstance().showCheckoutMainWithUser(user);
    }

    private void showError(String errorText) {
        errorView.setText(errorText);
        errorView.setVisibility(View.VISIBLE);
        // Scrolls to the top so the banner is visible.
        contentContainer.scrollTo(0, 0);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    private void clearFocusFields() {
        bonusField.clearFocus();
        couponField.clearFocus();
        // Gives focus to the placeholder view so neither field keeps the cursor after an action.
        focusableView.requestFocus();
    }

    public enum State {
        /**
         * Only DATA_FETCHED shows content. ERROR and UNDEFINED hide every block, and IN_PROGRESS
         * differs only in keeping the coupon block visible and showing loading on the button.
         */
        UNDEFINED, ERROR, DATA_FETCHED, IN_PROGRESS
    }

    /**
     * Shared by the three multichannel error paths.
     */
    private class MultiChannelDialogListener extends EmptyDialogListener {
        @Override
        public void positiveButtonClicked(CustomDialogFragment dialogFragment) {
            dialogFragment.dismiss();
            String text = dialogFragment.getPositiveButtonText();
            // The positive button's text is compared with the literal "Ок". A match pops back to
            // the basket screen, where flag 0 keeps the NewBasketFragment entry on top; any other
            // text opens the profile.
            if ("Ок".equals(text))
                getActivity().getSupportFragmentManager().popBackStackImmediate(NewBasketFragment.class.getCanonicalName(), 0);
            else
                NavigationActivity.getInstance().showProfile(true, false, null);
        }

        @Override
        public void negativeButtonClicked(CustomDialogFragment dialogFragment) {
            // The negative button only closes the dialog, leaving the screen as the error handler
            // left it.
            dialogFragment.dismiss();
        }
    }
}
