/*
 * Feeds a RecyclerView with review rows and, while the server holds more reviews, one trailing
 * loading row whose binding asks the listener for the next page. Callers push data with
 * setComments or appendComments, and the server's total count passed with it decides whether that
 * loading row exists. Like and dislike taps arrive from each row through VoteListener and are
 * forwarded to the PagingListener; if forwarding throws, that review is highlighted with an error
 * text. At most one review is highlighted at a time, tracked by highlightId and highlightMessage
 * and applied while binding.
 */
package com.brimeto.ui.fragments.comments;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.comments.Comment;
import com.brimeto.ui.customViews.ListProgressBarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Адаптер комментариев
 */
public class CommentsAdapter extends RecyclerView.Adapter implements CommentsListItem.VoteListener {

    /**
     * Implemented by the screen that owns the adapter; loadPage gets a page number of at least 1,
     * computed from the loading row's position.
     */
    public interface PagingListener {
        public void loadPage(int num);

        public void onLikeRequested(String commentId);

        public void onDislikeRequested(String commentId);
    }

    private static final String TAG = CommentsAdapter.class.getSimpleName();

    /**
     * Held by reference, not copied: appendComments adds to, and clear empties, the very list that
     * was passed to setComments.
     */
    private ArrayList<Comment> comments;

    /**
     * Weak, so the adapter never keeps the listener alive; the owner must hold its own reference,
     * or page requests and votes are silently dropped.
     */
    private WeakReference<PagingListener> listener;

    /**
     * Used only to turn the loading row's position into a page number, so it has to equal the size
     * of the loaded pages for that number to be right.
     */
    private int pageSize = 15;
    /**
     * True while fewer reviews are held than the server total; it adds the loading row after the
     * last review.
     */
    private boolean hasMore;

    private String highlightId = null;
    private String highlightMessage = null;


    public CommentsAdapter() {
        this.listener = new WeakReference<>(null);
        this.hasMore = false;
    }

    /**
     * Заполнение холдера данными
     * @param holder холдер
     * @param position позиция в списке
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CommentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Создание холдера: ячейка отзыва или индикатор загрузки.
     * @param parent родительский RecyclerView.
     * @param viewType 0 для отзыва, иначе индикатор загрузки.
     * @return CommentViewHolder возвращается созданный холдер для RecyclerView
     */
    public CommentViewHolder createHolder(ViewGroup parent, int viewType) {
        // Type 0 is a review row and any other type gets a progress view; both are built on the
        // application context, not on the parent's.
        if (viewType == 0) {
            return new CommentViewHolder(new CommentsListItem(AppContextHolder.context));
        } else {
            return new CommentViewHolder(new ListProgressBarView(AppContextHolder.context));
        }
    }

