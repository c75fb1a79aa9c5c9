/*
 * Lets a user request a password recovery email. The typed address is checked locally, then handed
 * to AccountDataModel.sendVerification, and the outcome arrives later through the
 * VerificationListener callbacks. The fragment registers as a listener on every resume and
 * unregisters when its view is destroyed. While the request is pending the send button shows a
 * loading state, and both the success and failure callbacks re-enable it. The resend callbacks are
 * empty because this screen only calls sendVerification.
 */
package com.brimeto.ui.fragments.profile.passwordRecovery;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import java.util.ArrayList;

public class RecoverPasswordByEmailFragment extends NavigationFragment implements AccountDataModel.VerificationListener {
    private static final String TAG = RecoverPasswordByEmailFragment.class.getSimpleName();

    /**
     * All five views are looked up in onViewCreated and used later by the click listener and the
     * model callbacks.
     */
    private MaterialInputField emailField;
    private MaterialStandardButton sendButton;
    private TextView emailLabel;
    private TextView statusView;
    private ApplicationErrorView errorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.recover_password_by_email_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);

        emailField = (MaterialInputField) this.getSelfLayout().findViewById(R.id.email_input_field);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.EMAIL);
        emailField.setHint("Эл. почта");
        // The Done key goes through the send button, so a keyboard submit and a tap share one
        // path, validation included. sendButton is assigned a few lines below, but it is set
        // before the user can press Done.
        emailField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // callOnClick exists from API level 15 onward; older devices fall back to
                    // performClick, which also runs the listener.
                    if (Build.VERSION.SDK_INT >= 15) {
                        sendButton.callOnClick();
                    } else {
                        sendButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        sendButton = (MaterialStandardButton) this.getSelfLayout().findViewById(R.id.send_mail_button);
        sendButton.setText("Отправить");
        sendButton.setOnClickListener(new SendRecoveryClickListener());

        emailLabel = (TextView) this.getSelfLayout().findViewById(R.id.email_label);
        emailLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        statusView = (TextView) this.getSelfLayout().findViewById(R.id.status_info_view);
        statusView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        // The status text stays hidden until the model reports success or failure.
        statusView.setVisibility(View.GONE);

        if (CoreUtils.isTablet()) {
            setupNavbar();
        }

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
        titleText.setText("Восстановление пароля");
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Профиль | Восстановление пароля");

        // The listener is added on every resume but removed only in onDestroyView, so the fragment
        // stays registered while paused.
        AccountDataModel.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CoreUtils.hideKeyboard();

        AccountDataModel.getInstance().removeListener(this);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // The slot rules match the recovery list screen: tablets get a catalog button and
        // base-class slots, phones get a back button and a text title.
        return CoreUtils.isTablet() ? buildCatalogButton() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Восстановление пароля");
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    /**
     * A validation failure shows the field's error and returns before any request is sent. On
     * success the error view is hidden first, so an earlier message does not stay on screen. Then
     * the button enters loading, and the address is sent with surrounding spaces trimmed.
     */
    private class SendRecoveryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CoreUtils.hideKeyboard();
            // validate(true) returns null when the text passes the EMAIL check set in
            // onViewCreated; otherwise its description is shown in the error view.
            ErrorDescriptor error = emailField.validate(true);
            if (error != null) {
                errorView.setText(error.errorDescription);
                errorView.setVisibility(View.VISIBLE);
                return;
            }
            errorView.setVisibility(View.GONE);

            sendButton.showLoading();

            String email = emailField.getText().toString().trim();
            AccountDataModel.getInstance().sendVerification(email);
        }
    }

    /**
     * On success the label above the field is replaced by the confirmation text in the status
     * view.
     */
    @Override
    public void onSent() {
        sendButton.enable();
        emailLabel.setVisibility(View.GONE);
        statusView.setText("Письмо с указаниями по восстановлению пароля было выслано на указанный email");
        statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResent() { }

    /**
     * The list of errors takes priority over the single descriptor. Its descriptions are joined
     * with line breaks: descriptions A, B and C become "A\nB\nC". The status text is reset after
     * each item, so it ends showing the whole joined string. Without a list, the single
     * descriptor's text is shown.
     */
    @Override
    public void onSendFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {
        sendButton.enable();
        if (errorDescriptors != null && !errorDescriptors.isEmpty()) {
            String errorsText = "";
            for (ErrorDescriptor ed : errorDescriptors) {
                // Only the first description goes in without a leading line break.
                if (errorsText.equals("")) {
                    errorsText += ed.errorDescription;
                } else {
                    errorsText += "\n" + ed.errorDescription;
                }
                statusView.setText(errorsText);
                statusView.setVisibility(View.VISIBLE);
            }
        } else {
            statusView.setText(errorDescriptor.errorDescription);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResendFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) { }
}
