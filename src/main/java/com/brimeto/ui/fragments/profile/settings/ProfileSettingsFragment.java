/*
 * Lets a signed-in user edit their name, surname, birthday, gender, email and phone, and opens the
 * password-change and profile-deletion screens. setUserInfo must supply a descriptor with a
 * non-empty userId before the view is created; otherwise onViewCreated binds nothing. The watchers
 * on the input fields call updateSaveButton, which compares the trimmed inputs with that
 * descriptor and enables save only when something differs. Saving validates the inputs and sends
 * changed profile fields through AccountDataModel. It then passes a changed email or phone to
 * requestContactChange, which handles at most one of them per call. Editing email or phone first
 * requires the other contact to be verified, which the focus listeners enforce by opening
 * showReauthDialog.
 */
package com.brimeto.ui.fragments.profile.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.newCore.OAuth2TokenManager;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.ItemInfoView;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialPhoneInputField;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.profile.hitroshoping.ConfirmPhoneForCardFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * Registered with AccountDataModel from onResume until onDestroyView, so verification results
 * reach onResent and onSendFailure. Its onClick is the save action, wired to whichever saveButton
 * the current device builds.
 */
public class ProfileSettingsFragment extends NavigationFragment implements View.OnClickListener, AccountDataModel.VerificationListener, AccountDataModel.UserInfoListener {

    private static final String TAG = ProfileSettingsFragment.class.getSimpleName();

    private MaterialInputField nameField;
    private MaterialInputField surnameField;
    private MaterialInputField birthdayField;
    private TextView           genderHint;
    private Spinner            genderSpinner;
    private ImageView          genderIndicator;
    private MaterialPhoneInputField phoneField;
    private MaterialInputField   emailField;
    /**
     * Built lazily by showPhoneChangeDialog and reused until ConfirmDialogListener clears it, so
     * its title keeps the name that was typed when it was first built.
     */
    private CustomDialogFragment confirmDialog;
    private ConfirmDialogListener dialogListener;
    private ItemInfoView changePasswordButton;
    private ItemInfoView deleteUserButton;

    /**
     * Created by initNavBar on tablets and by getSecondRightItem on phones; updateSaveButton
     * toggles its enabled state and text color.
     */
    private TextView            saveButton;
    private ApplicationErrorView errorView;

    private AlertDialog.Builder     alertBuilder;
    /**
     * Stored profile that every input is compared against. initPhoneField rewrites its mobilePhone
     * in place, so all later comparisons use the shortened number.
     */
    private UserInfoDescriptor userInfo;

