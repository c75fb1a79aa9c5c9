/*
 * Carries a page of blog posts with paging numbers, and a category id that defaults to "-1". It
 * also holds list-position and dump flags and an id range, on top of the notification data base.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.notificationObjects.bunny.BaseBunnyNotificationData;

import java.util.ArrayList;

public class BlogPostListDTO extends BaseBunnyNotificationData {
    public ArrayList<BlogItem> posts;
    public int page = 0;
    public int perPage = 0;
    public String categoryId = "-1";
    public boolean isBottomList = false;
    public boolean fillDump = false;
    public int idBeg = 0;
    public int idEnd = 0;
}
