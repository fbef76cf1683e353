// Stands in for the app's feed endpoints: posts, likes, shares, reports, comments and replies, hashtags, check-in places, and the caller's feed actions.
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Posts are public. Lists come newest first, ten at a time; "oldest" pages to posts published before
 * the cursor, "newest" to posts published after it. Every like, comment, reply, share and delete is pushed
 * to all socket clients as "socketEvent" with the new counts.
 */
public final class FeedApi extends Api {

    static final int PER_PAGE = 10;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern HASH_TAG = Pattern.compile("#(\\w+)");
    /** checkin/suggestions keys, each with its seed file and (for the malls seed) its category. */
    private static final String[][] PLACE_KINDS = {{"events", "events.json", ""}, {"hotels", "hotels.json", ""},
            {"mosques", "mosques.json", ""}, {"restaurants", "restaurants.json", ""}, {"theme_parks", "theme_parks.json", ""},
            {"shopping_malls", "malls.json", "61"}, {"entertainment_hubs", "malls.json", "62"},
            {"tourist_places", "malls.json", "63"}, {"business_centers", "malls.json", "64"}};

    public static final class Post {
        public final String id;
        public final long userId;
        public final String publishDate;
        public String description = "", locale = "en", messageLocale = "en", mapImage = "";
        public String checkInAttribute = "", checkInAttributeId = "";
        public JsonObject checkIn;
        public int countryId;
        public Integer cityId;
        public final List<Integer> tagIds = new ArrayList<>();
        public final List<Long> tagFriendIds = new ArrayList<>();
        public final List<String> hashTagIds = new ArrayList<>();
        public final JsonArray gallery = new JsonArray();
        public final Set<Long> likes = new LinkedHashSet<>(), sharers = new LinkedHashSet<>();
        public final Map<Long, String> reports = new LinkedHashMap<>();
        public int shares;

        Post(String id, long userId, String publishDate) {
            this.id = id;
            this.userId = userId;
            this.publishDate = publishDate;
        }
    }

    public static final class Comment {
        public final String id, feedId, parentId, createdAt, description;
        public final long userId;
        public final Set<Long> likes = new LinkedHashSet<>();

        Comment(String id, String feedId, String parentId, long userId, String description, String createdAt) {
            this.id = id;
            this.feedId = feedId;
            this.parentId = parentId;
            this.userId = userId;
            this.description = description;
            this.createdAt = createdAt;
        }
    }

    public final List<Post> posts = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    /** Hashtag name (lower case) to its id. */
    private final Map<String, String> hashTags = new LinkedHashMap<>();
    private final List<JsonObject> cities;
    private LocalDateTime lastTime = LocalDateTime.MIN;

    public FeedApi(Backend backend) {
        super(backend);
        cities = backend.seed("cities.json");
        post("feed/carts", this::feedActions);
        post("feed/listings", this::feeds);
        post("city/feed/listings", this::cityFeeds);
        post("feed/city/listings", this::feedCities);
        post("feed/details", this::details);
        post("submit/post", this::submit);
        delete("delete/post", this::deletePost);
        post("like/feed", r -> like(r, true));
        delete("unlike/feed", r -> like(r, false));
        post("share/feed", this::share);
        post("report/feed", this::report);
        post("feed/comment/listings", r -> commentList(r, null));
        post("feed/comment/reply/listings", r -> commentList(r, required(r, "feed_comment_id")));
        post("submit/feed/comment", r -> comment(r, null));
        post("reply/feed/comment", r -> comment(r, required(r, "feed_comment_id")));
        post("like/feed/comment", r -> likeComment(r, true));
        delete("unlike/feed/comment", r -> likeComment(r, false));
        post("hash/tag/listings", this::hashTagList);
        post("checkin/suggestions", this::placeSuggestions);
        get("city/country_wise/list", this::countryCities);
        PeopleApi people = backend.area(PeopleApi.class);
        if (people != null) people.searchSource("posts", (term, viewer) -> {
            List<JsonObject> out = new ArrayList<>();
            for (int i = posts.size() - 1; i >= 0; i--)
                if (lower(posts.get(i).description).contains(lower(term))) out.add(json(posts.get(i)));
            return out;
        });
    }

