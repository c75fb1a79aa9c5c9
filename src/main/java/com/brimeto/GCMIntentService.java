/*
 * Receives Google Cloud Messaging broadcasts and turns each push message into a system
 * notification that opens NavigationActivity. onReceive skips broadcasts without extras, as well
 * as send-error and deleted messages. It needs both the message and type extras, and maps the type
 * to an intent action plus extras. It then calls showNotification, which wraps that intent in a
 * PendingIntent and posts it through NotificationManager using the Context from AppContextHolder.
 */
package com.brimeto;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;

public class GCMIntentService extends BroadcastReceiver {

    final static String TAG = GCMIntentService.class.getSimpleName();

    /**
     * unique is both the PendingIntent request code and the notification id. A repeated value
     * replaces the earlier notification, and through FLAG_UPDATE_CURRENT it also updates its
     * PendingIntent extras; distinct values keep them apart. Returns the posted Notification.
     */
    public static Notification showNotification(
            String contentTitle, String contentText, Intent notificationIntent,
            int unique, boolean autoCancel) {

        PendingIntent pendingIntent = PendingIntent.getActivity(
                AppContextHolder.context, unique, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                AppContextHolder.context);

        // autoCancel only decides whether the default sound, vibration and lights are used.
        if (autoCancel) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        builder.setSmallIcon(R.drawable.ic_launcher);

        if (contentTitle != null) {
            builder.setContentTitle(contentTitle);
        }

        if (contentText != null) {
            builder.setContentText(contentText);
        }

        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();

        // Set after build and ORed in, so lights and removal on tap are added to every
        // notification on top of the flags the builder produced.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS
                | Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) AppContextHolder.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(unique, notification);

        return notification;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras return here, before setResultCode is reached.
        if (intent == null || intent.getExtras() == null || intent.getExtras().isEmpty())
            return;
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);

            // Send-error and deleted-message broadcasts are ignored; every other message type,
            // null included, is treated as a message.
            if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) &&
                    !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                String message = intent.getExtras().getString("message");
                String type = intent.getExtras().getString("type");

                // Both extras are required; a message without a type is dropped and no
                // notification is shown.
                if (message != null && type != null) {
                    Intent notificationIntent = new Intent(AppContextHolder.context, NavigationActivity.class);

                    // Example: type basket sets action OPEN_BASKET and adds no extras. promo_list
                    // also carries the type, the message and campaign_code, which may be null. Any
                    // other type opens NavigationActivity with no action.
                    switch (type) {
                        case "promo_list":
                            String campaignCode = intent.getExtras().getString("campaign_code");
                            notificationIntent.putExtra("INTENT_ONE_CAMPAIGN_PUSH_NOTIFICATION_TYPE", type);
                            notificationIntent.putExtra("INTENT_ONE_CAMPAIGN_PUSH_NOTIFICATION_MESSAGE", message);
                            notificationIntent.putExtra("INTENT_ONE_CAMPAIGN_PUSH_NOTIFICATION_CAMPAIGN_CODE", campaignCode);
                            notificationIntent.setAction("OPEN_ONE_CAMPAIGN_PUSH_NOTIFICATION");
                            break;
                        case "basket": //показ корзины
                            notificationIntent.setAction("OPEN_BASKET");
                            break;

                        case "new_acts":
                            notificationIntent.putExtra("INTENT_CAMPAIGN_PUSH_NOTIFICATION", type);
                            notificationIntent.setAction("OPEN_CAMPAIGN_IN_PUSH_NOTIFICATION");
                            break;
                        default:
                            break;
                    }

                    // SINGLE_TOP lets a NavigationActivity already at the top of its task receive
                    // this intent instead of a new instance being created.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The title is fixed, and CoreUtils.nextCounter supplies the value used as
                    // both the request code and the notification id.
                    showNotification("ShopApp", message, notificationIntent, CoreUtils.nextCounter(), true);
                }
            }
        } catch (Exception ignored) {
        }

        // Reached even when parsing or posting threw, because every exception above is swallowed.
        setResultCode(Activity.RESULT_OK);
    }
}
