/*
 * Renders one review as a list row: a star rating, author, date, pros, cons, body text with
 * tappable links, best-review and expert badges, an error banner and like and dislike buttons. The
 * constructor inflates the layout and looks up and styles each child view once; bind then fills
 * them from a Comment and, on phones, rearranges the author label around the badges. The bound
 * Comment is kept in a field so the vote buttons' click handlers can report its reviewId to a
 * weakly held VoteListener. A message set through setErrorMessage is stored and shown again on
 * every later bind until it is replaced.
 */
package com.brimeto.ui.fragments.comments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.comments.Comment;
import com.brimeto.core.dataModels.bunny.CommentsDataModel;
import com.brimeto.ui.customViews.StarRatingView;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Элемент списка комментариев
 */
public class CommentsListItem extends LinearLayout {

    private static final String TAG = CommentsListItem.class.getSimpleName();

    private StarRatingView ratingView;
    private TextView userLabel;
    private TextView dateView;
    private TextView advantagesLabel;
    private TextView advantagesText;
    private TextView disadvantagesLabel;
    private TextView disadvantagesText;
    private TextView generalImpressionLabel;
    private TextView usefulLabel;
    private TextView textView;
    private TextView bestLabel;
    private Button likeButton;
    private Button dislikeButton;
    private LinearLayout buttonsContainer;
    private View dividerView;
    private ApplicationErrorView errorView;
    private LinearLayout expertLabel;
    /**
     * Relative-layout rules and right margin read from the inflated expert label, kept so
     * layoutUserLabel can put them back after an earlier bind changed them.
     */
    private int expertLabelRightOf;
    private int expertLabelLeftOf;
    private int expertLabelRightMargin;
    private View pinkLine;

    /**
     * Weak, so the row does not keep its listener alive; with no listener, taps on the vote
     * buttons do nothing.
     */
    private WeakReference<VoteListener> delegate;

    /**
     * Read by the vote handlers at tap time, so a recycled row reports the review that was bound
     * to it last.
     */
    private Comment comment;

    /**
     * Survives bind calls, which show it again, so it stays until setErrorMessage replaces it.
     */
    private String errorMessage;

    public CommentsListItem(Context context) {
        super(context);
        this.delegate = new WeakReference<>(null);
        inflateViews();
    }

