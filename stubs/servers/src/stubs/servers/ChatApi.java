// Stands in for the app's chat backend: the general room, one-to-one messages, groups, and their socket.io events.
package stubs.servers;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Messages are kept newest last; each gets a time one second after the one before at the least,
 * so a message's time is a unique paging cursor. Group and general times are "yyyy-MM-dd
 * HH:mm:ss", one-to-one times ISO ("...T...Z"), as the app's parsers read them. Every socket event
 * answers its acknowledgement as (null, {..}) on success, ("reason") on refusal.
 */
public final class ChatApi extends Api {

    static final int PAGE = 20;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** A message of the general room, a group or a one-to-one chat (receiverId set). */
    public static final class Message {
        public long id, senderId, receiverId, groupId, memberId;
        public Instant at;
        public String message = "", lang = "", attachment = "", parentId = "", parentMessage = "";
        public int fileType;
        public double latitude, longitude;
        public boolean read;
        public final Set<Long> reportedBy = new LinkedHashSet<>();
    }

    public static final class Member {
        public long id, userId, invitationId;
        public String name = "", image = "";
        public int admin, creator, left, favorite;
    }

    public static final class Group {
        public long id, createdBy;
        public String name = "", coverImage = "", createdAt;
        public final List<Member> members = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();
    }

    public final List<Message> general = new ArrayList<>(), privates = new ArrayList<>();
    public final Map<Long, Group> groups = new LinkedHashMap<>();
    /** Reports made over the socket: {event, reporter, payload}. */
    public final List<Map<String, Object>> socketReports = new ArrayList<>();
    private Instant last = Instant.EPOCH;

    public ChatApi(Backend backend) {
        super(backend);
        post("general/message/listings", this::generalList);
        post("send/general/message", this::sendGeneral);
        post("report/general/message/spam", this::reportGeneral);
        post("private/message/listings", this::privateList);
        post("send/private/message", this::sendPrivate);
        post("recent/connected/users", this::recentUsers);
        post("user/group/create", this::createGroup);
        get("user/group/listing", this::groupList);
        post("user/group/details", r -> Response.ok("Group details", groupJson(group(r, false), r.requireUser())));
        get("user/group/participants/listing", this::participants);
        get("user/group/all_participants/listing", this::allParticipants);
        post("user/group/chat/history", this::groupHistory);
        post("send/message/in/group", this::sendGroup);
        post("user/group/mark/favorite", r -> favorite(r, 1));
        post("user/group/mark/unfavorite", r -> favorite(r, 0));
        post("report/group/message/spam", this::reportGroup);

        onSocket("userTyping", (c, d, ack) -> {
            Map<String, Object> out = new LinkedHashMap<>(d);
            backend.push(SocketServer.toLong(d.get("ref_receiver_id")), "userTypingListener", out);
            ok(ack, out);
        });
        onSocket("addNewParticipantInGroup", this::addParticipants);
        onSocket("makeGroupParticipantAdmin", (c, d, ack) -> setAdmin(c, d, ack, 1, "addedNewGroupAdmin"));
        onSocket("removeGroupAdmin", (c, d, ack) -> setAdmin(c, d, ack, 0, "groupAdminRemoved"));
        onSocket("removeParticipantFromGroup", this::removeParticipant);
        onSocket("leaveGroup", this::leaveGroup);
        onSocket("changeGroupName", (c, d, ack) -> change(c, d, ack, "group_name", "groupNameUpdated"));
        onSocket("changeGroupImage", (c, d, ack) -> change(c, d, ack, "group_image", "groupImageUpdated"));
        onSocket("deleteChatGroupHistory", this::deleteHistory);
        onSocket("reportGroupMessageSpam", this::socketReport);
        onSocket("openChatReportSpam", this::socketReport);
        // Presence: loggedInUser when a user joins the global room, loggedOutUser when the user's
        // last client leaves; the socket stand-in exists only once the servers start.
        Thread t = new Thread(() -> {
            while (backend.sockets() == null) try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (backend) { // after attach has registered the socket stand-in's own join
                backend.sockets().server().addEventListener("globalUsersRoom", Map.class, (c, d, ack) -> presence(c, true));
                backend.sockets().server().addDisconnectListener(c -> presence(c, false));
            }
        }, "chat-presence");
        t.setDaemon(true);
        t.start();
    }

