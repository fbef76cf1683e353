// Stands in for the app's REST backend: one answer (status + JSON body) and the shapes the app reads.
package stubs.servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public final class Response {

    /** Thrown by handlers for an answer the app must see as a failure (any non-2xx). */
    @SuppressWarnings("serial")
    public static final class Failure extends RuntimeException {
        public final int status;
        public final JsonObject errors;

        Failure(int status, String message, JsonObject errors) {
            super(message);
            this.status = status;
            this.errors = errors;
        }
    }

    public static final Gson GSON = new Gson();

    public final int status;
    public final JsonObject body;

    public Response(int status, JsonObject body) {
        this.status = status;
        this.body = body;
    }

    /** {"message": message, "data": data}; data is left out when null. */
    public static Response ok(String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        if (data != null) o.add("data", data);
        return new Response(200, o);
    }

    /** {"message": message} with the given status. */
    public static Response error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return new Response(status, o);
    }

    public static Failure fail(int status, String message) {
        return new Failure(status, message, null);
    }

    /** 422 {"message": message, "errors": {field: [message]}}. */
    public static Failure invalid(String field, String message) {
        JsonObject errors = new JsonObject();
        JsonArray a = new JsonArray();
        a.add(message);
        errors.add(field, a);
        return new Failure(422, message, errors);
    }

    /** One page of a list, as the app's pagers read it: {data[], total, more (0/1), current_page, per_page, last_page}. */
    public static JsonObject page(List<? extends JsonElement> items, int page, int perPage) {
        int p = Math.max(page, 1), total = items.size(), from = Math.min((p - 1) * perPage, total), to = Math.min(from + perPage, total);
        JsonObject o = new JsonObject();
        o.add("data", array(items.subList(from, to)));
        o.addProperty("total", total);
        o.addProperty("more", to < total ? 1 : 0);
        o.addProperty("current_page", p);
        o.addProperty("per_page", perPage);
        o.addProperty("last_page", Math.max(1, (total + perPage - 1) / perPage));
        return o;
    }

    public static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    public String json() {
        // JSON nulls the areas put in (next_page_url on a last page) are sent as null, as the app reads them
        return new com.google.gson.GsonBuilder().serializeNulls().create().toJson(body);
    }
}
