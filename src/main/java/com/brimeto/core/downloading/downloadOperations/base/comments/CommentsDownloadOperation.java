/*
 * Builds a page of comments for one article from a finished request and posts it under
 * notification id 51 on success and failure alike. onSuccess reads the "reviews" array and turns
 * each element into a Comment through JsonDeserializer. It passes the page and perPage values
 * given to the constructor back to listeners. Any exception while reading sets errorCode to 4 and
 * hands over to onFailure, which attaches the parsed server errors and an ErrorDescriptor but no
 * comments.
 */
package com.brimeto.core.downloading.downloadOperations.base.comments;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.comments.Comment;
import com.brimeto.core.downloading.downloadOperations.base.ErrorParsingOperation;
import com.brimeto.core.notificationObjects.bunny.CommentsListNotificationData;
import com.brimeto.core.sync.JsonDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommentsDownloadOperation extends ErrorParsingOperation {

    private static final String TAG4 = CommentsDownloadOperation.class.getSimpleName();
    private int articleId;
    private int page;
    private int perPage;


    public CommentsDownloadOperation(int articleId, int page, int perPage) {
        this.articleId = articleId;
        this.page = page;
        this.perPage = perPage;
    }

    @Override
    protected void onFailure() {
        super.onFailure();

        // Any exception here is swallowed, so an unreadable body still yields a failure
        // notification carrying whatever errors already held.
        try {
            JsonObject jsonObject = responseJson.getAsJsonObject();
            errors = parseErrors(jsonObject);
        } catch (Exception e) {
        }

        CommentsListNotificationData notificationData = new CommentsListNotificationData();
        notificationData.articleId = this.articleId;
        notificationData.errorDescriptor = new ErrorDescriptor(errorCode);
        notificationData.errors = errors;

        Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
        userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
        NotificationCenter.getInstance().postNotification(51, userInfo);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        try {
            JsonObject jsonObject = responseJson.getAsJsonObject();
            // A missing "reviews" key makes get return null and the next call throw, which ends in
            // the catch below with code 4.
            JsonArray reviewsJson = jsonObject.get("reviews").getAsJsonArray();
            int size = reviewsJson.size();
            ArrayList<Comment> comments = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                Class<Comment> c = Comment.class;
                Comment comment = JsonDeserializer.fromJson(c, reviewsJson.get(i).getAsJsonObject());
                // Elements that deserialize to null are dropped, so the list can be shorter than
                // the array: with 10 elements of which 2 give null, listeners get 8 comments.
                if (comment != null) {
                    comments.add(comment);
                }
            }

            CommentsListNotificationData notificationData = new CommentsListNotificationData();
            notificationData.articleId = this.articleId;
            notificationData.comments = comments;
            notificationData.page = this.page;
            notificationData.perPage = this.perPage;

            Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
            userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
            NotificationCenter.getInstance().postNotification(51, userInfo);
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = 4;
            onFailure();
        }
    }
}
