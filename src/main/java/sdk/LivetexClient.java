/*
 * A Builder supplies the settings for a chat visitor session. On success, authenticate() stores
 * the token and endpoints in PrefsStore, calls ThriftClients.resetClients, connects and reports
 * the token. Every dialog and visitor call builds a request with an endpoint read back from
 * PrefsStore and starts it as a service intent, so these calls rely on endpoints that a successful
 * authentication has saved. Connecting registers a broadcast receiver if an event handler is set
 * and, when polling is on, binds NotificationVisitorService to start polling; disconnect undoes
 * each of these steps.
 */
package sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import bradetro.authentication_public.AuthenticationResult;
import bradetro.bradetro_service.BradetroService;
import bradetro.dialog.DialogAttributes;
import bradetro.message.TextMessage;

import sdk.handler.AHandler;
import sdk.handler.EventHandler;
import sdk.handler.AuthHandler;
import sdk.models.LTCapabilities;
import sdk.models.LTDialogState;
import sdk.models.LTTextMessage;
import sdk.prefs.PrefsStore;
import sdk.requests.AClientRequest;
import sdk.requests.AuthRequest;
import sdk.requests.AuthRequestWithDeviceToken;
import sdk.requests.DialogCloseRequest;
import sdk.requests.DialogConfirmMsg;
import sdk.requests.DialogMsgHistoryRequest;
import sdk.requests.DialogRequest;
import sdk.requests.DialogSendMsgRequest;
import sdk.requests.ThriftClients;
import sdk.requests.VisitorSetNameRequest;
import sdk.service.NotificationVisitorReceiver;
import sdk.service.NotificationVisitorService;

/** The chat client: authenticates the visitor, runs its dialog requests in ClientRequestService and hands the long poll's notifications to the event handler. */
public class LivetexClient {

    private final Context context;
    private final String application;
    private final String key;
    private final String token;
    private final String authUrl;
    /**
     * When true, connect binds the notification service and starts polling.
     */
    private final boolean polling;
    private final String deviceToken;
    private final ArrayList<LTCapabilities> capabilities;

    private EventHandler eventHandler;
    /**
     * True from a successful authentication until disconnect; setEventHandler reads it to decide
     * whether to register the receiver right away.
     */
    private boolean connected;
    private NotificationVisitorReceiver receiver;
    private ServiceConnection connection;
    private NotificationVisitorService service;

    private LivetexClient(Builder builder) {
        context = builder.context;
        application = builder.application;
        key = builder.key;
        token = builder.token;
        authUrl = builder.authUrl;
        polling = builder.polling;
        deviceToken = builder.deviceToken;
        capabilities = builder.capabilities;
    }

    public void authenticate(final AuthHandler handler) {
        PrefsStore.saveApplication(context, application);
        // A null or empty device token selects the plain request with the token and auth URL.
        // Otherwise the device-token request is used, and it also sends this device's ANDROID_ID.
        AClientRequest request = deviceToken == null || deviceToken.isEmpty()
                ? new AuthRequest(application, key, token, authUrl, capabilities)
                : new AuthRequestWithDeviceToken(capabilities, application, deviceToken, key,
                        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), authUrl);
        run(request, new AHandler<AuthenticationResult>() {
            @Override
            public void onSuccess(AuthenticationResult result) {
                // A null result calls neither handler method.
                if (result == null) {
                    return;
                }
                // The order is: store the token and endpoints, reset the clients, connect, and
                // only then report the token. Any request the handler starts therefore reads the
                // new endpoints.
                PrefsStore.saveToken(context, result.getToken());
                PrefsStore.saveEndpoints(context, result.getEndpoints());
                ThriftClients.resetClients();
                connect();
                handler.onAuthenticated(result.getToken());
            }

            @Override
            public void onError(String error) {
                handler.onError(error);
            }
        });
    }

    public void setEventHandler(EventHandler handler) {
        eventHandler = handler;
        // When already connected, the receiver is replaced at once with one for the new handler;
        // otherwise connect registers it later.
        if (connected) {
            listen();
        }
    }

    public void openDialog(AHandler<LTDialogState> handler) {
        run(new DialogRequest(new DialogAttributes(), endpoint(BradetroService.DIALOG)), handler);
    }

    public void closeDialog(AHandler<LTDialogState> handler) {
        run(new DialogCloseRequest(endpoint(BradetroService.DIALOG)), handler);
    }

    public void sendMessage(String text, AHandler<LTTextMessage> handler) {
        run(new DialogSendMsgRequest(text, endpoint(BradetroService.DIALOG)), handler);
    }

    public void confirmMessage(String messageId, AHandler<LTTextMessage> handler) {
        run(new DialogConfirmMsg(messageId, endpoint(BradetroService.DIALOG)), handler);
    }

    public void getMessageHistory(short from, short count, AHandler<List<TextMessage>> handler) {
        run(new DialogMsgHistoryRequest(from, count, endpoint(BradetroService.DIALOG)), handler);
    }

    public void setVisitorName(String name) {
        // A null handler is passed, so no callback reaches the caller.
        run(new VisitorSetNameRequest(name, endpoint(BradetroService.VISITOR)), null);
    }

    public void disconnect() {
        // This flag is cleared first, so a later setEventHandler does not register a receiver.
        // Each step below clears its own field, so calling disconnect again does nothing more.
        connected = false;
        if (service != null) {
            service.stopPolling();
            service = null;
        }
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void disconnectAndClearPrefs() {
        disconnect();
        PrefsStore.clearPrefs(context);
    }

    private void connect() {
        connected = true;
        if (eventHandler != null) {
            listen();
        }
        // The null check keeps repeated authentications from binding the service twice.
        if (polling && connection == null) {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The cast relies on the service returning its LocalBinder.
                    service = ((NotificationVisitorService.LocalBinder) binder).getService();
                    service.startPolling();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Cleared so that disconnect skips stopPolling on a service that is gone.
                    service = null;
                }
            };
            context.bindService(new Intent(context, NotificationVisitorService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    private void listen() {
        // Unregisters any earlier receiver so that only one is registered at a time.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = new NotificationVisitorReceiver(this, eventHandler);
        context.registerReceiver(receiver, new IntentFilter(NotificationVisitorReceiver.ACTION));
    }

    private String endpoint(BradetroService service) {
        return PrefsStore.restoreEndpoint(context, service);
    }

    private void run(AClientRequest request, AHandler handler) {
        // The handler goes to the request's buildIntent, and the resulting intent is started as a
        // service.
        context.startService(request.buildIntent(context, handler));
    }

    /**
     * Context, application and key are required. Capabilities, token, auth URL and device token
     * default to null, and polling defaults to false.
     */
    public static class Builder {
        private final Context context;
        private final String application;
        private final String key;
        private ArrayList<LTCapabilities> capabilities;
        private String token;
        private String authUrl;
        private boolean polling;
        private String deviceToken;

        public Builder(Context context, String application, String key) {
            this.context = context;
            this.application = application;
            this.key = key;
        }

        public Builder setCapabilities(ArrayList<LTCapabilities> capabilities) {
            this.capabilities = capabilities;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setAuthUrl(String authUrl) {
            this.authUrl = authUrl;
            return this;
        }

        public Builder setPolling(boolean polling) {
            this.polling = polling;
            return this;
        }

        public Builder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public LivetexClient build() {
            return new LivetexClient(this);
        }
    }
}