    // ---- for tests and other areas ----

    /** Publishes a post as the given user, the way submit/post does. */
    public synchronized Post addPost(UserRecord u, String description, Integer cityId, List<Integer> tagIds) {
        Post p = newPost(u, description);
        p.cityId = cityId;
        if (cityId != null) p.countryId = cityCountry(cityId);
        if (tagIds != null) p.tagIds.addAll(tagIds);
        return p;
    }

    public synchronized Post post(String id) {
        for (Post p : posts) if (p.id.equals(id)) return p;
        return null;
    }

    // ---- routes ----

    /** What the caller has done on the feed, as the app's FeedActions reads it; tags are the caller's interests. */
    Response feedActions(Request r) {
        UserRecord u = r.requireUser();
        JsonObject data = new JsonObject();
        JsonArray tags = new JsonArray();
        for (int id : u.tagIds) tags.add(id);
        data.add("tags", tags);
        JsonArray likes = new JsonArray(), shares = new JsonArray(), reports = new JsonArray(), commentLikes = new JsonArray();
        for (Post p : posts) {
            if (p.likes.contains(u.id)) likes.add(p.id);
            if (p.sharers.contains(u.id)) shares.add(p.id);
            if (p.reports.containsKey(u.id)) reports.add(p.id);
        }
        for (Comment c : comments) if (c.likes.contains(u.id)) commentLikes.add(c.id);
        data.add("feedLikes", likes);
        data.add("feedShares", shares);
        data.add("feedReports", reports);
        data.add("feedCommentsLikes", commentLikes);
        JsonArray following = new JsonArray();
        PeopleApi people = backend.area(PeopleApi.class);
        if (people != null) for (PeopleApi.Follow f : people.follows) if (f.follower == u.id) following.add(f.followee);
        data.add("following", following);
        return Response.ok("Feed actions.", data);
    }

    /**
     * auto_filter 1 is the whole feed. Otherwise each non-empty list (cities, tags, users, hashtags)
     * must match, any of its values; city_wise 1 keeps posts that name a city.
     */
    Response feeds(Request r) {
        List<Integer> cityIds = ints(r.list("city_id")), tagIds = ints(r.list("tag_id"));
        List<Long> userIds = longs(r.list("user_id"));
        List<String> hashIds = nonEmpty(r.list("hash_tag_id"));
        boolean auto = r.integer("auto_filter", 0) == 1, cityWise = r.integer("city_wise", 0) == 1;
        return page(r, p -> (!cityWise || p.cityId != null)
                && (auto || ((cityIds.isEmpty() || cityIds.contains(p.cityId))
                && (tagIds.isEmpty() || !Collections.disjoint(tagIds, p.tagIds))
                && (userIds.isEmpty() || userIds.contains(p.userId))
                && (hashIds.isEmpty() || !Collections.disjoint(hashIds, p.hashTagIds)))));
    }

    /** One city's posts (the tag and user lists the app adds only rank a real feed; here they change nothing). */
    Response cityFeeds(Request r) {
        List<Integer> cityIds = ints(r.list("city_id"));
        return page(r, p -> p.cityId != null && cityIds.contains(p.cityId));
    }

