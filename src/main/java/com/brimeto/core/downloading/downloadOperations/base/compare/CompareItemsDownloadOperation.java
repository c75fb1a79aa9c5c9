/*
 * Downloads comparison data for a set of articles at one sale location and posts it under
 * notification id 37. onSuccess expects the response to be a JSON array and uses Gson to map each
 * element onto a CompareItemGroup, keeping them in response order. Both paths put into the
 * notification a CompareItemResult holding the saleLocationId and articles from the constructor,
 * so listeners can match it to the request. Only the success path fills groups. A response that is
 * not an array, or an element Gson cannot map, throws, sets errorCode to 4 and routes to
 * onFailure.
 */
package com.brimeto.core.downloading.downloadOperations.base.compare;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.bunnyObjects.CompareItemGroup;
import com.brimeto.core.data.bunnyObjects.CompareItemResult;
import com.brimeto.core.downloading.downloadOperations.BaseDownloadOperation;
import com.brimeto.core.notificationObjects.bunny.CompareItemNotificationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CompareItemsDownloadOperation extends BaseDownloadOperation {

    private String saleLocationId;
    private int[] articles;

    public CompareItemsDownloadOperation(String saleLocationId, int[] articles) {
        this.saleLocationId = saleLocationId;
        this.articles = articles;
    }

    @Override
    protected void onFailure() {
        super.onFailure();
        Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
        CompareItemNotificationData notificationData = new CompareItemNotificationData();
        // No server errors are parsed on this path; the notification carries only the
        // ErrorDescriptor built from errorCode.
        notificationData.errorDescriptor = new ErrorDescriptor(errorCode);
        CompareItemResult result = new CompareItemResult();
        result.saleLocationId = saleLocationId;
        result.articles = articles;
        notificationData.compareItemResult = result;
        userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
        NotificationCenter.getInstance().postNotification(37, userInfo);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        CompareItemNotificationData notificationData = new CompareItemNotificationData();
        try {
            // getAsJsonArray throws when the body is an object, so such a response ends as a
            // failure with code 4.
            JsonArray groups = responseJson.getAsJsonArray();
            Iterator<JsonElement> it = groups.iterator();
            CompareItemResult result = new CompareItemResult();
            ArrayList<CompareItemGroup> compareItemGroups = new ArrayList<>();
            Gson gson = new Gson();
            while (it.hasNext()) {
                Class<CompareItemGroup> c = CompareItemGroup.class;
                CompareItemGroup compareItemGroup = gson.fromJson(it.next(), c);
                // Gson returns null for a JSON null element, which is skipped here, so there can
                // be fewer groups than array elements.
                if(compareItemGroup != null){
                    compareItemGroups.add(compareItemGroup);
                }
            }

            if (compareItemGroups == null) {
                errorCode = 4;
                onFailure();
                return;
            }
            result.groups = compareItemGroups;
            result.saleLocationId = saleLocationId;
            result.articles = articles;
            notificationData.compareItemResult = result;

            Map<NotificationCenter.Keys, Object> userInfo = new HashMap<>();
            userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
            NotificationCenter.getInstance().postNotification(37, userInfo);
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = 4;
            onFailure();
        }
    }
}
