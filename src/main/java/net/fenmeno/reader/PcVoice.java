/*
 * Turns a user-typed address into a checked home-network socket address, then exchanges hand-built
 * HTTP/1.0 requests with a PC voice server over a plain socket, reading each reply to end of
 * stream. The voice JSON object (backend, addr, code, voice) is what every call reads, with code
 * always sent as a URL query parameter. voices lists what the server offers, speak unwraps the
 * returned WAV into mono floats, and prefetch queues a cache-warming request on one shared
 * background thread so callers never wait on it.
 */
package net.fenmeno.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to "Reader for Windows" on a home PC, over LAN / Tailscale. Stdlib only, no assets.
 * The PC serves a small JSON API; the reply's PCM comes back as a WAV we unwrap to floats.
 */
final class PcVoice {

    static final int RATE = 24000;

    /**
     * True only for a non-null voice whose "backend" is "pc"; prefetch relies on this to skip
     * every other voice.
     */
    static boolean is(JSONObject v) { return v != null && "pc".equals(v.optString("backend")); }

    /** Resolve a "host:port" (or bare IP -> port 47321) to a checked LAN/Tailscale address. */
    static InetSocketAddress home(String raw) throws IOException {
        String s = raw == null ? "" : raw.trim().replaceFirst("^https?://", "").replaceAll("/.*$", "");
        // A colon at index 0 is treated as no port at all, so the default applies.
        int colon = s.lastIndexOf(':');
        String host = colon > 0 ? s.substring(0, colon) : s;
        int port;
        try { port = colon > 0 ? Integer.parseInt(s.substring(colon + 1)) : 47321; }
        catch (NumberFormatException e) { throw new IOException("That address isn't right (use 192.168.x.x:47321)"); }
        if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}|localhost"))
            throw new IOException("Use the PC's number address shown in Reader for Windows (like 192.168.1.20:47321)");
        InetAddress ip = InetAddress.getByName(host);
        byte[] b = ip.getAddress();
        boolean tailnet = b.length == 4 && (b[0] & 0xff) == 100 && (b[1] & 0xc0) == 64;
        if (!(ip.isSiteLocalAddress() || ip.isLoopbackAddress() || ip.isLinkLocalAddress() || tailnet))
            throw new IOException("PC voices only work on your home network or Tailscale");
        return new InetSocketAddress(ip, port);
    }

    /** Minimal HTTP/1.0 exchange; returns the response body. No keep-alive (we read to EOF). */
    static byte[] http(String raw, String method, String path, String body, int timeout) throws IOException {
        InetSocketAddress dest = home(raw);
        try (Socket s = new Socket()) {
            // The connect wait is capped at 4 s even when the read timeout is far longer, as it is
            // for speak at 180 s.
            s.connect(dest, Math.min(timeout, 4000));
            s.setSoTimeout(timeout);
            byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // HTTP/1.0 with Connection: close makes the server end the stream after one reply,
            // which is how the read loop knows the body is complete; chunked bodies are not
            // decoded.
            String head = method + " " + path + " HTTP/1.0\r\n"
                    + "Host: " + dest.getAddress().getHostAddress() + "\r\n"
                    + "Content-Type: application/json\r\n"
                    + "Content-Length: " + payload.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(payload); out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) {
                all.write(buf, 0, n);
                // Replies are capped at 40 MiB, checked after each read.
                if (all.size() > 40 * 1024 * 1024) throw new IOException("answer too big");
            }
            byte[] reply = all.toByteArray();
            int cut = -1;
            // The first CRLFCRLF separates headers from body; the reply needs at least 4 bytes to
            // have one.
            for (int i = 0; i + 3 < reply.length; i++)
                if (reply[i] == '\r' && reply[i + 1] == '\n' && reply[i + 2] == '\r' && reply[i + 3] == '\n') { cut = i; break; }
            if (cut < 0) throw new IOException("No answer from the PC");
            String status = new String(reply, 0, Math.min(cut, 64), StandardCharsets.US_ASCII);
            byte[] data = Arrays.copyOfRange(reply, cut + 4, reply.length);
            // "HTTP/1.0 200 OK" splits to "200"; a malformed status line leaves code 0 and lands
            // in the generic error below.
            int code = 0; try { code = Integer.parseInt(status.split(" ")[1]); } catch (Exception ignored) {}
            if (code == 200) return data;
            // For any other status the body text itself becomes the error message.
            String why = new String(data, StandardCharsets.UTF_8).trim();
            if (code == 401) throw new IOException("The code doesn't match the one in Reader for Windows");
            if (code == 403) throw new IOException("PC voices only work on your home network or Tailscale");
            throw new IOException("The PC said: " + why);
        }
    }

    static String q(JSONObject voice) {
        // If encoding fails the request goes out with no query string at all.
        try { return "?code=" + URLEncoder.encode(voice.optString("code"), "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    /** The voices the PC can speak. Throws a friendly IOException if offline/wrong code. */
    static JSONArray voices(String raw, String code) throws Exception {
        // The code is wrapped in a JSON object only so q can build the query the same way it does
        // for a full voice.
        JSONObject q = new JSONObject().put("code", code);
        JSONObject r = new JSONObject(new String(http(raw, "GET", "/voices" + q(q), null, 8000), StandardCharsets.UTF_8));
        // The "app" field confirms the reply came from the expected server rather than some other
        // HTTP service.
        if (!"reader-pc".equals(r.optString("app"))) throw new IOException("That isn't Reader for Windows");
        return r.optJSONArray("voices") == null ? new JSONArray() : r.getJSONArray("voices");
    }

    /** Render one passage on the PC; returns mono float samples (first channel). */
    static float[] speak(JSONObject voice, String text) throws Exception {
        byte[] wav = http(voice.optString("addr"), "POST", "/speak" + q(voice),
                new JSONObject().put("voice", voice.optString("voice")).put("text", text).toString(), 180000);
        // Walking the RIFF chunks starts at 12, past the RIFF tag, its size and the WAVE tag; mono
        // 16-bit is assumed until a fmt chunk says otherwise.
        int i = 12, ch = 1, bits = 16;
        while (i + 8 <= wav.length) {
            String id = new String(wav, i, 4, StandardCharsets.US_ASCII);
            int size = (wav[i + 4] & 0xff) | (wav[i + 5] & 0xff) << 8 | (wav[i + 6] & 0xff) << 16 | (wav[i + 7] & 0xff) << 24;
            // Inside the fmt body, channel count sits at offset 2 and bits per sample at offset
            // 14, both little-endian.
            if (id.equals("fmt ")) { ch = (wav[i + 10] & 0xff) | (wav[i + 11] & 0xff) << 8; bits = (wav[i + 22] & 0xff) | (wav[i + 23] & 0xff) << 8; }
            else if (id.equals("data")) { i += 8; break; }
            i += 8 + size;
        }
        if (bits != 16) throw new IOException("unexpected audio from the PC");
        // With 4800 bytes after i and 2 channels this gives 4800 / 2 / 2 = 1200 frames; Math.max
        // guards a zero channel count and a negative result.
        int frames = (wav.length - i) / 2 / Math.max(1, ch);
        float[] out = new float[Math.max(0, frames)];
        for (int f = 0; f < out.length; f++) {
            int p = i + f * 2 * ch;
            // Only the first channel of each frame is kept; bytes 0x00, 0x80 give -32768, so the
            // result is -1.0, and values stay in [-1, 1).
            out[f] = (short) ((wav[p] & 0xff) | wav[p + 1] << 8) / 32768f;
        }
        return out;
    }

    /**
     * One worker means prefetch requests run one at a time, in the order they were queued.
     */
    private static final ExecutorService PREFETCH =
            Executors.newSingleThreadExecutor();

    /**
     * Tell the PC to render the chunks of a passage we're about to read, so the audio is
     * already sitting in its cache when playback reaches each one. Fire-and-forget: a slow
     * or offline PC must never stall the reading.
     */
    static void prefetch(JSONObject voice, String text, Locale loc) {
        if (!is(voice) || text == null || text.trim().isEmpty()) return;
        // Chunking and the network call both happen on the worker, so the caller returns at once.
        PREFETCH.execute(() -> {
            try {
                List<String> chunks = NarrationPlan.chunks(text, loc);
                JSONArray arr = new JSONArray();
                for (String c : chunks) arr.put(c);
                http(voice.optString("addr"), "POST", "/prefetch" + q(voice),
                        new JSONObject().put("voice", voice.optString("voice")).put("texts", arr).toString(),
                        8000);
            } catch (Exception ignored) {}   // best effort
        });
    }

    /**
     * Static helpers only; no instances.
     */
    private PcVoice() {}
}
