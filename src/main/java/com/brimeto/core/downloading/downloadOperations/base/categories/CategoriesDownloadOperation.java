/*
 * Turns a finished categories request into a notification posted under id 78 on both the success
 * and the failure path, so listeners tell the outcome apart by the status or errorDescriptor in
 * CategoriesNotificationData. onSuccess reads one category from the top-level JSON object. Any
 * exception while doing so sets errorCode to 4 and hands over to onFailure. onFailure tries to
 * parse server errors from the same response but ignores any exception from that attempt.
 */
package com.brimeto.core.downloading.downloadOperations.base.categories;

import com.google.gson.JsonObject;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.downloading.downloadOperations.base.ErrorParsingOperation;
import com.brimeto.core.notificationObjects.CategoriesNotificationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CategoriesDownloadOperation extends ErrorParsingOperation {

    private static final String TAG3 = CategoriesDownloadOperation.class.getSimpleName();

    private String saleLocationId;
    private String extra;

    public CategoriesDownloadOperation(String saleLocationId, String id) {
        this.saleLocationId = saleLocationId;
        this.extra = id;
    }

    @Override
    protected void onFailure() {
        super.onFailure();

        // Error parsing is best effort: a response that is not a JSON object leaves errors as it
        // was, and the failure notification still posts.
        try {
            JsonObject jsonObject = responseJson.getAsJsonObject();
            errors = parseErrors(jsonObject);
        } catch (Exception ignored) {
        }

        Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
        CategoriesNotificationData notificationData = new CategoriesNotificationData();
        notificationData.errorDescriptor = new ErrorDescriptor(errorCode);
        notificationData.saleLocationId = saleLocationId;
        userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
        NotificationCenter.getInstance().postNotification(78, userInfo);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        try {

            JsonObject resultJson = responseJson.getAsJsonObject();

            Category category = new Category();
            // Both keys must be present; if either is missing, the list still carries one Category
            // with id and title left at their defaults.
            if (resultJson.has("id") && resultJson.has("title")) {
                category.id = resultJson.get("id").getAsString();
                category.title = resultJson.get("title").getAsString();
            }

            CategoriesNotificationData notificationData = new CategoriesNotificationData();
            notificationData.saleLocationId = saleLocationId;
            notificationData.categories = new ArrayList<>();
            notificationData.categories.add(category);
            // Success is reported as status 0 with a one-element categories list.
            notificationData.status = 0;

            Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
            userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
            NotificationCenter.getInstance().postNotification(78, userInfo);

        } catch (Exception e) {
            e.printStackTrace();
            // Code 4 marks a response whose shape could not be read, and onFailure then builds the
            // error notification from it.
            errorCode = 4;
            onFailure();
        }

    }
}
