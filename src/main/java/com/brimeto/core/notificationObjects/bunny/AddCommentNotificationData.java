/*
 * Notification payload holding the article id and the integer vote of a comment.
 */
package com.brimeto.core.notificationObjects.bunny;

public class AddCommentNotificationData extends BaseBunnyNotificationData {
    public int articleId;
    public int vote;
}
