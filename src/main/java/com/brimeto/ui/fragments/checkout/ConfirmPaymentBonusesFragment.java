/*
 * Runs the SMS confirmation step for paying an order with bonuses: after the view is built it asks
 * OrderCheckout.placeOrder to send a code, and the confirm button submits the typed code through
 * loadBasket, leaving the screen on success. The resend timer lives on NavigationActivity, not
 * here: the fragment registers as its listener in onResume, and the Countdown callbacks switch the
 * send button between disabled countdown text and the enabled resend label. setOrderId must be
 * called before the view is created, because the first code request runs in onViewCreated and an
 * unset id stays 0. Errors appear in the error view, and a failed code request turns the confirm
 * button into a retry button.
 */
package com.brimeto.ui.fragments.checkout;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.Countdown;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.jsonMirrors.basket3.OrderPayJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class ConfirmPaymentBonusesFragment extends NavigationFragment implements Countdown.CountdownListener
{
   /**
    * Shared by requestSmsCode and the confirm handler, and both calls pass the same orderId.
    */
   private OrderCheckout bonusPaymentService = new OrderCheckout();
   private TextView sendSmsButton;
   private MaterialStandardButton confirmButton;
   private MaterialInputField smsInputField;
   private TextView infoLabel;
   private ApplicationErrorView errorView;
   private View focusableView;
   /**
    * Passed to both service calls; it stays 0 until setOrderId is called.
    */
   private int orderId;

   public ConfirmPaymentBonusesFragment()
   {
      // onViewCreated reads this flag together with the tablet check to decide whether to show the
      // in-layout navbar.
      isCheckoutFragment = true;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.confirm_payment_bonuses_fragment, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      // Every init call runs before requestSmsCode, because that request's callbacks touch
      // confirmButton, smsInputField, infoLabel and sendSmsButton.
      initErrorView();
      initInfoLabel();
      initSendSmsButton();
      initSmsInputField();
      setupAgreementText();
      initConfirmButton();

      // On tablets the layout's own bar is made visible, with a back button that calls
      // NavigationActivity.goBack.
      if (CoreUtils.isTablet() && isCheckoutFragment)
      {
         setupPseudoNavbar();
      }

      requestSmsCode();

      // ADJUST_RESIZE shrinks the window when the keyboard opens. onDestroyView puts back
      // ADJUST_PAN because the mode belongs to the activity window that other screens share.
      NavigationActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
   }

   private void setupPseudoNavbar()
   {
      FrameLayout pseudoNavbar = (FrameLayout) getSelfLayout().findViewById(R.id.confirm_payment_bonuses_fragment_pseudo_navbar);
      pseudoNavbar.setVisibility(View.VISIBLE);

      ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.confirm_payment_bonuses_fragment_pseudo_navbar_back_button);
      backButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            NavigationActivity.getInstance().goBack();
         }
      });

      TextView textView = (TextView) getSelfLayout().findViewById(R.id.confirm_payment_bonuses_fragment_pseudo_navbar_title);
      textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
   }

   private void setupAgreementText()
   {
      Resources resources = getResources();
      SpannableStringBuilder agreementTextBuilder = new SpannableStringBuilder();

      SpannableString agreementGrayTextPart1 = new SpannableString(resources.getString(R.string.agreement_text_gray_part1_for_bonuses));
      agreementGrayTextPart1.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, agreementGrayTextPart1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      agreementTextBuilder.append(agreementGrayTextPart1);
      agreementTextBuilder.append(" ");

      SpannableString agreementTextPink = new SpannableString(resources.getString(R.string.agreement_text_pink_part));
      agreementTextPink.setSpan(new ForegroundColorSpan(Color.parseColor("#ED008C")), 0, agreementTextPink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      agreementTextBuilder.append(agreementTextPink);
      agreementTextBuilder.append(" ");

      SpannableString agreementGrayTextPart2 = new SpannableString(resources.getString(R.string.agreement_text_gray_part2));
      agreementGrayTextPart2.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, agreementGrayTextPart2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      agreementTextBuilder.append(agreementGrayTextPart2);
   }

   private void initErrorView()
   {
      // The error view starts hidden; showError reveals it, and the confirm click calls hideError
      // before each attempt.
      errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);
      errorView.setVisibility(View.GONE);
   }

   private void initInfoLabel()
   {
      infoLabel = (TextView) getSelfLayout().findViewById(R.id.confirm_payment_bonuses_info_label);
      // The label starts as plain text, and requestSmsCode's onNext later rebuilds it with the
      // formatted phone number appended.
      infoLabel.setText(AppContextHolder.context.getResources().getString(R.string.confirm_bonuses_payment_label));
      infoLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
      infoLabel.setVisibility(View.VISIBLE);
   }

   private void initSendSmsButton()
   {
      sendSmsButton = (TextView) getSelfLayout().findViewById(R.id.send_sms_button_with_timer);
      sendSmsButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // Each tap requests a new code. Taps only arrive while the button is enabled, because
            // onStart2 and detachFromNavigation disable it for the length of the countdown.
            requestSmsCode();
         }
      });
      // The button starts enabled with the resend label; requestSmsCode disables it once it starts
      // the countdown.
      setSendSmsButtonState(true);
   }

   private void initSmsInputField()
   {
      smsInputField = (MaterialInputField) getSelfLayout().findViewById(R.id.input_sms_field);
      smsInputField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.SMS_CODE);
      smsInputField.setRightButtonVisibility(false);
      smsInputField.setHint("Код из СМС");
      smsInputField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener()
      {
         @Override
         public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
         {
            // The keyboard's Done key acts as a tap on confirm, so validation and submission go
            // through the same click handler.
            if (i == EditorInfo.IME_ACTION_DONE)
            {
               // callOnClick exists only from API 15, so older versions fall back to performClick.
               if (Build.VERSION.SDK_INT >= 15)
                  confirmButton.callOnClick();
               else confirmButton.performClick();
               return true;
            }
            return false;
         }
      });
      smsInputField.addTextWatcher(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {

         }

         @Override
         public void onTextChanged(CharSequence charSequence, int start, int before, int count)
         {
            // Confirm is enabled only for non-blank input. For example, "  " trims to empty and
            // disables it, while " 12 " keeps it enabled.
            if (charSequence != null && !charSequence.toString().trim().isEmpty())
               confirmButton.enable();
            else confirmButton.disable();
         }

         @Override
         public void afterTextChanged(Editable s)
         {

         }
      });

      // After a confirm tap this separate view takes focus, so the input field loses it.
      focusableView = getSelfLayout().findViewById(R.id.focusable_view);
   }

   private void initConfirmButton()
   {
      confirmButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.confirm_payment_bonuses_confirm_button);
      confirmButton.setText("Подтвердить");
      confirmButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View view)
         {
            CoreUtils.hideKeyboard();
            smsInputField.clearFocus();
            focusableView.requestFocus();

            hideError();
            // The label doubles as the mode switch. requestSmsCode's onError sets the retry label,
            // so the next tap requests a code again and restores the confirm label instead of
            // submitting.
            if ("Повторить".equals(((MaterialStandardButton) view).getText()))
            {
               requestSmsCode();
               ((MaterialStandardButton) view).setText("Подтвердить");
            }
            else
            {
               // A non-null result from validate(true) means the code failed the SMS_CODE check,
               // and in that case nothing is sent.
               if (smsInputField.validate(true) != null)
                  showError("Введите код подтверждения");
               else
               {
                  // Sends the trimmed code together with the order id. observeOn moves the results
                  // to the main thread because the callbacks update views.
                  bonusPaymentService.loadBasket(smsInputField.getText().toString().trim(), orderId)
                                     .observeOn(AndroidSchedulers.mainThread())
                             .subscribe(new Observer<BasketDTO>()
                             {
                                @Override
                                public void onSubscribe(Disposable d)
                                {
                                   // The overlay covers the screen while the request runs; onNext
                                   // and onError each remove it.
                                   NavigationActivity.getInstance().showProgressOverlay();
                                }

                                @Override
                                public void onNext(BasketDTO basketDTO)
                                {
                                   NavigationActivity.getInstance().hideProgressOverlay();

                                   // On success the screen goes back, and the returned basket is
                                   // not used here.
                                   NavigationActivity.getInstance().goBack();
                                }

                                @Override
                                public void onError(Throwable e)
                                {
                                   NavigationActivity.getInstance().hideProgressOverlay();
                                   showError(e.getMessage());
                                }

                                @Override
                                public void onComplete()
                                {

                                }
                             });
               }
            }
         }
      });
   }

   @Override
   public void onResume() {
      super.onResume();
      // The countdown is held by NavigationActivity, and registering here routes its onStart2,
      // onTick, onCancelled and onFinish calls to this fragment.
      NavigationActivity.getInstance().setCountdown3Listener(this);
   }

   @Override
   public void onDestroyView()
   {
      super.onDestroyView();
      NavigationActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      // The activity-held countdown is reset when this view is torn down, together with the
      // keyboard mode.
      NavigationActivity.getInstance().resetCountdown3();
   }

   /**
    * Call this before the view is created, since onViewCreated already reads the id for the first
    * code request.
    */
   public void setOrderId(int orderId)
   {
      this.orderId = orderId;
   }

   @Override
   protected NavigationBarMode setNavigationBarMode()
   {
      return null;
   }

   @Override
   protected View getLeftItem()
   {
      return buildBackButton();
   }

   @Override
   protected View getCenterItem()
   {
      return buildTextView("Подтверждение оплаты бонусами");
   }

   @Override
   protected View getRightItem()
   {
      return null;
   }

   @Override
   protected View getSecondRightItem()
   {
      return null;
   }

   @Override
   public void onStart2() {
      // When the countdown starts, the resend button is disabled until onCancelled or onFinish
      // enables it again.
      setSendSmsButtonState(false);
   }

   @Override
   public void onTick(int millisUntilFinished)
   {
      // Shows the remaining time, formatted by BasketUtils.formatSeconds, inside the resend label.
      sendSmsButton.setText("Отправить еще (через " + BasketUtils.formatSeconds(millisUntilFinished) + ")");
   }

   @Override
   public void onCancelled() {
      // Whether the countdown is cancelled or finishes, the enabled resend button with its plain
      // label comes back.
      sendSmsButton.setText("Отправить еще");
      setSendSmsButtonState(true);
   }

   @Override
   public void onFinish()
   {
      sendSmsButton.setText("Отправить еще");
      setSendSmsButtonState(true);
   }

   private void setSendSmsButtonState(boolean enabled)
   {
      // Only the enabled branch sets text; while the button is disabled, onTick supplies the
      // countdown text.
      if (enabled)
      {
         sendSmsButton.setText("Отправить еще");
         sendSmsButton.setEnabled(true);
         sendSmsButton.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));
      }
      else
      {
         sendSmsButton.setEnabled(false);
         // The half-transparent pink marks the disabled state, and the full pink marks the enabled
         // one.
         sendSmsButton.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color_half_transparent));
      }
   }

   private void requestSmsCode()
   {
      // Asks the server to send a code for orderId. If a countdown is already running, onSubscribe
      // and onNext leave the input and the send button alone and only refresh the label and the
      // confirm state, so this request does not restart the timer.
      bonusPaymentService.placeOrder(orderId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<OrderPayJM>() {
         @Override
         public void onSubscribe(Disposable d)
         {
            // Shows the loading state and locks the input only when no countdown runs; onNext
            // undoes both in that same case.
            if (!NavigationActivity.getInstance().isCountdown3Running()) {
               confirmButton.showLoading();
               smsInputField.setEnabled(false);
            }
         }

         @Override
         public void onNext(OrderPayJM response)
         {
            StringBuilder builder = new StringBuilder();
            builder.append(AppContextHolder.context.getResources().getString(R.string.confirm_bonuses_payment_label));
            builder.append(" ");

            UserInfoDataProvider provider = UserInfoDataProvider.getInstance();
            UserInfoDescriptor userInfoDescriptor = provider.getCachedUserInfo();
            // The phone number is appended only when the cached profile has a non-empty mobile
            // number; otherwise the label stays as plain text.
            if (userInfoDescriptor != null && userInfoDescriptor.mobilePhone != null && !userInfoDescriptor.mobilePhone.isEmpty())
            {
               String fullPhoneNumber = BasketUtils.formatPhone(userInfoDescriptor.mobilePhone, true);
               builder.append(fullPhoneNumber);
            }

            // The text is only set when the rebuilt label differs from the current one.
            if (!infoLabel.getText().toString().equals(builder.toString()))
               infoLabel.setText(builder.toString());

            if (!NavigationActivity.getInstance().isCountdown3Running()) {
               confirmButton.enable();
               detachFromNavigation();
               sendSmsButton.setVisibility(View.VISIBLE);
               // The confirm state follows the input: empty text disables it, and any other text
               // enables it.
               if (smsInputField.getText().toString().isEmpty())
                  confirmButton.disable();
               else confirmButton.enable();
               smsInputField.setEnabled(true);
            }
            else
            {
               if (smsInputField.getText().toString().isEmpty())
                  confirmButton.disable();
               else confirmButton.enable();
            }
         }

         @Override
         public void onError(Throwable e)
         {
            // On failure the resend button is hidden and confirm becomes a retry button, and the
            // label check in the confirm click handler sends the next tap back here.
            showError(e.getMessage());
            sendSmsButton.setVisibility(View.GONE);
            confirmButton.enable();
            confirmButton.setText("Повторить");
         }

         @Override
         public void onComplete()
         {

         }
      });
   }

   // Starts the resend countdown unless one is already running
   private void detachFromNavigation()
   {
      if (!NavigationActivity.getInstance().isCountdown3Running())
      {
         NavigationActivity.getInstance().startCountdown3(this);
         setSendSmsButtonState(false);
      }
   }

   private void showError(String message)
   {
      errorView.setText(message);
      errorView.setVisibility(View.VISIBLE);
   }

   private void hideError()
   {
      errorView.setVisibility(View.GONE);
   }
}
