/*
 * Shows a sign-up form, checks it locally, asks the shared AccountDataModel to register the
 * account, then logs in with the same email and password. onViewCreated binds and configures the
 * views in a fixed order. onResume registers this fragment as an account listener and
 * onDestroyView removes it, so registration and login results arrive only between those two
 * points. RegisterClickListener stores the submitted email and password in fields that
 * onRegistered later reads to show the confirmation text and to start the login. After a
 * successful login the fragment pops back to the ProfileFragment back-stack entry, or defers that
 * through resumePending while paused.
 */
package com.brimeto.ui.fragments.profile;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialPasswordInputField;
import com.brimeto.ui.customViews.MaterialPhoneInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.SwitchButton;
import com.brimeto.ui.customViews.SwitcherView;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import java.util.ArrayList;

/**
 * Receives both login and registration results from AccountDataModel, and receives taps from the
 * switcher at the top of the form.
 */
public class RegistrationFragment extends NavigationFragment implements AccountDataModel.LoginListener, AccountDataModel.RegistrationListener, SwitcherView.Delegate
{
    private static final String TAG = RegistrationFragment.class.getSimpleName();

    private ScrollView scrollView;
    private SwitcherView switcherView;
    private TextView successLabel;
    private ApplicationErrorView errorView;

    private MaterialInputField nameField;
    private MaterialInputField surnameField;
    private MaterialInputField emailField;
    private MaterialPhoneInputField phoneField;
    private MaterialPasswordInputField passwordField;
    private MaterialPasswordInputField confirmPasswordField;
    /**
     * Takes focus when the form is submitted, so that no input field keeps the caret after all of
     * them are cleared.
     */
    private View focusableView;
    private SwitchButton rulesSwitcher;
    private SwitchButton subscribeSwitcher;

    private MaterialStandardButton registerButton;

    /**
     * Email and password from the last submission that passed local validation; they are assigned
     * in the click handler right after the register call, and onRegistered uses them both for the
     * message and for the follow-up login.
     */
    private String submittedEmail;
    private String submittedPassword;

