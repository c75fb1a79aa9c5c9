/*
 * Handles the second step of SMS sign-in: it shows the phone number passed in through setPhone and
 * logs in with the code the user types. When the view is created, startCountdown launches a
 * 59-second background countdown that keeps the "send again" label disabled, and it also calls
 * AccountDataModel.restoreSession with the phone. Once the countdown ends or is cancelled, the
 * label becomes clickable, and tapping it repeats both steps. Submitting the code calls
 * loginWithSms, and results come back through the LoginListener and SessionListener callbacks.
 * These re-enable the button, then either show errors or pop the back stack past the recovery
 * list.
 */
package com.brimeto.ui.fragments.profile.passwordRecovery;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SignInWithSMSFragment extends NavigationFragment implements AccountDataModel.LoginListener, AccountDataModel.SessionListener{
    private static final String TAG = SignInWithSMSFragment.class.getSimpleName();
    /**
     * The full color marks the label as clickable; the paler one is used while the countdown runs.
     */
    private static final int activeTextColor = Color.parseColor("#ED008C");
    private static final int disabledTextColor = Color.parseColor("#F9BBE0");

    private ApplicationErrorView errorView;
    private TextView disabledPhoneField;
    private TextView changePhoneButton;
    private MaterialInputField smsCodeField;
    private View focusableView;
    private TextView sendingTimerLabel;
    private MaterialStandardButton authorizeButton;

    /**
     * setPhone must be called before onViewCreated. The phone is shown in initPhoneField and
     * passed to the model by startCountdown and submitCode.
     */
    private String phone;
    /**
     * A new task replaces this one on each startCountdown call. The change-phone button and
     * onDestroyView cancel the current task.
     */
    private CountdownTask countdownTask;
    private String lastCode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sign_in_with_sms_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (CoreUtils.isTablet()) {
            setupNavbar();
        }

        // Every view must be looked up before startCountdown runs, because the task's onPreExecute
        // touches sendingTimerLabel at once, inside executeOnExecutor.
        initErrorView();
        initPhoneField();
        initChangePhoneButton();
        initSmsCodeField();
        initTimerLabel();
        initAuthorizeButton();

        startCountdown();
    }

    private void setupNavbar() {
        ImageButton backButton = (ImageButton) this.getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView titleText = (TextView) this.getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        titleText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        titleText.setText("Вход с кодом из СМС");
    }

    private void initErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);
    }

    private void initPhoneField() {
        disabledPhoneField = (TextView) getSelfLayout().findViewById(R.id.disabled_phone_field);
        disabledPhoneField.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // Without a phone the field's text is left as inflated.
        if (phone != null) {
            disabledPhoneField.setText(phone);
        }
    }

    private void initChangePhoneButton() {
        changePhoneButton = (TextView) getSelfLayout().findViewById(R.id.change_phone_button);
        changePhoneButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        changePhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(false) does not interrupt the sleeping thread. The loop stops at its next
                // isCancelled check, within about a second, and onCancelled then runs instead of
                // onPostExecute.
                countdownTask.cancel(false);
                NavigationActivity.getInstance().goBack();
            }
        });

    }

    private void initSmsCodeField() {
        smsCodeField = (MaterialInputField) this.getSelfLayout().findViewById(R.id.sms_code_input_field);
        smsCodeField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);
        smsCodeField.setHint("Код из СМС");
        smsCodeField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (Build.VERSION.SDK_INT >= 15) {
                        authorizeButton.callOnClick();
                    } else {
                        authorizeButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });
        // After submit, focus is sent to this view so that no input field takes it back once the
        // code field clears its focus.
        focusableView = this.getSelfLayout().findViewById(R.id.focusable_view);
    }

    private void initTimerLabel() {
        TextView label = (TextView) this.getSelfLayout().findViewById(R.id.info_label);
        label.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        sendingTimerLabel = (TextView) this.getSelfLayout().findViewById(R.id.sending_timer_label);
        sendingTimerLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // The label is clickable only after a countdown has ended or been cancelled. A tap starts
        // a new task whose onPreExecute disables the label again straight away, so each countdown
        // allows one new request.
        sendingTimerLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCountdown();
            }
        });
    }

    private void initAuthorizeButton() {
        authorizeButton = (MaterialStandardButton) this.getSelfLayout().findViewById(R.id.authorization_button);
        authorizeButton.setText("Войти");
        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is closed and focus moved away before validating, so an error state
                // is not shown on a field that is still being edited.
                CoreUtils.hideKeyboard();
                smsCodeField.clearFocus();
                focusableView.requestFocus();

                // The field uses a NON_NULL check. On failure a fixed prompt is shown instead of
                // the validator's description, and the field is switched to its error state.
                ErrorDescriptor error = smsCodeField.validate(true);
                if (error != null) {
                    errorView.setText("Введите код из СМС");
                    errorView.setVisibility(View.VISIBLE);
                    smsCodeField.showErrorState();
                    return;
                }

                errorView.setVisibility(View.GONE);

                // The code is sent as typed, without the trimming that the email screen applies.
                final String code = smsCodeField.getText().toString();
                authorizeButton.showLoading();
                submitCode(code);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Профиль | Вход с кодом из СМС | Ввод кода из СМС");

        AccountDataModel.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a task that is pending or running is cancelled; a finished one needs nothing.
        if (countdownTask != null && countdownTask.getStatus() != AsyncTask.Status.FINISHED) {
            countdownTask.cancel(false);
        }
        AccountDataModel.getInstance().removeListener(this);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // Unlike the other recovery screens, on tablets this screen keeps the base class's left
        // item instead of a catalog button.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Вход с кодом из СМС");
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    @Override
    public void onSessionRestored(String code) { }

    /**
     * The message is chosen in order: the list of errors if it is non-empty, then the single
     * descriptor's description, then the description of a new ErrorDescriptor(4). In every case
     * the error view ends visible.
     */
    @Override
    public void onError2(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {
        if (errorDescriptors != null && !errorDescriptors.isEmpty()) {
            errorView.setErrors(errorDescriptors);
        } else if (errorDescriptor != null && errorDescriptor.errorDescription != null) {
            errorView.setText(errorDescriptor.errorDescription);
        } else {
            errorView.setText(new ErrorDescriptor(4).errorDescription);
        }
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoggedOut() { }

    @Override
    public void onLogoutError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) { }

    @Override
    public void onLoggedIn(UserInfoDescriptor userInfoDescriptor) {
        authorizeButton.enable();
        // A flag of 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE. Entries are popped down to and
        // including the one named with PasswordRecoveryListFragment's canonical name, which
        // removes the whole recovery flow together with this screen.
        NavigationActivity.getInstance().getSupportFragmentManager().popBackStack(PasswordRecoveryListFragment.class.getCanonicalName(), 1);
    }

    /**
     * Errors are chosen in the same order as in onError2. A generic wrong login or password
     * message is matched case-insensitively and rewritten to a wrong SMS code message; this
     * changes the descriptor object the model passed in.
     */
    @Override
    public void onLoginFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {
        authorizeButton.enable();
        if (errorDescriptors != null && !errorDescriptors.isEmpty()) {
            errorView.setErrors(errorDescriptors);
        } else if (errorDescriptor != null && errorDescriptor.errorDescription != null) {
            if (errorDescriptor.errorDescription.equalsIgnoreCase("Неверный логин или пароль")) {
                errorDescriptor.errorDescription = "Неверный код из СМС";
            }
            errorView.setText(errorDescriptor.errorDescription);
        } else {
            errorView.setText(new ErrorDescriptor(4).errorDescription);
        }
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLogoutSuccess() { }

    @Override
    public void onLogoutFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) { }

    /**
     * The phone is only stored here. Calling setPhone after the view exists does not update the
     * displayed field.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * A new task is made on each call, since an AsyncTask instance can be executed only once. The
     * listener is added here as well because this first runs from onViewCreated, before onResume
     * registers the fragment, so the restoreSession results can reach it.
     */
    private void startCountdown() {
        countdownTask = new CountdownTask();
        countdownTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
        AccountDataModel.getInstance().addListener(this);
        AccountDataModel.getInstance().restoreSession(phone);
    }

    private void submitCode(String code) {
        AccountDataModel.getInstance().loginWithSms(phone, code);
    }

    /**
     * The background loop counts i from 59 down to 1, publishing each value and then sleeping one
     * second. The label therefore reads 59 through 1 over about 59 seconds before onPostExecute
     * runs.
     */
    private class CountdownTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sendingTimerLabel.setTextColor(disabledTextColor);
            sendingTimerLabel.setClickable(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                try {
                    for (int i = 59; i > 0; i--) {
                        // Cancellation is checked once per second, before each publish.
                        if (isCancelled()) {
                            break;
                        }
                        publishProgress(i);
                        TimeUnit.SECONDS.sleep(1);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                // any other failure just ends the countdown
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // onProgressUpdate runs on the main thread, where the label can be changed.
            showCountdown(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onCountdownFinished(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            sendingTimerLabel.setTextColor(activeTextColor);
            sendingTimerLabel.setText("Отправить ещё");
            sendingTimerLabel.setClickable(true);
        }

        /**
         * values[0] is the single number from publishProgress, 59 on the first tick;
         * BasketUtils.formatSeconds turns it into the time text.
         */
        protected void showCountdown(Integer... values) {
            String time = BasketUtils.formatSeconds(values[0]);
            sendingTimerLabel.setText("Отправить ещё (через " + time + ")");
        }

        /**
         * This leaves the label in the same state as onCancelled: active color, the "send again"
         * text, and clickable.
         */
        protected void onCountdownFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            sendingTimerLabel.setTextColor(activeTextColor);
            sendingTimerLabel.setText("Отправить ещё");
            sendingTimerLabel.setClickable(true);
        }
    }

}
