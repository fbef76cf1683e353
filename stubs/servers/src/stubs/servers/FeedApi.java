// Stands in for the app's feed endpoints (so far only what sign-in reads: the caller's feed actions).
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class FeedApi extends Api {

    public FeedApi(Backend backend) {
        super(backend);
        post("feed/carts", this::feedActions);
    }

    /** What the caller has done on the feed, as the app's FeedActions reads it; tags are the caller's interests. */
    Response feedActions(Request r) {
        UserRecord u = r.requireUser();
        JsonObject data = new JsonObject();
        JsonArray tags = new JsonArray();
        for (int id : u.tagIds) tags.add(id);
        data.add("tags", tags);
        for (String k : new String[]{"feedLikes", "feedShares", "feedReports", "feedCommentsLikes", "following"})
            data.add(k, new JsonArray());
        return Response.ok("Feed actions.", data);
    }
}
