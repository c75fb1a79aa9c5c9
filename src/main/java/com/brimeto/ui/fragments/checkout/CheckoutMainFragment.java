/*
 * Runs the first checkout step for the current basket. It binds the contact fields, the form
 * switch, the coupon field, the order list, the totals and the agreement, then loads the basket
 * through CheckoutBasketRepository. resolveState maps a basket to a State, and applyBasketState
 * passes that State through a fixed series of update methods, so each request handler only has to
 * choose which basket and which State to show. The field shortFormSelected is shared by the form
 * switch handlers and resolveState, and it decides between SHORT_FORM and FULL_FORM. The main
 * button's click action is replaced with every State: FULL_FORM sends the contacts and moves on to
 * delivery, the short and digital states place the order, and CRITICAL_ERROR reloads the basket.
 */
package com.brimeto.ui.fragments.checkout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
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
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketCouponDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDiscountDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.newCore.dataTransferObjects.ContactsDataDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.exceptions.SoftSplitException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CheckoutStepIndicator;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialPhoneInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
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

/**
 * Checkout screen shown first for the current basket. A State is derived from the loaded basket,
 * and every block's visibility, the step indicator and the main button are set from that state.
 * Network calls go through CheckoutBasketRepository, and their results are handled on the main
 * thread.
 */
