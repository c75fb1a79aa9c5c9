package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import bradetro.authentication_public.AuthenticationPublic;
import bradetro.authentication_public.AuthenticationResult;
import bradetro.bradetro_service.BradetroService;
import bradetro.conversation.Conversation;
import bradetro.dialog.Dialog;
import bradetro.dialog.DialogAttributes;
import bradetro.dialog_state.DialogState;
import bradetro.employee.Employee;
import bradetro.endpoint.Endpoint;
import bradetro.error.Error;
import bradetro.message.TextMessage;
import bradetro.visitor.Visitor;
import bradetro.visitor_application.VisitorApplication;
import bradetro.visitor_device.VisitorDevice;
import bradetro.visitor_notification.VisitorNotification;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

/** Stand-in for the chat service (authentication, dialog, visitor, notification long poll): Thrift binary protocol over HTTP on 127.0.0.1. */
public class ChatServer {

    private static final String OPERATOR_ID = "operator";

    private final HttpServer http;
    private final String base;
    private final long holdMillis;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> deviceSessions = new ConcurrentHashMap<>();
    private final byte[] avatar;
    private long lastTimestamp;
    private int lastMessageId;

    public static ChatServer start(int port, long holdMillis) throws IOException {
        return new ChatServer(port, holdMillis);
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, 25000);
        System.out.println("-Dchat.serverUrl=" + server.authUrl());
    }

    private ChatServer(int port, long holdMillis) throws IOException {
        this.holdMillis = holdMillis;
        avatar = avatar();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "chat-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public String authUrl() {
        return base + "/auth";
    }

    public void sendOperatorMessage(String text) throws TException {
        for (Session session : sessions.values()) {
            if (session.dialogOpen) {
                TextMessage message = message(text, OPERATOR_ID);
                session.messages.add(message);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new VisitorNotification.Client(new TBinaryProtocol(new TIOStreamTransport(out))).receiveTextMessage(message);
                session.notifications.add(out.toByteArray());
            }
        }
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String service = path.length > 1 ? path[1] : "";
        Session session = path.length > 2 ? sessions.get(path[2]) : null;
        try {
            if (service.equals("auth")) {
                thrift(exchange, new AuthenticationPublic.Processor<>(new Authentication()));
            } else if (service.equals("avatar.png")) {
                respond(exchange, 200, "image/png", avatar);
            } else if (service.equals("operator")) {
                sendOperatorMessage(new String(read(exchange.getRequestBody()), "UTF-8"));
                respond(exchange, 204, null, null);
            } else if (session == null) {
                respond(exchange, service.equals("notification") ? 410 : 404, null, null);
            } else if (service.equals("dialog")) {
                thrift(exchange, new Dialog.Processor<>(new DialogService(session)));
            } else if (service.equals("visitor")) {
                thrift(exchange, new Visitor.Processor<>(new VisitorService(session)));
            } else if (service.equals("notification")) {
                byte[] notification = session.notifications.poll(holdMillis, TimeUnit.MILLISECONDS);
                respond(exchange, notification == null ? 204 : 200, "application/x-thrift", notification);
            } else {
                respond(exchange, 404, null, null);
            }
        } catch (TException | InterruptedException e) {
            respond(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    private void thrift(HttpExchange exchange, TProcessor processor) throws IOException, TException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        processor.process(new TBinaryProtocol(new TIOStreamTransport(exchange.getRequestBody())),
                new TBinaryProtocol(new TIOStreamTransport(out)));
        respond(exchange, 200, "application/x-thrift", out.toByteArray());
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] avatar() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xD32F2F));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private synchronized TextMessage message(String text, String sender) {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return new TextMessage().setId(String.valueOf(++lastMessageId)).setText(text)
                .setTimestamp(String.valueOf(lastTimestamp)).setSender(sender);
    }

    private static Error error(String message) {
        return new Error().setMessage(message);
    }

    private AuthenticationResult authenticate(String key, String token) throws Error {
        if (key.isEmpty()) {
            throw error("Unknown application key");
        }
        sessions.putIfAbsent(token, new Session());
        Map<BradetroService, Endpoint> endpoints = new EnumMap<>(BradetroService.class);
        endpoints.put(BradetroService.DIALOG, endpoint("/dialog/" + token));
        endpoints.put(BradetroService.VISITOR, endpoint("/visitor/" + token));
        endpoints.put(BradetroService.NOTIFICATION, endpoint("/notification/" + token));
        return new AuthenticationResult(token, endpoints);
    }

    private Endpoint endpoint(String path) {
        return new Endpoint("http", "127.0.0.1", http.getAddress().getPort(), path);
    }

    private static class Session {
        volatile boolean dialogOpen;
        volatile String name;
        final List<TextMessage> messages = Collections.synchronizedList(new ArrayList<>());
        final LinkedBlockingQueue<byte[]> notifications = new LinkedBlockingQueue<>();
    }

    private class Authentication implements AuthenticationPublic.Iface {
        @Override
        public AuthenticationResult getVisitorApplicationToken(VisitorApplication application) throws Error {
            return authenticate(application.key, application.token != null ? application.token : UUID.randomUUID().toString());
        }

        @Override
        public AuthenticationResult getVisitorDeviceToken(VisitorDevice device) throws Error {
            return authenticate(device.key, deviceSessions.computeIfAbsent(device.deviceId, id -> UUID.randomUUID().toString()));
        }
    }

    private class DialogService implements Dialog.Iface {
        private final Session session;

        DialogService(Session session) {
            this.session = session;
        }

        @Override
        public DialogState openDialog(DialogAttributes attributes) {
            session.dialogOpen = true;
            return new DialogState().setConversation(new Conversation()).setEmployee(new Employee().setEmployeeId(OPERATOR_ID)
                    .setStatus("1").setFirstname("Оператор").setLastname("").setAvatar(base + "/avatar.png"));
        }

        @Override
        public DialogState closeDialog() {
            session.dialogOpen = false;
            return new DialogState();
        }

        @Override
        public TextMessage sendMessage(String text) throws Error {
            if (!session.dialogOpen) {
                throw error("The dialog is not open");
            }
            TextMessage message = message(text, null);
            session.messages.add(message);
            return message;
        }

        @Override
        public void confirmMessage(String id) throws Error {
            synchronized (session.messages) {
                for (TextMessage message : session.messages) {
                    if (message.id.equals(id)) {
                        return;
                    }
                }
            }
            throw error("No message " + id);
        }

        @Override
        public List<TextMessage> getMessageHistory(short from, short count) {
            List<TextMessage> newestFirst;
            synchronized (session.messages) {
                newestFirst = new ArrayList<>(session.messages);
            }
            Collections.reverse(newestFirst);
            int start = Math.min(from, newestFirst.size());
            return new ArrayList<>(newestFirst.subList(start, Math.min(start + count, newestFirst.size())));
        }
    }

    private class VisitorService implements Visitor.Iface {
        private final Session session;

        VisitorService(Session session) {
            this.session = session;
        }

        @Override
        public void setName(String name) {
            session.name = name;
        }
    }
}
