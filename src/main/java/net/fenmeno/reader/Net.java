/*
 * Fetches web pages and files over HTTP. fetch and download both go through open, which follows
 * redirects by hand so that every hop's scheme and host pass checkHost before its request. open
 * also sends userAgent and any stored WebView cookies, and turns a status of 400 or more into an
 * HttpError holding Retry-After and up to 512 KB of the error body. fetch decodes at most
 * MAX_BYTES into a Page using charset; download streams to a file under a caller-given cap.
 */
package net.fenmeno.reader;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** HTTP fetching with redirect and host checks. */
final class Net {
    /** Largest page read into memory. */
    static final int MAX_BYTES = 10 * 1024 * 1024;

    /** A fetched page and where it ended up. */
    static final class Page {
        String url;     // final URL after redirects
        String type;    // the server's Content-Type header
        String html;
    }

    /** A failed request and the server's own words about it. */
    static final class HttpError extends IOException {
        final int code;
        final String retryAfter;
        final String body;
        final String url;

        HttpError(int code, String retryAfter, String body, String url) {
            super("The site answered " + code);
            this.code = code;
            // A missing header or body becomes an empty string, so readers need no null checks.
            this.retryAfter = retryAfter == null ? "" : retryAfter;
            this.body = body == null ? "" : body;
            this.url = url;
        }
    }

