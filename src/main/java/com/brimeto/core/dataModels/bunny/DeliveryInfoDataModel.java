/*
 * Delivers base delivery information for an article (minimal delivery date and price, pickup point
 * count and whether minimal delivery is possible) to a weakly held listener. DeliveryInfoHandler
 * unpacks the notification payload, keeps only the one for the stored articleId and forwards
 * either the error or the four values. The deliveryKey is fixed per instance at construction.
 * setListener(null) cancels downloads tagged with this object's hashCode and unregisters the
 * handler.
 */
package com.brimeto.core.dataModels.bunny;

import android.os.Handler;
import android.os.Message;

import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.bunny.BaseDeliveryInfoNotificationData;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

public class DeliveryInfoDataModel {

    private WeakReference<DeliveryInfoListener> listener = new WeakReference<DeliveryInfoListener>(null);
    private DeliveryInfoHandler handler = new DeliveryInfoHandler();
    private static final String TAG = DeliveryInfoDataModel.class.getSimpleName();
    private int articleId;
    /**
     * Final and set only in the constructor, so each instance serves one key for its whole life.
     */
    private final String deliveryKey;

    public DeliveryInfoDataModel(String deliveryKey) {
        this.deliveryKey = deliveryKey;
    }

    public interface DeliveryInfoListener {
        void baseDeliveryInfoFetched(Date minimalDeliveryDate, int minimalDeliveryPrice, int pickupPointsCount, boolean isMinimalDeliveryPossible);

        void baseDeliveryInfoFetchedWithError(ErrorDescriptor errorDescriptor);
    }

    public void setListener(DeliveryInfoListener listener) {
        this.listener = new WeakReference<DeliveryInfoListener>(listener);
        if (listener == null) {
            DownloadManager.getInstance().cancelByTag(this.hashCode());
            NotificationCenter.getInstance().removeHandler(handler);
        }
    }

    private class DeliveryInfoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Without a live listener every notification is dropped, including one with no
            // payload.
            if (listener.get() != null) {
                HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
                BaseDeliveryInfoNotificationData notificationData = (BaseDeliveryInfoNotificationData) hashMap.get(NotificationCenter.Keys.NOTIFICATION_DATA);
                // A missing payload is reported as an error with code 4, and this branch runs
                // without checking the article id.
                if (notificationData == null) {
                    listener.get().baseDeliveryInfoFetchedWithError(new ErrorDescriptor(4));
                } else {
                    // Payloads for other articles are ignored silently, with no callback at all.
                    if (notificationData.article == articleId) {
                        if (notificationData.errorDescriptor != null) {
                            listener.get().baseDeliveryInfoFetchedWithError(notificationData.errorDescriptor);
                            // Returning here keeps the getters from running on a payload that
                            // carries an error.
                            return;
                        }
                        int pickupPointsCount = notificationData.getPickupPointsCount();
                        int minimalPrice = notificationData.getMinimalDeliveryPrice();
                        Date date = notificationData.getMinimalDeliveryDate();
                        boolean isDeliveryPossible = notificationData.isMinimalDeliveryPossible();
                        // The values are read in one order but passed in the listener's order:
                        // date, price, pickup point count, then possibility.
                        listener.get().baseDeliveryInfoFetched(date, minimalPrice, pickupPointsCount, isDeliveryPossible);
                    }
                }
            }
        }
    }
}
