/*
 * Notification payload for one page of comments on an article, recording the page number and the
 * per-page size.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.brimeto.core.data.comments.Comment;

import java.util.ArrayList;

public class CommentsListNotificationData extends BaseBunnyNotificationData {
    public int articleId;
    public int page;
    public int perPage;
    public ArrayList<Comment> comments;
}
