package com.brimeto.core.downloading.downloadOperations.subscriptions;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.data.bunnyObjects.SubscriptionSubtype;
import com.brimeto.core.downloading.downloadOperations.base.ErrorParsingOperation;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.bunny.SubscriptionSubtypeNotificationData;

import java.lang.reflect.Type;
import java.util.List;

/**
 * DownloadOperation used to fetch all available SubscriptionSubtypes.
 */
public class SubscriptionSubtypeOperation extends ErrorParsingOperation {

    @Override
    protected void onSuccess() {
        super.onSuccess();
        try {
            final Gson gson = new Gson();
            SubscriptionSubtypeNotificationData data = new SubscriptionSubtypeNotificationData();
            final Type subtypeListType = new TypeToken<List<SubscriptionSubtype>>() {
            }.getType();

            data.subtypes = gson.fromJson(this.responseJson, subtypeListType);


            NotificationCenter.getInstance().postNotification(107, data);
        } catch (Exception e) {
            errorCode = 4;
            onFailure();
        }
    }

    @Override
    protected void onFailure() {
        super.onFailure();
        try {
            final JsonObject jsonObject = responseJson.getAsJsonObject();
            errors = parseErrors(jsonObject);
        } catch (Exception e) {
            errorCode = 4;
        }

        SubscriptionSubtypeNotificationData data = new SubscriptionSubtypeNotificationData();
        data.errorDescriptor = new ErrorDescriptor(errorCode);
        data.errors = errors;
        NotificationCenter.getInstance().postNotification(107, data);
    }
}
