/*
 * Reports the outcome of voting on one review under notification id 96. Both paths carry the
 * reviewId and vote, so listeners can match the result to the vote that was sent. onSuccess
 * accepts only a response whose "status" string is exactly "Success"; any other status, or a body
 * without that field, sets errorCode to 4 and goes to onFailure. onFailure parses server errors
 * from the body and also sets code 4 when the body cannot be parsed.
 */
package com.brimeto.core.downloading.downloadOperations.base.comments;

import com.google.gson.JsonObject;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.dataModels.bunny.CommentsDataModel;
import com.brimeto.core.downloading.downloadOperations.base.ErrorParsingOperation;
import com.brimeto.core.notificationObjects.bunny.VoteCommentNotification;

import java.util.HashMap;
import java.util.Map;

public class VoteCommentDownloadOperation extends ErrorParsingOperation {

    private String reviewId;
    private CommentsDataModel.VoteType vote;

    public VoteCommentDownloadOperation(String reviewId, CommentsDataModel.VoteType vote) {
        this.reviewId = reviewId;
        this.vote = vote;
    }

    @Override
    protected void onFailure() {
        super.onFailure();

        try {
            JsonObject jsonObject = responseJson.getAsJsonObject();
            errors = parseErrors(jsonObject);
        } catch (Exception e) {
            // An unreadable error body overwrites the request's own errorCode with 4 before the
            // descriptor is built from it.
            errorCode = 4;
        }


        Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
        VoteCommentNotification notification = new VoteCommentNotification();
        notification.errorDescriptor = new ErrorDescriptor(errorCode);
        notification.errors = errors;
        notification.reviewId = this.reviewId;
        notification.vote = this.vote;
        userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notification);
        NotificationCenter.getInstance().postNotification(96, userInfo);

    }

    @Override
    protected void onSuccess() {
        super.onSuccess();

        try {
            String status = responseJson.getAsJsonObject().get("status").getAsString();
            // The comparison is case-sensitive, so a status of "success" in lower case also counts
            // as a failure.
            if (!status.equals("Success")) {
                errorCode = 4;
                onFailure();
            } else {
                Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
                VoteCommentNotification notification = new VoteCommentNotification();
                notification.status = status;
                notification.reviewId = this.reviewId;
                notification.vote = this.vote;
                userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notification);
                NotificationCenter.getInstance().postNotification(96, userInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = 4;
            onFailure();
        }
    }
}