    // ---- shared ----

    private synchronized Instant stamp() {
        Instant now = Instant.now();
        last = now.isAfter(last.plusSeconds(1)) ? now : last.plusSeconds(1);
        return last;
    }

    private static Instant parseTime(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return s.contains("T") ? Instant.from(ISO.parse(s)) : Instant.from(TIME.parse(s));
        } catch (RuntimeException e) {
            throw Response.invalid("created_at", "The date is invalid.");
        }
    }

    /** A page newest first: "old"/"oldest" before the cursor (the latest when none), "newest" after it; null when empty. */
    private static JsonArray page(List<Message> list, String type, String cursor, java.util.function.Function<Message, JsonObject> json) {
        Instant c = parseTime(cursor);
        JsonArray out = new JsonArray();
        for (int i = list.size() - 1; i >= 0 && out.size() < PAGE; i--) {
            Message m = list.get(i);
            boolean take = c == null || ("newest".equals(type) ? m.at.isAfter(c) : m.at.isBefore(c));
            if (take) out.add(json.apply(m));
        }
        return out.size() == 0 ? null : out;
    }

    private Message newMessage(Request r, UserRecord u) {
        Message m = new Message();
        m.id = backend.nextId("messages");
        m.senderId = u.id;
        m.at = stamp();
        m.message = r.str("message") == null ? "" : r.str("message");
        m.lang = r.str("message_locale") == null ? "" : r.str("message_locale");
        m.fileType = r.integer("file_type", 0);
        m.parentId = r.str("parent_id") == null ? "" : r.str("parent_id");
        m.parentMessage = r.str("parent_message") == null ? "" : r.str("parent_message");
        m.attachment = r.str("attachment_file") != null ? r.str("attachment_file") : r.str("original_attachment_name") == null ? "" : r.str("original_attachment_name");
        try {
            m.latitude = Double.parseDouble(r.str("latitude"));
            m.longitude = Double.parseDouble(r.str("longitude"));
        } catch (RuntimeException e) {
            m.latitude = m.longitude = 0;
        }
        if (m.message.trim().isEmpty()) throw Response.invalid("message", "The message field is required.");
        return m;
    }

    /** The fields NewChat and the Room Chat entity both read (ids as they parse them). */
    private JsonObject messageJson(Message m, boolean iso) {
        UserRecord s = backend.user(m.senderId);
        JsonObject o = new JsonObject();
        o.addProperty("sender_id", String.valueOf(m.senderId));
        o.addProperty("sender_name", s == null ? "" : s.name);
        o.addProperty("sender_image", s == null ? "" : s.profileImage);
        o.addProperty("message", m.message);
        o.addProperty("lang", m.lang);
        o.addProperty("file_type", m.fileType);
        o.addProperty("attachment_file", m.attachment);
        o.addProperty("is_attachment", m.fileType == 1 ? "1" : "0");
        o.addProperty("parent_id", m.parentId);
        o.addProperty("parent_message", m.parentMessage);
        o.addProperty("latitude", m.latitude);
        o.addProperty("longitude", m.longitude);
        o.addProperty("total_spam_reports", m.reportedBy.size());
        o.addProperty("created_at", (iso ? ISO : TIME).format(m.at));
        o.add("sender", friendJson(s, 0));
        return o;
    }

    /** A user as the Friends entity reads it (customer_id is the socket's id for the user). */
    private JsonObject friendJson(UserRecord u, long memberId) {
        JsonObject o = new JsonObject();
        if (u == null) return o;
        o.addProperty("customer_id", SocketServer.customerId(u.id));
        o.addProperty("user_id", u.id);
        o.addProperty("id", memberId == 0 ? u.id : memberId);
        o.addProperty("name", u.name);
        o.addProperty("profile_image", u.profileImage);
        return o;
    }

    private static void ok(AckRequest ack, Object data) {
        if (ack.isAckRequested()) ack.sendAckData(null, data);
    }

    private static void refuse(AckRequest ack, String why) {
        if (ack.isAckRequested()) ack.sendAckData(why);
    }

    /** A Gson tree as plain Java values (Long for integers), which the socket stand-in sends as JSON. */
    static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) m.put(x.getKey(), plain(x.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) l.add(plain(x));
            return l;
        }
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        if (e.getAsJsonPrimitive().isString()) return e.getAsString();
        String n = e.getAsNumber().toString();
        return n.contains(".") || n.contains("E") ? (Object) e.getAsDouble() : (Object) e.getAsLong();
    }

    private void presence(SocketIOClient client, boolean in) {
        synchronized (backend) {
            Long id = SocketServer.userOf(client);
            UserRecord u = id == null ? null : backend.user(id);
            if (u == null || (!in && backend.sockets().isOnline(id))) return;
            JsonObject o = friendJson(u, 0);
            o.addProperty("id", SocketServer.customerId(u.id));
            o.addProperty("isOnline", in);
            for (UserRecord other : backend.users())
                if (other.id != u.id && backend.sockets().isOnline(other.id))
                    backend.push(other.id, in ? "loggedInUser" : "loggedOutUser", plain(o));
        }
    }

    // ---- general room ----

    Response generalList(Request r) {
        r.requireUser();
        return Response.ok("General messages", page(general, r.str("order_by"), r.str("created_at"), m -> generalJson(m)));
    }

    private JsonObject generalJson(Message m) {
        JsonObject o = messageJson(m, false);
        o.addProperty("id", String.valueOf(m.id));
        return o;
    }

    Response sendGeneral(Request r) {
        Message m = newMessage(r, r.requireUser());
        general.add(m);
        JsonObject o = generalJson(m);
        SocketServer s = backend.sockets();
        if (s != null) s.server().getBroadcastOperations().sendEvent("newGeneralMessage", plain(o));
        return Response.ok("Message sent", o);
    }

    Response reportGeneral(Request r) {
        UserRecord u = r.requireUser();
        long id = r.longValue("message_id", -1);
        for (Message m : general)
            if (m.id == id) {
                if (m.senderId == u.id) throw Response.fail(422, "You cannot report your own message.");
                m.reportedBy.add(u.id);
                return Response.ok("Message reported", generalJson(m));
            }
        throw Response.fail(404, "Message not found.");
    }

    // ---- one-to-one ----

    private JsonObject privateJson(Message m) {
        JsonObject o = messageJson(m, true);
        o.addProperty("_id", String.valueOf(m.id));
        o.addProperty("send_by", SocketServer.customerId(m.senderId));
        o.addProperty("is_read", m.read ? 1 : 0);
        o.add("receiver", friendJson(backend.user(m.receiverId), 0));
        return o;
    }

    private static boolean between(Message m, long a, long b) {
        return (m.senderId == a && m.receiverId == b) || (m.senderId == b && m.receiverId == a);
    }

    Response privateList(Request r) {
        UserRecord u = r.requireUser();
        UserRecord other = userParam(r, "receiver_id");
        List<Message> chat = new ArrayList<>();
        for (Message m : privates)
            if (between(m, u.id, other.id)) {
                chat.add(m);
                if (m.receiverId == u.id) m.read = true;
            }
        return Response.ok("Messages", page(chat, r.str("order_by"), r.str("created_at"), this::privateJson));
    }

    Response sendPrivate(Request r) {
        UserRecord u = r.requireUser();
        UserRecord other = userParam(r, "receiver_id");
        if (other.id == u.id) throw Response.invalid("receiver_id", "You cannot message yourself.");
        Message m = newMessage(r, u);
        m.receiverId = other.id;
        if ("1".equals(r.str("is_location"))) m.fileType = 4; // the location kind, as a group's file_type 4
        privates.add(m);
        JsonObject o = privateJson(m);
        backend.push(other.id, "newMessageForUser", plain(o));
        return Response.ok("Message sent", o);
    }

    /** Everyone the caller has messages with, the latest conversation first. */
    Response recentUsers(Request r) {
        UserRecord u = r.requireUser();
        Map<Long, Message> lastWith = new LinkedHashMap<>();
        for (Message m : privates)
            if (m.senderId == u.id || m.receiverId == u.id) {
                long other = m.senderId == u.id ? m.receiverId : m.senderId;
                lastWith.remove(other);
                lastWith.put(other, m);
            }
        List<Long> order = new ArrayList<>(lastWith.keySet());
        JsonArray out = new JsonArray();
        for (int i = order.size() - 1; i >= 0; i--) {
            Message m = lastWith.get(order.get(i));
            UserRecord other = backend.user(order.get(i));
            JsonObject o = new JsonObject();
            o.addProperty("id", SocketServer.customerId(other.id));
            o.addProperty("name", other.name);
            o.addProperty("profile_image", other.profileImage);
            JsonObject body = new JsonObject();
            body.addProperty("message", m.message);
            body.addProperty("createdAt", ISO.format(m.at));
            body.addProperty("send_by", SocketServer.customerId(m.senderId));
            o.add("body", body);
            int unread = 0;
            for (Message x : privates) if (x.senderId == other.id && x.receiverId == u.id && !x.read) unread++;
            o.addProperty("unread_count", unread);
            o.add("sender", friendJson(backend.user(m.senderId), 0));
            o.add("receiver", friendJson(backend.user(m.receiverId), 0));
            o.addProperty("isOnline", backend.sockets() != null && backend.sockets().isOnline(other.id));
            out.add(o);
        }
        return Response.ok("Recent users", out);
    }

    // ---- groups ----

    private Member member(Group g, long userId) {
        for (Member m : g.members) if (m.userId == userId) return m;
        return null;
    }

    private Group group(Request r, boolean active) {
        UserRecord u = r.requireUser();
        Group g = groups.get(r.longValue("group_id", -1));
        Member m = g == null ? null : member(g, u.id);
        if (m == null) throw Response.fail(404, "Group not found.");
        if (active && m.left == 1) throw Response.fail(403, "You are no longer a participant of this group.");
        return g;
    }

    private List<Member> active(Group g) {
        List<Member> out = new ArrayList<>();
        for (Member m : g.members) if (m.left == 0) out.add(m);
        return out;
    }

    private JsonObject memberJson(Member m) {
        JsonObject o = m.userId != 0 ? friendJson(backend.user(m.userId), m.id) : new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("name", m.name);
        o.addProperty("profile_image", m.image);
        o.addProperty("is_admin", m.admin);
        o.addProperty("is_group_creator", m.creator);
        return o;
    }

    /** The group as the Group model reads it, seen by viewer. */
    JsonObject groupJson(Group g, UserRecord viewer) {
        Member me = member(g, viewer.id);
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("user_id", viewer.id);
        o.addProperty("is_admin", me == null ? 0 : me.admin);
        o.addProperty("is_favorite", me == null ? 0 : me.favorite);
        o.addProperty("is_group_creator", me == null ? 0 : me.creator);
        o.addProperty("is_deleted", me == null ? 1 : me.left);
        o.addProperty("chat_group_user_id", me == null ? 0 : me.id);
        List<Member> act = active(g);
        int admins = 0;
        for (Member m : act) admins += m.admin;
        o.addProperty("total_participants", act.size());
        o.addProperty("total_admins", admins);
        if (!g.messages.isEmpty()) o.add("last_message", groupMessageJson(g, g.messages.get(g.messages.size() - 1)));
        o.addProperty("group_name", g.name);
        o.addProperty("cover_image", g.coverImage);
        UserRecord creator = backend.user(g.createdBy);
        o.addProperty("created_by_name", creator == null ? "" : creator.name);
        o.addProperty("created_at", g.createdAt);
        o.addProperty("created_by", g.createdBy);
        o.add("participants", firstParticipants(g));
        return o;
    }

    private JsonArray firstParticipants(Group g) {
        JsonArray a = new JsonArray();
        for (Member m : active(g)) if (a.size() < 3) a.add(memberJson(m));
        return a;
    }

    private JsonObject groupMessageJson(Group g, Message m) {
        JsonObject o = messageJson(m, false);
        o.addProperty("id", m.id);
        o.addProperty("chat_group_id", g.id);
        o.addProperty("chat_group_user_id", m.memberId);
        o.addProperty("group_name", g.name);
        UserRecord s = backend.user(m.senderId);
        o.addProperty("name", s == null ? "" : s.name);
        o.addProperty("profile_image", s == null ? "" : s.profileImage);
        return o;
    }

    /** Sends an event to every registered member still in the group (and to extra users). */
    private void pushGroup(Group g, String event, Object data, long... extra) {
        Set<Long> to = new LinkedHashSet<>();
        for (Member m : active(g)) if (m.userId != 0) to.add(m.userId);
        for (long x : extra) to.add(x);
        for (long id : to) backend.push(id, event, data);
    }

    private Member addMember(Group g, long userId, long invitationId, String name, String image) {
        Member m = userId != 0 ? member(g, userId) : null;
        if (m == null) {
            m = new Member();
            m.id = backend.nextId("group_members");
            g.members.add(m);
        }
        m.userId = userId;
        m.invitationId = invitationId;
        UserRecord u = userId == 0 ? null : backend.user(userId);
        m.name = u != null ? u.name : name == null ? "" : name;
        m.image = u != null ? u.profileImage : image == null ? "" : image;
        m.left = 0;
        m.admin = 0;
        return m;
    }

    Response createGroup(Request r) {
        UserRecord u = r.requireUser();
        String name = required(r, "group_name");
        List<Map<String, String>> rows = r.rows("participants");
        if (rows.isEmpty()) throw Response.invalid("participants", "The participants field is required.");
        Group g = new Group();
        g.id = backend.nextId("groups");
        g.name = name;
        g.coverImage = r.str("cover_image") == null ? "" : r.str("cover_image");
        g.createdBy = u.id;
        g.createdAt = Backend.now();
        Member me = addMember(g, u.id, 0, null, null);
        me.admin = me.creator = 1;
        for (Map<String, String> row : rows) {
            long id = SocketServer.toLong(row.get("user_id"));
            if (id > 0 && backend.user(id) == null) throw Response.fail(404, "User not found.");
            addMember(g, Math.max(id, 0), SocketServer.toLong(row.get("user_invitation_id")), null, null);
        }
        groups.put(g.id, g);
        for (Member m : active(g)) if (m.userId != 0) backend.push(m.userId, "newGroupCreated", plain(groupJson(g, backend.user(m.userId))));
        return Response.ok("Group created", groupJson(g, u));
    }

    /** The caller's groups (also those left, until their history is deleted), latest activity first. */
    Response groupList(Request r) {
        UserRecord u = r.requireUser();
        List<Group> mine = new ArrayList<>();
        for (Group g : groups.values()) if (member(g, u.id) != null) mine.add(g);
        mine.sort((a, b) -> activity(b).compareTo(activity(a)));
        List<JsonObject> out = new ArrayList<>();
        for (Group g : mine) out.add(groupJson(g, u));
        return Response.ok("Groups", Response.page(out, r.integer("page", 1), AccountApi.PER_PAGE));
    }

    private String activity(Group g) {
        return g.messages.isEmpty() ? g.createdAt : TIME.format(g.messages.get(g.messages.size() - 1).at);
    }

    /** Every participant, the caller too: the app skips the caller's row and puts its own on top, and "total" counts it. */
    Response participants(Request r) {
        Group g = group(r, false);
        List<JsonObject> out = new ArrayList<>();
        for (Member m : active(g)) out.add(memberJson(m));
        return Response.ok("Participants", Response.page(out, r.integer("page", 1), AccountApi.PER_PAGE));
    }

    /** Every participant as a phone contact row: registered ones by registered_user_id, invited ones by id. */
    Response allParticipants(Request r) {
        Group g = group(r, false);
        JsonArray out = new JsonArray();
        for (Member m : active(g)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", m.invitationId);
            o.addProperty("registered_user_id", m.userId);
            o.addProperty("name", m.name);
            o.addProperty("profile_image", m.image);
            out.add(o);
        }
        return Response.ok("Participants", out);
    }

    Response groupHistory(Request r) {
        Group g = group(r, false);
        return Response.ok("Messages", page(g.messages, r.str("type"), r.str("date"), m -> groupMessageJson(g, m)));
    }

    Response sendGroup(Request r) {
        Group g = group(r, true);
        UserRecord u = r.user();
        Message m = newMessage(r, u);
        m.groupId = g.id;
        m.memberId = member(g, u.id).id;
        g.messages.add(m);
        JsonObject o = groupMessageJson(g, m);
        JsonObject event = o.deepCopy();
        JsonArray ids = new JsonArray();
        for (Member x : active(g)) if (x.userId != 0) ids.add(x.userId);
        event.add("participants", ids);
        // The group list reads the flat fields as a Chat ("message" its text), the room the chat
        // under "message": no one payload holds both, so each member gets the flat shape and each
        // but the sender (whose room shows the send's answer) the wrapped one after it.
        JsonObject wrapped = new JsonObject();
        wrapped.add("message", o);
        for (Member x : active(g))
            if (x.userId != 0) {
                backend.push(x.userId, "newGroupMessage", plain(event));
                if (x.userId != u.id) backend.push(x.userId, "newGroupMessage", plain(wrapped));
            }
        return Response.ok("Message sent", o);
    }

    Response favorite(Request r, int value) {
        Group g = group(r, false);
        Member me = member(g, r.user().id);
        me.favorite = value;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("group_id", g.id);
        e.put("chat_group_user_id", me.id);
        e.put("action", value);
        backend.push(me.userId, "groupFavoriteUpdate", e);
        return Response.ok(value == 1 ? "Group marked as favorite" : "Group removed from favorites", groupJson(g, r.user()));
    }

    Response reportGroup(Request r) {
        Group g = group(r, false);
        long id = r.longValue("message_id", -1);
        for (Message m : g.messages)
            if (m.id == id) {
                m.reportedBy.add(r.user().id);
                return Response.ok("Message reported", groupMessageJson(g, m));
            }
        throw Response.fail(404, "Message not found.");
    }

    // ---- group socket events ----

    /** The event's group and the caller's membership in it, or null after refusing the ack. */
    private Member caller(SocketIOClient c, Map<String, Object> d, AckRequest ack, boolean admin) {
        Long uid = SocketServer.userOf(c);
        Group g = groups.get(SocketServer.toLong(d.get("group_id")));
        Member me = uid == null || g == null ? null : member(g, uid);
        if (me == null || me.left == 1) {
            refuse(ack, "Not a participant of this group");
            return null;
        }
        if (admin && me.admin != 1) {
            refuse(ack, "Only admins can do this");
            return null;
        }
        return me;
    }

    private Member memberById(Group g, long id) {
        for (Member m : g.members) if (m.id == id) return m;
        return null;
    }

    private void addParticipants(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
        if (caller(c, d, ack, true) == null) return;
        Group g = groups.get(SocketServer.toLong(d.get("group_id")));
        JsonArray added = new JsonArray();
        for (JsonElement e : JsonParser.parseString(String.valueOf(Response.GSON.toJson(d.get("participants")))).getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject();
            long uid = p.has("user_id") ? p.get("user_id").getAsLong() : 0;
            if (uid != 0 && backend.user(uid) == null) continue;
            Member m = addMember(g, uid, p.has("user_invitation_id") ? p.get("user_invitation_id").getAsLong() : 0,
                    p.has("name") ? p.get("name").getAsString() : "", p.has("image") && !p.get("image").isJsonNull() ? p.get("image").getAsString() : "");
            added.add(memberJson(m));
            if (uid != 0) backend.push(uid, "newGroupCreated", plain(groupJson(g, backend.user(uid))));
        }
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("group_id", g.id);
        e.put("participants", plain(added));
        pushGroup(g, "newParticipantInGroup", e);
        ok(ack, e);
    }

    private void setAdmin(SocketIOClient c, Map<String, Object> d, AckRequest ack, int value, String event) {
        if (caller(c, d, ack, true) == null) return;
        Group g = groups.get(SocketServer.toLong(d.get("group_id")));
        Member m = memberById(g, SocketServer.toLong(d.get("chat_group_user_id")));
        if (m == null || m.left == 1 || m.admin == value) {
            refuse(ack, "No such participant to change");
            return;
        }
        m.admin = value;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("group_id", g.id);
        e.put("chat_group_user_id", m.id);
        pushGroup(g, event, e);
        ok(ack, e);
    }

    private void removeParticipant(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
        Member admin = caller(c, d, ack, true);
        if (admin == null) return;
        Group g = groups.get(SocketServer.toLong(d.get("group_id")));
        Member m = memberById(g, SocketServer.toLong(d.get("participant_id")));
        if (m == null || m.left == 1) {
            refuse(ack, "No such participant");
            return;
        }
        int wasAdmin = m.admin;
        m.left = 1;
        m.admin = 0;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("group_id", g.id);
        e.put("participant_id", m.id);
        e.put("is_admin", wasAdmin);
        e.put("new_participants", plain(firstParticipants(g)));
        // the ack first: the admin's screen drops the row on it, and the event then keeps every screen's counts
        ok(ack, e);
        pushGroup(g, "participantRemovedFromGroup", e, m.userId);
    }

    private void leaveGroup(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
        Member me = caller(c, d, ack, false);
        if (me == null) return;
        Group g = groups.get(SocketServer.toLong(d.get("group_id")));
        int wasAdmin = me.admin;
        me.left = 1;
        me.admin = 0;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("group_id", g.id);
        e.put("chat_group_user_id", me.id);
        e.put("is_admin", wasAdmin);
        pushGroup(g, "groupLeaveByParticipant", e, me.userId);
        ok(ack, e);
    }

    private void change(SocketIOClient c, Map<String, Object> d, AckRequest ack, String key, String event) {
        if (caller(c, d, ack, false) == null) return;
        Group g = groups.get(SocketServer.toLong(d.get("group_id")));
        String value = d.get(key) == null ? "" : String.valueOf(d.get(key)).trim();
        if (value.isEmpty()) {
            refuse(ack, "The " + key.replace('_', ' ') + " is required");
            return;
        }
        if (key.equals("group_name")) g.name = value;
        else g.coverImage = value;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("group_id", g.id);
        e.put(key, value);
        pushGroup(g, event, e);
        ok(ack, e);
    }

    /** A participant who left drops the group from their list. */
    private void deleteHistory(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
        Long uid = SocketServer.userOf(c);
        Group g = groups.get(SocketServer.toLong(d.get("group_id")));
        Member me = uid == null || g == null ? null : member(g, uid);
        if (me == null || me.left == 0) {
            refuse(ack, "Leave the group first");
            return;
        }
        g.members.remove(me);
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("group_id", g.id);
        ok(ack, e);
    }

    private void socketReport(SocketIOClient c, Map<String, Object> d, AckRequest ack) {
        Map<String, Object> rep = new LinkedHashMap<>(d);
        rep.put("reporter", SocketServer.userOf(c));
        socketReports.add(rep);
        ok(ack, true);
    }
}
