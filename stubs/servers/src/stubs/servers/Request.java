// Stands in for the app's REST backend: one parsed call (path, query, form and multipart fields, files, caller).
package stubs.servers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Request {

    /** One multipart file part. */
    public static final class Part {
        public final String name, filename, contentType;
        public final byte[] bytes;

        public Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    /** Relative to the api base, no slashes at either end: "user/tags/save". */
    public final String path;
    /** "v2" or "v3". */
    public final String version;
    public final Map<String, List<String>> query, form, headers;
    public final Map<String, List<Part>> files;
    /** Set by Backend from the bearer token; null for a guest. */
    UserRecord user;

    public Request(String method, String path, String version, Map<String, List<String>> query,
                   Map<String, List<String>> form, Map<String, List<Part>> files, Map<String, List<String>> headers) {
        this.method = method;
        this.path = path;
        this.version = version;
        this.query = query;
        this.form = form;
        this.files = files;
        this.headers = headers;
    }

    /** Every value of a field, body first, then query. */
    public List<String> all(String name) {
        List<String> out = new ArrayList<>();
        if (form.containsKey(name)) out.addAll(form.get(name));
        if (query.containsKey(name)) out.addAll(query.get(name));
        return out;
    }

    /** The first value (body before query), or null when absent. */
    public String str(String name) {
        List<String> v = all(name);
        return v.isEmpty() ? null : v.get(0);
    }

    public boolean has(String name) {
        return str(name) != null;
    }

    public int integer(String name, int def) {
        try {
            return Integer.parseInt(str(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public long longValue(String name, long def) {
        try {
            return Long.parseLong(str(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** A list field in any of its wire forms: name, name[] and name[0], name[1], ... in index order. */
    public List<String> list(String name) {
        List<String> out = new ArrayList<>(all(name));
        out.addAll(all(name + "[]"));
        TreeMap<Integer, String> indexed = new TreeMap<>();
        Pattern p = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)]");
        for (Map<String, List<String>> m : fieldMaps())
            for (Map.Entry<String, List<String>> e : m.entrySet()) {
                Matcher mt = p.matcher(e.getKey());
                if (mt.matches() && !e.getValue().isEmpty()) indexed.put(Integer.parseInt(mt.group(1)), e.getValue().get(0));
            }
        out.addAll(indexed.values());
        return out;
    }

    /** Rows sent as prefix[i][key]=value, in index order: data[0][name], data[0][mobile], ... */
    public List<Map<String, String>> rows(String prefix) {
        TreeMap<Integer, Map<String, String>> rows = new TreeMap<>();
        Pattern p = Pattern.compile(Pattern.quote(prefix) + "\\[(\\d+)]\\[([^]]*)]");
        for (Map<String, List<String>> m : fieldMaps())
            for (Map.Entry<String, List<String>> e : m.entrySet()) {
                Matcher mt = p.matcher(e.getKey());
                if (mt.matches() && !e.getValue().isEmpty())
                    rows.computeIfAbsent(Integer.parseInt(mt.group(1)), k -> new TreeMap<>()).put(mt.group(2), e.getValue().get(0));
            }
        return new ArrayList<>(rows.values());
    }

    public Part file(String name) {
        List<Part> p = files.get(name);
        return p == null || p.isEmpty() ? null : p.get(0);
    }

    /** Header by case-insensitive name (keys are stored lower-case). */
    public String header(String name) {
        List<String> v = headers.get(name.toLowerCase());
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public String bearerToken() {
        String h = header("Authorization");
        return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
    }

    public String locale() {
        String l = str("locale");
        return l == null || l.isEmpty() ? "en" : l;
    }

    /** The signed-in caller, or null for a guest. */
    public UserRecord user() {
        return user;
    }

    /** The signed-in caller; a guest gets 401. */
    public UserRecord requireUser() {
        if (user == null) throw Response.fail(401, "Unauthenticated.");
        return user;
    }

    private List<Map<String, List<String>>> fieldMaps() {
        List<Map<String, List<String>>> l = new ArrayList<>();
        Collections.addAll(l, form, query);
        return l;
    }
}
