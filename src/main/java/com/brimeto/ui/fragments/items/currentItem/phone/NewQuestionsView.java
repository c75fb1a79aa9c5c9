/*
 * Shows a short block of an item's questions inside a vertical LinearLayout. setData fills it with
 * one row per question, or with an empty-state stub when there is no card or no questions. The
 * send and show-all buttons and the question rows open other screens through the
 * NavigationActivity singleton, using the card kept by the last setData call. init runs in each
 * constructor because every other method uses the binding it inflates, and the attach and detach
 * callbacks set and clear click listeners around the view's time in a window.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.databinding.QuestionsViewBinding;
import com.brimeto.newCore.jsonMirrors.question.QuestionJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionListJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.questions.QuestionListItemView;

public class NewQuestionsView extends LinearLayout {

    private QuestionListJM questionToShow;
    private QuestionsViewBinding binding;
    private ItemCard cardToShow;
    private OnClickListener sendQuestionListener;
    private OnClickListener showAllQuestionsListener;
    /**
     * Gravity the layout gives the send button, read once in init so setData can put it back after
     * the empty state has centered the button.
     */
    private int defaultSendGravity;

    public NewQuestionsView(Context context) {
        super(context);
        init(context);
    }

    public NewQuestionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NewQuestionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the layout into this view (attachToRoot true) and wires both buttons; each listener
     * tests cardToShow because a click can come before setData runs or after setData was given a
     * null card.
     */
    private void init(Context context) {
        LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = QuestionsViewBinding.inflate(inflater, this, true);

        binding.emptyQuestionsStub.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));
        // Read here, before any setData call can change it; reading it later could capture
        // Gravity.CENTER left by the empty state.
        defaultSendGravity = binding.sendQuestionButton.getGravity();
        sendQuestionListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cardToShow != null) {
                    NavigationActivity.getInstance().showAskQuestion(cardToShow);
                }
            }
        };
        showAllQuestionsListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cardToShow != null) {
                    NavigationActivity.getInstance().showQuestionsList(cardToShow);
                }
            }
        };
        binding.sendQuestionButton.setOnClickListener(sendQuestionListener);
        binding.showAllQuestionsButton.setOnClickListener(showAllQuestionsListener);
        // Tints the indeterminate spinner with a color resource using SRC_ATOP, so the drawable
        // keeps its shape and only its color changes.
        binding.questionsProgressbar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.standard_pink_color), PorterDuff.Mode.SRC_ATOP);

        binding.showAllQuestionsButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        binding.sendQuestionButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        binding.sendQuestionButton.setOnClickListener(sendQuestionListener);
        binding.showAllQuestionsButton.setOnClickListener(showAllQuestionsListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dropping the listeners releases the references the anonymous listeners hold to this
        // view, the card and the question data. The button listeners are set again when the view
        // is reattached.
        binding.showAllQuestionsButton.setOnClickListener(null);
        binding.sendQuestionButton.setOnClickListener(null);
        // Each question row holds an anonymous listener that references the question, the question
        // list and this view, so the rows are cleared as well.
        for (int i = 0; i < binding.questionsLayout.getChildCount(); i++) {
            View cell = binding.questionsLayout.getChildAt(i);
            cell.setOnClickListener(null);
        }
    }

    /**
     * Replaces the whole content on each call: old rows are removed first, so calling it twice
     * with the same list does not double the rows. The progress bar is hidden and the main layout
     * shown whatever the data is.
     */
    public void setData(final QuestionListJM questionStructure, final ItemCard cardToShow) {
        this.questionToShow = questionStructure;
        this.cardToShow = cardToShow;
        binding.questionsLayout.removeAllViews();

        binding.questionsProgressbar.setVisibility(View.GONE);
        binding.questionsMainLayout.setVisibility(View.VISIBLE);

        // Any missing piece counts as empty: no card, no list object, a null array or a zero-size
        // array all show the stub, hide the show-all button and center the send button.
        if (cardToShow == null || questionStructure == null || questionStructure.questionsArray == null || questionStructure.questionsArray.isEmpty()) {
            binding.showAllQuestionsButton.setVisibility(View.GONE);
            binding.emptyQuestionsStub.setVisibility(View.VISIBLE);
            binding.questionsLayout.setVisibility(View.GONE);
            binding.sendQuestionButton.setGravity(Gravity.CENTER);
        } else {
            binding.emptyQuestionsStub.setVisibility(View.GONE);
            binding.questionsLayout.setVisibility(View.VISIBLE);
            binding.showAllQuestionsButton.setVisibility(View.VISIBLE);
            // Undoes the centering that an earlier empty call may have set.
            binding.sendQuestionButton.setGravity(defaultSendGravity);

            // One LayoutParams instance is shared by all rows: full width, content height.
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            for (int i = 0; i < questionStructure.questionsArray.size(); i++) {
                final QuestionJM question = questionStructure.questionsArray.get(i);
                QuestionListItemView questionCell = new QuestionListItemView(AppContextHolder.context);
                questionCell.setDataForThisCells(question);
                questionCell.setLayoutParams(lineParams);
                // Each row is clipped to three lines in this short block.
                questionCell.setMaxLinesCount(3);
                questionCell.applyStyle();
                questionCell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Reads the field, not the parameter, so a click uses the card from the
                        // latest setData call; when the card has no info an empty brand slug is
                        // passed.
                        String brandSlug = (NewQuestionsView.this.cardToShow.info != null) ? NewQuestionsView.this.cardToShow.info.brandSlug : "";
                        NavigationActivity.getInstance().showAnswersList(question, questionStructure.stats, false, brandSlug);
                    }
                });
                // Inserting at index 0 puts each new row on top, so rows appear in reverse list
                // order: questions A, B, C display as C, B, A.
                binding.questionsLayout.addView(questionCell, 0);
            }
        }
    }
}
