// Stands in for the app's people endpoints (so far only what sign-in reads: the caller's friend ids).
package stubs.servers;

import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PeopleApi extends Api {

    /** Friendships, both ways: user id to the ids of that user's friends. */
    final Map<Long, Set<Long>> friends = new HashMap<>();

    public PeopleApi(Backend backend) {
        super(backend);
        get("user/friends/list", this::friendIds);
    }

    Set<Long> friendsOf(long userId) {
        return friends.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    /** The caller's friends' ids, as a plain array under data. */
    Response friendIds(Request r) {
        JsonArray ids = new JsonArray();
        for (long id : friendsOf(r.requireUser().id)) ids.add(id);
        return Response.ok("Friend ids.", ids);
    }
}