    /** Cities for the feed filter, by name. */
    Response feedCities(Request r) {
        String term = lower(r.str("term"));
        JsonArray out = new JsonArray();
        for (JsonObject c : cities) {
            if (!lower(c.get("city_name").getAsString()).contains(term)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", c.get("id").getAsInt());
            o.addProperty("name", c.get("city_name").getAsString());
            o.addProperty("country_name", countryName(c.get("country_id").getAsInt()));
            o.addProperty("image", c.has("image") ? c.get("image").getAsString() : "");
            int count = 0;
            for (Post p : posts) if (c.get("id").getAsInt() == (p.cityId == null ? 0 : p.cityId)) count++;
            o.addProperty("total_posts", count);
            out.add(o);
        }
        return Response.ok("Cities.", out);
    }

    Response details(Request r) {
        return Response.ok("Post details.", json(find(required(r, "feed_id"))));
    }

    Response submit(Request r) {
        UserRecord u = r.requireUser();
        List<Map<String, String>> media = r.rows("media");
        String description = r.str("description") == null ? "" : r.str("description").trim();
        String checkInKind = blankToEmpty(r.str("check_in_attribute")), checkInId = blankToEmpty(r.str("check_in_attribute_id"));
        if (description.isEmpty() && media.isEmpty() && checkInKind.isEmpty())
            throw Response.invalid("description", "The description field is required.");
        Post p = newPost(u, description);
        p.locale = r.locale();
        p.messageLocale = r.str("message_locale") == null ? p.locale : r.str("message_locale");
        p.mapImage = blankToEmpty(r.str("map_image"));
        if (!checkInKind.isEmpty()) {
            p.checkInAttribute = checkInKind;
            p.checkInAttributeId = checkInId;
            p.checkIn = place(checkInKind, checkInId);
        }
        p.countryId = r.integer("country_id", 0);
        int city = r.integer("city_id", 0);
        p.cityId = city == 0 ? null : city;
        p.tagIds.addAll(ints(r.list("tag_id")));
        p.tagFriendIds.addAll(longs(r.list("tag_friend_id")));
        for (Map<String, String> m : media) {
            JsonObject g = new JsonObject();
            g.addProperty("_id", String.valueOf(backend.nextId("feed_media")));
            g.addProperty("media", blankToEmpty(m.get("file")));
            g.addProperty("media_type", "video".equals(m.get("media_type")) ? 1 : 0);
            g.addProperty("media_thumb", blankToEmpty(m.get("thumb")));
            p.gallery.add(g);
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", p.id);
        data.addProperty("created_at", p.publishDate);
        return Response.ok("Post published.", data);
    }

    Response deletePost(Request r) {
        UserRecord u = r.requireUser();
        Post p = find(required(r, "feed_id"));
        if (p.userId != u.id) throw Response.fail(403, "You can delete only your own post.");
        posts.remove(p);
        comments.removeIf(c -> c.feedId.equals(p.id));
        emit(event("deleted_feed", p, u));
        return Response.ok("Post deleted.", new JsonObject());
    }

    Response like(Request r, boolean like) {
        UserRecord u = r.requireUser();
        Post p = find(required(r, "feed_id"));
        if (like) p.likes.add(u.id);
        else p.likes.remove(u.id);
        if (like) tellOwner(p, u, PeopleApi.NOTE_FEED_LIKE, "liked your post.");
        JsonObject e = event(like ? "liked_feed" : "unliked_feed", p, u);
        e.addProperty("total_likes", p.likes.size());
        emit(e);
        return Response.ok(like ? "Post liked." : "Post unliked.", null);
    }

    /** A notification for the post's owner (none for their own actions), opening the post. */
    private void tellOwner(Post p, UserRecord actor, int type, String text) {
        PeopleApi people = backend.area(PeopleApi.class);
        if (people != null) people.notify(p.userId, actor, type, p.id, text);
    }

    Response share(Request r) {
        UserRecord u = r.requireUser();
        Post p = find(required(r, "feed_id"));
        p.shares++;
        p.sharers.add(u.id);
        JsonObject e = event("shared_feed", p, u);
        e.addProperty("total_shares", p.shares);
        // the same event as the post screen reads it
        e.addProperty("action", "share_feed");
        e.addProperty("feedId", p.id);
        e.addProperty("totalShares", p.shares);
        emit(e);
        return Response.ok("Post shared.", null);
    }

    Response report(Request r) {
        UserRecord u = r.requireUser();
        Post p = find(required(r, "feed_id"));
        p.reports.put(u.id, blankToEmpty(r.str("comment")));
        return Response.ok("Post reported.", null);
    }

    /** Top-level comments of a post (parent null) or replies to one comment, newest first. */
    Response commentList(Request r, String parentId) {
        Post p = find(required(r, "feed_id"));
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments)
            if (c.feedId.equals(p.id) && (parentId == null ? c.parentId == null : parentId.equals(c.parentId))) list.add(c);
        list.sort((a, b) -> b.createdAt.compareTo(a.createdAt));
        String cursor = blankToEmpty(r.str("created_at"));
        boolean newer = "newest".equals(r.str("order_by"));
        JsonArray out = new JsonArray();
        for (Comment c : list) {
            if (!cursor.isEmpty() && (newer ? c.createdAt.compareTo(cursor) <= 0 : c.createdAt.compareTo(cursor) >= 0)) continue;
            if (out.size() == PER_PAGE) break;
            out.add(commentJson(c));
        }
        return Response.ok("Comments.", out);
    }

    Response comment(Request r, String parentId) {
        UserRecord u = r.requireUser();
        Post p = find(required(r, "feed_id"));
        Comment parent = parentId == null ? null : comment(parentId);
        Comment c = new Comment(String.valueOf(backend.nextId("feed_comments")), p.id, parentId, u.id, required(r, "description"), nextTime());
        comments.add(c);
        tellOwner(p, u, PeopleApi.NOTE_FEED_COMMENT, parent == null ? "commented on your post." : "replied to a comment on your post.");
        JsonObject data = commentJson(c);
        JsonObject e = event(parent == null ? "commented_feed" : "replied_on_comment", p, u);
        if (parent != null) e.addProperty("feed_comment_id", parent.id);
        e.addProperty("total_comments", topLevelCount(p));
        e.add("data", data);
        emit(e);
        return Response.ok(parent == null ? "Comment posted." : "Reply posted.", data);
    }

    Response likeComment(Request r, boolean like) {
        UserRecord u = r.requireUser();
        Post p = find(required(r, "feed_id"));
        Comment c = comment(required(r, "feed_comment_id"));
        if (like) c.likes.add(u.id);
        else c.likes.remove(u.id);
        JsonObject e = event(like ? "liked_feed_comment" : "unliked_feed_comment", p, u);
        e.addProperty("feed_comment_id", c.id);
        e.addProperty("total_likes", c.likes.size());
        emit(e);
        return Response.ok(like ? "Comment liked." : "Comment unliked.", null);
    }

    /** Hashtags used in posts; trending_only 1 gives the ten most used. */
    Response hashTagList(Request r) {
        String term = lower(r.str("term"));
        Map<String, Integer> uses = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : hashTags.entrySet()) {
            int n = 0;
            for (Post p : posts) if (p.hashTagIds.contains(e.getValue())) n++;
            if (n > 0 && e.getKey().contains(term)) uses.put(e.getKey(), n);
        }
        List<String> names = new ArrayList<>(uses.keySet());
        if (r.integer("trending_only", 0) == 1) {
            names.sort((a, b) -> uses.get(b) - uses.get(a));
            if (names.size() > PER_PAGE) names = names.subList(0, PER_PAGE);
        }
        JsonArray out = new JsonArray();
        for (String n : names) {
            JsonObject o = new JsonObject();
            o.addProperty("id", hashTags.get(n));
            o.addProperty("tag_name", n);
            o.addProperty("total_posts", uses.get(n));
            out.add(o);
        }
        return Response.ok("Hashtags.", out);
    }

