package com.miritix.rosemuhando;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the tests: each path answers with the status and body set for it.
 */
final class FeedServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /** Answers wait while this is held. */
    volatile CountDownLatch held = new CountDownLatch(0);
    /** How many requests have been answered. */
    final AtomicInteger answered = new AtomicInteger();

    FeedServer(int port) throws IOException {
        // Port 0 lets the system pick a free port, which url then reports; a fixed port is passed
        // only where a URL must be known in advance.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                // The default latch has count zero, so this returns at once unless a test has put
                // in a latch with a higher count.
                held.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // serve always sets a status, so the fallback only matters for unregistered paths,
            // which get 404 with no body; a length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(statuses.getOrDefault(path, bodies.containsKey(path) ? 200 : 404), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            // Counted only after the body stream is closed, so the number covers finished answers.
            answered.incrementAndGet();
        });
        server.start();
    }

    FeedServer serve(String path, int status, String body) {
        statuses.put(path, status);
        bodies.put(path, body);
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * An RSS 2.0 feed whose items point at the given enclosures.
     */
    static String feed(String title, String... enclosures) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><description>About " + title + "</description><language>en</language><copyright>Nobody</copyright>"
                + "<lastBuildDate>Mon, 14 Dec 2026 10:00:00 GMT</lastBuildDate><image><url>http://127.0.0.1/cover.png</url><title>Cover</title></image>");
        for (int i = 0; i < enclosures.length; i++) {
            feed.append("<item><title>Episode ").append(i + 1).append("</title><description>Part ").append(i + 1)
                    .append("</description><enclosure url=\"").append(enclosures[i]).append("\" type=\"audio/wav\"/></item>");
        }
        return feed.append("</channel></rss>").toString();
    }

    @Override
    public void close() {
        // Delay 0 stops without waiting for exchanges still running.
        server.stop(0);
    }
}