    /** Open an http(s) link, following redirects one hop at a time. */
    private static HttpURLConnection open(String link) throws IOException {
        URL url = new URL(link);
        // hops counts redirects taken, and a sixth redirect throws, so at most six requests are
        // made.
        for (int hops = 0; ; hops++) {
            if (hops > 5) throw new IOException("Too many redirects");
            String scheme = url.getProtocol().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new IOException("Only http and https links can be read");
            }
            checkHost(url.getHost());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);   // re-checked per hop
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Accept",
                    "text/html,application/xhtml+xml,text/plain;q=0.9,*/*;q=0.5");
            try {
                String cookie = CookieManager.getInstance().getCookie(url.toString());
                if (cookie != null && !cookie.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookie);
                }
            } catch (Throwable e) {
                // no cookie store available: fetch without cookies
            }
            int code = conn.getResponseCode();
            // A 3xx answer with no Location, such as 304, fails. Otherwise the target resolves
            // against the current URL, so relative Location values work, and the next pass
            // re-checks scheme and host.
            if (code >= 300 && code < 400) {
                String to = conn.getHeaderField("Location");
                conn.disconnect();
                if (to == null) throw new IOException("Redirect without a destination");
                url = new URL(url, to);
                continue;
            }
            // The error body is only a preview: readCapped stops at 512 KB. Any failure while
            // reading it still yields the HttpError, with an empty body.
            if (code >= 400) {
                String retry = conn.getHeaderField("Retry-After");
                String body = "";
                try {
                    InputStream err = conn.getErrorStream();
                    if (err != null) {
                        try {
                            byte[] bytes = readCapped(err, 512 * 1024);
                            body = new String(bytes, charset(conn.getContentType(), bytes));
                        } finally {
                            err.close();
                        }
                    }
                } catch (Exception ignored) {}
                conn.disconnect();
                throw new HttpError(code, retry, body, url.toString());
            }
            return conn;
        }
    }

    /**
     * Sent as User-Agent on every hop; volatile so a value set on one thread is seen by later
     * requests on others.
     */
    static volatile String userAgent =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/130 Mobile Safari/537.36 Reader/1.5";

    // Loopback bypass for benchmarks only — set true explicitly.
    static volatile boolean benchLoopback = false;

    static Page fetch(String link) throws IOException {
        HttpURLConnection conn = open(link);
        Page page = new Page();
        page.type = conn.getContentType() == null ? "" : conn.getContentType();
        // An unknown Content-Length is -1 and passes this test; readCapped then enforces the cap
        // while reading.
        if (conn.getContentLengthLong() > MAX_BYTES) {
            conn.disconnect();
            throw new IOException("Page is bigger than 10 MB");
        }
        try (InputStream in = conn.getInputStream()) {
            byte[] bytes = readCapped(in, MAX_BYTES);
            // Redirects were followed inside open, so this is the last hop's URL.
            page.url = conn.getURL().toString();
            page.html = new String(bytes, charset(page.type, bytes));
            return page;
        } finally {
            conn.disconnect();
        }
    }

    /** Download a file to disk, refusing anything over the cap; returns the final URL. */
    static String download(String link, File dest, long cap) throws IOException {
        HttpURLConnection conn = open(link);
        try {
            // Content-Length is checked first and the running total after, so a server that
            // under-reports or sends no length is still stopped once more than cap bytes arrive.
            if (conn.getContentLengthLong() > cap) {
                throw new IOException("That file is too big");
            }
            try (InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(dest)) {
                byte[] chunk = new byte[65536];
                long got = 0;
                for (int n; (n = in.read(chunk)) > 0; ) {
                    got += n;
                    if (got > cap) throw new IOException("That file is too big");
                    out.write(chunk, 0, n);
                }
            }
            return conn.getURL().toString();
        } finally {
            conn.disconnect();
        }
    }

    // Stream with a running cap rather than trusting Content-Length.
    private static byte[] readCapped(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        int got = 0;
        // Once the total passes the cap, a page read (cap of MAX_BYTES or more) fails, while a
        // smaller preview cap keeps the bytes before the chunk that crossed it.
        for (int n; (n = in.read(chunk)) > 0; ) {
            got += n;
            if (got > cap) {
                if (cap >= MAX_BYTES) throw new IOException("Page is bigger than 10 MB");
                break;  // a body preview, not a page: keep what came
            }
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * Header charset, optionally quoted: 'text/html; charset="ISO-8859-2"' yields ISO-8859-2.
     */
    private static final Pattern CT_CHARSET = Pattern.compile(
            "charset=\"?([A-Za-z0-9_\\-:.]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern META_CHARSET = Pattern.compile(
            "<meta[^>]+charset=[\"']?\\s*([A-Za-z0-9_\\-:.]+)", Pattern.CASE_INSENSITIVE);

    /** Pick the charset: header first, then a meta tag in the first bytes, then UTF-8. */
    static Charset charset(String contentType, byte[] bytes) {
        String name = null;
        Matcher a = CT_CHARSET.matcher(contentType == null ? "" : contentType);
        if (a.find()) name = a.group(1);
        if (name == null) {
            // Decoding as ISO-8859-1 maps each byte to one char, so an ASCII meta tag reads
            // correctly whatever the real encoding is.
            String head = new String(bytes, 0, Math.min(bytes.length, 4096),
                    Charset.forName("ISO-8859-1"));
            Matcher b = META_CHARSET.matcher(head);
            if (b.find()) name = b.group(1);
        }
        // Charset.isSupported throws on illegal names; that lands in the catch and falls through
        // to the UTF-8 default.
        try {
            if (name != null && Charset.isSupported(name)) return Charset.forName(name);
        } catch (Exception ignored) {
        }
        return Charset.forName("UTF-8");
    }

    /** Refuse to reach inside the caller's own network. */
    static void checkHost(String host) throws IOException {
        if (host == null || host.isEmpty()) throw new IOException("Link has no host");
        if (benchLoopback && host.equals("127.0.0.1")) return;
        String h = host.toLowerCase(Locale.ROOT);
        // Name suffixes are refused before any lookup. Then every resolved address must be public,
        // and a name that won't resolve fails with the lookup's own IOException.
        if (h.equals("localhost") || h.endsWith(".localhost")
                || h.endsWith(".local") || h.endsWith(".internal") || h.endsWith(".lan")) {
            throw new IOException("Links to this phone or your home network can't be read");
        }
        for (InetAddress a : InetAddress.getAllByName(host)) {
            if (isPrivate(a)) {
                throw new IOException(
                        "Links to this phone or your home network can't be read");
            }
        }
    }

    /**
     * The InetAddress tests cover loopback, wildcard, link-local, site-local (10/8, 172.16/12,
     * 192.168/16) and multicast; the byte checks below add further ranges.
     */
    static boolean isPrivate(InetAddress a) {
        if (a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isLinkLocalAddress()
                || a.isSiteLocalAddress() || a.isMulticastAddress()) return true;
        byte[] b = a.getAddress();
        if (a instanceof Inet4Address) {
            int b0 = b[0] & 0xff, b1 = b[1] & 0xff;
            if (b0 == 0 || b0 >= 224) return true;                         // reserved
            if (b0 == 100 && b1 >= 64 && b1 < 128) return true;            // CGNAT
            if (b0 == 192 && b1 == 0 && (b[2] & 0xff) == 0) return true;   // IETF
            if (b0 == 198 && (b1 == 18 || b1 == 19)) return true;          // benchmark
            return false;
        }
        if (a instanceof Inet6Address) {
            if ((b[0] & 0xfe) == 0xfc) return true;   // fc00::/7 unique-local
            boolean zeros = true;
            for (int i = 0; i < 10; i++) if (b[i] != 0) zeros = false;
            if (zeros && (b[10] & 0xff) == 0xff && (b[11] & 0xff) == 0xff) {
                try {                                  // ::ffff:a.b.c.d
                    return isPrivate(InetAddress.getByAddress(
                            new byte[] {b[12], b[13], b[14], b[15]}));
                } catch (Exception e) {
                    // If the mapped bytes can't form an address, the address counts as private.
                    return true;
                }
            }
        }
        return false;
    }

    private Net() {}
}
