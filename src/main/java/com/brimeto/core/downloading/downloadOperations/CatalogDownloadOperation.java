/*
 * Handles the reply to a catalog request for one sale location and reports every outcome as
 * notification 5. A reply whose status is 1 only refreshes the stored catalog timestamp. Any other
 * status has its catalog object deserialized, saved, turned into a category tree and posted. Any
 * exception while handling the reply becomes error code 4 and goes out through the failure
 * notification.
 */
package com.brimeto.core.downloading.downloadOperations;

import com.google.gson.JsonObject;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.catalog.Catalog;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.downloadOperations.base.ErrorParsingOperation;
import com.brimeto.core.notificationObjects.CategoriesNotificationData;
import com.brimeto.core.sync.JsonDeserializer;

import java.util.HashMap;

public class CatalogDownloadOperation extends ErrorParsingOperation {

    private static final String TAG6 = CatalogDownloadOperation.class.getSimpleName();
    /**
     * Copied into every notification so that listeners can match a reply to the location they
     * asked about.
     */
    private String saleLocationId;

    public CatalogDownloadOperation(String saleLocationId) {
        super();
        this.saleLocationId = saleLocationId;
    }

    @Override
    protected void onFailure() {
        super.onFailure();

        CategoriesNotificationData notificationData = new CategoriesNotificationData();
        notificationData.errorDescriptor = new ErrorDescriptor(this.errorCode);
        notificationData.saleLocationId = this.saleLocationId;

        HashMap<Object, Object> dict = new HashMap<Object, Object>();
        dict.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);

        NotificationCenter.getInstance().postNotification(5, dict);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();

        try {

            JsonObject jsonObject = responseJson.getAsJsonObject();

            DatabaseProvider databaseProvider = DatabaseProvider.getProvider();
            // Gson's get returns null for a missing status field, so a reply without one throws
            // here and ends in the catch with error code 4.
            if (jsonObject.get("status").getAsInt() == 1) {
                // On this path no catalog is read or written; only the timestamp changes, to the
                // current time in milliseconds, and the post carries status 1 with no categories.
                databaseProvider.updateTimestampForCatalog(this.saleLocationId, System.currentTimeMillis());
                CategoriesNotificationData notificationData = new CategoriesNotificationData();
                notificationData.saleLocationId = this.saleLocationId;
                notificationData.status = 1;

                HashMap<Object, Object> dict = new HashMap<>();
                dict.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);

                NotificationCenter.getInstance().postNotification(5, dict);
            } else {
                Catalog catalog = JsonDeserializer.fromJson(Catalog.class, jsonObject.getAsJsonObject("catalog"));

                long startTime = System.currentTimeMillis();
                databaseProvider.setCatalog(catalog);
                // endTime holds the duration of setCatalog in milliseconds, measured around that
                // single call.
                long endTime = (System.currentTimeMillis() - startTime);
                CoreUtils.logDebug(TAG6, "setCatalog time (secs): " + endTime);

                CategoriesNotificationData notificationData = new CategoriesNotificationData();
                notificationData.saleLocationId = this.saleLocationId;
                // initTree builds the posted tree from the categories of the deserialized catalog,
                // and status 0 tells listeners that categories are attached.
                notificationData.categories = Category.initTree(catalog.categories);
                notificationData.status = 0;

                HashMap<Object, Object> dict = new HashMap<>();
                dict.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);

                NotificationCenter.getInstance().postNotification(5, dict);
            }
        } catch (Exception e) {
            // Any exception from parsing, saving or posting is reported as error code 4 through
            // onFailure.
            this.errorCode = 4;
            onFailure();
        }
    }
}
