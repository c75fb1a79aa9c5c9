/*
 * Receives in-app broadcasts that carry a command string and a Serializable payload, and forwards
 * each known command to an EventHandler. Each payload is cast to the type that the matching
 * handler method expects. NotificationVisitorService builds these intents with the same ACTION,
 * COMMAND and PARAM keys, so the command strings in both files must agree. Intents without a
 * command are ignored, unknown commands fall through the switch with no effect, and a TException
 * thrown by the handler is passed to onWarning.
 */
package sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;

import org.apache.thrift.TException;

import sdk.LivetexClient;
import sdk.handler.EventHandler;
import sdk.models.LTDialogState;
import sdk.models.LTFileMessage;
import sdk.models.LTHoldMessage;
import sdk.models.LTTextMessage;
import sdk.models.LTTypingMessage;

public class NotificationVisitorReceiver extends BroadcastReceiver {

    private EventHandler listener;
    private LivetexClient session;

    /**
     * ACTION is the broadcast action to register for; COMMAND and PARAM are the extra keys read in
     * onReceive and written by the service's sendCommand.
     */
    public static final String ACTION = "sdk.service.NotificationVisitorReciever";
    public static final String COMMAND = "sdk.service.NotificationVisitorReciever.Command";
    public static final String PARAM = "sdk.service.NotificationVisitorReciever.Param";

    public NotificationVisitorReceiver(){

    }

    /**
     * The listener receives every dispatched event; the session is stored but not read by any
     * method shown here.
     */
    public NotificationVisitorReceiver(final LivetexClient session,EventHandler listener) {
        this.listener = listener;
        this.session = session;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra(NotificationVisitorReceiver.COMMAND);
        Serializable param = intent.getSerializableExtra(NotificationVisitorReceiver.PARAM);
        Log.d("double", "Notification visitor receiver  action " + action + ", param " + param);
        // A missing command extra skips dispatch entirely, so no handler method is called for that
        // intent.
        if (action != null) {
            try {
                dispatchCommand(action, param);
            } catch (TException e) {
                listener.onWarning(e.getMessage());
            }
        }
    }

    /**
     * Each case pairs a command string with the payload type it casts to, for example
     * "receiveHoldMessage" with LTHoldMessage. A payload of another type raises
     * ClassCastException, which the TException catch in onReceive does not handle.
     */
    private void dispatchCommand(final String action, Serializable param) throws TException {
        switch (action) {
            case "ban":
                listener.onNotice((String)param);
                break;
            case "updateDialogState":
                Log.d("close", "NotificationVisitorReceiver ");
                listener.onDialogState((LTDialogState) param);
               break;
            case "receiveFileMessage":
                listener.onFileMessage((LTFileMessage) param);
                break;
            case "receiveTextMessage":
                Log.d("tag", "receive text message");
                listener.onTextMessage((LTTextMessage) param);
                break;
            // "confirmTextMessage" is routed to onOfflineNotice, and "receiveOfflineMessage"
            // further down is routed to onOfflineText.
            case "confirmTextMessage":
                listener.onOfflineNotice((String)param);
                break;
            case "receiveHoldMessage":
                listener.onHoldMessage((LTHoldMessage)param);
                break;
            case "receiveOfflineMessage":
                listener.onOfflineText((LTTextMessage)param);
                break;
            case "receiveTypingMessage":
                listener.onTypingMessage((LTTypingMessage)param);
                break;
        }
    }
}
