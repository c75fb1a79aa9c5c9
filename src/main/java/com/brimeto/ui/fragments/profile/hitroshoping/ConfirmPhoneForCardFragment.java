/*
 * Lets the user enter an SMS code to confirm their phone before a card or password step completes.
 * onViewCreated wires the views and calls loadUserInfo, which requests a status and starts the
 * activity's countdown. The submit button passes the code to AccountDataModel.cancelAccount. The
 * outcome is handled through SessionListener callbacks: onLogoutError shows the error, and
 * onLoggedOut signs in again and then, by mode, requests a virtual card, adds a bonus card or just
 * goes back. Countdown callbacks show the timer and lock the resend button while a code is
 * pending. setMode and setUserInfo are meant to be called before the view is created.
 */
package com.brimeto.ui.fragments.profile.hitroshoping;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.core.dataModels.bunny.UserInfoDataModel;
import com.brimeto.core.notificationObjects.bunny.AddBonusCardJM;
import com.brimeto.core.notificationObjects.bunny.VirtualCardJM;
import com.brimeto.newCore.dataProviders.AuthDataProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class ConfirmPhoneForCardFragment extends NavigationFragment implements
        AccountDataModel.SessionListener,
        Countdown.CountdownListener {

    private static final String TAG = ConfirmPhoneForCardFragment.class.getSimpleName();

    /**
     * Chooses what onLoggedOut does: VIRTUAL_CARD signs in and then requests a virtual card, CARD
     * signs in and then adds the bonus card, PASSWORD signs in and goes back, and NONE goes back
     * without signing in. PASSWORD also picks a different info text.
     */
    public enum ConfirmationMode {
        CARD,
        VIRTUAL_CARD,
        NONE,
        PASSWORD
    }

    private ConfirmationMode mode;
    private ApplicationErrorView errorView;

    private TextView infoLabel;
    private TextView timerLabel;

    private MaterialInputField smsCodeInputField;
    private MaterialStandardButton submitButton;

    private View focusableView;

    /**
     * Issues the virtual-card and bonus-card requests; created eagerly and re-created in onResume
     * if it is ever null.
     */
    private UserInfoDataModel cardModel = new UserInfoDataModel();

    /**
     * Supplied through setUserInfo; onLoggedOut does nothing beyond re-enabling the button while
     * this is null, and a successful status request in loadUserInfo fills in an empty descriptor.
     */
    private UserInfoDescriptor userInfo;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.confirm_phone_for_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (CoreUtils.isTablet()) {
            setupNavbar();
        }

        initErrorView();
        initInfoLabel();
        initSmsCodeField();
        initTimerLabel();
        initSubmitButton();
        // loadUserInfo comes last because it hands this fragment to startCountdown1, and the
        // countdown callbacks use timerLabel and smsCodeInputField, which are set up just above.
        loadUserInfo();
    }

    private void setupNavbar() {
        ImageButton back = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().goBack();
            }
        });
        TextView title = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        title.setText("Подтверждение телефона");
    }

    private void initErrorView() {

        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);
    }

    private void initInfoLabel() {

        infoLabel = (TextView) getSelfLayout().findViewById(R.id.info_label);
        infoLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        // Without userInfo the label keeps its layout text; the phone number is formatted by
        // BasketUtils.formatPhone before it is embedded.
        if (userInfo != null) {
            String phone = BasketUtils.formatPhone(userInfo.mobilePhone, true);

            // PASSWORD uses an inline sentence; every other mode builds the text from two string
            // resources placed around the phone number.
            if (mode == ConfirmationMode.PASSWORD) {
                infoLabel.setText("На номер " + phone + " отправлено СМС с кодом подтверждения");
            } else {
                infoLabel.setText(getResources().getString(R.string.phoneConfirmStart) + " " + phone + " " + getResources().getString(R.string.phoneConfirmEnd));
            }
        }
    }

    private void initSmsCodeField() {

        smsCodeInputField = (MaterialInputField) getSelfLayout().findViewById(R.id.sms_code_input_field);
        smsCodeInputField.setHint("Код из СМС");
        // The keyboard's Done action runs the same click handler as tapping the submit button.
        smsCodeInputField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // callOnClick exists from API level 15; older devices fall back to
                    // performClick, which also invokes the click listener.
                    if (Build.VERSION.SDK_INT >= 15) {
                        submitButton.callOnClick();
                    } else {
                        submitButton.performClick();
                    }
                    handled = true;
                }
                // Returning false for any other action leaves it to the default editor handling.
                return handled;
            }
        });
        smsCodeInputField.setRightButtonText("Отправить повторно");
        smsCodeInputField.setRightButtonVisibility(true);
        smsCodeInputField.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resend reuses loadUserInfo, which returns at once while the countdown runs, so
                // taps during that window do nothing.
                loadUserInfo();
            }
        });

        // Receives focus on submit so the input field really loses it once the keyboard is hidden.
        focusableView = getSelfLayout().findViewById(R.id.focusable_view);
    }

    private void initTimerLabel() {

        timerLabel = (TextView) getSelfLayout().findViewById(R.id.timer_label);
        timerLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    private void initSubmitButton() {

        submitButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.submit_button);
        submitButton.setText("Подтвердить");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorView();

                CoreUtils.hideKeyboard();
                smsCodeInputField.clearFocus();
                focusableView.requestFocus();

                // A non-null result from validate counts as a failed check; the fixed prompt is
                // shown instead of whatever validate returned.
                if (smsCodeInputField.validate(true) != null) {
                    showErrorText("Введите код подтверждения");
                } else {
                    hideErrorView();
                    // The call's result is not awaited here; the button stays in its loading state
                    // until onLogoutError or onLoggedOut re-enables it.
                    AccountDataModel.getInstance().cancelAccount(smsCodeInputField.getText().toString());
                    submitButton.showLoading();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The countdown listener is registered on every resume and cleared in onDestroyView.
        NavigationActivity.getInstance().setCountdown1Listener((Countdown.CountdownListener) this);
        trackScreen("Профиль | Подтверждение бонусной карты");

        if (cardModel == null) {
            cardModel = new UserInfoDataModel();
        }

        // Removed in onDestroyView rather than onPause, so session callbacks still arrive while
        // the fragment is paused.
        AccountDataModel.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NavigationActivity.getInstance().clearCountdown1Listener();
        AccountDataModel.getInstance().removeListener(this);
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return null;
    }

    @Override
    protected View getLeftItem() {

        return buildBackButton();
    }

    @Override
    protected View getCenterItem() {

        return buildTextView("Подтверждение телефона");
    }

    @Override
    protected View getRightItem() {

        return null;
    }

    @Override
    protected View getSecondRightItem() {

        return null;
    }

    // AccountDataModel.SessionListener

    @Override
    public void onSessionRestored(String crmCardId) {
    }

    @Override
    public void onError2(ErrorDescriptor error, ArrayList<ErrorDescriptor> additionalErrors) {

    }

    /**
     * Re-enables the button and shows a message only when extractErrorMessage finds non-empty
     * text; otherwise the error view is left as it is.
     */
    @Override
    public void onLogoutError(ErrorDescriptor error, ArrayList<ErrorDescriptor> additionalErrors) {
        submitButton.enable();
        String errorMessage = extractErrorMessage(error, additionalErrors);
        if (errorMessage != null) {
            showErrorText(errorMessage);
        }
    }

    @Override
    public void onLoggedOut() {
        submitButton.enable();
        if (userInfo != null) {

            // mode must be set whenever userInfo is, since a switch on a null enum throws
            // NullPointerException.
            switch (mode) {

                case VIRTUAL_CARD:
                    // flatMap starts the virtual-card request only after sign-in emits its status,
                    // and observeOn moves the callbacks to the main thread because they touch
                    // views.
                    AuthDataProvider.getInstance().signInWithCredentials(null, null, false)
                            .flatMap(new Function<StatusOnlyJM, ObservableSource<VirtualCardJM>>() {
                                @Override
                                public ObservableSource<VirtualCardJM> apply(StatusOnlyJM o) throws Exception {
                                    return cardModel.getVirtualCard(userInfo);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<VirtualCardJM>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    // Puts the button back into loading right after onLoggedOut
                                    // enabled it, for the length of the request chain.
                                    submitButton.showLoading();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // The throwable's message can be null or empty; showError then
                                    // substitutes a default description.
                                    showError(new ErrorDescriptor(e.getMessage()));
                                    submitButton.enable();
                                }

                                @Override
                                public void onComplete() {

                                }

                                @Override
                                public void onNext(VirtualCardJM o) {
                                    FragmentManager fragmentManager = NavigationActivity.getInstance().getSupportFragmentManager();
                                    submitButton.enable();
                                    // Pops only while the fragment is attached. With flags 0 every
                                    // entry above the ProfileFragment entry is popped, and the
                                    // profile itself stays on top.
                                    if (isAdded()) {
                                        fragmentManager.popBackStack(ProfileFragment.class.getCanonicalName(), 0);
                                    }
                                }
                            });
                    break;

                case PASSWORD:
                    AuthDataProvider.getInstance().signInWithCredentials(null, null, false)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<StatusOnlyJM>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    submitButton.showLoading();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    showError(new ErrorDescriptor(e.getMessage()));
                                    submitButton.enable();
                                }

                                @Override
                                public void onComplete() {

                                }

                                @Override
                                public void onNext(StatusOnlyJM statusOnlyJM) {
                                    // PASSWORD only needs a fresh sign-in and makes no card
                                    // request.
                                    NavigationActivity.getInstance().goBack();
                                }
                            });
                    break;

                case CARD:
                    // If either the card id or the phone is missing, no request is made and the
                    // button stays enabled from the start of onLoggedOut.
                    if (userInfo.crmCardId != null && userInfo.mobilePhone != null) {
                        AuthDataProvider.getInstance().signInWithCredentials(null, null, false)
                                .flatMap(new Function<StatusOnlyJM, ObservableSource<AddBonusCardJM>>() {
                                    @Override
                                    public ObservableSource<AddBonusCardJM> apply(StatusOnlyJM o) throws Exception {
                                        return cardModel.addBonusCard(userInfo.crmCardId, userInfo);
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<AddBonusCardJM>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        submitButton.showLoading();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        showError(new ErrorDescriptor(e.getMessage()));
                                        submitButton.enable();
                                    }

                                    @Override
                                    public void onComplete() {

                                    }

                                    @Override
                                    public void onNext(AddBonusCardJM o) {
                                        // Returns to the profile by popping every back-stack entry
                                        // above ProfileFragment's.
                                        NavigationActivity.getInstance().getSupportFragmentManager().popBackStack(ProfileFragment.class.getCanonicalName(), 0);
                                        submitButton.enable();
                                    }
                                });
                    }
                    break;

                case NONE:
                    // NONE skips sign-in entirely and leaves at once.
                    NavigationActivity.getInstance().goBack();
                    break;
            }
        }

    }

    // Countdown.CountdownListener

    @Override
    public void onStart2() {

        // Resend stays disabled from start until onCancelled or onFinish enables it again.
        timerLabel.setVisibility(View.VISIBLE);
        smsCodeInputField.setRightButtonEnabled(false);
    }

    @Override
    public void onTick(int millisUntilFinished) {

        timerLabel.setVisibility(View.VISIBLE);
        // The remaining milliseconds are turned into display text by
        // BasketUtils.codeExpiryMessage.
        timerLabel.setText(BasketUtils.codeExpiryMessage(millisUntilFinished));
    }

    @Override
    public void onCancelled() {

        timerLabel.setVisibility(View.GONE);
        smsCodeInputField.setRightButtonEnabled(true);
    }

    @Override
    public void onFinish() {

        timerLabel.setVisibility(View.GONE);
        smsCodeInputField.setRightButtonEnabled(true);
    }

    // ConfirmPhoneForCardFragment

    public void setUserInfo(UserInfoDescriptor userInfo) {
        this.userInfo = userInfo;
    }

    public void setMode(ConfirmationMode mode) {
        this.mode = mode;
    }

    /**
     * Returns without doing anything while a countdown is already running, so a second code
     * request cannot start and the timer is not restarted.
     */
    private void loadUserInfo() {
        if (NavigationActivity.getInstance().isCountdown1Running()) {
            return;
        }

        AccountDataModel.getInstance().addListener(this);
        AccountDataModel.getInstance().getStatusSingle()
                .subscribe(new SingleObserver<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(StatusOnlyJM o) {
                        // Success only guarantees a non-null userInfo; an existing descriptor is
                        // kept as it is.
                        if (userInfo == null) {
                            userInfo = new UserInfoDescriptor();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showErrorText(e.getMessage());
                    }
                });
        // The countdown starts right after subscribing, not in onSuccess, so the timer runs even
        // when the status request fails.
        NavigationActivity.getInstance().startCountdown1(this);
    }

    private void showError(ErrorDescriptor error) {

        // Uses the error's own description when it is non-empty; otherwise it uses the description
        // of a fresh ErrorDescriptor(4).
        String errorMessage = error != null && error.errorDescription != null && !error.errorDescription.equals("") ? error.errorDescription : new ErrorDescriptor(4).errorDescription;
        showErrorText(errorMessage);
    }

    /**
     * Additional errors take precedence: when that list is non-empty, its non-empty descriptions
     * are joined with newlines, e.g. [null, "A", "", "B"] gives "A\nB". When the list is non-empty
     * but all blank, the main error is ignored and null comes back. Null is also returned when
     * nothing usable is found.
     */
    private String extractErrorMessage(ErrorDescriptor error, ArrayList<ErrorDescriptor> additionalErrors) {

        String errorMessage = "";

        if (additionalErrors != null && !additionalErrors.isEmpty()) {
            for (ErrorDescriptor additionalError : additionalErrors) {
                if (additionalError != null && additionalError.errorDescription != null && !additionalError.errorDescription.equals("")) {
                    if (errorMessage.equals("")) {
                        errorMessage += additionalError.errorDescription;
                    } else {
                        errorMessage += "\n" + additionalError.errorDescription;
                    }
                }
            }
            if (!errorMessage.equals("")) {
                return errorMessage;
            }
        } else if (error != null && error.errorDescription != null && !error.errorDescription.equals("")) {
            return error.errorDescription;
        }

        return null;
    }

    private void showErrorText(String errorDescription) {

        // The text is set before the view is shown, so stale text never flashes.
        errorView.setText(errorDescription);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideErrorView() {

        // Hidden with GONE so the view stops taking layout space.
        errorView.setVisibility(View.GONE);
    }
}
