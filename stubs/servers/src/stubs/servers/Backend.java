// Stands in for the app's REST backend: the in-memory state all stand-ins share, the route table and the dispatch.
package stubs.servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One instance per set of servers. Every public method is synchronized on this object, and so is
 * every route handler and socket event, so areas may touch any state without further locking.
 */
public final class Backend {

    /** What cnd/details hands out and the S3 stand-in accepts. */
    public static final String AWS_ACCESS_KEY_ID = "STANDINACCESSKEY", AWS_SECRET_ACCESS_KEY = "standin/secret/key",
            AWS_BUCKET = "travel-media", AWS_REGION = "us-east-1";

    /** Adds or overrides keys of a user's JSON; viewer is the caller (null for a guest). */
    public interface UserDecorator {
        void decorate(JsonObject json, UserRecord user, UserRecord viewer);
    }

    /** An SMS the server "sent". */
    public static final class Sms {
        public final int dialCode;
        public final String mobile, otp;

        Sms(int dialCode, String mobile, String otp) {
            this.dialCode = dialCode;
            this.mobile = mobile;
            this.otp = otp;
        }
    }

    /** An object stored through the S3 stand-in. */
    public static final class StoredFile {
        public final String bucket, key, contentType;
        public final byte[] bytes;
        public final String etag;

        StoredFile(String bucket, String key, String contentType, byte[] bytes, String etag) {
            this.bucket = bucket;
            this.key = key;
            this.contentType = contentType;
            this.bytes = bytes;
            this.etag = etag;
        }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private final Map<String, Api.Handler> routes = new HashMap<>();
    private final Map<Class<?>, Api> areas = new LinkedHashMap<>();
    private final Map<Long, UserRecord> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<Sms> sms = new ArrayList<>();
    private final List<UserDecorator> decorators = new ArrayList<>();
    private final Map<String, Long> sequences = new HashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, String> glossary = new HashMap<>();
    private final Map<String, SocketServer.EventHandler> socketEvents = new LinkedHashMap<>();
    private final Map<String, String> settings;
    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();
    private volatile SocketServer sockets;

    public final List<JsonObject> countries, tags, categories;

    public Backend(Map<String, String> settings, Path dataDir) {
        this.settings = settings;
        this.dataDir = dataDir;
        countries = seed("countries.json");
        tags = seed("tags.json");
        categories = seed("categories.json");
        // One line per area.
        add(new AccountApi(this));
        add(new PeopleApi(this));
        add(new CityApi(this));
        add(new PlacesApi(this));
        add(new ToursApi(this));
        add(new ChatApi(this));
        add(new FeedApi(this));
    }

    // ---- areas and dispatch ----

    public synchronized <T extends Api> T add(T area) {
        areas.put(area.getClass(), area);
        return area;
    }

    /** Another area, for cross-area calls: backend.area(PeopleApi.class). */
    public synchronized <T extends Api> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    synchronized void route(String method, String path, Api.Handler h) {
        if (routes.put(method + " " + path, h) != null) throw new IllegalStateException("Route twice: " + method + " " + path);
    }

    /** Runs one call: resolves the bearer token, finds the route, turns Failures into 4xx answers. */
    public synchronized Response handle(Request r) {
        String token = r.bearerToken();
        Long uid = token == null ? null : tokens.get(token);
        r.user = uid == null ? null : users.get(uid);
        Api.Handler h = routes.get(r.method + " " + r.path);
        if (h == null) {
            for (String k : routes.keySet())
                if (k.substring(k.indexOf(' ') + 1).equals(r.path)) return Response.error(405, "Method not allowed");
            return Response.error(404, "Not found");
        }
        try {
            return h.handle(r);
        } catch (Response.Failure f) {
            Response e = Response.error(f.status, f.getMessage());
            if (f.errors != null) e.body.add("errors", f.errors);
            return e;
        }
    }

    // ---- users, tokens, OTPs ----

    public synchronized UserRecord newUser(int dialCode, String mobile, String password) {
        UserRecord u = new UserRecord(nextId("users"), now());
        u.dialCode = dialCode;
        u.mobile = mobile;
        u.password = password;
        users.put(u.id, u);
        return u;
    }

    public synchronized UserRecord user(long id) {
        return users.get(id);
    }

    public synchronized UserRecord userByMobile(int dialCode, String mobile) {
        for (UserRecord u : users.values()) if (u.dialCode == dialCode && u.mobile.equals(mobile)) return u;
        return null;
    }

    public synchronized Collection<UserRecord> users() {
        return new ArrayList<>(users.values());
    }

    /** A new bearer token for the user (one per signed-in device). */
    public synchronized String issueToken(UserRecord u) {
        String t = new BigInteger(160, random).toString(16);
        tokens.put(t, u.id);
        return t;
    }

