/*
 * Notification payload for a comment vote: the review id, a vote type from CommentsDataModel and a
 * status string.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.brimeto.core.dataModels.bunny.CommentsDataModel;

public class VoteCommentNotification extends BaseBunnyNotificationData {

    public String reviewId;
    public CommentsDataModel.VoteType vote;
    public String status;
}
