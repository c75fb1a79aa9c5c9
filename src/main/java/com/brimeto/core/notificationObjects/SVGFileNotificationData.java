/*
 * Notification payload carrying an Android Picture together with the file path and URL it relates
 * to.
 */
package com.brimeto.core.notificationObjects;

import android.graphics.Picture;

public class SVGFileNotificationData extends BaseNotificationData {

    public Picture picture;
    public String filePath;
    public String fileURL;

}
