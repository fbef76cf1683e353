// Stands in for the app's city endpoints: cities with search, paging and filters, details, likes, shares, check-ins, categories, weather and transport.
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CityApi extends Api {

    static final int PER_PAGE = 10;

    /** One check-in. */
    public static final class Visit {
        public final long userId;
        public final int cityId;
        public final String at;

        Visit(long userId, int cityId, String at) {
            this.userId = userId;
            this.cityId = cityId;
            this.at = at;
        }
    }

    public final List<JsonObject> cities, categories;
    private final Map<Integer, Set<Long>> likes = new HashMap<>();
    private final Map<Integer, Integer> shares = new HashMap<>();
    public final List<Visit> visits = new ArrayList<>();

    public CityApi(Backend backend) {
        super(backend);
        cities = backend.seed("cities.json");
        categories = backend.seed("city_categories.json");
        get("cities/list", this::list);
        get("city/details", this::details);
        get("city/like", r -> like(r, true));
        get("city/unlike", r -> like(r, false));
        post("city/share", this::share);
        post("city/check_in", this::checkIn);
        get("city/categories/list", this::categories);
        get("weather", this::weather);
        get("city/airports/list", r -> transport(r, "airports"));
        get("city/railways/list", r -> transport(r, "railways"));
        get("city/bus_terminals/list", r -> transport(r, "bus_terminals"));
        get("city/friends/visits/list", this::friendVisits);
    }

    /** A check-in made outside the app (seeding a scene). */
    public void checkIn(long userId, int cityId) {
        synchronized (backend) {
            visits.add(new Visit(userId, cityId, Backend.now()));
        }
    }

    /** Name search (the app sends one letter as ""), city_id[] and tag_id[] filters, 10 a page. */
    Response list(Request r) {
        String term = r.str("search_term") == null ? "" : r.str("search_term").trim().toLowerCase(Locale.ROOT);
        List<String> ids = r.list("city_id"), tags = r.list("tag_id");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject c : cities) {
            if (!c.get("city_name").getAsString().toLowerCase(Locale.ROOT).contains(term)) continue;
            if (!ids.isEmpty() && !ids.contains(c.get("id").getAsString())) continue;
            if (!tags.isEmpty() && !anyTag(c, tags)) continue;
            hits.add(cityJson(c, r.user()));
        }
        return Response.ok("Cities.", Response.page(hits, r.integer("page", 1), PER_PAGE));
    }

    private static boolean anyTag(JsonObject c, List<String> tags) {
        for (JsonElement t : c.getAsJsonArray("tags")) if (tags.contains(t.getAsString())) return true;
        return false;
    }

    /** The city with its description, country and the embassy of the caller's country (a guest's: dial code 966). */
    Response details(Request r) {
        JsonObject c = city(r), o = cityJson(c, r.user());
        o.addProperty("description", c.get("description").getAsString());
        JsonObject country = backend.country(c.get("country_id").getAsInt());
        o.addProperty("country_name", country == null ? "" : country.get("country_name").getAsString());
        int home = r.user() != null ? r.user().countryId : backend.countryByDialCode(966).get("id").getAsInt();
        JsonObject embassy = c.getAsJsonObject("embassies").getAsJsonObject(String.valueOf(home));
        if (embassy != null) for (Map.Entry<String, JsonElement> e : embassy.entrySet()) o.add(e.getKey(), e.getValue());
        return Response.ok("City details.", o);
    }

    Response like(Request r, boolean like) {
        UserRecord u = r.requireUser();
        JsonObject c = city(r);
        Set<Long> s = likes.computeIfAbsent(c.get("id").getAsInt(), k -> new LinkedHashSet<>());
        if (like) s.add(u.id);
        else s.remove(u.id);
        return Response.ok(like ? "City liked." : "City unliked.", cityJson(c, u));
    }

    Response share(Request r) {
        JsonObject c = city(r);
        shares.merge(c.get("id").getAsInt(), 1, Integer::sum);
        return Response.ok("City shared.", cityJson(c, r.user()));
    }

    Response checkIn(Request r) {
        UserRecord u = r.requireUser();
        JsonObject c = city(r);
        visits.add(new Visit(u.id, c.get("id").getAsInt(), Backend.now()));
        return Response.ok("You checked in to " + c.get("city_name").getAsString() + ".", cityJson(c, u));
    }

    /** Every city has the place categories the city guide lists (templates 1 to 6_4). */
    Response categories(Request r) {
        city(r);
        return Response.ok("City categories.", Response.page(categories, 1, categories.size()));
    }

    /** The weather service's shape (temperature in kelvin) from the stored weather of the city nearest lat/lon. */
    Response weather(Request r) {
        // Unlike a live weather service, which reports current conditions for the exact
        // coordinates, this stub returns fixed seeded values: it takes the seeded city with the
        // smallest squared difference in latitude and longitude degrees and copies that city's
        // stored temp_k and icon. The response carries only main.temp, a single weather entry with
        // an icon, and the city name.
        double lat = Double.parseDouble(required(r, "lat")), lon = Double.parseDouble(required(r, "lon"));
        JsonObject best = null;
        double bestD = Double.MAX_VALUE;
        for (JsonObject c : cities) {
            double d = Math.pow(c.get("latitude").getAsDouble() - lat, 2) + Math.pow(c.get("longitude").getAsDouble() - lon, 2);
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        JsonObject o = new JsonObject(), main = new JsonObject(), w = new JsonObject();
        main.addProperty("temp", best.get("temp_k").getAsDouble());
        w.addProperty("icon", best.get("icon").getAsString());
        JsonArray weather = new JsonArray();
        weather.add(w);
        o.add("main", main);
        o.add("weather", weather);
        o.addProperty("name", best.get("city_name").getAsString());
        return new Response(200, o);
    }

    Response transport(Request r, String kind) {
        JsonObject c = city(r);
        List<JsonObject> l = new ArrayList<>();
        if (c.has(kind)) for (JsonElement e : c.getAsJsonArray(kind)) l.add(e.getAsJsonObject());
        return Response.ok("Transport.", Response.page(l, 1, Math.max(1, l.size())));
    }

    /** The caller's friends who checked in to the city, latest visit first, as Friends rows. */
    Response friendVisits(Request r) {
        JsonObject c = city(r);
        Set<Long> friends = friendsOf(r.user());
        List<JsonObject> rows = new ArrayList<>();
        Set<Long> seen = new LinkedHashSet<>();
        for (int i = visits.size() - 1; i >= 0; i--) {
            Visit v = visits.get(i);
            if (v.cityId != c.get("id").getAsInt() || !friends.contains(v.userId) || !seen.add(v.userId)) continue;
            UserRecord f = backend.user(v.userId);
            JsonObject o = new JsonObject();
            o.addProperty("id", f.id);
            o.addProperty("user_id", f.id);
            o.addProperty("customer_id", String.valueOf(f.id));
            o.addProperty("name", f.name);
            o.addProperty("profile_image", f.profileImage);
            o.addProperty("created_at", v.at);
            rows.add(o);
        }
        return Response.ok("Friends who visited.", Response.page(rows, r.integer("page", 1), PER_PAGE));
    }

    // ---- helpers ----

    private JsonObject city(Request r) {
        int id = requiredInt(r, "city_id");
        for (JsonObject c : cities) if (c.get("id").getAsInt() == id) return c;
        throw Response.fail(404, "City not found.");
    }

    private Set<Long> friendsOf(UserRecord u) {
        PeopleApi people = backend.area(PeopleApi.class);
        return u == null || people == null ? new LinkedHashSet<>() : people.friendIds(u.id);
    }

    /** The list fields of a city, with counts computed from what users did, seen by viewer. */
    private JsonObject cityJson(JsonObject c, UserRecord viewer) {
        int id = c.get("id").getAsInt();
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "city_name", "cover_image", "image", "new_image", "latitude", "longitude"}) o.add(k, c.get(k));
        Set<Long> liked = likes.getOrDefault(id, new LinkedHashSet<>()), friends = friendsOf(viewer), friendVisits = new LinkedHashSet<>();
        int count = 0;
        for (Visit v : visits)
            if (v.cityId == id) {
                count++;
                if (friends.contains(v.userId)) friendVisits.add(v.userId);
            }
        FeedApi feed = backend.area(FeedApi.class);
        int posts = 0;
        if (feed != null) for (FeedApi.Post p : feed.posts) if (p.cityId != null && p.cityId == id) posts++;
        o.addProperty("total_posts", posts);
        o.addProperty("visits", count);
        o.addProperty("likes", liked.size());
        o.addProperty("shares", shares.getOrDefault(id, 0));
        o.addProperty("is_liked", viewer != null && liked.contains(viewer.id) ? 1 : 0);
        o.addProperty("total_friend_visits", friendVisits.size());
        return o;
    }
}
