/*
 * Confirms a pending password or email change with an SMS code. configure must run before the view
 * is created, because the labels, titles and result dialog read the phone number, token and change
 * type it stores. When the view is created, the screen binds its widgets and starts the activity's
 * second countdown with itself as listener, and the countdown callbacks toggle the timer label and
 * the resend button. Submitting sends the current verification token and the typed code to
 * AccountDataModel.updateProfile, and a resend replaces that token with the one the supplied
 * observable emits. On success a dialog is shown, and its button pops the back stack to the screen
 * that began the change.
 */
package com.brimeto.ui.fragments.profile.settings;

import android.graphics.Typeface;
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
import com.brimeto.core.Countdown;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ConfirmChangeActionFragment extends NavigationFragment implements Countdown.CountdownListener {

    private String phoneNumber;
    /**
     * Subscribed again on every resend, and each value it emits becomes the new verificationToken.
     */
    private Observable<String> codeObservable;
    /**
     * Sent with the code on submit. It starts as the configured value and is overwritten by
     * resendObserver.onNext, so a submit after a resend uses the newest token.
     */
    private String verificationToken;
    // 0 - смена пароля, 1 - смена почты
    private int changeType;
    /**
     * Created lazily for the first result dialog and reused after that.
     */
    private ResultDialogListener dialogListener;

    private TextView infoLabel;
    private MaterialInputField smsCodeField;
    private TextView timerLabel;
    private MaterialStandardButton submitButton;
    private ApplicationErrorView errorView;

    /**
     * Takes focus on submit so that the code field loses it.
     */
    private View focusableView;

    /**
     * Stores the screen's inputs and must be called before onViewCreated, because setupInfoLabel,
     * setupNavBar and getCenterItem read them there. changeType 1 selects the email texts and any
     * other value selects the password texts, while the result dialog and its listener act only on
     * 0 and 1.
     */
    public void configure(String phoneNumber,
                          Observable<String> codeObservable,
                          String verificationToken,
                          int accountChangeType) {

        this.phoneNumber = phoneNumber;
        this.codeObservable = codeObservable;
        this.verificationToken = verificationToken;
        this.changeType = accountChangeType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.confirm_phone_for_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Настраиваем псевдо NavBar
        if (CoreUtils.isTablet()) {
            setupNavBar();
        }

        bindErrorView();
        setupInfoLabel();
        setupSmsField();
        setupTimerLabel();
        setupSubmitButton();

        // Starts the activity's countdown with this fragment as listener as soon as the screen
        // appears, and the callbacks below drive the timer label and resend button. hideError runs
        // last so the error view starts hidden.
        NavigationActivity.getInstance().startCountdown2(this);
        hideError();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the listener set by startCountdown2(this), since its callbacks touch this
        // fragment's views.
        NavigationActivity.getInstance().clearCountdown2Listener();
    }

    private void setupNavBar() {

        // Кнопка "Назад"
        ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().goBack();
            }
        });

        // Заголовок
        TextView titleLabel = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        Typeface typeface = FontManager.loadTypeface(FontManager.Font.Regular);
        titleLabel.setTypeface(typeface);

        // Only 1 gives the email title; 0 and any other value give the password title, the same
        // rule getCenterItem uses.
        if (changeType == 1) {
            titleLabel.setText("Изменение почты");
        } else {
            titleLabel.setText("Изменение пароля");
        }
    }

    private void bindErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);
    }

    private void setupInfoLabel() {
        infoLabel = (TextView) getSelfLayout().findViewById(R.id.info_label);
        Typeface typeface = FontManager.loadTypeface(FontManager.Font.Light);
        infoLabel.setTypeface(typeface);

        // Показываем номер телефона, на который был выслан код
        if (phoneNumber != null && !phoneNumber.isEmpty()) {

            // The number is formatted by BasketUtils before it goes into the text. With a null or
            // empty number the label keeps its layout text.
            String formattedPhoneNumber = BasketUtils.formatPhone(phoneNumber, true);

            if (changeType == 1) {
                infoLabel.setText("Для смены адреса эл. почты укажите код, который был выслан на телефон " + formattedPhoneNumber + ".");
            } else {
                infoLabel.setText("Для смены пароля укажите код, который был выслан на телефон " + formattedPhoneNumber + ".");
            }
        }
    }

    private void setupSmsField() {

        smsCodeField = (MaterialInputField) getSelfLayout().findViewById(R.id.sms_code_input_field);
        smsCodeField.setHint("Код из СМС");

        // The Done key runs the same handler as the submit button, so validation and the request
        // live in one place. callOnClick exists only from API 15, so older devices fall back to
        // performClick. Returning true only for Done leaves other actions to default handling.
        smsCodeField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        submitButton.callOnClick();
                    else submitButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        smsCodeField.setRightButtonText("Отправить повторно");
        smsCodeField.setRightButtonVisibility(true);
        // Resend goes through resendCode, which ignores the tap while the countdown runs.
        smsCodeField.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendCode();
            }
        });

        focusableView = getSelfLayout().findViewById(R.id.focusable_view);
    }

    private void setupTimerLabel() {
        timerLabel = (TextView) getSelfLayout().findViewById(R.id.timer_label);
        Typeface typeface = FontManager.loadTypeface(FontManager.Font.Light);
        timerLabel.setTypeface(typeface);
    }

    private void setupSubmitButton() {
        submitButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.submit_button);
        submitButton.setText("Подтвердить");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Убираем сообщение об ошибке
                hideError();

                // Убираем клавиатуру
                CoreUtils.hideKeyboard();

                // Убираем фокус с поля кода
                smsCodeField.clearFocus();
                focusableView.requestFocus();

                // Проверяем поля на валидность перед отправкой
                boolean fieldsAreValid = smsCodeField.validate(true) == null;

                // Если поле не валидно, показываем ошибку, иначе отправляем код
                if (!fieldsAreValid) {
                    showError("Введите код подтверждения");
                } else {
                    hideError();
                    // The current verificationToken is sent, so after a resend the token from
                    // resendObserver is used. submitObserver shows loading on subscribe and
                    // handles the result.
                    AccountDataModel.getInstance()
                            .updateProfile(verificationToken, smsCodeField.getText().toString())
                            .subscribe(submitObserver);
                }
            }
        });
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return null;
    }

    @Override
    protected View getLeftItem() {
        return buildBackButton();
    }

    @Override
    protected View getCenterItem() {
        if (changeType == 1) {
            return buildTextView("Изменение почты");

        } else {

            return buildTextView("Изменение пароля");
        }
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }

    private void resendCode() {

        // Skips the request while the countdown runs; resendObserver.onSubscribe restarts the
        // countdown once a new request is subscribed.
        if (!NavigationActivity.getInstance().isCountdown2Running()) {
            codeObservable.subscribe(resendObserver);
        }
    }

    @Override
    public void onStart2() {
        // Shows the timer and disables resend; onFinish and onCancelled undo both.
        timerLabel.setVisibility(View.VISIBLE);
        smsCodeField.setRightButtonEnabled(false);
    }

    @Override
    public void onTick(int millisUntilFinished) {
        timerLabel.setVisibility(View.VISIBLE);
        // The remaining milliseconds are turned into the timer text by
        // BasketUtils.codeExpiryMessage, and visibility is set again on every tick.
        timerLabel.setText(BasketUtils.codeExpiryMessage(millisUntilFinished));
    }

    @Override
    public void onCancelled() {
        // A cancelled countdown leaves the screen just like a finished one: timer hidden and
        // resend allowed again.
        timerLabel.setVisibility(View.GONE);
        smsCodeField.setRightButtonEnabled(true);
    }

    @Override
    public void onFinish() {
        timerLabel.setVisibility(View.GONE);
        smsCodeField.setRightButtonEnabled(true);
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * One final instance serves every submit, and it works directly on the fragment's views.
     */
    private final Observer<StatusOnlyJM> submitObserver = new Observer<StatusOnlyJM>() {
        @Override
        public void onSubscribe(Disposable d) {
            hideError();
            // The loading state lasts until onNext or onError calls enable.
            submitButton.showLoading();
        }

        @Override
        public void onNext(StatusOnlyJM status) {
            handleSubmitSuccess(status);
        }

        private void handleSubmitSuccess(StatusOnlyJM status) {
            submitButton.enable();
            // The dialog is shown only while the fragment is resumed; otherwise the button is just
            // re-enabled and no dialog appears.
            if (isResumed()) {
                showResultDialog(changeType);
            }
        }

        @Override
        public void onError(Throwable e) {
            submitButton.enable();
            // The exception message is shown as it is in the error view.
            showError(e.getMessage());
        }

        @Override
        public void onComplete() {
        }
    };

    private final Observer<String> resendObserver = new Observer<String>() {
        @Override
        public void onSubscribe(Disposable d) {
            // The countdown is restarted as soon as the request is subscribed, before any result,
            // so resendCode's isCountdown2Running check turns away further taps while it runs.
            NavigationActivity.getInstance().startCountdown2(ConfirmChangeActionFragment.this);
            hideError();
        }

        @Override
        public void onNext(String updateToken) {
            onTokenReceived(updateToken);
        }

        private void onTokenReceived(String updateToken) {
            // Later submits send this token instead of the configured one.
            verificationToken = updateToken;
        }

        @Override
        public void onError(Throwable e) {
            // The countdown started on subscribe is left running here.
            showError(e.getMessage());
        }

        @Override
        public void onComplete() {
        }
    };

    // Показать сообщение о результатах действия
    private void showResultDialog(int type) {

        if (dialogListener == null) {
            dialogListener = new ResultDialogListener();
        }

        CustomDialogFragment dialog = new CustomDialogFragment();

        dialog.setListener(dialogListener);
        dialog.setShowNegativeButton(false);
        dialog.setShowPositiveButton(true);
        dialog.setPositiveButtonText("Ок");
        // The dialog cannot be cancelled, so the user has to press the positive button, which runs
        // ResultDialogListener.
        dialog.setCancelable(false);

        // Type 0 titles the dialog for a password change and 1 for an email change; any other
        // value leaves the title unset.
        if (type == 0) {
            dialog.setTitle("Пароль успешно изменен");
        } else if (type == 1) {
            dialog.setTitle("Почтовый ящик успешно изменен");
        }

        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        dialog.show(getChildFragmentManager(), "");
    }

    // Обработчик событий диалога с сообщением о результатах действия
    private class ResultDialogListener extends EmptyDialogListener {
        @Override
        public void positiveButtonClicked(CustomDialogFragment dialog) {
            // Popping with flag 0 removes the entries above the named one and leaves it on top:
            // the settings screen after a password change, the profile screen after an email
            // change. Other changeType values only dismiss the dialog.
            dialog.dismiss();

            if (changeType == 0) {
                NavigationActivity.getInstance().getSupportFragmentManager().popBackStack(ProfileSettingsFragment.class.getCanonicalName(), 0);
            } else if (changeType == 1) {
                NavigationActivity.getInstance().getSupportFragmentManager().popBackStack(ProfileFragment.class.getCanonicalName(), 0);
            }
        }
    }
}
