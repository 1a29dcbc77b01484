/*
 * Stand-in for the kit cloud: the kit server, the configuration server, the analytics and status
 * kit endpoints and the campaign server, which can't be had here. One small HTTP server on
 * loopback (the JDK's com.sun.net.httpserver) that serves the JSON files of a data folder and
 * records what is posted to it. The README names it.
 *
 * GET /a/b answers with the file a/b.json of the data folder. A path that tokens.properties in the
 * data folder lists answers only to that token (Authorization: Token token=...) and refuses any
 * other credential with 401. A POST is recorded, printed when run from the command line, and
 * answered with {"recorded":true}.
 *
 * Run: java stubs/kitcloud/java/kitcloud/KitCloud.java stubs/kitcloud/data [port]
 */
package kitcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KitCloud {
    /** The port that the settings shipped with the app name. */
    public static final int PORT = 8111;

    private final HttpServer server;
    private final File data;
    private final boolean print;
    private final List<String[]> posts = new CopyOnWriteArrayList<>();

    private KitCloud(File data, int port, boolean print) throws IOException {
        this.data = data;
        this.print = print;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static KitCloud start(File data) throws IOException {
        return new KitCloud(data, PORT, false);
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies posted to the path, oldest first. */
    public List<String> posted(String path) {
        List<String> bodies = new ArrayList<>();
        for (String[] post : posts) {
            if (post[0].equals(path)) {
                bodies.add(post[1]);
            }
        }
        return bodies;
    }

    /**
     * Maps https://host/... to this stand-in inside this JVM, so a URL that the code names reaches
     * it unchanged. Other https hosts are not reachable from a run.
     */
    public static void routeHttps(final String host) {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!host.equals(url.getHost())) {
                        throw new IOException("No route to " + url.getHost() + " in this run");
                    }
                    return new URL("http", "localhost", PORT, url.getFile()).openConnection();
                }
            });
        } catch (Error alreadyRouted) {
            // A JVM takes one factory; an earlier call has set it.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Properties tokens = new Properties();
        File tokenFile = new File(data, "tokens.properties");
        if (tokenFile.exists()) {
            try (InputStream in = new FileInputStream(tokenFile)) {
                tokens.load(in);
            }
        }
        String required = tokens.getProperty(path);
        String given = exchange.getRequestHeaders().getFirst("Authorization");
        given = given == null ? null : given.replace("Token token=", "").replace("\"", "");
        if (required != null && !required.equals(given)) {
            answer(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(new String[]{path, body});
            if (print) {
                System.out.println("kit cloud recorded POST " + path + " " + body);
            }
            answer(exchange, 200, "{\"recorded\":true}");
        } else {
            File file = new File(data, path + ".json");
            answer(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readString(file.toPath()) : "{\"error\":\"not found\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new KitCloud(new File(args[0]), port, true);
        System.out.println("kit cloud stand-in serving " + args[0] + " on http://localhost:" + port);
    }
}
