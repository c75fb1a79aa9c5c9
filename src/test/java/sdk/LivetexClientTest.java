/*
 * Runs a chat client session under Robolectric against ChatServer. Before each test, startSession
 * starts one server shared by the whole class. It registers the binder NotificationVisitorService
 * returns, so a bindService with that intent receives it. It then builds a polling client,
 * authenticates and opens a dialog, waiting for each step with runUntil. Callbacks fill three
 * lists: results in arrival order, errors, and operator messages received through Events. Tests
 * count results to know which request has finished. disconnect runs after each test, while the
 * server stays up across tests.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.brimeto.AppTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import bradetro.message.TextMessage;
import chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import sdk.handler.AHandler;
import sdk.handler.EventHandler;
import sdk.handler.AuthHandler;
import sdk.models.LTDialogState;
import sdk.models.LTFileMessage;
import sdk.models.LTHoldMessage;
import sdk.models.LTTextMessage;
import sdk.models.LTTypingMessage;
import sdk.requests.ClientRequestService;
import sdk.service.NotificationVisitorService;

/** The chat client against the stand-in chat server; runUntil does the host's part (runs started ClientRequestService intents). */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class LivetexClientTest {

    /**
     * Static so it outlives each test instance; it is started on the first startSession and is not
     * stopped anywhere here.
     */
    private static ChatServer server;
    private Application app;
    private LivetexClient client;
    /**
     * Holds every non-null success in order: index 0 is the auth token, 1 the dialog state, and
     * later indexes belong to each test's own calls.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<LTTextMessage> received = new ArrayList<>();

    @Before
    public void startSession() throws Exception {
        if (server == null) {
            server = ChatServer.start(0, 1000);
        }
        app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, NotificationVisitorService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(NotificationVisitorService.class).create().get().onBind(bind));
        client = new LivetexClient.Builder(app, "chat@shop.example", "key").setAuthUrl(server.authUrl()).setPolling(true).build();
        client.setEventHandler(new Events());
        client.authenticate(new AuthHandler() {
            public void onAuthenticated(String token) {
                results.add(token);
            }

            public void onError(String error) {
                errors.add(error);
            }
        });
        runUntil(() -> !results.isEmpty());
        client.openDialog(this.<LTDialogState>collect());
        runUntil(() -> results.size() == 2);
        assertEquals("operator", ((LTDialogState) results.get(1)).employee.id);
    }

    @After
    public void disconnect() {
        client.disconnect();
    }

    @Test
    public void messagesSentAreInHistoryAndOperatorMessageArrivesThroughLongPoll() throws Exception {
        // Each send is awaited before the next one, counted as results 3 and 4, so the history
        // request sees both messages.
        client.sendMessage("Hello", this.<LTTextMessage>collect());
        runUntil(() -> results.size() == 3);
        client.sendMessage("Is the order ready?", this.<LTTextMessage>collect());
        runUntil(() -> results.size() == 4);
        client.getMessageHistory((short) 0, (short) 20, this.<List<TextMessage>>collect());
        runUntil(() -> results.size() == 5);
        List<?> history = (List<?>) results.get(4);
        assertEquals(2, history.size());
        // History comes newest first, since the second message sent is at index 0, and the
        // client's own message carries a null sender.
        assertEquals("Is the order ready?", ((TextMessage) history.get(0)).text);
        assertNull(((TextMessage) history.get(0)).sender);

        server.sendOperatorMessage("Yes, come and pick it up");
        // The reply is not the result of any request; it arrives by polling and reaches received
        // through Events.onTextMessage.
        runUntil(() -> !received.isEmpty());
        assertEquals("Yes, come and pick it up", received.get(0).text);
        assertEquals("operator", received.get(0).sender);
    }

    @Test
    public void confirmingAnUnknownMessageReportsTheServersError() throws Exception {
        // The failure goes to onError, so the wait is on errors; the expected text is the server's
        // message.
        client.confirmMessage("no-such-id", this.<LTTextMessage>collect());
        runUntil(() -> !errors.isEmpty());
        assertEquals("No message no-such-id", errors.get(0));
    }

    private <T> AHandler<T> collect() {
        return new AHandler<T>() {
            public void onSuccess(T result) {
                // Null successes are dropped, so a call that succeeds with null never raises the
                // count and its runUntil times out.
                if (result != null) {
                    results.add(result);
                }
            }

            public void onError(String error) {
                errors.add(error);
            }
        };
    }

    private void runUntil(Callable<Boolean> done) throws Exception {
        // Each round starts queued request intents, idles the main looper and sleeps 20 ms; 300
        // rounds allow about six seconds of sleep before the final assert fails with "timed out".
        for (int i = 0; i < 300 && !done.call(); i++) {
            // getNextStartedService removes each intent it returns, so this loop empties the
            // queue; intents for other services are removed and ignored.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (new ComponentName(app, ClientRequestService.class).equals(intent.getComponent())) {
                    // Each intent gets a freshly built service, and its command is delivered
                    // directly, as the system would do on a device.
                    Robolectric.buildService(ClientRequestService.class, intent).create().startCommand(0, 1);
                }
            }
            // Runs the callbacks posted to the main thread, where the handlers add to the lists.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Only text messages are kept; every other event is ignored so it cannot change what the tests
     * count.
     */
    private class Events implements EventHandler {
        public void onTextMessage(LTTextMessage message) {
            received.add(message);
        }

        public void onDialogState(LTDialogState dialogState) {
        }

        public void onOfflineNotice(String s) {
        }

        public void onNotice(String s) {
        }

        public void onWarning(String s) {
        }

        public void onOfflineText(LTTextMessage message) {
        }

        public void onTypingMessage(LTTypingMessage message) {
        }

        public void onFileMessage(LTFileMessage fileMessage) {
        }

        public void onHoldMessage(LTHoldMessage holdMessage) {
        }
    }
}
