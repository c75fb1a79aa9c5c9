/*
 * Shows a form for asking a question about one product item, with name, email, question text and
 * an agreement switch whose state enables or disables the send button. onViewCreated binds the
 * views, calling initSwitch before initSendButton so the button's first state can follow the
 * switch, then asks QuestionSubmitService for the user's info to prefill name and email. A send
 * click checks all three inputs in one pass and lists every error together in the error view. If
 * all pass, it submits through the same service, and a "Success" status opens a dialog whose
 * button returns to the previous screen. setItem has to be called before a send, and tablets also
 * get an in-layout navigation bar.
 */
package com.brimeto.ui.fragments.questions;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.StandardInputTextLayout;
import com.brimeto.ui.customViews.SwitchButton;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.comments.CommentsFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class AskQuestionsScreenFragment extends NavigationFragment {

    private static final String TAG = CommentsFragment.class.getSimpleName();

    /**
     * Set through setItem and read only when a send passes validation, for the article number, the
     * built title and the analytics label.
     */
    private ItemCard item;
    /**
     * Descriptor last passed to showUserInfo; stays null until the user-info request delivers one.
     */
    private UserInfoDescriptor userInfo;
    private MaterialInputField nameField;
    private MaterialInputField emailField;
    private StandardInputTextLayout questionLayout;
    private EditText questionField;
    private SwitchButton switcher;
    private MaterialStandardButton sendButton;
    private ApplicationErrorView errorView;
    private SpecialNestedScrollView outerScroll;
    private ScrollView innerScroll;
    /**
     * Takes focus in clearFocusAll so that none of the three inputs keeps it while a send is in
     * progress.
     */
    private View focusableView;

    private final QuestionSubmitService questionService = new QuestionSubmitService();

    /**
     * Holds only the user-info subscription, so clearing it in onDestroyView stops that callback
     * from writing to released views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ask_questions_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initErrorView();
        initNameField();
        initEmailField();
        initQuestionField();
        initTextInputLayout();
        initSwitch();
        initSendButton();
        initScrollViews();

        if (CoreUtils.isTablet()) {
            initNavBar();
        }

        // Results are moved to the main thread because both onNext and onError write to views.
        questionService.getUserInfo().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserInfoDescriptor>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(UserInfoDescriptor t) {
                showUserInfo(t);
            }

            @Override
            public void onError(Throwable e) {
                // On failure, the message goes to the error view and both prefillable fields are
                // emptied.
                errorView.setText(e.getMessage());
                nameField.setText("");
                emailField.setText("");
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to analytics each time the fragment resumes, not only on first
        // display.
        trackScreen("Вопросы и ответы | Форма вопроса");
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        return buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return null;
    }

    @Override
    protected View getCenterItem() {
        return buildTextView("Задать вопрос");
    }

    @Override
    protected View getRightItem() {
        return buildSearchButton();
    }

    @Override
    protected View getSecondRightItem() {
        return buildProfileButton();
    }

    private void initErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.ask_question_screen_error_view);
    }

    private void initNameField() {
        nameField = (MaterialInputField) getSelfLayout().findViewById(R.id.ask_question_screen_name_field);
        // NON_NULL here and EMAIL below choose what validate checks when the send listener calls
        // it.
        nameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameField.setHint("Имя");
    }

    private void initEmailField() {
        emailField = (MaterialInputField) getSelfLayout().findViewById(R.id.ask_question_screen_email_field);
        emailField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.EMAIL);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint("Электронная почта");
    }

    private void initQuestionField() {
        questionField = (EditText) getSelfLayout().findViewById(R.id.ask_question_screen_input_question_field);
        focusableView = getSelfLayout().findViewById(R.id.ask_question_screen_focusable_view);
    }

    /**
     * Without this call, a send that passes validation submits nothing.
     */
    public void setItem(ItemCard item) {
        this.item = item;
    }

    /**
     * Clearing the three inputs alone would leave focus undecided, so the plain focusable view
     * takes it afterwards.
     */
    private void clearFocusAll() {
        emailField.clearFocus();
        nameField.clearFocus();
        questionField.clearFocus();
        focusableView.requestFocus();
    }

    private void initTextInputLayout() {
        questionLayout = (StandardInputTextLayout) getSelfLayout().findViewById(R.id.ask_question_screen_text_input_layout);
        questionLayout.setUsersHint("Ваш вопрос");
    }

    private void initSwitch() {
        switcher = (SwitchButton) getSelfLayout().findViewById(R.id.ask_question_screen_switcher);
        switcher.setEnabled(true);
        // The listener reads sendButton, which is assigned by initSendButton right after this
        // method; it only fires on later changes, so the order in onViewCreated keeps it non-null.
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sendButton.enable();
                } else {
                    sendButton.disable();
                }
            }
        });

        // The catch keeps a failure while building the link from stopping the rest of the screen
        // setup; the switch then keeps its plain text.
        try {
            Spannable spans = new SpannableString(switcher.getText().toString());
            spans.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The switch is disabled before the agreement screen opens; nothing in this
                    // class enables it again after a link tap.
                    switcher.setEnabled(false);
                    NavigationActivity.getInstance().showAgreement(false, false);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Keeps the default link styling, then removes the underline and colours the
                    // span with the pink colour resource.
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));

                }
            }, 14, 45, 0x11);

            switcher.setText(spans);
            // Without LinkMovementMethod, taps on the span text would not reach the ClickableSpan.
            switcher.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private void initSendButton() {
        sendButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.ask_question_screen_send_question_button);
        sendButton.setText("Отправить");
        sendButton.setOnClickListener(new AskQuestionsScreenFragment.SendQuestionClickListener());
        // Starts enabled only if the switch is already checked; afterwards the switch listener
        // keeps the two in step.
        if (switcher != null && switcher.isChecked()) {
            sendButton.enable();
        } else {
            sendButton.disable();
        }
    }

    /**
     * Validates the form and, if every check passes, submits the question; the button and switch
     * are locked at the start and unlocked on every outcome except success.
     */
    private class SendQuestionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            CoreUtils.hideKeyboard();

            // The loading state and the disabled switch stop a second send while this one runs.
            sendButton.showLoading();
            switcher.setEnabled(false);

            clearFocusAll();

            String name;
            String email;
            String question;
            ArrayList<ErrorDescriptor> errors = new ArrayList<>();

            // Values are trimmed for sending, while validate checks the field itself and returns
            // null when it passes.
            name = nameField.getText().toString().trim();
            ErrorDescriptor nameError = nameField.validate(true);
            if (nameError != null) {
                errors.add(nameError);
            }

            email = emailField.getText().toString().trim();
            ErrorDescriptor emailError = emailField.validate(true);
            if (emailError != null) {
                errors.add(emailError);
            }

            question = questionField.getText().toString().trim();
            // A question of only spaces trims to "" and gets the same error as an empty one; all
            // three checks run, so up to three errors are shown at once.
            if (question.isEmpty()) {
                ErrorDescriptor questionError = new ErrorDescriptor();
                questionError.errorDescription = "Введите Ваш вопрос";
                errors.add(questionError);
            }

            if (!errors.isEmpty()) {
                errorView.setErrors(errors);
                errorView.setVisibility(View.VISIBLE);
                // Scrolls to the top so the error list is visible, then refreshes the outer view's
                // scroll data because the error view changed the content height.
                outerScroll.scrollTo(0, 0);
                outerScroll.updateScrollInfo(CoreUtils.getTopOffset(innerScroll, outerScroll), innerScroll.getHeight());
                switcher.setEnabled(true);
                if (switcher != null && switcher.isChecked()) {
                    sendButton.enable();
                } else {
                    sendButton.disable();
                }
            } else {
                // With no item, the listener ends here and the button keeps its loading state.
                if (item != null) {
                    // Runs only once showUserInfo has stored a descriptor; its userId is cleared
                    // on that stored object itself.
                    if (userInfo != null) {
                        userInfo.userId = null;
                    }
                    questionService.submitQuestion(String.valueOf(item.article), name, question, email, null, item.buildTitle()).
                            observeOn(AndroidSchedulers.mainThread()).
                            subscribe(new Observer<StatusOnlyJM>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    // Not disposed on leaving, so the question is still sent.
                                    // Clears any error from a previous attempt once the request
                                    // starts.
                                    hideError();
                                }

                                @Override
                                public void onNext(StatusOnlyJM t) {
                                    handleStatus(t);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // The submit subscription can outlive the view, so view work
                                    // in each callback waits until getView confirms the layout
                                    // still exists.
                                    if (getView() == null) return;
                                    sendButton.enable();
                                    showError(e.getMessage());
                                }

                                @Override
                                public void onComplete() {

                                }

                                private void handleStatus(StatusOnlyJM t) {
                                    // Only the exact status "Success" ends the flow. Any other
                                    // status restores the button and switch and shows a message.
                                    if ("Success".equals(t.status)) {
                                        // The analytics event is sent before the view check, so a
                                        // success is recorded even after the user has left the
                                        // screen.
                                        AnalyticsHelper.trackEventAndSocial("Вопросы и ответы", "Добавление вопроса к товару", item.buildTitle());
                                        if (getView() == null) return;
                                        sendButton.enable();
                                        // Greets the user by the trimmed name taken at click time;
                                        // the switch is not enabled again because the dialog leads
                                        // off this screen.
                                        showCloseDialog("Спасибо за Ваш вопрос, " + name + ".\nОн был принят и отправлен на модерацию. \nНаш консультант ответит в ближайшее время.");
                                    } else if (getView() != null) {
                                        sendButton.enable();
                                        switcher.setEnabled(true);
                                        showError("Не удалось отправить вопрос. Попробуйте ещё раз.");
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Public entry that stores the descriptor and fills the fields; the fields are null-checked so
     * the call is harmless before their views are bound.
     */
    public void showUserInfo(UserInfoDescriptor info) {
        userInfo = info;

        // A descriptor without userId is still stored, but the fields keep whatever they hold.
        if (info != null && info.userId != null) {
            String email = info.email;
            String name = info.name;

            if (emailField != null && email != null) {
                emailField.setText(email);
            }
            if (nameField != null && name != null) {
                nameField.setText(name);
            }
        }

        // Sends the inner ScrollView's top offset within the outer view and its height, the same
        // refresh that follows every change to the error view.
        outerScroll.updateScrollInfo(CoreUtils.getTopOffset(innerScroll, outerScroll), innerScroll.getHeight());
    }

    private void initScrollViews() {
        outerScroll = (SpecialNestedScrollView) getSelfLayout().findViewById(R.id.ask_question_screen_outer_screen);
        innerScroll = (ScrollView) getSelfLayout().findViewById(R.id.ask_question_screen_inner_screen);
    }

    /**
     * Tablet-only bar inside the layout: the back arrow is hidden and a close button returns to
     * the previous screen instead.
     */
    private void initNavBar() {
        ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setVisibility(View.GONE);

        TextView titleTextView = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        titleTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        titleTextView.setText("Задать вопрос");

        TextView saveButton = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_save_button);
        saveButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        saveButton.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.gray_text_selector_for_tablet_comments));
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText("Закрыть");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });
    }

    /**
     * Shows a single message, unlike the list set through setErrors during validation, and scrolls
     * to the top so it is visible.
     */
    private void showError(String error) {
        errorView.setText(error);
        errorView.setVisibility(View.VISIBLE);
        outerScroll.scrollTo(0, 0);
        outerScroll.updateScrollInfo(CoreUtils.getTopOffset(innerScroll, outerScroll), innerScroll.getHeight());
    }

    /**
     * Refreshes the scroll data after hiding, because removing the error view shortens the
     * content.
     */
    public void hideError() {
        errorView.setVisibility(View.GONE);
        outerScroll.updateScrollInfo(CoreUtils.getTopOffset(innerScroll, outerScroll), innerScroll.getHeight());
    }

    /**
     * Created on first use by showCloseDialog and then reused for every later dialog.
     */
    private CloseDialogCallback closeCallback;

    private void showCloseDialog(String message) {
        if (closeCallback == null) {
            closeCallback = new CloseDialogCallback();
        }

        // Not cancelable, with only the negative button, so the dialog closes only through
        // CloseDialogCallback.
        CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setListener(closeCallback);
        dialog.setCancelable(false);
        dialog.setShowNegativeButton(true);
        dialog.setShowPositiveButton(false);
        dialog.setNegativeButtonText("Ок");
        dialog.setTitle(message);

        dialog.show(getChildFragmentManager(), "");
    }

    /**
     * Dismisses the success dialog, then leaves the form through the activity's back navigation.
     */
    private class CloseDialogCallback extends EmptyDialogListener {
        @Override
        public void negativeButtonClicked(CustomDialogFragment dialog) {
            dialog.dismiss();
            NavigationActivity.getInstance().goBack();
        }
    }
}
