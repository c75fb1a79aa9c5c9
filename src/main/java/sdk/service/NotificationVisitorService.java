/*
 * Bound service that long-polls for visitor notifications on a background HandlerThread and
 * rebroadcasts each event inside the app as a NotificationVisitorReceiver intent. A client binds,
 * gets the service through LocalBinder, then calls startPolling, which loads the endpoint token
 * from PrefsStore and posts a PollTask. The task runs PollingClient.poll with an EventHandler
 * whose callbacks each become one sendCommand broadcast. After an IOException the task posts a
 * fresh PollTask unless stopPolling has set the stopped flag. stopPolling expects startPolling to
 * have run first, since pollManager is only assigned in the PollTask constructor.
 */
package sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

import bradetro.bradetro_service.BradetroService;

import org.apache.thrift.TException;

import sdk.handler.EventHandler;
import sdk.models.LTDialogState;
import sdk.models.LTFileMessage;
import sdk.models.LTHoldMessage;
import sdk.models.LTTextMessage;
import sdk.models.LTTypingMessage;
import sdk.polling.PollingClient;
import sdk.prefs.PrefsStore;

public class NotificationVisitorService extends Service {

    private IBinder binder = new LocalBinder();
    private Handler handler;
    private PollingClient pollManager;
    private PollTask pollTask;
    /**
     * Volatile because stopPolling writes it on the caller's thread while PollTask reads it on the
     * handler thread.
     */
    private volatile boolean stopped;

    /**
     * Static, so every instance of this service shares one token; each startPolling call
     * overwrites it.
     */
    private static String sessionToken;

    @Override
    public void onCreate() {
        super.onCreate();

        // All PollTask work runs on this thread's looper, keeping blocking polls off the main
        // thread; onDestroy quits the looper.
        HandlerThread handlerThread = new HandlerThread("");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    @Override
    public void onDestroy() {
        // Quitting ends the HandlerThread, and any tasks still queued on it are dropped.
        handler.getLooper().quit();
        super.onDestroy();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that an active network exists; it does not test whether the server can be
        // reached.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    public void startPolling() {
        Log.d("polling", "start service");
        // The token is re-read on each start, so a new call picks up whatever endpoint is
        // currently stored.
        sessionToken = PrefsStore.restoreEndpoint(this, BradetroService.NOTIFICATION);
        stopped = false;
        pollTask = new PollTask();
        handler.post(pollTask);
    }

    public void stopPolling() {
        // The flag is set first so that a failing poll unwinding on the handler thread will not
        // post a new task. The client is stopped next, then queued tasks are cleared and the
        // service ends.
        stopped = true;
        pollManager.stop();
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        stopSelf();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void sendCommand(String command, Serializable param) {
        Intent intent = new Intent(NotificationVisitorReceiver.ACTION);
        // Restricting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra(NotificationVisitorReceiver.COMMAND, command);
        // The payload travels as a Serializable extra; the receiver casts it back according to the
        // command string.
        intent.putExtra(NotificationVisitorReceiver.PARAM, param);
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        public NotificationVisitorService getService() {
            return NotificationVisitorService.this;
        }
    }

    /**
     * Each PollTask creates its own PollingClient in its constructor and stores it in the shared
     * pollManager field. After a restart, stopPolling therefore stops the newest client.
     */
    private class PollTask implements Runnable {

        public PollTask() {
            pollManager = new PollingClient();
        }

        @Override
        public void run() {
            // With no active network the task returns without posting again, so polling stays
            // halted until startPolling is called again.
            if (isNetworkAvailable() == true) {
                try {
                    Log.d("polling", "start poll manager");
                    poll();
                } catch (IOException e) {
                    Log.d("polling", "polling exception");
                    // Restart polling with a fresh client after a connection failure
                    handler.removeCallbacks(this);
                    if (!stopped) {
                        handler.post(new PollTask());
                    }
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the handler thread and occupies it until the poll returns or throws. Each
         * callback maps to one command string that NotificationVisitorReceiver switches on.
         */
        private void poll() throws IOException {
            pollManager.poll(
                    sessionToken,
                    new EventHandler() {
                        @Override
                        public void onNotice(final String reason) throws TException {
                            sendCommand("ban",reason);
                        }
                        @Override
                        public void onDialogState(final LTDialogState dialogState) throws TException {
                            sendCommand("updateDialogState",dialogState);
                        }
                        @Override
                        public void onFileMessage(final LTFileMessage file) throws TException {
                            sendCommand("receiveFileMessage",file);
                        }
                        @Override
                        public void onTextMessage(final LTTextMessage text) throws TException {
                            Log.d("double", "NotificationVisitorService " + text.getText() + ", id " + text.getId() + ", time_stamp " + text.getTimestamp());
                            sendCommand("receiveTextMessage",text);
                        }
                        @Override
                        public void onOfflineNotice(final String reason) throws TException {
                            sendCommand("confirmTextMessage",reason);
                        }
                        @Override
                        public void onHoldMessage(final LTHoldMessage holdMessage) throws TException {
                            sendCommand("receiveHoldMessage", holdMessage);
                        }
                        @Override
                        public void onTypingMessage(final LTTypingMessage typingMessage) throws TException {
                            sendCommand("receiveTypingMessage",typingMessage);
                        }
                        // Warnings are dropped here rather than broadcast, so the receiver's
                        // onWarning is reached only from its own TException path.
                        @Override
                        public void onWarning(final String warning) {
                        }
                        @Override
                        public void onOfflineText(final LTTextMessage text) throws TException {
                            sendCommand("receiveOfflineMessage",text);
                        }
                    });
        }
    }

}
