// Stand-in: stands in for the web servers the app talks to (podcast feeds, audio file hosts,
// a SHOUTcast radio server). One loopback HTTP server serving the real files under stubs/www,
// plus the live stream /stream and its SHOUTcast v1 status page /7.html (see Radio).
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class WebStub {

    private static HttpServer server;
    private static ExecutorService executor;
    private static Radio radio;

    private WebStub() {
    }

    /**
     * Starts the server once (later calls do nothing) on port {@code stub.port} (default 18080),
     * serving the files under {@code stub.root} (default stubs/www). Returns the base URL
     * {@code http://localhost:<port>/}.
     */
    public static synchronized String start() {
        if (server == null) {
            Path root = Paths.get(System.getProperty("stub.root", "stubs/www")).toAbsolutePath().normalize();
            int port = Integer.getInteger("stub.port", 18080);
            try {
                radio = new Radio(root.resolve("audio"), Integer.getInteger("stub.bitrate", 32),
                        Integer.getInteger("stub.maxListeners", 32));
                // Unlike the feed, file and radio servers it replaces, this server listens only on
                // the loopback address, so only clients on the same machine can reach it.
                HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                executor = Executors.newCachedThreadPool(task -> {
                    Thread thread = new Thread(task, "WebStub");
                    thread.setDaemon(true);
                    return thread;
                });
                created.createContext("/", exchange -> handle(exchange, root));
                created.setExecutor(executor);
                created.start();
                server = created;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Stops the server: ends open stream connections and frees the port. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        radio.stop();
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
        executor = null;
        radio = null;
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                send(exchange, 405, "text/plain", "Method Not Allowed\n".getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/stream") || path.equals("/7.html") && (agent == null || !agent.contains("Mozilla"))) {
                // like a SHOUTcast v1 server, anything but a browser asking for /7.html gets the stream
                radio.stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", radio.status().getBytes(StandardCharsets.UTF_8));
            } else {
                serveFile(exchange, root, path);
            }
        } finally {
            exchange.close();
        }
    }

    private static void serveFile(HttpExchange exchange, Path root, String path) throws IOException {
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not Found\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only an open-ended range of the form bytes=N- is honored here; a bounded range such as
        // bytes=0-99, a suffix range such as bytes=-500, or a list of ranges falls through to the
        // whole file with status 200, which HTTP allows, even though this stub sends
        // Accept-Ranges: bytes.
        if (range != null && range.matches("bytes=\\d{1,9}-")) {
            // a download resuming from byte N
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) {
                headers.set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, contentType(file), new byte[0]);
                return;
            }
            headers.set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            send(exchange, 206, contentType(file), Arrays.copyOfRange(data, from, data.length));
            return;
        }
        send(exchange, 200, contentType(file), data);
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
