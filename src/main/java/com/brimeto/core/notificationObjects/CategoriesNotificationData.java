/*
 * Notification payload for a category list tied to a sale location id, with an integer status
 * code.
 */
package com.brimeto.core.notificationObjects;

import com.brimeto.core.data.catalog.Category;

import java.util.ArrayList;

public class CategoriesNotificationData extends BaseNotificationData {
    public String saleLocationId;
    public ArrayList<Category> categories;
    public int status;
}
