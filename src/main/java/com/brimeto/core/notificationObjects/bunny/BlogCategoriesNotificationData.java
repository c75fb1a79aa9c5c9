/*
 * Notification payload carrying a list of blog category tables, plus the inherited errors list.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.brimeto.core.data.blog.BlogCategoryTable;

import java.util.ArrayList;

public class BlogCategoriesNotificationData extends BaseBunnyNotificationData {
    public ArrayList<BlogCategoryTable> blogCategories;
}
