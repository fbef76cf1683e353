// Stands in for the Google Cloud Translation v2 REST API that google-cloud-translate calls (translate_host port).
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET (or POST, form or JSON body) .../v2?q=..&target=.. and .../v2/detect?q=..; a key is required.
 * A translation is the Backend glossary's entry when one was added, the text itself when source and
 * target agree, and otherwise "[target] text". Detection goes by script: Arabic, Chinese, else English.
 */
final class TranslateServer {

    private final Backend backend;
    private final HttpServer server;

    TranslateServer(Backend backend, String host, int port) throws IOException {
        this.backend = backend;
        server = HttpApiServer.create(host, port, "stub-translate", ex -> {
            JsonObject res;
            int status = 200;
            try {
                res = handle(ex);
            } catch (IllegalArgumentException e) {
                status = e.getMessage().startsWith("API key") ? 403 : e.getMessage().startsWith("Not found") ? 404 : 400;
                res = error(status, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                res = error(status, String.valueOf(e));
            }
            HttpApiServer.send(ex, status, "application/json; charset=utf-8", Response.GSON.toJson(res).getBytes(StandardCharsets.UTF_8));
        });
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private JsonObject handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = new LinkedHashMap<>();
        HttpApiServer.decodeForm(ex.getRequestURI().getRawQuery(), p);
        String body = new String(HttpApiServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                List<String> l = p.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
                if (e.getValue().isJsonArray()) for (JsonElement v : e.getValue().getAsJsonArray()) l.add(v.getAsString());
                else l.add(e.getValue().getAsString());
            }
        } else {
            HttpApiServer.decodeForm(body, p);
        }
        // Any non-null key parameter or any Authorization header is accepted here, unlike the real
        // Translation API, which rejects keys it does not recognise.
        if (HttpApiServer.first(p, "key") == null && ex.getRequestHeaders().getFirst("Authorization") == null)
            throw new IllegalArgumentException("API key not valid. Please pass a valid API key.");
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        List<String> q = p.getOrDefault("q", new ArrayList<>());
        JsonObject data = new JsonObject();
        if (path.endsWith("/v2/detect")) {
            if (q.isEmpty()) throw new IllegalArgumentException("Required Text");
            JsonArray all = new JsonArray();
            for (String text : q) {
                JsonObject d = new JsonObject();
                d.addProperty("language", detect(text));
                // Every detection gets the same isReliable false and confidence 1.0 whatever the
                // text, whereas the real service reports a confidence that varies with the input.
                d.addProperty("isReliable", false);
                d.addProperty("confidence", 1.0);
                JsonArray one = new JsonArray();
                one.add(d);
                all.add(one);
            }
            data.add("detections", all);
        } else if (path.endsWith("/v2")) {
            String target = HttpApiServer.first(p, "target"), source = HttpApiServer.first(p, "source");
            if (q.isEmpty() || target == null) throw new IllegalArgumentException(q.isEmpty() ? "Required Text" : "Required Target");
            JsonArray all = new JsonArray();
            for (String text : q) {
                String from = source == null ? detect(text) : source;
                String known = backend.glossaryTranslation(text, target);
                JsonObject t = new JsonObject();
                t.addProperty("translatedText", known != null ? known : lang(from).equals(lang(target)) ? text : "[" + target + "] " + text);
                if (source == null) t.addProperty("detectedSourceLanguage", from);
                all.add(t);
            }
            data.add("translations", all);
        } else {
            throw new IllegalArgumentException("Not found: " + path);
        }
        JsonObject res = new JsonObject();
        res.add("data", data);
        return res;
    }

    static String detect(String text) {
        for (char c : text.toCharArray()) {
            if (c >= '\u0600' && c <= '\u06FF') return "ar";
            if (c >= '\u4E00' && c <= '\u9FFF') return "zh-CN";
        }
        return "en";
    }

    private static String lang(String code) {
        return code.split("-")[0].toLowerCase();
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }
}
