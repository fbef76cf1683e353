// Stands in for every server the app talks to: starts the REST backend, socket.io, S3 and translation stand-ins.
package stubs.servers;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Addresses come from the app's src/main/res/values/settings.xml (relative to the working
 * directory, the project root; -Dstubs.root=DIR overrides), seed data from stubs/servers/data.
 */
public final class StubServers {

    /** JVM-wide: how to stop the servers that hold the ports now, whichever class loader started them. */
    private static final String OWNER = "stubs.servers.owner";

    private static StubServers instance;

    private final Runnable stopper;

    private final Map<String, String> settings;
    private final Backend backend;
    private final SocketServer socket;

    private StubServers(Path root) throws IOException {
        Map<String, String> s = settings = settings(root);
        backend = new Backend(s, root.resolve("stubs/servers/data"));
        URI api = URI.create(s.get("api_base_url_v2")), sock = URI.create(s.get("socket_url")),
                s3 = URI.create(s.get("s3_endpoint")), tr = URI.create(s.get("translate_host"));
        HttpApiServer http = new HttpApiServer(backend, api.getHost(), api.getPort());
        S3Server s3Server = new S3Server(backend, s3.getHost(), s3.getPort());
        TranslateServer trServer = new TranslateServer(backend, tr.getHost(), tr.getPort());
        socket = new SocketServer(backend, sock.getHost(), sock.getPort());
        stopper = () -> {
            http.stop();
            s3Server.stop();
            trServer.stop();
            socket.stop();
        };
        http.start();
        s3Server.start();
        trServer.start();
        socket.start();
    }

    /**
     * Starts the four servers the first time it is called (in this class loader) and returns them.
     * A Robolectric sandbox is a class loader of its own: when another sandbox's servers hold the
     * ports, they are stopped and this loader's start afresh, with fresh state.
     */
    public static StubServers startOnce() {
        synchronized (System.getProperties()) {
            Object owner = System.getProperties().get(OWNER);
            if (instance == null || owner != instance.stopper) {
                if (owner instanceof Runnable) ((Runnable) owner).run();
                try {
                    instance = new StubServers(Paths.get(System.getProperty("stubs.root", ".")));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                System.getProperties().put(OWNER, instance.stopper);
            }
            return instance;
        }
    }

    public Backend backend() {
        return backend;
    }

    public SocketServer socket() {
        return socket;
    }

    /** The <string name="..."> values of the app's settings.xml. */
    public static Map<String, String> settings(Path root) throws IOException {
        String xml = new String(Files.readAllBytes(root.resolve("src/main/res/values/settings.xml")), StandardCharsets.UTF_8);
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<string\\s+name=\"([^\"]+)\"[^>]*>([^<]*)</string>").matcher(xml);
        while (m.find()) out.put(m.group(1), m.group(2).trim());
        return out;
    }

    /** Starts the servers from the project root and keeps them running. */
    public static void main(String[] args) throws InterruptedException {
        StubServers s = startOnce();
        System.out.println("Stand-in servers running: " + s.settings);
        Thread.currentThread().join();
    }
}
