/*
 * Feeds a paged list of questions to a RecyclerView: one row per question and, while more remain,
 * a trailing progress row. The total count given to setQuestions or appendQuestions decides
 * hasMore, which adds that extra row. Binding the progress row asks the listener for the next
 * page, numbered from the row position and pageSize. setPageSize must hold a non-zero value before
 * that row binds. Each loaded page should be appended; hasMore is cleared once the list reaches
 * the total.
 */
package com.brimeto.ui.fragments.questions;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.jsonMirrors.question.QuestionJM;
import com.brimeto.ui.customViews.ListProgressBarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class QuestionListAdapter extends RecyclerView.Adapter {

    private final static String TAG = QuestionListAdapter.class.getSimpleName();

    private WeakReference<QuestionListListener> listener = new WeakReference<>(null);
    /**
     * Null until the first setQuestions or appendQuestions; getItemCount treats null as no
     * questions.
     */
    private ArrayList<QuestionJM> questions;
    private boolean hasMore = false;
    private int pageSize;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {return createQuestionViewHolder(parent, viewType);}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {bindQuestionViewHolder((QuestionListViewHolder) holder, position);}

    /**
     * Each constructor sets one field to match its view type: questionItem for type 0, customCell
     * for type 1.
     */
    public class QuestionListViewHolder extends RecyclerView.ViewHolder {
        private ListProgressBarView customCell;
        private QuestionListItemView questionItem;

        public QuestionListViewHolder(ListProgressBarView v) {
            super(v);
            customCell = v;

        }

        public QuestionListViewHolder(QuestionListItemView v) {
            super(v);
            questionItem = v;
        }
    }


    public QuestionListViewHolder createQuestionViewHolder(ViewGroup parent, int viewType) {

        QuestionListViewHolder holder;

        // Type 0 is a question row; any other type gets a progress view.
        if (viewType == 0) {
            QuestionListItemView listItem = new QuestionListItemView(AppContextHolder.context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listItem.setLayoutParams(layoutParams);

            holder = new QuestionListViewHolder((listItem));
        }
        else {

            ListProgressBarView bar = new ListProgressBarView(AppContextHolder.context);

            holder = new QuestionListViewHolder(bar);
        }

        return holder;
    }

    public void bindQuestionViewHolder(QuestionListViewHolder holder, int position) {

        if (getItemViewType(position) == 0) {

            if (position < questions.size() ) {
                QuestionJM question = questions.get(position);
                holder.questionItem.setDataForThisCells(question);
                // Only the final question row is flagged as last, which makes QuestionListItemView
                // draw its bottom line edge to edge instead of inset.
                if (position != questions.size() - 1) {
                    holder.questionItem.setLastCell(false);
                }
                else {
                    holder.questionItem.setLastCell(true);
                }
                // A new click listener is made on each bind, so a recycled row reports the
                // question it currently shows.
                holder.questionItem.setOnClickListener(new QuestionClickListener(question));
            }

        } else {
            CoreUtils.logDebug(TAG, "progressBar " + position);
            // The progress row is full width and fixed at 80dp high; its params are set at bind
            // time rather than at creation.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,CoreUtils.dpToPx(80.0));
            holder.customCell.setLayoutParams(params);
            holder.customCell.setBackgroundColor(Color.parseColor("#eeeeee"));
            holder.customCell.invalidate();
            if (listener.get() != null) {
                CoreUtils.logDebug(TAG, "page is " + ((position + 1)/ pageSize + 1));
                // Binding this row is the load-more trigger. With pageSize 20 and 20 questions
                // loaded, the row is at position 20, so (20+1)/20+1 requests page 2. At 40 loaded,
                // position 40 gives 41/20+1 = 3.
                listener.get().onLoadMore(((position + 1)/ pageSize + 1));
            }
        }
    }



    @Override
    public int getItemCount() { return (questions != null) ? questions.size() + (hasMore ? 1: 0) : (hasMore ? 1: 0); }

    @Override
    public int getItemViewType(int position) {
        // Only the last position, and only while hasMore is set, is the progress row.
        return (position == getItemCount() - 1 && hasMore) ? 1 : 0;
    }

    public interface QuestionListListener {
        void onQuestionClick(QuestionJM question);
        void onLoadMore(int pageNumber);
    }

    private class QuestionClickListener implements View.OnClickListener {


        private QuestionJM question;

        public QuestionClickListener(QuestionJM question) {
            this.question = question;
        }

        @Override
        public void onClick(View view) {
            if (listener.get() != null) {
                listener.get().onQuestionClick(question);
            }
        }
    }

    public void setListener(QuestionListListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Keeps the given list itself, so later appends add to it; it expects a non-null list. hasMore
     * stays true while fewer than count questions are held: 20 of 57 gives true, 57 of 57 gives
     * false.
     */
    public void setQuestions(ArrayList<QuestionJM> questionJM, int count) {
        questions = questionJM;
        if (questions.size() < count) {
            hasMore = true;
        }
        else {
            hasMore = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Falls back to setQuestions for the first page; otherwise it adds the page to the held list
     * and recomputes hasMore against count the same way.
     */
    public void appendQuestions(ArrayList<QuestionJM> questionJM, int count) {

        if (questions == null) {
            setQuestions(questionJM, count);
        }
        else {
            CoreUtils.logDebug(TAG, "Size is Array " + questions.size());
            questions.addAll(questionJM);
            if (questions.size() < count) {
                hasMore = true;
            }
            else {
                hasMore = false;
            }
            notifyDataSetChanged();
        }
    }

    public void setPageSize(int number) {
        this.pageSize = number;
    }
}
