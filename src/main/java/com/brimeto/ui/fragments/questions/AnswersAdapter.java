/*
 * Lays out one question's detail list in a RecyclerView: a header row with the question text, one
 * row per answer, and a closing row. The closing row shows a no-answers label when the list is
 * empty and a button that reports the question to a listener. getItemViewType maps each position
 * to type 0, 1 or 2, and that type decides which holder constructor runs and which holder fields
 * get set. setQuestion fills answers, questionText and question before binding, because the footer
 * bind reads question.questionId. The listener is held weakly, so clicks are dropped once it is
 * gone.
 */
package com.brimeto.ui.fragments.questions;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.jsonMirrors.question.AnswersJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionJM;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AnswersAdapter extends RecyclerView.Adapter {

    private final static String TAG = AnswersAdapter.class.getSimpleName();

    /**
     * Starts as an empty reference, so onClick can call get() without first checking the reference
     * itself; setListener replaces it.
     */
    private WeakReference<AnswerSelectListener> listener = new WeakReference<>(null);
    /**
     * setQuestion swaps a null answer list for a new empty one, so binding can call size() and
     * isEmpty() directly.
     */
    private ArrayList<AnswersJM> answers = new ArrayList<>();
    private String article;
    private String questionText;
    private QuestionJM question;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {return createAnswerViewHolder(parent, viewType);}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {bindAnswerViewHolder((AnswerViewHolder) holder, position);}

    /**
     * Each constructor fills only the fields for its view type: textView for the header,
     * answerItem for an answer row, and the label and button for the footer. The other fields stay
     * null, so a holder must be bound with the type it was created for.
     */
    public class AnswerViewHolder extends RecyclerView.ViewHolder {
        private AnswersListItem answerItem;
        private TextView answersButton;
        private TextView noAnswersLabel;
        private View view;
        private TextView textView;

        public AnswerViewHolder(TextView v) {
            super(v);
            textView = v;
        }

        public AnswerViewHolder(AnswersListItem v) {
            super(v);
            answerItem = v;
        }

        /**
         * Footer holder: finds both children in the inflated answer_item_last_cell layout and sets
         * their fonts once here rather than on every bind.
         */
        public AnswerViewHolder(View v) {
            super(v);
            view = v;

            noAnswersLabel = (TextView) view.findViewById(R.id.answer_item_last_cell_no_answers_label);
            noAnswersLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.MMTextProWebTTSemibold));

            answersButton = (TextView) view.findViewById(R.id.answer_item_last_cell_answers_button);
            answersButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        }
    }


    public AnswerViewHolder createAnswerViewHolder(ViewGroup parent, int viewType) {

        AnswerViewHolder holder;

        // Type 0 is the header, built in code: full width, 13dp text and 16dp padding on every
        // side.
        if (viewType == 0) {
            TextView textView = new TextView(AppContextHolder.context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(layoutParams);
            textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color));
            textView.setBackgroundResource(R.drawable.white_background_with_gray_bottom_stroke);
            textView.setPadding(CoreUtils.dpToPx(16.0), CoreUtils.dpToPx(16.0), CoreUtils.dpToPx(16.0), CoreUtils.dpToPx(16.0));

            holder =  new AnswerViewHolder(textView);

        }
        else if (viewType == 1
                && answers != null
                && !answers.isEmpty()) {
            AnswersListItem listItem = new AnswersListItem(AppContextHolder.context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listItem.setLayoutParams(layoutParams);

            holder = new AnswerViewHolder(listItem);
        }
        else {

            // Inflates against parent with attachToRoot false, so the XML layout params apply
            // while RecyclerView does the attaching.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.answer_item_last_cell, parent, false);
            holder = new AnswerViewHolder(v);
        }

        return holder;
    }

    public void bindAnswerViewHolder(AnswerViewHolder holder, int position) {


        if (getItemViewType(position) == 0) {

            holder.textView.setText(questionText);
        } else if (getItemViewType(position) == 1) {

            // Answer rows sit at positions 1 to answers.size(), hence the minus one: with 3
            // answers, positions 1, 2 and 3 map to indexes 0, 1 and 2.
            if (position < answers.size()+1 && !answers.isEmpty()) {
                AnswersJM answer = answers.get(position - 1);
                holder.answerItem.bind(answer, article);

            }

        } else {

            // Visibility is set in both branches so a holder rebound after setQuestion does not
            // keep a stale state.
            if (answers.isEmpty()) {
                holder.noAnswersLabel.setVisibility(View.VISIBLE);
            }
            else {
                holder.noAnswersLabel.setVisibility(View.GONE);
            }

            // A new listener is made on each bind and carries the question text and id as they are
            // at bind time.
            holder.answersButton.setOnClickListener(new AnswerClickListener(questionText, question.questionId));
        }
    }

    @Override
    public int getItemCount() { return answers != null ? 2 + answers.size() : 2; }

    @Override
    public int getItemViewType(int position) {

        // Position 0 is the header and the last position is the footer; everything between is an
        // answer.
        if (position == 0) {
            return 0;
        } else if (position == getItemCount() - 1) {
            return 2;
        } else {
            return 1;
        }
    }

    public interface AnswerSelectListener {
        void onAnswerSelected(String text, String questionId);
    }

    /**
     * Replaces the whole data set and redraws. answers refers to the question's own list object,
     * not a copy.
     */
    public void setQuestion(QuestionJM question, String article) {
        this.question = question;
        answers = question.arrayListAnswers;

        if (answers == null) {
            answers = new ArrayList<>();
        }

        questionText = question.text;

        this.article = article;
        notifyDataSetChanged();
    }

    public void setListener(AnswerSelectListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    private class AnswerClickListener implements View.OnClickListener {

        private String text;
        private String questionId;
        private AnswerClickListener(String answerText, String questionId) {
            text = answerText;
            this.questionId = questionId;
        }

        @Override
        public void onClick(View view) {
            // Does nothing when no listener was set or it has already been collected.
            if (listener.get() != null) {
                listener.get().onAnswerSelected(text, questionId);
            }
        }
    }
}