public class CheckoutMainFragment extends NavigationFragment
        implements CustomDialogFragment.CustomDialogListener {

    private static final String TAG = CheckoutMainFragment.class.getSimpleName();

    // --- State ---------------------------------------------------------------------------------------

    private enum State {
        /**
         * Used while the basket is loading or a request is pending, and for a null basket. It
         * keeps the contacts block visible under the numbered label, hides the other blocks and
         * puts the main button into its loading look.
         */
        UNDEFINED,
        /**
         * resolveState never returns this value. Only the loadBasket error handler sets it, and
         * that state is the one case where applyBasketState leaves the error view shown.
         */
        CRITICAL_ERROR,
        /**
         * The basket reports isEmpty(). Every block is hidden, and updateMakeOrderButton has no
         * case for it, so the button keeps whatever it showed before.
         */
        EMPTY_BASKET,
        /**
         * Checked before the delivery lists, so a digital basket never reaches the form choice. It
         * is the only state that shows the payment types block.
         */
        DIGITAL_BASKET,
        /**
         * Reached whenever shortFormSelected is true and the basket is neither empty nor digital.
         * The delivery lists do not matter in that case.
         */
        SHORT_FORM,
        /**
         * The basket has no available deliveries and no pickup points while the short form is not
         * selected. The switch is hidden and a label is shown in its place.
         */
        SHORT_FORM_ONLY,
        /**
         * The basket has deliveries or pickup points and the short form is off. Only this state
         * shows the step indicator, and its button sends the contacts and moves on to the delivery
         * step.
         */
        FULL_FORM
    }

    // --- Error view ----------------------------------------------------------------------------------

    private ApplicationErrorView errorView;

    // --- Content -------------------------------------------------------------------------------------

    private ScrollView contentScrollView;

    // (Customer info)

    private LinearLayout contactsBlock;

    /**
     * Shared by both contact layouts. updateContactsVisibility swaps its text between the numbered
     * and the plain heading.
     */
    private TextView contactsLabel;
    private MaterialInputField emailField;
    private MaterialInputField nameField;
    private MaterialPhoneInputField phoneField;
    /**
     * A view that takes focus whenever clearInputFocus runs, so that no input field keeps the
     * cursor after an action.
     */
    private View focusableView;

    /**
     * State specs for the switch tints. The first entry matches the unchecked state (the negated
     * attribute) and the second the checked state, so index 0 of the colour arrays paints the
     * switch when it is off and index 1 when it is on.
     */
    private static final int[][] checkedStateList = new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked}
    };
    /**
     * Built when the class is loaded, from AppContextHolder.context, so that context must be set
     * before this class is first used. Gray is used for off and pink for on.
     */
    private static final int[] thumbColors = new int[]{
            ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color),
            ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color)
    };
    /**
     * The track tints follow the same unchecked/checked order as the thumb tints, using the
     * half-tone colours.
     */
    private static final int[] trackColors = new int[]{
            ContextCompat.getColor(AppContextHolder.context, R.color.half_text_tablet_gray_color),
            ContextCompat.getColor(AppContextHolder.context, R.color.half_standard_pink_color)
    };

    // (Form switch)

    private SwitchCompat formSwitch;
    /**
     * Shown instead of the switch only in SHORT_FORM_ONLY.
     */
    private TextView shortFormOnlyLabel;
    /**
     * Set to true just before a request error handler flips the switch back, so the listener skips
     * the request that change would start. The listener resets it to false after every change.
     */
    private boolean ignoreSwitchChange = false;
    /**
     * The chosen form, kept on the fragment instance so it survives a view rebuilt from the back
     * stack. resolveState reads it, and the switch handlers set it only after their request
     * succeeds.
     */
    private boolean shortFormSelected = false;

    // (Payment types)

    private LinearLayout paymentTypesBlock;

    // (Coupon)

    private LinearLayout couponBlock;

    /**
     * Used both for entering a code and for showing an applied one. updateCouponVisibility fills
     * it from the basket's couponInfo.
     */
    private MaterialInputField couponField;

    // (Order)

    private TextView orderLabel;

    /**
     * Rebuilt from scratch by populateItems on each render of a short, digital or short-only
     * basket.
     */
    private LinearLayout orderContainer;

    // (Summary)

    private RelativeLayout summaryContainer;

    /**
     * Bound here, but no other method in this class uses it.
     */
    private TextView summaryLabel;
    /**
     * Shows the basket total. updateTotals fills it, and the summary container stays hidden until
     * then.
     */
    private PriceView totalPriceView;
    /**
     * Shown only when the total without discount differs from the total.
     */
    private PriceView oldTotalPriceView;

    // --- Subscribe switch ----------------------------------------------------------------------------

    private SwitchCompat subscribeSwitch;

    // --- Agreement -----------------------------------------------------------------------------------

    private TextView agreementView;

    /**
     * Made visible only after a reload when the basket carries bonuses and the user has no active
     * card. It is hidden again when the full form is chosen.
     */
    private TextView bonusInfoView;

    // --- Step indicator ------------------------------------------------------------------------------

    private CheckoutStepIndicator stepIndicator;

    // --- Make order button ---------------------------------------------------------------------------

    private MaterialStandardButton makeOrderButton;
    /**
     * Created lazily by the error handlers and shared by every dialog they open. It is set to null
     * in onDestroyView, so a dialog opened after the view is rebuilt gets a new instance tied to
     * the current state.
     */
    private DialogResultListener dialogListener;

    // --- Data ----------------------------------------------------------------------------------------

    private UserInfoDescriptor userInfo;

    // --- Construction --------------------------------------------------------------------------------

    private final CheckoutBasketRepository viewModel;

    /**
     * Requests started for the current view. Cleared in onDestroyView.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Runs once per fragment instance, not once per view. The repository and the kept fields
     * survive a return from the back stack.
     */
    public CheckoutMainFragment() {
        // Flag inherited from NavigationFragment that marks this fragment as part of checkout.
        isCheckoutFragment = true;

        // One repository per fragment. Every request in this class goes through it, and its loaded
        // basket outlives view recreation.
        this.viewModel = new CheckoutBasketRepository();
    }

    /**
     * Inflates without attaching, because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binding happens in onViewCreated, after this layout exists.
        return inflater.inflate(R.layout.checkout_main_fragment, container, false);
    }

    /**
     * The bind methods must run first, because everything after them reads the bound fields.
     * restoreBasketIfNeeded is called before observeBasket so that a basket restored from the back
     * stack is in the repository before the load starts.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The superclass handles the navigation bar and the restoredFromBackStack flag that the
        // following steps read.
        super.onViewCreated(view, savedInstanceState);

        // The step indicator and the make-order button are bound after the content views. The
        // order among the bind calls only matters because later steps read all of these fields.
        bindErrorView();
        bindContentViews();
        bindStepIndicator();
        bindMakeOrderButton();

        // Contacts are prefilled on a fresh screen, or after a back-stack return when all three
        // fields came back empty. When the user had already typed something, the text is left
        // alone.
        if (!restoredFromBackStack
                || (
                      emailField.getText().toString().isEmpty()
                      && nameField.getText().toString().isEmpty()
                      && phoneField.getText().toString().isEmpty()
                   )) {
            // userInfo comes from setUserInfo. When it was passed in, no request is made, and
            // otherwise the repository is asked for the preset contacts.
            if (userInfo == null) {
                requestPresetContacts();
            } else {
                fillContactsFromUserInfo();
            }
        }

        // Only acts when the view was restored and the splitter holds a basket id.
        restoreBasketIfNeeded();

        // Starts the basket load. Its onSubscribe puts the screen into UNDEFINED at once, so the
        // first frame already shows the loading button.
        observeBasket();

        // Makes the window resize for the keyboard while this screen is shown. onDestroyView
        // switches it back to pan mode.
        NavigationActivity.getInstance().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Reverses what onViewCreated set up: it hides the keyboard, drops the dialog listener, stops
     * the tracked requests and restores pan mode.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The keyboard is hidden using the window token of whatever view currently has focus. When
        // nothing is focused, there is no token and the step is skipped.
        View v = NavigationActivity.getInstance().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) AppContextHolder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // The listener is an inner class holding this fragment, so dropping it lets a new one be
        // created for the next view.
        dialogListener = null;

        // Results of running requests are not delivered to a view that is gone.
        disposables.clear();

        // Puts back the pan mode that onViewCreated replaced with resize mode.
        NavigationActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * On a back-stack return, the repository is asked to restore the basket the splitter still
     * names. On a fresh open, the basket is loaded normally by observeBasket.
     */
    private void restoreBasketIfNeeded() {
        // A null basket id means the splitter has no basket in progress, so there is nothing to
        // restore.
        if (restoredFromBackStack && BasketReviewSplitter.getInstance().getBasketId() != null) {
            this.viewModel.restoreBasket();
        }
    }

    // --- Error ---------------------------------------------------------------------------------------

    private void bindErrorView() {
        // errorView is shown and hidden only through showError and hideError.
        this.errorView = (ApplicationErrorView) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_error_view);
    }

    // --- User info -----------------------------------------------------------------------------------

    public void setUserInfo(UserInfoDescriptor userInfo) {
        // Must be called before the view is created to take effect. onViewCreated reads this field
        // to decide between filling the fields directly and requesting contacts.
        this.userInfo = userInfo;
    }

    // --- Content -------------------------------------------------------------------------------------

    private void bindContentViews() {
        // The scroll view that showError scrolls back to the top.
        this.contentScrollView = (ScrollView) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_content_container);
        // Each new view starts scrolled to the top, even when it is restored from the back stack.
        this.contentScrollView.scrollTo(0, 0);

        // Customer info

        bindContactsBlock();
        // The form switch is bound after the contacts because its setup reads
        // restoredFromBackStack and the kept shortFormSelected value.
        bindFormSwitch();

        // Payment types

        bindPaymentTypesBlock();

        // Coupon

        bindCouponBlock();

        // Order

        bindOrderBlock();

        // Subscribe switch

        bindSubscribeSwitch();

        // Agreement

        bindAgreement();
    }

    /**
     * Binds the contacts block and its three input fields. The fields must exist before
     * onViewCreated prefills them.
     */
    private void bindContactsBlock() {
        this.contactsBlock = (LinearLayout) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_contacts_block);

        bindContactsLabel();
        bindEmailField();
        bindNameField();
        bindPhoneField();
    }

    /**
     * The label text is not set here. updateContactsVisibility writes it for each state.
     */
    private void bindContactsLabel() {
        this.contactsLabel = (TextView) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_contacts_label);
        // Fonts come from FontManager rather than the layout.
        this.contactsLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    /**
     * The email field uses the EMAIL validation type, which submitContacts checks after a failed
     * request.
     */
    private void bindEmailField() {
        // The cast is needed because findViewById returns a plain View.
        this.emailField = (MaterialInputField) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_email_field);
        // Combines the text class with the email variation so the keyboard offers an email layout.
        this.emailField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        this.emailField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.EMAIL);
        this.emailField.setHint("Электронная почта");
    }

    /**
     * The name field is validated as non-null and uses sentence capitalisation.
     */
    private void bindNameField() {
        this.nameField = (MaterialInputField) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_name_field);
        // These flags set capitalised sentences and the person-name variation for the keyboard.
        this.nameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        this.nameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);
        this.nameField.setHint("Имя");
    }

    /**
     * The phone field's Done action closes the keyboard and drops focus. This method also binds
     * the focus sink that clearInputFocus needs.
     */
    private void bindPhoneField() {
        this.phoneField = (MaterialPhoneInputField) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_phone_field);
        // The hint text is shown in the user's language.
        this.phoneField.setHint("Телефон");
        // Only IME_ACTION_DONE is handled. Any other action returns false, so the default
        // behaviour still runs.
        this.phoneField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The handled flag tells the editor whether this action was consumed.
                boolean handled = false;
                // The Done action closes the keyboard and moves focus off the input fields.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard is closed before focus moves to the focusable view.
                    CoreUtils.hideKeyboard();
                    // Focus moves to focusableView so that no input field keeps the cursor.
                    clearInputFocus();
                    // Returning true stops the default Done behaviour.
                    handled = true;
                }
                // False for any action other than Done.
                return handled;
            }
        });

        // The target of clearInputFocus. It is bound here, so the contacts block must be bound
        // before any request can clear focus.
        this.focusableView = getSelfLayout().findViewById(R.id.checkout_main_fragment_focusable_view);
    }

    /**
     * Restores the switch from shortFormSelected before the listener is attached, so restoring the
     * value starts no request. Afterwards, a user toggle calls onFormSwitchOn or onFormSwitchOff
     * unless ignoreSwitchChange is set.
     */
    private void bindFormSwitch() {
        // The switch that toggles between the short and the full form.
        this.formSwitch = (SwitchCompat) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_form_switch_button);
        // The switch label uses the regular font.
        this.formSwitch.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        // On a back-stack return the switch takes the kept choice, since its own saved state is
        // not restored.
        this.formSwitch.setSaveEnabled(false);
        // On a fresh view, the switch keeps its layout default, and the line below copies that
        // value into shortFormSelected.
        if (restoredFromBackStack) {
            // No listener is attached yet, so this call only sets the visual state.
            this.formSwitch.setChecked(this.shortFormSelected);
        }

        // Each change clears ignoreSwitchChange afterwards, so the flag covers exactly one
        // programmatic change.
        this.formSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Fires on every checked change, including the ones that error handlers make in code.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The error handlers set this flag just before flipping the switch back, so their
                // revert starts no request.
                if (!ignoreSwitchChange) {
                    // Turning the switch on submits the basket for the short form. Turning it off
                    // asks for a validated basket for the full form.
                    if (isChecked) {
                        // Starts the request that selects the short form.
                        onFormSwitchOn();
                    } else {
                        // Starts the request that returns to the full form.
                        onFormSwitchOff();
                    }
                }
                // Reset after every change, so only the single change the flag was set for is
                // skipped.
                ignoreSwitchChange = false;
            }
        });

        // The drawable is wrapped so that the tint list can be applied through DrawableCompat.
        Drawable wrappedThumb = DrawableCompat.wrap(formSwitch.getThumbDrawable());
        // The thumb is tinted gray when off and pink when on, following checkedStateList.
        DrawableCompat.setTintList(wrappedThumb, new ColorStateList(checkedStateList, thumbColors));

        // The track is wrapped for tinting in the same way as the thumb.
        Drawable wrappedTrack = DrawableCompat.wrap(formSwitch.getTrackDrawable());
        // The track uses the half-tone colours for off and on.
        DrawableCompat.setTintList(wrappedTrack, new ColorStateList(checkedStateList, trackColors));

        // Syncs the kept choice with what the switch now shows, either the layout default on a
        // fresh view or the restored value.
        this.shortFormSelected = this.formSwitch.isChecked();

        // The label shown instead of the switch in SHORT_FORM_ONLY.
        this.shortFormOnlyLabel = (TextView) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_short_form_only_label);
        // The label uses the light font.
        this.shortFormOnlyLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    /**
     * Visibility is set later by updatePaymentTypesVisibility, which shows the block only for a
     * digital basket.
     */
    private void bindPaymentTypesBlock() {
        this.paymentTypesBlock = (LinearLayout) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_payment_types_block);

        // The label is only styled, so it is kept in a local variable.
        TextView label = (TextView) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_payment_types_label);
        // The payment types label uses the regular font.
        label.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    /**
     * The Done key and the right-hand button both call applyCoupon with the field's current text,
     * so the two paths behave the same.
     */
    private void bindCouponBlock() {
        // The block shown only in SHORT_FORM and SHORT_FORM_ONLY.
        this.couponBlock = (LinearLayout) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_coupon_block);
        // The field is used for entering a code and for showing an applied one.
        this.couponField = (MaterialInputField) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_coupon_field);
        // Plain text input for the coupon code.
        this.couponField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // No validation on input. applyCoupon only rejects an empty string.
        this.couponField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NONE);
        // Hint shown in the user's language.
        this.couponField.setHint("У меня есть промо-код");
        // Done submits the code entered so far.
        this.couponField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The handled flag tells the editor whether this action was consumed.
                boolean handled = false;
                // Only the Done action applies the coupon.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The field's current text is passed as it is, without trimming.
                    applyCoupon(couponField.getText().toString());
                    // Returning true stops the default Done behaviour.
                    handled = true;
                }
                // False for any action other than Done.
                return handled;
            }
        });
        // The right-hand button of the field applies the code as well.
        this.couponField.setRightButtonText("Применить");
        // The button does the same thing as the Done key.
        this.couponField.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same call as the Done key, using the current text.
                applyCoupon(couponField.getText().toString());
            }
        });
    }

    /**
     * The order label, the item list and the summary are bound together because
     * updateBasketSections updates them together.
     */
    private void bindOrderBlock() {
        // The label's text is built by setOrderLabelText.
        this.orderLabel = (TextView) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_order_label);
        // The container that populateItems fills.
        this.orderContainer = (LinearLayout) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_order_container);

        // The summary lives inside the order section.
        bindSummaryBlock();
    }

    /**
     * The summary starts hidden. Only updateTotals shows it, and only when a short, digital or
     * short-only basket is present.
     */
    private void bindSummaryBlock() {
        // The summary container that holds the prices.
        this.summaryContainer = (RelativeLayout) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_summary_container);
        // Hidden until a basket is rendered in a state that shows totals.
        this.summaryContainer.setVisibility(View.GONE);
        // The summary label is bound here.
        this.summaryLabel = (TextView) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_summary_label);
        // The current total, rendered in the regular price style.
        this.totalPriceView = (PriceView) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_total_price_view);
        // Sets the style for the current price.
        this.totalPriceView.setTypeOfPrice(PriceView.TypeOfPrice.Price);
        // dpToPx turns the design size into pixels for the current screen density, and the same
        // holds for the old price at 26 dp.
        this.totalPriceView.setTextHeight(CoreUtils.dpToPx(28.0));
        // The old total, shown only when it differs from the current one.
        this.oldTotalPriceView = (PriceView) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_old_total_price_view);
        // Sets the style for the old price.
        this.oldTotalPriceView.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);
        // The old price is drawn slightly smaller than the total.
        this.oldTotalPriceView.setTextHeight(CoreUtils.dpToPx(26.0));
    }

    /**
     * The subscribe choice is read only when the order is submitted, by
     * submitOrderWithSubscription. Its tints match the form switch.
     */
    private void bindSubscribeSwitch() {
        // The switch for opting in to the subscription.
        this.subscribeSwitch = (SwitchCompat) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_subscribe_switch_button);
        // The switch label uses the regular font.
        this.subscribeSwitch.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        // Tinted with the same colour lists as the form switch.
        Drawable wrappedThumb = DrawableCompat.wrap(subscribeSwitch.getThumbDrawable());
        // The thumb is gray when off and pink when on.
        DrawableCompat.setTintList(wrappedThumb, new ColorStateList(checkedStateList, thumbColors));

        // The track is wrapped for tinting.
        Drawable wrappedTrack = DrawableCompat.wrap(subscribeSwitch.getTrackDrawable());
        // The track uses the half-tone colours.
        DrawableCompat.setTintList(wrappedTrack, new ColorStateList(checkedStateList, trackColors));
    }

    /**
     * Builds the agreement text from three string resources, joined by single spaces and coloured
     * gray, pink and gray. The whole view, not just the pink part, opens the agreement when
     * tapped.
     */
    private void bindAgreement() {
        // Holds the three coloured parts in order.
        SpannableStringBuilder sb = new SpannableStringBuilder();

        // The first gray part of the agreement text.
        SpannableString partOneGray = new SpannableString(getResources().getString(R.string.agreement_text_gray_part1));
        // Each span covers its whole part, from 0 to its length.
        partOneGray.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")),
                0, partOneGray.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A space separates each pair of parts.
        sb.append(partOneGray);
        sb.append(" ");

        // The pink part in the middle.
        SpannableString pinkPart = new SpannableString(getResources().getString(R.string.agreement_text_pink_part));
        // The span covers the whole pink part.
        pinkPart.setSpan(new ForegroundColorSpan(Color.parseColor("#ED008C")),
                0, pinkPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The pink part is followed by a space.
        sb.append(pinkPart);
        sb.append(" ");

        // The last gray part.
        SpannableString partTwoGray = new SpannableString(getResources().getString(R.string.agreement_text_gray_part2));
        // The span covers the whole last part.
        partTwoGray.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")),
                0, partTwoGray.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This part ends the text, so no space follows it.
        sb.append(partTwoGray);

        // The view that shows the built text.
        this.agreementView = (TextView) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_agreement_view);
        // The agreement uses the light font.
        this.agreementView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        // The spans carry the colours, so the view's own text colour is overridden for these
        // parts.
        this.agreementView.setText(sb);
        // A tap anywhere on the text opens the agreement.
        this.agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the agreement screen through the activity.
                NavigationActivity.getInstance().showAgreement(false, true);
            }
        });
        // The bonus view is bound here, and its visibility is decided later, after a reload.
        this.bonusInfoView = (TextView) getSelfLayout().findViewById(R.id.checkout_main_fragment_bonus_information);
        // The bonus info uses the light font.
        this.bonusInfoView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    // --- Step indicator ------------------------------------------------------------------------------

    private void bindStepIndicator() {
        // The indicator of the checkout steps.
        this.stepIndicator = (CheckoutStepIndicator) getSelfLayout()
                .findViewById(R.id.checkout_step_indicator);
        // This screen is step 1. The indicator is visible only in FULL_FORM, where more steps
        // follow.
        this.stepIndicator.setStep(1);
    }

    // --- Make order button ---------------------------------------------------------------------------

    private void bindMakeOrderButton() {
        // Only the view is bound here. Its text, enabled state and click action are set per state
        // by updateMakeOrderButton.
        this.makeOrderButton = (MaterialStandardButton) getSelfLayout()
                .findViewById(R.id.checkout_main_fragment_make_order_button);
    }

    // --- Lifecycle -----------------------------------------------------------------------------------

    @Override
    public void onResume() {
        // Runs on every resume, including returns from other screens.
        super.onResume();

        // The screen is tracked on each resume, not only on the first show.
        trackScreen("Оформить заказ");
    }

    // --- Navigation bar ------------------------------------------------------------------------------

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        // This screen uses the top navigation bar.
        return NavigationBarMode.TopView;
    }

    /**
     * On tablets, every bar item comes from the superclass. On phones, this screen supplies a back
     * button, its own title and a profile button.
     */
    @Override
    protected View getLeftItem() {
        // Phones get a back button in the left slot.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    /**
     * Phones leave the second left slot empty.
     */
    @Override
    protected View getSecondLeftItem() {
        // Null means no item in this slot.
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    /**
     * Assigned only when getCenterItem builds the phone title. observeBasket writes the split
     * position into it.
     */
    private TextView centerTitleView;

    /**
     * On phones, the title view is built here and kept in centerTitleView.
     */
    @Override
    protected View getCenterItem() {
        // The assignment inside the expression keeps a reference for later title updates.
        return CoreUtils.isTablet() ? super.getCenterItem() : (centerTitleView = (TextView) buildTextView("Оформление заказа"));
    }

    /**
     * Phones leave the right slot empty.
     */
    @Override
    protected View getRightItem() {
        // Null means no item in this slot.
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    /**
     * Rebuilt each time getSecondRightItem runs on a phone.
     */
    private View profileButton;

    /**
     * On phones, the profile button first leaves checkout when a basket is in progress, then opens
     * the profile.
     */
    @Override
    protected View getSecondRightItem() {
        // Holds the item for either branch.
        View secondRightItem;
        // Tablets use the superclass item.
        if (CoreUtils.isTablet()) {
            // The superclass supplies the tablet item.
            secondRightItem = super.getSecondRightItem();
        } else {
            // A new button is built on each call, so the click listener is attached each time.
            profileButton = buildProfileButton();
            // A tap opens the profile, leaving checkout first when needed.
            profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a basket id, the repository is told to leave checkout first. The
                    // profile opens on success and on error alike, so a failed request never keeps
                    // the user here.
                    if (BasketReviewSplitter.getInstance().getBasketId() != null) {
                        // This subscription is not added to disposables, so it runs to the end
                        // even after the view is gone.
                        viewModel.leaveCheckout().observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<BasketDTO>() {
                            // The Disposable is not stored.
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            // A successful leave opens the profile.
                            @Override
                            public void onNext(BasketDTO basketDTO) {
                                // Opens the profile screen.
                                NavigationActivity.getInstance().showProfile(false, false, null);
                            }

                            // A failed leave still opens the profile.
                            @Override
                            public void onError(Throwable e) {
                                // Same navigation as on success.
                                NavigationActivity.getInstance().showProfile(false, false, null);
                            }

                            // Completion needs no action, because onNext already navigated.
                            @Override
                            public void onComplete() {

                            }
                        });
                    } else {
                        // With no basket in progress, there is nothing to leave.
                        NavigationActivity.getInstance().showProfile(false, false, null);
                    }
                }
            });
            // The built button is returned as the slot item.
            secondRightItem = profileButton;
        }
        // Either the tablet item or the phone profile button.
        return secondRightItem;
    }

    // --- Data presetting - Customer info -------------------------------------------------------------

    private void requestPresetContacts() {
        // Logs the start of the contacts request.
        CoreUtils.logDebug(TAG, "requestPredsettedContacts");

        // The contact fields are disabled while the request runs. Every path re-enables them: a
        // success fills the fields and calls onComplete, and an error calls onComplete directly.
        this.viewModel.getContactsData().observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<ContactsDataDTO>() {
            // The Disposable is tracked, so the result is dropped once the view is destroyed.
            @Override
            public void onSubscribe(Disposable d) {
                // Added to disposables, so onDestroyView stops this request.
                disposables.add(d);
                // The user cannot type while the request runs, so a late result cannot overwrite
                // what they typed.
                emailField.setEnabled(false);
                nameField.setEnabled(false);
                phoneField.setEnabled(false);
            }

            // The value is passed to the local onSuccess helper.
            @Override
            public void onNext(ContactsDataDTO contact) {
                // Fills the fields from the contact record.
                onSuccess(contact);
            }

            // On failure, the fields are re-enabled and left empty.
            @Override
            public void onError(Throwable e) {
                // Shares the re-enabling with the normal completion.
                onComplete();
            }

            // Runs after a successful fill and again on the stream's own completion. Enabling
            // twice does no harm.
            @Override
            public void onComplete() {
                // Makes the email field editable again.
                emailField.setEnabled(true);
                nameField.setEnabled(true);
                phoneField.setEnabled(true);
            }

            // Not an Observer method. onNext calls it, and it fills each field only when its value
            // is non-null, so a missing email or phone leaves that field as it was.
            public void onSuccess(ContactsDataDTO contact) {
                // The email from the contact record.
                String email = contact.email;
                // The name comes from getUserName rather than a field.
                String name = contact.getUserName();
                // The phone uses the normalized form.
                String phone = contact.phoneNormalized;

                // Logs the three values.
                CoreUtils.logDebug(TAG, "email is " + email + "name is " + name + "phone is " + phone);

                // The null checks skip fields without a value.
                if (emailField != null && email != null) {
                    emailField.setText(email);
                }
                if (nameField != null && name != null) {
                    nameField.setText(name);
                }
                if (phoneField != null && phone != null) {
                    phoneField.setText(phone);
                }
                // Re-enables the fields right after filling them.
                this.onComplete();
            }
        });
    }

    /**
     * The caller checks that userInfo is non-null. Fields with a null value are left as they were,
     * and all three fields are enabled afterwards.
     */
    private void fillContactsFromUserInfo() {
        // Reads the three values from the descriptor.
        String email = this.userInfo.email;
        String name = this.userInfo.name;
        // The phone comes from mobilePhone.
        String phone = this.userInfo.mobilePhone;

        // Only non-null values are written.
        if (emailField != null && email != null) {
            emailField.setText(email);
        }
        if (nameField != null && name != null) {
            nameField.setText(name);
        }
        if (phoneField != null && phone != null) {
            phoneField.setText(phone);
        }
        // Enabled in case they were disabled earlier.
        emailField.setEnabled(true);
        nameField.setEnabled(true);
        phoneField.setEnabled(true);
    }

    // --- Basket handling -----------------------------------------------------------------------------

    private void observeBasket() {
        // Loads the basket and renders it. The Disposable is tracked, and retryBasketLoad calls
        // this method again to reload.
        this.viewModel.loadBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<BasketDTO>() {

            // Before any result, the screen goes into UNDEFINED and input focus is cleared.
            @Override
            public void onSubscribe(Disposable d) {
                // Tracked so that the result is dropped once the view is gone.
                disposables.add(d);
                // With a null basket, UNDEFINED shows the contacts and the loading button and
                // hides everything else.
                applyBasketState(null, State.UNDEFINED);
                // Moves focus off the input fields.
                clearInputFocus();
            }

            // A load failure shows the message and switches to CRITICAL_ERROR. In that state the
            // button becomes a retry button.
            @Override
            public void onError(Throwable e) {
                // showError runs first. applyBasketState skips hideError for CRITICAL_ERROR, so
                // the message stays visible.
                showError(e.getMessage());
                // Sets every block for the error state.
                applyBasketState(null, State.CRITICAL_ERROR);
            }

            // Completion needs no action.
            @Override
            public void onComplete() {

            }

            // Updates the title with the split position, then renders the basket.
            @Override
            public void onNext(BasketDTO basket) {
                // Logs the payment type and basket id.
                CoreUtils.logDebug(TAG + "PAYMENT_TYPE_TAG", "basket полученный paymentType " + basket.paymentTypeId + " basket3id  is " + basket.basket3Id);
                // the title view exists only on phones
                if (centerTitleView != null && BasketReviewSplitter.getInstance().getTotal() > 0) {
                    // For example, with current index 2 and total 3, the title reads "Оформление
                    // заказа (2 из 3)". A total of 0 leaves the title unchanged.
                    centerTitleView.setText(
                            "Оформление заказа ("
                            + BasketReviewSplitter.getInstance().getCurrentIndex()
                            + " из "
                            + BasketReviewSplitter.getInstance().getTotal()
                            + ")"
                    );
                }
                // Hands the basket to the state logic.
                renderBasket(basket);
            }
        });
    }

    /**
     * For the short, digital and short-only states, the basket is reloaded and that fresh copy is
     * shown along with the bonus line. If the reload fails, the basket passed in is shown instead.
     * Other states are applied at once, with no second request.
     */
    private void renderBasket(final BasketDTO basketDTO) {
        // Decides whether the reload is needed.
        State state = resolveState(basketDTO);

        // The reload happens only for states that show prices and items.
        if (state == State.DIGITAL_BASKET || state == State.SHORT_FORM || state == State.SHORT_FORM_ONLY) {
            // The inner onNext parameter shadows basketDTO with the reloaded basket, while onError
            // uses the basket this method received.
            this.viewModel.reloadBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<BasketDTO>() {
                // Tracked, so a reload that finishes after the view is destroyed is dropped.
                @Override
                public void onSubscribe(Disposable d) {
                    // Added to disposables.
                    disposables.add(d);
                }

                // Renders the reloaded basket and sets the bonus line.
                @Override
                public void onNext(BasketDTO basketDTO) {
                    // True when UserInfoDataProvider reports an active card.
                    boolean isUserLoginedAndHaveBonusCard = isUserLoggedIn();
                    // Logs the bonus check values.
                    CoreUtils.logDebug(TAG, "isUserLoginedAndHaveBonusCard is " + isUserLoginedAndHaveBonusCard + " basketDTO.getBonuses() " + basketDTO.getBonuses());
                    // The state is resolved again from the reloaded basket, which may differ from
                    // the first one.
                    applyBasketState(basketDTO, resolveState(basketDTO));
                    // The button receives the bonus amount along with whether an active card
                    // exists.
                    makeOrderButton.setTitleAndBonuses("Оформить заказ", basketDTO.getBonuses(), isUserLoginedAndHaveBonusCard);
                    // For example, with bonuses at 150 and no active card, the info line shows.
                    // With an active card, or with bonuses at 0, it is hidden.
                    if (!isUserLoginedAndHaveBonusCard && basketDTO.getBonuses() > 0) {
                        bonusInfoView.setVisibility(View.VISIBLE);
                    } else {
                        bonusInfoView.setVisibility(View.GONE);
                    }
                }

                // If the reload fails, the first basket is still rendered.
                @Override
                public void onError(Throwable e) {
                    // Uses the outer basket passed to renderBasket.
                    applyBasketState(basketDTO, resolveState(basketDTO));
                }

                // Completion needs no action.
                @Override
                public void onComplete() {

                }
            });
        } else {
            // FULL_FORM and EMPTY_BASKET skip the reload.
            applyBasketState(basketDTO, resolveState(basketDTO));
        }
    }

    /**
     * Once shortFormSelected is true, the delivery lists are ignored and every non-empty,
     * non-digital basket resolves to SHORT_FORM. For example, a basket with no deliveries or
     * pickup points gives SHORT_FORM_ONLY when the flag is false and SHORT_FORM when it is true.
     */
    private State resolveState(BasketDTO basketDTO) {
        // Each branch below assigns the state.
        State state = null;
        // A null basket stays UNDEFINED.
        if (basketDTO == null) {
            state = State.UNDEFINED;
        } else if (basketDTO.isEmpty()) {
            state = State.EMPTY_BASKET;
        } else if (basketDTO.isDigitalBasket()) {
            state = State.DIGITAL_BASKET;
        } else {
            // The form can be chosen when at least one delivery or pickup point exists, or when
            // the short form is already selected.
            boolean allowChooseForm = !(basketDTO.availableDeliveries.isEmpty() && basketDTO.availablePickupPoints.isEmpty()) || shortFormSelected;
            // With a choice, the flag picks between the short and the full form.
            if (allowChooseForm) {
                if (shortFormSelected) {
                    state = State.SHORT_FORM;
                } else {
                    state = State.FULL_FORM;
                }
            } else {
                // Without any delivery or pickup option, only the short form is possible.
                state = State.SHORT_FORM_ONLY;
            }
        }
        // Every path has assigned a state by now.
        return state;
    }

    /**
     * Calls every update method in a fixed order, so each block always reflects the same state.
     * The basket may be null only for UNDEFINED and CRITICAL_ERROR, and resolveState never returns
     * a short or digital state without a basket.
     */
    private void applyBasketState(BasketDTO basketDTO, State state) {
        // Every state except CRITICAL_ERROR clears any error message that is shown.
        if (state != State.CRITICAL_ERROR) {
            hideError();
        }

        // Contacts come first, then the switch, payment types, coupon, basket sections, subscribe
        // switch, agreement, step indicator and button.
        updateContactsVisibility(state);
        updateFormSwitchVisibility(state);
        updatePaymentTypesVisibility(state);
        // This update reads basketDTO without a null check, which relies on SHORT_FORM and
        // SHORT_FORM_ONLY only ever coming from a non-null basket.
        updateCouponVisibility(state, basketDTO);
        // Updates the order label, items and totals.
        updateBasketSections(state, basketDTO);
        updateSubscribeVisibility(state);
        updateAgreementVisibility(state);
        // Shown only in FULL_FORM.
        updateStepIndicator(state);
        // Also replaces the button's click listener.
        updateMakeOrderButton(state);
    }

    /**
     * FULL_FORM and UNDEFINED use the numbered heading, while the short and digital states use the
     * plain one. EMPTY_BASKET and CRITICAL_ERROR hide the whole block.
     */
    private void updateContactsVisibility(State state) {
        // Sets the heading and visibility for each state.
        switch (state) {
            case FULL_FORM:
            case UNDEFINED: {
                // The numbered heading marks this block as the first of several steps.
                contactsLabel.setText("1. КОНТАКТНАЯ ИНФОРМАЦИЯ");
                contactsLabel.setVisibility(View.VISIBLE);
                contactsBlock.setVisibility(View.VISIBLE);
                break;
            }
            case DIGITAL_BASKET:
            case SHORT_FORM_ONLY:
            case SHORT_FORM: {
                // The plain heading is used when contacts and the order share one screen.
                contactsLabel.setText("КОНТАКТНАЯ ИНФОРМАЦИЯ");
                contactsLabel.setVisibility(View.VISIBLE);
                contactsBlock.setVisibility(View.VISIBLE);
                break;
            }
            // Reached for EMPTY_BASKET and CRITICAL_ERROR.
            default: {
                contactsLabel.setVisibility(View.GONE);
                contactsBlock.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The switch is shown and re-enabled only where the form can be chosen. Request handlers
     * disable it while they run, and a later render in FULL_FORM or SHORT_FORM turns it back on.
     */
    private void updateFormSwitchVisibility(State state) {
        // Sets the switch and its label for each state.
        switch (state) {
            case FULL_FORM:
            case SHORT_FORM: {
                // Re-enables a switch that a request handler disabled.
                formSwitch.setEnabled(true);
                formSwitch.setVisibility(View.VISIBLE);
                shortFormOnlyLabel.setVisibility(View.GONE);
                break;
            }
            // Only the short form is possible, so the label replaces the switch.
            case SHORT_FORM_ONLY: {
                formSwitch.setVisibility(View.GONE);
                shortFormOnlyLabel.setVisibility(View.VISIBLE);
                break;
            }
            // Loading, error, empty and digital states show neither the switch nor the label.
            default: {
                formSwitch.setVisibility(View.GONE);
                shortFormOnlyLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Payment types appear only for a digital basket.
     */
    private void updatePaymentTypesVisibility(State state) {
        // Every other state hides the block.
        switch (state) {
            case DIGITAL_BASKET: {
                paymentTypesBlock.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                paymentTypesBlock.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In the short states, an applied coupon code is written into the field and marked valid.
     * Without one, the field state is refreshed.
     */
    private void updateCouponVisibility(State state, BasketDTO basketDTO) {
        // Only the short forms show the coupon block.
        switch (state) {
            case SHORT_FORM:
            case SHORT_FORM_ONLY: {
                // The basket is non-null here because these states come only from resolveState.
                BasketCouponDTO couponInfo = basketDTO.couponInfo;
                // A coupon object with a null code counts as no coupon.
                if (couponInfo != null && couponInfo.couponCode != null) {
                    // Shows the applied code in the field.
                    couponField.setText(couponInfo.couponCode);
                    // Marks the field as holding a valid code.
                    couponField.showValidState();
                } else {
                    // Resets the field look when no code is applied.
                    couponField.refreshState();
                }
                // The block is shown in both branches.
                couponBlock.setVisibility(View.VISIBLE);
                break;
            }
            // Every other state hides the coupon block.
            default: {
                couponBlock.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The label, items and summary share the same visible states, which are DIGITAL_BASKET,
     * SHORT_FORM and SHORT_FORM_ONLY.
     */
    private void updateBasketSections(State state, BasketDTO basketDTO) {
        // Updates the heading first.
        updateOrderLabel(state, basketDTO);
        // Then rebuilds the item rows.
        updateItemsList(state, basketDTO);
        // Then the totals.
        updateTotals(state, basketDTO);
    }

    /**
     * Shows the label in the three order states when a basket is present.
     */
    private void updateOrderLabel(State state, BasketDTO basket) {
        // Sets the label's visibility per state.
        switch (state) {
            case DIGITAL_BASKET:
            case SHORT_FORM:
            case SHORT_FORM_ONLY: {
                // The null check guards against a missing basket.
                if (basket != null) {
                    orderLabel.setVisibility(View.VISIBLE);
                    // The text is built from the splitter position.
                    setOrderLabelText(basket);
                } else {
                    orderLabel.setVisibility(View.GONE);
                }
                break;
            }
            default: {
                orderLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds, for example, "ЗАКАЗ 2 ИЗ 3 (Товары)" for a non-digital basket at index 2 of 3. When
     * the splitter total is 0, the text is not set and the label keeps its earlier text.
     */
    private void setOrderLabelText(final BasketDTO basket) {
        // The text is built only when there is a split total.
        if (basket != null && BasketReviewSplitter.getInstance().getTotal() > 0) {
            // Starts with an empty builder.
            StringBuilder sb = new StringBuilder("");
            sb.append("ЗАКАЗ ");
            sb.append(BasketReviewSplitter.getInstance().getCurrentIndex());
            sb.append(" ИЗ ");
            sb.append(BasketReviewSplitter.getInstance().getTotal());
            sb.append(" (");
            // The kind of basket is named by isDigitalBasket.
            sb.append(basket.isDigitalBasket() ? "Цифровые ключи" : "Товары");
            sb.append(")");

            // Writes the built text into the label.
            orderLabel.setText(sb);
        }
    }

    /**
     * Rebuilds and shows the item list in the three order states.
     */
    private void updateItemsList(State state, BasketDTO basket) {
        // Sets the container's visibility per state.
        switch (state) {
            case DIGITAL_BASKET:
            case SHORT_FORM:
            case SHORT_FORM_ONLY: {
                // With a basket, the rows are rebuilt before the container is shown.
                if (basket != null) {
                    // Replaces any earlier rows.
                    populateItems(basket);
                    orderContainer.setVisibility(View.VISIBLE);
                } else {
                    orderContainer.setVisibility(View.GONE);
                }
                break;
            }
            default: {
                orderContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rows are added in a fixed order: each item followed by its selected services, warranties and
     * gifts, then the delivery, then the coupon for non-digital baskets, then each discount that
     * is not ignored. Every row is followed by a one-pixel divider. For example, two items where
     * the first has one service give the rows item, service, item, followed by the delivery.
     */
    private void populateItems(final BasketDTO basketDTO) {
        // Clears the old rows so that repeated renders do not duplicate them.
        orderContainer.removeAllViews();
        // Full width and 1 pixel high. The same params object is shared by all the dividers.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1
        );

        // A running index across the items.
        int position = 0;
        // Loops over the basket items.
        for (BasketItemDTO item : basketDTO.items) {
            // Writes the index into each item DTO in order: 0, 1, 2 and so on. Services,
            // warranties and gifts are not numbered.
            item.position = position++;

            // The last argument is false for every row built here.
            UpdatedBasketListItem basketListItem = new UpdatedBasketListItem(
                    AppContextHolder.context, item,
                    UpdatedBasketListItem.Mode.CHECKOUT, false
            );
            // Adds the item row.
            orderContainer.addView(basketListItem);
            // A divider follows each row.
            View divider = new View(AppContextHolder.context);
            // Dividers use the light line colour.
            divider.setBackgroundColor(ContextCompat.getColor(
                    AppContextHolder.context, R.color.light_lines_color));
            divider.setLayoutParams(params);
            orderContainer.addView(divider);

            // The services selected for this item follow it.
            for (BasketServiceDTO service : item.getSelectedServices()) {
                basketListItem = new UpdatedBasketListItem(
                        AppContextHolder.context, service,
                        UpdatedBasketListItem.Mode.CHECKOUT, false
                );
                orderContainer.addView(basketListItem);
                divider = new View(AppContextHolder.context);
                divider.setBackgroundColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.light_lines_color));
                divider.setLayoutParams(params);
                orderContainer.addView(divider);
            }

            // Then the warranties selected for this item.
            for (BasketWarrantyDTO warranty : item.getSelectedWarranties()) {
                basketListItem = new UpdatedBasketListItem(
                        AppContextHolder.context, warranty,
                        UpdatedBasketListItem.Mode.CHECKOUT, false
                );
                orderContainer.addView(basketListItem);
                divider = new View(AppContextHolder.context);
                divider.setBackgroundColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.light_lines_color));
                divider.setLayoutParams(params);
                orderContainer.addView(divider);
            }

            // Then the gifts, which use the item DTO type.
            for (BasketItemDTO gift : item.getSelectedGifts()) {
                basketListItem = new UpdatedBasketListItem(
                        AppContextHolder.context, gift,
                        UpdatedBasketListItem.Mode.CHECKOUT, false
                );
                orderContainer.addView(basketListItem);
                divider = new View(AppContextHolder.context);
                divider.setBackgroundColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.light_lines_color));
                divider.setLayoutParams(params);
                orderContainer.addView(divider);
            }
        }

        // One delivery row when the basket has delivery info.
        if (basketDTO.getDeliveryInfo() != null) {
            BasketDeliveryDTO deliveryDTO = basketDTO.getDeliveryInfo();
            // The delivery row.
            UpdatedBasketListItem basketListItem = new UpdatedBasketListItem(
                    AppContextHolder.context, deliveryDTO,
                    UpdatedBasketListItem.Mode.CHECKOUT, false
            );
            orderContainer.addView(basketListItem);
            View divider = new View(AppContextHolder.context);
            divider.setBackgroundColor(ContextCompat.getColor(
                    AppContextHolder.context, R.color.light_lines_color));
            divider.setLayoutParams(params);
            orderContainer.addView(divider);

        }

        // A digital basket never gets a coupon row, even when it has couponInfo.
        if (basketDTO.couponInfo != null && !basketDTO.isDigitalBasket()) {
            // The coupon row.
            UpdatedBasketListItem basketListItem = new UpdatedBasketListItem(
                    AppContextHolder.context, basketDTO.couponInfo,
                    UpdatedBasketListItem.Mode.CHECKOUT, false
            );
            orderContainer.addView(basketListItem);
            View divider = new View(AppContextHolder.context);
            divider.setBackgroundColor(ContextCompat.getColor(
                    AppContextHolder.context, R.color.light_lines_color));
            divider.setLayoutParams(params);
            orderContainer.addView(divider);
        }

        // Discounts marked as ignored are skipped.
        for (BasketDiscountDTO discount : basketDTO.discounts) {
            if (!discount.isIgnored()) {
                // A row for each discount that is shown.
                UpdatedBasketListItem basketListItem = new UpdatedBasketListItem(
                        AppContextHolder.context, discount,
                        UpdatedBasketListItem.Mode.CHECKOUT, false
                );
                orderContainer.addView(basketListItem);
                View divider = new View(AppContextHolder.context);
                divider.setBackgroundColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.light_lines_color));
                divider.setLayoutParams(params);
                orderContainer.addView(divider);
            }
        }
    }

    /**
     * For example, with a total of 900 and a total without discount of 1000, both prices show.
     * When both are 1000, the old price is hidden.
     */
    private void updateTotals(State state, BasketDTO basketDTO) {
        // Only the three order states show the summary.
        switch (state) {
            case DIGITAL_BASKET:
            case SHORT_FORM:
            case SHORT_FORM_ONLY: {
                // The null check hides the summary when no basket is present.
                if (basketDTO != null) {
                    // Prices are ints here.
                    int totalPrice = basketDTO.getTotalPrice();
                    // The total before discounts.
                    int totalPriceWithoutDiscount = basketDTO.getTotalPriceWithoutDiscount();

                    // The current total is always set.
                    totalPriceView.setPrice(totalPrice);
                    // The old price shows only when a discount changes the total.
                    if (totalPrice != totalPriceWithoutDiscount) {
                        // Sets and shows the old price.
                        oldTotalPriceView.setPrice(totalPriceWithoutDiscount);
                        oldTotalPriceView.setVisibility(View.VISIBLE);
                    } else {
                        // With no discount, the old price is hidden.
                        oldTotalPriceView.setVisibility(View.GONE);
                    }

                    // The summary is shown after both prices are set.
                    summaryContainer.setVisibility(View.VISIBLE);
                } else {
                    summaryContainer.setVisibility(View.GONE);
                }
                break;
            }
            // Every other state hides the summary.
            default: {
                summaryContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The subscribe switch appears with the order-placing states.
     */
    private void updateSubscribeVisibility(State state) {
        // Sets the switch visibility per state.
        switch (state) {
            case DIGITAL_BASKET:
            case SHORT_FORM:
            case SHORT_FORM_ONLY: {
                subscribeSwitch.setVisibility(View.VISIBLE);
                break;
            }
            // Every other state hides the switch.
            default: {
                subscribeSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The agreement appears only where the order can be placed from this screen.
     */
    private void updateAgreementVisibility(State state) {
        // Sets the agreement visibility per state.
        switch (state) {
            case DIGITAL_BASKET:
            case SHORT_FORM:
            case SHORT_FORM_ONLY: {
                agreementView.setVisibility(View.VISIBLE);
                break;
            }
            // Every other state hides the agreement.
            default: {
                agreementView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only FULL_FORM continues to further steps, so only it shows the indicator.
     */
    private void updateStepIndicator(State state) {
        // Sets the indicator visibility per state.
        switch (state) {
            case FULL_FORM: {
                stepIndicator.setVisibility(View.VISIBLE);
                break;
            }
            // Every other state hides the indicator.
            default: {
                stepIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each case sets a new click listener that replaces the last one. EMPTY_BASKET has no case and
     * leaves the button unchanged. Request handlers pass UNDEFINED to show loading without
     * touching any other block.
     */
    private void updateMakeOrderButton(State state) {
        // Sets the button's look and action per state.
        switch (state) {
            case UNDEFINED: {
                // The loading look while a request runs.
                makeOrderButton.showLoading();
                break;
            }
            case FULL_FORM: {
                // In the full form, the button continues to the next step.
                makeOrderButton.setText("Продолжить");
                makeOrderButton.enable();
                // Replaces any earlier listener.
                makeOrderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the contacts and moves on to delivery.
                        submitContacts();
                    }
                });
                break;
            }
            case SHORT_FORM:
            case SHORT_FORM_ONLY:
            case DIGITAL_BASKET: {
                // In the short and digital states, the button places the order.
                makeOrderButton.setText("Оформить заказ");
                makeOrderButton.enable();
                // Replaces any earlier listener.
                makeOrderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the contacts and the subscribe choice, then places the order.
                        submitOrderWithSubscription();
                    }
                });
                break;
            }
            case CRITICAL_ERROR: {
                // After a load error, the button reloads.
                makeOrderButton.setText("Обновить");
                makeOrderButton.enable();
                // Replaces any earlier listener.
                makeOrderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reloads the basket.
                        retryBasketLoad();
                    }
                });
                break;
            }
        }
    }

    /**
     * Returns only whether UserInfoDataProvider reports an active card. The bonus logic in
     * renderBasket relies on this.
     */
    private boolean isUserLoggedIn() {
        // The shared provider instance.
        UserInfoDataProvider userInfoDataProvider = UserInfoDataProvider.getInstance();
        return userInfoDataProvider.hasActiveCard();
    }

    /**
     * Submits the basket for the short form. The Disposable is not tracked, which is why onNext
     * checks isAdded before rendering. shortFormSelected is set before renderBasket, so
     * resolveState returns SHORT_FORM for a basket that is neither empty nor digital.
     */
    private void onFormSwitchOn() {
        this.viewModel.submitBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<BasketDTO>() {

            // While the request runs, the switch is disabled and the button shows loading, so a
            // second toggle or submit cannot start.
            @Override
            public void onSubscribe(Disposable d) {
                // Moves focus off the input fields.
                clearInputFocus();
                // Stops another toggle until the request ends.
                formSwitch.setEnabled(false);
                // Changes only the button. The other blocks keep their current state.
                updateMakeOrderButton(State.UNDEFINED);
            }

            // On a multi-channel error with a fragment manager available, a dialog opens and the
            // repository's basket is cleared. Without a fragment manager, and for other errors,
            // the message is shown and the switch is turned back off.
            @Override
            public void onError(Throwable e) {
                // Only MultiChannelException gets the dialog.
                if (e instanceof MultiChannelException) {
                    // Hides any overlay before the dialog opens.
                    NavigationActivity.getInstance().hideProgressOverlay();
                    // The dialog receives a new exception rather than the one that was caught.
                    MultiChannelException exception = new MultiChannelException();
                    // The dialog needs a fragment manager. Without one, control falls through to
                    // the generic error path below.
                    if (getFragmentManager() != null) {
                        // Created once and reused.
                        if (dialogListener == null) {
                            dialogListener = new DialogResultListener();
                        }
                        // The shared listener handles the dialog's buttons.
                        BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                        // Re-enables the controls so the user can continue.
                        formSwitch.setEnabled(true);
                        makeOrderButton.enable();
                        // The repository drops its basket after a multi-channel error.
                        if (viewModel != null) {
                            viewModel.clearBasket();
                        }
                        // The generic error path is skipped.
                        return;
                    }
                }
                // Shows the message from the caught error.
                showError(e.getMessage());
                // Must be set before setChecked, so the listener does not start onFormSwitchOff
                // for this revert.
                ignoreSwitchChange = true;
                // Moves the switch back to off.
                formSwitch.setChecked(false);
                // Re-enables the controls.
                formSwitch.setEnabled(true);
                makeOrderButton.enable();
            }

            @Override
            public void onComplete() {

            }

            // shortFormSelected changes only after a successful submit.
            @Override
            public void onNext(BasketDTO basket) {
                // Set before renderBasket so that resolveState sees the new choice.
                shortFormSelected = true;
                // The request is not tracked, so the check stops a render after the fragment has
                // been detached.
                if (isAdded()) renderBasket(basket);
            }
        });
    }

    /**
     * Asks for a validated basket for the full form. On success, applyBasketState is called
     * directly, without the reload renderBasket would do, and the bonus line is hidden. The
     * resulting state is FULL_FORM when deliveries or pickup points exist, and SHORT_FORM_ONLY
     * otherwise.
     */
    private void onFormSwitchOff() {
        // This Disposable is tracked.
        this.viewModel.getValidatedBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<BasketDTO>() {
            // Disables the controls while the request runs.
            @Override
            public void onSubscribe(Disposable d) {
                // Tracked, so onDestroyView stops this request.
                disposables.add(d);
                // Moves focus off the input fields.
                clearInputFocus();
                // Stops another toggle until the request ends.
                formSwitch.setEnabled(false);
                // Changes only the button to its loading look.
                updateMakeOrderButton(State.UNDEFINED);
            }

            // Same multi-channel handling as onFormSwitchOn. Other errors set the switch back on,
            // so it matches shortFormSelected, which is still true.
            @Override
            public void onError(Throwable e) {
                // Only MultiChannelException gets the dialog.
                if (e instanceof MultiChannelException) {
                    NavigationActivity.getInstance().hideProgressOverlay();
                    // The dialog receives a new exception rather than the one that was caught.
                    MultiChannelException exception = new MultiChannelException();
                    // Without a fragment manager, control falls through to the generic error path.
                    if (getFragmentManager() != null) {
                        if (dialogListener == null) {
                            dialogListener = new DialogResultListener();
                        }
                        // Opens the multi-channel dialog.
                        BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                        formSwitch.setEnabled(true);
                        makeOrderButton.enable();
                        // The repository drops its basket after a multi-channel error.
                        if (viewModel != null) {
                            viewModel.clearBasket();
                        }
                        // The generic error path is skipped.
                        return;
                    }
                }

                // Shows the message from the caught error.
                showError(e.getMessage());
                // Stops the listener from starting onFormSwitchOn for this revert.
                ignoreSwitchChange = true;
                // Moves the switch back to on.
                formSwitch.setChecked(true);
                formSwitch.setEnabled(true);
                makeOrderButton.enable();
            }

            @Override
            public void onComplete() {

            }

            // Clears the flag before resolving the state, so resolveState chooses between
            // FULL_FORM and SHORT_FORM_ONLY.
            @Override
            public void onNext(BasketDTO basket) {
                // The flag changes only after a successful request.
                shortFormSelected = false;
                applyBasketState(basket, resolveState(basket));
                // Bonus info is shown only after a reload in renderBasket, and this path skips
                // that reload.
                bonusInfoView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * An empty code shows an error and sends no request. Any other text, including spaces alone,
     * goes to the repository. A successful result is tracked for analytics and rendered through
     * renderBasket.
     */
    private void applyCoupon(String couponCode) {
        // Only the empty string is rejected here.
        if (couponCode.equals("")) {
            showError("Введите код купона");
        } else {
            // This subscription is not tracked, which is why onNext checks isAdded.
            this.viewModel.applyVoucher(couponCode).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<BasketDTO>() {

                // Closes the keyboard and disables the controls while the code is checked.
                @Override
                public void onSubscribe(Disposable d) {
                    // Closes the keyboard first.
                    CoreUtils.hideKeyboard();
                    // Moves focus off the input fields.
                    clearInputFocus();
                    // Stops the switch while the code is checked.
                    formSwitch.setEnabled(false);
                    // Changes only the button to its loading look.
                    updateMakeOrderButton(State.UNDEFINED);
                }

                // On a non-multi-channel error, the switch and the button are re-enabled. The
                // blocks and the button's last click action stay as they were.
                @Override
                public void onError(Throwable e) {
                    // Same multi-channel dialog path as in the switch handlers.
                    if (e instanceof MultiChannelException) {
                        NavigationActivity.getInstance().hideProgressOverlay();
                        // The dialog receives a new exception rather than the one that was caught.
                        MultiChannelException exception = new MultiChannelException();
                        // Without a fragment manager, control falls through to the generic error
                        // path.
                        if (getFragmentManager() != null) {
                            if (dialogListener == null) {
                                dialogListener = new DialogResultListener();
                            }
                            // Opens the multi-channel dialog.
                            BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                            formSwitch.setEnabled(true);
                            makeOrderButton.enable();
                            // The repository drops its basket after a multi-channel error.
                            if (viewModel != null) {
                                viewModel.clearBasket();
                            }
                            // The generic error path is skipped.
                            return;
                        }
                    }

                    // Shows the message from the caught error.
                    showError(e.getMessage());
                    formSwitch.setEnabled(true);
                    makeOrderButton.enable();
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onNext(BasketDTO basket) {
                    // The analytics label uses the code returned in the basket, not the text that
                    // was entered.
                    AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление промо-кода", basket.couponCode);
                    // renderBasket may start a reload and show the bonus line.
                    if (isAdded()) renderBasket(basket);
                }
            });
        }
    }

    /**
     * Reads the three contact fields and the subscribe switch, then sends them in one request. On
     * success, the next screen depends on the payment type and on whether the splitter still holds
     * reviews. Each error type has its own handling.
     */
    private void submitOrderWithSubscription() {
        // The field text is read as it stands, without trimming.
        String email = emailField.getText().toString();
        String name = nameField.getText().toString();
        String phone = phoneField.getText().toString();
        // The subscribe choice is read only at submit time.
        boolean subscribe = subscribeSwitch.isChecked();

        // This subscription is not tracked, so the isAdded check in onNext guards navigation.
        this.viewModel.updateContactsAndLoad(email, name, phone, subscribe)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<BasketDTO>() {
                    // Shows the progress overlay and disables the controls. Every error branch
                    // below hides the overlay again.
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Moves focus off the input fields.
                        clearInputFocus();
                        // Stops the switch while the order is placed.
                        formSwitch.setEnabled(false);
                        // Changes only the button to its loading look.
                        updateMakeOrderButton(State.UNDEFINED);
                        // The overlay stays up until success or one of the error branches hides
                        // it.
                        NavigationActivity.getInstance().showProgressOverlay();
                    }

                    // A soft split error goes to the activity's split handling. A multi-channel
                    // error opens the multi-channel dialog, and an unauthorized error opens a
                    // login dialog with a fixed message. Any other error shows its message.
                    @Override
                    public void onError(Throwable e) {
                        // Checked first, before the multi-channel and unauthorized cases.
                        if (e instanceof SoftSplitException) {
                            // Hides the overlay.
                            NavigationActivity.getInstance().hideProgressOverlay();
                            // The activity handles the soft split.
                            NavigationActivity.getInstance().handleSoftSplit();
                            // Re-enables the controls.
                            formSwitch.setEnabled(true);
                            makeOrderButton.enable();
                        } else {
                            // The same multi-channel path as the other handlers.
                            if (e instanceof MultiChannelException) {
                                NavigationActivity.getInstance().hideProgressOverlay();
                                // The dialog receives a new exception rather than the one that was
                                // caught.
                                MultiChannelException exception = new MultiChannelException();
                                // Without a fragment manager, control falls through to the
                                // unauthorized check and then to the generic branch.
                                if (getFragmentManager() != null) {
                                    if (dialogListener == null) {
                                        dialogListener = new DialogResultListener();
                                    }
                                    // Opens the multi-channel dialog.
                                    BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                                    formSwitch.setEnabled(true);
                                    makeOrderButton.enable();
                                    // The repository drops its basket after a multi-channel error.
                                    if (viewModel != null) {
                                        viewModel.clearBasket();
                                    }
                                    // The branches below are skipped.
                                    return;
                                }
                            }
                            // An unauthorized user gets a dialog instead of the error view.
                            if (e instanceof UnauthorizedUserException) {
                                // Hides the overlay.
                                NavigationActivity.getInstance().hideProgressOverlay();
                                // A new exception with a null first argument carries the fixed
                                // prompt shown in the dialog.
                                UnauthorizedUserException exception = new UnauthorizedUserException(
                                        null,
                                        "Пожалуйста, авторизуйтесь чтобы оформить этот заказ "
                                );
                                // The dialog opens only when a fragment manager is present, but
                                // the controls are re-enabled either way.
                                if (getFragmentManager() != null) {
                                    if (dialogListener == null) {
                                        dialogListener = new DialogResultListener();
                                    }
                                    // The shared listener handles the login dialog's buttons.
                                    BasketUtils.showUnauthorizedDialog(exception, getFragmentManager(), dialogListener);
                                }
                                // Re-enables the controls.
                                formSwitch.setEnabled(true);
                                makeOrderButton.enable();
                            } else {
                                // Any other error shows its message.
                                showError(e.getMessage());
                                formSwitch.setEnabled(true);
                                makeOrderButton.enable();
                                // Prints the stack trace of the unexpected error.
                                e.printStackTrace();
                                // The overlay is hidden last in this branch.
                                NavigationActivity.getInstance().hideProgressOverlay();
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }

                    // The order has been accepted.
                    @Override
                    public void onNext(BasketDTO basket) {
                        // Disabled so the order cannot be sent twice.
                        makeOrderButton.disable();
                        // Tracks this checkout with true and step 1.
                        AnalyticsHelper.trackCheckout(basket, true, 1);
                        // The overlay is hidden before the isAdded check, so it never stays up
                        // even when the fragment has gone.
                        NavigationActivity.getInstance().hideProgressOverlay();
                        CoreUtils.logDebug(TAG + "PAYMENT_TYPE_TAG", "Выбранный способ оплаты " + basket.paymentTypeId + " basket3id  is " + basket.basket3Id + "basket html is " + basket.paymentHTML);
                        // The order stands; once the screen is left, nothing is opened from it.
                        if (!isAdded()) return;
                        // A payment that is neither credit card nor Mastercard continues with the
                        // splitter reviews when any remain, and opens the check otherwise. A card
                        // payment with HTML opens that page. A card payment without HTML follows
                        // the same review-or-check rule.
                        if (!NormalBasketDataProvider.getInstance().isCreditCardPayment(basket.paymentTypeId)
                                && !NormalBasketDataProvider.getInstance().isMastercardPayment(basket.paymentTypeId)) {
                            // Non-empty reviews mean more split baskets remain, so checkout opens
                            // again through navigateToBankCardPayment.
                            if (BasketReviewSplitter.getInstance().getReviews() != null
                                    && !BasketReviewSplitter.getInstance().getReviews().isEmpty()) {
                                // Logs the route taken.
                                CoreUtils.logDebug(TAG + "PAYMENT_TYPE_TAG", "Переход на первый шаг чекаута Оплата наличными");
                                // Pops this screen and reopens checkout with the basket's user
                                // info.
                                navigateToBankCardPayment(basket);
                            } else {
                                // With no reviews left, the check for this basket is shown.
                                NavigationActivity.getInstance().showCheck(basket, false, true);
                            }
                        } else if (basket.paymentHTML != null) {
                            // Card payments with an HTML page open that page.
                            NavigationActivity.getInstance().showPaymentHtml(basket);
                        } else {
                            // Logs the route taken.
                            CoreUtils.logDebug(TAG + "PAYMENT_TYPE_TAG", "Переход на первый шаг чекаута Банк карта");
                            // Same review-or-check rule as for non-card payments.
                            if (BasketReviewSplitter.getInstance().getReviews() != null
                                    && !BasketReviewSplitter.getInstance().getReviews().isEmpty()) {
                                // Pops this screen and reopens checkout.
                                navigateToBankCardPayment(basket);
                            } else {
                                // With no reviews left, the check is shown.
                                NavigationActivity.getInstance().showCheck(basket, false, true);
                            }
                        }
                    }
                });

    }

    /**
     * Pops the back stack down to and including this fragment's entry, using flag 1, which is
     * FragmentManager.POP_BACK_STACK_INCLUSIVE. It then opens the checkout main screen again with
     * user info built from the basket, so the new screen can prefill its contacts without a
     * request.
     */
    private void navigateToBankCardPayment(BasketDTO basketDTO) {
        // getActivity is not checked for null, so this must run while the fragment is attached,
        // which the caller's isAdded check ensures.
        getActivity().getSupportFragmentManager().popBackStackImmediate(CheckoutMainFragment.class.getCanonicalName(), 1);
        // Converts the basket into a user info descriptor.
        UserInfoDescriptor userInfoDTO = BasketUtils.toUserInfoDescriptor(basketDTO);
        // Opens the checkout main screen with that user info.
        NavigationActivity.getInstance().showCheckoutMainWithUser(userInfoDTO);
    }

    /**
     * Used only in FULL_FORM. It sends the contacts without the subscribe choice and, on success,
     * moves on to the delivery step. On failure, each field that fails validate(true) is marked,
     * and then the message is shown.
     */
    private void submitContacts() {
        // The field text is read as it stands, without trimming.
        String email = emailField.getText().toString();
        String name = nameField.getText().toString();
        String phone = phoneField.getText().toString();

        // This subscription is not tracked, so the isAdded check in onNext guards navigation.
        this.viewModel.updateContacts(email, name, phone).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<BasketDTO>() {

            // Shows loading directly on the button and disables the switch.
            @Override
            public void onSubscribe(Disposable d) {
                // Moves focus off the input fields.
                clearInputFocus();
                // Stops the switch while the contacts are sent.
                formSwitch.setEnabled(false);
                // The same call as the UNDEFINED case in updateMakeOrderButton.
                makeOrderButton.showLoading();
            }

            // Same multi-channel dialog path as the other handlers.
            @Override
            public void onError(Throwable e) {
                // Only MultiChannelException gets the dialog.
                if (e instanceof MultiChannelException) {
                    NavigationActivity.getInstance().hideProgressOverlay();
                    // The dialog receives a new exception rather than the one that was caught.
                    MultiChannelException exception = new MultiChannelException();
                    // Without a fragment manager, control falls through to the generic error path.
                    if (getFragmentManager() != null) {
                        if (dialogListener == null) {
                            dialogListener = new DialogResultListener();
                        }
                        // Opens the multi-channel dialog.
                        BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                        formSwitch.setEnabled(true);
                        makeOrderButton.enable();
                        // The repository drops its basket after a multi-channel error.
                        if (viewModel != null) {
                            viewModel.clearBasket();
                        }
                        // The generic error path is skipped.
                        return;
                    }
                }

                // Shows the message from the caught error.
                showError(e.getMessage());
                formSwitch.setEnabled(true);
                makeOrderButton.enable();

                // A non-null result from validate(true) marks the field with its error state. Each
                // of the three fields is checked on its own.
                if (emailField.validate(true) != null) {
                    emailField.showErrorState();
                }
                if (nameField.validate(true) != null) {
                    nameField.showErrorState();
                }
                if (phoneField.validate(true) != null) {
                    phoneField.showErrorState();
                }
            }

            @Override
            public void onComplete() {

            }

            // The contacts were accepted.
            @Override
            public void onNext(BasketDTO basket) {
                // Disabled so the contacts cannot be sent twice.
                makeOrderButton.disable();
                // Tracked with false and step 1, which separates this path from the order path.
                AnalyticsHelper.trackCheckout(basket, false, 1);
                // Navigation happens only while the fragment is attached.
                if (isAdded()) NavigationActivity.getInstance().showCheckoutDelivery();
            }
        });
    }

    /**
     * Starts a new load, and its onSubscribe puts the screen back into UNDEFINED.
     */
    private void retryBasketLoad() {
        // Reloads the basket.
        observeBasket();
    }

    /**
     * Shows the text and scrolls the content to the top. A null message is passed on as it is.
     */
    private void showError(String errorString) {
        // Sets the error text.
        errorView.setText(errorString);
        // Shows the error view.
        errorView.setVisibility(View.VISIBLE);
        // Scrolls the content back to the top.
        contentScrollView.scrollTo(0, 0);
    }

    /**
     * Only applyBasketState calls this, and only for states other than CRITICAL_ERROR.
     */
    private void hideError() {
        // Hides the error view.
        errorView.setVisibility(View.GONE);
    }

    /**
     * Clears focus from the four input fields, then gives it to focusableView, which
     * bindPhoneField must already have bound.
     */
    private void clearInputFocus() {
        // Focus is cleared from each field before focusableView takes it.
        emailField.clearFocus();
        nameField.clearFocus();
        phoneField.clearFocus();
        couponField.clearFocus();
        // Gives focus to the focus sink.
        focusableView.requestFocus();
    }

    /**
     * Handles the buttons of the multi-channel and unauthorized dialogs. Each button dismisses the
     * dialog first.
     */
    private class DialogResultListener extends EmptyDialogListener {
        /**
         * Dismisses the dialog, then navigates according to the positive button's text.
         */
        @Override
        public void positiveButtonClicked(CustomDialogFragment fragment) {
            // The dialog is dismissed first.
            fragment.dismiss();
            // A positive button labelled with the literal "Ок" pops back to the basket screen. Any
            // other label opens the profile.
            if ("Ок".equals(fragment.getPositiveButtonText())) {
                // Flag 0 pops the entries above the basket fragment's entry and keeps that entry.
                getActivity().getSupportFragmentManager().popBackStackImmediate(NewBasketFragment.class.getCanonicalName(), 0);
            } else {
                // Opens the profile.
                NavigationActivity.getInstance().showProfile(true, false, null);
            }
        }

        /**
         * The negative button only dismisses the dialog.
         */
        @Override
        public void negativeButtonClicked(CustomDialogFragment fragment) {
            // Dismisses the dialog.
            fragment.dismiss();
        }
    }

    /**
     * The dialogs opened from this class use DialogResultListener, so these CustomDialogListener
     * callbacks are left empty.
     */
    @Override
    public void positiveButtonClicked(CustomDialogFragment fragment) {

    }

    /**
     * Empty by design.
     */
    @Override
    public void negativeButtonClicked(CustomDialogFragment fragment) {

    }

    /**
     * Empty by design.
     */
    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment fragment) {

    }

    /**
     * Empty by design.
     */
    @Override
    public void checkBoxIsChanged(CompoundButton buttonsView, boolean isChecking) {

    }

    /**
     * Empty by design.
     */
    @Override
    public void fragmentCancelled(CustomDialogFragment fragment) {

    }

    /**
     * Empty by design.
     */
    @Override
    public void customViewClicked(CustomDialogFragment fragment, View customView) {

    }
}
