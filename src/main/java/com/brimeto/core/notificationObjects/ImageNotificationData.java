/*
 * Notification payload carrying a BitmapDrawable and the URL it relates to, plus a transparency
 * flag, width, height and a max-size flag.
 */
package com.brimeto.core.notificationObjects;

import android.graphics.drawable.BitmapDrawable;

public class ImageNotificationData extends BaseNotificationData {
    public BitmapDrawable bitmapDrawable;
    public String imageURL;
    public boolean isTransparent;
    public int imageWidth;
    public int imageHeight;
    public boolean isMaxSize;
}
