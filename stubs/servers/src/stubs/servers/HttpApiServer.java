// Stands in for the app's REST backend over HTTP: /api/v2/... and /api/v3/... on the api_base_url port (JDK HttpServer).
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpApiServer {

    private static final Pattern API_PATH = Pattern.compile("/api/(v\\d+)/+(.*?)/*");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private final HttpServer server;

    HttpApiServer(Backend backend, String host, int port) throws IOException {
        server = create(host, port, "stub-api", ex -> {
            Response res;
            try {
                Matcher m = API_PATH.matcher(ex.getRequestURI().getPath());
                res = m.matches() ? backend.handle(parse(ex, m.group(1), m.group(2))) : Response.error(404, "Not found");
            } catch (Exception e) {
                e.printStackTrace();
                res = Response.error(500, "Server error: " + e);
            }
            send(ex, res.status, "application/json; charset=utf-8", res.json().getBytes(StandardCharsets.UTF_8));
            backend.answered();
        });
    }

    /** A JDK HttpServer with one handler for every path, on daemon threads (started by the caller). */
    static HttpServer create(String host, int port, String threadName, HttpHandler handler) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 50);
        s.createContext("/", handler);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        }));
        return s;
    }

    static String first(Map<String, List<String>> m, String key) {
        List<String> v = m.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private static Request parse(HttpExchange ex, String version, String path) throws IOException {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v));
        Map<String, List<String>> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        Map<String, List<Request.Part>> files = new LinkedHashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), query);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.UTF_8), form);
        } else if (type.startsWith("multipart/form-data")) {
            Matcher b = BOUNDARY.matcher(ex.getRequestHeaders().getFirst("Content-Type"));
            if (b.find()) parseMultipart(body, b.group(1), form, files);
        }
        return new Request(ex.getRequestMethod().toUpperCase(), path, version, query, form, files, headers);
    }

    /** key=value&... into the map, keys and values URL-decoded, repeated keys kept in order. */
    static void decodeForm(String s, Map<String, List<String>> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** Text parts go to form, parts with a filename to files. */
    static void parseMultipart(byte[] body, String boundary, Map<String, List<String>> form, Map<String, List<Request.Part>> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) return;
            start += 2;
            int next = indexOf(body, delim, start), headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) return;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = headerParam(head, "name"), filename = headerParam(head, "filename");
            Matcher ct = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$").matcher(head);
            String contentType = ct.find() ? ct.group(1) : null;
            if (name != null) {
                if (filename != null)
                    files.computeIfAbsent(name, x -> new ArrayList<>()).add(new Request.Part(name, filename, contentType, content));
                else
                    form.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String head, String param) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + param + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Sends status + body (no body for HEAD or an empty one) and closes the exchange. */
    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        boolean none = body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, none ? -1 : body.length);
        if (!none) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }
}
