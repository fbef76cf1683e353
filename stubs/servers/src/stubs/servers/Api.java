// Stands in for the app's REST backend: base of one area (its routes and the checks areas share).
package stubs.servers;

/**
 * An area registers its routes in its constructor and is added to Backend with one line.
 * Handlers run under the Backend's lock, so they may read and change any state directly.
 */
public abstract class Api {

    public interface Handler {
        Response handle(Request r);
    }

    protected final Backend backend;

    protected Api(Backend backend) {
        this.backend = backend;
    }

    protected final void get(String path, Handler h) { backend.route("GET", path, h); }
    protected final void post(String path, Handler h) { backend.route("POST", path, h); }
    protected final void put(String path, Handler h) { backend.route("PUT", path, h); }
    protected final void patch(String path, Handler h) { backend.route("PATCH", path, h); }
    protected final void delete(String path, Handler h) { backend.route("DELETE", path, h); }

    /** A socket.io event of this area (registered on the socket stand-in when it starts). */
    protected final void onSocket(String event, SocketServer.EventHandler h) { backend.onSocket(event, h); }

    /** The trimmed value, or 422 when absent or blank. */
    protected static String required(Request r, String field) {
        String v = r.str(field);
        if (v == null || v.trim().isEmpty()) throw Response.invalid(field, "The " + field.replace('_', ' ') + " field is required.");
        return v.trim();
    }

    protected static int requiredInt(Request r, String field) {
        String v = required(r, field);
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw Response.invalid(field, "The " + field.replace('_', ' ') + " must be a number.");
        }
    }

    /** The user named by a request field: 422 when missing, 404 when unknown. */
    protected UserRecord userParam(Request r, String field) {
        long id;
        try {
            id = Long.parseLong(required(r, field));
        } catch (NumberFormatException e) {
            throw Response.invalid(field, "The " + field.replace('_', ' ') + " must be a number.");
        }
        UserRecord u = backend.user(id);
        if (u == null) throw Response.fail(404, "User not found.");
        return u;
    }
}