    public synchronized UserRecord userByToken(String token) {
        Long id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    /** Makes a new 4-digit code, never the same as the last (which stops working), and "texts" it to the user's mobile. */
    public synchronized String sendOtp(UserRecord u) {
        String old = u.otp;
        do u.otp = String.format("%04d", random.nextInt(10000)); while (u.otp.equals(old));
        sms.add(new Sms(u.dialCode, u.mobile, u.otp));
        System.out.println("[stub sms] +" + u.dialCode + " " + u.mobile + ": your code is " + u.otp);
        return u.otp;
    }

    /** The code last texted to this mobile number (any dial code), or null. */
    public synchronized String lastOtp(String mobile) {
        for (int i = sms.size() - 1; i >= 0; i--) if (sms.get(i).mobile.equals(mobile)) return sms.get(i).otp;
        return null;
    }

    public synchronized String lastOtp(int dialCode, String mobile) {
        for (int i = sms.size() - 1; i >= 0; i--)
            if (sms.get(i).dialCode == dialCode && sms.get(i).mobile.equals(mobile)) return sms.get(i).otp;
        return null;
    }

    public synchronized List<Sms> sentSms() {
        return new ArrayList<>(sms);
    }

    public synchronized void addUserDecorator(UserDecorator d) {
        decorators.add(d);
    }

    /** The user as the app's User model reads it, seen by viewer (null = guest). */
    public synchronized JsonObject userJson(UserRecord u, UserRecord viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("user_type_id", u.userTypeId);
        o.addProperty("country_id", u.countryId);
        o.addProperty("status", u.status);
        o.addProperty("is_interested_categories_added", u.interestsAdded);
        o.addProperty("profile_image", u.profileImage);
        o.addProperty("name", u.name);
        o.addProperty("regional_language", u.regionalLanguage);
        o.addProperty("gender", u.gender);
        o.addProperty("email", u.email);
        o.addProperty("dial_code", u.dialCode);
        o.addProperty("mobile", u.mobile);
        o.addProperty("nationality", u.nationality);
        o.addProperty("account_type", u.accountType);
        o.addProperty("is_mobile_verified", u.mobileVerified);
        o.addProperty("created_at", u.createdAt);
        o.addProperty("updated_at", u.updatedAt);
        o.addProperty("currency", u.currency);
        for (String k : new String[]{"total_followers", "total_following", "total_friends", "total_friends_requests", "is_followed"})
            o.addProperty(k, 0);
        for (UserDecorator d : decorators) d.decorate(o, u, viewer);
        return o;
    }

    // ---- seed data ----

    public synchronized JsonObject country(int id) {
        return byInt(countries, "id", id);
    }

    public synchronized JsonObject countryByDialCode(int dialCode) {
        return byInt(countries, "dial_code", dialCode);
    }

    public synchronized JsonObject tag(int id) {
        return byInt(tags, "id", id);
    }

    private static JsonObject byInt(List<JsonObject> list, String key, int value) {
        for (JsonObject o : list) if (o.has(key) && o.get(key).getAsInt() == value) return o;
        return null;
    }

    /** Objects of a JSON array file in stubs/servers/data (areas load their own seeds with it). */
    public List<JsonObject> seed(String file) {
        try (Reader in = Files.newBufferedReader(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonArray()) out.add(e.getAsJsonObject());
            return out;
        } catch (IOException e) {
            throw new IllegalStateException("Seed file missing: " + dataDir.resolve(file).toAbsolutePath(), e);
        }
    }

    // ---- files (S3 stand-in) and translations ----

    public synchronized StoredFile putFile(String bucket, String key, String contentType, byte[] bytes) {
        StoredFile f = new StoredFile(bucket, key, contentType, bytes, md5Hex(bytes));
        files.put(bucket + "/" + key, f);
        return f;
    }

    /** Where the S3 stand-in serves an object of the upload bucket (AWS_URL is fileUrl("")). */
    public String fileUrl(String key) {
        return setting("s3_endpoint").replaceAll("/+$", "") + "/" + AWS_BUCKET + "/" + key;
    }

    public synchronized StoredFile file(String bucket, String key) {
        return files.get(bucket + "/" + key);
    }

    public synchronized boolean deleteFile(String bucket, String key) {
        return files.remove(bucket + "/" + key) != null;
    }

    public synchronized List<StoredFile> files() {
        return new ArrayList<>(files.values());
    }

    /** Makes the translation stand-in answer this text in this target language with this translation. */
    public synchronized void addTranslation(String text, String target, String translated) {
        glossary.put(target + "\n" + text, translated);
    }

    public synchronized String glossaryTranslation(String text, String target) {
        return glossary.get(target + "\n" + text);
    }

    // ---- sockets ----

    /** Registers a socket.io event now or, before the socket server exists, when it starts. */
    synchronized void onSocket(String event, SocketServer.EventHandler h) {
        socketEvents.put(event, h);
        if (sockets != null) sockets.on(event, h);
    }

    synchronized void attach(SocketServer s) {
        sockets = s;
        socketEvents.forEach(s::on);
    }

    public SocketServer sockets() {
        return sockets;
    }

    private final ThreadLocal<List<Runnable>> afterAnswer = ThreadLocal.withInitial(ArrayList::new);
    private final ScheduledExecutorService pushes = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-pushes");
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs after this thread's REST answer is sent (HttpApiServer), as the real socket server gets
     * the backend's events through its queue: the app has taken the answer before the event.
     */
    void afterAnswer(Runnable push) {
        afterAnswer.get().add(push);
    }

    void answered() {
        List<Runnable> later = new ArrayList<>(afterAnswer.get());
        afterAnswer.get().clear();
        if (!later.isEmpty()) pushes.schedule(() -> later.forEach(Runnable::run), 200, TimeUnit.MILLISECONDS);
    }

    /** Sends a socket.io event to every client that joined this user's room; nothing when no socket server runs. */
    public void push(long userId, String event, Object data) {
        SocketServer s = sockets;
        if (s != null) s.pushToUser(userId, event, data);
    }

    // ---- small shared helpers ----

    /** A value of src/main/res/values/settings.xml, e.g. "s3_endpoint". */
    public String setting(String name) {
        return settings.get(name);
    }

    public synchronized long nextId(String table) {
        return sequences.merge(table, 1L, Long::sum);
    }

    /** Server time as the app parses it: "yyyy-MM-dd HH:mm:ss", UTC. */
    public static String now() {
        return TIME.format(Instant.now());
    }

    public static String md5Hex(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
