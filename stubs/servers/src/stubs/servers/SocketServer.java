// Stands in for the app's socket.io server (user rooms, chat and group events): netty-socketio on the socket_url port.
package stubs.servers;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SocketServer {

    /** One socket event; runs under the Backend's lock. data is the emitted JSON object (empty when none). */
    public interface EventHandler {
        void on(SocketIOClient client, Map<String, Object> data, AckRequest ack);
    }

    private static final String USER_KEY = "user_id";

    private final Backend backend;
    private final SocketIOServer server;
    private final Map<Long, Set<UUID>> clientsByUser = new ConcurrentHashMap<>();

    SocketServer(Backend backend, String host, int port) {
        this.backend = backend;
        Configuration cfg = new Configuration();
        cfg.setHostname(host);
        cfg.setPort(port);
        SocketConfig sc = new SocketConfig();
        sc.setReuseAddress(true);
        cfg.setSocketConfig(sc);
        // no upgrade to websocket: with the app's client it held back a first emit in about 1 connection in 100
        cfg.setTransports(Transport.POLLING);
        server = new SocketIOServer(cfg);
        server.addDisconnectListener(this::forget);
        backend.onSocket("globalUsersRoom", this::joinUserRoom);
        backend.attach(this);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop();
    }

    /** Registers an event; areas use Api.onSocket, which also works before this server exists. */
    @SuppressWarnings("unchecked")
    void on(String event, EventHandler h) {
        server.addEventListener(event, Map.class, (client, data, ack) -> {
            synchronized (backend) {
                h.on(client, data == null ? new LinkedHashMap<>() : (Map<String, Object>) data, ack);
            }
        });
    }

    /** {id, name, profile_image, device_id}: joins the client to the user's room; ack (null, {"user_id": customer id}). */
    private void joinUserRoom(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        long id = toLong(data.get("id"));
        if (backend.user(id) == null) {
            if (ack.isAckRequested()) ack.sendAckData("User not found");
            return;
        }
        forget(client);
        client.set(USER_KEY, id);
        client.joinRoom(room(id));
        clientsByUser.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(client.getSessionId());
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("user_id", customerId(id));
        if (ack.isAckRequested()) ack.sendAckData(null, reply);
    }

    private void forget(SocketIOClient client) {
        Long id = client.get(USER_KEY);
        if (id == null) return;
        client.leaveRoom(room(id));
        Set<UUID> s = clientsByUser.get(id);
        if (s != null) s.remove(client.getSessionId());
    }

    /** The id the socket side knows a user by (the app compares it with chat "customer" ids). */
    public static String customerId(long userId) {
        return String.valueOf(userId);
    }

    /** The user a client joined as (globalUsersRoom), or null. */
    public static Long userOf(SocketIOClient client) {
        return client.get(USER_KEY);
    }

    public static String room(long userId) {
        return "user_" + userId;
    }

    /** Sends an event to every connected client of this user; data arrives in the app as a JSONObject (Map) or value. */
    public void pushToUser(long userId, String event, Object... data) {
        server.getRoomOperations(room(userId)).sendEvent(event, data);
    }

    public boolean isOnline(long userId) {
        Set<UUID> s = clientsByUser.get(userId);
        return s != null && !s.isEmpty();
    }

    public List<SocketIOClient> clientsOf(long userId) {
        List<SocketIOClient> out = new ArrayList<>();
        for (UUID id : clientsByUser.getOrDefault(userId, ConcurrentHashMap.newKeySet())) {
            SocketIOClient c = server.getClient(id);
            if (c != null) out.add(c);
        }
        return out;
    }

    /** The underlying server, for rooms other than a user's (group chats: getRoomOperations(room)). */
    public SocketIOServer server() {
        return server;
    }

    static long toLong(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
