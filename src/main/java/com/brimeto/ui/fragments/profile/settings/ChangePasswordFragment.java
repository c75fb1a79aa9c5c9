/*
 * Lets a signed-in user change their password. Three password fields, each set to its own
 * validation type, are checked when save is clicked or Done is pressed in the confirm field. All
 * validation errors are gathered into one list and shown together; when there are none, the
 * fragment subscribes to AccountDataModel.fetchValue with the old and new password. A successful
 * emission decrypts the stored user phone and opens a confirmation screen through
 * NavigationActivity, while an error shows its message. The fragment registers as an
 * AccountDataModel user-info listener in onResume and removes itself in onDestroyView, and both
 * listener callbacks are empty.
 */
package com.brimeto.ui.fragments.profile.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.AesCipher;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialPasswordInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class ChangePasswordFragment extends NavigationFragment implements View.OnClickListener,
        AccountDataModel.UserInfoListener {

    private static final String TAG = ChangePasswordFragment.class.getSimpleName();

    private MaterialPasswordInputField oldPasswordField;
    private MaterialPasswordInputField newPasswordField;
    private MaterialPasswordInputField confirmPasswordField;
    private MaterialStandardButton saveButton;
    private ApplicationErrorView errorView;
    private UserInfoDescriptor userInfo;
    private View focusView;

    /**
     * Captured on each click and read again in the success callback, so they hold the values from
     * the most recent click.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_password_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);

        TextView infoLabel = (TextView) getSelfLayout().findViewById(R.id.change_password_info_label);
        infoLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        TextView informLabel = (TextView) getSelfLayout().findViewById(R.id.inform_label);
        informLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        oldPasswordField = (MaterialPasswordInputField) getSelfLayout().findViewById(R.id.old_password_field);
        oldPasswordField.setTypeOfValidateField(MaterialPasswordInputField.TypeOfValidate.OLD_PASSWORD);
        oldPasswordField.setHint("Введите старый пароль");
        newPasswordField = (MaterialPasswordInputField) getSelfLayout().findViewById(R.id.new_password_field);
        newPasswordField.setTypeOfValidateField(MaterialPasswordInputField.TypeOfValidate.NEW_PASSWORD);
        newPasswordField.setHint("Придумайте новый пароль");
        confirmPasswordField = (MaterialPasswordInputField) getSelfLayout().findViewById(R.id.confirm_password_field);
        confirmPasswordField.setTypeOfValidateField(MaterialPasswordInputField.TypeOfValidate.CONFIRM_NEW_PASSWORD);
        confirmPasswordField.setHint("Повторите пароль");
        // Done on the last field acts as a click on save, so the keyboard and the button go
        // through the same validation in onClick.
        confirmPasswordField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    // callOnClick exists only from API 15 and invokes the listener directly; older
                    // versions fall back to performClick.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        saveButton.callOnClick();
                    } else {
                        saveButton.performClick();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        focusView = getSelfLayout().findViewById(R.id.focusable_view);

        // The Done listener above reads saveButton only when it fires, so assigning the button
        // after registering that listener still leaves it set before any user action.
        saveButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.save_button);
        saveButton.setText("Сохранить");
        saveButton.setOnClickListener(this);

        if (CoreUtils.isTablet()) {
        setupNavBar();
        }
    }

    private void setupNavBar() {
        ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView pageTitle = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        pageTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        pageTitle.setText("Изменение пароля");
    }

    @Override
    public void onResume() {
        super.onResume();

        trackScreen("Профиль | Изменение пароля");
        // Registers for user-info callbacks, and the matching removal happens in onDestroyView.
        AccountDataModel.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AccountDataModel.getInstance().removeListener(this);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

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
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Изменение пароля");
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    public void setUserInfo(UserInfoDescriptor userInfo) {
        this.userInfo = userInfo;
    }

    private void showError(String error) {
        errorView.setText(error);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        CoreUtils.hideKeyboard();
        // The button enters its loading state first. It is enabled again in three places: the
        // validation-failure branch, onError and onSuccess.
        saveButton.showLoading();
        oldPasswordField.clearFocus();
        newPasswordField.clearFocus();
        confirmPasswordField.clearFocus();
        focusView.requestFocus();

        // Every field is validated even after an earlier one fails, so all problems appear at
        // once. For example, an invalid old password and an invalid new one yield two entries in
        // this list.
        ArrayList<ErrorDescriptor> errors = new ArrayList<>();

        oldPassword = oldPasswordField.getText().toString();
        ErrorDescriptor oldPasswordErrorDescriptor = oldPasswordField.validate(true);
        if (null != oldPasswordErrorDescriptor) {
            errors.add(oldPasswordErrorDescriptor);
        }

        newPassword = newPasswordField.getText().toString();
        ErrorDescriptor newPasswordErrorDescriptor = newPasswordField.validate(true);
        if (null != newPasswordErrorDescriptor) {
            errors.add(newPasswordErrorDescriptor);
        }

        confirmPassword = confirmPasswordField.getText().toString();
        ErrorDescriptor confirmNewPasswordErrorDescriptor = confirmPasswordField.validate(true);
        if (null != confirmNewPasswordErrorDescriptor) {
            errors.add(confirmNewPasswordErrorDescriptor);
        }else {
            // The match check runs only when the confirm field passed its own validation, so a
            // mismatch and a confirm-field error are never reported together. The descriptor added
            // here carries only a description.
            if (!confirmPassword.equals(newPassword)) {
                ErrorDescriptor error = new ErrorDescriptor();
                error.errorDescription = "Введенные пароли не совпадают";
                errors.add(error);
            }
        }

        if (!errors.isEmpty()) {
            errorView.setErrors(errors);
            errorView.setVisibility(View.VISIBLE);
            saveButton.enable();
        }else {
            errorView.setVisibility(View.GONE);
            // Clears error states left from a previous failed attempt before the request is sent.
            oldPasswordField.clearError();
            newPasswordField.clearError();
            confirmPasswordField.clearError();

            // Each String this observable emits goes to onSuccess as the server message, and any
            // error shows the throwable's message.
            Observable observable = AccountDataModel.getInstance().fetchValue(oldPassword, newPassword);
            observable.subscribe(new Observer<String>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // Hides the previous attempt's error as soon as the subscription starts.
                    errorView.setVisibility(View.GONE);
                }

                @Override
                public void onNext(String message) {
                    onSuccess(message);
                }

                @Override
                public void onError(Throwable t) {
                    showError(t.getMessage());
                    saveButton.enable();
                }

                @Override
                public void onComplete() {

                }

                // This is not an Observer method but a helper on the anonymous observer, called
                // from onNext.
                public void onSuccess(String message) {
                    errorView.setVisibility(View.GONE);
                    oldPasswordField.clearError();
                    newPasswordField.clearError();
                    confirmPasswordField.clearError();
                    saveButton.enable();

                    AesCipher cipher = new AesCipher();
                    // The phone is stored encrypted in user settings and is decrypted here before
                    // being passed on.
                    String userPhone = cipher.decrypt(UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_PHONE));
                    // The emission can arrive after the fragment is detached, and isAdded limits
                    // the navigation call to an attached fragment.
                    if (isAdded()) {
                        // Passes the phone, a fresh observable from fetchValue built with the
                        // saved passwords, the message and 0 to the confirmation screen.
                        NavigationActivity.getInstance().showConfirmChangeAction(userPhone, AccountDataModel.getInstance().fetchValue(oldPassword, newPassword), message, 0);
                    }
                }
            });
        }
    }

    /**
     * Required by UserInfoListener; user-info updates have no effect on this screen.
     */
    @Override
    public void onUserInfoLoaded(UserInfoDescriptor userInfo) {
    }

    @Override
    public void onUserInfoFailure(ErrorDescriptor errorDescription, ArrayList<ErrorDescriptor> errors, UserInfoDescriptor defaultValue) {
    }

}
