/*
 * Shows the answer form for a product question: name, email, answer text and an agreement switch
 * that gates the send button. onViewCreated binds the views in a fixed order, then loads user info
 * to prefill the name and email fields. On send, the fields are checked locally and all errors are
 * shown together; only then is the answer submitted through AnswerSubmitService. Each change to
 * the error area also refreshes the band given to SpecialNestedScrollView, so touches on the inner
 * scroll area stay with it. setQuestionData must be called before the view is created, because the
 * bind steps read its fields.
 */
package com.brimeto.ui.fragments.questions;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionListJM;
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

public class UserAnswerFormScreenFragment extends NavigationFragment {

    private final static String tag = CommentsFragment.class.getSimpleName();

    /**
     * Supplies the user info and submits the answer.
     */
    private final AnswerSubmitService questionService = new AnswerSubmitService();
    /**
     * Holds the user-info subscription so onDestroyView can dispose it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private SpecialNestedScrollView scrollView;
    private ScrollView innerScrollView;

    private TextView questionTextView;
    private TextView inputFieldsLabel;
    private MaterialInputField nameField;
    private MaterialInputField emailField;

    private EditText questionField;
    private StandardInputTextLayout textInputLayout;
    private ApplicationErrorView errorView;

    private MaterialStandardButton sendButton;
    private SwitchButton switcher;
    private TextView centerRightTitle;
    private View focusableView;

    private NegativeDialogListener dialogListener;
    private String questionText;
    private String productId;
    /**
     * Read without a null check on tablets in onViewCreated, so setQuestionData must supply it
     * there.
     */
    private QuestionListJM.Stats stats;
    /**
     * Last user info received; its userId is cleared just before a submit.
     */
    private UserInfoDescriptor userInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_answer_form_screen_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The switcher is bound before the send button, whose initial state reads it. The scroll
        // views are bound last, and they must exist before the user-info callback runs
        // showUserInfo.
        bindErrorView();
        bindQuestionText();
        bindInputLabel();
        bindNameField();
        bindEmailField();
        bindQuestionField();
        bindInputLayout();
        bindSwitcher();
        bindSendButton();
        bindScrollViews();

