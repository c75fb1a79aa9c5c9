/*
 * Builds the screen where a user writes a review of an item: name, email, star rating, a required
 * general comment, optional advantages and disadvantages, and an agreement switch that enables or
 * disables the send button. onViewCreated binds every view in a fixed order and then asks
 * CommentUserRepository for the current user so name and email can be prefilled. showBackButton is
 * read only on tablets during onViewCreated, while the item passed through setItem is read only
 * when send is pressed. Sending first validates locally and lists all problems at the top of the
 * scroll view. Otherwise it submits through the repository and shows a confirmation dialog whose
 * dismissal navigates back.
 */
package com.brimeto.ui.fragments.comments;

import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.user.UserInfoDescriptor;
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
import com.brimeto.ui.fragments.questions.SpecialNestedScrollView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class AddCommentFragment extends NavigationFragment {

    private static final String TAG = AddCommentFragment.class.getSimpleName();
    /**
     * Read only by setupNavigationBar on tablets, so it takes effect only if setItem runs before
     * onViewCreated.
     */
    private boolean showBackButton = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; the bind methods later
        // find their views through getSelfLayout.
        return inflater.inflate(R.layout.add_comment_fragment, container, false);
    }

    private SpecialNestedScrollView scrollView;
    private ApplicationErrorView errorView;
    private View focusableView;
    private MaterialInputField nameField;
    private MaterialInputField emailField;
    private RatingBar ratingBar;
    private EditText commentField;
    private TextView ratingLabel;
    private MaterialStandardButton sendButton;
    private ItemCard item;
    private CommentDialogListener dialogListener;
    /**
     * Serves both the user-info lookup on creation and the review submission on send.
     */
    private CommentUserRepository repository = new CommentUserRepository();
    /**
     * Holds the user-info subscription so onDestroyView can cancel it when the view goes away.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by fillUserInfo; its userId goes with the submitted review, and null is sent when no
     * info arrived.
     */
    private UserInfoDescriptor userInfo;
    private SwitchButton switcher;
    private EditText advantagesField;
    private EditText disadvantagesField;
    private StandardInputTextLayout commentInputLayout;
    private StandardInputTextLayout advantagesInputLayout;
    private StandardInputTextLayout disadvantagesInputLayout;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tablet layout has its own pseudo navigation bar whose back and close buttons are
        // wired only here; other devices use the bar built from the getXxxItem overrides below.
        if(CoreUtils.isTablet()) {
            setupNavigationBar();
        }
        bindErrorView();
        bindScrollView();
        bindNameField();
        bindEmailField();
        bindCommentField();
        bindRatingBar();
        bindAdvantagesField();
        bindDisadvantagesField();
        bindAdvantagesLayout();
        bindDisadvantagesLayout();
        bindCommentLayout();
        // The switcher is bound before the send button so bindSendButton can read its checked
        // state for the button's initial enabled state.
        bindSwitcher();
        bindSendButton();
        bindCommentField();
        // Results are observed on the main thread because they write into views, and the
        // subscription goes into disposables so onDestroyView can stop a pending lookup.
        repository
                .getUserInfo().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserInfoDescriptor>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(@NonNull UserInfoDescriptor userInfo) {
                onUserInfo(userInfo);
            }

            private void onUserInfo(UserInfoDescriptor userInfo) {
                fillUserInfo(userInfo);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // The failure message goes into the error view and both prefill fields are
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

    /**
     * Hides the phone back button, shows the tablet back button according to showBackButton, sets
     * the centre title, and turns the save slot into a close button that closes the tablet
     * popover.
     */
    private void setupNavigationBar() {
        /* Back Button */
        LinearLayout backButtonTablet = (LinearLayout) getSelfLayout().findViewById(R.id.pseudo_navbar_tablet_back_button);
        TextView backButtonLabel = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_tablet_back_label);
        backButtonLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        backButtonLabel.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.tabbar_tablet_text_color));
        ImageButton backButtonPhone = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButtonPhone.setVisibility(View.GONE);

        if (showBackButton) {
            backButtonTablet.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            backButtonTablet.setVisibility(View.INVISIBLE);
        }
        backButtonTablet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        LinearLayout centerButton = (LinearLayout) getSelfLayout().findViewById(R.id.center_container);
        centerButton.setVisibility(View.VISIBLE);
        TextView centerLabel = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_special_title);
        centerLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        centerLabel.setText("Отзыв");
        TextView centerRightButton = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_center_right_title);
        centerRightButton.setVisibility(View.GONE);

        // add a cancel or back button
        TextView saveButton = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_save_button);
        saveButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        saveButton.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context,R.color.gray_text_selector_for_tablet_comments));
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText("Закрыть");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().closeTabletPopover();
            }
        });
    }

    private void bindErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.add_comment_error_view);
    }

    private void bindScrollView() {
        scrollView = (SpecialNestedScrollView) getSelfLayout().findViewById(R.id.add_comment_screen_outer_screen);
    }

    private void bindNameField() {
        nameField = (MaterialInputField) getSelfLayout().findViewById(R.id.add_comment_screen_name_field);
        nameField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameField.setHint("Имя");
    }

    private void bindEmailField() {
        emailField = (MaterialInputField) getSelfLayout().findViewById(R.id.add_comment_email_field);
        emailField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.EMAIL);
        emailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        emailField.setHint("Электронная почта");
    }

    private void bindAdvantagesField() {
        advantagesField = (EditText) getSelfLayout().findViewById(R.id.add_comment_screen_advantages_field);
        advantagesField.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void bindDisadvantagesField() {
        disadvantagesField = (EditText) getSelfLayout().findViewById(R.id.add_comment_screen_disadvantages_field);
        disadvantagesField.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void bindAdvantagesLayout() {
        advantagesInputLayout = (StandardInputTextLayout) getSelfLayout().findViewById(R.id.advantages_add_comment_text_input_layout);
        advantagesInputLayout.setUsersHint("Достоинства");
    }

    private void bindDisadvantagesLayout() {
        disadvantagesInputLayout = (StandardInputTextLayout) getSelfLayout().findViewById(R.id.disadvantages_add_comment_screen_text_input_layout);
        disadvantagesInputLayout.setUsersHint("Недостатки");
    }

    private void bindCommentLayout() {
        commentInputLayout = (StandardInputTextLayout) getSelfLayout().findViewById(R.id.add_comment_screen_text_input_layout);
        commentInputLayout.setUsersHint("Общее впечатление");
    }

    private void bindCommentField() {
        commentField = (EditText) getSelfLayout().findViewById(R.id.add_comment_screen_comment_field);
        commentField.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // focusableView is the target that clearFieldFocus moves focus to, so none of the text
        // fields keeps it while sending.
        focusableView = getSelfLayout().findViewById(R.id.add_comment_screen_focusable_view);
    }

    /**
     * Forces the rating bar's height to the minimum height of the off-star drawable, so the bar is
     * as tall as one star image.
     */
    private void bindRatingBar() {
        ratingBar = (RatingBar) getSelfLayout().findViewById(R.id.add_comment_rating_bar);
        Drawable star = ContextCompat.getDrawable(AppContextHolder.context, R.drawable.add_comment_star_off);
        int height = star.getMinimumHeight();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ratingBar.getLayoutParams();
        layoutParams.height = height;
        ratingBar.setLayoutParams(layoutParams);
        ratingLabel = (TextView) getSelfLayout().findViewById(R.id.add_comment_label);
        ratingLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void bindSwitcher() {
        switcher = (SwitchButton) getSelfLayout().findViewById(R.id.add_comment_screen_switcher);
        switcher.setEnabled(true);
        // The send button follows the switch: checking it enables sending, unchecking disables it.
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sendButton.enable();
                }
                else {
                    sendButton.disable();
                }
            }
        });
        try {
            // Turns part of the switcher's label into a link; tapping it disables the switcher and
            // opens the agreement screen through NavigationActivity.
            Spannable ss = new SpannableString(switcher.getText().toString());
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    switcher.setEnabled(false);
                    NavigationActivity.getInstance().showAgreement(false, false);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // The link is drawn in the standard pink colour with no underline.
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));
                }
            };
            // Fixed character offsets into the label text. setSpan throws if end exceeds the text
            // length; the catch below absorbs that and leaves the plain label.
            int start = 14, end = 45;
            ss.setSpan(span, start, end, android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            switcher.setText(ss);
            // LinkMovementMethod is what lets the TextView deliver taps to the ClickableSpan.
            switcher.setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Takes focus off the three main text fields and gives it to focusableView, so no field keeps
     * focus while the form is processed.
     */
    private void clearFieldFocus() {
        emailField.clearFocus();
        nameField.clearFocus();
        commentField.clearFocus();
        focusableView.requestFocus();
    }

    private void bindSendButton() {
        sendButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.add_comment_screen_send_question_button);
        sendButton.setText("Отправить");
        sendButton.setOnClickListener(new SendCommentClickListener());
        // If the switcher is unbound or unchecked, send starts disabled and only becomes usable
        // when the user checks the switch.
        if (switcher != null && switcher.isChecked()) {
            sendButton.enable();
        }
        else {
            sendButton.disable();
        }
    }

    /**
     * Stores info even when it is null, but fills the fields only when a userId is present; a null
     * email or name leaves that field as it was. The field null checks allow a call before the
     * views are bound.
     */
    public void fillUserInfo(UserInfoDescriptor info) {
        userInfo = info;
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
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen through trackScreen on every resume, not only the first display.
        trackScreen("Отзывы | Отправить отзыв");
    }

    @Override
    public void onDestroyView() {
        // Drops the dialog listener and cancels the user-info subscription.
        // CompositeDisposable.clear, unlike dispose, leaves the container usable if the view is
        // created again.
        super.onDestroyView();
        dialogListener = null;
        disposables.clear();
    }

    /**
     * These overrides describe the top bar NavigationFragment builds on non-tablet devices: back
     * on the left, a title in the centre, search and profile on the right, and no second left
     * item.
     */
    @Override()
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override()
    protected View getLeftItem() {
        return buildBackButton();
    }

    @Override()
    protected View getSecondLeftItem() {
        return null;
    }

    @Override()
    protected View getCenterItem() {
        return buildTextView("Добавить отзыв");
    }

    @Override()
    protected View getRightItem() {
        return buildSearchButton();
    }

    @Override()
    protected View getSecondRightItem() {
        return buildProfileButton();
    }

    /**
     * item supplies the article and price at send time; without it pressing send only restores the
     * controls.
     */
    public void setItem(ItemCard i, boolean showBackButton) {
        item = i;
        this.showBackButton = showBackButton;
    }

    private void showError(String text) {
        errorView.setText(text);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * The listener is created once and reused for later dialogs. The dialog offers a single OK
     * button and can be cancelled, and both paths lead back through CommentDialogListener.
     */
    private void showDialog(String text) {
        if (dialogListener == null) {
            dialogListener = new CommentDialogListener();
        }
        CustomDialogFragment m = new CustomDialogFragment();
        m.setListener(dialogListener);
        m.setCancelable(true);
        m.setShowNegativeButton(true);
        m.setShowPositiveButton(false);
        m.setNegativeButtonText("Ок");
        m.setTitle(text);
        m.show(getChildFragmentManager(), "");
    }

    /**
     * Whether the success dialog is closed with OK or cancelled, it is dismissed and the app
     * navigates back, leaving the form.
     */
    private class CommentDialogListener extends EmptyDialogListener {

        @Override
        public void negativeButtonClicked(CustomDialogFragment fragmentDialog) {
            fragmentDialog.dismiss();
            NavigationActivity.getInstance().goBack();
        }

        @Override
        public void fragmentCancelled(CustomDialogFragment fragmentDialog) {
            fragmentDialog.dismiss();
            NavigationActivity.getInstance().goBack();
        }
    }

    /**
     * Hides the keyboard, shows the loading state, locks the switch and clears focus first, then
     * runs every check so all problems are reported together rather than only the first.
     */
    private class SendCommentClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            CoreUtils.hideKeyboard();
            sendButton.showLoading();
            switcher.setEnabled(false);
            clearFieldFocus();
            final ArrayList<ErrorDescriptor> clientErrors = new ArrayList<>();
            String name = nameField.getText().toString().trim();
            // validate(true) applies the field's rule (NON_NULL for name, EMAIL for email) and
            // returns a descriptor only when the check fails.
            ErrorDescriptor error = nameField.validate(true);
            if (error != null) {
                clientErrors.add(error);
            }
            String email = emailField.getText().toString().trim();
            error = emailField.validate(true);
            if (error != null) {
                clientErrors.add(error);
            }
            // The cast drops half stars: 3.5 becomes 3, and 0.5 becomes 0, which counts as no
            // rating.
            int rating = (int) ratingBar.getRating();
            if (rating <= 0) {
                ErrorDescriptor emptyRatingError = new ErrorDescriptor();
                emptyRatingError.errorDescription = "Укажите рейтинг";
                clientErrors.add(emptyRatingError);
                sendButton.setEnabled(true);
            }
            String comment = commentField.getText().toString();
            // Only the general comment is required; advantages and disadvantages may be empty. The
            // comment is not trimmed, so text of only spaces passes this check.
            if (comment == null || comment.equals("")) {
                ErrorDescriptor emptyCommentError = new ErrorDescriptor();
                emptyCommentError.errorDescription = "Пожалуйста, заполните поле Общее впечатление";
                clientErrors.add(emptyCommentError);
                sendButton.setEnabled(true);
            }
            // On any client error the button and switch become usable again, and the scroll to the
            // top is posted so it runs after the newly shown error view is laid out.
            if (!clientErrors.isEmpty()) {
                errorView.setErrors(clientErrors);
                errorView.setVisibility(View.VISIBLE);
                sendButton.enable();
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, 0);
                    }
                });
                switcher.setEnabled(true);
            }
            else {
                hideError();
                // Without an item nothing is sent and the controls are simply restored.
                if (item != null) {
                    int article = item.article;
                    float price = 0;
                    // A missing or negative price is sent as 0, so a price of -1 goes out as 0 and
                    // 120.5 goes out unchanged.
                    if (item.price != null && item.price.price >= 0) {
                        price = item.price.price;
                    }
                    String userId = null;
                    if (userInfo != null) {
                        userId = userInfo.userId;
                    }
                    String advantages = advantagesField.getText().toString();
                    String disadvantages = disadvantagesField.getText().toString();
                    // Name and email go out trimmed, while the comment, advantages and
                    // disadvantages go out exactly as typed.
                    repository
                            .submitComment(userId, name, email, article, price, advantages, disadvantages, comment, rating)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<StatusOnlyJM>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull StatusOnlyJM status) {
                            onStatusReceived(status);
                        }

                        // Re-enables the button and then shows the success dialog; dismissing that
                        // dialog navigates away from the form.
                        private void onStatusReceived(StatusOnlyJM status) {
                            sendButton.enable();
                            // The review is sent even if the screen is left meanwhile; the dialog
                            // needs the fragment attached.
                            if (isAdded())
                                showDialog("Отзыв успешно отправлен и появится в списке после модерации.");
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // The server or network message is shown above the form, and the
                            // entered text stays in place for another attempt.
                            sendButton.enable();
                            showError(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }
                else {
                    sendButton.enable();
                    switcher.setEnabled(true);
                }
            }
        }
    }
}
