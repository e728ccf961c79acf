package net.fenmeno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the person's own sync server (ReaderPlugin.syncAnchor): on 127.0.0.1 at a free
 * port (or the one main is given) it keeps one reading position per bearer token at /api/reader/anchor. PUT stores the JSON
 * body, GET answers it (404 before any PUT), an unknown or missing token gets 401.
 */
public final class SyncServer implements AutoCloseable {
    private final HttpServer http;
    private final Set<String> tokens;
    private final Map<String, byte[]> anchors = new ConcurrentHashMap<>();

    public SyncServer(String... tokens) throws IOException { this(0, tokens); }

    public SyncServer(int port, String... tokens) throws IOException {
        this.tokens = new HashSet<>(Arrays.asList(tokens));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/reader/anchor", this::handle);
        http.start();
    }

    /** Serves until stopped: PORT TOKEN [TOKEN ...]; prints the anchor URL to type into the app. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) throw new IllegalArgumentException("usage: SyncServer PORT TOKEN [TOKEN ...]");
        SyncServer sync = new SyncServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println(sync.url());
        Thread.currentThread().join();
    }

    /** The anchor endpoint's address. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/reader/anchor";
    }

    private void handle(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        byte[] body;
        try (InputStream in = x.getRequestBody()) { body = in.readAllBytes(); }
        if (token == null || !tokens.contains(token)) { answer(x, 401, null); return; }
        switch (x.getRequestMethod()) {
            case "PUT":
                anchors.put(token, body);
                answer(x, 204, null);
                return;
            case "GET":
                byte[] got = anchors.get(token);
                answer(x, got == null ? 404 : 200, got);
                return;
            default:
                answer(x, 405, null);
        }
    }

    private static void answer(HttpExchange x, int code, byte[] body) throws IOException {
        if (body != null) x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { if (body != null) out.write(body); }
    }

    @Override public void close() { http.stop(0); }
}