    /**
     * paused mirrors onPause and onResume; resumePending records that a successful login asked for
     * a pop back to the profile entry while the fragment was paused.
     */
    boolean paused = false;
    boolean resumePending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.registration_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Order matters here: setupRulesSwitch must run before setupRegisterButton, because the
        // button reads the switch's checked state to choose whether it starts enabled.
        this.bindScrollView();
        // Only tablets wire the back button and title inside the layout; phones get theirs from
        // getLeftItem and getCenterItem instead.
        if (CoreUtils.isTablet())
        {
            this.setupBackButton();
        }
        this.setupSwitcher();
        this.setupSuccessLabel();
        this.bindErrorView();
        this.setupNameField();
        this.setupSurnameField();
        this.setupEmailField();
        this.setupPhoneField();
        this.setupPasswordField();
        this.setupConfirmPasswordField();
        this.setupRulesSwitch();
        this.setupSubscribeSwitch();
        this.setupRegisterButton();
    }

    private void bindScrollView()
    {
        this.scrollView = (ScrollView) this.getSelfLayout().findViewById(R.id.registration_layout);
    }

    private void setupBackButton()
    {
        ImageButton backButton = (ImageButton) this.getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView titleLabel = (TextView) this.getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        titleLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        titleLabel.setText("Личный кабинет");
    }

    private void setupSwitcher()
    {
        this.switcherView = (SwitcherView) this.getSelfLayout().findViewById(R.id.profile_switcher_view);
        this.switcherView.setLeftButtonText("Вход с паролем");
        this.switcherView.setRightButtonText("Регистрация");
        // Starts with the right-hand tab selected, the one labelled for registration.
        this.switcherView.setState(SwitcherView.State.RightButtonSelected);
        this.switcherView.setDelegate(this);
    }

    private void setupSuccessLabel()
    {
        this.successLabel = (TextView) this.getSelfLayout().findViewById(R.id.registration_success_label);
        this.successLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // Stays hidden until onRegistered fills in the confirmation text.
        this.successLabel.setVisibility(View.GONE);
    }

    private void bindErrorView()
    {
        this.errorView = (ApplicationErrorView) this.getSelfLayout().findViewById(R.id.error_view);
    }

    private void setupNameField()
    {
        this.nameField = (MaterialInputField) this.getSelfLayout().findViewById(R.id.registration_name_field);
        this.nameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.REGISTRATION_NAME);
        // Person-name input with the sentence-capitalisation flag, so the keyboard starts with a
        // capital letter.
        this.nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        this.nameField.setHint("Ваше имя");
    }

    private void setupSurnameField()
    {
        this.surnameField = (MaterialInputField) this.getSelfLayout().findViewById(R.id.registration_surname_field);
        this.surnameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.REGISTRATION_SURNAME);
        this.surnameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        this.surnameField.setHint("Ваша фамилия");
    }

    private void setupEmailField()
    {
        this.emailField = (MaterialInputField) this.getSelfLayout().findViewById(R.id.registration_email_field);
        this.emailField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.EMAIL);
        this.emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        this.emailField.setHint("Электронная почта");
    }

    private void setupPhoneField()
    {
        this.phoneField = (MaterialPhoneInputField) this.getSelfLayout().findViewById(R.id.registration_phone_field);
        this.phoneField.setHint("Телефон");
    }

    private void setupPasswordField()
    {
        this.passwordField = (MaterialPasswordInputField) this.getSelfLayout().findViewById(R.id.registration_password_field);
        this.passwordField.setTypeOfValidateField(MaterialPasswordInputField.TypeOfValidate.REGISTRATION_PASSWORD);
        this.passwordField.setHint("Пароль");
    }

    private void setupConfirmPasswordField()
    {
        this.confirmPasswordField = (MaterialPasswordInputField) this.getSelfLayout().findViewById(R.id.registration_password_confirm_field);
        this.confirmPasswordField.setTypeOfValidateField(MaterialPasswordInputField.TypeOfValidate.CONFIRM_REGISTRATION_PASSWORD);
        this.confirmPasswordField.setHint("Повторите пароль");
        // The keyboard's done action on the last field submits the form through the register
        // button's click listener. It returns true only for that action, so the default handling
        // still runs for any other action.
        this.confirmPasswordField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    {
                        registerButton.callOnClick();
                    }
                    else
                    {
                        registerButton.performClick();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        // Bound here because the click handler needs a target to move focus to once every field
        // has been cleared.
        this.focusableView = this.getSelfLayout().findViewById(R.id.focusable_view);
    }

    private void setupRulesSwitch()
    {
        this.rulesSwitcher = (SwitchButton) this.getSelfLayout().findViewById(R.id.registration_rules_switcher);
        this.rulesSwitcher.setEnabled(true);
        // Keeps the register button's enabled state in step with whether the rules are accepted.
        this.rulesSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    registerButton.enable();
                }
                else
                {
                    registerButton.disable();
                }
            }
        });
        // Turns part of the switch text into a tappable link to the agreement. Any exception, for
        // example when the text is shorter than the span's end offset, is printed, and the switch
        // keeps its plain text.
        try
        {
            String switcherText = this.rulesSwitcher.getText().toString();
            SpannableString switcherTextSpan = new SpannableString(switcherText);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget)
                {
                    // Disables the switch before opening the agreement; the failure, login and
                    // validation paths below set it enabled again.
                    rulesSwitcher.setEnabled(false);
                    NavigationActivity.getInstance().showAgreement(CoreUtils.isTablet(), false);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false); // set to false to remove underline
                    ds.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));
                }
            };
            // Characters 14 up to, but not including, 45 form the link range; INCLUSIVE_EXCLUSIVE
            // makes text inserted at the start of the range part of the link.
            switcherTextSpan.setSpan(clickableSpan, 14, 45, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            this.rulesSwitcher.setText(switcherTextSpan);
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            this.rulesSwitcher.setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setupSubscribeSwitch()
    {
        this.subscribeSwitcher = (SwitchButton) this.getSelfLayout().findViewById(R.id.registration_subscribe_switcher);
        this.subscribeSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Fires on every change, whether the box is being checked or unchecked.
                trackSubscribe();
            }
        });
    }

    private void setupRegisterButton()
    {
        this.registerButton = (MaterialStandardButton) this.getSelfLayout().findViewById(R.id.register_button);
        this.registerButton.setText("Зарегистрироваться");

        this.registerButton.setOnClickListener(new RegisterClickListener());

        // The switch is normally bound already, because setupRulesSwitch runs earlier in
        // onViewCreated; the null check only keeps this method from failing if that order changes.
        if ((this.rulesSwitcher != null) && this.rulesSwitcher.isChecked())
        {
            this.registerButton.enable();
        }
        else
        {
            this.registerButton.disable();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        trackScreen("Профиль | Регистрация");
        // The listener is added on every resume, while removal happens only in onDestroyView.
        AccountDataModel.getInstance().addListener(this);
        this.trackRegistrationOnce();
        paused = false;
        // Completes a pop that onLoggedIn deferred while the fragment was paused.
        if (this.resumePending)
        {
            this.resumePending = false;
            // With flags 0, popBackStack removes the entries above the one named after
            // ProfileFragment and keeps that entry.
            NavigationActivity.getInstance().getSupportFragmentManager().popBackStack(ProfileFragment.class.getCanonicalName(), 0);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // From here until the next onResume, onLoggedIn defers navigation instead of popping the
        // back stack.
        paused = true;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        CoreUtils.hideKeyboard();
        // Stops account callbacks from reaching views that no longer exist.
        AccountDataModel.getInstance().removeListener(this);
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode()
    {
        return NavigationFragment.NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem()
    {
        // Phones build their own back button and title; tablets use the base-class items, because
        // their header lives in the layout.
        return CoreUtils.isTablet() ? super.getLeftItem() : this.buildBackButton();
    }

    @Override
    protected View getSecondLeftItem()
    {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem()
    {
        return CoreUtils.isTablet() ? super.getCenterItem() : this.buildTextView("Личный кабинет");
    }

    @Override
    protected View getRightItem()
    {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem()
    {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    @Override
    public void onRegistered(String email)
    {
        // Ignores the email passed in and uses submittedEmail for the message and the login.
        this.scrollView.scrollTo(0, 0);
        this.successLabel.setText(this.buildConfirmationMessage());
        this.successLabel.setVisibility(View.VISIBLE);
        // Signs in straight after registering; the outcome arrives in onLoggedIn or
        // onLoginFailure.
        AccountDataModel.getInstance().login(submittedEmail, submittedPassword);
    }

    @Override
    public void onRegisterFailure(ErrorDescriptor error, ArrayList<ErrorDescriptor> errors)
    {
        this.scrollView.scrollTo(0, 0);
        // Joins the descriptions with newlines, so two errors "A" and "B" give "A\nB". The
        // separator depends on whether the text built so far is empty, so an empty first
        // description means the next one starts without a newline.
        String errorText = "";
        if ((errors != null) && !errors.isEmpty())
        {
            for (ErrorDescriptor item : errors)
            {
                if (errorText.equals(""))
                {
                    errorText += item.errorDescription;
                }
                else
                {
                    errorText += "\n" + item.errorDescription;
                }
                // Code 8 marks the email field and code 9 marks the password field; any other code
                // only contributes text.
                switch (item.errorCode)
                {
                    case 8:
                        this.emailField.showErrorState();
                        break;
                    case 9:
                        this.passwordField.showErrorStyle();
                    default:
                        break;

                }
            }
        }
        else
        {
            // When the list is null or empty, the single error argument supplies the text and must
            // not be null.
            errorText = error.errorDescription;
        }

        // Hides any earlier success message, so only the error is shown.
        this.successLabel.setVisibility(View.GONE);
        this.errorView.setText(errorText);
        this.errorView.setVisibility(View.VISIBLE);
        // Sets the button's state to match the rules switch again and unlocks both switches that
        // the click handler locked.
        if ((this.rulesSwitcher != null) && this.rulesSwitcher.isChecked())
        {
            this.registerButton.enable();
        }
        else
        {
            this.registerButton.disable();
        }
        this.rulesSwitcher.setEnabled(true);
        this.subscribeSwitcher.setEnabled(true);
    }

    @Override
    public void leftButtonSelected()
    {
        NavigationActivity.getInstance().goBack();
    }

    @Override
    public void centerButtonSelected()
    {
    }

    @Override
    public void rightButtonSelected()
    {
    }

    /**
     * Builds the text from submittedEmail, so it names the address as it was sent, lowercased and
     * trimmed.
     */
    private String buildConfirmationMessage()
    {
        return "На эл. почту " + submittedEmail
                + " отправлено письмо.\nПерейдите по ссылке в письме для активации аккаунта";
    }

    @Override
    public void onLoggedIn(UserInfoDescriptor userInfo)
    {
        this.scrollView.scrollTo(0, 0);
        // Clears any error left over from earlier attempts before the screen closes.
        this.errorView.setVisibility(View.GONE);
        if ((this.rulesSwitcher != null) && this.rulesSwitcher.isChecked())
        {
            this.registerButton.enable();
        }
        else
        {
            this.registerButton.disable();
        }
        this.rulesSwitcher.setEnabled(true);
        this.subscribeSwitcher.setEnabled(true);
        // Returns to the back-stack entry named after ProfileFragment, dropping this screen; while
        // paused, onResume does it.
        if (paused)
        {
            this.resumePending = true;
        }
        else
        {
            NavigationActivity.getInstance().getSupportFragmentManager().popBackStack(ProfileFragment.class.getCanonicalName(), 0);
        }
    }

    @Override
    public void onLoginFailure(ErrorDescriptor error, ArrayList<ErrorDescriptor> errors)
    {
        // Uses the same joining as onRegisterFailure but marks no fields. The success label is not
        // hidden here, so the registration confirmation stays visible beside the login error.
        this.scrollView.scrollTo(0, 0);
        String errorText;
        if ((errors != null) && !errors.isEmpty())
        {
            errorText = "";
            for (ErrorDescriptor item : errors)
            {
                if (errorText.equals(""))
                {
                    errorText += item.errorDescription;
                }
                else
                {
                    errorText += "\n" + item.errorDescription;
                }
            }
        }
        else
        {
            errorText = error.errorDescription;
        }

        this.errorView.setText(errorText);
        this.errorView.setVisibility(View.VISIBLE);
        if ((this.rulesSwitcher != null) && this.rulesSwitcher.isChecked())
        {
            this.registerButton.enable();
        }
        else
        {
            this.registerButton.disable();
        }
        this.rulesSwitcher.setEnabled(true);
        this.subscribeSwitcher.setEnabled(true);
    }

    /**
     * Logout results are part of the listener interface but need no reaction on this screen.
     */
    @Override
    public void onLogoutSuccess()
    {
    }

    @Override
    public void onLogoutFailure(ErrorDescriptor error, ArrayList<ErrorDescriptor> errors)
    {
    }

    /**
     * Locks the form, validates every field, and either shows all the collected errors at once or
     * sends the registration request.
     */
    private class RegisterClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            CoreUtils.hideKeyboard();

            // Locks both switches while a request may be in flight; every failure path sets them
            // enabled again.
            registerButton.showLoading();
            rulesSwitcher.setEnabled(false);
            subscribeSwitcher.setEnabled(false);
            nameField.clearFocus();
            surnameField.clearFocus();
            emailField.clearFocus();
            phoneField.clearFocus();
            passwordField.clearFocus();
            confirmPasswordField.clearFocus();
            focusableView.requestFocus();

            // Every field's validate(true) runs even after an earlier one fails, so a single tap
            // reports all problems together.
            ArrayList<ErrorDescriptor> errors = new ArrayList<ErrorDescriptor>();

            String name = nameField.getText().toString().trim();
            ErrorDescriptor nameError = nameField.validate(true);
            if (nameError != null)
            {
                errors.add(nameError);
            }
            String surname = surnameField.getText().toString().trim();
            ErrorDescriptor surnameError = surnameField.validate(true);
            if (surnameError != null)
            {
                errors.add(surnameError);
            }
            // The email is lowercased and trimmed before it is sent; the password and the other
            // fields are only trimmed.
            String email = emailField.getText().toString().toLowerCase().trim();
            ErrorDescriptor emailError = emailField.validate(true);
            if (emailError != null)
            {
                errors.add(emailError);
            }
            String phone = phoneField.getText().trim();
            ErrorDescriptor phoneError = phoneField.validate(true);
            if (phoneError != null)
            {
                errors.add(phoneError);
            }
            String password = passwordField.getText().toString().trim();
            ErrorDescriptor passwordError = passwordField.validate(true);
            if (passwordError != null)
            {
                errors.add(passwordError);
            }
            String confirmPassword = confirmPasswordField.getText().toString().trim();
            ErrorDescriptor confirmPasswordError = confirmPasswordField.validate(true);
            if (confirmPasswordError != null)
            {
                errors.add(confirmPasswordError);
            }
            else if (!password.equals(confirmPassword))
            {
                ErrorDescriptor error = new ErrorDescriptor();
                error.errorDescription = "Введенные пароли не совпадают";
                errors.add(error);
            }
            // Rules acceptance is checked here as well, because the keyboard done action reaches
            // this handler without going through the switch listener.
            if (!rulesSwitcher.isChecked())
            {
                ErrorDescriptor error = new ErrorDescriptor();
                error.errorDescription = "Для продолжения регистрации необходимо принять пользовательское соглашение";
                errors.add(error);
            }

            // On any error, nothing is sent: the errors are shown at the top and the controls are
            // unlocked.
            if (!errors.isEmpty())
            {
                errorView.setErrors(errors);
                errorView.setVisibility(View.VISIBLE);
                successLabel.setVisibility(View.GONE);
                scrollView.scrollTo(0, 0);
                if ((rulesSwitcher != null) && rulesSwitcher.isChecked())
                {
                    registerButton.enable();
                }
                else
                {
                    registerButton.disable();
                }
                rulesSwitcher.setEnabled(true);
                subscribeSwitcher.setEnabled(true);
            }
            else
            {
                // The subscribe choice is read at submit time and sent together with the account
                // data.
                AccountDataModel.getInstance().register(name, surname, email, phone, password, subscribeSwitcher.isChecked());
                submittedEmail = email;
                submittedPassword = password;
                errorView.setVisibility(View.GONE);
            }
        }
    }

    // trackers
    private void trackRegistrationOnce()
    {
        // Sends the registration screen event only while the flag is unset, then sets it, so later
        // resumes do not send it again.
        if (!dataForGoogleTagWasSended)
        {
            GoogleTagTracker.getInstance().sendScreenEvent("Registration", "Profile", null, null, null, null, null, null, null, null, null, null, null, null, null);
            dataForGoogleTagWasSended = true;
        }
    }

    private void trackSubscribe()
    {
        // Sent once per toggle of the subscribe switch.
        GoogleTagTracker.getInstance().sendOwoxEvent("Conversions", "click", "subscribe", null, null, null, null, null, null, null, null, null, null, null);
    }
}
