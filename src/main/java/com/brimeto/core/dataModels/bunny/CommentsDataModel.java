/*
 * Wraps asynchronous review operations for one screen: loading a page of comments for an article
 * and voting on a review. Each request registers an inner Handler with the NotificationCenter
 * singleton and then enqueues work on the DownloadManager singleton. When a notification arrives,
 * the handler checks that it belongs to the article or review last requested, unregisters itself
 * and forwards success or error to the listener. The listener is held weakly, and passing null to
 * setListener cancels the downloads tagged with this object's hashCode and unregisters all
 * handlers.
 */
package com.brimeto.core.dataModels.bunny;

import android.os.Handler;
import android.os.Message;

import com.brimeto.core.AppsFlyerTracker;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.comments.Comment;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.bunny.AddCommentNotificationData;
import com.brimeto.core.notificationObjects.bunny.CommentsListNotificationData;
import com.brimeto.core.notificationObjects.bunny.VoteCommentNotification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CommentsDataModel {

    private static final String TAG = CommentsDataModel.class.getSimpleName();
    /**
     * Starts as an empty weak reference so listener.get() returns null instead of throwing before
     * setListener is first called, and each handler checks it before calling back.
     */
    private WeakReference<CommentsListener> listener = new WeakReference<CommentsListener>(null);
    private CommentsListHandler commentsHandler = new CommentsListHandler();
    private AddCommentHandler addCommentHandler = new AddCommentHandler();
    private VoteHandler voteHandler = new VoteHandler();
    /**
     * articleId and reviewId hold the target of the latest request; handlers compare incoming
     * notifications with them, so a later call overwrites them and a result for an earlier target
     * is ignored.
     */
    private int articleId;
    private String reviewId;
    private float rating;
    private int pageSize;
    /**
     * Every loadComments request uses this order; there is no parameter to choose another.
     */
    private static final SortType DEFAULT_SORT = SortType.BY_RATING;

    /**
     * toString returns the string form "review_rating" rather than the constant name BY_RATING.
     */
    public enum SortType {
        BY_RATING("review_rating");
        private final String value;

        SortType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public interface CommentsListener {
        void commentsReceived(ArrayList<Comment> comments, int page, int pageSize);

        void commentAdded();

        void commentsReceivedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errors);

        void commentsAddedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errors);

        void voteAdded(String reviewId, VoteType voteType);

        void voteAddedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errors, String reviewId);
    }

    /**
     * toString gives "up" or "down", while name() gives "UP" or "DOWN"; VoteHandler stores name(),
     * not toString.
     */
    public enum VoteType {
        UP("up"), DOWN("down");
        private final String value;

        VoteType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * A non-null listener only replaces the reference and registers nothing; null is the teardown
     * path.
     */
    public void setListener(CommentsListener listener) {
        this.listener = new WeakReference<CommentsListener>(listener);
        if (listener == null) {
            DownloadManager.getInstance().cancelByTag(this.hashCode());
            NotificationCenter.getInstance().removeHandler(commentsHandler);
            NotificationCenter.getInstance().removeHandler(addCommentHandler);
            NotificationCenter.getInstance().removeHandler(voteHandler);
        }
    }

    public void loadComments(int articleId, int pageSize, int page) {
        this.articleId = articleId;
        // The handler is registered before the request is enqueued, and the request carries this
        // object's hashCode as its tag so setListener(null) can cancel it.
        NotificationCenter.getInstance().addObserver(commentsHandler, 51);
        DownloadManager.getInstance().enqueueReviews(articleId, pageSize, page, DEFAULT_SORT, this.hashCode());
    }

    public void voteUp(String reviewId) {
        // Overwriting reviewId means that after voteUp("a") and then voteDown("b"), a result for
        // "a" no longer matches and is dropped while the handler waits for "b".
        this.reviewId = reviewId;
        NotificationCenter.getInstance().addObserver(voteHandler, 96);
        DownloadManager.getInstance().enqueueReviewVote(reviewId, VoteType.UP);
    }

    public void voteDown(String reviewId) {
        this.reviewId = reviewId;
        NotificationCenter.getInstance().addObserver(voteHandler, 96);
        DownloadManager.getInstance().enqueueReviewVote(reviewId, VoteType.DOWN);
    }

    private class VoteHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj must be a HashMap holding the payload under NOTIFICATION_DATA; any other
            // object makes this cast throw.
            HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
            VoteCommentNotification notificationData = (VoteCommentNotification) hashMap.get(NotificationCenter.Keys.NOTIFICATION_DATA);
            // The payload's reviewId must be non-null, since equals is called on it.
            if (notificationData != null && notificationData.reviewId.equals(reviewId)) {
                // Removed on the first matching result, so later vote notifications are ignored
                // until the next voteUp or voteDown registers it again.
                NotificationCenter.getInstance().removeHandler(voteHandler);
                if (notificationData.errorDescriptor == null) {
                    // On success the vote's constant name ("UP" or "DOWN") is persisted together
                    // with the review id, even when no listener is alive any more.
                    UserSettingsManager.getInstance().putString(notificationData.vote.name(), notificationData.reviewId);
                }
                if (listener.get() != null) {
                    if (notificationData.errorDescriptor == null) {
                        listener.get().voteAdded(notificationData.reviewId, notificationData.vote);
                    } else {
                        listener.get().voteAddedWithError(notificationData.errorDescriptor, notificationData.errors, notificationData.reviewId);
                    }
                }
            }
        }
    }

    private class AddCommentHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
            AddCommentNotificationData notificationData = (AddCommentNotificationData) hashMap.get(NotificationCenter.Keys.NOTIFICATION_DATA);
            // Only a payload for the article currently stored in articleId is handled; others
            // leave the handler registered.
            if (notificationData != null && notificationData.articleId == articleId) {
                NotificationCenter.getInstance().removeHandler(addCommentHandler);
                if (listener.get() != null) {
                    if (notificationData.errorDescriptor == null) {
                        // Success is reported to both trackers before the listener is told, and
                        // only while a listener is still alive.
                        AppsFlyerTracker.trackRateItem(String.valueOf(notificationData.articleId), notificationData.vote);
                        trackComment(String.valueOf(notificationData.articleId), String.valueOf(rating), String.valueOf(pageSize));
                        listener.get().commentAdded();
                    } else {
                        listener.get().commentsAddedWithError(notificationData.errorDescriptor, notificationData.errors);
                    }
                }
            }
        }

        /**
         * The event fields are positional: nicknameHash fills the fifth argument, itemNumber the
         * twelfth and rating the thirteenth, with the remaining slots passed as null.
         */
        private void trackComment(String itemNumber, String rating, String nicknameHash) {
            GoogleTagTracker.getInstance().sendOwoxEvent("Interactions", "add", "review",
                    null, nicknameHash, null, null, null, null, null, null, itemNumber, rating, null);
        }
    }

    private class CommentsListHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
            CommentsListNotificationData notificationData = (CommentsListNotificationData) hashMap.get(NotificationCenter.Keys.NOTIFICATION_DATA);
            // Payloads for other articles are ignored, so a stale page for a previously requested
            // article never reaches the listener.
            if (notificationData != null && notificationData.articleId == articleId) {
                NotificationCenter.getInstance().removeHandler(commentsHandler);
                if (listener.get() != null) {
                    if (notificationData.errorDescriptor == null) {
                        // The payload's perPage value is passed as the listener's pageSize
                        // argument.
                        listener.get().commentsReceived(notificationData.comments, notificationData.page, notificationData.perPage);
                    } else {
                        listener.get().commentsReceivedWithError(notificationData.errorDescriptor, notificationData.errors);
                    }
                }
            }
        }
    }
}
