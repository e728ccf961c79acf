package net.fenmeno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for "Reader for Windows", the PC program PcVoice talks to: it serves its Studio voices
 * over HTTP on 127.0.0.1 (a free port, or the one main is given) to a phone that knows its 6-digit
 * code. GET /voices lists them (app "reader-pc"), POST /speak answers a 16-bit mono WAV rendered
 * from the text, POST /prefetch renders texts ahead into the cache /speak answers from. A wrong
 * code gets 401.
 */
public final class PcServer implements AutoCloseable {
    public static final int RATE = 24000;

    private final HttpServer http;
    private final String code;
    private final List<String> voices;
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();
    /** The texts /prefetch was sent, in order, for tests to see. */
    public final List<String> prefetched = new CopyOnWriteArrayList<>();

    public PcServer(String code, String... voices) throws IOException { this(0, code, voices); }

    public PcServer(int port, String code, String... voices) throws IOException {
        this.code = code;
        this.voices = Collections.unmodifiableList(Arrays.asList(voices));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Serves until stopped: PORT CODE VOICE [VOICE ...]; prints the address to type into the app. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) throw new IllegalArgumentException("usage: PcServer PORT CODE VOICE [VOICE ...]");
        PcServer pc = new PcServer(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println(pc.address());
        Thread.currentThread().join();
    }

    /** The address as typed into the phone. */
    public String address() { return "localhost:" + http.getAddress().getPort(); }

    @Override public void close() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String query = ex.getRequestURI().getRawQuery();
            String given = "";
            if (query != null) for (String kv : query.split("&"))
                if (kv.startsWith("code=")) given = URLDecoder.decode(kv.substring(5), "UTF-8");
            if (!code.equals(given)) { reply(ex, 401, "text/plain", "wrong code".getBytes(StandardCharsets.UTF_8)); return; }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.equals("/voices")) {
                JSONArray list = new JSONArray();
                for (String v : voices) list.put(new JSONObject().put("name", v));
                reply(ex, 200, "application/json",
                        new JSONObject().put("app", "reader-pc").put("voices", list).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!method.equals("POST") || !(path.equals("/speak") || path.equals("/prefetch"))) {
                reply(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject body = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            String voice = body.optString("voice");
            if (!voices.contains(voice)) { reply(ex, 404, "text/plain", ("no voice " + voice).getBytes(StandardCharsets.UTF_8)); return; }
            if (path.equals("/prefetch")) {
                JSONArray texts = body.optJSONArray("texts");
                for (int i = 0; texts != null && i < texts.length(); i++) {
                    String t = texts.optString(i);
                    prefetched.add(t);
                    cache.computeIfAbsent(voice + "\n" + t, k -> render(voice, t));
                }
                reply(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            } else {
                String text = body.optString("text");
                reply(ex, 200, "audio/wav", cache.computeIfAbsent(voice + "\n" + text, k -> render(voice, text)));
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Speech-like audio computed from the text: one tone burst per word (longer for longer words,
     * pitch set by the voice's name and each word's letters), a short gap between words and a
     * longer one after punctuation.
     */
    static byte[] render(String voice, String text) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        double base = 110 + Math.floorMod(voice.hashCode(), 90);
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            int n = (int) (RATE * (0.08 + 0.06 * word.length()));
            double f = base * (1 + Math.floorMod(word.hashCode(), 7) / 14.0);
            for (int i = 0; i < n; i++) {
                double env = Math.sin(Math.PI * i / n);
                short s = (short) (9000 * env * Math.sin(2 * Math.PI * f * i / RATE));
                pcm.write(s & 0xff); pcm.write((s >> 8) & 0xff);
            }
            int gap = (int) (RATE * (word.matches(".*[.!?;:,]$") ? 0.25 : 0.06));
            for (int i = 0; i < gap * 2; i++) pcm.write(0);
        }
        return wav(pcm.toByteArray());
    }

    private static byte[] wav(byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII)); le(o, 36 + data.length, 4);
        o.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)); le(o, 16, 4);
        le(o, 1, 2); le(o, 1, 2); le(o, RATE, 4); le(o, RATE * 2, 4); le(o, 2, 2); le(o, 16, 2);
        o.writeBytes("data".getBytes(StandardCharsets.US_ASCII)); le(o, data.length, 4);
        o.writeBytes(data);
        return o.toByteArray();
    }

    private static void le(ByteArrayOutputStream o, int v, int bytes) {
        for (int i = 0; i < bytes; i++) o.write((v >> (8 * i)) & 0xff);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
