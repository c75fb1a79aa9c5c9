/*
 * Collects a customer's contact details, bank details and a reason for a return, then submits them
 * as a return request for one order. When the view is created, the form is prefilled from
 * encrypted user settings and each input field gets its input type, hint and validation kind. The
 * send button triggers a chain of validations that stops at the first invalid field. If every
 * field passes, the values are copied into an OrderReturnForm and sent through
 * OrderReturnsDataModel together with the order number and items passed earlier to setOrderData. A
 * success answer opens a confirmation dialog, and its OK button notifies the weakly held callback
 * and pops the back stack to the profile screen.
 */
package com.brimeto.ui.fragments.orderReturn;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AesCipher;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.dataModels.bunny.OrderReturnsDataModel;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialPhoneInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CreateOrderReturnFragment extends NavigationFragment {

    /**
     * Notified from the success dialog's positive button once the user confirms a created return.
     */
    public interface ReturnCallback {
        void onFinished();
    }

    /**
     * Weak, so this fragment does not keep the callback's owner alive. It starts out holding null,
     * and the dialog listener checks get() for null before calling onFinished.
     */
    private WeakReference<ReturnCallback> listenerRef = new WeakReference<>(null);

    private MaterialInputField surnameField;
    private MaterialInputField nameField;
    private MaterialInputField patronymicField;
    private MaterialInputField addressField;
    private MaterialPhoneInputField phoneField;
    private MaterialInputField emailField;
    private MaterialInputField receiverNameField;
    private MaterialInputField personalAccountField;
    private MaterialInputField bikField;
    private MaterialInputField correspondentAccountField;
    private MaterialInputField bankNameField;
    private MaterialInputField returnReasonField;
    private MaterialInputField cardNumberField;

    private ApplicationErrorView errorView;

    private TextView clientLabel;
    private TextView accountLabel;
    private ScrollView scrollView;

    /**
     * Set through setOrderData and passed unchanged to the service on submit. It is unrelated to
     * the number shown in the success dialog, which comes from the server response.
     */
    private String orderNumber;
    /**
     * Holds the caller's list reference as given, not a copy, so changes the caller makes before
     * submit are sent too.
     */
    private ArrayList<ReturnGridMetrics> returnItems;

    private OrderReturnsDataModel orderReturnService;

    private MaterialStandardButton sendButton;

    /**
     * Created lazily by showSuccessDialog and kept for reuse. onDestroyView uses it being non-null
     * as the sign that a listener is attached and needs clearing.
     */
    private CustomDialogFragment dialogFragment;

    /**
     * Kept in a field so onDestroyView can drop it along with the dialog's listener.
     */
    private ReturnDialogListener dialogListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_order_return_fragment, container, false);
    }

    /**
     * Every view lookup goes through getSelfLayout(), so this must run after the layout from
     * onCreateView is attached. All fields are configured here before the send button is wired, so
     * submitOrderReturn can rely on them being non-null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Name, surname, email and phone are stored encrypted in user settings. They are decrypted
        // with a fresh AesCipher and used only to prefill the form. Patronymic, address and all
        // bank fields start empty.
        String userNameCrypt = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_NAME);
        String userSurnameCrypt = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_SURNAME);
        String userEmailCrypt = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_EMAIL);
        String userTelephoneCrypt = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_PHONE);

        AesCipher aesCipher = new AesCipher();

        String userName = aesCipher.decrypt(userNameCrypt);
        String userSurname = aesCipher.decrypt(userSurnameCrypt);
        String userEmail = aesCipher.decrypt(userEmailCrypt);
        String userTelephone = aesCipher.decrypt(userTelephoneCrypt);

        scrollView = (ScrollView) getSelfLayout().findViewById(R.id.scrollview);

        clientLabel = (TextView) getSelfLayout().findViewById(R.id.data_client_label);
        clientLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        surnameField = (MaterialInputField) getSelfLayout().findViewById(R.id.surname_field);
        surnameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        surnameField.setHint("Фамилия");
        surnameField.setText(userSurname);
        surnameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);

        nameField = (MaterialInputField) getSelfLayout().findViewById(R.id.name_field);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        nameField.setHint("Имя");
        nameField.setText(userName);
        nameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);

        // Uses the same NON_NULL rule as surname and name, so the patronymic is required even
        // though it is never prefilled.
        patronymicField = (MaterialInputField) getSelfLayout().findViewById(R.id.father_field);
        patronymicField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        patronymicField.setHint("Отчество");
        patronymicField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);

        addressField = (MaterialInputField) getSelfLayout().findViewById(R.id.address_field);
        addressField.setInputType(InputType.TYPE_CLASS_TEXT);
        addressField.setHint("Адрес");
        addressField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);

        // String.replace removes every "+7" in the stored phone, not only a leading one. For
        // example "+79161234567" becomes "9161234567" before BasketUtils.formatPhone formats it,
        // so the country code is not entered twice.
        phoneField = (MaterialPhoneInputField) getSelfLayout().findViewById(R.id.phone_field);
        phoneField.setText(BasketUtils.formatPhone(userTelephone.replace("+7", ""), true));

        emailField = (MaterialInputField) getSelfLayout().findViewById(R.id.email_field);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint("Адрес эл. почты");
        emailField.setText(userEmail);
        emailField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.EMAIL);

        accountLabel = (TextView) getSelfLayout().findViewById(R.id.data_account_label);
        accountLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        receiverNameField = (MaterialInputField) getSelfLayout().findViewById(R.id.name_reciever_field);
        receiverNameField.setInputType(InputType.TYPE_CLASS_TEXT);
        receiverNameField.setHint("Наименование получателя");
        receiverNameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);

        // Personal and correspondent accounts are capped at 20 through setLimitForInputText and
        // BIK at 9. Each uses its own validator type, whose ErrorDescriptor text is shown on
        // failure instead of a fixed message.
        personalAccountField = (MaterialInputField) getSelfLayout().findViewById(R.id.personal_account_field);
        personalAccountField.setInputType(InputType.TYPE_CLASS_NUMBER);
        personalAccountField.setLimitForInputText(20);
        personalAccountField.setHint("Лицевой счет");
        personalAccountField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.PERSONAL_ACCOUNT);

        bikField = (MaterialInputField) getSelfLayout().findViewById(R.id.bik_bank_field);
        bikField.setInputType(InputType.TYPE_CLASS_NUMBER);
        bikField.setLimitForInputText(9);
        bikField.setHint("Бик банка");
        bikField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.BIK_BANK);

        correspondentAccountField = (MaterialInputField) getSelfLayout().findViewById(R.id.correspondent_account_field);
        correspondentAccountField.setInputType(InputType.TYPE_CLASS_NUMBER);
        correspondentAccountField.setLimitForInputText(20);
        correspondentAccountField.setHint("Корр. счет");
        correspondentAccountField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.CORRESPONDENT_ACCOUNT);

        bankNameField = (MaterialInputField) getSelfLayout().findViewById(R.id.name_bank_field);
        bankNameField.setInputType(InputType.TYPE_CLASS_TEXT);
        bankNameField.setHint("Название банка");
        bankNameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);

        // No input limit is set here, so any length check for the card is left to the CARD
        // validator.
        cardNumberField = (MaterialInputField) getSelfLayout().findViewById(R.id.card_number_field);
        cardNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumberField.setHint("Номер карты");
        cardNumberField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.CARD);

        returnReasonField = (MaterialInputField) getSelfLayout().findViewById(R.id.reason_of_return_field);
        returnReasonField.setInputType(InputType.TYPE_CLASS_TEXT);
        // Multi-line because the return reason is free text that may span several lines.
        returnReasonField.setMultiLine();
        returnReasonField.setHint("Напишите здесь причины возврата товара");
        returnReasonField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);

        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.info_view);

        orderReturnService = new OrderReturnsDataModel();

        // The button's click only calls submitOrderReturn. Loading state and disabling happen
        // there, and only after all validations pass.
        sendButton = (MaterialStandardButton) getSelfLayout().findViewById(com.brimeto.R.id.button_send_return_order);
        sendButton.setTextColor(ContextCompat.getColor(AppContextHolder.context, android.R.color.white));
        sendButton.setText("Создать заявку на возврат");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrderReturn();
            }
        });

        // On tablets the layout's own back button and title are wired up. The getLeftItem and
        // getCenterItem overrides below return the back button and title for the
        // NavigationFragment bar.
        if(CoreUtils.isTablet()) {
            initNavBar();
        }
    }

    private void initNavBar() {
        ImageButton imButtonBack = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        imButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through the activity's navigation rather than this fragment's manager,
                // so it follows the app-wide history.
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView title = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        title.setText("Форма заявки на возврат");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen from another one counts as a new
        // screen view.
        trackScreen("Профиль | Форма заявки на возврат");
    }

    @Override
    public void onDestroyView() {
        // Detaches the dialog's listener so a dialog still showing cannot call back into a
        // fragment whose views are gone. dialogFragment itself is kept.
        super.onDestroyView();
        if(dialogFragment != null) {
            dialogFragment.setListener((CustomDialogFragment.CustomDialogListener) null);
            dialogListener = null;
        }
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        return buildBackButton();
    }

    /**
     * Only the left and center slots return views; this slot and the two right slots return null.
     */
    @Override
    protected View getSecondLeftItem() {
        return null;
    }

    @Override
    protected View getCenterItem() {
        return buildTextView("Форма заявки на возврат");
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }

    /**
     * The dialog is built only on the first call. Later calls show the same instance again with
     * the title and listener it already has. setCancelable(false) means the dialog can only be
     * closed with the OK button, so the back-stack pop in ReturnDialogListener always runs.
     */
    private void showSuccessDialog(String orderNumber) {
        if(dialogFragment == null) {
            dialogListener = new ReturnDialogListener();
            dialogFragment = new CustomDialogFragment();
            dialogFragment.setListener(dialogListener);
            dialogFragment.setTitle("Ваша заявка №" + orderNumber + " успешно создана");
            dialogFragment.setShowPositiveButton(true);
            dialogFragment.setShowNegativeButton(false);
            dialogFragment.setPositiveButtonText("Ок");
            dialogFragment.setCancelable(false);
        }

        // An empty tag is passed, so the dialog cannot be found later by tag.
        dialogFragment.show(getChildFragmentManager(), "");
    }

    /**
     * Must be called before the user submits, or the service receives null for the order number
     * and items.
     */
    public void setOrderData(String orderNumber, ArrayList<ReturnGridMetrics> returnList) {
        this.orderNumber = orderNumber;
        this.returnItems = returnList;
    }

    private void submitOrderReturn() {

        // The keyboard is hidden first so it does not hide the error view or the scroll to the
        // top.
        CoreUtils.hideKeyboard();

        // The surname is read before validation but used only on the success path. The other
        // values are read only after every check has passed.
        String orderSurname = surnameField.getText().toString();
        // Each validate(true) returns null when the field is valid. The chain follows the
        // on-screen order, stops at the first failure and marks only that field. Every failure
        // branch sets the error text, shows errorView, scrolls to the top and calls
        // showErrorState.
        if (surnameField.validate(true) != null) {
            errorView.setText("Введите Вашу фамилию");
            errorView.setVisibility(View.VISIBLE);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            surnameField.showErrorState();
        } else if(nameField.validate(true) != null) {
            errorView.setText("Введите Ваше имя");
            errorView.setVisibility(View.VISIBLE);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            nameField.showErrorState();
        } else if(patronymicField.validate(true) != null) {
            errorView.setText("Введите Ваше отчество");
            errorView.setVisibility(View.VISIBLE);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            patronymicField.showErrorState();
        } else if(addressField.validate(true) != null) {
            errorView.setText("Введите Ваш адрес");
            errorView.setVisibility(View.VISIBLE);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            addressField.showErrorState();
        } else {
            // Phone, email, personal account, BIK and correspondent account show the validator's
            // own errorDescription, because their rules can fail in more than one way. The other
            // fields only check for a value, so they use fixed messages.
            ErrorDescriptor phoneError = phoneField.validate(true);
            if(phoneError != null) {
                errorView.setText(phoneError.errorDescription);
                errorView.setVisibility(View.VISIBLE);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                phoneField.showErrorState();
            } else {
                ErrorDescriptor emailError = emailField.validate(true);
                if(emailError != null) {
                    errorView.setText(emailError.errorDescription);
                    errorView.setVisibility(View.VISIBLE);
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    emailField.showErrorState();
                } else if(receiverNameField.validate(true) != null) {
                    errorView.setText("Заполните наименование получателя");
                    errorView.setVisibility(View.VISIBLE);
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    receiverNameField.showErrorState();
                } else {
                    ErrorDescriptor personalAccountError = personalAccountField.validate(true);
                    if(personalAccountError != null) {
                        errorView.setText(personalAccountError.errorDescription);
                        errorView.setVisibility(View.VISIBLE);
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                        personalAccountField.showErrorState();
                    } else {
                        ErrorDescriptor bikError = bikField.validate(true);
                        if(bikError != null) {
                            errorView.setText(bikError.errorDescription);
                            errorView.setVisibility(View.VISIBLE);
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                            bikField.showErrorState();
                        } else {
                            ErrorDescriptor correspondentAccountError = correspondentAccountField.validate(true);
                            if(correspondentAccountError != null) {
                                errorView.setText(correspondentAccountError.errorDescription);
                                errorView.setVisibility(View.VISIBLE);
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                                correspondentAccountField.showErrorState();
                            } else if(bankNameField.validate(true) != null) {
                                errorView.setText("Введите название банка");
                                errorView.setVisibility(View.VISIBLE);
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                                bankNameField.showErrorState();
                            } else if(cardNumberField.validate(true) != null) {
                                errorView.setText("Введите номер карты");
                                errorView.setVisibility(View.VISIBLE);
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                                cardNumberField.showErrorState();
                            } else if(returnReasonField.validate(true) != null) {
                                errorView.setText("Напишите причину возврата");
                                errorView.setVisibility(View.VISIBLE);
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                                returnReasonField.showErrorState();
                            } else {
                                // The button is disabled before the request starts so repeated
                                // taps cannot send duplicate returns. It is re-enabled in onError
                                // or in onOrderCreated.
                                sendButton.showLoading();
                                sendButton.setEnabled(false);

                                // Each property is copied from its matching field. The phone is
                                // taken from MaterialPhoneInputField.getText() directly, without
                                // toString().
                                OrderReturnForm form = new OrderReturnForm();
                                form.surname = orderSurname;
                                form.name = nameField.getText().toString();
                                form.middleName = patronymicField.getText().toString();
                                form.address = addressField.getText().toString();
                                form.email = emailField.getText().toString();
                                form.phone = phoneField.getText();
                                form.beneficiaryName = receiverNameField.getText().toString();
                                form.bankAccount = personalAccountField.getText().toString();
                                form.bik = bikField.getText().toString();
                                form.bankCorrAccount = correspondentAccountField.getText().toString();
                                form.bankName = bankNameField.getText().toString();
                                form.returnReason = returnReasonField.getText().toString();
                                form.cardNumber = cardNumberField.getText().toString();

                                // observeOn moves the result to the main thread, because both
                                // callbacks touch views, a snackbar and a dialog.
                                orderReturnService.submitOrderReturn(orderNumber, form, returnItems)
                                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onNext(String orderNumber) {
                                        // Not disposed on leaving, so the return is still sent.
                                        if(getView() != null) {
                                            // This number is the one returned by the service,
                                            // which shadows the orderNumber field, and it is what
                                            // the dialog title shows.
                                            onOrderCreated(orderNumber);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // The snackbar is shown even when the view is gone. Only
                                        // the button update is guarded, because sendButton belongs
                                        // to the destroyed view.
                                        CoreUtils.showSnackbar("Что-то пошло не так");
                                        if(getView() != null) {
                                            // enable() restores the button after a failure so the
                                            // user can correct the form and try again.
                                            sendButton.enable();
                                        }
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Public but also reached from the subscription's onNext. It re-enables the button, then shows
     * the confirmation with the server-supplied number.
     */
    public void onOrderCreated(String orderNumber) {
        sendButton.setEnabled(true);
        showSuccessDialog(orderNumber);
    }

    /**
     * Extends EmptyDialogListener so only the positive button is handled; the dialog has no
     * negative button.
     */
    private class ReturnDialogListener extends EmptyDialogListener {
        @Override
        public void positiveButtonClicked(CustomDialogFragment dialogFragment) {
            // get() returns null once the callback's owner has been collected or if none was set,
            // and in that case only the navigation below runs.
            if(listenerRef.get() != null) {
                listenerRef.get().onFinished();
            }

            // popBackStack with flags 0 removes the entries above the one named after
            // ProfileFragment and keeps that entry, so the user lands on the profile. The
            // activity's fragment manager is used because this fragment may be on its back stack.
            NavigationActivity.getInstance().getSupportFragmentManager().popBackStack(ProfileFragment.class.getCanonicalName(), 0);
        }
    }


}
