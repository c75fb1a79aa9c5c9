/*
 * Builds a password-confirmation screen from a data-bound layout and, when a card balance is
 * positive, adds a notice about losing those bonuses. The confirm button stays disabled until the
 * password field holds text. A tap sends the typed text through AccountDataModel's changePassword
 * single, whose observer toggles the button's loading state, clears the stored encoded email and
 * password on success and shows an error text on failure. A success while the fragment is resumed
 * opens a dialog whose OK button pops the back stack to the ProfileFragment entry.
 */
package com.brimeto.ui.fragments.profile;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.R;
import com.brimeto.databinding.DeleteProfileFragmentBinding;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.user.ActiveCard;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

/**
 * Fragment allowing user to delete the profile after confirming the password
 */
public class DeleteProfileFragment extends NavigationFragment {

    /**
     * Set in onCreateView and read by every later step, including the asynchronous callbacks, so
     * onCreateView must run before onViewCreated and before any click.
     */
    private DeleteProfileFragmentBinding binding;
    /**
     * Created on first use by showUserDeletedDialog and reused for any later dialog.
     */
    private ProfileRedirectListener redirectListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned root
        // itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.delete_profile_fragment, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.deleteUserInfo.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        // The card notice appears only when loadUserInfo has an active card with a balance above
        // zero; otherwise deleteCardInfo keeps the visibility set in its layout.
        ActiveCard activeCard = UserSettingsManager.getInstance().loadUserInfo().activeCard;
        if (activeCard != null && activeCard.activeBalance > 0f) {
            binding.deleteCardInfo.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            // The balance is truncated to int for display, so 150.7f is shown as 150, and 0.5f
            // passes the check above but is shown as 0.
            binding.deleteCardInfo.setText("На вашей карте Example Rewards " + ((int) activeCard.activeBalance) + " бонусов. После удаления профиля вы не сможете воспользоваться ими, так как ваша карта будет деактивирована.");
            binding.deleteCardInfo.setVisibility(View.VISIBLE);
        }

        binding.passwordInputField.setHint("Введите пароль");
        binding.passwordInputField.setRightButtonVisibility(false);

        binding.deleteUserButton.setText("Подтвердить");
        binding.deleteUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The single must emit a StatusOnlyJM, because onSuccess casts to it and any other
                // type throws ClassCastException there.
                AccountDataModel.getInstance().changePassword(binding.passwordInputField.getText().toString()).subscribe(new SingleObserver() {
                    @Override
                    public void onSuccess(Object o) {
                        onDeleted((StatusOnlyJM) o);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Runs on subscription, before any result, clearing the previous error and
                        // putting the button into its loading state until onDeleted or onError
                        // re-enables it.
                        hideError();
                        binding.deleteUserButton.showLoading();
                    }


                    public void onDeleted(StatusOnlyJM statusOnlyJM) {
                        CoreUtils.logDebug("FIND_ERROR_TAG","statusonly is " + statusOnlyJM.status);
                        binding.deleteUserButton.enable();
                        // Storing null for both encoded credentials drops the saved login, and
                        // this happens whether or not the dialog below is shown.
                        UserSettingsManager.getInstance().putString(null, UserSettingsManager.SettingsKeys.ENCODED_EMAIL);
                        UserSettingsManager.getInstance().putString(null, UserSettingsManager.SettingsKeys.ENCODED_PASS);
                        // After the user left the screen the account is still logged out, without the dialog.
                        if (isResumed())
                            showUserDeletedDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.logDebug("FIND_ERROR_TAG","error delete user!!! " + e.getMessage());
                        binding.deleteUserButton.enable();
                        showError(e.getMessage());
                    }
                });
            }
        });

        // Disabled after the click listener is wired so the button starts inactive; only the text
        // watcher below turns it back on.
        binding.deleteUserButton.disable();

        binding.passwordInputField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, even a single space, enables the button, and clearing the
                // field disables it again.
                if (s != null && s.toString() != null && !s.toString().isEmpty()) {
                    binding.deleteUserButton.enable();
                } else {
                    binding.deleteUserButton.disable();
                }
            }
        });

        // On tablets the navbar included in the layout is made visible, with a back button that
        // calls NavigationActivity.goBack and a title.
        if (CoreUtils.isTablet()) {
            binding.includedNavbar.getRoot().setVisibility(View.VISIBLE);
            binding.includedNavbar.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity.getInstance().goBack();
                }
            });
            binding.includedNavbar.backButton.setVisibility(View.VISIBLE);
            binding.includedNavbar.title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            binding.includedNavbar.title.setText("Личный кабинет");
        }
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        // Returns no mode, while the getters below still supply a text title for the centre and a
        // back button for the left.
        return null;
    }

    @Override
    protected View getCenterItem() {
        return buildTextView("Удаление профиля");
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }

    @Override
    protected View getLeftItem() {
        return buildBackButton();
    }

    private void showError(String text) {
        binding.errorView.setText(text);
        binding.errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        binding.errorView.setVisibility(View.GONE);
    }


    /**
     * Called only from onDeleted while the fragment is resumed; the dialog is attached to the
     * child fragment manager with an empty tag.
     */
    private void showUserDeletedDialog() {
        if (redirectListener == null) {
            redirectListener = new ProfileRedirectListener();
        }
        CustomDialogFragment cdf = new CustomDialogFragment();
        cdf.setTitle("Пользователь удален");
        cdf.setShowNegativeButton(false);
        cdf.setShowPositiveButton(true);
        cdf.setPositiveButtonText("Ок");
        // Made non-cancelable and given only a positive button, so OK, handled by
        // ProfileRedirectListener, is the intended way out of the dialog.
        cdf.setCancelable(false);
        cdf.setListener(redirectListener);
        cdf.show(getChildFragmentManager(), "");
    }

    /**
     * Overrides only the positive-button callback; every other dialog callback keeps the
     * EmptyDialogListener behaviour.
     */
    private class ProfileRedirectListener extends EmptyDialogListener {

        @Override
        public void positiveButtonClicked(CustomDialogFragment customDialogFragment) {
            customDialogFragment.dismiss();
            // With flag 0, popBackStack removes the entries above the one named after
            // ProfileFragment's canonical class name and keeps that entry, returning the user to
            // the profile screen.
            NavigationActivity.getInstance().getSupportFragmentManager().popBackStack(ProfileFragment.class.getCanonicalName(), 0);
        }
    }
}