        // bindNavBar assigns centerRightTitle, so it has to run before the counts are shown. For
        // example, questionCount 12 and answersCount 5 display as "(12/5)".
        if(CoreUtils.isTablet()) {
            bindNavBar();
            centerRightTitle.setText("(" + stats.questionCount + "/" + stats.answersCount + ")");
        }
        // The raw Observer receives results on the main thread and casts each one to
        // UserInfoDescriptor.
        questionService.getUserInfo().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object response) {
                        showUserInfo((UserInfoDescriptor) response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Puts the message into the error view without changing its visibility,
                        // and blanks both fields.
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
    public void onDestroyView() {
        // Disposes the user-info subscription so its callbacks no longer reach views that have
        // been torn down.
        disposables.clear();
        super.onDestroyView();
    }

    /**
     * Used after a rejected or failed send. The send click disables the switcher and shows
     * loading, so this re-enables the switcher and sets the button to match the switch.
     */
    private void restoreSendButton() {
        switcher.setEnabled(true);
        if (switcher.isChecked()) {
            sendButton.enable();
        } else {
            sendButton.disable();
        }
    }

    private void bindErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_error_view);
    }

    private void bindQuestionText(){
        questionTextView = (TextView) getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_text_question);
        questionTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        // If setQuestionData was not called, the layout's own text stays.
        if (questionText != null){
            questionTextView.setText(questionText);
        }
    }

    private void bindInputLabel(){
        inputFieldsLabel = (TextView) getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_input_fields_label);
        inputFieldsLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));
    }

    private void bindNameField(){
        nameField = (MaterialInputField) getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_name_field);
        // NON_NULL validation is applied later through validate(true) in the send click.
        nameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameField.setHint("Имя");
    }

    private void bindEmailField(){
        emailField = (MaterialInputField) getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_email_field);
        emailField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.EMAIL);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint("Электронная почта");

    }

    private void bindQuestionField(){
        questionField = (EditText) getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_input_question_field);
        focusableView = getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_focusable_view);
    }

    private void bindInputLayout(){
        textInputLayout = (StandardInputTextLayout) getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_text_input_layout);
        textInputLayout.setUsersHint("Ваш ответ");
    }

    private void bindSwitcher(){
        switcher = (SwitchButton)getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_switcher);
        switcher.setEnabled(true);
        // Checking the switch is the only way the user can enable sending; unchecking it disables
        // sending again.
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isSwitchOn) {
                if(isSwitchOn){
                    sendButton.enable();
                } else {
                    sendButton.disable();
                }
            }
        });

        // setSpan throws when the text is shorter than 45 characters. The catch then leaves the
        // switcher text plain, without the link.
        try {
            Spannable spannableString = new SpannableString(switcher.getText().toString());
            ClickableSpan clickableInfoSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Disables the switcher while the agreement screen is opened through
                    // NavigationActivity.
                    switcher.setEnabled(false);
                    NavigationActivity.getInstance().showAgreement(false, false);
                }


                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Shows the link in the pink color with no underline.
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));
                }
            };

            spannableString.setSpan(clickableInfoSpan, 14, 45, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            switcher.setText(spannableString);
            // LinkMovementMethod is needed for the ClickableSpan to receive taps.
            switcher.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindSendButton(){
        sendButton = (MaterialStandardButton)getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_send_question_button);
        sendButton.setText("Отправить");
        sendButton.setOnClickListener(new SendClickListener());
        // The switcher is bound earlier in onViewCreated. If it is missing or unchecked, the
        // button starts disabled.
        if(switcher != null && switcher.isChecked()){
            sendButton.enable();
        } else {
            sendButton.disable();
        }
    }

    private void bindScrollViews(){
        scrollView = (SpecialNestedScrollView)getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_scroll);
        innerScrollView = (ScrollView)getSelfLayout().findViewById(R.id.user_answer_form_screen_fragment_inner_scroll);

    }

    /**
     * Tablet-only top bar: it hides the image back button and shows a text back button and a close
     * button. Both of these go back through NavigationActivity.
     */
    private void bindNavBar(){
        LinearLayout pseudoTabletBackButton = (LinearLayout)getSelfLayout().findViewById(R.id.pseudo_navbar_tablet_back_button);
        TextView pseudoTabletBackLabel = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_tablet_back_label);
        pseudoTabletBackLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        pseudoTabletBackLabel.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.tabbar_tablet_text_color));
        pseudoTabletBackButton.setVisibility(View.VISIBLE);
        pseudoTabletBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {

                NavigationActivity.getInstance().goBack();

            }
        });

        ImageButton pseudoBackButton = (ImageButton)getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        pseudoBackButton.setVisibility(View.GONE);


        LinearLayout centerContainer = (LinearLayout)getSelfLayout().findViewById(R.id.center_container);

        centerContainer.setVisibility(View.VISIBLE);

        TextView specialNavbarTitle = (TextView)getSelfLayout().findViewById(R.id.pseudo_navbar_special_title);
        specialNavbarTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        specialNavbarTitle.setText("Вопросы и ответы");

        // Kept in a field so onViewCreated can write the question and answer counts into it.
        centerRightTitle = (TextView)getSelfLayout().findViewById(R.id.pseudo_navbar_center_right_title);
        centerRightTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));


        TextView pseudoNavbarDoneButton = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_save_button);
        pseudoNavbarDoneButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        pseudoNavbarDoneButton.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.gray_text_selector_for_tablet_comments));
        pseudoNavbarDoneButton.setVisibility(View.VISIBLE);
        pseudoNavbarDoneButton.setText("Закрыть");
        pseudoNavbarDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

    }

    /**
     * Must be called before onViewCreated. productId is later sent with the answer and passed to
     * analytics.
     */
    public void setQuestionData(String questionText, String productId, QuestionListJM.Stats stats) {
        this.questionText = questionText;
        this.productId = productId;
        this.stats = stats;
    }

    public void showUserInfo(UserInfoDescriptor userInfo) {
        this.userInfo = userInfo;
        // Prefills only when the descriptor has a userId, and sets each field only if its value is
        // non-null.
        if (userInfo != null && userInfo.userId != null) {
            String email = userInfo.email;
            String name = userInfo.name;
            if (emailField != null && email != null) {
                emailField.setText(email);
            }
            if (nameField != null && name != null) {
                nameField.setText(name);
            }
        }
        // Refreshes the touch band after the form's content has changed. Before layout, getHeight
        // returns 0.
        scrollView.updateScrollInfo(CoreUtils.getTopOffset(innerScrollView, scrollView), innerScrollView.getHeight());
    }

    private void showError(String errorText){
        errorView.setText(errorText);
        errorView.setVisibility(View.VISIBLE);
        // Scrolls to the top so the error is visible, then recomputes the band because the shown
        // error moves the inner area down.
        scrollView.scrollTo(0, 0);
        scrollView.updateScrollInfo(CoreUtils.getTopOffset(innerScrollView, scrollView), innerScrollView.getHeight());
    }

    public void hideError(){
        errorView.setVisibility(View.GONE);
        // The error view is collapsed, so the inner area moves up and the band must be recomputed.
        scrollView.updateScrollInfo(CoreUtils.getTopOffset(innerScrollView, scrollView), innerScrollView.getHeight());
    }

    /**
     * Moves focus to a placeholder view so no input field keeps it.
     */
    private void clearAllFocus(){
        emailField.clearFocus();
        nameField.clearFocus();
        questionField.clearFocus();
        focusableView.requestFocus();
    }

    /**
     * Checks the form, then submits it. The button stays loading and the switcher stays disabled
     * until a result or a validation error comes back.
     */
    private class SendClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            CoreUtils.hideKeyboard();
            sendButton.showLoading();
            switcher.setEnabled(false);
            clearAllFocus();
            // Collects every error instead of stopping at the first, so the user sees all of them
            // at once.
            ArrayList<ErrorDescriptor> errors = new ArrayList<>();
            ErrorDescriptor error;
            final String userName = nameField.getText().toString().trim();
            // validate(true) returns a descriptor when the field fails and null when it passes.
            if ((error = nameField.validate(true)) != null) {
                errors.add(error);
            }
            String email = emailField.getText().toString().trim();
            if ((error = emailField.validate(true)) != null) {
                errors.add(error);
            }
            String question = questionField.getText().toString().trim();
            // The answer is checked after trimming, so an answer of only spaces counts as empty.
            if (question.isEmpty()){
                error = new ErrorDescriptor();
                error.errorDescription = "Введите Ваш ответ на вопрос";
                errors.add(error);
            }
            // For example, a blank name and a blank answer give two errors. Both are shown
            // together, the view scrolls to the top, and the button is restored with nothing sent.
            if (!errors.isEmpty()) {
                errorView.setErrors(errors);
                errorView.setVisibility(View.VISIBLE);
                scrollView.scrollTo(0, 0);
                scrollView.updateScrollInfo(CoreUtils.getTopOffset(innerScrollView, scrollView), innerScrollView.getHeight());
                restoreSendButton();
                return;
            }
            errorView.setVisibility(View.GONE);
            // Clears userId on the cached descriptor before sending. The submit call gets null as
            // its fourth argument rather than any id.
            if (userInfo != null) {
                userInfo.userId = null;
            }
            // The arguments are name, answer text, email, null and productId, and results are
            // delivered on the main thread.
            questionService.submitAnswer(userName, question, email, null, productId).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // observeOn does not move onSubscribe, so this runs on the click's
                            // thread before any result arrives. Not disposed on leaving, so the
                            // answer is still sent.
                            hideError();
                        }

                        @Override
                        public void onNext(Object response) {
                            // The response is cast to StatusOnlyJM. The trimmed name is carried
                            // along for the thank-you text.
                            onStatusLoaded((StatusOnlyJM) response, userName);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // If the view has been destroyed, the error is dropped without
                            // touching any views.
                            if (getView() == null) return;
                            showError(e.getMessage());
                            restoreSendButton();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }

        protected void onStatusLoaded(StatusOnlyJM response, String userName) {
            // Only an exact, case-sensitive "Success" re-enables the button and shows the
            // thank-you dialog. Any other status shows an error and restores the button from the
            // switcher.
            if ("Success".equals(response.status)) {
                // Analytics is recorded before the view check, so a success is tracked even after
                // the view is gone.
                AnalyticsHelper.trackEventAndSocial("Вопросы и ответы", "Добавление ответа на вопрос к товару", productId);
                if (getView() == null) return;
                sendButton.enable();
                // The trimmed name from the form is put into the thank-you text that the dialog
                // shows.
                String text = "Спасибо за Ваш ответ, " + userName + ".\nОн был принят и отправлен на модерацию.";
                showDialog(text);
            } else if (getView() != null) {
                showError("Не удалось отправить ответ. Попробуйте ещё раз.");
                restoreSendButton();
            }
        }
    }

    /**
     * Reports the screen to analytics each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Вопросы и ответы | Форма ответа");
    }

    /**
     * Phone top bar: back button, title, search and profile. A null second-left item means no view
     * in that slot.
     */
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
        return buildTextView("Вопросы и ответы");
    }

    @Override
    protected View getRightItem() {
        return buildSearchButton();
    }

    @Override
    protected View getSecondRightItem() {
        return buildProfileButton();
    }

    /**
     * The dialog cannot be cancelled and has only the "Ок" button. One listener instance is reused
     * for every dialog this fragment shows.
     */
    private void showDialog(String title){
        if(dialogListener == null){
            dialogListener = new NegativeDialogListener();
        }
        CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setListener(dialogListener);
        dialog.setCancelable(false);
        dialog.setShowNegativeButton(true);
        dialog.setShowPositiveButton(false);
        dialog.setNegativeButtonText("Ок");
        dialog.setTitle(title);
        dialog.show(getChildFragmentManager(), "");
    }

    /**
     * Dismissing the thank-you dialog also goes back, closing the form.
     */
    private class NegativeDialogListener extends EmptyDialogListener {

        @Override
        public void negativeButtonClicked(CustomDialogFragment dialogFragment) {
            dialogFragment.dismiss();
            NavigationActivity.getInstance().goBack();
        }

    }
}
