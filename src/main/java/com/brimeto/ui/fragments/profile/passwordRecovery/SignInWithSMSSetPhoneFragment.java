/*
 * Collects a phone number for SMS sign-in. After the layout is inflated, onViewCreated wires the
 * error view, phone field, info label and send button, and on tablets it also wires the back
 * button and title inside the layout. Pressing Done on the keyboard triggers the send button's
 * click, so both routes share one validation path. That click validates the field and then either
 * shows the error text and error state, or hides the error view, formats the number and passes it
 * to NavigationActivity.showSignInWithSms. On phones the navigation bar items come from the
 * getXItem overrides; on tablets those defer to the superclass.
 */
package com.brimeto.ui.fragments.profile.passwordRecovery;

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
import com.brimeto.core.CoreUtils;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.FontManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialPhoneInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

public class SignInWithSMSSetPhoneFragment extends NavigationFragment {

    private static final String TAG = SignInWithSMSSetPhoneFragment.class.getSimpleName();

    private MaterialPhoneInputField phoneField;
    private MaterialStandardButton sendButton;
    private ApplicationErrorView errorView;
    /**
     * Receives focus when send is clicked, right after the phone field drops it; assigned in
     * initPhoneField.
     */
    private View focusView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.sign_in_with_sms_set_phone_fragment, container, false);

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Tablets use the pseudo navbar inside the layout, while phones build their bar from
        // getLeftItem and getCenterItem instead.
        if (CoreUtils.isTablet()) {
        setupNavBar();
        }
        // The Done listener from initPhoneField reads sendButton only when it fires, so it works
        // even though initSendButton runs last. The click listener in turn relies on errorView and
        // focusView from the earlier steps.
        initErrorView();
        initPhoneField();
        initInfoLabel();
        initSendButton();
    }

    private void initInfoLabel() {
        TextView v = (TextView) getSelfLayout().findViewById(R.id.info_label);
        v.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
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
        pageTitle.setText("Вход с кодом из СМС");
    }

    private void initErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);
    }

    private void initPhoneField() {
        phoneField = (MaterialPhoneInputField) getSelfLayout().findViewById(R.id.phone_field);

        phoneField.setHint("Телефон");
        phoneField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    // callOnClick exists only from API 15 and invokes the listener directly; older
                    // versions fall back to performClick.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        sendButton.callOnClick();
                    } else {
                        sendButton.performClick();
                    }
                    // Returning true consumes Done so the keyboard's default action does not also
                    // run; any other action returns false and keeps its default.
                    handled = true;
                }
                return handled;
            }
        });

        focusView = getSelfLayout().findViewById(R.id.focusable_view);
    }

    private void initSendButton() {
        sendButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.send_SMS_button);
        sendButton.setText("Выслать СМС с кодом");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreUtils.hideKeyboard();
                phoneField.clearFocus();
                focusView.requestFocus();
                // A non-null descriptor means the number failed validation, and null means it can
                // be sent.
                ErrorDescriptor descriptor = phoneField.validate(true);
                if (descriptor != null) {
                    errorView.setText(descriptor.errorDescription);
                    errorView.setVisibility(View.VISIBLE);
                    // The field is marked as well as the shared error view, so the error shows in
                    // two places.
                    phoneField.showErrorState();
                }else {
                    errorView.setVisibility(View.GONE);
                    // The SMS screen receives the formatted number, not the raw field text.
                    String phone = BasketUtils.formatPhone(phoneField.getText(), true);
                    NavigationActivity.getInstance().showSignInWithSms(phone);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Профиль | Вход с кодом из СМС" + " | Ввод телефона");
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // Phones get a back button on the left and a fixed title in the center, with both right
        // slots and the second left slot empty.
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
}
