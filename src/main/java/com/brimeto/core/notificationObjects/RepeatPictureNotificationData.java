/*
 * Notification payload with a public article id and a package-private urlPictures string.
 */
package com.brimeto.core.notificationObjects;

public class RepeatPictureNotificationData extends BaseNotificationData {

    public int articleId;
    String urlPictures;

}
