/*
 * Runs the tablet checkout screen as one scrolling page with three steps: contacts, delivery and
 * payment, tracked by a CheckoutStepIndicator. onViewCreated binds every view and wires its
 * listeners. Most user actions end in a call on the OrderListener host, which answers through the
 * public methods (onBasketUpdated, renderBasketState, updateContinueButton, bindPaymentState,
 * onPaymentTypeState) to redraw the matching section. resolveBasketState maps each basket to a
 * State, and that State decides whether the stepped full form, a one-screen short form or the
 * digital-basket layout is shown. The step number and the contact and delivery texts are saved in
 * onDestroyView and replayed by restoreStep when the view is rebuilt.
 */
package com.brimeto.ui.fragments.checkout.tablet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.FontManager.Font;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.dataProviders.BaseBasketDataProvider.PaymentType;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketCouponDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.CheckoutPaymentFragmentDTO;
import com.brimeto.newCore.dataTransferObjects.ContactsDataDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.newCore.dataTransferObjects.PaymentTypeDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentTypeOptionsJM;
import com.brimeto.newCore.jsonMirrors.promo.DiscountInjectionsJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CheckoutStepIndicator;
import com.brimeto.ui.customViews.DeliveryTypeView;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialInputField.TypeOfValidate;
import com.brimeto.ui.customViews.MaterialPhoneInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.PaymentTypeView;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;
import com.brimeto.ui.customViews.UpdatedBasketListItem;
import com.brimeto.ui.fragments.BaseFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.basket.PickupPointsAdapter;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * The fragment is also the delegate of the step indicator and of the delivery type view. onResume
 * registers it with both, so their taps arrive in onStepSelected, onPickupSelected,
 * onDeliverySelected, onDateSelected, onIntervalSelected and onBack.
 */