    public CommentsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.delegate = new WeakReference<>(null);
        inflateViews();
    }

    public CommentsListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.delegate = new WeakReference<>(null);
        inflateViews();
    }


    /**
     * Must run before any bind, since every field bind uses is looked up here; attachToRoot true
     * makes the layout's views children of this row.
     */
    private void inflateViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.comments_list_item, this, true);
        setBackgroundColor(Color.WHITE);
        initRating();
        initUserLabel();
        initText();
        initDate();
        initAdvantages();
        initAdvantagesText();
        initDisadvantages();
        initDisadvantagesText();
        initGeneralImpression();
        initBestLabel();
        initExpertLabel();
        initVoteButtons();
        initErrorView();
        initDivider();
    }

    private void initRating() {
        ratingView = (StarRatingView) findViewById(R.id.comment_item_rating);
        // A single row of stars, bigger on tablets, with the rating view's own text turned off.
        ratingView.setTextStyle(StarRatingView.TextStyle.Short);
        ratingView.setRowStyle(StarRatingView.RowStyle.Single);
        ratingView.setSizeStyle(CoreUtils.isTablet() ? StarRatingView.SizeStyle.Big : StarRatingView.SizeStyle.Small);
        ratingView.setNeedDrawText(false);
    }

    private void initUserLabel() {
        userLabel = (TextView) findViewById(R.id.comment_item_user_label);
        userLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void initText() {
        textView = (TextView) findViewById(R.id.comment_item_text);
        textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void initBestLabel() {
        bestLabel = (TextView) findViewById(R.id.comment_item_best_label);
        bestLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void initDate() {
        dateView = (TextView) findViewById(R.id.comments_item_date);
        dateView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void initAdvantages() {
        advantagesLabel = (TextView) findViewById(R.id.comments_item_advantages_label);
        advantagesLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
    }

    private void initAdvantagesText() {
        advantagesText = (TextView) findViewById(R.id.comments_item_advantages_text);
        advantagesText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void initDisadvantages() {
        disadvantagesLabel = (TextView) findViewById(R.id.comments_item_disadvantages_label);
        disadvantagesLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
    }

    private void initDisadvantagesText() {
        disadvantagesText = (TextView) findViewById(R.id.comments_item_disadvantages_text);
        disadvantagesText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void initGeneralImpression() {
        generalImpressionLabel = (TextView) findViewById(R.id.comments_item_general_impression_label);
        generalImpressionLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
    }

    private void initExpertLabel(){
        expertLabel = (LinearLayout) findViewById(R.id.comment_item_expert_label);
        ((TextView)findViewById(R.id.comment_item_expert_label_text)).setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        pinkLine = findViewById(R.id.comment_item_pink_line);
        RelativeLayout.LayoutParams expertLabelParams = (RelativeLayout.LayoutParams) expertLabel.getLayoutParams();
        // getRules holds a view id for each verb, or 0 when that rule is absent; these values are
        // what layoutUserLabel restores.
        expertLabelRightOf = expertLabelParams.getRules()[RelativeLayout.RIGHT_OF];
        expertLabelLeftOf = expertLabelParams.getRules()[RelativeLayout.LEFT_OF];
        expertLabelRightMargin = expertLabelParams.rightMargin;
    }

    private void initVoteButtons() {
        usefulLabel = (TextView) findViewById(R.id.comment_item_useful_label);
        usefulLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        // At construction no comment is bound yet, so both counts start at 0; bindVotes writes the
        // real counts later.
        String numLikes = comment != null && comment.voteStates != null && comment.voteStates.up > 0 ? String.valueOf(comment.voteStates.up) : "0";
        likeButton = (Button) findViewById(R.id.comment_item_like_button);
        likeButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        likeButton.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.comment_vote_button_text_selector));
        likeButton.setText("Да(" + numLikes + ")");
        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment field is read on each tap rather than captured, so the handler
                // follows whatever review was bound last; taps before the first bind are ignored.
                if(delegate.get() != null){
                    if(comment != null) {
                        delegate.get().userLikeComment(comment.reviewId);
                    }
                }

            }
        });
        String numDislikes = comment != null && comment.voteStates != null && comment.voteStates.down > 0 ? String.valueOf(comment.voteStates.down) : "0";
        dislikeButton = (Button) findViewById(R.id.comment_item_dislike_button);
        dislikeButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        dislikeButton.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.comment_vote_button_text_selector));
        dislikeButton.setText("Нет(" + numDislikes + ")");
        dislikeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegate.get() != null){
                    if(comment != null) {
                        delegate.get().userDislikeComment(comment.reviewId);
                    }
                }
            }
        });
    }

    private void initErrorView(){
        errorView = (ApplicationErrorView) findViewById(R.id.comment_item_error_view);
    }

    private void initDivider() {
        buttonsContainer = (LinearLayout) findViewById(R.id.buttonsContainer);
        dividerView = findViewById(R.id.comment_item_view_divider);
        // Visible from construction; bind only changes its left margin, and
        // setBottomDividerVisibility can hide it.
        dividerView.setVisibility(View.VISIBLE);
    }

    public void setDelegate(VoteListener delegate){
        this.delegate = new WeakReference<>(delegate);
    }

    public void setHeight(int h){
        // Ignored while the row has no layout params yet.
        if (getLayoutParams() != null) {
            getLayoutParams().height = h;
            requestLayout();
        }
    }

    /**
     * Обновление содержимого ячейки.
     *
     * @param comment Отзыв пользователя.
     * @param isLast Флаг, является ли последней ячейкой.
     */
    public void bind(Comment comment, boolean isLast) {
        // comment must not be null: each bind step reads its fields directly.
        this.comment = comment;
        bindRating(comment);
        bindUserLabel(comment);
        bindDate(comment);
        bindAdvantagesAndDisadvantages(comment);
        bindText(comment);
        bindVotes(comment);
        bindBestLabel(comment);
        bindExpertLabel(comment);

        // Tablets keep the author label placement from the layout; phones recompute it for every
        // review.
        if(!CoreUtils.isTablet()){
            layoutUserLabel(comment);
        }

        // Shows the stored message again, so a recycled row keeps its previous error unless
        // setErrorMessage is called after bind, as the adapter does.
        showError(errorMessage);
        setDividerMargin(isLast);

        requestLayout();
    }

    /**
     * bindVotes disables both buttons when the review id is null or empty, so these calls come
     * from taps on a row that has a non-empty id.
     */
    public interface VoteListener {
        public void userLikeComment(String reviewId);
        public void userDislikeComment(String reviewId);
    }

    /**
     * Сообщить об ошибке.
     *
     * @param error Описание ошибки.
     */
    public void setErrorMessage(String error) {
        // Stored as well as shown, so the message persists through later bind calls; null removes
        // it.
        this.errorMessage = error;
        showError(this.errorMessage);
        requestLayout();
    }

    /**
     * Ограничить тексты ячейки двумя строками и скрыть кнопки голосования.
     */
    public void enableCompactMode() {
        // No method of this class undoes these changes, so a row put in compact mode stays that
        // way across binds.
        if(advantagesText != null){
            advantagesText.setEllipsize(TextUtils.TruncateAt.END);
            advantagesText.setMaxLines(2);
        }

        if(disadvantagesText != null){
            disadvantagesText.setEllipsize(TextUtils.TruncateAt.END);
            disadvantagesText.setMaxLines(2);
        }

        if(textView != null){
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setMaxLines(2);
        }

        if (buttonsContainer != null) {
            buttonsContainer.setVisibility(GONE);
        }

    }

    /**
     * Установить видимость нижнего разделителя ячейки
     *
     * @param visibility видимость
     */
    public void setBottomDividerVisibility(int visibility) {
        // bind never changes the divider's visibility, so a divider hidden here stays hidden
        // across binds.
        dividerView.setVisibility(visibility);
    }

    /**
     * Настройка шрифтов, размеров и цвета текстов ячейки.
     */
    public void applyTextStyle() {
        // Overrides the typefaces set during init, switching the body, pros and cons texts to the
        // light face; sizes are in dp, so they do not follow the system font scale.
        int textColor = Color.parseColor("#333333");
        userLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        userLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        userLabel.setTextColor(textColor);

        bestLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        bestLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        dateView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        advantagesLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
        advantagesLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        advantagesLabel.setTextColor(textColor);

        advantagesText.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        advantagesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        advantagesText.setTextColor(textColor);

        disadvantagesLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
        disadvantagesLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        disadvantagesLabel.setTextColor(textColor);

        disadvantagesText.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        disadvantagesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        disadvantagesText.setTextColor(textColor);

        generalImpressionLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
        generalImpressionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        generalImpressionLabel.setTextColor(textColor);

        textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTextColor(textColor);
    }

    /**
     * Заполнение рейтинга звёздами.
     *
     * @param comment Отзыв пользователя.
     */
    private void bindRating(Comment comment) {
        int rating = 0;
        // Zero and negative votes both show as no stars.
        if (comment.vote > 0) {
            rating = comment.vote;
        }
        ratingView.setCurrentRating(rating);
    }

    /**
     * Создание label с содержимым username.
     *
     * @param comment Отзыв пользователя.
     */
    private void bindUserLabel(Comment comment) {
        String uName = "";
        // A null name leaves the label empty; otherwise HTML in the name is turned into plain
        // text.
        if (comment.name != null)
            uName = CoreUtils.htmlToText(comment.name);

        userLabel.setText(uName);
    }

    /**
     * Преобразование даты из запроса.
     *
     * @param comment Отзыв пользователя.
     */
    private void bindDate(Comment comment) {
        StringBuffer sBuffer = new StringBuffer();
        // comment.source must not be null, since equals is called on it; for this one source value
        // a fixed prefix naming that source comes before the date.
        if (comment.source.equals("market.yandex.ru"))
            sBuffer.append("с Яндекс.Маркет, ");

        // If the date cannot be parsed, only the prefix, or an empty string, is shown.
        String date = formatCreationDate(comment.creationDate);
        if (date != null)
            sBuffer.append(date);

        // The whole line, prefix included, goes through htmlToText.
        String text = CoreUtils.htmlToText(String.valueOf(sBuffer));
        dateView.setText(text);
    }

    /**
     * Форматирование даты создания.
     *
     * @param creationDate Дата создания.
     * @return отформатированная дата или null.
     */
    private String formatCreationDate(String creationDate) {

        String creationTxt = null;
        try {
            // The pattern expects date and time joined by T and followed by a zone offset; any
            // exception from parsing or formatting is swallowed and null is returned.
            Date date = CoreUtils.parseDate(creationDate, "yyyy-MM-dd'T'HH:mm:ssZ");
            creationTxt = CoreUtils.formatDate(date, "d MMMM yyyy");
        } catch (Exception exc) {
            // при ошибке разбора даты возвращается null
        }

        return creationTxt;
    }

    /**
     * Конвертация плюсов и минусов.
     *
     * @param comment Отзыв пользователя.
     */
    private void bindAdvantagesAndDisadvantages(Comment comment) {
        // Null and empty both hide the label together with its text, and GONE leaves no gap where
        // they were.
        if (comment.advantages != null && !comment.advantages.isEmpty()) {
            showAdvantages();

            String text = CoreUtils.htmlToText(comment.advantages);
            advantagesText.setText(text);
        } else {
            hideAdvantages();
        }

        if (comment.disadvantages != null && !comment.disadvantages.isEmpty()) {
            showDisadvantages();

            String text = CoreUtils.htmlToText(comment.disadvantages);
            disadvantagesText.setText(text);
        } else {
            hideDisadvantages();
        }
    }

    /**
     * Показать "достоинство".
     */
    private void showAdvantages() {
        advantagesLabel.setVisibility(VISIBLE);
        advantagesText.setVisibility(VISIBLE);
    }

    /**
     * Скрыть "достоинство".
     */
    private void hideAdvantages() {
        advantagesLabel.setVisibility(GONE);
        advantagesText.setVisibility(GONE);
    }

    /**
     * Показать "недостаток".
     */
    private void showDisadvantages() {
        disadvantagesLabel.setVisibility(VISIBLE);
        disadvantagesText.setVisibility(VISIBLE);
    }

    /**
     * Скрыть "недостаток".
     */
    private void hideDisadvantages() {
        disadvantagesLabel.setVisibility(GONE);
        disadvantagesText.setVisibility(GONE);
    }


    /**
     * Конвертация основного текста.
     *
     * @param comment Отзыв пользователя.
     */
    private void bindText(final Comment comment) {
        if (comment.text != null) {
            // Html.fromHtml is used only to find the links and their visible text; the text
            // actually shown comes from htmlToText.
            Spanned spanned = Html.fromHtml(comment.text);
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(spanned);
            Object[] spans = spanBuilder.getSpans(0, spanned.length(), URLSpan.class);
            if (spans.length > 0) {
                // Each link is found again in the plain text by its visible text, so that text
                // must appear there unchanged for a span to be placed.
                Spannable spannable = new SpannableString(CoreUtils.htmlToText(comment.text));
                for (Object span : spans) {
                    String linkText = spanBuilder.subSequence(spanBuilder.getSpanStart(span), spanBuilder.getSpanEnd(span)).toString();
                    addLinkSpan(spannable, linkText, ((URLSpan) span).getURL());
                }
                textView.setText(spannable);
                // LinkMovementMethod is what makes the ClickableSpans answer taps; it is set only
                // when links were found.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                String text = CoreUtils.htmlToText(comment.text);
                textView.setText(text);
            }
        } else {
            // Clearing matters for recycled rows, which would otherwise keep the previous review's
            // body.
            textView.setText(null);
        }
    }

    // This creates a link Spannable for Comments
    private void addLinkSpan(Spannable spannable, String linkText, final String url) {
        String newText = spannable.toString();
        // Only the first occurrence is marked: link text of length 5 found at index 12 gets a span
        // from 12 to 17, even if the same words appear again later.
        int startIndexOfLink = newText.indexOf(linkText);
        int endIndexOfLink = startIndexOfLink + linkText.length();
        ClickableSpan linkSpan = new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent();
                intent.setData(uri);
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The activity is started from the application context, which is not an Activity,
                // so FLAG_ACTIVITY_NEW_TASK is needed for startActivity to work.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContextHolder.context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // ссылка без подчёркивания, цветом обычного текста
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color));
            }
        };
        // Link text that is not found gives a start of -1, and then no span is set.
        if (startIndexOfLink != -1 && endIndexOfLink != -1) {
            spannable.setSpan(linkSpan, startIndexOfLink, endIndexOfLink, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Метод работы с голосованиями.
     *
     * @param comment Отзыв пользователя.
     */
    private void bindVotes(final Comment comment) {
        bindBestLabel(comment);

        bindExpertLabel(comment);

        String reviewId = comment.reviewId;

        // Counts of zero or below show as 0: up = 3 shows (3), and down = -1 shows (0).
        String numLikes = comment != null && comment.voteStates != null && comment.voteStates.up > 0 ? String.valueOf(comment.voteStates.up) : "0";
        likeButton.setText("Да" + "(" + numLikes + ")");

        String numDislikes = comment != null && comment.voteStates != null && comment.voteStates.down > 0 ? String.valueOf(comment.voteStates.down) : "0";
        dislikeButton.setText("Нет" + "(" + numDislikes + ")");

        // Without a review id no vote can be sent, so both buttons are disabled.
        if(reviewId!=null&&!reviewId.equals("")) {
            try {
                // The user's earlier vote is read from UserSettingsManager under the review id as
                // a string; upper-casing maps, for example, "up" to VoteType.UP, which disables
                // like and leaves dislike usable. Any exception while reading or mapping the value
                // falls to the catch, which enables both buttons.
                CommentsDataModel.VoteType type = CommentsDataModel.VoteType.valueOf(UserSettingsManager.getInstance().getString(reviewId).toUpperCase());
                switch (type) {
                    case UP:
                        likeButton.setEnabled(false);
                        dislikeButton.setEnabled(true);
                        break;
                    case DOWN:
                        likeButton.setEnabled(true);
                        dislikeButton.setEnabled(false);
                        break;
                    // Any other VoteType constant leaves both buttons usable.
                    default:
                        likeButton.setEnabled(true);
                        dislikeButton.setEnabled(true);
                        break;
                }
            } catch (Exception ex) {
                likeButton.setEnabled(true);
                dislikeButton.setEnabled(true);
            }
        }else {
            likeButton.setEnabled(false);
            dislikeButton.setEnabled(false);
        }
    }

    /**
     * Отображение надпись "лучший отзыв" на отзыве
     *
     * @param comment Отзыв
     */
    private void bindBestLabel(Comment comment) {
        if (comment.isBestReview) {
            bestLabel.setVisibility(VISIBLE);
        } else {
            bestLabel.setVisibility(GONE);
        }
    }

    /**
     * Отображение надписи эксперта, если он написал отзыв
     *
     * @param comment Отзыв
     */
    private void bindExpertLabel(Comment comment) {
        // The pink line and the expert badge are always shown or hidden together.
        if (comment.fromExpert) {
            pinkLine.setVisibility(VISIBLE);
            expertLabel.setVisibility(VISIBLE);
        } else {
            pinkLine.setVisibility(GONE);
            expertLabel.setVisibility(GONE);
        }
    }

    /**
     * Расположение label'а с содержимым username.
     *
     * @param comment Отзыв пользователя.
     */
    private void layoutUserLabel(Comment comment) {
        RelativeLayout.LayoutParams userLabelLayoutParams = (RelativeLayout.LayoutParams) userLabel.getLayoutParams();
        // Every placement rule is cleared first (a rule set to 0 is removed) and the expert
        // label's saved rules are restored, so a recycled row does not mix the previous review's
        // layout into this one.
        userLabelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        userLabelLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
        userLabelLayoutParams.addRule(RelativeLayout.BELOW, 0);
        userLabelLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
        userLabelLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        userLabelLayoutParams.topMargin = CoreUtils.dpToPx(8 + 0.);
        userLabelLayoutParams.leftMargin = CoreUtils.dpToPx(5 + 0.);
        RelativeLayout.LayoutParams expertLabelParams = (RelativeLayout.LayoutParams) expertLabel.getLayoutParams();
        expertLabelParams.addRule(RelativeLayout.RIGHT_OF, expertLabelRightOf);
        expertLabelParams.addRule(RelativeLayout.LEFT_OF, expertLabelLeftOf);
        expertLabelParams.rightMargin = expertLabelRightMargin;

        // Four cases by badge: with neither, or with best only, the name sits between the rating
        // and the best label; with both, the name moves under the expert label, aligned with the
        // rating, while the expert label sits left of the best label with a -20 dp right margin;
        // with expert only, the name sits to the expert label's right.
        if(!comment.isBestReview && !comment.fromExpert){
            userLabelLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.comment_item_best_label);
            userLabelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.comment_item_rating);
        }else if(comment.isBestReview && comment.fromExpert){
            userLabelLayoutParams.addRule(RelativeLayout.BELOW, R.id.comment_item_expert_label);
            userLabelLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.comment_item_rating);
            userLabelLayoutParams.topMargin = CoreUtils.dpToPx(4 + 0.);
            userLabelLayoutParams.leftMargin = 0;

            expertLabelParams.addRule(RelativeLayout.RIGHT_OF, 0);
            expertLabelParams.addRule(RelativeLayout.LEFT_OF, R.id.comment_item_best_label);
            expertLabelParams.rightMargin = -CoreUtils.dpToPx(20.0);
        }else if(comment.fromExpert){
            userLabelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.comment_item_expert_label);
        }else if(comment.isBestReview){
            userLabelLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.comment_item_best_label);
            userLabelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.comment_item_rating);
        }

    }

    /**
     * Показать сообщение об ошибке.
     */
    private void showError(String error){
        // A null message hides the banner; any non-null text, even an empty one, shows it.
        if(error != null){
            errorView.setText(error);
            errorView.setVisibility(View.VISIBLE);
        }else{
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Поддержание разделительной линии.
     */
    private void setDividerMargin(boolean isLast) {
        LinearLayout.LayoutParams dividerParams = (LayoutParams) dividerView.getLayoutParams();

        // The last row's divider runs full width; the others are inset 16 dp from the left.
        if (isLast) {
            dividerParams.leftMargin = 0;
        } else {
            dividerParams.leftMargin = CoreUtils.dpToPx(16 + 0.);
        }

        // Setting the params back makes the view take up the changed margin.
        dividerView.setLayoutParams(dividerParams);
    }

}