    /** Places to check in at, by name, under the eleven keys the app reads. */
    Response placeSuggestions(Request r) {
        String term = lower(r.str("term"));
        JsonObject data = new JsonObject();
        data.add("countries", matching(term, "countries"));
        data.add("cities", matching(term, "cities"));
        for (String[] k : PLACE_KINDS) data.add(k[0], matching(term, k[0]));
        return Response.ok("Suggestions.", data);
    }

    /** A country's cities, in the app's Country shape (city_name). */
    Response countryCities(Request r) {
        int country = requiredInt(r, "country_id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : cities) if (c.get("country_id").getAsInt() == country) out.add(c);
        return Response.ok("Cities.", Response.page(out, 1, Math.max(out.size(), 1)));
    }

    // ---- helpers ----

    private Response page(Request r, Predicate<Post> filter) {
        String cursor = blankToEmpty(r.str("publish_date"));
        boolean newer = "newest".equals(r.str("order_by"));
        JsonArray out = new JsonArray();
        for (int i = posts.size() - 1; i >= 0 && out.size() < PER_PAGE; i--) {
            Post p = posts.get(i);
            if (!cursor.isEmpty() && (newer ? p.publishDate.compareTo(cursor) <= 0 : p.publishDate.compareTo(cursor) >= 0)) continue;
            if (filter.test(p)) out.add(json(p));
        }
        return Response.ok("Posts.", out);
    }

    private Post newPost(UserRecord u, String description) {
        Post p = new Post(String.valueOf(backend.nextId("feeds")), u.id, nextTime());
        p.description = description;
        Matcher m = HASH_TAG.matcher(description);
        while (m.find()) {
            String name = m.group(1).toLowerCase(Locale.ROOT);
            String id = hashTags.computeIfAbsent(name, k -> String.valueOf(backend.nextId("hash_tags")));
            if (!p.hashTagIds.contains(id)) p.hashTagIds.add(id);
        }
        posts.add(p);
        return p;
    }

    /** Server time, one second past the last one handed out, so publish dates work as a cursor. */
    private String nextTime() {
        LocalDateTime now = LocalDateTime.parse(Backend.now(), TIME);
        lastTime = now.isAfter(lastTime) ? now : lastTime.plusSeconds(1);
        return TIME.format(lastTime);
    }

    private Post find(String id) {
        Post p = post(id);
        if (p == null) throw Response.fail(404, "Post not found.");
        return p;
    }

    private Comment comment(String id) {
        for (Comment c : comments) if (c.id.equals(id)) return c;
        throw Response.fail(404, "Comment not found.");
    }

    private int topLevelCount(Post p) {
        int n = 0;
        for (Comment c : comments) if (c.feedId.equals(p.id) && c.parentId == null) n++;
        return n;
    }

    private JsonObject json(Post p) {
        UserRecord author = backend.user(p.userId);
        JsonObject o = new JsonObject();
        o.addProperty("_id", p.id);
        o.addProperty("user_id", p.userId);
        o.addProperty("posted_by", author == null ? "" : author.name);
        o.addProperty("posted_image", author == null ? "" : author.profileImage);
        o.addProperty("publish_date", p.publishDate);
        o.addProperty("description", p.description);
        o.addProperty("locale", p.locale);
        o.addProperty("message_locale", p.messageLocale);
        o.addProperty("map_image", p.mapImage);
        o.addProperty("check_in_attribute", p.checkInAttribute);
        o.addProperty("check_in_attribute_id", p.checkInAttributeId);
        if (p.checkIn != null) o.add("check_in", p.checkIn);
        o.addProperty("country_id", p.countryId == 0 ? "" : String.valueOf(p.countryId));
        o.addProperty("city_id", p.cityId == null ? "" : String.valueOf(p.cityId));
        o.addProperty("country", p.countryId == 0 ? "" : countryName(p.countryId));
        o.addProperty("city", p.cityId == null ? "" : cityName(p.cityId));
        o.addProperty("total_likes", p.likes.size());
        o.addProperty("total_comments", topLevelCount(p));
        o.addProperty("total_shares", p.shares);
        o.add("gallery", p.gallery.deepCopy());
        JsonArray tags = new JsonArray();
        for (int id : p.tagIds) {
            JsonObject t = backend.tag(id);
            if (t != null) tags.add(t);
        }
        o.add("tags_ids", tags);
        JsonArray friendIds = new JsonArray(), friends = new JsonArray();
        for (long id : p.tagFriendIds) {
            friendIds.add(id);
            UserRecord f = backend.user(id);
            if (f == null) continue;
            JsonObject fo = new JsonObject();
            fo.addProperty("user_id", f.id);
            fo.addProperty("name", f.name);
            friends.add(fo);
        }
        o.add("tag_friend_ids", friendIds);
        o.add("taggedFriends", friends);
        return o;
    }

    private JsonObject commentJson(Comment c) {
        UserRecord author = backend.user(c.userId);
        JsonObject o = new JsonObject();
        o.addProperty("_id", c.id);
        o.addProperty("feed_id", c.feedId);
        o.addProperty("user_id", c.userId);
        o.addProperty("posted_by", author == null ? "" : author.name);
        o.addProperty("posted_image", author == null ? "" : author.profileImage);
        o.addProperty("description", c.description);
        o.addProperty("created_at", c.createdAt);
        o.addProperty("total_likes", c.likes.size());
        int replies = 0;
        for (Comment x : comments) if (c.id.equals(x.parentId)) replies++;
        o.addProperty("total_comments", replies);
        return o;
    }

    private JsonObject event(String name, Post p, UserRecord u) {
        JsonObject e = new JsonObject();
        e.addProperty("event", name);
        e.addProperty("feed_id", p.id);
        e.addProperty("user_id", u.id);
        return e;
    }

    /** Sends socketEvent to every connected client (posts are public), after the answer to the request. */
    private void emit(JsonObject e) {
        SocketServer s = backend.sockets();
        if (s != null) backend.afterAnswer(() -> s.server().getBroadcastOperations().sendEvent("socketEvent", Response.GSON.fromJson(e, Map.class)));
    }

    private JsonArray matching(String term, String kind) {
        JsonArray out = new JsonArray();
        for (JsonObject o : places(kind))
            if (lower(o.get("name").getAsString()).contains(term)) out.add(o);
        return out;
    }

    private JsonObject place(String kind, String id) {
        for (JsonObject o : places(kind)) if (o.get("id").getAsString().equals(id)) return o;
        throw Response.invalid("check_in_attribute_id", "The selected place is invalid.");
    }

    /** The places of one kind as {id, name, address, image}. */
    private List<JsonObject> places(String kind) {
        List<JsonObject> out = new ArrayList<>();
        if (kind.equals("countries")) {
            for (JsonObject c : backend.countries) out.add(placeJson(c.get("id").getAsString(), c.get("country_name").getAsString(), "", c.get("image")));
            return out;
        }
        if (kind.equals("cities")) {
            for (JsonObject c : cities)
                out.add(placeJson(c.get("id").getAsString(), c.get("city_name").getAsString(), countryName(c.get("country_id").getAsInt()), c.get("image")));
            return out;
        }
        for (String[] k : PLACE_KINDS) {
            if (!k[0].equals(kind)) continue;
            for (JsonObject o : backend.seed(k[1])) {
                if (!k[2].isEmpty() && !o.get("category_id").getAsString().equals(k[2])) continue;
                JsonElement image = o.has("file") ? o.get("file") : o.get("cover_image");
                out.add(placeJson(o.get("id").getAsString(), o.get("name").getAsString(), o.has("address") ? o.get("address").getAsString() : "", image));
            }
            return out;
        }
        throw Response.invalid("check_in_attribute", "The selected check in attribute is invalid.");
    }

    private static JsonObject placeJson(String id, String name, String address, JsonElement image) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("address", address);
        o.addProperty("image", image == null || image.isJsonNull() ? "" : image.getAsString());
        return o;
    }

    private String countryName(int id) {
        JsonObject c = backend.country(id);
        return c == null ? "" : c.get("country_name").getAsString();
    }

    private String cityName(int id) {
        for (JsonObject c : cities) if (c.get("id").getAsInt() == id) return c.get("city_name").getAsString();
        return "";
    }

    private int cityCountry(int id) {
        for (JsonObject c : cities) if (c.get("id").getAsInt() == id) return c.get("country_id").getAsInt();
        return 0;
    }

    private static List<Integer> ints(List<String> l) {
        List<Integer> out = new ArrayList<>();
        for (String s : nonEmpty(l)) out.add(Integer.parseInt(s.trim()));
        return out;
    }

    private static List<Long> longs(List<String> l) {
        List<Long> out = new ArrayList<>();
        for (String s : nonEmpty(l)) out.add(Long.parseLong(s.trim()));
        return out;
    }

    private static List<String> nonEmpty(List<String> l) {
        List<String> out = new ArrayList<>();
        for (String s : l) if (s != null && !s.trim().isEmpty() && !s.equals("null")) out.add(s.trim());
        return out;
    }

    private static String blankToEmpty(String s) {
        return s == null || s.equals("null") ? "" : s.trim();
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