public class UpdatedCheckoutTabletMakeOrderFragment extends BaseFragment implements CheckoutStepIndicator.StepSelectionDelegate, DeliveryTypeView.DeliveryTypeListener {
   /**
    * The single host for all callbacks. The back button, the service address button,
    * notifyFormToggled, the third payment view and the delivery delegate methods call it without a
    * null check, so setOrderListener must run before the user can reach them.
    */
   private UpdatedCheckoutTabletMakeOrderFragment.OrderListener listener;
   private GoogleMap googleMap;
   private MapView mapView;
   private View focusableView;
   private InputMethodManager inputMethodManager;
   private MaterialInputField nameField;
   private MaterialInputField emailField;
   private MaterialPhoneInputField phoneField;
   private MaterialStandardButton makeOrderButton;
   private LinearLayout paymentTypesBlock;
   private PaymentTypeView cardPaymentView;
   private PaymentTypeView cashPaymentView;
   private PaymentTypeView mastercardPaymentView;
   private View paymentTypesDivider;
   private MaterialInputField couponField;
   private LinearLayout couponBlock;
   private LinearLayout contactsBlock;
   private ApplicationErrorView errorView;
   private ApplicationErrorView couponErrorView;
   private CheckoutStepIndicator stepIndicator;
   private ContactsDataDTO contactsData;
   private ApplicationErrorView deliveryErrorView;
   private ApplicationErrorView paymentErrorView;
   private ScrollView mainScroll;
   private MaterialInputField paymentCouponField;
   private LinearLayout paymentCouponBlock;
   private ApplicationErrorView shortFormErrorView;
   private SimpleButtonWithChevron serviceAddressButton;
   private DeliveryTypeView deliveryTypeView;
   private BasketDTO basket;
   private TextView contactsLabel;
   private TextView deliveryLabel;
   private TextView paymentLabel;
   private MaterialInputField bonusField;
   private TextView bonusAmountLabel;
   private LinearLayout bonusBlock;
   private TextView bonusInfoLabel;
   /**
    * Set only after bindBonusState has enabled the bonus field for an eligible user.
    * setFormEnabled locks and unlocks the bonus field only while this is true, so a bonus field
    * that was never enabled stays disabled while the rest of the form toggles.
    */
   private boolean bonusesApplied;
   /**
    * The whole-number part of the card's active balance, copied in bindBonusState. applyBonuses
    * rejects any amount above it. It stays 0 until an eligible user has been bound.
    */
   private int bonusBalance;
   /**
    * The basket's bonus limit from the payment DTO. applyBonuses checks it after the balance: with
    * a balance of 500 and a limit of 300, an input of 400 passes the balance check and fails here.
    */
   private int maxBonusesForBasket;
   private SwitchCompat formSwitch;
   private TextView shortFormOnlyLabel;
   private LinearLayout paymentTypesSection;
   private TextView navbarTitle;
   private ImageButton backButton;
   private TextView contactsChangeButton;
   private TextView deliveryChangeButton;
   private TextView deliveryShortDateLabel;
   private TextView deliveryShortTimeLabel;
   private LinearLayout hidingDeliveryBlock;
   private LinearLayout deliveryMainContainer;
   private View firstStepMarginView;
   /**
    * One LayoutParams object, full width and 1 dp tall, shared by every separator that
    * addServiceItem inserts.
    */
   private final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(1.0));
   /**
    * State sets for the switch tint lists. Index 0 is the unchecked state (the negated
    * state_checked) and index 1 the checked state, so thumbColors and trackColors must keep the
    * same order.
    */
   private static final int[][] checkedStates = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
   private TextView contactsShortLabel;
   private LinearLayout paymentContainer;
   /**
    * -1 means there is nothing to restore. onDestroyView copies the indicator's step here so that
    * the next onViewCreated can call restoreStep, which acts only on 2 and 3.
    */
   private int currentStep;
   /**
    * These saved texts come from onDestroyView and from fillContacts. restoreContactsFields and
    * restoreDeliveryFields write them back into the rebuilt views.
    */
   private String savedName;
   private String savedEmail;
   private String savedPhone;
   private String savedDeliveryDate;
   private String savedDeliveryTime;
   private static final int[] thumbColors;
   private static final int[] trackColors;
   /**
    * Set by markDigitalBasketPending. The next onBasketUpdated whose basket resolves to
    * DIGITAL_BASKET clears it and hides the delivery, payment and switch views, so that hide
    * happens once per mark.
    */
   private boolean digitalBasketPending;
   /**
    * resolveBasketState reads this to pick SHORT_FORM over FULL_FORM, and to keep a basket with no
    * delivery and no pickup options out of SHORT_FORM_ONLY. It starts from the switch's inflated
    * state, is set to true by applyBasketDelivery and is cleared by onFormDisabled.
    */
   private boolean shortFormMode;
   private LinearLayout routeContainer;
   private TextView routeLabel;
   private TextView routeText;
   private RelativeLayout pickupContainer;
   private FrameLayout mapClickView;
   private LinearLayout servicesContainer;
   private TextView serviceLabel;
   CheckoutTabletRepository helper;

   static {
      // These colors are resolved once, when the class loads, through AppContextHolder.context, so
      // that context must be set before the class is first used. The gray entry tints the
      // unchecked switch and the pink entry the checked one.
      thumbColors = new int[]{ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color), ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color)};
      trackColors = new int[]{ContextCompat.getColor(AppContextHolder.context, R.color.half_text_tablet_gray_color), ContextCompat.getColor(AppContextHolder.context, R.color.half_standard_pink_color)};
   }

   /**
    * A new instance starts in the stepped form, with no saved step and no pending digital-basket
    * cleanup.
    */
   public UpdatedCheckoutTabletMakeOrderFragment() {
      this.currentStep = -1;
      this.bonusesApplied = false;
      this.digitalBasketPending = false;
      this.shortFormMode = false;
      this.helper = new CheckoutTabletRepository();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      return inflater.inflate(R.layout.updated_checkout_tablet_make_order_fragment, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // These bind calls must all run before restoreStep and clearFieldFocus. Those two touch
      // formSwitch, deliveryMainContainer, paymentContainer, couponField and focusableView, which
      // only these calls assign. bindContactsViews creates the switch and the focusable view, and
      // bindCouponViews creates the short-form error view.
      this.bindNavbar();
      this.bindMainScroll();
      this.bindContactsViews();
      this.bindContactsChangeButton();
      this.bindCouponViews();
      this.bindMakeOrderButton();
      this.bindStepIndicator();
      this.bindDeliveryViews();
      this.bindDeliveryChangeViews();
      this.bindPaymentViews();
      this.bindPaymentTypesSection();
      // The MapView needs onCreate with the saved state before the onResume, onPause and onDestroy
      // calls that this fragment forwards to it.
      this.initMap(savedInstanceState);
      this.bindRouteViews();
      CoreUtils.logDebug(UpdatedCheckoutFragmentTabletOrderFragment.class.getSimpleName(), "currentStepPfCheckout " + this.currentStep);
      // A step saved by an earlier view of this same fragment instance is replayed here. On first
      // creation currentStep is still -1, so the page opens on contacts.
      if (this.currentStep != -1) {
         this.restoreStep();
      }

      // Moves focus to the hidden focusable view, so no input field is focused when the screen
      // appears.
      this.clearFieldFocus();
      // submitForm uses this manager to hide the keyboard before it sends the contacts.
      this.inputMethodManager = (InputMethodManager)NavigationActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
   }

   private void bindPaymentTypesSection() {
      // updateScreenState shows this section only for DIGITAL_BASKET and hides it in every other
      // layout.
      this.paymentTypesSection = (LinearLayout)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_payment_types_block);
      TextView paymentTypesLabel = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_payment_types_label);
      paymentTypesLabel.setTypeface(FontManager.getTypeface(Font.Regular));
   }

   private void initMap(Bundle savedInstanceState) {
      // pickupContainer holds the map and the route text. updatePickupMap shows it only on the
      // delivery step, and only when a pickup point is chosen.
      this.pickupContainer = (RelativeLayout)this.getSelfLayout().findViewById(R.id.tablet_extras_pickup_point_container);
      this.mapView = (MapView)this.getSelfLayout().findViewById(R.id.tablet_checkout_delivery_mapview);
      this.mapView.onCreate(savedInstanceState);
      this.mapView.setDrawingCacheEnabled(true);
      // This overlay takes the click that reselects the pickup point. updatePickupMap makes the
      // MapView itself non-clickable and turns all map gestures off.
      this.mapClickView = (FrameLayout)this.getSelfLayout().findViewById(R.id.tablet_checkout_map_click_view);
   }

   private void bindRouteViews() {
      // The route container stays hidden unless showRouteText finds a non-empty walking-route text
      // on the pickup point.
      this.routeContainer = (LinearLayout)this.getSelfLayout().findViewById(R.id.checkout_delivery_fragment_route_information_container);
      this.routeLabel = (TextView)this.getSelfLayout().findViewById(R.id.checkout_delivery_fragment_route_label);
      this.routeLabel.setTypeface(FontManager.getTypeface(Font.Regular));
      this.routeText = (TextView)this.getSelfLayout().findViewById(R.id.checkout_delivery_fragment_route_text);
      this.routeText.setTypeface(FontManager.getTypeface(Font.Regular));
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onPause() {
      super.onPause();
      // The MapView lifecycle is driven by hand: pause and resume are forwarded here, and
      // onDestroyView destroys the view and drops it. The null checks cover calls that arrive
      // after the view is gone.
      if(this.mapView != null) {
         this.mapView.onPause();
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      if(this.mapView != null) {
         this.mapView.onResume();
      }

      // The delegates are registered on every resume. Before the first resume, taps in these two
      // views do not reach this fragment.
      if(this.deliveryTypeView != null) {
         this.deliveryTypeView.setDelegate(this);
      }

      if(this.stepIndicator != null) {
         this.stepIndicator.setDelegate(this);
      }

   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // The map is destroyed first. The lines after it still read the old views to save what
      // restoreStep needs when a new view is built.
      if(this.mapView != null) {
         this.mapView.onDestroy();
         this.mapView = null;
      }

      // The indicator's step, not the field, is the value kept. The delivery change button's
      // earlier write to currentStep is overwritten here.
      this.currentStep = this.stepIndicator.getStep();
      CoreUtils.logDebug(UpdatedCheckoutFragmentTabletOrderFragment.class.getSimpleName(), " onDestroyView currentStepOfCheckout " + this.currentStep);
      this.savedName = this.nameField.getText().toString();
      this.savedEmail = this.emailField.getText().toString();
      this.savedPhone = this.phoneField.getText();
      // The short date and time labels hold the collapsed delivery summary, so they are saved only
      // on the payment step (3).
      if(this.stepIndicator.getStep() == 3) {
         this.savedDeliveryDate = this.deliveryShortDateLabel.getText().toString();
         this.savedDeliveryTime = this.deliveryShortTimeLabel.getText().toString();
      }

      // Clearing the map makes updatePickupMap request a new GoogleMap from the next MapView.
      this.googleMap = null;
   }

   private void bindMainScroll() {
      this.mainScroll = (ScrollView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_main_scroll);
   }

   private void bindContactsViews() {
      this.bindErrorView();
      this.bindContactsBlock();
   }

   private void bindContactsChangeButton() {
      this.contactsChangeButton = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_contacts_change_button);
      this.contactsChangeButton.setTypeface(FontManager.getTypeface(Font.Regular));
      // Going back to contacts reopens the delivery block in its editable form, then hides
      // delivery and payment, expands the contacts and shows the continue button again.
      // onStepSelected(1) runs the same sequence.
      this.contactsChangeButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            UpdatedCheckoutTabletMakeOrderFragment.this.setDeliveryEditMode(false);
            UpdatedCheckoutTabletMakeOrderFragment.this.resetToContactsStep();
            UpdatedCheckoutTabletMakeOrderFragment.this.updateContactsMode(false);
            UpdatedCheckoutTabletMakeOrderFragment.this.showMakeOrderButton();
         }
      });
      this.contactsShortLabel = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_contacts_short_label);
      this.contactsShortLabel.setTypeface(FontManager.getTypeface(Font.Regular));
      this.contactsShortLabel.setVisibility(View.GONE);
   }

   private void bindCouponViews() {
      this.couponBlock = (LinearLayout)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_coupon_block);
      this.couponField = (MaterialInputField)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_coupon_field);
      this.couponField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
      this.couponField.setTypeOfValidateField(TypeOfValidate.NONE);
      this.couponField.setHint("У меня есть промо-код");
      this.couponField.setSaveEnabled(true);
      // Done on the keyboard applies the code the same way as the right button.
      this.couponField.setEditorAction(EditorInfo.IME_ACTION_DONE, new OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if(actionId == EditorInfo.IME_ACTION_DONE) {
               UpdatedCheckoutTabletMakeOrderFragment.this.applyPromoCode(UpdatedCheckoutTabletMakeOrderFragment.this.couponField.getText().toString());
               handled = true;
            }

            return handled;
         }
      });
      this.couponField.setRightButtonText("Применить");
      this.couponField.setRightButtonClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            UpdatedCheckoutTabletMakeOrderFragment.this.applyPromoCode(UpdatedCheckoutTabletMakeOrderFragment.this.couponField.getText().toString());
         }
      });
      // The short-form coupon's error view is bound together with the coupon block.
      // showShortFormError writes to it.
      this.shortFormErrorView = (ApplicationErrorView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_short_form_error_view);
   }

   private void applyPromoCode(String promoCode) {
      // This handler serves the main coupon field of the short form. Only an exactly empty string
      // is rejected, so a code made only of spaces still reaches the host. A valid code puts the
      // continue button into its loading state before the host is called.
      if(promoCode.equals("")) {
         this.showShortFormError("Введите код купона");
      } else {
         this.makeOrderButton.showLoading();
         if(this.listener != null) {
            this.listener.onCouponApplied(promoCode);
         }
      }

   }

   private UpdatedCheckoutTabletMakeOrderFragment.State resolveBasketState(BasketDTO basket) {
      UpdatedCheckoutTabletMakeOrderFragment.State newState;
      // The checks run in order: null basket, empty basket, digital basket, then delivery options.
      // Example: a non-empty physical basket with no deliveries and no pickup points gives
      // SHORT_FORM_ONLY while shortFormMode is false, and SHORT_FORM while it is true. With any
      // delivery or pickup option, the switch alone picks between SHORT_FORM and FULL_FORM.
      if(basket == null) {
         newState = UpdatedCheckoutTabletMakeOrderFragment.State.UNDEFINED;
      } else if(basket.isEmpty()) {
         newState = UpdatedCheckoutTabletMakeOrderFragment.State.EMPTY_BASKET;
      } else if(basket.isDigitalBasket()) {
         newState = UpdatedCheckoutTabletMakeOrderFragment.State.DIGITAL_BASKET;
      } else {
         // without any delivery or pickup option only the short form can be offered
         boolean isNormal = !basket.availableDeliveries.isEmpty() || !basket.availablePickupPoints.isEmpty() || this.shortFormMode;
         if(isNormal) {
            if(this.shortFormMode) {
               newState = UpdatedCheckoutTabletMakeOrderFragment.State.SHORT_FORM;
            } else {
               newState = UpdatedCheckoutTabletMakeOrderFragment.State.FULL_FORM;
            }
         } else {
            newState = UpdatedCheckoutTabletMakeOrderFragment.State.SHORT_FORM_ONLY;
         }
      }

      return newState;
   }

   private void showCouponError(String errorMessage) {
      this.couponErrorView.setText(errorMessage);
      this.couponErrorView.setVisibility(View.VISIBLE);
   }

   private void showShortFormError(String errorMessage) {
      this.shortFormErrorView.setText(errorMessage);
      this.shortFormErrorView.setVisibility(View.VISIBLE);
   }

   private void applyCouponCode(String promoCode) {
      // The payment-step variant of applyPromoCode. Its errors go to couponErrorView, and it
      // clears focus instead of putting the continue button into a loading state.
      if(promoCode.equals("")) {
         this.showCouponError("Введите код купона!");
      } else {
         this.clearFieldFocus();
         if(this.listener != null) {
            this.listener.onCouponApplied(promoCode);
         }
      }

   }

   private void showFormError(String errorMessage) {
      this.errorView.setText(errorMessage);
      this.errorView.setVisibility(View.VISIBLE);
      // Of all the error helpers, only the general error also scrolls the page back to its top.
      this.mainScroll.scrollTo(0, 0);
   }

   private void showPaymentError(String errorMessage) {
      this.paymentErrorView.setText(errorMessage);
      this.paymentErrorView.setVisibility(View.VISIBLE);
   }

   private void hideErrorView() {
      this.errorView.setVisibility(View.GONE);
   }

   private void bindMakeOrderButton() {
      this.makeOrderButton = (MaterialStandardButton)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_make_order_button);
      this.makeOrderButton.setText("Продолжить");
      this.makeOrderButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // One button serves steps 1 and 2. Step 1 sends the contacts and waits for the host to
            // answer through updateContinueButton. Step 2 validates the delivery locally before
            // moving on. On step 3 the button is hidden, and any other step value does nothing.
            switch(UpdatedCheckoutTabletMakeOrderFragment.this.stepIndicator.getStep()) {
               case 1:
                  UpdatedCheckoutTabletMakeOrderFragment.this.submitForm(true);
                  break;
               case 2:
                  UpdatedCheckoutTabletMakeOrderFragment.this.completeDeliveryStep();
                  break;
            }

         }
      });
   }

   private void bindStepIndicator() {
      this.stepIndicator = (CheckoutStepIndicator)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_checkout_step_indicator);
      this.stepIndicator.applyContainerBackground();
   }

   /**
    * true collapses the contacts into a one-line summary and sets the window to adjustPan.
    * false expands the block, sets adjustResize and shows the form switch. The summary is the
    * email, the name, and "+7" followed by the phone text, separated by two spaces.
    */
   private void updateContactsMode(boolean readMode) {
      // Read mode hides the contacts block through showContactsEditing, and the change button and
      // one-line summary take its place. Both modes leave 40 dp of bottom padding on the delivery
      // container.
      if(readMode) {
         this.showContactsEditing();
         this.contactsChangeButton.setVisibility(View.VISIBLE);
         this.contactsShortLabel.setVisibility(View.VISIBLE);
         this.contactsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color_half_transparent));
         this.contactsShortLabel.setText(this.emailField.getText() + "  " + this.nameField.getText() + "  " + "+7" + this.phoneField.getText());
         this.deliveryMainContainer.setPadding(0, 0, 0, CoreUtils.dpToPx(40.0));
         this.formSwitch.setVisibility(View.GONE);
         this.firstStepMarginView.setVisibility(View.GONE);
      } else {
         this.contactsBlock.setVisibility(View.VISIBLE);
         // adjustResize shrinks the window when the keyboard opens, so the editable fields can be
         // scrolled into view. Read mode uses adjustPan, which only shifts the window.
         NavigationActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
         this.contactsChangeButton.setVisibility(View.GONE);
         this.contactsShortLabel.setVisibility(View.GONE);
         this.contactsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color));
         this.formSwitch.setVisibility(View.VISIBLE);
         this.firstStepMarginView.setVisibility(View.VISIBLE);
         this.deliveryMainContainer.setPadding(0, 0, 0, CoreUtils.dpToPx(40.0));
      }

      // Focus is cleared in both modes, so a field that has just been hidden does not keep the
      // focus.
      this.clearFieldFocus();
   }

   private void showContactsEditing() {
      NavigationActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      this.contactsBlock.setVisibility(View.GONE);
   }

   private void showDeliveryStep() {
      // updateContinueButton calls this once the host confirms the contacts.
      this.stepIndicator.setStep(2);
      this.deliveryMainContainer.setVisibility(View.VISIBLE);
   }

   private void resetToContactsStep() {
      // Both later sections are hidden here. They come back only through showDeliveryStep or
      // goToPaymentStep.
      this.stepIndicator.setStep(1);
      this.deliveryMainContainer.setVisibility(View.GONE);
      this.paymentContainer.setVisibility(View.GONE);
   }

   private void bindDeliveryViews() {
      this.deliveryMainContainer = (LinearLayout)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_delivery_main_container);
      this.deliveryErrorView = (ApplicationErrorView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_delivery_error_view);
      this.deliveryLabel = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_delivery_label);
      this.deliveryLabel.setTypeface(FontManager.getTypeface(Font.Regular));
      this.deliveryTypeView = (DeliveryTypeView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_delivery_type_view);
      this.servicesContainer = (LinearLayout)this.getSelfLayout().findViewById(R.id.servicesContainer);
      this.serviceLabel = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_delivery_service_label);
      this.serviceLabel.setTypeface(FontManager.getTypeface(Font.Regular));
      this.serviceAddressButton = (SimpleButtonWithChevron)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_delivery_service_address_button);
      // Unlimited lines, so a long installation address wraps instead of being cut off.
      this.serviceAddressButton.setMaxLines(Integer.MAX_VALUE);
      this.serviceAddressButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // The host decides how the installation address is edited. bindServices later shows
            // the result on this button.
            UpdatedCheckoutTabletMakeOrderFragment.this.listener.onServiceAddressClick();
         }
      });
   }

   private void bindDeliveryChangeViews() {
      this.hidingDeliveryBlock = (LinearLayout)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_hiding_delivery_block);
      this.deliveryChangeButton = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_delivery_change_button);
      this.deliveryChangeButton.setTypeface(FontManager.getTypeface(Font.Regular));
      this.deliveryChangeButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Going back to delivery: payment is hidden, the delivery block reopens in its
            // editable form, the continue button returns, and onDeliveryEdit tells the host.
            UpdatedCheckoutTabletMakeOrderFragment.this.currentStep = 2;
            UpdatedCheckoutTabletMakeOrderFragment.this.hidingDeliveryBlock.setVisibility(View.VISIBLE);
            UpdatedCheckoutTabletMakeOrderFragment.this.goBackToDelivery();
            UpdatedCheckoutTabletMakeOrderFragment.this.setDeliveryEditMode(false);
            UpdatedCheckoutTabletMakeOrderFragment.this.showMakeOrderButton();
            if(UpdatedCheckoutTabletMakeOrderFragment.this.listener != null) {
               UpdatedCheckoutTabletMakeOrderFragment.this.listener.onDeliveryEdit();
            }

         }
      });
      this.deliveryShortDateLabel = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_delivery_short_label_date);
      this.deliveryShortDateLabel.setTypeface(FontManager.getTypeface(Font.Regular));
      this.deliveryShortTimeLabel = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_delivery_short_label_time);
      this.deliveryShortTimeLabel.setTypeface(FontManager.getTypeface(Font.Regular));
   }

   private void bindPaymentViews() {
      this.paymentContainer = (LinearLayout)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_main_container);
      this.paymentErrorView = (ApplicationErrorView)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_error_view);
      this.paymentLabel = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_label);
      this.paymentLabel.setTypeface(FontManager.getTypeface(Font.Regular));
      this.bindPaymentTypeButtons();
      this.bindPaymentCouponViews();
      this.bindBonusViews();
   }

   private void bindPaymentTypeButtons() {
      this.paymentTypesBlock = (LinearLayout)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_types_block);
      this.cashPaymentView = (PaymentTypeView)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_cash_view);
      this.cashPaymentView.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            UpdatedCheckoutTabletMakeOrderFragment.this.clearFieldFocus();
            // A tap on an option that is already selected is ignored. Otherwise the host is asked
            // to switch, and the views change only when it reports back through
            // onPaymentTypeState.
            if(!UpdatedCheckoutTabletMakeOrderFragment.this.cashPaymentView.getState().equals(PaymentTypeView.State.SELECTED)) {
               if(UpdatedCheckoutTabletMakeOrderFragment.this.listener != null) {
                  UpdatedCheckoutTabletMakeOrderFragment.this.listener.onPaymentTypeSelected(PaymentType.Cash);
               }
            }

         }
      });
      this.paymentTypesDivider = this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_types_divider);
      this.cardPaymentView = (PaymentTypeView)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_card_view);
      this.cardPaymentView.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // The delivery type view is reset on every tap, before the check for an option that is
            // already selected.
            UpdatedCheckoutTabletMakeOrderFragment.this.refreshDeliveryView();
            if(!UpdatedCheckoutTabletMakeOrderFragment.this.cardPaymentView.getState().equals(PaymentTypeView.State.SELECTED)) {
               if(UpdatedCheckoutTabletMakeOrderFragment.this.listener != null) {
                  // Which card type to request depends on the server's current basket. So the
                  // basket is fetched and refreshed first, and the answer is handled on the main
                  // thread. A failure shows its message in the payment error view.
                  NormalBasketDataProvider.getInstance().fetchBasket().flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
                     @Override
                     public void onSubscribe(Disposable d) {
                     }

                     @Override
                     public void onNext(BasketDTO basketDTO) {
                        // This is the default card type. It is replaced by the other one when the
                        // refreshed basket reports that one as available.
                        PaymentType targetPaymentType = PaymentType.RaiffeisenCreditCard;
                        if(basketDTO.isSberbankAvailable()) {
                           targetPaymentType = PaymentType.SberbankCreditCard;
                        }

                        UpdatedCheckoutTabletMakeOrderFragment.this.listener.onPaymentTypeSelected(targetPaymentType);
                     }

                     @Override
                     public void onError(Throwable e) {
                        UpdatedCheckoutTabletMakeOrderFragment.this.showPaymentError(e.getMessage());
                     }

                     @Override
                     public void onComplete() {
                     }
                  });
               }
            }

         }
      });
      this.mastercardPaymentView = (PaymentTypeView)this.getSelfLayout().findViewById(R.id.checkout_payment_fragment_payment_type_mastercard_tablet);
      this.mastercardPaymentView.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if(!UpdatedCheckoutTabletMakeOrderFragment.this.mastercardPaymentView.getState().equals(PaymentTypeView.State.SELECTED)) {
               UpdatedCheckoutTabletMakeOrderFragment.this.listener.onPaymentTypeSelected(PaymentType.Mastercard);
            }

         }
      });
   }

   private void bindPaymentCouponViews() {
      this.paymentCouponBlock = (LinearLayout)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_coupon_block);
      this.paymentCouponField = (MaterialInputField)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_coupon_field);
      this.paymentCouponField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
      this.paymentCouponField.setTypeOfValidateField(TypeOfValidate.NONE);
      this.paymentCouponField.setHint("У меня есть промо-код");
      this.paymentCouponField.setEditorAction(EditorInfo.IME_ACTION_DONE, new OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if(actionId == EditorInfo.IME_ACTION_DONE) {
               UpdatedCheckoutTabletMakeOrderFragment.this.applyCouponCode(UpdatedCheckoutTabletMakeOrderFragment.this.paymentCouponField.getText().toString());
               handled = true;
            }

            return handled;
         }
      });
      this.paymentCouponField.setRightButtonText("Применить");
      this.paymentCouponField.setRightButtonClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            UpdatedCheckoutTabletMakeOrderFragment.this.applyCouponCode(UpdatedCheckoutTabletMakeOrderFragment.this.paymentCouponField.getText().toString());
         }
      });
      // couponErrorView belongs to the payment-step coupon, and showCouponError writes to it.
      this.couponErrorView = (ApplicationErrorView)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_coupon_error_view);
   }

   private void bindBonusViews() {
      this.bonusBlock = (LinearLayout)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_bonus_block);
      // The bonus block and field start disabled. bindBonusState enables the field only for an
      // eligible user with a positive balance and a positive basket limit.
      this.bonusBlock.setEnabled(false);
      this.bonusField = (MaterialInputField)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_bonus_field);
      // Together with the 7-character limit the largest value is 9,999,999.
      this.bonusField.setInputType(InputType.TYPE_CLASS_NUMBER);
      this.bonusField.setTypeOfValidateField(TypeOfValidate.NONE);
      this.bonusField.setLimitForInputText(7);
      this.bonusField.setHint("Бонусами ShopPoints");
      this.bonusField.setEnabled(false);
      this.bonusField.setEditorAction(EditorInfo.IME_ACTION_DONE, new OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if(actionId == EditorInfo.IME_ACTION_DONE) {
               UpdatedCheckoutTabletMakeOrderFragment.this.applyBonuses(UpdatedCheckoutTabletMakeOrderFragment.this.bonusField.getText().toString());
               handled = true;
            }

            return handled;
         }
      });
      this.bonusField.setRightButtonText("Пересчитать");
      this.bonusField.setRightButtonClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            UpdatedCheckoutTabletMakeOrderFragment.this.applyBonuses(UpdatedCheckoutTabletMakeOrderFragment.this.bonusField.getText().toString());
         }
      });
      this.bonusInfoLabel = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_bonus_info_label);
      this.bonusInfoLabel.setTypeface(FontManager.getTypeface(Font.Light));
      this.bonusAmountLabel = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_tablet_make_order_fragment_payment_bonus_info_label_amount_bonuses);
      this.bonusAmountLabel.setTypeface(FontManager.getTypeface(Font.Light));
   }

   private void restoreStep() {
      // Step 2: the contacts are put back and collapsed and the delivery block is shown.
      // submitForm(false) then tells the host through onContactsEdit instead of sending the
      // contacts again.
      if(this.currentStep == 2) {
         this.restoreContactsFields();
         this.updateContactsMode(true);
         this.deliveryMainContainer.setVisibility(View.VISIBLE);
         this.formSwitch.setVisibility(View.GONE);
         this.firstStepMarginView.setVisibility(View.GONE);
         this.submitForm(false);
      } else if(this.currentStep == 3) {
         // Step 3 also puts back the short delivery labels and collapses delivery. It then reruns
         // completeDeliveryStep, which validates the current basket and, if valid, calls
         // onMakeOrder and shows payment. The continue button is hidden whatever the validation
         // result.
         this.restoreContactsFields();
         this.updateContactsMode(true);
         this.restoreDeliveryFields();
         this.setDeliveryEditMode(true);
         this.deliveryMainContainer.setVisibility(View.VISIBLE);
         this.formSwitch.setVisibility(View.GONE);
         this.firstStepMarginView.setVisibility(View.GONE);
         this.setDeliveryEditMode(true);
         this.completeDeliveryStep();
         this.hideMakeOrderButton();
      }

   }

   private void restoreContactsFields() {
      // The saved values are those of the last onDestroyView or fillContacts, whichever ran later.
      this.nameField.setText(this.savedName);
      this.emailField.setText(this.savedEmail);
      this.phoneField.setText(this.savedPhone);
   }

   private void restoreDeliveryFields() {
      this.deliveryShortDateLabel.setText(this.savedDeliveryDate);
      this.deliveryShortTimeLabel.setText(this.savedDeliveryTime);
   }

   private void updatePaymentTypeStates(UpdatedCheckoutFragmentTablet.State state, PaymentType paymentType, String message) {
      // Each state changes the chosen option and the other two. IN_PROGRESS puts a spinner on the
      // chosen option and unselects and disables the others, so no second choice can start while
      // one is pending. DATA_FETCHED marks the chosen option selected and re-enables the others,
      // and ERROR unselects it and re-enables the others. The data provider classifies a type from
      // its string, so any credit-card type maps to cardPaymentView. A type that matches none of
      // the three changes nothing.
      switch(state) {
         case DATA_FETCHED:
            if(paymentType == PaymentType.Cash) {
               this.cashPaymentView.setState(PaymentTypeView.State.SELECTED);
               this.cardPaymentView.setEnabled(true);
               this.mastercardPaymentView.setEnabled(true);
            } else if(NormalBasketDataProvider.getInstance().isCreditCardPayment(paymentType.toString())) {
               this.cardPaymentView.setState(PaymentTypeView.State.SELECTED);
               this.cashPaymentView.setEnabled(true);
               this.mastercardPaymentView.setEnabled(true);
            } else if(NormalBasketDataProvider.getInstance().isMastercardPayment(paymentType.toString())) {
               this.mastercardPaymentView.setState(PaymentTypeView.State.SELECTED);
               this.cashPaymentView.setEnabled(true);
               this.cardPaymentView.setEnabled(true);
            }
            break;
         case ERROR:
            if(paymentType == PaymentType.Cash) {
               this.cashPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               this.cardPaymentView.setEnabled(true);
               this.mastercardPaymentView.setEnabled(true);
            } else if(NormalBasketDataProvider.getInstance().isCreditCardPayment(paymentType.toString())) {
               this.cardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               this.cashPaymentView.setEnabled(true);
               this.mastercardPaymentView.setEnabled(true);
            } else if(NormalBasketDataProvider.getInstance().isMastercardPayment(paymentType.toString())) {
               this.mastercardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               this.cashPaymentView.setEnabled(true);
               this.cardPaymentView.setEnabled(true);
            }
            break;
         case IN_PROGRESS:
            if(paymentType == PaymentType.Cash) {
               this.cashPaymentView.setState(PaymentTypeView.State.IN_PROGRESS);
               this.cardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               this.cardPaymentView.setEnabled(false);
               this.mastercardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               this.mastercardPaymentView.setEnabled(false);
            } else if(NormalBasketDataProvider.getInstance().isCreditCardPayment(paymentType.toString())) {
               this.cardPaymentView.setState(PaymentTypeView.State.IN_PROGRESS);
               this.cashPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               this.cashPaymentView.setEnabled(false);
               this.mastercardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               this.mastercardPaymentView.setEnabled(false);
            } else if(NormalBasketDataProvider.getInstance().isMastercardPayment(paymentType.toString())) {
               this.mastercardPaymentView.setState(PaymentTypeView.State.IN_PROGRESS);
               this.cashPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               this.cashPaymentView.setEnabled(false);
               this.cardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               this.cardPaymentView.setEnabled(false);
            }
            break;
         default:
            break;
      }

   }

   private void applyBonuses(String bonuses) {
      CoreUtils.hideKeyboard();
      // The checks run in order and stop at the first failure: empty, exactly "0", above the
      // balance, above the basket limit. Example with a balance of 500 and a limit of 300: "400"
      // fails on the limit with bonusLimitMessage(300), while "250" resets the field state and
      // sends 250 to the host.
      if(bonuses.equals("")) {
         CoreUtils.showSnackbar("Введите количество бонусов");
         this.bonusField.showErrorState();
      } else if(bonuses.equals("0")) {
         CoreUtils.showSnackbar("Количество бонусов должно быть больше 0");
         this.bonusField.showErrorState();
      } else if(Integer.parseInt(bonuses) > this.bonusBalance) {
         CoreUtils.showSnackbar("Указанная сумма бонусов больше вашего баланса");
         this.bonusField.showErrorState();
      } else if(Integer.parseInt(bonuses) > this.maxBonusesForBasket) {
         CoreUtils.showSnackbar(BasketUtils.bonusLimitMessage(this.maxBonusesForBasket));
         this.bonusField.showErrorState();
      } else {
         this.bonusField.refreshState();
         if(this.listener != null) {
            this.listener.onBonusesApplied(Integer.valueOf(this.bonusField.getText().toString()).intValue());
         }
      }

   }

   private void bindNavbar() {
      this.navbarTitle = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_pseudo_navbar_title);
      this.navbarTitle.setTypeface(FontManager.getTypeface(Font.Regular));
      this.backButton = (ImageButton)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_pseudo_navbar_back_button);
      this.backButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            UpdatedCheckoutTabletMakeOrderFragment.this.listener.onBackPressed();
         }
      });
   }

   public void setOrderListener(UpdatedCheckoutTabletMakeOrderFragment.OrderListener listener) {
      // Replaces the previous host. Only one listener is kept.
      this.listener = listener;
   }

   private void bindErrorView() {
      this.errorView = (ApplicationErrorView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_error_view);
   }

   private void bindContactsBlock() {
      this.contactsLabel = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_contacts_label);
      this.contactsLabel.setTypeface(FontManager.getTypeface(Font.Regular));
      this.contactsBlock = (LinearLayout)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_contacts_block);
      this.bindEmailField();
      this.bindNameField();
      this.bindPhoneField();
      this.bindFormSwitch();
   }

   private void bindEmailField() {
      this.emailField = (MaterialInputField)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_email_field);
      // The email-address variation matches the EMAIL validation.
      this.emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      this.emailField.setTypeOfValidateField(TypeOfValidate.EMAIL);
      this.emailField.setSaveEnabled(true);
      this.emailField.setHint("Электронная почта");
      this.emailField.addTextWatcher(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
         }
      });
   }

   private void bindNameField() {
      this.nameField = (MaterialInputField)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_name_field);
      // Sentence capitalisation applies to the name. Its NON_NULL rule is checked through
      // validate(true) in updateContinueButton's ERROR case.
      this.nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      this.nameField.setTypeOfValidateField(TypeOfValidate.NON_NULL);
      this.nameField.setSaveEnabled(true);
      this.nameField.setHint("Имя");
      this.nameField.addTextWatcher(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
         }
      });
   }

   private void bindPhoneField() {
      this.phoneField = (MaterialPhoneInputField)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_phone_field);
      this.phoneField.setHint("Телефон");
      this.phoneField.setSaveEnabled(true);
      // Done on the phone field only hides the keyboard. The contacts are sent only by the
      // continue button.
      this.phoneField.setEditorAction(EditorInfo.IME_ACTION_DONE, new OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if(actionId == EditorInfo.IME_ACTION_DONE) {
               CoreUtils.hideKeyboard();
               handled = true;
            }

            return handled;
         }
      });
      // clearFieldFocus moves focus to this view, so it must be bound before the first
      // clearFieldFocus call.
      this.focusableView = this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_focusable_view);
   }

   private void bindFormSwitch() {
      this.formSwitch = (SwitchCompat)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_form_switch_button);
      this.formSwitch.setTypeface(FontManager.getTypeface(Font.Regular));
      // Checked means the short form and unchecked means the stepped form. Only user changes and
      // later setChecked calls reach this listener.
      this.formSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
               UpdatedCheckoutTabletMakeOrderFragment.this.onFormEnabled();
            } else {
               UpdatedCheckoutTabletMakeOrderFragment.this.onFormDisabled();
            }

         }
      });
      // The thumb and the track are tinted from the two-entry state lists: gray when unchecked,
      // pink when checked.
      Drawable thumb = this.formSwitch.getThumbDrawable();
      DrawableCompat.setTintList(DrawableCompat.wrap(thumb), new ColorStateList(checkedStates, thumbColors));
      Drawable track = this.formSwitch.getTrackDrawable();
      DrawableCompat.setTintList(DrawableCompat.wrap(track), new ColorStateList(checkedStates, trackColors));
      // The checked state from the layout only seeds shortFormMode here. It calls neither
      // onFormEnabled nor onFormDisabled.
      this.shortFormMode = this.formSwitch.isChecked();
      this.shortFormOnlyLabel = (TextView)this.getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_fragment_short_form_only_label);
      this.shortFormOnlyLabel.setTypeface(FontManager.getTypeface(Font.Light));
      this.firstStepMarginView = this.getSelfLayout().findViewById(R.id.firstStepMarginView);
   }

   private void onFormEnabled() {
      // Short form: the step indicator and continue button disappear and the coupon block appears.
      // onStepVisibilityChanged(true) and onFormOn then tell the host. Unlike onFormDisabled, this
      // path leaves shortFormMode as it is.
      this.hideContinueAndStepIndicator();
      this.showCouponBlock();
      this.notifyFormToggled(true);
      this.clearFieldFocus();
      if(this.listener != null) {
         this.listener.onFormOn();
      }

   }

   private void onFormDisabled() {
      this.showContinueAndStepIndicator();
      this.hideCouponBlock();
      this.notifyFormToggled(false);
      this.clearFieldFocus();
      // Clearing the mode means the next resolveBasketState returns FULL_FORM or SHORT_FORM_ONLY,
      // never SHORT_FORM.
      this.shortFormMode = false;
      if(this.listener != null) {
         this.listener.onFormOff();
      }

   }

   private void hideContinueAndStepIndicator() {
      CoreUtils.logDebug(UpdatedCheckoutTabletMakeOrderFragment.class.getSimpleName(), "hideContinueAndStepIndicator continueButton GONE");
      this.makeOrderButton.setVisibility(View.GONE);
      this.stepIndicator.setVisibility(View.GONE);
   }

   private void showCouponBlock() {
      this.couponBlock.setVisibility(View.VISIBLE);
   }

   private void notifyFormToggled(boolean disabled) {
      // Calls the listener without a null check. true is sent for the short-form and digital
      // layouts, and false when the stepped form and the continue button return.
      this.listener.onStepVisibilityChanged(disabled);
   }

   private void showContinueAndStepIndicator() {
      CoreUtils.logDebug(UpdatedCheckoutTabletMakeOrderFragment.class.getSimpleName(), "showContinueAndStepIndicator continueButton VISIBILITY");
      this.makeOrderButton.setVisibility(View.VISIBLE);
      this.stepIndicator.setVisibility(View.VISIBLE);
   }

   private void hideCouponBlock() {
      this.couponBlock.setVisibility(View.GONE);
   }

   private void clearFieldFocus() {
      // All five views must be bound. The focusable view takes the focus, so none of the inputs
      // keeps it.
      this.emailField.clearFocus();
      this.nameField.clearFocus();
      this.phoneField.clearFocus();
      this.couponField.clearFocus();
      this.focusableView.requestFocus();
   }

   public void setContactsData(ContactsDataDTO contacts) {
      // The DTO is kept for its userId, which collectContactsData copies into the DTO it builds.
      this.contactsData = contacts;
      this.fillContacts(contacts);
   }

   public int getCurrentStep() {
      return this.currentStep;
   }

   public ContactsDataDTO collectContactsData() {
      // Reads the live field texts. userId stays null when setContactsData was never called.
      String email = this.emailField.getText().toString();
      String name = this.nameField.getText().toString();
      String phone = this.phoneField.getText().toString();
      String userId = null;
      if(this.contactsData != null) {
         userId = this.contactsData.userId;
      }

      return new ContactsDataDTO(email, name, phone, userId);
   }

   public void setCurrentStep(int step) {
      // Replays the step at once on the current views, so the view must already exist.
      this.currentStep = step;
      this.restoreStep();
   }

   public void onBasketUpdated(BasketDTO basket) {
      this.basket = basket;
      // resolveBasketState is called again for each use below. Its result depends only on basket
      // and shortFormMode, and neither changes between these calls.
      this.updateFormSwitch(this.resolveBasketState(basket));
      // The counter is shown only while the review splitter holds parts. Example: current index 2
      // and total 3 put "(2 из 3)" after the title.
      if(BasketReviewSplitter.getInstance().getTotal() > 0) {
         this.navbarTitle.setText("Оформление заказа (" + BasketReviewSplitter.getInstance().getCurrentIndex() + " из " + BasketReviewSplitter.getInstance().getTotal() + ")");
      }

      this.updateScreenState(this.resolveBasketState(basket));
      // Digital baskets skip the delivery, service and coupon binding. The pending flag makes the
      // hide happen once after markDigitalBasketPending.
      if(this.resolveBasketState(basket) == UpdatedCheckoutTabletMakeOrderFragment.State.DIGITAL_BASKET) {
         if(this.digitalBasketPending) {
            this.digitalBasketPending = false;
            this.hideDigitalBasketViews();
         }
      } else {
         // For every other state the delivery summary, the service list and the coupon are
         // redrawn, all error views are cleared, and the delivery type view is enabled.
         this.bindDeliveryInfo(basket);
         this.bindServices(basket);
         this.hideAllErrors();
         this.updateCouponSection(UpdatedCheckoutFragmentTablet.State.DATA_FETCHED, basket);
         this.deliveryTypeView.setEnabled(true);
      }

   }

   public void markDigitalBasketPending() {
      // Marks the next digital-basket update to hide the delivery, payment and switch views.
      this.digitalBasketPending = true;
   }

   private void hideDigitalBasketViews() {
      // Expands the contacts first, then hides every section after them. The payment types section
      // keeps whatever updateScreenState set.
      this.updateContactsMode(false);
      this.deliveryMainContainer.setVisibility(View.GONE);
      this.formSwitch.setVisibility(View.GONE);
      this.firstStepMarginView.setVisibility(View.GONE);
      this.servicesContainer.setVisibility(View.GONE);
      this.paymentContainer.setVisibility(View.GONE);
   }

   public void renderBasketState(BasketDTO basket, UpdatedCheckoutFragmentTablet.State state) {
      this.basket = basket;
      switch(state) {
         case DATA_FETCHED:
            this.showDataFetched(basket);
            break;
         case IN_PROGRESS:
            this.showInProgress();
            break;
         case ERROR:
            // ERROR reads basket.error, so the host must pass the basket that carries the error.
            this.showError(basket.error.getMessage());
            break;
         default:
            break;
      }

   }

   public void applyBasketDelivery(BasketDTO basketDTO) {
      // shortFormMode is set to true even when basketDTO is null. The delivery type view is reset
      // only for a non-null basket.
      this.basket = basketDTO;
      if(basketDTO != null) {
         this.basket = basketDTO;
         this.deliveryTypeView.resetState();
      }

      this.shortFormMode = true;
   }

   private void updateScreenState(UpdatedCheckoutTabletMakeOrderFragment.State updatedState) {
      switch(updatedState) {
         // The digital layout shows the payment types section and hides the step controls, and it
         // tells the host that they are hidden.
         case DIGITAL_BASKET:
            this.paymentTypesSection.setVisibility(View.VISIBLE);
            this.couponBlock.setVisibility(View.GONE);
            this.stepIndicator.setVisibility(View.GONE);
            this.makeOrderButton.setVisibility(View.GONE);
            this.notifyFormToggled(true);
            this.contactsLabel.setText("КОНТАКТНАЯ ИНФОРМАЦИЯ");
            break;
         case SHORT_FORM:
            this.paymentTypesSection.setVisibility(View.GONE);
            this.stepIndicator.setVisibility(View.GONE);
            this.makeOrderButton.setVisibility(View.GONE);
            this.contactsLabel.setText("КОНТАКТНАЯ ИНФОРМАЦИЯ");
            break;
         // The full form keeps the continue button hidden on step 3, where payment has no continue
         // action.
         case FULL_FORM:
            this.paymentTypesSection.setVisibility(View.GONE);
            this.stepIndicator.setVisibility(View.VISIBLE);
            CoreUtils.logDebug(UpdatedCheckoutTabletMakeOrderFragment.class.getSimpleName(), "updateCurrentScreenState continueButton ??");
            if(this.stepIndicator.getStep() == 3) {
               this.makeOrderButton.setVisibility(View.GONE);
            } else {
               this.makeOrderButton.setVisibility(View.VISIBLE);
            }

            this.contactsLabel.setText("1. КОНТАКТНАЯ ИНФОРМАЦИЯ");
            break;
         // SHORT_FORM_ONLY has no switch, so this case applies the same view changes as
         // onFormEnabled, without calling onFormOn.
         case SHORT_FORM_ONLY:
            this.paymentTypesSection.setVisibility(View.GONE);
            this.hideContinueAndStepIndicator();
            this.showCouponBlock();
            this.contactsLabel.setText("КОНТАКТНАЯ ИНФОРМАЦИЯ");
            this.notifyFormToggled(true);
            this.clearFieldFocus();
            break;
         // UNDEFINED, EMPTY_BASKET and CRITICAL_ERROR fall through to here and get the stepped
         // layout.
         default:
            this.paymentTypesSection.setVisibility(View.GONE);
            this.stepIndicator.setVisibility(View.VISIBLE);
            this.makeOrderButton.setVisibility(View.VISIBLE);
            this.contactsLabel.setText("1. КОНТАКТНАЯ ИНФОРМАЦИЯ");
      }

   }

   private void showInProgress() {
      // Locks the form with setFormEnabled(true) while a basket request runs. The coupon is
      // updated with a null basket, which resolveBasketState treats as UNDEFINED, so the switch
      // alone decides which coupon field is refreshed.
      this.hideAllErrors();
      CoreUtils.hideKeyboard();
      this.clearFieldFocus();
      this.setFormEnabled(true);
      this.updateCouponSection(UpdatedCheckoutFragmentTablet.State.IN_PROGRESS, null);
   }

   private void showDataFetched(BasketDTO basketDTO) {
      // Unlocks the form and redraws the coupon from the fetched basket.
      this.makeOrderButton.enable();
      this.setFormEnabled(false);
      this.updateCouponSection(UpdatedCheckoutFragmentTablet.State.DATA_FETCHED, basketDTO);
   }

   private void showError(String errorMessage) {
      this.setFormEnabled(false);
      this.makeOrderButton.enable();
      if(this.basket != null) {
         // The message goes to the coupon that is on screen: the short-form coupon when the switch
         // is on or its block is visible, otherwise the payment coupon. With no basket, no message
         // is shown.
         if(this.formSwitch.isChecked()) {
            this.couponField.showErrorState();
            this.showShortFormError(errorMessage);
         } else if(this.couponBlock.getVisibility() == View.VISIBLE) {
            this.couponField.showErrorState();
            this.showShortFormError(errorMessage);
         } else {
            this.paymentCouponField.showErrorState();
            this.showCouponError(errorMessage);
         }
      }

   }

   // true locks the inputs while a request is running, false unlocks them
   private void setFormEnabled(boolean showError) {
      if(showError) {
         // Only the cash and card views, the contact fields, the switch and, once bonuses are
         // enabled, the bonus field are toggled. The third payment view is not touched.
         this.cashPaymentView.setEnabled(false);
         this.cardPaymentView.setEnabled(false);
         if(this.bonusesApplied) {
            this.bonusField.setEnabled(false);
         }

         this.nameField.setEnabled(false);
         this.emailField.setEnabled(false);
         this.phoneField.setEnabled(false);
         this.formSwitch.setEnabled(false);
      } else {
         this.cashPaymentView.setEnabled(true);
         this.cardPaymentView.setEnabled(true);
         if(this.bonusesApplied) {
            this.bonusField.setEnabled(true);
         }

         this.nameField.setEnabled(true);
         this.emailField.setEnabled(true);
         this.phoneField.setEnabled(true);
         this.formSwitch.setEnabled(true);
      }

   }

   private void updateCouponSection(UpdatedCheckoutFragmentTablet.State state, BasketDTO basketDTO) {
      // Example: with the switch off and a basket that has delivery options, the payment-step
      // coupon is updated. With the switch on, or with a basket that has neither delivery nor
      // pickup, the main coupon is updated.
      if(this.resolveBasketState(basketDTO) != UpdatedCheckoutTabletMakeOrderFragment.State.SHORT_FORM_ONLY && !this.formSwitch.isChecked()) {
         this.updatePaymentCoupon(state, basketDTO);
      } else {
         this.updateMainCoupon(state, basketDTO);
      }

   }

   private void updateMainCoupon(UpdatedCheckoutFragmentTablet.State state, BasketDTO basketDTO) {
      switch(state) {
         case DATA_FETCHED:
            // A code stored on the basket is written back and marked valid. Otherwise the field
            // returns to its neutral state. basketDTO must be non-null on this path.
            BasketCouponDTO couponDTO = basketDTO.couponInfo;
            this.couponBlock.setVisibility(View.VISIBLE);
            if(couponDTO != null && couponDTO.couponCode != null) {
               this.couponField.setText(couponDTO.couponCode);
               this.couponField.showValidState();
            } else {
               this.couponField.refreshState();
            }
            break;
         // During a request the main coupon block is refreshed only while the short form is on.
         case IN_PROGRESS:
            if(this.formSwitch.isChecked()) {
               this.couponBlock.setVisibility(View.VISIBLE);
               this.couponField.refreshState();
            }
            break;
         default:
            if(this.formSwitch.isChecked()) {
               ;
            }
      }

   }

   private void updatePaymentCoupon(UpdatedCheckoutFragmentTablet.State state, BasketDTO basketDTO) {
      switch(state) {
         case DATA_FETCHED:
            BasketCouponDTO couponDTO = basketDTO.couponInfo;
            this.paymentCouponBlock.setVisibility(View.VISIBLE);
            if(couponDTO != null && couponDTO.couponCode != null) {
               this.paymentCouponField.setText(couponDTO.couponCode);
               this.paymentCouponField.showValidState();
            } else {
               this.paymentCouponField.refreshState();
            }
            break;
         case IN_PROGRESS:
            this.paymentCouponBlock.setVisibility(View.VISIBLE);
            this.paymentCouponField.refreshState();
            break;
         // Any state other than DATA_FETCHED and IN_PROGRESS hides the payment coupon block.
         default:
            this.paymentCouponBlock.setVisibility(View.GONE);
      }

   }

   /**
    * Shows a fixed "no payment method chosen" message in the payment error view.
    */
   public void showPaymentNotSelected() {
      this.showPaymentError("Способ оплаты не выбран");
   }

   public void showGeneralError(String message) {
      this.showFormError(message);
   }

   public void onPaymentTypeState(UpdatedCheckoutFragmentTablet.State state, PaymentType paymentType, String message) {
      this.updatePaymentTypeStates(state, paymentType, message);
   }

   private void fillContacts(ContactsDataDTO data) {
      // Only non-null values overwrite the fields, but all three saved copies are replaced. So a
      // null email clears savedEmail while the email field keeps its text.
      if(data != null) {
         String email = data.email;
         String name = data.getUserName();
         String phone = data.phoneNormalized;
         if(this.emailField != null && email != null) {
            this.emailField.setText(email);
         }

         if(this.nameField != null && name != null) {
            this.nameField.setText(name);
         }

         if(this.phoneField != null && phone != null) {
            this.phoneField.setText(phone);
         }

         this.clearFieldFocus();
         this.savedName = name;
         this.savedEmail = email;
         this.savedPhone = phone;
      }

   }

   private void bindDeliveryInfo(BasketDTO basketDTO) {
      this.setFormEnabled(false);
      if(basketDTO != null) {
         this.basket = basketDTO;
         int pickupCount = basketDTO.getPickupPointsCount();
         int deliveryMin = basketDTO.getDeliveryMinPrice();
         String pickupAddress = basketDTO.getPickupAddress();
         String deliveryAddress = basketDTO.getDeliveryAddress();
         Date deliveryDate = basketDTO.getDeliveryDate();
         // Priority is a chosen pickup address, then a chosen delivery address, then the choice
         // buttons, then an error. For pickup, the short labels get the pickup date with an empty
         // time. For delivery, they get the date and the current interval's time text, and only
         // when both exist.
         if(pickupAddress != null) {
            basketDTO.getPickupPrice();
            this.deliveryTypeView.setPickupData(basketDTO.getPickupPoint());
            this.setDeliveryDate(CoreUtils.formatDate(basketDTO.getPickupDateTimeAvailable(), "dd MMMM yyyy (EE)"), "");
            this.deliveryTypeView.setEnabled(true);
            this.deliveryTypeView.setVisibility(View.VISIBLE);
         } else if(deliveryAddress != null) {
            basketDTO.getDeliveryPrice();
            this.deliveryTypeView.setDeliveryData(basketDTO);
            this.deliveryTypeView.setEnabled(true);
            this.deliveryTypeView.setVisibility(View.VISIBLE);
            if(deliveryDate != null) {
               DeliveryIntervalDTO intervalDTO = basketDTO.getCurrentDeliveryInterval();
               if(intervalDTO != null) {
                  this.setDeliveryDate(CoreUtils.formatDate(deliveryDate, "dd MMMM yyyy (EE)"), intervalDTO.timeString);
               }
            }
         } else if(pickupCount > 0 || deliveryMin >= 0) {
            // A negative minimum price counts as having no delivery price. Example: a pickupCount
            // of 0 and a deliveryMin of 0 show the pickup button without a count and the delivery
            // button with price 0. A pickupCount of 3 and a deliveryMin of -1 show 3 pickups and
            // the delivery button without a price.
            if(pickupCount > 0) {
               this.deliveryTypeView.showPickupButton(pickupCount);
            } else {
               this.deliveryTypeView.showPickupButtonWithoutPrice();
            }

            if(deliveryMin >= 0) {
               this.deliveryTypeView.showDeliveryButton(deliveryMin);
            } else {
               this.deliveryTypeView.showDeliveryButtonWithoutPrice();
            }

            this.deliveryTypeView.setEnabled(true);
            this.deliveryTypeView.setVisibility(View.VISIBLE);
         } else {
            this.showDeliveryError("Отсутствуют данные о доставке и самовывозе");
            this.deliveryTypeView.setVisibility(View.GONE);
         }

         // The map is updated in every branch. Without a pickup address it is hidden.
         this.updatePickupMap(pickupAddress, basketDTO.getPickupPoint());
      }

   }

   private void updatePickupMap(String pickupAddress, PickupPointDTO pickup) {
      if(pickupAddress != null && pickup != null) {
         // Nothing happens without a MapView, which is the case after onDestroyView.
         if(this.mapView != null) {
            this.mapView.onResume();
            // The map is shown, and its overlay made clickable, only on the delivery step. On
            // other steps it is hidden and googleMap is dropped, so returning to step 2 loads the
            // map again.
            if(this.stepIndicator.getStep() == 2) {
               this.pickupContainer.setVisibility(View.VISIBLE);
               this.mapClickView.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     if(UpdatedCheckoutTabletMakeOrderFragment.this.listener != null) {
                        UpdatedCheckoutTabletMakeOrderFragment.this.listener.onPickupSelected(pickup);
                     }

                  }
               });
            } else {
               this.pickupContainer.setVisibility(View.GONE);
               this.googleMap = null;
            }

            // A map is requested only when none is held. The callback stores it, turns off
            // location, controls, toolbar and gestures, and then draws the pickup point. Any
            // exception there hides the map area and shows a snackbar.
            if(this.googleMap == null) {
               this.mapView.setClickable(false);
               this.mapView.getMapAsync(new OnMapReadyCallback() {
                  @Override
                  public void onMapReady(GoogleMap googleMap) {
                     try {
                        UpdatedCheckoutTabletMakeOrderFragment.this.googleMap = googleMap;
                        UpdatedCheckoutTabletMakeOrderFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        UpdatedCheckoutTabletMakeOrderFragment.this.googleMap.setMyLocationEnabled(false);
                        UpdatedCheckoutTabletMakeOrderFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        UpdatedCheckoutTabletMakeOrderFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
                        UpdatedCheckoutTabletMakeOrderFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                        UpdatedCheckoutTabletMakeOrderFragment.this.googleMap.getUiSettings().setAllGesturesEnabled(false);
                        MapsInitializer.initialize(AppContextHolder.context);
                        UpdatedCheckoutTabletMakeOrderFragment.this.showPickupOnMap(pickup);
                     } catch (Exception e) {
                        UpdatedCheckoutTabletMakeOrderFragment.this.pickupContainer.setVisibility(View.GONE);
                        CoreUtils.showSnackbar("Невозможно проинициализировать карту");
                     }

                  }
               });
            }

            // The route text is refreshed even while the map is still loading or hidden.
            this.showRouteText(pickup);
         }
      } else {
         this.pickupContainer.setVisibility(View.GONE);
      }

   }

   private void showRouteText(PickupPointDTO pickupPointDTO) {
      // A null or empty walking-route text hides the whole route block.
      if(pickupPointDTO.pedestrainRouteText != null && !pickupPointDTO.pedestrainRouteText.isEmpty()) {
         this.routeContainer.setVisibility(View.VISIBLE);
         this.routeText.setText(pickupPointDTO.pedestrainRouteText);
      } else {
         this.routeContainer.setVisibility(View.GONE);
      }

   }

   private void showPickupOnMap(PickupPointDTO pickup) {
      // Does nothing until a map is held. Old markers are cleared, and the camera jumps without
      // animation to zoom level 11 on the single point.
      if(this.googleMap != null) {
         this.googleMap.clear();
         LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
         LatLng latLng = new LatLng(pickup.latitude, pickup.longitude);
         int iconId = PickupPointsAdapter.getMarkerIcon(pickup);
         Marker marker = this.googleMap.addMarker((new MarkerOptions()).position(latLng).icon(BitmapDescriptorFactory.fromResource(iconId)));
         marker.setPosition(latLng);
         latLngBuilder.include(latLng);
         this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11.0F));
      }

   }

   public void bindServices(BasketDTO basket) {
      this.basket = basket;
      // When there are services, the address button shows the stored installation address, or a
      // prompt when that address is null or empty, and the list is rebuilt from scratch.
      if(basket != null && basket.hasServices()) {
         if(basket.serviceAddress != null && !basket.serviceAddress.equals("")) {
            this.serviceAddressButton.setMainText(basket.serviceAddress);
         } else {
            this.serviceAddressButton.setMainText("Укажите адрес установки");
         }

         this.serviceLabel.setVisibility(View.VISIBLE);
         this.serviceAddressButton.setVisibility(View.VISIBLE);
         this.servicesContainer.removeAllViews();
         Iterator itemIterator = basket.items.iterator();

         // Walks all basket items and skips those whose services list is null. It adds one row per
         // service and, after the last item, a row for the service margin if there is one, then
         // returns. Example: items with 2, 0 and null services plus a margin give 3 rows, each
         // followed by a separator.
         while(true) {
            BasketItemDTO item;
            do {
               if(!itemIterator.hasNext()) {
                  if(basket.serviceMargin != null) {
                     this.addServiceItem(basket.serviceMargin);
                  }

                  return;
               }

               item = (BasketItemDTO)itemIterator.next();
            } while(item.services == null);

            if(item.services.size() > 0) {
               Iterator serviceIterator = item.services.iterator();

               while(serviceIterator.hasNext()) {
                  BasketServiceDTO serviceDTO = (BasketServiceDTO)serviceIterator.next();
                  this.addServiceItem(serviceDTO);
               }
            }
         }
      } else {
         this.serviceLabel.setVisibility(View.GONE);
         this.serviceAddressButton.setVisibility(View.GONE);
      }
   }

   /**
    * Rows are created with the application context, and each is followed by a 1 dp separator that
    * shares dividerParams.
    */
   private void addServiceItem(BasketServiceDTO serviceDTO) {
      UpdatedBasketListItem serviceItem = new UpdatedBasketListItem(AppContextHolder.context, serviceDTO, UpdatedBasketListItem.Mode.CHECKOUT_DELIVERY, false);
      this.servicesContainer.addView(serviceItem);
      View separator = new View(AppContextHolder.context);
      separator.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
      separator.setLayoutParams(this.dividerParams);
      this.servicesContainer.addView(separator);
   }

   private void updateFormSwitch(UpdatedCheckoutTabletMakeOrderFragment.State state) {
      // The switch and its margin are hidden for every state except SHORT_FORM and FULL_FORM, and
      // even for those two only on step 1. Once the contacts are collapsed, the form type cannot
      // be changed. SHORT_FORM_ONLY shows a label in place of the switch.
      switch(state) {
         case UNDEFINED:
         case CRITICAL_ERROR:
         case EMPTY_BASKET:
         case DIGITAL_BASKET:
         default:
            this.formSwitch.setVisibility(View.GONE);
            this.firstStepMarginView.setVisibility(View.GONE);
            this.shortFormOnlyLabel.setVisibility(View.GONE);
            break;
         case SHORT_FORM:
         case FULL_FORM:
            this.formSwitch.setEnabled(true);
            if(this.stepIndicator.getStep() > 1) {
               this.formSwitch.setVisibility(View.GONE);
               this.firstStepMarginView.setVisibility(View.GONE);
            } else {
               this.formSwitch.setVisibility(View.VISIBLE);
               this.firstStepMarginView.setVisibility(View.VISIBLE);
            }
            break;
         case SHORT_FORM_ONLY:
            this.formSwitch.setVisibility(View.GONE);
            this.firstStepMarginView.setVisibility(View.GONE);
            this.shortFormOnlyLabel.setVisibility(View.VISIBLE);
      }

   }

   private void showDeliveryError(String errorMessage) {
      this.deliveryErrorView.setText(errorMessage);
      this.deliveryErrorView.setVisibility(View.VISIBLE);
   }

   /**
    * Hides all five error views. Field error states set through showErrorState stay as they are.
    */
   public void hideAllErrors() {
      this.errorView.setVisibility(View.GONE);
      this.deliveryErrorView.setVisibility(View.GONE);
      this.paymentErrorView.setVisibility(View.GONE);
      this.shortFormErrorView.setVisibility(View.GONE);
      this.couponErrorView.setVisibility(View.GONE);
   }

   public void updateContinueButton(BasketDTO basket, UpdatedCheckoutFragmentTablet.State state) {
      switch(state) {
         // The host's answer to onContactsSubmitted. DATA_FETCHED collapses the contacts and opens
         // the delivery step. IN_PROGRESS locks the switch and the delivery type view and puts the
         // button into its loading state. ERROR unlocks them and marks each contact field whose
         // validate(true) returns non-null.
         case DATA_FETCHED:
            CoreUtils.hideKeyboard();
            this.hideErrorView();
            this.makeOrderButton.enable();
            this.formSwitch.setEnabled(true);
            this.updateContactsMode(true);
            this.showDeliveryStep();
            break;
         case IN_PROGRESS:
            this.clearFieldFocus();
            this.deliveryTypeView.setEnabled(false);
            this.formSwitch.setEnabled(false);
            this.makeOrderButton.showLoading();
            break;
         case ERROR:
            this.formSwitch.setEnabled(true);
            this.deliveryTypeView.setEnabled(true);
            this.makeOrderButton.enable();
            if(this.emailField.validate(true) != null) {
               this.emailField.showErrorState();
            }

            if(this.nameField.validate(true) != null) {
               this.nameField.showErrorState();
            }

            if(this.phoneField.validate(true) != null) {
               this.phoneField.showErrorState();
            }
            break;
         default:
            break;
      }

   }

   public void refreshDeliveryView() {
      this.deliveryTypeView.resetState();
   }

   /**
    * Payment methods are bound first, since bindPaymentMethods replaces this.basket with the DTO's
    * basket. The bonus state then reads the DTO directly.
    */
   public void bindPaymentState(CheckoutPaymentFragmentDTO checkoutPaymentFragmentDTO, UpdatedCheckoutFragmentTablet.State state) {
      this.bindPaymentMethods(state, checkoutPaymentFragmentDTO);
      this.bindBonusState(state, checkoutPaymentFragmentDTO);
   }

   private void bindPaymentMethods(UpdatedCheckoutFragmentTablet.State state, CheckoutPaymentFragmentDTO checkoutPaymentFragmentDTO) {
      // Outside DATA_FETCHED, the label and the cash and card views are simply shown, and their
      // selection is left unchanged.
      if(state == UpdatedCheckoutFragmentTablet.State.DATA_FETCHED) {
         // this.basket is replaced even when the DTO is null. In that case it stays null and every
         // option is hidden.
         this.basket = null;
         if(checkoutPaymentFragmentDTO != null) {
            this.basket = checkoutPaymentFragmentDTO.basket;
         }

         if(this.basket != null) {
            boolean isCashAvailable = this.basket.isCashPaymentTypeAvailable();
            boolean isOnlineAvailable = this.basket.isOnlinePaymentTypeAvailable();
            boolean isMastercardAvailable = this.basket.isMastercardAvailable();
            // The label is hidden when none of the three options is available.
            if(!isCashAvailable && !isOnlineAvailable && !isMastercardAvailable) {
               this.paymentLabel.setVisibility(View.GONE);
               this.cashPaymentView.setVisibility(View.GONE);
               this.cardPaymentView.setVisibility(View.GONE);
               this.mastercardPaymentView.setVisibility(View.GONE);
            } else {
               this.paymentLabel.setVisibility(View.VISIBLE);
            }

            if(isCashAvailable) {
               this.cashPaymentView.setTitle("При получении");
               this.cashPaymentView.setAnnotation(this.basket.getCashPaymentTypeAnnotation());
               this.cashPaymentView.setVisibility(View.VISIBLE);
               // The selection follows the basket's paymentTypeId: cash by exact string match, and
               // the two card groups through the data provider's checks.
               if(PaymentType.Cash.toString().equals(this.basket.paymentTypeId)) {
                  this.cashPaymentView.setState(PaymentTypeView.State.SELECTED);
               } else {
                  this.cashPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               }
            } else {
               this.cashPaymentView.setVisibility(View.GONE);
            }

            if(isOnlineAvailable) {
               this.cardPaymentView.setVisibility(View.VISIBLE);
               // The first discount injection that validates against the basket lines sets the
               // card's label. An empty list clears the label, while a null list or no match
               // leaves the previous one.
               if(this.basket.discountInjections != null) {
                  if(this.basket.discountInjections.size() > 0) {
                     Iterator injectionIterator = this.basket.discountInjections.iterator();

                     while(injectionIterator.hasNext()) {
                        DiscountInjectionsJM.Injection discountInjection = (DiscountInjectionsJM.Injection)injectionIterator.next();
                        if(discountInjection.validateForBasketLines(this.basket.items)) {
                           this.cardPaymentView.setDiscountLabel(discountInjection.hint.title);
                           break;
                        }
                     }
                  } else {
                     this.cardPaymentView.clearDiscountLabel();
                  }
               }

               if(NormalBasketDataProvider.getInstance().isCreditCardPayment(this.basket.paymentTypeId)) {
                  this.cardPaymentView.setState(PaymentTypeView.State.SELECTED);
               } else {
                  this.cardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               }
            } else {
               this.cardPaymentView.setVisibility(View.GONE);
            }

            if(isMastercardAvailable) {
               this.mastercardPaymentView.setVisibility(View.VISIBLE);
               PaymentTypeOptionsJM.PromoData mastercardPromoData = this.basket.getPromoData(PaymentType.Mastercard.toString());
               // Example: an outcome value of 10 with percentage true gives "скидка 10%", and with
               // percentage false "скидка 10.-". A value of 0, or no promo data, clears the label.
               if(mastercardPromoData != null && mastercardPromoData.outcome != null && mastercardPromoData.outcome.value > 0) {
                  String discountLabel = "скидка " + String.valueOf(mastercardPromoData.outcome.value) + "" + (mastercardPromoData.outcome.percentage?"%":".-");
                  this.mastercardPaymentView.setDiscountLabel(discountLabel);
               } else {
                  this.mastercardPaymentView.clearDiscountLabel();
               }

               if(NormalBasketDataProvider.getInstance().isMastercardPayment(this.basket.paymentTypeId)) {
                  this.mastercardPaymentView.setState(PaymentTypeView.State.SELECTED);
               } else {
                  this.mastercardPaymentView.setState(PaymentTypeView.State.UNSELECTED);
               }
            } else {
               this.mastercardPaymentView.setVisibility(View.GONE);
            }
         } else {
            this.paymentLabel.setVisibility(View.GONE);
            this.cashPaymentView.setVisibility(View.GONE);
            this.cardPaymentView.setVisibility(View.GONE);
            this.mastercardPaymentView.setVisibility(View.GONE);
         }
      } else {
         this.paymentLabel.setVisibility(View.VISIBLE);
         this.cashPaymentView.setVisibility(View.VISIBLE);
         this.cardPaymentView.setVisibility(View.VISIBLE);
      }

   }

   private void bindBonusState(UpdatedCheckoutFragmentTablet.State state, CheckoutPaymentFragmentDTO checkoutPaymentFragmentDTO) {
      switch(state) {
         // Only DATA_FETCHED shows the bonus block, and every other state hides it. On this path
         // the DTO itself must be non-null.
         case DATA_FETCHED:
            this.bonusBlock.setVisibility(View.VISIBLE);
            if(checkoutPaymentFragmentDTO.basket != null) {
               boolean isCashPaymentAvailable = false;
               // Bonuses need cash to be among the basket's available payment types at all.
               Iterator selectedPaymentForBasket = checkoutPaymentFragmentDTO.basket.availablePaymentTypes.iterator();

               while(selectedPaymentForBasket.hasNext()) {
                  PaymentTypeDTO paymentTypeDTO = (PaymentTypeDTO)selectedPaymentForBasket.next();
                  if(PaymentTypeDTO.PaymentCode.CASH.code.equals(paymentTypeDTO.code)) {
                     isCashPaymentAvailable = true;
                     break;
                  }
               }

               if(!isCashPaymentAvailable) {
                  this.bonusInfoLabel.setText("К сожалению, данную покупку нельзя оплатить бонусами");
                  this.bonusInfoLabel.setVisibility(View.VISIBLE);
                  this.bonusAmountLabel.setVisibility(View.GONE);
               } else {
                  PaymentTypeDTO currentPaymentType = checkoutPaymentFragmentDTO.basket.getCurrentPaymentType();
                  // Eligibility is checked in this order, each failure showing its own message:
                  // cash is the current type, the basket allows bonuses, the user is logged in,
                  // the account is confirmed, there is an active card with status "active", the
                  // phone is confirmed, the balance is positive, and the basket limit is positive.
                  if(currentPaymentType != null && PaymentTypeDTO.PaymentCode.CASH.code.equals(currentPaymentType.code)) {
                     if(!checkoutPaymentFragmentDTO.basket.isBonusesPaymentAvailable()) {
                        this.bonusInfoLabel.setText("К сожалению, данную покупку нельзя оплатить бонусами");
                        this.bonusInfoLabel.setVisibility(View.VISIBLE);
                        this.bonusAmountLabel.setVisibility(View.GONE);
                     } else if(checkoutPaymentFragmentDTO.user == null) {
                        this.showAuthorizeBonuses();
                     } else if(!checkoutPaymentFragmentDTO.user.isConfirmed) {
                        this.showActivateAccount();
                     } else if(checkoutPaymentFragmentDTO.user.activeCard != null && "active".equals(checkoutPaymentFragmentDTO.user.activeCard.status)) {
                        if(!checkoutPaymentFragmentDTO.user.isMobilePhoneConfirmed) {
                           this.showConfirmPhone(checkoutPaymentFragmentDTO.user);
                        } else if(checkoutPaymentFragmentDTO.user.activeCard.activeBalance <= 0.0F) {
                           this.bonusInfoLabel.setText("К сожалению, на вашей карте пока нет бонусов");
                           this.bonusInfoLabel.setVisibility(View.VISIBLE);
                           this.bonusAmountLabel.setVisibility(View.GONE);
                        } else if(checkoutPaymentFragmentDTO.maxBonusesForBasket <= 0) {
                           this.bonusInfoLabel.setText("К сожалению, данную покупку нельзя оплатить бонусами");
                           this.bonusInfoLabel.setVisibility(View.VISIBLE);
                           this.bonusAmountLabel.setVisibility(View.GONE);
                        } else {
                           // The balance is cut to an int, so 123.9 becomes 123. The field is
                           // enabled and both values are stored for applyBonuses.
                           this.bonusBalance = (int)checkoutPaymentFragmentDTO.user.activeCard.activeBalance;
                           this.maxBonusesForBasket = checkoutPaymentFragmentDTO.maxBonusesForBasket;
                           this.bonusField.setEnabled(true);
                           this.bonusInfoLabel.setText(BasketUtils.bonusBalanceMessage((int)checkoutPaymentFragmentDTO.user.activeCard.activeBalance));
                           this.bonusInfoLabel.setVisibility(View.VISIBLE);
                           this.bonusAmountLabel.setText("Для оплаты этого заказа можно использовать " + checkoutPaymentFragmentDTO.maxBonusesForBasket + " " + BasketUtils.declineBonus(checkoutPaymentFragmentDTO.maxBonusesForBasket));
                           this.bonusAmountLabel.setVisibility(View.VISIBLE);
                           this.bonusesApplied = true;
                        }
                     } else {
                        // A logged-in, confirmed user with no card in the "active" status ends up
                        // here.
                        this.showRegisterClub(checkoutPaymentFragmentDTO.user);
                     }
                  } else {
                     // When cash is available but not selected, any amount already entered is
                     // cleared and bonuses are switched off.
                     this.bonusInfoLabel.setText("Для оплаты бонусами выберите способ оплаты \"При получении\"");
                     this.bonusInfoLabel.setVisibility(View.VISIBLE);
                     this.bonusField.setText("");
                     this.bonusField.setEnabled(false);
                     this.bonusesApplied = false;
                     this.clearFieldFocus();
                     this.bonusAmountLabel.setVisibility(View.GONE);
                  }
               }
            }
            break;
         default:
            this.bonusBlock.setVisibility(View.GONE);
      }

   }

   /**
    * Each of these message helpers writes one text and hides the amount label. The bonus field's
    * enabled state is left as it was.
    */
   private void showAuthorizeBonuses() {
      this.bonusInfoLabel.setText("Пожалуйста, авторизуйтесь, чтобы использовать бонусы");
      this.bonusInfoLabel.setVisibility(View.VISIBLE);
      this.bonusAmountLabel.setVisibility(View.GONE);
   }

   private void showActivateAccount() {
      this.bonusInfoLabel.setText("Пожалуйста, активируйте свой аккаунт, чтобы использовать бонусы");
      this.bonusInfoLabel.setVisibility(View.VISIBLE);
      this.bonusAmountLabel.setVisibility(View.GONE);
   }

   private void showRegisterClub(UserInfoDescriptor user) {
      this.bonusInfoLabel.setText("Пожалуйста, зарегистрируйте карту ShopPoints в личном кабинете, чтобы использовать бонусы");
      this.bonusInfoLabel.setVisibility(View.VISIBLE);
      this.bonusAmountLabel.setVisibility(View.GONE);
   }

   private void showConfirmPhone(UserInfoDescriptor user) {
      this.bonusInfoLabel.setText("Пожалуйста, подтвердите свой номер телефона в личном кабинете, чтобы использовать бонусы");
      this.bonusInfoLabel.setVisibility(View.VISIBLE);
      this.bonusAmountLabel.setVisibility(View.GONE);
   }

   @Override
   public void onStepSelected(int newStep) {
      // Only backward moves are handled. Step 1 repeats the contacts change button. Step 2 repeats
      // the delivery change button but without its currentStep write and its onDeliveryEdit call.
      // Any other step is ignored.
      switch(newStep) {
         case 1:
            this.setDeliveryEditMode(false);
            this.resetToContactsStep();
            this.updateContactsMode(false);
            this.showMakeOrderButton();
            break;
         case 2:
            this.goBackToDelivery();
            this.setDeliveryEditMode(false);
            this.showMakeOrderButton();
            break;
         default:
            break;
      }

   }

   @Override
   public void onPickupSelected(PickupPointDTO pickup) {
      // A null pickup together with "-" as the pickup button's secondary text means there are no
      // pickup points. Otherwise the point's address, or null, goes to the host.
      if(pickup == null && this.deliveryTypeView.getPickupsSecondaryText() != null && this.deliveryTypeView.getPickupsSecondaryText().equals("-")) {
         this.showDeliveryError("Для данного товара нет доступных точек самовывоза");
      } else {
         this.listener.onPickupAddressSelected(pickup == null?null:pickup.address);
      }

   }

   @Override
   public void onDeliverySelected(String deliveryOfferSymbol) {
      // A null offer together with "-" as the delivery button's secondary text means delivery is
      // unavailable. Otherwise the offer symbol, or null, goes to the host.
      if(deliveryOfferSymbol == null && this.deliveryTypeView.getDeliverySecondaryText() != null && this.deliveryTypeView.getDeliverySecondaryText().equals("-")) {
         this.showDeliveryError("Для данного товара доставка недоступна");
      } else {
         this.listener.onDeliveryAddressSelected(deliveryOfferSymbol);
      }

   }

   @Override
   public void onDateSelected(Calendar[] calendars, Date selectedDate) {
      this.listener.onDateSelected(calendars, selectedDate);
   }

   @Override
   public void onIntervalSelected(DeliveryIntervalDTO interval) {
      this.listener.onIntervalSelected(interval);
   }

   @Override
   public void onBack() {
      // The map area is hidden and the map dropped, so updatePickupMap loads it again next time.
      this.listener.onBack();
      this.pickupContainer.setVisibility(View.GONE);
      this.googleMap = null;
   }

   private void submitForm(boolean userClick) {
      // The keyboard is hidden from whichever view holds focus before the contacts go out.
      View currentFocused = NavigationActivity.getInstance().getCurrentFocus();
      if(currentFocused != null) {
         this.inputMethodManager.hideSoftInputFromWindow(currentFocused.getWindowToken(), 0);
      }

      // No field is validated here. The fields are checked with validate(true) in
      // updateContinueButton's ERROR case. userClick false, used by restoreStep, calls
      // onContactsEdit instead of sending the values.
      String email = this.emailField.getText().toString();
      String userName = this.nameField.getText().toString();
      String phone = this.phoneField.getText();
      if(this.listener != null) {
         if(userClick) {
            this.listener.onContactsSubmitted(userName, email, phone);
         } else {
            this.listener.onContactsEdit();
         }
      }

   }

   private void completeDeliveryStep() {
      // The page moves on only when the delivery is valid and a listener is set. The host gets
      // onMakeOrder, delivery collapses to its summary, and payment opens with the continue button
      // hidden.
      boolean isValid = this.validateDelivery();
      if(isValid && this.listener != null) {
         this.listener.onMakeOrder();
         this.setDeliveryEditMode(true);
         this.goToPaymentStep();
         this.hideMakeOrderButton();
      }

   }

   private void hideMakeOrderButton() {
      CoreUtils.logDebug(UpdatedCheckoutTabletMakeOrderFragment.class.getSimpleName(), "hideContinueButtonAndMakeOrderButtonEnable continueButton GONE");
      this.makeOrderButton.setVisibility(View.GONE);
   }

   private void showMakeOrderButton() {
      CoreUtils.logDebug(UpdatedCheckoutTabletMakeOrderFragment.class.getSimpleName(), "showContinueButtonAndMakeOrderButtonDisable continueButton VISIBILITY");
      // Besides showing and enabling the button, this sends false through onStepVisibilityChanged.
      this.makeOrderButton.setVisibility(View.VISIBLE);
      this.makeOrderButton.enable();
      this.notifyFormToggled(false);
   }

   private boolean validateDelivery() {
      boolean isValid = true;
      Exception deliveryError = this.findDeliveryError();
      if(deliveryError != null) {
         this.showDeliveryError(deliveryError.getMessage());
         isValid = false;
      }

      return isValid;
   }

   private Exception findDeliveryError() {
      Exception deliveryError = null;

      try {
         // The button is enabled first and switched to its loading state only when every check
         // passes, so a failed check leaves it clickable.
         this.makeOrderButton.enable();
         // With no basket no error is returned, so the delivery step counts as valid.
         if(this.basket != null) {
            BasketDeliveryDTO currentDelivery = this.basket.getDeliveryInfo();
            if(currentDelivery != null) {
               // For delivery the first failure wins, checked in this order: address, an offer for
               // deliveryOfferId, a date, the date accepted by the offer, then the interval. A
               // standard offer must contain the current interval. A precise offer must have an
               // interval for the date, and its id must equal the basket's interval id.
               if(currentDelivery.deliveryType == BasketDeliveryDTO.DeliveryType.DELIVERY) {
                  if(this.basket.getDeliveryAddress() == null) {
                     return new Exception("Введите адрес доставки");
                  }

                  DeliveryDTO selectedOffer = this.basket.findDeliveryOffer(this.basket.deliveryOfferId);
                  if(selectedOffer == null) {
                     return new Exception("Для выбранного адреса доставка недоступна");
                  }

                  if(this.basket.getDeliveryDate() == null) {
                     return new Exception("Введите дату доставки");
                  }

                  if(!selectedOffer.validateDate(this.basket.getDeliveryDate())) {
                     return new Exception("Выбранная дата доставки недоступна");
                  }

                  if(selectedOffer.isStandard()) {
                     if(!selectedOffer.hasInterval(this.basket.getCurrentDeliveryInterval())) {
                        return new Exception("Выбранное время доставки недоступно");
                     }
                  } else if(selectedOffer.isPrecise()) {
                     DeliveryIntervalDTO selectedInterval = selectedOffer.getIntervalForDate(this.basket.getDeliveryDate());
                     if(selectedInterval == null) {
                        return new Exception("Введите время доставки");
                     }

                     if(!selectedOffer.hasInterval(this.basket.getCurrentDeliveryInterval()) || !this.basket.getDeliveryIntervalId().equals(selectedInterval.id)) {
                        return new Exception("Выбранное время доставки недоступно");
                     }
                  }
               } else if(currentDelivery.deliveryType == BasketDeliveryDTO.DeliveryType.PICKUP) {
                  // Pickup needs a location id, and that id must still match a pickup offer.
                  if(this.basket.pickupLocationId == null) {
                     return new Exception("Выберите точку самовывоза");
                  }

                  if(this.basket.findPickupOffer(this.basket.pickupLocationId) == null) {
                     return new Exception("Выбранная точка самовывоза недоступна");
                  }
               }

               // The installation address is checked after either delivery type passes, so it is
               // reported only when the delivery or pickup choice itself is fine.
               if(this.basket.hasServices() && this.basket.serviceAddress == null) {
                  deliveryError = new Exception("Введите адрес установки");
               } else {
                  this.makeOrderButton.showLoading();
               }
            } else {
               deliveryError = new Exception("Введите адрес доставки или точку самовывоза");
            }
         }
      } catch (Exception e) {
         // Any exception from the basket getters becomes one generic message instead of escaping
         // to the click handler.
         e.printStackTrace();
         deliveryError = new Exception("Что-то пошло не так");
      }

      return deliveryError;
   }

   private void setDeliveryEditMode(boolean editMode) {
      // true collapses delivery to the short date and time labels, adds the change button and
      // removes the bottom padding. false reopens the editable block with 40 dp of bottom padding.
      if(editMode) {
         this.hideDeliveryBlock();
         this.deliveryChangeButton.setVisibility(View.VISIBLE);
         this.deliveryShortDateLabel.setVisibility(View.VISIBLE);
         this.deliveryShortTimeLabel.setVisibility(View.VISIBLE);
         this.deliveryLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color_half_transparent));
         this.deliveryMainContainer.setPadding(0, 0, 0, CoreUtils.dpToPx(0.0));
      } else {
         this.hidingDeliveryBlock.setVisibility(View.VISIBLE);
         this.deliveryMainContainer.setVisibility(View.VISIBLE);
         this.deliveryMainContainer.setPadding(0, 0, 0, CoreUtils.dpToPx(40.0));
         this.deliveryChangeButton.setVisibility(View.GONE);
         this.deliveryShortDateLabel.setVisibility(View.GONE);
         this.deliveryShortTimeLabel.setVisibility(View.GONE);
         this.deliveryLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color));
      }

      this.clearFieldFocus();
   }

   private void setDeliveryDate(String dateLabel, String timeLabel) {
      this.deliveryShortDateLabel.setText(dateLabel);
      this.deliveryShortTimeLabel.setText(timeLabel);
   }

   private void hideDeliveryBlock() {
      this.hidingDeliveryBlock.setVisibility(View.GONE);
   }

   private void goToPaymentStep() {
      this.stepIndicator.setStep(3);
      this.paymentContainer.setVisibility(View.VISIBLE);
   }

   /**
    * Only the payment section and the indicator change here. Both callers then call
    * setDeliveryEditMode(false) to reopen the delivery block.
    */
   private void goBackToDelivery() {
      this.paymentContainer.setVisibility(View.GONE);
      this.stepIndicator.setStep(2);
   }

   /**
    * Screen layouts returned by resolveBasketState. updateFormSwitch and updateScreenState apply
    * them.
    */
   public static enum State {
      UNDEFINED,
      CRITICAL_ERROR,
      EMPTY_BASKET,
      DIGITAL_BASKET,
      SHORT_FORM,
      SHORT_FORM_ONLY,
      FULL_FORM
   }

   /**
    * Host callbacks for the user actions on this screen. The host answers through the fragment's
    * public update methods.
    */
   public interface OrderListener {
      /**
       * Sent by the continue button on step 1 with the fields as typed, unvalidated.
       */
      void onContactsSubmitted(String name, String email, String phone);

      /**
       * The address of the chosen point, or null when the pickup button was tapped without a
       * point.
       */
      void onPickupAddressSelected(String address);

      /**
       * The chosen delivery offer symbol, or null when the delivery button was tapped without one.
       */
      void onDeliveryAddressSelected(String deliveryOfferSymbol);

      void onDateSelected(Calendar[] calendars, Date selectedDate);

      void onIntervalSelected(DeliveryIntervalDTO interval);

      void onBack();

      /**
       * Called when the delivery step passes validation, just before payment is shown.
       */
      void onMakeOrder();

      /**
       * Sent from either coupon field, always with a non-empty code.
       */
      void onCouponApplied(String promoCode);

      /**
       * The amount has already been checked against the balance and the basket limit.
       */
      void onBonusesApplied(int bonuses);

      /**
       * Sent only when the tapped option is not already selected.
       */
      void onPaymentTypeSelected(PaymentType paymentType);

      /**
       * true when the step controls are hidden (short form, short form only, digital basket),
       * false when they are shown again.
       */
      void onStepVisibilityChanged(boolean shortForm);

      void onBackPressed();

      /**
       * Sent instead of onContactsSubmitted when restoreStep replays step 2.
       */
      void onContactsEdit();

      /**
       * Sent when the delivery change button reopens the delivery step.
       */
      void onDeliveryEdit();

      void onFormOn();

      void onFormOff();

      void onServiceAddressClick();

      /**
       * Sent when the map overlay is tapped on the delivery step, with the pickup point being
       * shown.
       */
      void onPickupSelected(PickupPointDTO pickup);
   }
}
