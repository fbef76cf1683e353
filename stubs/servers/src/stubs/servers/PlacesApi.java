// Stands in for the app's city-guide endpoints, part 1: hotels, restaurants, mosques, events and news.
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Places are seeded from data/hotels.json, restaurants.json, mosques.json and events.json, news
 * from news.json. Likes, check-ins, reviews, attendance, shares and comments are kept here and
 * every count in an answer is computed from them, for the caller (is_liked, is_reviewed, is_attending).
 */
public final class PlacesApi extends Api {

    static final int PER_PAGE = 10;
    /** Seed keys the app never sees. */
    private static final String[] INTERNAL = {"city_id", "category_id", "tag_ids", "category_ids", "gallery",
            "start_offset_days", "start_time", "days"};

    /** One kind of place: its seeds and what users did to them. */
    public final class Kind {
        final String one, many;
        final Map<Integer, JsonObject> items = new LinkedHashMap<>();
        final Map<Integer, Set<Long>> likes = new HashMap<>();
        final Map<Integer, Integer> visits = new HashMap<>();
        final Map<Integer, List<JsonObject>> reviews = new HashMap<>();
        /** Event id to user id to 1 (attending) or 2 (maybe). */
        final Map<Integer, Map<Long, Integer>> attendance = new HashMap<>();

        Kind(String one, String many, List<JsonObject> seeds) {
            this.one = one;
            this.many = many;
            for (JsonObject o : seeds) add(o);
        }

        /** Adds (or replaces) a place; tests use it to seed more rows. */
        public JsonObject add(JsonObject o) {
            synchronized (backend) {
                if ("event".equals(one) && o.has("start_offset_days")) datesOf(o);
                items.put(o.get("id").getAsInt(), o);
                return o;
            }
        }

        public int nextId() {
            synchronized (backend) {
                int max = 0;
                for (int id : items.keySet()) max = Math.max(max, id);
                return max + 1;
            }
        }

        public int visits(int id) {
            synchronized (backend) {
                return visits.getOrDefault(id, 0);
            }
        }

        public int likes(int id) {
            synchronized (backend) {
                return likes.getOrDefault(id, new HashSet<>()).size();
            }
        }

        /** The user's answer for an event: 0 none, 1 attending, 2 maybe. */
        public int answer(int id, long user) {
            synchronized (backend) {
                return attendance.getOrDefault(id, new HashMap<>()).getOrDefault(user, 0);
            }
        }

        public List<JsonObject> reviews(int id) {
            synchronized (backend) {
                return new ArrayList<>(reviews.getOrDefault(id, new ArrayList<>()));
            }
        }
    }

    public final Kind hotels, restaurants, mosques, events;
    private final Map<Integer, JsonObject> news = new LinkedHashMap<>();
    private final Map<Integer, Set<Long>> newsLikes = new HashMap<>();
    private final Map<Integer, Integer> newsShares = new HashMap<>();
    private final Map<Integer, List<JsonObject>> newsComments = new HashMap<>();

    public PlacesApi(Backend backend) {
        super(backend);
        hotels = kind("hotel", "hotels", "hotels.json");
        restaurants = kind("restaurant", "restaurants", "restaurants.json");
        mosques = kind("mosque", "mosques", "mosques.json");
        events = kind("event", "events", "events.json");
        for (Kind k : new Kind[]{hotels, restaurants, mosques}) post("category/" + k.one + "/check_in", r -> checkIn(r, k));
        for (Kind k : new Kind[]{hotels, restaurants}) {
            post("category/" + k.one + "/post_review", r -> postReview(r, k));
            get("category/" + k.one + "/reviews", r -> reviews(r, k));
        }
        for (Kind k : new Kind[]{restaurants, mosques}) get("category/" + k.one + "/gallery", r -> gallery(r, k));
        post("category/event/attending", r -> attend(r, true));
        post("category/event/not_attending", r -> attend(r, false));
        for (JsonObject o : backend.seed("news.json")) news.put(o.get("id").getAsInt(), o);
        get("news/listing", this::newsList);
        get("news/details", this::newsDetails);
        post("news/like", r -> newsLike(r, true));
        post("news/unlike", r -> newsLike(r, false));
        get("news/share", this::newsShare);
        get("news/comments/listing", this::newsCommentList);
        post("news/save/comments", this::newsComment);
        PeopleApi people = backend.area(PeopleApi.class);
        for (Kind k : new Kind[]{hotels, restaurants, mosques, events})
            people.searchSource(k.many, (t, u) -> PeopleApi.named(k.items.values(), t, o -> o.get("name").getAsString(), o -> view(k, o, u)));
        people.searchSource("news", (t, u) -> PeopleApi.named(news.values(), t, o -> o.get("title").getAsString(), o -> newsView(o, u)));
    }

