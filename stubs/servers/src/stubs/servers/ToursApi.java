// Stands in for the app's city guide part 2: malls (shopping, entertainment, tourist places, business centres), theme parks and companies.
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ToursApi extends Api {

    static final int PER_PAGE = 10;
    /** City category ids of the seeded places (template types 6_1 to 6_4 and 1). */
    public static final int SHOPPING = 61, ENTERTAINMENT = 62, TOURIST_PLACES = 63, BUSINESS_CENTRES = 64, THEME_PARKS = 11;
    static final List<String> COMPANY_TYPES = Arrays.asList("tourist_office", "custom_clearance", "shipping_company", "chinese_company");

    /** One mall or theme park with its counters, likes, reviews and gallery. */
    static final class Place {
        final JsonObject seed;
        final int id, categoryId, cityId;
        final Set<Integer> tags = new HashSet<>();
        final Set<Long> likedBy = new HashSet<>();
        final List<JsonObject> reviews = new ArrayList<>();
        final List<Long> reviewers = new ArrayList<>();
        final List<JsonObject> gallery = new ArrayList<>();
        int likes, visits;

        Place(JsonObject seed) {
            this.seed = seed;
            id = seed.get("id").getAsInt();
            categoryId = seed.get("category_id").getAsInt();
            cityId = seed.get("city_id").getAsInt();
            for (JsonElement t : seed.getAsJsonArray("tags")) tags.add(t.getAsInt());
            likes = seed.get("likes").getAsInt();
            visits = seed.get("visits").getAsInt();
            for (JsonElement e : seed.getAsJsonArray("reviews")) reviews.add(e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("gallery")) gallery.add(e.getAsJsonObject());
        }
    }

    static final class Company {
        final JsonObject json;
        final Map<String, Integer> ratings = new LinkedHashMap<>();

        Company(JsonObject json) {
            this.json = json;
        }
    }

    private final Map<Integer, Place> malls = new LinkedHashMap<>(), parks = new LinkedHashMap<>();
    private final Map<Integer, Company> companies = new LinkedHashMap<>();

    public ToursApi(Backend backend) {
        super(backend);
        for (JsonObject o : backend.seed("malls.json")) malls.put(o.get("id").getAsInt(), new Place(o));
        for (JsonObject o : backend.seed("theme_parks.json")) parks.put(o.get("id").getAsInt(), new Place(o));
        for (JsonObject o : backend.seed("companies.json")) {
            Company c = new Company(o);
            JsonArray seeded = o.getAsJsonArray("ratings");
            for (int i = 0; i < seeded.size(); i++) c.ratings.put("seed" + i, seeded.get(i).getAsInt());
            companies.put(o.get("id").getAsInt(), c);
            backend.nextId("companies");
        }
        get("category/malls/listing", r -> listing(r, malls, false));
        get("category/theme_parks/listing", r -> listing(r, parks, true));
        for (String kind : new String[]{"mall", "theme_park"}) {
            Map<Integer, Place> table = kind.equals("mall") ? malls : parks;
            boolean park = kind.equals("theme_park");
            get("category/" + kind + "/details", r -> Response.ok("Details.", placeJson(place(r, table), park, r.user())));
            post("category/" + kind + "/like", r -> like(r, table, true));
            post("category/" + kind + "/unlike", r -> like(r, table, false));
            post("category/" + kind + "/check_in", r -> checkIn(r, table));
            post("category/" + kind + "/post_review", r -> postReview(r, table));
            get("category/" + kind + "/reviews", r -> Response.ok("Reviews.", Response.page(place(r, table).reviews, r.integer("page", 1), PER_PAGE)));
            get("category/" + kind + "/gallery", r -> Response.ok("Gallery.", Response.page(place(r, table).gallery, r.integer("page", 1), PER_PAGE)));
        }
        post("company/listings", this::companyListings);
        post("rate/company", this::rateCompany);
        post("create/company", this::createCompany);
        PeopleApi people = backend.area(PeopleApi.class);
        String[] mallKeys = {"shopping_malls", "entertainment_hubs", "tourist_places", "business_centers"};
        int[] mallCategories = {SHOPPING, ENTERTAINMENT, TOURIST_PLACES, BUSINESS_CENTRES};
        for (int i = 0; i < mallKeys.length; i++) {
            int category = mallCategories[i];
            Iterable<Place> ofCategory = () -> malls.values().stream().filter(p -> p.categoryId == category).iterator();
            people.searchSource(mallKeys[i], (t, u) -> PeopleApi.named(ofCategory, t, p -> p.seed.get("name").getAsString(), p -> placeJson(p, false, u)));
        }
        people.searchSource("theme_parks", (t, u) -> PeopleApi.named(parks.values(), t, p -> p.seed.get("name").getAsString(), p -> placeJson(p, true, u)));
    }

    // ---- malls and theme parks ----

    /** Places of a city and category (0 or absent: any), with any of the tag_id[] tags, paged. */
    Response listing(Request r, Map<Integer, Place> table, boolean park) {
        int category = r.integer("category_id", 0), city = r.integer("city_id", 0);
        Set<Integer> tags = new HashSet<>();
        for (String t : r.list("tag_id")) tags.add(Integer.parseInt(t.trim()));
        List<JsonObject> out = new ArrayList<>();
        for (Place p : table.values()) {
            if (category != 0 && p.categoryId != category) continue;
            if (city != 0 && p.cityId != city) continue;
            if (!tags.isEmpty() && p.tags.stream().noneMatch(tags::contains)) continue;
            out.add(placeJson(p, park, r.user()));
        }
        return Response.ok("Listing.", Response.page(out, r.integer("page", 1), PER_PAGE));
    }

    private Place place(Request r, Map<Integer, Place> table) {
        Place p = table.get(requiredInt(r, "id"));
        if (p == null) throw Response.fail(404, "Place not found.");
        return p;
    }

    /** Malls use the Tours keys, theme parks the Things keys (likes, rating, reviews, visits). */
    private JsonObject placeJson(Place p, boolean park, UserRecord viewer) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "category_id", "city_id", "name", "address", "file", "description", "email", "phone_number", "latitude", "longitude", "business_days"})
            o.add(k, p.seed.get(k));
        double sum = 0;
        for (JsonObject rv : p.reviews) sum += Double.parseDouble(rv.get("rating").getAsString());
        String rating = p.reviews.isEmpty() ? "0.0" : String.format(Locale.ENGLISH, "%.1f", sum / p.reviews.size());
        o.addProperty(park ? "likes" : "total_likes", String.valueOf(p.likes));
        o.addProperty(park ? "visits" : "total_visits", String.valueOf(p.visits));
        o.addProperty(park ? "reviews" : "total_reviews", String.valueOf(p.reviews.size()));
        o.addProperty(park ? "rating" : "average_rating", rating);
        o.addProperty("is_liked", viewer != null && p.likedBy.contains(viewer.id) ? "1" : "0");
        o.addProperty("is_reviewed", viewer != null && p.reviewers.contains(viewer.id) ? 1 : 0);
        return o;
    }

    Response like(Request r, Map<Integer, Place> table, boolean like) {
        UserRecord u = r.requireUser();
        Place p = place(r, table);
        if (like && p.likedBy.add(u.id)) p.likes++;
        if (!like && p.likedBy.remove(u.id)) p.likes--;
        JsonObject data = new JsonObject();
        data.addProperty("total_likes", String.valueOf(p.likes));
        return Response.ok(like ? "Liked." : "Like removed.", data);
    }

    Response checkIn(Request r, Map<Integer, Place> table) {
        r.requireUser();
        Place p = place(r, table);
        p.visits++;
        return Response.ok("You checked in at " + p.seed.get("name").getAsString() + ".", null);
    }

    Response postReview(Request r, Map<Integer, Place> table) {
        UserRecord u = r.requireUser();
        Place p = place(r, table);
        double rating;
        try {
            rating = Double.parseDouble(required(r, "rating"));
        } catch (NumberFormatException e) {
            throw Response.invalid("rating", "The rating must be a number.");
        }
        if (rating < 0 || rating > 5) throw Response.invalid("rating", "The rating must be between 0 and 5.");
        String comments = required(r, "comments"), title = required(r, "title");
        if (p.reviewers.contains(u.id)) throw Response.invalid("id", "You have already reviewed this place.");
        JsonObject rv = new JsonObject();
        rv.addProperty("id", backend.nextId("place_reviews"));
        rv.addProperty("name", u.name);
        rv.addProperty("profile_image", u.profileImage);
        rv.addProperty("rating", String.valueOf(rating));
        rv.addProperty("title", title);
        rv.addProperty("comments", comments);
        rv.addProperty("created_at", Backend.now());
        p.reviews.add(0, rv);
        p.reviewers.add(u.id);
        return Response.ok("Thank you, your review is posted.", rv);
    }

    // ---- companies ----

    Response companyListings(Request r) {
        String type = companyType(r);
        List<JsonObject> out = new ArrayList<>();
        for (Company c : companies.values()) if (c.json.get("type").getAsString().equals(type)) out.add(companyJson(c));
        return Response.ok("Companies.", Response.page(out, r.integer("page", 1), PER_PAGE));
    }

    /** One rating per signed-in user, or per device for a guest; the company's rating is the rounded mean. */
    Response rateCompany(Request r) {
        Company c = companies.get(requiredInt(r, "customer_company_id"));
        if (c == null) throw Response.fail(404, "Company not found.");
        int rating = requiredInt(r, "rating");
        if (rating < 1 || rating > 5) throw Response.invalid("rating", "The rating must be between 1 and 5.");
        String rater = r.user() != null ? "user" + r.user().id : "device" + required(r, "device_id");
        c.ratings.put(rater, rating);
        JsonObject data = new JsonObject();
        data.addProperty("rating", rating(c));
        return Response.ok("Thank you for rating " + c.json.get("name").getAsString() + ".", data);
    }

    /** The logo and gallery must already be in the upload bucket (uploads/images/). */
    Response createCompany(Request r) {
        String type = companyType(r), name = required(r, "name"), number = required(r, "registration_number"),
                description = required(r, "description"), logo = required(r, "logo");
        JsonObject country = backend.country(requiredInt(r, "country_id"));
        if (country == null) throw Response.invalid("country_id", "The selected country is invalid.");
        List<String> gallery = r.list("gallery");
        for (String f : concat(logo, gallery))
            if (backend.file(Backend.AWS_BUCKET, "uploads/images/" + f) == null) throw Response.invalid("logo", "The file " + f + " was not uploaded.");
        JsonObject o = new JsonObject();
        o.addProperty("id", backend.nextId("companies"));
        o.addProperty("type", type);
        o.addProperty("name", name);
        o.addProperty("country_id", country.get("id").getAsInt());
        o.addProperty("registration_number", number);
        o.addProperty("description", description);
        o.addProperty("logo", logo);
        JsonArray g = new JsonArray();
        for (String f : gallery) g.add(f);
        o.add("gallery", g);
        Company c = new Company(o);
        companies.put(o.get("id").getAsInt(), c);
        return Response.ok("Your company is added.", companyJson(c));
    }

    private static List<String> concat(String first, List<String> rest) {
        List<String> l = new ArrayList<>(rest);
        l.add(0, first);
        return l;
    }

    private static String companyType(Request r) {
        String type = required(r, "type");
        if (!COMPANY_TYPES.contains(type)) throw Response.invalid("type", "The selected type is invalid.");
        return type;
    }

    private static int rating(Company c) {
        if (c.ratings.isEmpty()) return 0;
        double sum = 0;
        for (int v : c.ratings.values()) sum += v;
        return (int) Math.round(sum / c.ratings.size());
    }

    private JsonObject companyJson(Company c) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "logo", "name", "type", "registration_number", "description"}) o.add(k, c.json.get(k));
        JsonObject country = backend.country(c.json.get("country_id").getAsInt());
        o.addProperty("country_name", country.get("country_name").getAsString());
        o.addProperty("country_image", country.get("image").getAsString());
        o.addProperty("rating", rating(c));
        JsonArray g = new JsonArray();
        for (JsonElement f : c.json.getAsJsonArray("gallery")) {
            JsonObject photo = new JsonObject();
            photo.add("file_name", f);
            g.add(photo);
        }
        o.add("gallery", g);
        return o;
    }
}