    /**
     * Присвоение содержимому холдера определённой позиции.
     * @param holder холдер
     * @param position позиция
     */
    public void bindHolder(CommentViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            if(position < comments.size()) {
                Comment comment = comments.get(position);

                // Only the row whose reviewId equals highlightId gets the message; every other row
                // gets null, which hides its error view.
                String message = null;
                if (highlightId != null && highlightMessage != null && comment.reviewId != null && comment.reviewId.equals(highlightId)) {
                    message = highlightMessage;
                }

                boolean isLast = position == comments.size() - 1;

                holder.commentView.setDelegate(this);
                holder.commentView.bind(comment, isLast);
                // Must come after bind, because bind re-shows whatever message this recycled row
                // held before; this call overwrites it with the current highlight state.
                holder.commentView.setErrorMessage(message);
            }
        } else {
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(80.0));
            holder.loadingView.setLayoutParams(params);
            holder.loadingView.setBackgroundColor(Color.parseColor("#eeeeee"));
            holder.loadingView.invalidate();
            // Binding the loading row requests the next page, and each rebind repeats the request.
            // With pageSize 15 and 30 reviews the loading row sits at position 30, so (30 + 1) /
            // 15 + 1 = 3.
            if (listener.get() != null) {
                listener.get().loadPage((position + 1) / pageSize + 1);
            }
        }
    }

    /**
     * Отдаёт количество элементов в списке
     *
     * @return int количество элементов
     */
    @Override
    public int getItemCount() {
        // Reviews plus one for the loading row; with no list yet and hasMore set the count is 1,
        // so only the loading row shows.
        int count = 0;
        if (comments != null) {
            count += comments.size();
        }

        if (hasMore) {
            count++;
        }

        return count;
    }

    /**
     * Определение типа предстоящего вью.
     *
     * @param position Позиция.
     * @return 1 для индикатора загрузки, иначе 0
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;

        // Only the last position can be the loading row, and only while hasMore is set.
        if (position == getItemCount() - 1 && hasMore) {
            viewType = 1;
        }

        return viewType;
    }

    @Override
    public void userLikeComment(String reviewId) {
        try {
            // A highlight on a different review is dropped before the vote is forwarded; a
            // highlight on this same review stays until refreshAfterVote clears it.
            if (highlightId != null && !highlightId.equals(reviewId)) {
                clearHighlight(highlightId);
            }
            if (listener.get() != null) {
                listener.get().onLikeRequested(reviewId);
            }
        } catch (Exception ex) {
            // Any exception from the listener becomes an error message under the voted review, its
            // text taken from ErrorDescriptor code 4.
            ErrorDescriptor errorDescriptor = new ErrorDescriptor(4);
            highlightComment(reviewId, errorDescriptor.errorDescription);
        }
    }

    @Override
    public void userDislikeComment(String reviewId) {
        // Same flow as userLikeComment, forwarding a dislike instead.
        try {
            if (highlightId != null && !highlightId.equals(reviewId)) {
                clearHighlight(highlightId);
            }
            if (listener.get() != null) {
                listener.get().onDislikeRequested(reviewId);
            }
        } catch (Exception ex) {
            ErrorDescriptor errorDescriptor = new ErrorDescriptor(4);
            highlightComment(reviewId, errorDescriptor.errorDescription);
        }
    }

    public void setListener(PagingListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Заполнение списка комментариев
     *
     * @param comments массив с объектами комментариев
     */
    public void setComments(ArrayList<Comment> comments, int count) {
        // hasMore is size < count: 15 reviews of a total of 40 sets it, 40 of 40 clears it.
        this.comments = comments;
        if (this.comments.size() < count) {
            this.hasMore = true;
        } else {
            this.hasMore = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Добавления списка комментариев к уже загруженным.
     *
     * @param comments массив с объектами комментариев
     */
    public void appendComments(ArrayList<Comment> comments, int count) {
        // With no list yet this acts as setComments and stores the given list itself.
        if (this.comments == null) {
            setComments(comments, count);
        } else {
            // Appends to the held list in place, then recomputes hasMore from the new size against
            // count; notifyDataSetChanged rebinds every row.
            this.comments.addAll(comments);
            if (this.comments.size() < count) {
                this.hasMore = true;
            } else {
                this.hasMore = false;
            }
            notifyDataSetChanged();
        }
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void refreshAfterVote(String reviewId, CommentsDataProvider.VoteType voteType) {
        // The highlight is dropped only if the voted review is in the list, and then only that row
        // is rebound so its error message disappears.
        if (comments == null || comments.isEmpty()) return;

        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            if (comment.reviewId != null && comment.reviewId.equals(reviewId)) {
                highlightId = null;
                highlightMessage = null;
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Очистка списка комментариев.
     */
    public void clear() {
        // hasMore is left as it was, so the loading row can stay on as the only item after the
        // removal is reported.
        if (comments != null) {
            int size = comments.size();
            comments.clear();

            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Выделить ячейку.
     * @param reviewId id отзыва.
     * @param message сообщение.
     */
    public void highlightComment(String reviewId, String message) {
        // A review not in the list leaves the highlight unchanged. Otherwise the single highlight
        // moves to it and only that row is rebound, so a previously highlighted row keeps showing
        // its message until it is rebound.
        if (comments == null || comments.isEmpty()) return;

        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            if (comment.reviewId != null && comment.reviewId.equals(reviewId)) {
                highlightId = reviewId;
                highlightMessage = message;
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Убрать выделение ячейки.
     * @param clearId id отзыва.
     */
    private void clearHighlight(String clearId) {
        if (comments == null || comments.isEmpty()) return;

        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            if (comment.reviewId != null && comment.reviewId.equals(clearId)) {
                highlightId = null;
                highlightMessage = null;
                notifyItemChanged(i);
                break;
            }
        }

        // Reset even when no row matched, so a highlight whose review has left the list does not
        // carry over.
        highlightId = null;
        highlightMessage = null;
    }

    /**
     * A review holder has a null loadingView and a loading holder a null commentView, so
     * getItemViewType must agree with how the holder was created.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {

        private CommentsListItem commentView;

        private ListProgressBarView loadingView;

        public CommentViewHolder(ListProgressBarView loadingView) {
            super(loadingView);
            this.loadingView = loadingView;
        }

        public CommentViewHolder(CommentsListItem commentView) {
            super(commentView);
            this.commentView = commentView;
        }
    }
}