    private Kind kind(String one, String many, String seedFile) {
        Kind k = new Kind(one, many, backend.seed(seedFile));
        get("category/" + many + "/listing", r -> listing(r, k));
        get("category/" + one + "/details", r -> Response.ok("Details.", view(k, item(r, k), r.user())));
        post("category/" + one + "/like", r -> like(r, k, true));
        post("category/" + one + "/unlike", r -> like(r, k, false));
        return k;
    }

    // ---- places ----

    /** Filters: category_id and city_id (0 or empty = any), tag_id[] (any shared tag), events also start_date/end_date. */
    Response listing(Request r, Kind k) {
        int category = r.integer("category_id", 0), city = r.integer("city_id", 0);
        Set<Integer> tags = ints(r.list("tag_id"));
        LocalDate from = date(r, "start_date"), to = date(r, "end_date");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject o : k.items.values()) {
            if (category != 0 && o.get("category_id").getAsInt() != category) continue;
            if (city != 0 && o.get("city_id").getAsInt() != city) continue;
            if (!tags.isEmpty() && !shares(o, "tag_ids", tags)) continue;
            if (from != null && LocalDate.parse(o.get("end_datetime").getAsString().substring(0, 10)).isBefore(from)) continue;
            if (to != null && LocalDate.parse(o.get("start_datetime").getAsString().substring(0, 10)).isAfter(to)) continue;
            hits.add(view(k, o, r.user()));
        }
        return Response.ok("Listing.", Response.page(hits, r.integer("page", 1), PER_PAGE));
    }

    Response like(Request r, Kind k, boolean like) {
        UserRecord u = r.requireUser();
        int id = item(r, k).get("id").getAsInt();
        Set<Long> set = k.likes.computeIfAbsent(id, x -> new LinkedHashSet<>());
        if (like) set.add(u.id);
        else set.remove(u.id);
        return Response.ok(like ? "Liked." : "Like removed.", null);
    }

    Response checkIn(Request r, Kind k) {
        r.requireUser();
        JsonObject o = item(r, k);
        k.visits.merge(o.get("id").getAsInt(), 1, Integer::sum);
        return Response.ok("You checked in at " + o.get("name").getAsString() + ".", null);
    }

    /** One review per user; rating 0-5, title and comments required. */
    Response postReview(Request r, Kind k) {
        UserRecord u = r.requireUser();
        int id = item(r, k).get("id").getAsInt();
        String title = required(r, "title"), comments = required(r, "comments"), rating = required(r, "rating");
        double value;
        try {
            value = Double.parseDouble(rating);
        } catch (NumberFormatException e) {
            throw Response.invalid("rating", "The rating must be a number.");
        }
        if (value < 0 || value > 5) throw Response.invalid("rating", "The rating must be between 0 and 5.");
        List<JsonObject> list = k.reviews.computeIfAbsent(id, x -> new ArrayList<>());
        for (JsonObject o : list)
            if (o.get("user_id").getAsLong() == u.id) throw Response.invalid("id", "You have already reviewed this place.");
        JsonObject review = new JsonObject();
        review.addProperty("id", (int) backend.nextId("reviews"));
        review.addProperty("user_id", u.id);
        review.addProperty("name", u.name);
        review.addProperty("profile_image", u.profileImage);
        review.addProperty("rating", rating);
        review.addProperty("title", title);
        review.addProperty("comments", comments);
        review.addProperty("created_at", Backend.now());
        list.add(0, review);
        return Response.ok("Thank you for your review.", review);
    }

    /** Newest first. */
    Response reviews(Request r, Kind k) {
        int id = item(r, k).get("id").getAsInt();
        return Response.ok("Reviews.", Response.page(k.reviews.getOrDefault(id, new ArrayList<>()), r.integer("page", 1), PER_PAGE));
    }

    Response gallery(Request r, Kind k) {
        JsonObject o = item(r, k);
        List<JsonObject> media = new ArrayList<>();
        if (o.has("gallery")) for (JsonElement e : o.getAsJsonArray("gallery")) media.add(e.getAsJsonObject().deepCopy());
        return Response.ok("Gallery.", Response.page(media, r.integer("page", 1), PER_PAGE));
    }

    /** type "1" attending, "2" maybe; not_attending withdraws that answer. */
    Response attend(Request r, boolean attending) {
        UserRecord u = r.requireUser();
        int id = item(r, events).get("id").getAsInt();
        int type = requiredInt(r, "type");
        if (type != 1 && type != 2) throw Response.invalid("type", "The selected type is invalid.");
        Map<Long, Integer> answers = events.attendance.computeIfAbsent(id, x -> new HashMap<>());
        if (attending) answers.put(u.id, type);
        else if (Integer.valueOf(type).equals(answers.get(u.id))) answers.remove(u.id);
        return Response.ok(attending ? (type == 1 ? "You are attending." : "Marked as maybe.") : "Answer withdrawn.", null);
    }

    private JsonObject item(Request r, Kind k) {
        JsonObject o = k.items.get(requiredInt(r, "id"));
        if (o == null) throw Response.fail(404, "The " + k.one.replace('_', ' ') + " was not found.");
        return o;
    }

    /** The place as the app's model reads it, with the counts and the viewer's own state. */
    private JsonObject view(Kind k, JsonObject o, UserRecord viewer) {
        int id = o.get("id").getAsInt();
        JsonObject v = o.deepCopy();
        for (String key : INTERNAL) v.remove(key);
        Set<Long> likes = k.likes.getOrDefault(id, new HashSet<>());
        String liked = viewer != null && likes.contains(viewer.id) ? "1" : "0";
        v.addProperty("is_liked", liked);
        if (k == events) {
            v.addProperty("likes", String.valueOf(likes.size()));
            Map<Long, Integer> answers = k.attendance.getOrDefault(id, new HashMap<>());
            v.addProperty("attendee", count(answers, 1));
            v.addProperty("not_sure_attendee", count(answers, 2));
            v.addProperty("is_attending", viewer == null ? 0 : answers.getOrDefault(viewer.id, 0));
            return v;
        }
        v.addProperty("total_likes", String.valueOf(likes.size()));
        v.addProperty("total_visits", String.valueOf(k.visits.getOrDefault(id, 0)));
        if (k == mosques) return v;
        List<JsonObject> reviews = k.reviews.getOrDefault(id, new ArrayList<>());
        double sum = 0;
        boolean mine = false;
        for (JsonObject rv : reviews) {
            sum += Double.parseDouble(rv.get("rating").getAsString());
            mine |= viewer != null && rv.get("user_id").getAsLong() == viewer.id;
        }
        v.addProperty("total_reviews", String.valueOf(reviews.size()));
        v.addProperty("average_rating", reviews.isEmpty() ? "0" : String.format(Locale.ENGLISH, "%.1f", sum / reviews.size()));
        v.addProperty("is_reviewed", mine ? 1 : 0);
        return v;
    }

    /** Events are seeded relative to today: start_datetime, end_datetime and one schedule row per day. */
    private static void datesOf(JsonObject o) {
        LocalDate start = LocalDate.now(ZoneOffset.UTC).plusDays(o.get("start_offset_days").getAsInt());
        int days = o.get("days").getAsInt();
        String time = o.get("start_time").getAsString();
        JsonArray schedules = new JsonArray();
        for (int i = 0; i < days; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("date", start.plusDays(i).toString());
            s.addProperty("start_time", time.substring(0, 5));
            s.addProperty("end_time", "22:00");
            schedules.add(s);
        }
        o.addProperty("start_datetime", start + " " + time);
        o.addProperty("end_datetime", start.plusDays(days - 1) + " 22:00:00");
        o.add("schedules", schedules);
    }

    // ---- news ----

    /** Filters: category_id and city_id (0 or empty = any), tag_id[] = interest category ids; newest first. */
    Response newsList(Request r) {
        int category = r.integer("category_id", 0), city = r.integer("city_id", 0);
        Set<Integer> interests = ints(r.list("tag_id"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject o : news.values()) {
            if (category != 0 && o.get("category_id").getAsInt() != category) continue;
            if (city != 0 && o.get("city_id").getAsInt() != city) continue;
            if (!interests.isEmpty() && !shares(o, "category_ids", interests)) continue;
            hits.add(newsView(o, r.user()));
        }
        hits.sort((a, b) -> b.get("created_at").getAsString().compareTo(a.get("created_at").getAsString()));
        return Response.ok("News.", Response.page(hits, r.integer("page", 1), PER_PAGE));
    }

    Response newsDetails(Request r) {
        return Response.ok("News.", newsView(newsItem(r), r.user()));
    }

    Response newsLike(Request r, boolean like) {
        UserRecord u = r.requireUser();
        Set<Long> set = newsLikes.computeIfAbsent(newsItem(r).get("id").getAsInt(), x -> new LinkedHashSet<>());
        if (like) set.add(u.id);
        else set.remove(u.id);
        return Response.ok(like ? "Liked." : "Like removed.", null);
    }

    Response newsShare(Request r) {
        int id = requiredInt(r, "news_id");
        if (!news.containsKey(id)) throw Response.fail(404, "The news was not found.");
        int total = newsShares.merge(id, 1, Integer::sum);
        JsonObject data = new JsonObject();
        data.addProperty("total_shares", total);
        return Response.ok("Shared.", data);
    }

    /** order_by "oldest": the comments after created_at, oldest first; "newest": before it (any when empty), newest first. */
    Response newsCommentList(Request r) {
        int id = requiredInt(r, "news_id");
        if (!news.containsKey(id)) throw Response.fail(404, "The news was not found.");
        String cursor = r.str("created_at") == null ? "" : r.str("created_at").trim();
        boolean newest = "newest".equals(r.str("order_by"));
        List<JsonObject> all = newsComments.getOrDefault(id, new ArrayList<>()), out = new ArrayList<>();
        for (JsonObject c : all) {
            int cmp = c.get("created_at").getAsString().compareTo(cursor);
            if (cursor.isEmpty() || (newest ? cmp < 0 : cmp > 0)) out.add(c);
        }
        if (newest) java.util.Collections.reverse(out);
        return Response.ok("Comments.", Response.array(out.subList(0, Math.min(PER_PAGE, out.size()))));
    }

    Response newsComment(Request r) {
        UserRecord u = r.requireUser();
        int id = requiredInt(r, "news_id");
        if (!news.containsKey(id)) throw Response.fail(404, "The news was not found.");
        JsonObject c = new JsonObject();
        c.addProperty("_id", String.valueOf(backend.nextId("news_comments")));
        c.addProperty("user_id", u.id);
        c.addProperty("posted_by", u.name);
        c.addProperty("posted_image", u.profileImage);
        c.addProperty("description", required(r, "description"));
        c.addProperty("created_at", Backend.now());
        newsComments.computeIfAbsent(id, x -> new ArrayList<>()).add(c);
        return Response.ok("Comment posted.", c);
    }

    public int newsShares(int id) {
        synchronized (backend) {
            return newsShares.getOrDefault(id, 0);
        }
    }

    public List<JsonObject> newsComments(int id) {
        synchronized (backend) {
            return new ArrayList<>(newsComments.getOrDefault(id, new ArrayList<>()));
        }
    }

    private JsonObject newsItem(Request r) {
        JsonObject o = news.get(requiredInt(r, "id"));
        if (o == null) throw Response.fail(404, "The news was not found.");
        return o;
    }

    private JsonObject newsView(JsonObject o, UserRecord viewer) {
        int id = o.get("id").getAsInt();
        JsonObject v = o.deepCopy();
        for (String key : INTERNAL) v.remove(key);
        JsonArray names = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("category_ids"))
            for (JsonObject c : backend.categories)
                if (c.get("id").getAsInt() == e.getAsInt()) names.add(c.get("category_name").getAsString());
        v.add("categories", names);
        Set<Long> likes = newsLikes.getOrDefault(id, new HashSet<>());
        v.addProperty("is_liked", viewer != null && likes.contains(viewer.id) ? 1 : 0);
        v.addProperty("total_likes", likes.size());
        v.addProperty("total_shares", newsShares.getOrDefault(id, 0));
        v.addProperty("total_comments", newsComments.getOrDefault(id, new ArrayList<>()).size());
        return v;
    }

    // ---- helpers ----

    private static boolean shares(JsonObject o, String key, Set<Integer> wanted) {
        for (JsonElement e : o.getAsJsonArray(key)) if (wanted.contains(e.getAsInt())) return true;
        return false;
    }

    private static Set<Integer> ints(List<String> values) {
        Set<Integer> out = new LinkedHashSet<>();
        for (String s : values) {
            try {
                out.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                throw Response.invalid("tag_id", "The tag id must be a number.");
            }
        }
        return out;
    }

    private static LocalDate date(Request r, String field) {
        String s = r.str(field);
        if (s == null || s.trim().isEmpty()) return null;
        try {
            return LocalDate.parse(s.trim());
        } catch (DateTimeParseException e) {
            throw Response.invalid(field, "The " + field.replace('_', ' ') + " must be a date (yyyy-MM-dd).");
        }
    }

    private static int count(Map<Long, Integer> answers, int type) {
        int n = 0;
        for (int t : answers.values()) if (t == type) n++;
        return n;
    }
}
