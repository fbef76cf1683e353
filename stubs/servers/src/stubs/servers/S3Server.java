// Stands in for Amazon S3 (path-style, s3_endpoint port): PutObject, multipart upload, GET/HEAD/DELETE object, kept in Backend.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves path-style S3 object and multipart-upload requests for one bucket, storing finished
 * objects in Backend and holding in-progress uploads in memory until they are completed or
 * aborted.
 */
final class S3Server {

    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";

    /** An upload between initiate and complete: part number → bytes. */
    private static final class Upload {
        final String key, contentType;
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();

        Upload(String key, String contentType) {
            this.key = key;
            this.contentType = contentType;
        }
    }

    private final Backend backend;
    private final HttpServer server;
    private final Map<String, Upload> uploads = new LinkedHashMap<>();

    S3Server(Backend backend, String host, int port) throws IOException {
        this.backend = backend;
        server = HttpApiServer.create(host, port, "stub-s3", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                error(ex, 500, "InternalError", String.valueOf(e));
            }
        });
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, List<String>> q = new LinkedHashMap<>();
        HttpApiServer.decodeForm(ex.getRequestURI().getRawQuery(), q);
        String[] bk = path.replaceFirst("^/+", "").split("/", 2);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only checks that a write's Authorization header names the expected access key; unlike
        // S3, which verifies the SigV4 signature, any signature is accepted here and reads need no
        // credentials.
        if (!"GET".equals(method) && !"HEAD".equals(method)
                && (auth == null || !auth.contains("Credential=" + Backend.AWS_ACCESS_KEY_ID + "/")))
            { error(ex, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records."); return; }
        if (!bk[0].equals(Backend.AWS_BUCKET)) { error(ex, 404, "NoSuchBucket", "The specified bucket does not exist"); return; }
        if (bk.length < 2 || bk[1].isEmpty()) { error(ex, 400, "InvalidRequest", "An object key is required"); return; }
        String key = bk[1];
        byte[] body = HttpApiServer.readAll(ex.getRequestBody());
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        // Chunk signatures are skipped when decoding, whereas S3 verifies each one.
        if (sha != null && sha.startsWith("STREAMING-")) body = decodeChunked(body);
        String uploadId = HttpApiServer.first(q, "uploadId"), contentType = ex.getRequestHeaders().getFirst("Content-Type");
        synchronized (backend) {
            if ("POST".equals(method) && q.containsKey("uploads")) {
                String id = "upload-" + backend.nextId("s3_uploads");
                uploads.put(id, new Upload(key, contentType));
                xml(ex, 200, "InitiateMultipartUploadResult", "Bucket", Backend.AWS_BUCKET, "Key", key, "UploadId", id);
            } else if (uploadId != null && !uploads.containsKey(uploadId)) {
                error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
            } else if ("PUT".equals(method) && uploadId != null) {
                uploads.get(uploadId).parts.put(Integer.parseInt(HttpApiServer.first(q, "partNumber")), body);
                ex.getResponseHeaders().set("ETag", "\"" + Backend.md5Hex(body) + "\"");
                HttpApiServer.send(ex, 200, null, new byte[0]);
            } else if ("POST".equals(method) && uploadId != null) {
                complete(ex, uploadId, new String(body, StandardCharsets.UTF_8));
            } else if ("DELETE".equals(method) && uploadId != null) {
                uploads.remove(uploadId);
                HttpApiServer.send(ex, 204, null, new byte[0]);
            } else if ("PUT".equals(method)) {
                Backend.StoredFile f = backend.putFile(Backend.AWS_BUCKET, key, contentType, body);
                ex.getResponseHeaders().set("ETag", "\"" + f.etag + "\"");
                HttpApiServer.send(ex, 200, null, new byte[0]);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                Backend.StoredFile f = backend.file(Backend.AWS_BUCKET, key);
                if (f == null) { error(ex, 404, "NoSuchKey", "The specified key does not exist."); return; }
                ex.getResponseHeaders().set("ETag", "\"" + f.etag + "\"");
                HttpApiServer.send(ex, 200, f.contentType == null ? "application/octet-stream" : f.contentType, f.bytes);
            } else if ("DELETE".equals(method)) {
                backend.deleteFile(Backend.AWS_BUCKET, key);
                HttpApiServer.send(ex, 204, null, new byte[0]);
            } else {
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        }
    }

    /** Joins the parts the body lists (in its order) into one object; ETag is md5(part md5s)-count, as S3 does. */
    private void complete(HttpExchange ex, String uploadId, String body) throws IOException {
        Upload up = uploads.get(uploadId);
        ByteArrayOutputStream all = new ByteArrayOutputStream(), md5s = new ByteArrayOutputStream();
        Matcher m = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(body);
        List<Integer> numbers = new ArrayList<>();
        while (m.find()) numbers.add(Integer.parseInt(m.group(1)));
        // A completion body that lists no part numbers joins every uploaded part in number order
        // in this stub; S3 rejects such a request as malformed.
        if (numbers.isEmpty()) numbers.addAll(up.parts.keySet());
        // Unlike S3, parts may be listed in any order, the ETags sent with them are ignored and no
        // minimum part size is enforced.
        for (int n : numbers) {
            byte[] part = up.parts.get(n);
            if (part == null) { error(ex, 400, "InvalidPart", "Part " + n + " was not uploaded."); return; }
            all.write(part);
            md5s.write(hexBytes(Backend.md5Hex(part)));
        }
        uploads.remove(uploadId);
        backend.putFile(Backend.AWS_BUCKET, up.key, up.contentType, all.toByteArray());
        String etag = "\"" + Backend.md5Hex(md5s.toByteArray()) + "-" + numbers.size() + "\"";
        String location = backend.fileUrl(up.key);
        xml(ex, 200, "CompleteMultipartUploadResult", "Location", location, "Bucket", Backend.AWS_BUCKET, "Key", up.key, "ETag", etag);
    }

    /** aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n" ..., ending with a 0-size chunk. */
    static byte[] decodeChunked(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = HttpApiServer.indexOf(in, new byte[]{'\r', '\n'}, pos);
            if (eol < 0) break;
            String head = new String(in, pos, eol - pos, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(head.split(";", 2)[0].trim(), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static byte[] hexBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** <root xmlns=S3>&lt;k&gt;v&lt;/k&gt;...</root> from alternating names and values. */
    private static void xml(HttpExchange ex, int status, String root, String... kv) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + (root.equals("Error") ? "" : " xmlns=\"" + NS + "\"") + ">");
        for (int i = 0; i < kv.length; i += 2)
            sb.append('<').append(kv[i]).append('>').append(esc(kv[i + 1])).append("</").append(kv[i]).append('>');
        sb.append("</").append(root).append('>');
        HttpApiServer.send(ex, status, "application/xml", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        xml(ex, status, "Error", "Code", code, "Message", message);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