    /**
     * Shared by the name, surname and birthday fields. Only onTextChanged acts, re-checking
     * whether anything differs from userInfo after each keystroke.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSaveButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a descriptor carrying a non-empty userId, no field is looked up or filled, and
        // the screen stays as inflated.
        if (userInfo == null || (userInfo.userId == null || userInfo.userId.equals(""))) {
            CoreUtils.logDebug(TAG, "error - userInfoDescriptor == null!!!!");
        } else {
            // On tablets the layout carries its own pseudo navbar, which also creates saveButton;
            // on phones the get...Item overrides below build the bar and the save button instead.
            if (CoreUtils.isTablet()) {
                initNavBar();
            }
            // The order matters because setting initial text fires the watchers. updateSaveButton
            // returns early until all five text inputs exist, so the earlier init methods never
            // compare a half-built form.
            initErrorView();
            initNameField();
            initSurnameField();
            initBirthdayField();
            initGenderField();
            initEmailField();
            initPhoneField();
            initChangePasswordButton();
            initDeleteUserButton();
        }
    }

    private void initErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);
    }


    private void initNameField() {
        nameField = (MaterialInputField) getSelfLayout().findViewById(R.id.name_field);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.SETTINGS_NAME);
        nameField.setHint("Имя");
        nameField.addTextWatcher(textWatcher);
        // A null or empty stored name leaves the field blank instead of writing an empty string
        // into it; the same rule is used for the other fields.
        if (userInfo.name != null && !"".equals(userInfo.name)) {
            nameField.setText(userInfo.name);
        }
    }

    private void initSurnameField() {
        surnameField = (MaterialInputField) getSelfLayout().findViewById(R.id.surname_field);
        surnameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        surnameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.SETTINGS_SURNAME);
        surnameField.setHint("Фамилия");
        surnameField.addTextWatcher(textWatcher);
        // Pressing Done on the keyboard in the surname field acts like tapping save.
        surnameField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // callOnClick exists only from API 15 (ICE_CREAM_SANDWICH_MR1); performClick
                    // is the fallback on older releases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        saveButton.callOnClick();
                    } else {
                        saveButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });
        if (userInfo.surname != null && !"".equals(userInfo.surname)) {
            surnameField.setText(userInfo.surname);
        }
    }


    private void initBirthdayField() {
        birthdayField = (MaterialInputField) getSelfLayout().findViewById(R.id.birthday_field);
        // TYPE_NULL keeps the soft keyboard from editing the date text directly.
        birthdayField.setInputType(InputType.TYPE_NULL);
        birthdayField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.BIRTHDAY_DATE);
        birthdayField.setHint("Дата рождения");
        birthdayField.addTextWatcher(textWatcher);
        birthdayField.setEditorAction(EditorInfo.IME_ACTION_DONE, null);
        // Turning off state saving stops the framework from restoring an older text over the value
        // just loaded from userInfo when the view is recreated.
        birthdayField.setSaveEnabled(false);
        if (userInfo.birthday != null && !"".equals(userInfo.birthday)) {
            birthdayField.setText(userInfo.birthday);
        }
    }

    private void initGenderField() {
        genderHint = (TextView) getSelfLayout().findViewById(R.id.gender_field_pseudo_hint);
        genderSpinner = (Spinner) getSelfLayout().findViewById(R.id.gender_field);
        genderIndicator = (ImageView) getSelfLayout().findViewById(R.id.gender_field_validation_indicator);

        // Turned off for the same reason as the birthday field, so a restored selection cannot
        // replace the one derived from userInfo below.
        genderSpinner.setSaveEnabled(false);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSaveButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateSaveButton();
            }
        });
        // Entries are mapped by position: 0 is a placeholder, 1 is "male" and 2 is "female".
        // updateSaveButton and onClick decode the same positions, so reordering the array means
        // changing all three places.
        GenderAdapter adapter = new GenderAdapter(AppContextHolder.context, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.gender));
        genderSpinner.setAdapter(adapter);

        // A stored gender other than "male" or "female" calls no setSelection at all.
        if (userInfo.gender != null && !"".equals(userInfo.gender)) {
            if ("male".equals(userInfo.gender)) {
                genderSpinner.setSelection(1);
            } else if ("female".equals(userInfo.gender)) {
                genderSpinner.setSelection(2);

            }
        } else {
            genderSpinner.setSelection(0);
        }
    }


    private void initEmailField() {
        emailField = (MaterialInputField) getSelfLayout().findViewById(R.id.email_field);
        emailField.setHint("E-mail");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.EMAIL);
        emailField.setFocusable(true);
        // Focusing email while the phone is unverified opens the reauth dialog for field 1. The
        // dialog's dismiss handler clears email focus, so the next tap fires this again.
        emailField.setCustomOnFocusListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !OAuth2TokenManager.isPhoneVerified())
                    showReauthDialog(1);
            }
        });
        if (userInfo != null && (userInfo.email != null && !"".equals(userInfo.email))) {
            emailField.setText(userInfo.email);
        }

        emailField.showValidState();
        emailField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateSaveButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Editing the email away from the stored address disables the phone field, so only
                // one contact changes per save. Returning to the stored address re-enables the
                // phone only when the stored email is confirmed.
                if (userInfo != null //
                        && userInfo.email != null //
                        && !userInfo.email.equals(editable.toString())) {
                    phoneField.setEnabled(false);
                } else if (userInfo.isEmailConfirmed) {
                    phoneField.setEnabled(true);
                }
            }
        });

    }

    private void initPhoneField() {
        phoneField = (MaterialPhoneInputField) getSelfLayout().findViewById(R.id.phone_field);
        phoneField.setHint("Телефон");
        // Done on the phone keyboard only hides the keyboard; unlike the surname field, it does
        // not save.
        phoneField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CoreUtils.hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // A leading plus drops two characters: "+71234567890" becomes "1234567890". The result is
        // written back into userInfo, so the save-button and save-time comparisons use the
        // shortened value.
        if (userInfo != null && (userInfo.mobilePhone != null && !userInfo.mobilePhone.equals(""))) {
            if (userInfo.mobilePhone.startsWith("+")) {
                userInfo.mobilePhone = userInfo.mobilePhone.substring(2);
            }
            phoneField.setText(userInfo.mobilePhone);
        }


        // Focusing the phone while the email is unverified opens the reauth dialog for field 2.
        // Dismissing that dialog clears phone focus, so a later tap asks again.
        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !OAuth2TokenManager.isEmailVerified()) {
                    showReauthDialog(2);
                }
            }
        });


        phoneField.showValidState();
        // This watcher is attached after setText, so the initial number triggers no update; it
        // mirrors the email field's watcher.
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateSaveButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Changing the number away from the stored one disables email. Returning to it
                // re-enables email only when OAuth2TokenManager reports the phone as verified. The
                // comparison uses the untrimmed text.
                if (userInfo != null //
                        && userInfo.mobilePhone != null //
                        && !userInfo.mobilePhone.equals(phoneField.getText())) {
                    emailField.setEnabled(false);
                } else if (OAuth2TokenManager.isPhoneVerified()) {
                    emailField.setEnabled(true);
                }
            }
        });


    }


    private void initChangePasswordButton() {
        changePasswordButton = (ItemInfoView) getSelfLayout().findViewById(R.id.change_password_button);
        changePasswordButton.setDrawTopStripe(true);
        changePasswordButton.setMainText("Сменить пароль");
        // Opens password change directly only for a verified phone; otherwise the user is asked to
        // confirm the phone first.
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OAuth2TokenManager.isPhoneVerified()) {
                    NavigationActivity.getInstance().showChangePassword(userInfo);
                } else {
                    showReauthDialog(0);
                }
            }
        });
    }

    // field: 0 - password, 1 - email, 2 - phone
    private void showReauthDialog(final int field) {
        // The positive button for field 2 registers this fragment and asks AccountDataModel to
        // resend the email verification; success then arrives in onResent. Fields 0 and 1 both
        // open phone confirmation in PASSWORD mode. Any dismissal clears focus from email or
        // phone, so the focus listeners can open the dialog again.
        alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogTheme)) //
                .setCancelable(true) //
                .setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }) //
                .setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (field == 2) {
                            AccountDataModel.getInstance().addListener(ProfileSettingsFragment.this);
                            AccountDataModel.getInstance().resendVerification(userInfo.email);
                        } else {
                            NavigationActivity.getInstance().showConfirmPhoneForCard(userInfo, ConfirmPhoneForCardFragment.ConfirmationMode.PASSWORD, false);
                        }
                    }
                }) //
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (field == 1) {
                            emailField.clearFocus();
                        }
                        if (field == 2) {
                            phoneField.clearFocus();
                        }
                    }
                });

        // The message is chosen by field; a value outside 0–2 shows the dialog with no message.
        switch (field) {
            case 1:
                alertBuilder.setMessage("Для редактирования емейла, пожалуйста, подтвердите Ваш телефон");
                break;
            case 0:
                alertBuilder.setMessage("Чтобы изменить пароль, пожалуйста, подтвердите Ваш номер телефона");
                break;
            case 2:
                alertBuilder.setMessage("Чтобы изменить телефон, пожалуйста, подтвердите Вашу эл. почту");
                break;
        }

        alertBuilder.show();
    }


    private void initDeleteUserButton() {
        deleteUserButton = (ItemInfoView) getSelfLayout().findViewById(R.id.delete_user_button);
        deleteUserButton.setDrawTopStripe(true);
        deleteUserButton.setDrawBottomStripe(true);
        deleteUserButton.setMainText("Удалить профиль");
        deleteUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showDeleteProfile();
            }
        });
    }

    /**
     * Tablet-only. It wires the layout's own back button, title and save button; save starts
     * disabled and greyed until updateSaveButton finds a change.
     */
    private void initNavBar() {

        ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });
        TextView title = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        title.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        title.setText("Мой профиль");
        saveButton = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_save_button);
        saveButton.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        saveButton.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.basket_button_text_selector));
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(View.VISIBLE);

    }


    /**
     * Enables save only when email or phone is non-empty and at least one field differs from
     * userInfo. Text is trimmed first: with a stored name "Ann", typing "Ann " counts as
     * unchanged, while "Anna" enables save.
     */
    private void updateSaveButton() {
        // The initial setText calls in onViewCreated fire the watchers before later fields exist,
        // so this returns early until all five inputs are bound.
        if (nameField == null //
            || surnameField == null //
            || emailField == null //
            || phoneField == null //
            || birthdayField == null) {
            return;
        }
        String name = nameField.getText().toString().trim();
        String surname = surnameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String phone = phoneField.getText().trim();
        String birthday = birthdayField.getText().toString().trim();
        String gender = null;
        // Uses the same position mapping as the gender adapter; the placeholder at 0 means no
        // gender.
        switch (genderSpinner.getSelectedItemPosition()) {
            case 0:
                break;
            case 1:
                gender = "male";
                break;
            case 2:
                gender = "female";
                break;
        }

        // When both contacts are empty, save stays disabled whatever else changed. Email and phone
        // are compared here ignoring case, while name and surname must match exactly. A null
        // stored name never equals the trimmed text, so in that case save is enabled.
        if (email.isEmpty() && phone.isEmpty()) {
            saveButton.setEnabled(false);
        } else if (name.equals(userInfo.name) //
                   && surname.equals(userInfo.surname) //
                   && isBirthdayUnchanged(birthday) //
                   && isGenderUnchanged(gender) //
                   && email.equalsIgnoreCase(userInfo.email) //
                   && phone.equalsIgnoreCase(userInfo.mobilePhone)) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }

        // Pink text marks an enabled save; the selector color is used while it is disabled.
        if (saveButton.isEnabled()) {
            saveButton.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.standard_pink_color));
        } else {
            saveButton.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.basket_button_text_selector));
        }
    }

    /**
     * A non-empty field matches only an identical stored string. An empty field counts as
     * unchanged only when the stored birthday is null. For example, "" with a stored null gives
     * true, and "12" with a stored null gives false.
     */
    private boolean isBirthdayUnchanged(String birthday) {
        if (!birthday.isEmpty() && userInfo.birthday != null) {
            return birthday.equals(userInfo.birthday);
        }
        return birthday.isEmpty() && userInfo.birthday == null;
    }

    /**
     * Null-safe comparison: two nulls are equal, null against any value differs, and otherwise the
     * strings are compared with equals.
     */
    private boolean isGenderUnchanged(String gender) {
        if (gender == null && userInfo.gender == null) {
            return true;
        } else if (gender == null && userInfo.gender != null) {
            return false;
        } else if (gender != null && userInfo.gender == null) {
            return false;
        } else if (gender != null) {
            return gender.equals(userInfo.gender);
        } else {
            return userInfo.gender.equals(gender);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Профиль | Редактирование");
        CoreUtils.logDebug(TAG, "subscribe From ProfileSettingsFragment");
        // Subscribes while resumed; the matching removeListener runs in onDestroyView, not in
        // onPause.
        AccountDataModel.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard so it does not stay open over the next screen after this view is torn
        // down.
        CoreUtils.hideKeyboard();
        AccountDataModel.getInstance().removeListener(this);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    /**
     * On phones the fragment builds its own top bar, with a back button on the left, the title in
     * the center and save on the second right slot. Tablets defer to the base class because
     * initNavBar already uses the layout's pseudo navbar.
     */
    @Override
    protected View getLeftItem() {
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Мой профиль");
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        if (CoreUtils.isTablet()) {
            return super.getSecondRightItem();
        } else {
            // On phones saveButton is rebuilt here each time the bar is built, replacing any
            // earlier reference that updateSaveButton would otherwise toggle.
            saveButton = (TextView) buildPingClickableTextView("Сохранить  ");
            saveButton.setOnClickListener(this);
            return saveButton;
        }
    }

    /**
     * Required by AccountDataModel.UserInfoListener; this screen does not react to user-info loads
     * or failures.
     */
    @Override
    public void onUserInfoLoaded(UserInfoDescriptor userInfo) {
    }

    @Override
    public void onUserInfoFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> array, UserInfoDescriptor userInfoDescriptor) {
    }

    @Override
    public void onSent() {
    }

    @Override
    public void onSendFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> array) {
        // A failure to send verification shows the error description as a snackbar.
        CoreUtils.showSnackbar(errorDescriptor.errorDescription);
    }

    @Override
    public void onResent() {
        // Reached after the reauth dialog for the phone asks for a new verification email; it
        // confirms with a simple dialog.
        showEmailSentDialog();
    }

    @Override
    public void onResendFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> array) {
    }

    /**
     * Must be called before the view is created, because onViewCreated reads it once to decide
     * whether to build the form and to fill it.
     */
    public void setUserInfo(UserInfoDescriptor userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Validates the four text inputs and collects every error instead of stopping at the first.
     * Email and phone also switch into their error state. Birthday and gender are not validated
     * here.
     */
    @Override
    public void onClick(View v) {
        CoreUtils.hideKeyboard();
        errorView.setVisibility(View.GONE);
        ArrayList<ErrorDescriptor> errors = new ArrayList<>();
        final String name = nameField.getText().toString().trim();
        ErrorDescriptor error = nameField.validate(true);
        if (error != null) {
            errors.add(error);
        }

        final String surname = surnameField.getText().toString().trim();
        error = surnameField.validate(true);
        if (error != null) {
            errors.add(error);
        }


        final String email = emailField.getText().toString().trim();
        error = emailField.validate(true);
        if (error != null) {
            errors.add(error);
            emailField.showErrorState();
        }

        final String phone = phoneField.getText().trim();
        error = phoneField.validate(true);
        if (error != null) {
            errors.add(error);
            phoneField.showErrorState();
        }

        final String birthday = birthdayField.getText().toString().trim();
        String gender = null;
        switch (genderSpinner.getSelectedItemPosition()) {
            case 0:
                break;
            case 1:
                gender = "male";
                break;
            case 2:
                gender = "female";
                break;
        }
        // Three outcomes follow. Validation errors are all shown at once. If only contacts
        // changed, requestContactChange runs with no profile request. If profile fields changed,
        // the update is sent first and contacts are handled after it succeeds.
        if (!errors.isEmpty()) {
            errorView.setErrors(errors);
            errorView.setVisibility(View.VISIBLE);

        } else if (name.equals(userInfo.name) && surname.equals(userInfo.surname) //
                   && isBirthdayUnchanged(birthday) && isGenderUnchanged(gender)) {
            // Contacts are compared exactly here. When neither differs, there is nothing left to
            // save, and the screen closes.
            if (!phone.equals(userInfo.mobilePhone) || !email.equals(userInfo.email)) {
                requestContactChange();
            } else {
                NavigationActivity.getInstance().goBack();
            }

        } else {
            // This new descriptor carries only name, surname, birthday and gender; email and phone
            // never go in this request. The local variable shadows the field, so the userId comes
            // from this.userInfo.
            UserInfoDescriptor userInfo = new UserInfoDescriptor();
            userInfo.name = name;
            userInfo.surname = surname;
            userInfo.birthday = birthday;
            userInfo.gender = gender;
            // observeOn moves the callbacks onto the main thread, because they touch views and
            // navigation.
            AccountDataModel.getInstance().sendUserUpdate(this.userInfo.userId, userInfo) //
                    .observeOn(AndroidSchedulers.mainThread()) //
                    .subscribe(new Observer<StatusOnlyJM>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(StatusOnlyJM statusOnlyJM) {
                            handleResult(statusOnlyJM);
                        }

                        public void handleResult(StatusOnlyJM result) {
                            // The result can arrive after the fragment has left its activity; in
                            // that case nothing runs, since navigation and views need an attached
                            // fragment.
                            if (!isAdded()) {
                                return;
                            }
                            // Uses the email and phone captured at the tap, so edits made while
                            // the request is in flight do not affect this decision.
                            if (!phone.equals(ProfileSettingsFragment.this.userInfo.mobilePhone) || !email.equals(ProfileSettingsFragment.this.userInfo.email)) {
                                requestContactChange();
                            } else {
                                NavigationActivity.getInstance().goBack();
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // A failed update shows the throwable's message in errorView and
                            // leaves the user on the screen.
                            errorView.setText(throwable.getMessage());
                            errorView.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
            errorView.setVisibility(View.GONE);

        }
    }

    /**
     * Handles one contact per call, with email first. A changed email fetches a summary and opens
     * the change-confirmation screen. Otherwise a changed phone fetches details and shows the
     * dialog about the confirmation email. If neither differs from userInfo, nothing happens.
     */
    public void requestContactChange() {
        final String email = emailField.getText().toString().trim();
        if (!email.equals(userInfo.email)) {

            AccountDataModel.getInstance().fetchSummary(email) //
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            errorView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNext(String email) {
                            handleResult(email);
                        }

                        public void handleResult(String summaryJSON) {
                            // Passes the stored phone, a fresh fetchSummary(email) observable and
                            // the summary just received, with the literal 1 passed through
                            // unchanged.
                            NavigationActivity.getInstance().showConfirmChangeAction(userInfo.mobilePhone, AccountDataModel.getInstance().fetchSummary(email), summaryJSON, 1);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            errorView.setText(throwable.getMessage());
                            errorView.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            final String phone = phoneField.getText().trim();
            if (!phone.equals(userInfo.mobilePhone)) {

                AccountDataModel.getInstance().fetchDetails(phone) //
                        .subscribe(new Observer<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                errorView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onNext(String s) {
                                handleResult(s);
                            }

                            // The returned string is not used; its arrival alone triggers the
                            // dialog telling the user to follow the emailed link.
                            public void handleResult(String phone) {
                                showPhoneChangeDialog();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                errorView.setText(throwable.getMessage());
                                errorView.setVisibility(View.VISIBLE);

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        }
    }

    /**
     * Built once and reused, so the title embeds the name that was typed at the first build. It
     * cannot be cancelled, so the user leaves through Ok, whose listener closes the screen.
     */
    private void showPhoneChangeDialog() {
        if (confirmDialog == null) {
            dialogListener = new ConfirmDialogListener();
            confirmDialog = new CustomDialogFragment();
            confirmDialog.setTitle(nameField.getText().toString().trim() + ", на почту отправлено письмо со ссылкой для подтверждения нового телефона.\n Перейдите по ссылке в письме, чтобы изменить номер телефона.");
            confirmDialog.setShowNegativeThirdButton(true);
            confirmDialog.setShowNegativeButton(false);
            confirmDialog.setShowPositiveButton(true);
            confirmDialog.setPositiveButtonText("Ок");
            confirmDialog.setCancelable(false);
            confirmDialog.setListener(dialogListener);
        }
        // Shown through the child fragment manager without a tag every time this runs.
        confirmDialog.show(getChildFragmentManager(), null);
    }

    private void showEmailSentDialog() {
        new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogTheme)) //
                .setMessage("Письмо для подтверждения эл. почты отправлено") //
                .setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }) //
                .setCancelable(true) //
                .show();
    }

    /**
     * The Ok click dismisses the dialog, leaves the screen and drops confirmDialog, so a later
     * call rebuilds it with the current name.
     */
    private class ConfirmDialogListener extends EmptyDialogListener {


        @Override
        public void positiveButtonClicked(CustomDialogFragment fragment) {
            fragment.dismiss();
            NavigationActivity.getInstance().goBack();
            confirmDialog = null;
        }
    }

    /**
     * Renders the gender array with the placeholder at position 0 styled grey and unselectable. It
     * also shows or hides the outer hint label and the validation indicator depending on whether a
     * real gender is displayed.
     */
    private class GenderAdapter extends ArrayAdapter<String> {

        private GenderAdapter(Context context, int layoutId, String[] data) {
            super(context, layoutId, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            textView.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
            // When the placeholder is shown, its own text acts as the label, so the hint and
            // indicator are hidden; a real choice brings both back.
            if (position == 0) {
                textView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color));
                genderHint.setVisibility(View.INVISIBLE);
                genderIndicator.setVisibility(View.INVISIBLE);
            } else {
                textView.setTextColor(Color.parseColor("#333333"));
                textView.setTextSize(17);
                genderHint.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color));
                genderHint.setVisibility(View.VISIBLE);
                genderIndicator.setVisibility(View.VISIBLE);
            }
            // Phones get wider left and vertical padding than tablets, matching the other inputs
            // on each layout.
            if (!CoreUtils.isTablet()) {
                textView.setPadding(CoreUtils.dpToPx(18), CoreUtils.dpToPx(7), CoreUtils.dpToPx(7), CoreUtils.dpToPx(5));
            } else {
                textView.setPadding(CoreUtils.dpToPx(12), CoreUtils.dpToPx(5), CoreUtils.dpToPx(7), CoreUtils.dpToPx(5));
            }
            return textView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Called for each row while the list is open. It highlights the hint in pink and
            // clears focus from the phone, spinner and birthday fields, so no other input keeps
            // focus during the choice.
            TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
            textView.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
            textView.setTextSize(17);
            if (position == 0) {
                textView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color));
            } else {
                textView.setTextColor(Color.parseColor("#333333"));
            }
            if (!CoreUtils.isTablet()) {
                textView.setPadding(CoreUtils.dpToPx(18), CoreUtils.dpToPx(9), CoreUtils.dpToPx(7), CoreUtils.dpToPx(9));
            } else {
                textView.setPadding(CoreUtils.dpToPx(12), CoreUtils.dpToPx(5), CoreUtils.dpToPx(7), CoreUtils.dpToPx(5));
            }
            genderHint.setVisibility(View.VISIBLE);
            genderHint.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));
            phoneField.clearFocus();
            genderSpinner.clearFocus();
            birthdayField.clearFocus();
            return textView;
        }

        @Override
        public boolean isEnabled(int position) {
            // The placeholder cannot be picked from the list; only setSelection(0) in
            // initGenderField reaches it.
            return position != 0;
        }
    }
}
