/*
 * Looks up an item by its EAN and posts the article number and title of the first match under
 * notification id 9. Both paths echo the ean given to the constructor. An empty "items" array, a
 * missing key or a non-numeric article throws, sets errorCode to 4 and leads to the failure
 * notification.
 */
package com.brimeto.core.downloading.downloadOperations.subscriptions;

import com.google.gson.JsonObject;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.downloading.downloadOperations.BaseDownloadOperation;
import com.brimeto.core.notificationObjects.ItemByEanNotificationData;

import java.util.HashMap;
import java.util.Map;

public class ItemByEanDownloadOperation extends BaseDownloadOperation {
    private String ean;

    public ItemByEanDownloadOperation(String ean) {
        this.ean = ean;
    }

    @Override
    protected void onFailure() {
        super.onFailure();
        Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
        ItemByEanNotificationData notificationData = new ItemByEanNotificationData();
        notificationData.errorDescriptor = new ErrorDescriptor(errorCode);
        notificationData.ean = this.ean;
        userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
        NotificationCenter.getInstance().postNotification(9, userInfo);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        ItemByEanNotificationData notificationData = new ItemByEanNotificationData();
        try {
            // The second getAsJsonObject returns the same object, so this is simply the top-level
            // response object.
            JsonObject jsonObject = responseJson.getAsJsonObject().getAsJsonObject();
            // Only index 0 is read; any further matches in "items" are ignored.
            int article = jsonObject.get("items").getAsJsonArray().get(0).getAsJsonObject().get("article").getAsInt();
            String title = jsonObject.get("items").getAsJsonArray().get(0).getAsJsonObject().get("title").getAsString();
            notificationData.article = article;
            notificationData.title = title;
            notificationData.ean = this.ean;

            Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
            userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
            NotificationCenter.getInstance().postNotification(9, userInfo);

        } catch (Exception e) {
            e.printStackTrace();
            errorCode = 4;
            onFailure();
        }
    }

}
