// Stand-in for the app's remote servers, which are not reachable here: the data server (the
// newspapers list, the feeds, the article pages and images) and the push notifications server.
// It serves the sample files of stubs/data/ on this machine.
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Local HTTP server: {@code /dati/<file>} serves stubs/data/ (relative to the working directory),
 * {@code /push?azione=registra|cancella&squadra=<id>&token=<token>} records the call; any other
 * path answers 404.
 */
public final class DataServer {

    private static final String DATA_PREFIX = "/dati/";
    private static final String PUSH_PATH = "/push";
    private static final Map<Integer, DataServer> RUNNING = new HashMap<>();

    private final HttpServer server;
    private final Path root;
    private final List<String> pushCalls = new ArrayList<>();

    private DataServer(int port) throws IOException {
        this.root = new File("stubs/data").getAbsoluteFile().toPath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "DataServer-" + port);
            thread.setDaemon(true);
            return thread;
        }));
        // The server's dispatcher thread takes the daemon flag of the thread that starts it, so
        // it is started from a daemon thread: a running server never keeps the JVM alive.
        Thread starter = new Thread(server::start, "DataServer-avvio");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server on the port, or returns the one already running there. */
    public static synchronized DataServer start(int port) {
        DataServer running = RUNNING.get(port);
        if (running == null) {
            try {
                running = new DataServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException("DataServer: porta " + port + " non disponibile", e);
            }
            RUNNING.put(port, running);
        }
        return running;
    }

    /** The query strings of the /push calls received so far, oldest first. */
    public List<String> pushCalls() {
        synchronized (pushCalls) {
            return new ArrayList<>(pushCalls);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(DATA_PREFIX)) {
                serveFile(exchange, path.substring(DATA_PREFIX.length()));
            } else if (path.equals(PUSH_PATH)) {
                recordPush(exchange);
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "non trovato".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        Path file = root.resolve(name).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain; charset=utf-8", "non trovato".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Instant modified = Files.getLastModifiedTime(file).toInstant();
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
        send(exchange, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    /**
     * The type by extension. XML carries no charset: each feed names its own encoding in its XML
     * declaration (one sample feed is ISO-8859-1).
     */
    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "json":
                return "application/json; charset=utf-8";
            case "xml":
                return "application/xml";
            case "html":
                return "text/html; charset=utf-8";
            case "png":
                return "image/png";
            default:
                return "application/octet-stream";
        }
    }

    /** Records the query and answers 400 unless it names a known action, a team and a token. */
    private void recordPush(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            query = "";
        }
        synchronized (pushCalls) {
            pushCalls.add(query);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        String action = params.getOrDefault("azione", "");
        boolean valid = (action.equals("registra") || action.equals("cancella"))
                && !params.getOrDefault("squadra", "").isEmpty()
                && !params.getOrDefault("token", "").isEmpty();
        send(exchange, valid ? 200 : 400, "text/plain; charset=utf-8",
                (valid ? "OK" : "richiesta non valida").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
