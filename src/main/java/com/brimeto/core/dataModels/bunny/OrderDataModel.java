/*
 * Gives screens access to orders. Item lists, order details and order files come straight from
 * UserDataProvider as RxJava Observables, with no added logic. Status tracking uses the
 * notification path instead: trackOrderStatus creates the handler on first use, registers it with
 * NotificationCenter and enqueues a validation request on DownloadManager. The handler forwards
 * each status notification to the weakly held listener. setListener(null) cancels downloads tagged
 * with this object's hashCode and unregisters and drops the handler.
 */
package com.brimeto.core.dataModels.bunny;

import android.os.Handler;
import android.os.Message;

import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.OrderItemNotificationData;
import com.brimeto.core.notificationObjects.bunny.OrderDetailsNotificationData;
import com.brimeto.core.notificationObjects.bunny.OrderStatusNotificationData;
import com.brimeto.newCore.dataProviders.UserDataProvider;

import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import okhttp3.ResponseBody;

public class OrderDataModel {

    private static final String TAG = OrderDataModel.class.getSimpleName();

    public interface OrderListener {
        void orderStatusChanged(String orderId, String orderStatus);

        void orderStatusFailed(String orderId, ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errors);
    }

    private OrderStatusHandler statusHandler;
    /**
     * Held weakly so a screen that is collected no longer receives status callbacks; empty until
     * setListener is called.
     */
    private WeakReference<OrderListener> listener = new WeakReference<OrderListener>(null);


    public void setListener(OrderListener listener) {
        this.listener = new WeakReference<OrderListener>(listener);
        if (listener == null) {
            release();
        }
    }

    /**
     * The provider's stream is returned unchanged; subscription and threading are up to the
     * caller.
     */
    public Observable<OrderItemNotificationData> getOrderItems() {
        return UserDataProvider.getInstance().getOrderItems();
    }

    public Observable<OrderDetailsNotificationData> getOrderDetails(String orderId) {
        return UserDataProvider.getInstance().getOrderDetails(orderId);
    }

    /**
     * The handler is created on first use and reused afterwards. After release it is null again,
     * so the next call builds a fresh one.
     */
    public void trackOrderStatus(String orderId, Date date) {
        if (statusHandler == null) {
            statusHandler = new OrderStatusHandler();
        }
        NotificationCenter.getInstance().addObserver(statusHandler, 56);
        DownloadManager.getInstance().enqueueOrderValidation(orderId, date);
    }

    /**
     * Returns the raw response body for the given order and file ids, exactly as the provider's
     * request produces it.
     */
    public Observable<ResponseBody> getOrderFile(String orderId, String fileId) {
        return UserDataProvider.getInstance().sendOrderRequest(orderId, fileId);
    }

    /**
     * Cancelling by this object's hashCode affects only downloads enqueued with that tag.
     */
    private void release() {
        DownloadManager.getInstance().cancelByTag(this.hashCode());
        if (statusHandler != null) {
            NotificationCenter.getInstance().removeHandler(statusHandler);
            statusHandler = null;
        }
    }

    private class OrderStatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // No order id is compared, so every status notification is forwarded while a listener
            // is alive, and the handler stays registered until release.
            if (listener.get() != null) {
                HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
                OrderStatusNotificationData notificationData = (OrderStatusNotificationData) hashMap.get(NotificationCenter.Keys.NOTIFICATION_DATA);
                // A null errorDescriptor marks success; otherwise the order id, the main error and
                // the error list go to the failure callback.
                if (notificationData.errorDescriptor == null) {
                    listener.get().orderStatusChanged(notificationData.orderId, notificationData.status);
                } else {
                    listener.get().orderStatusFailed(notificationData.orderId, notificationData.errorDescriptor, notificationData.errors);
                }
            }
        }
    }
}
