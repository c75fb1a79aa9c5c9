/*
 * Keeps the list of subscription subtypes in UserSettingsManager as strings. register subscribes a
 * Handler to notification 107 on NotificationCenter and asks DownloadManager to fetch the
 * subtypes. When the handler later receives a successful result it filters and saves it, and
 * getSubtypes parses the saved strings back into objects. The holder class creates the instance on
 * the first getInstance call.
 */
package com.brimeto.core;

import android.os.Handler;
import android.os.Message;

import com.brimeto.core.data.bunnyObjects.SubscriptionSubtype;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.bunny.SubscriptionSubtypeNotificationData;

import java.util.ArrayList;
import java.util.Iterator;

public class SubscriptionSubtypes {
    private static final String TAG = SubscriptionSubtypes.class.getSimpleName();

    /**
     * Created with the singleton, so it is bound to the looper of the thread that first calls
     * getInstance and handles messages on that thread.
     */
    private SubscriptionHandler handler = new SubscriptionHandler();

    public static SubscriptionSubtypes getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    // Cloning this object is not allowed (singleton restrictions)
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    private static class SingletonHolder {
        private static final SubscriptionSubtypes INSTANCE = new SubscriptionSubtypes();
    }

    private SubscriptionSubtypes()
    {
        // Intentionally empty to avoid outside instantiating.
    }

    /**
     * Starts listening notifications, and initiates update of subscription subtypes.
     */
    public void register()
    {
        // The observer is added before the download is enqueued, so the handler is already
        // registered by the time a result is posted.
        NotificationCenter.getInstance().addObserver(handler, 107);

        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.enqueueSubscriptionSubtypes();
    }

    public ArrayList<SubscriptionSubtype> getSubtypes()
    {
        return fromStrings(UserSettingsManager.getInstance().getStringList(UserSettingsManager.SettingsKeys.SUBSCRIPTION_SUBTYPES_LIST));
    }

    private void saveSubtypes(ArrayList<SubscriptionSubtype> items)
    {
        // cert_warranty_plus is removed from the saved list
        ArrayList<SubscriptionSubtype> filteredItems = removeWarrantyPlus(items);

        ArrayList<String> stringItems = toStrings(filteredItems);
        UserSettingsManager.getInstance().putStringList(UserSettingsManager.SettingsKeys.SUBSCRIPTION_SUBTYPES_LIST, stringItems);
    }

    /**
     * Removes matching entries in place, ignoring case, and returns the same list, so the list
     * carried by the notification is changed too.
     */
    private ArrayList<SubscriptionSubtype> removeWarrantyPlus(ArrayList<SubscriptionSubtype> source)
    {
        for (Iterator<SubscriptionSubtype> iter = source.iterator(); iter.hasNext(); ) {
            SubscriptionSubtype subtype = iter.next();
            if ("cert_warranty_plus".equalsIgnoreCase(subtype.id)) {
                iter.remove();
            }
        }

        return source;
    }

    private ArrayList<String> toStrings(ArrayList<SubscriptionSubtype> source)
    {
        ArrayList<String> destination = new ArrayList<String>();
        for (SubscriptionSubtype item: source) {
            destination.add(item.convertToString());
        }
        return destination;
    }

    /**
     * Strings that parseFromString rejects by throwing are dropped, so a stored list of five with
     * one malformed entry yields four subtypes.
     */
    private ArrayList<SubscriptionSubtype> fromStrings(ArrayList<String> source)
    {
        ArrayList<SubscriptionSubtype> destination = new ArrayList<SubscriptionSubtype>();
        for (String item: source) {
            try {
                SubscriptionSubtype d = SubscriptionSubtype.parseFromString(item);
                destination.add(d);
            } catch (Exception ignored) {
                // unparsable entries are skipped
            }
        }
        return destination;
    }

    private class SubscriptionHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SubscriptionSubtypeNotificationData data = (SubscriptionSubtypeNotificationData)msg.obj;

            // Only a complete success is saved; a missing payload, a null list or any error
            // descriptor leaves the previously stored subtypes as they were.
            if(data != null && data.subtypes != null && data.errorDescriptor == null) {
                saveSubtypes(data.subtypes);
            }
        }
    }
}
