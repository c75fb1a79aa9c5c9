/*
 * Wraps CommentsDataProvider for loading a page of reviews and casting a vote, returning its
 * Observables for the caller to subscribe to; it also holds a sort type, DEFAULT at first, that
 * callers can read and change.
 */
package com.brimeto.ui.fragments.comments;

import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.item.CommentsJM;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

import java.util.ArrayList;

public class CommentsQuery {

    private static final String TAG = CommentsQuery.class.getSimpleName();

    private CommentsDataProvider.SortType sortType = CommentsDataProvider.SortType.DEFAULT;

    public CommentsDataProvider.SortType getSortType() {
        return sortType;
    }

    public void setSortType(CommentsDataProvider.SortType sortType) {
        this.sortType = sortType;
    }

    @NonNull
    public Observable<CommentsJM> loadComments(int articleId, int pageSize, int offset, CommentsDataProvider.SortType sortType, CommentsDataProvider.SortType sortType2, ArrayList<String> sources, ArrayList<Integer> gradeFilters) {
        return CommentsDataProvider.getInstance().getReviews(articleId, pageSize, offset, sortType, sortType2, sources, gradeFilters);
    }

    /**
     * Sends an up vote for the review; dislikeComment sends DOWN the same way.
     */
    public Observable<StatusOnlyJM> likeComment(@NonNull String reviewId) {
        return CommentsDataProvider.getInstance().voteReview(reviewId, CommentsDataProvider.VoteType.UP);

    }


    public Observable<StatusOnlyJM> dislikeComment(@NonNull String reviewId) {
        return CommentsDataProvider.getInstance().voteReview(reviewId, CommentsDataProvider.VoteType.DOWN);
    }
}
