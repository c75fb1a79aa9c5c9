/*
 * Requests a comparison for a set of article ids and delivers the result to a weakly held
 * listener. compareItems stores the ids, recreates the handler if it was released, registers it
 * with NotificationCenter and enqueues the comparison on DownloadManager. The handler forwards a
 * result only when the result's article ids equal the stored ids element by element.
 * setListener(null) cancels downloads tagged with this object's hashCode and unregisters and drops
 * the handler, so a later compareItems builds a fresh one.
 */
package com.brimeto.core.dataModels.bunny;

import android.os.Handler;
import android.os.Message;

import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.bunnyObjects.CompareItemResult;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.bunny.CompareItemNotificationData;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

public class CompareItemDataModel {

    private CompareItemHandler handler = new CompareItemHandler();
    private WeakReference<CompareItemListener> listener = new WeakReference<CompareItemListener>(null);
    private int[] articleIds;

    public interface CompareItemListener {
        void itemCompared(CompareItemResult compareItemResult);

        void itemComparedWithError(ErrorDescriptor errorDescriptor);
    }

    public void setListener(CompareItemListener listener) {
        this.listener = new WeakReference<CompareItemListener>(listener);
        if (listener == null) {
            release();
        }
    }

    /**
     * A null array does nothing: no handler is registered and no request is enqueued. The stored
     * array is later compared by content and order, so [1, 2] does not match a result for [2, 1].
     */
    public void compareItems(String region, int[] articleIds) {
        this.articleIds = articleIds;
        if (this.articleIds != null) {
            // The handler is null only after release, so this restores it for reuse after
            // setListener(null).
            if (handler == null) {
                handler = new CompareItemHandler();
            }
            NotificationCenter.getInstance().addObserver(handler, 37);
            DownloadManager.getInstance().enqueueItemCompare(region, articleIds);
        }
    }

    private void release() {
        DownloadManager.getInstance().cancelByTag(this.hashCode());
        if (handler != null) {
            NotificationCenter.getInstance().removeHandler(handler);
            handler = null;
        }
    }

    private class CompareItemHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no live listener the notification is dropped; the handler is not unregistered
            // here and stays registered until release.
            if (listener.get() != null) {
                HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
                CompareItemNotificationData notificationData = (CompareItemNotificationData) hashMap.get(NotificationCenter.Keys.NOTIFICATION_DATA);
                int[] itemIds = null;
                // A payload without a compareItemResult leaves itemIds null and is never
                // forwarded, even when it carries an errorDescriptor.
                if (notificationData.compareItemResult != null) {
                    itemIds = notificationData.compareItemResult.articles;
                }
                if (itemIds != null && articleIds != null && Arrays.equals(itemIds, articleIds)) {
                    if (notificationData.errorDescriptor == null) {
                        listener.get().itemCompared(notificationData.compareItemResult);
                    } else {
                        listener.get().itemComparedWithError(notificationData.errorDescriptor);
                    }
                }
            }
        }
    }
}
