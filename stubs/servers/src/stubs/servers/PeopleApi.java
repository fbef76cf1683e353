// Stands in for the app's people endpoints: friendships, follows, notifications, user search, phone-book sync and global search.
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class PeopleApi extends Api {

    static final int PER_PAGE = 10;
    /** Notification types as the app's notification list opens them. */
    public static final int NOTE_FEED_LIKE = 1, NOTE_FEED_COMMENT = 2, NOTE_FRIEND_REQUEST = 5, NOTE_FRIEND_ACCEPTED = 6, NOTE_FOLLOW = 11;
    /** The 12 categories of the global search, in the app's order. */
    public static final String[] SEARCH_KEYS = {"peoples", "events", "hotels", "restaurants", "theme_parks", "shopping_malls",
            "entertainment_hubs", "tourist_places", "business_centers", "news", "posts", "mosques"};

    /** A friend request (status 0) or a friendship (status 1). */
    static final class Friendship {
        final long id, from, to;
        int status;
        final String createdAt = Backend.now();

        Friendship(long id, long from, long to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }
    }

    static final class Follow {
        final long follower, followee;
        final String createdAt = Backend.now();

        Follow(long follower, long followee) {
            this.follower = follower;
            this.followee = followee;
        }
    }

    /** A phone-book entry of one user, as user/sync/phone_book answers it. */
    static final class Contact {
        final long id, owner;
        final String name, mobile, type, createdAt = Backend.now();
        int invited;

        Contact(long id, long owner, String name, String mobile, String type) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.mobile = mobile;
            this.type = type;
        }
    }

    final List<Friendship> friendships = new ArrayList<>();
    final List<Follow> follows = new ArrayList<>();
    final List<JsonObject> notifications = new ArrayList<>();
    final List<Contact> contacts = new ArrayList<>();
    private final Map<String, BiFunction<String, UserRecord, List<JsonObject>>> searchSources = new LinkedHashMap<>();

    public PeopleApi(Backend backend) {
        super(backend);
        get("user/friends/list", this::friendIdList);
        post("send/friend/request", this::sendRequest);
        post("accept/friend/request", this::acceptRequest);
        post("reject/friend/request", this::rejectRequest);
        post("unfriend/user", this::unfriend);
        post("follow/user", r -> follow(r, true));
        post("unfollow/user", r -> follow(r, false));
        post("friend/listings", this::friends);
        post("follower/listings", this::followers);
        post("friend/request/listings", this::requests);
        get("users/search", this::searchUsers);
        get("notifications/listing", this::notificationList);
        post("user/sync/phone_book", this::syncPhoneBook);
        post("user/send/invitation", this::invite);
        post("global/suggestions", this::globalSearch);
        searchSource("peoples", (term, viewer) -> {
            List<JsonObject> l = new ArrayList<>();
            for (UserRecord u : usersNamed(term, viewer)) l.add(friendRow(u, u.createdAt));
            return l;
        });
        onSocket("sendFriendRequest", (client, data, ack) -> {
            Long sender = SocketServer.userOf(client);
            long from = sender != null ? sender : Long.parseLong(String.valueOf(data.get("sender")));
            Friendship f = request(backend.user(from), backend.user(Long.parseLong(String.valueOf(data.get("request_to")))));
            if (ack.isAckRequested()) {
                JsonObject o = friendshipJson(f);
                ack.sendAckData(null, Response.GSON.fromJson(o, Map.class));
            }
        });
        backend.addUserDecorator(this::decorate);
    }

    // ---- for other areas ----

    /** The ids of a user's friends (accepted requests, both ways). */
    public Set<Long> friendIds(long userId) {
        Set<Long> s = new LinkedHashSet<>();
        for (Friendship f : friendships)
            if (f.status == 1 && (f.from == userId || f.to == userId)) s.add(f.from == userId ? f.to : f.from);
        return s;
    }

    /** Makes two users friends at once (seeding a scene). */
    public void befriend(long a, long b) {
        synchronized (backend) {
            Friendship f = new Friendship(backend.nextId("friendships"), a, b);
            f.status = 1;
            friendships.add(f);
        }
    }

    /** Adds a notification for userId (who is told, by actor, with the id the app opens). */
    public void notify(long userId, UserRecord actor, int type, String value, String text) {
        if (actor != null && actor.id == userId) return;
        JsonObject n = new JsonObject();
        n.addProperty("id", backend.nextId("notifications"));
        n.addProperty("user_id", userId);
        n.addProperty("notification_type", type);
        n.addProperty("value", value);
        n.addProperty("message", actor == null ? text : "<b>" + actor.name + "</b> " + text);
        n.addProperty("image", actor == null ? "" : actor.profileImage);
        n.addProperty("created_at", Backend.now());
        notifications.add(n);
    }

    /** Another area's items for a global-search category (one of SEARCH_KEYS), given the term and the caller. */
    public void searchSource(String key, BiFunction<String, UserRecord, List<JsonObject>> source) {
        searchSources.put(key, source);
    }

    /** The items whose name holds the term (any case), each as its area shows it: a search source's answer. */
    public static <T> List<JsonObject> named(Iterable<T> items, String term, Function<T, String> name, Function<T, JsonObject> view) {
        List<JsonObject> l = new ArrayList<>();
        for (T item : items) if (lower(name.apply(item)).contains(lower(term))) l.add(view.apply(item));
        return l;
    }

    // ---- friends ----

    Response friendIdList(Request r) {
        JsonArray ids = new JsonArray();
        for (long id : friendIds(r.requireUser().id)) ids.add(id);
        return Response.ok("Friend ids.", ids);
    }

    Response sendRequest(Request r) {
        UserRecord me = r.requireUser();
        Friendship f = request(me, userParam(r, "user_id"));
        return Response.ok("Friend request sent.", friendshipJson(f));
    }

    private Friendship request(UserRecord from, UserRecord to) {
        if (from == null || to == null) throw Response.fail(404, "User not found.");
        if (from.id == to.id) throw Response.invalid("user_id", "You cannot add yourself.");
        if (between(from.id, to.id) != null) throw Response.invalid("user_id", "A friend request already exists.");
        Friendship f = new Friendship(backend.nextId("friendships"), from.id, to.id);
        friendships.add(f);
        notify(to.id, from, NOTE_FRIEND_REQUEST, String.valueOf(from.id), "sent you a friend request.");
        return f;
    }

    /** Accepts the request that user_id sent to the caller. */
    Response acceptRequest(Request r) {
        UserRecord me = r.requireUser(), other = userParam(r, "user_id");
        Friendship f = between(me.id, other.id);
        if (f == null || f.status != 0 || f.to != me.id) throw Response.fail(404, "Friend request not found.");
        f.status = 1;
        notify(other.id, me, NOTE_FRIEND_ACCEPTED, String.valueOf(me.id), "accepted your friend request.");
        return Response.ok("Friend request accepted.", friendshipJson(f));
    }

    /** Rejects a request to the caller, or withdraws one the caller sent. */
    Response rejectRequest(Request r) {
        UserRecord me = r.requireUser(), other = userParam(r, "user_id");
        Friendship f = between(me.id, other.id);
        if (f == null || f.status != 0) throw Response.fail(404, "Friend request not found.");
        friendships.remove(f);
        return Response.ok("Friend request rejected.", null);
    }

    Response unfriend(Request r) {
        UserRecord me = r.requireUser(), other = userParam(r, "user_id");
        Friendship f = between(me.id, other.id);
        if (f == null || f.status != 1) throw Response.fail(404, "You are not friends.");
        friendships.remove(f);
        return Response.ok("Unfriended.", null);
    }

    Response follow(Request r, boolean follow) {
        UserRecord me = r.requireUser(), other = userParam(r, "user_id");
        Follow existing = null;
        for (Follow f : follows) if (f.follower == me.id && f.followee == other.id) existing = f;
        if (follow && existing == null) {
            if (me.id == other.id) throw Response.invalid("user_id", "You cannot follow yourself.");
            follows.add(new Follow(me.id, other.id));
            notify(other.id, me, NOTE_FOLLOW, String.valueOf(me.id), "started following you.");
        } else if (!follow && existing != null) follows.remove(existing);
        return Response.ok(follow ? "Followed." : "Unfollowed.", backend.userJson(other, me));
    }

    /** The caller's friends whose name contains term. */
    Response friends(Request r) {
        UserRecord me = r.requireUser();
        String term = lower(r.str("term"));
        List<JsonObject> rows = new ArrayList<>();
        for (Friendship f : friendships) {
            if (f.status != 1 || (f.from != me.id && f.to != me.id)) continue;
            UserRecord u = backend.user(f.from == me.id ? f.to : f.from);
            if (lower(u.name).contains(term)) rows.add(friendRow(u, f.createdAt));
        }
        return Response.ok("Friends.", Response.page(rows, r.integer("page", 1), PER_PAGE));
    }

    /** Who follows the caller, newest first, with is_following when the caller follows back. */
    Response followers(Request r) {
        UserRecord me = r.requireUser();
        String term = lower(r.str("term"));
        List<JsonObject> rows = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            Follow f = follows.get(i);
            if (f.followee != me.id) continue;
            UserRecord u = backend.user(f.follower);
            if (!lower(u.name).contains(term)) continue;
            JsonObject o = friendRow(u, f.createdAt);
            o.addProperty("from_user_id", u.id);
            o.addProperty("to_user_id", me.id);
            o.addProperty("is_following", isFollowing(me.id, u.id) ? 1 : 0);
            rows.add(o);
        }
        return Response.ok("Followers.", Response.page(rows, r.integer("page", 1), PER_PAGE));
    }

    /** Requests sent to the caller and still pending. */
    Response requests(Request r) {
        UserRecord me = r.requireUser();
        List<JsonObject> rows = new ArrayList<>();
        for (Friendship f : friendships) if (f.status == 0 && f.to == me.id) rows.add(friendshipJson(f));
        return Response.ok("Friend requests.", Response.page(rows, r.integer("page", 1), PER_PAGE));
    }

    Response searchUsers(Request r) {
        List<JsonObject> rows = new ArrayList<>();
        for (UserRecord u : usersNamed(r.str("term"), r.user())) rows.add(friendRow(u, u.createdAt));
        return Response.ok("Users.", Response.page(rows, r.integer("page", 1), PER_PAGE));
    }

    Response notificationList(Request r) {
        UserRecord me = r.requireUser();
        List<JsonObject> mine = new ArrayList<>();
        for (int i = notifications.size() - 1; i >= 0; i--)
            if (notifications.get(i).get("user_id").getAsLong() == me.id) mine.add(notifications.get(i));
        return Response.ok("Notifications.", Response.page(mine, r.integer("page", 1), PER_PAGE));
    }

    // ---- phone book ----

    /** Stores the caller's data[i][name|mobile|type] rows and answers each with the registered user whose dial code + mobile it is. */
    Response syncPhoneBook(Request r) {
        UserRecord me = r.requireUser();
        JsonArray out = new JsonArray();
        for (Map<String, String> row : r.rows("data")) {
            String mobile = row.getOrDefault("mobile", "").replaceAll("[^0-9]", "");
            if (mobile.isEmpty()) continue;
            Contact c = null;
            for (Contact k : contacts) if (k.owner == me.id && k.mobile.equals(mobile)) c = k;
            if (c == null) {
                c = new Contact(backend.nextId("contacts"), me.id, row.getOrDefault("name", ""), mobile, row.getOrDefault("type", "1"));
                contacts.add(c);
            }
            out.add(contactJson(c, me));
        }
        return Response.ok("Contacts synced.", out);
    }

    Response invite(Request r) {
        UserRecord me = r.requireUser();
        long id = r.longValue("id[0]", r.longValue("id", -1));
        for (Contact c : contacts)
            if (c.id == id && c.owner == me.id) {
                c.invited = 1;
                return Response.ok("Invitation sent to " + c.name + ".", contactJson(c, me));
            }
        throw Response.fail(404, "Contact not found.");
    }

    private JsonObject contactJson(Contact c, UserRecord me) {
        UserRecord reg = null;
        for (UserRecord u : backend.users()) if (u.id != me.id && (u.dialCode + u.mobile).equals(c.mobile)) reg = u;
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("mobile", c.mobile);
        o.addProperty("type", c.type);
        o.addProperty("invited", c.invited);
        o.addProperty("registered_user_id", reg == null ? 0 : reg.id);
        o.addProperty("profile_image", reg == null ? "" : reg.profileImage);
        // 0 nothing yet, 1 request pending, 2 friends
        Friendship f = reg == null ? null : between(me.id, reg.id);
        o.addProperty("is_friend", f == null ? 0 : f.status == 1 ? 2 : 1);
        o.addProperty("created_at", c.createdAt);
        o.addProperty("updated_at", c.createdAt);
        return o;
    }

    // ---- global search ----

    /** All 12 categories (filter empty) or one, each {data[], total, next_page_url}, 10 a page. */
    Response globalSearch(Request r) {
        String term = r.str("term") == null ? "" : r.str("term").trim(), filter = r.str("filter") == null ? "" : r.str("filter");
        int page = r.integer("page", 1);
        JsonObject data = new JsonObject();
        for (String key : SEARCH_KEYS) {
            if (!filter.isEmpty() && !filter.equals(key)) continue;
            BiFunction<String, UserRecord, List<JsonObject>> source = searchSources.get(key);
            List<JsonObject> all = source == null || term.isEmpty() ? new ArrayList<>() : source.apply(term, r.user());
            JsonObject p = Response.page(all, page, PER_PAGE);
            boolean more = p.get("more").getAsInt() == 1;
            if (more) p.addProperty("next_page_url", "global/suggestions?filter=" + key + "&page=" + (page + 1));
            else p.add("next_page_url", com.google.gson.JsonNull.INSTANCE);
            data.add(key, p);
        }
        return Response.ok("Search results.", data);
    }

    // ---- helpers ----

    private List<UserRecord> usersNamed(String term, UserRecord viewer) {
        String t = lower(term);
        List<UserRecord> l = new ArrayList<>();
        for (UserRecord u : backend.users())
            if ((viewer == null || u.id != viewer.id) && !u.name.isEmpty() && lower(u.name).contains(t)) l.add(u);
        return l;
    }

    private Friendship between(long a, long b) {
        for (Friendship f : friendships) if ((f.from == a && f.to == b) || (f.from == b && f.to == a)) return f;
        return null;
    }

    private boolean isFollowing(long follower, long followee) {
        for (Follow f : follows) if (f.follower == follower && f.followee == followee) return true;
        return false;
    }

    /** A user as the app's Friends rows read it (id and user_id are the user's id). */
    private JsonObject friendRow(UserRecord u, String createdAt) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("user_id", u.id);
        o.addProperty("customer_id", SocketServer.customerId(u.id));
        o.addProperty("name", u.name);
        o.addProperty("profile_image", u.profileImage);
        o.addProperty("created_at", createdAt);
        return o;
    }

    private JsonObject friendshipJson(Friendship f) {
        UserRecord from = backend.user(f.from);
        JsonObject o = friendRow(from, f.createdAt);
        o.addProperty("id", f.id);
        o.addProperty("from_user_id", f.from);
        o.addProperty("to_user_id", f.to);
        o.addProperty("status", f.status);
        return o;
    }

    /** Counts, is_followed and friendData (the friendship with the viewer) on every user JSON. */
    private void decorate(JsonObject json, UserRecord u, UserRecord viewer) {
        int followers = 0, following = 0, requests = 0;
        for (Follow f : follows) {
            if (f.followee == u.id) followers++;
            if (f.follower == u.id) following++;
        }
        for (Friendship f : friendships) if (f.status == 0 && f.to == u.id) requests++;
        json.addProperty("total_followers", followers);
        json.addProperty("total_following", following);
        json.addProperty("total_friends", friendIds(u.id).size());
        json.addProperty("total_friends_requests", requests);
        json.addProperty("is_followed", viewer != null && isFollowing(viewer.id, u.id) ? 1 : 0);
        Friendship f = viewer == null ? null : between(viewer.id, u.id);
        if (f != null) json.add("friendData", friendshipJson(f));
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
